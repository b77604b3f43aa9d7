/*
 * Holds a fixed, numbered channel lineup and resolves an incoming channel, given a canonical key
 * and a display name, to a position in that list and to its channel number. At initialisation the
 * object builds two lookup maps over the entry list: one from lower-cased canonical keys and one
 * from normalised official names and aliases, both pointing at list indexes. orderIndex tries the
 * key map first and falls back to the name map; channelNumber reads the number of the entry at the
 * index found. normalizeName is shared by map construction and lookup, so stored and queried names
 * are reduced the same way.
 */
package br.com.aldetra.tv.core

import java.text.Normalizer

/**
 * Claro channel lineup embedded into the application, used to order channels
 * and to look up their channel numbers.
 */
internal object ClaroLineup {

    /**
     * A string constant marking which lineup the list reflects; nothing in this object reads it.
     */
    const val REVISION = "2026-10-02"

    /**
     * Order matters: orderIndex returns a position in this list, not a channel number, so moving
     * an entry changes sort results. The list runs in non-decreasing number order, and 690 appears
     * on two entries. This property must stay above the two maps, because object properties
     * initialise in textual order and the maps read it while being built.
     */
    val entries: List<ClaroLineupEntry> = listOf(
        entry(2, "Canal 2"),
        entry(3, "TV Câmara", "tvcamara"),
        entry(5, "Canal GOV", "canalgov"),
        entry(6, "TV Justiça", "tvjustica"),
        entry(7, "Assembleia Legislativa", aliases = listOf("TV Assembleia", "Assembleia")),
        entry(8, "Canal Educação", "canaleducacao"),
        entry(9, "Canal Comunitário"),
        entry(10, "TV Senado", "tvsenado"),
        entry(11, "Canal Universitário"),
        entry(13, "Rede Brasil"),
        entry(14, "RIT TV", "rit", aliases = listOf("RIT")),
        entry(24, "Rede 21", aliases = listOf("Rede21")),
        entry(282, "Sextreme"),
        entry(284, "Venus"),
        entry(500, "CANAL DO CLIENTE", aliases = listOf("Canal do Cliente")),
        entry(501, "Globo", "globo"),
        entry(505, "Band", "band"),
        entry(508, "Rede TV", "redetv", aliases = listOf("RedeTV!")),
        entry(509, "SBT", "sbt"),
        entry(515, "CNT", "cnt"),
        entry(516, "Cultura", "tvcultura", aliases = listOf("TV Cultura")),
        entry(519, "Record", "record", aliases = listOf("Record TV")),
        entry(521, "Gazeta", "gazeta", aliases = listOf("TV Gazeta")),
        entry(523, "CBI", "cbi"),
        entry(525, "Ideal TV", "idealtv"),
        entry(526, "Rede Gospel", "redegospel"),
        entry(528, "Polishop"),
        entry(530, "Like HD", aliases = listOf("L!ke", "Like")),
        entry(531, "TV Brasil", "tvbrasil"),
        entry(532, "Claro Recomenda"),
        entry(534, "Futura HD", "futura", aliases = listOf("Canal Futura", "Futura")),
        entry(535, "OFF", "off", aliases = listOf("Canal OFF")),
        entry(537, "SporTV 3", "sportv3"),
        entry(538, "SporTV 2", "sportv2"),
        entry(539, "SporTV", "sportv"),
        entry(540, "GloboNews", "globonews", aliases = listOf("Globo News")),
        entry(541, "GNT", "gnt"),
        entry(542, "Multishow", "multishow"),
        entry(543, "Globoplay Novelas", "globoplaynovelas"),
        entry(544, "Modo Viagem", "modoviagem"),
        entry(545, "Travel Food & Drinks HD", aliases = listOf("Travel Food & Drinks", "Travel Food and Drinks")),
        entry(547, "BM&C HD", "bmc", aliases = listOf("BM&C")),
        entry(548, "LM&C HD", aliases = listOf("LM&C")),
        entry(549, "UOL TV", "canaluol", aliases = listOf("Canal UOL")),
        entry(550, "E!", "eentertainment", aliases = listOf("E! Entertainment")),
        entry(551, "Fashion TV HD", "fashiontv", aliases = listOf("Fashion TV")),
        entry(552, "TLC HD", "tlc", aliases = listOf("TLC")),
        entry(553, "Arte 1 HD", "arte1", aliases = listOf("Arte 1")),
        entry(554, "Food Network HD", "foodnetwork", aliases = listOf("Food Network")),
        entry(555, "Discovery Home & Health HD", "discoveryhh", aliases = listOf("Discovery Home & Health")),
        entry(556, "Curta! HD", "curta", aliases = listOf("Curta!")),
        entry(557, "Travel Box Brasil HD", "travelbox", aliases = listOf("Travel Box Brazil", "Travel Box Brasil")),
        entry(558, "FISH TV HD", "fishtv", aliases = listOf("Fish TV")),
        entry(559, "DogTV HD", "dogtv", aliases = listOf("Dog TV", "DogTV")),
        entry(560, "HGTV HD", "hgtv", aliases = listOf("HGTV")),
        entry(561, "Sabor & Arte HD", "saborarte", aliases = listOf("Sabor & Arte")),
        entry(562, "TIMES | EXCLUSIVO CNBC", "cnbcbrasil", aliases = listOf("CNBC Brasil", "Times Exclusivo CNBC")),
        entry(563, "CNN Brasil Money", "cnnbrasilmoney"),
        entry(564, "TBC - Trip Brasil Channel HD", aliases = listOf("TBC", "Trip Brasil Channel", "TBC Trip Brasil Channel")),
        entry(565, "Woohoo HD", "woohoo", aliases = listOf("Woohoo")),
        entry(566, "Nsports HD", "nsports", aliases = listOf("NSports")),
        entry(567, "Nosso Futebol HD", aliases = listOf("Nosso Futebol")),
        entry(569, "ESPN 6 HD", "espn6", aliases = listOf("ESPN 6")),
        entry(570, "ESPN HD", "espn", aliases = listOf("ESPN")),
        entry(571, "ESPN 2", "espn2"),
        entry(572, "ESPN 3 HD", "espn3", aliases = listOf("ESPN 3")),
        entry(573, "ESPN 4 HD", "espn4", aliases = listOf("ESPN 4")),
        entry(574, "ESPN 5 HD", "espn5", aliases = listOf("ESPN 5")),
        entry(575, "Band Sports HD", "bandsports", aliases = listOf("BandSports", "Band Sports")),
        entry(576, "JP News HD", "jpnews", aliases = listOf("Jovem Pan News", "JP News")),
        entry(577, "CNN Brasil HD", "cnnbrasil", aliases = listOf("CNN Brasil")),
        entry(578, "Record News HD", "recordnews", aliases = listOf("Record News")),
        entry(579, "Band News", "bandnews", aliases = listOf("BandNews", "Band News")),
        entry(581, "Discovery HD", "discovery", aliases = listOf("Discovery", "Discovery Channel")),
        entry(582, "Animal Planet HD", "animalplanet", aliases = listOf("Animal Planet")),
        entry(583, "History HD", "history", aliases = listOf("History")),
        entry(584, "Discovery Turbo HD", "discoveryturbo", aliases = listOf("Discovery Turbo")),
        entry(585, "Discovery Science HD", "discoveryscience", aliases = listOf("Discovery Science")),
        entry(592, "Discovery Theater HD", "discoverytheater", aliases = listOf("Discovery Theater")),
        entry(593, "Discovery world HD", "discoveryworld", aliases = listOf("Discovery World")),
        entry(594, "History 2 HD", "history2", aliases = listOf("History 2", "H2")),
        entry(599, "Gloobinho HD", "gloobinho", aliases = listOf("Gloobinho")),
        entry(600, "Discovery Kids HD", "discoverykids", aliases = listOf("Discovery Kids")),
        entry(601, "Gloob HD", "gloob", aliases = listOf("Gloob")),
        entry(603, "Nickelodeon HD", "nickelodeon", aliases = listOf("Nickelodeon")),
        entry(604, "Cartoon Network HD", "cartoonnetwork", aliases = listOf("Cartoon Network")),
        entry(607, "Nick Jr HD", "nickjr", aliases = listOf("Nick Jr", "Nick Jr.")),
        entry(608, "Cartoonito HD", "cartoonito", aliases = listOf("Cartoonito")),
        entry(609, "TV Rá Tim Bum HD", "tvratimbum", aliases = listOf("TV Rá Tim Bum", "TV Ra Tim Bum")),
        entry(613, "DUM DUM HD", aliases = listOf("Dum Dum")),
        entry(620, "BIS HD", "bis", aliases = listOf("BIS")),
        entry(621, "MTV HD", "mtv", aliases = listOf("MTV")),
        entry(622, "Play TV", aliases = listOf("PlayTV", "Play TV")),
        entry(623, "Music Box Brazil HD", "musicbox", aliases = listOf("Music Box Brazil", "Music Box Brasil")),
        entry(624, "Trace Brazuca HD", "tracebrazuca", aliases = listOf("Trace Brazuca")),
        entry(625, "MTVs 00", "mtv00s", aliases = listOf("MTV 00s", "MTV 00")),
        entry(626, "Mezzo Live HD", aliases = listOf("Mezzo Live", "Mezzo")),
        entry(628, "MTV Live HD", "mtvlive", aliases = listOf("MTV Live")),
        entry(630, "Universal TV HD", "universal", aliases = listOf("Universal TV")),
        entry(632, "Warner Channel HD", "warner", aliases = listOf("Warner Channel")),
        entry(633, "Sony HD", "sony", aliases = listOf("Sony Channel", "Sony")),
        entry(635, "AXN HD", "axn", aliases = listOf("AXN")),
        entry(636, "TNT Novelas HD", "tntnovelas", aliases = listOf("TNT Novelas")),
        entry(637, "Comedy Central HD", "comedycentral", aliases = listOf("Comedy Central")),
        entry(638, "A&E HD", "aee", aliases = listOf("A&E")),
        entry(639, "ID HD", "investigationdiscovery", aliases = listOf("Investigation Discovery", "ID")),
        entry(640, "USA HD", "usachannel", aliases = listOf("USA", "USA Network")),
        entry(641, "Lifetime", "lifetime"),
        entry(643, "TNT Séries HD", "tntseries", aliases = listOf("TNT Séries", "TNT Series")),
        entry(645, "AMC HD", "amc", aliases = listOf("AMC")),
        entry(647, "Eurochannel HD", "eurochannel", aliases = listOf("Eurochannel")),
        entry(648, "Film&Arts", "filmarts", aliases = listOf("Film&Arts", "Film Arts")),
        entry(650, "Canal Brasil", "canalbrasil"),
        entry(651, "TNT", "tnt"),
        entry(652, "Megapix HD", "megapix", aliases = listOf("Megapix")),
        entry(654, "Space HD", "space", aliases = listOf("Space")),
        entry(655, "Cinemax HD", "cinemax", aliases = listOf("Cinemax")),
        entry(656, "Prime Box Brazil HD", "primeboxbrazil", aliases = listOf("Prime Box Brazil", "Prime Box Brasil")),
        entry(657, "Studio Universal HD", "studiouniversal", aliases = listOf("Studio Universal")),
        entry(658, "Paramount Network HD", "paramountnetwork", aliases = listOf("Paramount Network")),
        entry(659, "TCM", "tcm"),
        entry(661, "Telecine Premium", "telecinepremium"),
        entry(662, "Telecine Action", "telecineaction"),
        entry(663, "Telecine Touch", "telecinetouch"),
        entry(664, "Telecine Fun", "telecinefun"),
        entry(665, "Telecine Pipoca", "telecinepipoca"),
        entry(666, "Telecine Cult", "telecinecult"),
        entry(669, "Universal Premiere", aliases = listOf("Universal Premiere")),
        entry(670, "Universal Reality", aliases = listOf("Universal Reality")),
        entry(671, "HBO HD", "hbo", aliases = listOf("HBO")),
        entry(672, "HBO HD 2", "hbo2", aliases = listOf("HBO 2")),
        entry(673, "HBO + HD", "hboplus", aliases = listOf("HBO+", "HBO Plus")),
        entry(675, "HBO Family HD", "hbofamily", aliases = listOf("HBO Family")),
        entry(676, "HBO Signature HD", "hbosignature", aliases = listOf("HBO Signature")),
        entry(677, "HBO POP HD", "hbopop", aliases = listOf("HBO Pop")),
        entry(678, "HBO MUNDI HD", "hbomundi", aliases = listOf("HBO Mundi")),
        entry(679, "HBO XTREME HD", "hboxtreme", aliases = listOf("HBO Xtreme")),
        entry(680, "Netflix"),
        entry(682, "C3 - TV", aliases = listOf("C3 TV", "C3-TV")),
        entry(683, "Terra Viva", aliases = listOf("Terra Viva")),
        entry(684, "TV Novo Tempo HD", "novotempo", aliases = listOf("Novo Tempo", "TV Novo Tempo")),
        entry(685, "Canal Rural HD", "canalrural", aliases = listOf("Canal Rural")),
        entry(688, "SBN", aliases = listOf("SBN")),
        entry(689, "Agro Mais HD", "agromais", aliases = listOf("AgroMais", "Agro Mais")),
        entry(690, "TV Pai Eterno", "paieterno", aliases = listOf("TV Pai Eterno")),
        entry(690, "Canal do Boi HD", "canaldoboi", aliases = listOf("Canal do Boi")),
        entry(692, "Markket HD", "markket", aliases = listOf("Markket")),
        entry(693, "Rede Vida", "redevida"),
        entry(694, "Canção Nova HD", "cancaonova", aliases = listOf("Canção Nova", "Cancao Nova")),
        entry(695, "TV Aparecida HD", "tvaparecida", aliases = listOf("TV Aparecida")),
        entry(696, "Boa Vontade TV", aliases = listOf("Boa Vontade TV")),
        entry(697, "Canal do Criador", aliases = listOf("Canal do Criador")),
        entry(699, "CGTN HD", aliases = listOf("CGTN")),
        entry(700, "CNN International (Español)", "cnninternational", aliases = listOf("CNN International")),
        entry(701, "Bloomberg TV", "bloomberg", aliases = listOf("Bloomberg", "Bloomberg TV")),
        entry(702, "BBC World News", "bbcnews", aliases = listOf("BBC News", "BBC World News")),
        entry(703, "RAI International", aliases = listOf("RAI International", "RAI Italia", "RAI")),
        entry(704, "TV5 Monde", aliases = listOf("TV5 Monde", "TV5Monde")),
        entry(705, "TVE International", aliases = listOf("TVE International", "TVE Internacional")),
        entry(706, "DW-TV", aliases = listOf("DW TV", "Deutsche Welle", "DW")),
        entry(707, "NHK World Premium", aliases = listOf("NHK World Premium", "NHK")),
        entry(708, "SIC International", aliases = listOf("SIC International", "SIC Internacional")),
        entry(710, "France 24 HD", "france24", aliases = listOf("France 24")),
        entry(711, "PARAMOUNT+ HD", aliases = listOf("Paramount+", "Paramount Plus", "Paramount+ 1", "Paramount Plus 1")),
        entry(712, "PARAMOUNT+ 2 HD", aliases = listOf("Paramount+ 2", "Paramount Plus 2")),
        entry(713, "PARAMOUNT+ 3 HD", aliases = listOf("Paramount+ 3", "Paramount Plus 3")),
        entry(714, "PARAMOUNT+ 4 HD", aliases = listOf("Paramount+ 4", "Paramount Plus 4")),
        entry(717, "Nosso Futebol +1", aliases = listOf("Nosso Futebol +1", "Nosso Futebol 1")),
        entry(718, "Nosso Futebol +2", aliases = listOf("Nosso Futebol +2", "Nosso Futebol 2")),
        entry(719, "Nosso Futebol +3", aliases = listOf("Nosso Futebol +3", "Nosso Futebol 3")),
        entry(720, "Portal do Futebol", aliases = listOf("Portal do Futebol")),
        entry(721, "Premiere Clubes HD", "premiere", aliases = listOf("Premiere", "Premiere Clubes")),
        entry(722, "Premiere HD 2", "premiere2", aliases = listOf("Premiere 2")),
        entry(723, "Premiere HD 3", "premiere3", aliases = listOf("Premiere 3")),
        entry(724, "Premiere HD 4", "premiere4", aliases = listOf("Premiere 4")),
        entry(725, "Premiere HD 5", "premiere5", aliases = listOf("Premiere 5")),
        entry(726, "Premiere HD 6", "premiere6", aliases = listOf("Premiere 6")),
        entry(727, "Premiere HD 7", "premiere7", aliases = listOf("Premiere 7")),
        entry(728, "Premiere HD 8", "premiere8", aliases = listOf("Premiere 8")),
        entry(740, "Combate", "combate"),
        entry(781, "Playboy TV", aliases = listOf("Playboy TV")),
        entry(785, "Sexy Hot", aliases = listOf("Sexy Hot"))
    )

    /**
     * Entries without a canonical key are dropped by mapIndexedNotNull, so they can only be found
     * by name. If two entries shared a key, toMap would keep the later index, unlike the name map
     * below, which keeps the earlier one.
     */
    private val canonicalToIndex: Map<String, Int> =
        entries.mapIndexedNotNull { index, entry ->
            entry.canonicalKey?.lowercase()?.let { it to index }
        }.toMap()

    /**
     * Each official name and alias is normalised and mapped to its entry's index. putIfAbsent
     * means the first entry in list order wins when two strings normalise alike. For example, an
     * official name "Band News" and its alias "Band News" give the same key and store one index.
     * Across the two entries numbered 690, any clash would resolve to the earlier one.
     */
    private val normalizedNameToIndex: Map<String, Int> =
        buildMap {
            // The qualifier is required: inside buildMap the receiver is a MutableMap, whose own
            // entries property would otherwise shadow the lineup list.
            this@ClaroLineup.entries.forEachIndexed { index, entry ->
                (listOf(entry.officialName) + entry.aliases).forEach { value ->
                    putIfAbsent(normalizeName(value), index)
                }
            }
        }

    /**
     * Returns the list position used for ordering, or null when neither the key nor the name
     * matches.
     */
    fun orderIndex(canonicalKey: String, displayName: String): Int? {
        // The query key is trimmed and lower-cased so " Globo " matches the stored "globo". A key
        // match returns at once, and displayName is then ignored even if it names another entry.
        canonicalToIndex[canonicalKey.trim().lowercase()]?.let { return it }

        // Fallback for entries without a canonical key or for unrecognised keys. Because the
        // display name goes through the same normalisation as the stored names, quality tags,
        // region codes and accents in a playlist name do not block a match.
        return normalizedNameToIndex[normalizeName(displayName)]
    }

    /**
     * Resolves the entry exactly as orderIndex does, then reads its number; null propagates when
     * nothing matches. Either of the two entries numbered 690 yields 690.
     */
    fun channelNumber(canonicalKey: String, displayName: String): Int? {
        // The index always comes from one of the two maps built over entries, so it lies within
        // the list's bounds.
        return orderIndex(canonicalKey, displayName)?.let { entries[it].number }
    }

    /** Normaliza nomes para comparação sem perder números de canais como ESPN 4/ESPN 5. */
    fun normalizeName(value: String): String {
        // NFD splits accented letters into a base letter plus combining marks, which \p{Mn}
        // removes, so "Educação" becomes "Educacao". "+" is spelled out before other symbols are
        // stripped, so "Canal +2" becomes "CANAL PLUS 2" rather than "CANAL 2". Brackets, bars,
        // colons, underscores, slashes and hyphens turn into spaces. After uppercasing, any
        // remaining character other than A–Z, digits, "&", "!" and space also becomes a space;
        // this keeps names such as "A&E" intact and turns "Nick Jr." into "NICK JR". Runs of
        // whitespace then collapse to one space.
        val withoutAccents = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace("+", " PLUS ")
            .uppercase()
            .replace(Regex("[\\[\\]{}()|:_/\\\\-]+"), " ")
            .replace(Regex("[^A-Z0-9&! ]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

        // Whole tokens dropped after splitting: video-quality and codec tags, resolutions, backup
        // markers and two-letter regional codes. Only exact token matches are removed, so a digit
        // that is part of the name, such as the 4 in "ESPN 4", survives. A name made up only of
        // these tokens normalises to nothing. The set is rebuilt on every call.
        val removableTokens = setOf(
            "HD", "FHD", "UHD", "4K", "SD", "HEVC", "H265", "H264", "AVC",
            "1080", "1080P", "720", "720P", "480", "480P", "2160", "2160P",
            "BACKUP", "BKP", "AC", "AL", "AP", "AM", "BA", "CE", "DF",
            "ES", "GO", "MA", "MT", "MS", "MG", "PA", "PB", "PR", "PE",
            "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO"
        )

        // Trace for "Canal Educação HD [SP]": the steps above give "CANAL EDUCACAO HD SP";
        // splitting and dropping "HD" and "SP" leaves "CANAL EDUCACAO". "BR" is filtered here
        // alongside the set. The final whitespace collapse and trim run again after the join.
        return withoutAccents.split(' ')
            .filter { it.isNotBlank() && it !in removableTokens && it != "BR" }
            .joinToString(" ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * canonicalKey is the third positional parameter, so calls such as entry(3, "TV Câmara",
     * "tvcamara") set the key. Aliases must be passed by name whenever the key is omitted. Both
     * default to none, which leaves a name-only entry.
     */
    private fun entry(
        number: Int,
        officialName: String,
        canonicalKey: String? = null,
        aliases: List<String> = emptyList()
    ): ClaroLineupEntry = ClaroLineupEntry(
        number,
        officialName,
        canonicalKey,
        aliases
    )
}
