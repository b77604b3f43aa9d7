/*
 * Wraps the Room database, the Xtream client and the credential vault for servers, profiles, live
 * channels, movies, series, EPG, favorites, history, blocks and customizations. Reads mostly pass
 * DAO queries through. Writes that change a profile's channels (server or profile switch, sync,
 * merge, unmerge, import, reset) end with refreshMyTvClaroLineup, which rebuilds that profile's
 * virtual channels for one server. Virtual ids look like "serverId:mytv:profileId:index", and
 * asCanonical lets them pass as logical channels wherever channel or variants resolve an id.
 * Credentials are read from the vault on each call, so refreshes and URL builders stop when they
 * are missing.
 */
package br.com.aldetra.tv.repository

import android.os.Build
import androidx.room.withTransaction
import br.com.aldetra.tv.core.AppLogger
import br.com.aldetra.tv.core.Branding
import br.com.aldetra.tv.core.ClaroLineup
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.core.FavoriteType
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.CategoryMembershipEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.ChannelMappingEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.ContentBlockEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.FavoriteEntity
import br.com.aldetra.tv.database.MyTvChannelEntity
import br.com.aldetra.tv.database.MyTvSourceEntity
import br.com.aldetra.tv.database.PlaybackProgressEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.xtream.XtreamClient
import java.net.URI
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Keeps no mutable state beyond the constructor values. Each call reads the database afresh, and
 * credentials are fetched from vault by server id only when a request or URL needs them.
 */
class LibraryRepository(
    private val db: AppDatabase,
    private val client: XtreamClient,
    private val vault: CredentialVault,
    private val normalizer: ChannelNameNormalizer,
    private val syncCoordinator: SyncCoordinator,
    private val adultContentPolicy: AdultContentPolicy,
) {
    
    /**
     * These Room-backed Flows are taken once at construction, and collectors get new lists as the
     * server and profile tables change.
     */
    val servers: Flow<List<ServerProfileEntity>> = db.serverDao().observeAll()
    val activeServer: Flow<ServerProfileEntity?> = db.serverDao().observeActive()
    val profiles: Flow<List<UserProfileEntity>> = db.profileDao().profiles()
    /**
     * Seeds a single profile with id "default", the id activeProfileId falls back to, but only
     * when no profile exists. It then prepares the active profile: its my-TV category, the lineup
     * for the active server if there is one, and the adult-content policy for all servers. When
     * profiles exist but none is active, the method returns at the active() check and
     * applyAllServers is not reached.
     */
    suspend fun ensureDefaultProfile() {
        if (db.profileDao().count() == 0) {
            db.profileDao().upsert(
                UserProfileEntity("default", "Principal", true)
            )
        }
        val profile = db.profileDao().active() ?: return
        ensureMyTvCategory(profile.id)
        db.serverDao().active()?.let { server ->
            refreshMyTvClaroLineup(profile.id, server.id)
        }
        adultContentPolicy.applyAllServers()
    }

    // Creates the profile's "Minha TV" category, or moves an existing one to the top of the order.
    private suspend fun ensureMyTvCategory(profileId: String) {
        // The ":my-tv" suffix is the marker that updateCustomCategory, deleteCustomCategory,
        // addToCustomCategory and importCustomizations test with endsWith, so this id format must
        // stay in step with them.
        val categoryId = "$profileId:my-tv"
        val existing = db.liveDao().customCategoriesNow(profileId).firstOrNull { it.id == categoryId }
        // An existing row keeps its name and hidden flag and only gets sortOrder -100, which is
        // below the 0-based orders createCustomCategory hands out. Since copy implies a data
        // class, the equality check skips the write when the row already has this state.
        val wanted = existing?.copy(sortOrder = -100)
            ?: CustomCategoryEntity(categoryId, profileId, "Minha TV", sortOrder = -100)
        if (existing == wanted) return
        db.liveDao().upsertCustomCategory(wanted)
    }

    /**
     * Rebuilds one profile's virtual channels for one server. A logical channel takes part only if
     * it has an enabled variant and ClaroLineup.orderIndex gives it a slot. All channels sharing a
     * slot are folded into one virtual channel, with those channels as its sources, ranked by
     * enabled-variant count. The previous set for this profile and server is replaced as a whole,
     * so a slot with no candidates left disappears.
     */
    suspend fun refreshMyTvClaroLineup(profileId: String, serverId: String) {
        ensureMyTvCategory(profileId)
        val categoryId = "$profileId:my-tv"
        val logicalChannels = db.liveDao().logicalNow(serverId)
        val variants = db.liveDao().variantsForServer(serverId).filter { it.isEnabled }
        // Counts enabled variants per logical channel. A channel with three enabled variants maps
        // to 3; one whose variants are all disabled is absent and is read as 0 below.
        val usage = variants.groupingBy { it.logicalChannelId }.eachCount()
        // Indexed by slot so a rebuilt virtual channel can keep the createdAt of the row it
        // replaces.
        val existingVirtuals = db.liveDao().myTvChannelsNow(profileId, serverId).associateBy { it.lineupIndex }
        // Keyed by logicalChannelId, which holds both ordinary and virtual ids. It serves to test
        // whether a virtual channel already has its own customization, and to find the primary
        // channel's customization to copy.
        val customizationsByChannel = db.liveDao().customizationsNow(profileId).associateBy { it.logicalChannelId }
        // Channels that have enabled variants, grouped by their slot in the Claro lineup
        val selected = LinkedHashMap<Int, MutableList<CanonicalChannelEntity>>()
        for (channel in logicalChannels) {
            if ((usage[channel.id] ?: 0) != 0) {
                // Null means the channel has no place in the lineup and is left out; several
                // logical channels can land in the same slot and are merged there.
                val lineupIndex = ClaroLineup.orderIndex(channel.canonicalKey, channel.displayName)
                if (lineupIndex != null) {
                    selected.getOrPut(lineupIndex) { mutableListOf() }.add(channel)
                }
            }
        }
        val now = System.currentTimeMillis()
        val virtuals = mutableListOf<MyTvChannelEntity>()
        val sources = mutableListOf<MyTvSourceEntity>()
        val customizationSeeds = mutableListOf<ChannelCustomizationEntity>()
        // Sorting by slot makes the output follow the lineup; without it, the LinkedHashMap would
        // follow the order of logicalChannels.
        for ((lineupIndex, candidates) in selected.entries.sortedBy { it.key }) {
            // A slot index outside ClaroLineup.entries produces no row.
            val lineup = ClaroLineup.entries.getOrNull(lineupIndex) ?: continue
            // Most used channel first
            val channels = candidates.sortedWith(
                compareByDescending<CanonicalChannelEntity> { usage[it.id] ?: 0 }.thenBy { it.displayName }
            )
            // getOrPut only creates a list right before adding to it, so first() always finds an
            // element. With usage A=3 and B=1, A becomes primary; on equal counts, display names
            // decide alphabetically.
            val primary = channels.first()
            // The id depends only on server, profile and slot. Favorites, history and
            // customizations stored under it therefore still match after every rebuild, and
            // remapMyTvId builds the same shape on import.
            val virtualId = "$serverId:mytv:$profileId:$lineupIndex"
            val existing = existingVirtuals[lineupIndex]
            // The lineup's own number, name and key (when set) win over the provider data. The
            // logo is the first non-blank one in ranked order, and sortOrder is the slot index
            // itself.
            virtuals += MyTvChannelEntity(
                id = virtualId,
                profileId = profileId,
                serverId = serverId,
                lineupIndex = lineupIndex,
                channelNumber = lineup.number,
                canonicalKey = lineup.canonicalKey ?: primary.canonicalKey,
                displayName = lineup.officialName,
                logoUrl = channels.firstNotNullOfOrNull { it.logoUrl?.takeIf { url -> url.isNotBlank() } },
                sortOrder = lineupIndex,
                createdAt = existing?.createdAt ?: now,
                updatedAt = now,
            )
            // Priorities count down from the list size: with three channels the ranks get 3, 2 and
            // 1, so a higher sourcePriority marks a more used source.
            channels.forEachIndexed { index, channel ->
                sources += MyTvSourceEntity(
                    virtualChannelId = virtualId,
                    logicalChannelId = channel.id,
                    sourcePriority = channels.size - index,
                )
            }
            // Copies overrides from the primary channel only when the virtual id has no
            // customization yet, so an existing one is never overwritten. Only region, quality,
            // codec, preferred variant and EPG id are carried over; name, logo, hidden flag and
            // number are not.
            if (customizationsByChannel[virtualId] == null) {
                customizationsByChannel[primary.id]?.let { carry ->
                    customizationSeeds += ChannelCustomizationEntity(
                        profileId = profileId,
                        logicalChannelId = virtualId,
                        regionOverride = carry.regionOverride,
                        qualityOverride = carry.qualityOverride,
                        codecOverride = carry.codecOverride,
                        preferredVariantId = carry.preferredVariantId,
                        epgChannelIdOverride = carry.epgChannelIdOverride,
                    )
                }
            }
        }
        // Clearing and refilling run inside one Room transaction, so readers see either the
        // previous set of virtual channels or the new one, not an empty gap in between.
        db.withTransaction {
            db.liveDao().clearMyTvSources(profileId, serverId)
            db.liveDao().clearMyTvChannels(profileId, serverId)
            // Memberships of the my-TV category are only cleared here, never re-added.
            // addToCustomCategory and importCustomizations both refuse to add such members.
            db.liveDao().clearMembershipsForCategory(categoryId)
            if (virtuals.isNotEmpty()) db.liveDao().upsertMyTvChannels(virtuals)
            if (sources.isNotEmpty()) db.liveDao().upsertMyTvSources(sources)
            customizationSeeds.forEach { db.liveDao().upsertCustomization(it) }
        }
        // Runs after the transaction commits, over the freshly written rows of this server.
        adultContentPolicy.applyServer(serverId)
    }

    /**
     * Lets virtual channels travel through the same lists and players as logical channels. The key
     * falls back to "mytv:index" when the lineup entry has none. originalCategoryId is null, so
     * the hidden-category filter in playbackFilteredLiveChannels never removes a virtual channel.
     */
    internal fun MyTvChannelEntity.asCanonical(): CanonicalChannelEntity =
        CanonicalChannelEntity(
            id = id,
            serverId = serverId,
            canonicalKey = canonicalKey ?: "mytv:$lineupIndex",
            displayName = displayName,
            logoUrl = logoUrl,
            originalCategoryId = null,
            mappingSource = "MY_TV_VIRTUAL",
            confidence = 100,
            sortOrder = sortOrder,
            channelNumber = channelNumber,
            createdAt = createdAt,
            updatedAt = updatedAt
        )

    /**
     * Falls back to "default", the id ensureDefaultProfile seeds, when no profile is active.
     */
    suspend fun activeProfileId(): String =
        db.profileDao().active()?.id ?: "default"

    /**
     * Authenticates before anything is stored, so an exception from authenticate leaves no server
     * row and no saved credentials. The new server gets a random id, is activated, and has its
     * credentials saved in the vault under that id. The lineup is not rebuilt here, since no
     * channels exist yet under the new id.
     */
    suspend fun addServer(name: String, rawUrl: String, username: String, password: String): ServerProfileEntity {
        val baseUrl = client.normalizeBaseUrl(rawUrl)
        val auth = client.authenticate(baseUrl, username, password)
        val serverId = UUID.randomUUID().toString()
        val entity = ServerProfileEntity(
            id = serverId,
            name = name.ifBlank { "Servidor" },
            baseUrl = baseUrl,
            isActive = true,
            status = auth.status,
            expiresAt = auth.expDate,
            activeConnections = auth.activeCons,
            maxConnections = auth.maxConnections,
            outputFormats = auth.allowedOutputFormats.joinToString(","),
            serverTimeZone = auth.serverTimeZone
        )
        db.serverDao().upsert(entity)
        db.serverDao().activate(serverId)
        vault.save(serverId, username, password)
        return entity
    }

    /**
     * Activating a server changes which channels the profile sees, so the active profile's lineup
     * is rebuilt for the newly active server.
     */
    suspend fun activateServer(id: String) {
        db.serverDao().activate(id)
        val profile = db.profileDao().active()
        if (profile != null) {
            refreshMyTvClaroLineup(profile.id, id)
        }
    }

    /**
     * Unknown ids are ignored; passing null clears the preferred region.
     */
    suspend fun setServerRegion(id: String, region: String?) {
        db.serverDao().get(id)?.let { server ->
            db.serverDao().upsert(server.copy(preferredRegion = region))
        }
    }

    /**
     * Removes everything tied to one server. Rows whose ids begin with "id:" (memberships, channel
     * customizations, favorites, history, progress, blocks) are cleared by prefix, and the rest by
     * server id. Dependent tables such as episodes, variants and mappings are emptied before the
     * items, logical channels and categories they belong to. The vault entry is removed even when
     * the server row is already gone.
     */
    suspend fun deleteServer(id: String) {
        val server = db.serverDao().get(id) ?: run {
            vault.remove(id)
            return
        }
        val prefix = "$id:"
        db.diagnosticsDao().deleteHealthForServer(id)
        with(db.liveDao()) {
            deleteMembershipsByLogicalPrefix(prefix)
            deleteChannelCustomizationsByPrefix(prefix)
        }
        with(db.userDataDao()) {
            deleteFavoritesByPrefix(prefix)
            deleteHistoryByPrefix(prefix)
            deleteProgressByPrefix(prefix)
        }
        db.profileDao().deleteBlocksByPrefix(prefix)
        db.epgDao().clear(id)
        db.seriesDao().deleteServerEpisodes(id)
        db.seriesDao().deleteServerItems(id)
        db.seriesDao().deleteServerCategories(id)
        db.vodDao().deleteServerItems(id)
        db.vodDao().deleteServerCategories(id)
        with(db.liveDao()) {
            deleteMyTvSourcesForServer(id)
            deleteMyTvChannelsForServer(id)
            deleteServerVariants(id)
            deleteServerMappings(id)
            deleteServerLogical(id)
            deleteServerRaw(id)
            deleteServerCategories(id)
            deleteServerCategoryCustomizations(id)
        }
        with(db.diagnosticsDao()) {
            deleteSyncForServer(id)
            deleteEventsForServer(id)
        }
        db.serverDao().delete(server)
        vault.remove(id)
        // isActive comes from the row read before deletion, so it still tells whether the removed
        // server was the active one.
        if (server.isActive) {
            // The deleted server was active: promote the first remaining one.
            val replacement = db.serverDao().allNow().firstOrNull() ?: return
            db.serverDao().activate(replacement.id)
            db.profileDao().active()?.let { refreshMyTvClaroLineup(it.id, replacement.id) }
        }
    }

    /**
     * The lineup is rebuilt after the coordinator returns and before the result is handed back; an
     * exception from sync skips the rebuild.
     */
    suspend fun sync(
        serverId: String,
        progress: (SyncCoordinator.Progress) -> Unit = {},
    ): SyncCoordinator.Result {
        val result = syncCoordinator.sync(serverId, progress)
        db.profileDao().active()?.let { profile ->
            refreshMyTvClaroLineup(profile.id, serverId)
        }
        return result
    }

    fun liveChannels(serverId: String) = db.liveDao().logical(serverId)
    fun liveCategories(serverId: String) = db.liveDao().categories(serverId)
    /**
     * Each emission of virtual rows is converted with asCanonical, so callers get the same type as
     * from liveChannels.
     */
    fun myTvChannels(profileId: String, serverId: String): Flow<List<CanonicalChannelEntity>> =
        db.liveDao().myTvChannels(profileId, serverId).map { list ->
            list.map { it.asCanonical() }
        }
    fun myTvSourceLogicalIds(profileId: String, serverId: String) =
        db.liveDao().myTvSourceLogicalIdsFlow(profileId, serverId)
    // What the profile plays through: channels it has hidden (not resumed either, see
    // lastLiveChannelId) and channels of the server's hidden categories are left out.
    fun playbackFilteredLiveChannels(
        profileId: String,
        serverId: String,
        channels: Flow<List<CanonicalChannelEntity>>,
    ): Flow<List<CanonicalChannelEntity>> =
        combine(channels, db.liveDao().customizations(profileId), db.liveDao().categoryCustomizations(serverId)) { list, channelRules, categoryRules ->
            val hiddenChannels = channelRules.filter { it.hidden }.map { it.logicalChannelId }.toSet()
            // Category rules are per server and matched against each channel's originalCategoryId,
            // while channel rules are per profile. combine recomputes whenever the channel list or
            // either rule table emits, so hiding a channel or category updates this list without a
            // new call.
            val hiddenCategories = categoryRules.filter { it.hidden }.map { it.categoryId }.toSet()
            // Example: with channel "s:1" hidden and category "7" hidden, "s:1" and any channel
            // whose originalCategoryId is "7" drop out; everything else passes.
            list.filter { it.id !in hiddenChannels && it.originalCategoryId !in hiddenCategories }
        }
    /**
     * Turns an id list into channels by filtering the server's logical channels. The result
     * follows the order of logical(serverId) rather than the order of the ids, and only ids found
     * there survive.
     */
    fun playbackFilteredLiveChannelIds(profileId: String, serverId: String, logicalIds: Flow<List<String>>): Flow<List<String>> =
        playbackFilteredLiveChannels(profileId, serverId, combine(logicalIds, db.liveDao().logical(serverId)) { ids, all -> all.filter { it.id in ids } })
            .map { list -> list.map { it.id } }
    /**
     * The DAO query is chosen when collection starts: a virtual id reads its sources' variants,
     * and any other id reads its own. Each new collector repeats the check, but a running
     * collection keeps its first choice.
     */
    fun variants(logicalId: String): Flow<List<ChannelVariantEntity>> = flow {
        if (db.liveDao().myTvChannelById(logicalId) == null) {
            emitAll(db.liveDao().variants(logicalId))
        } else {
            emitAll(db.liveDao().myTvVariants(logicalId))
        }
    }

    /**
     * Uses the same dispatch as variants, as a one-shot read.
     */
    suspend fun variantsNow(logicalId: String): List<ChannelVariantEntity> =
        if (db.liveDao().myTvChannelById(logicalId) == null) {
            db.liveDao().variantsNow(logicalId)
        } else {
            db.liveDao().myTvVariantsNow(logicalId)
        }
    fun movies(serverId: String) = db.vodDao().all(serverId)
    fun movieCategories(serverId: String) = db.vodDao().categories(serverId)
    fun series(serverId: String) = db.seriesDao().all(serverId)
    fun seriesCategories(serverId: String) = db.seriesDao().categories(serverId)
    fun episodes(seriesId: String) = db.seriesDao().episodes(seriesId)
    fun favorites(profileId: String) = db.userDataDao().favorites(profileId)
    fun episodeProgress(profileId: String) = db.userDataDao().episodeProgress(profileId)
    fun history(profileId: String) = db.userDataDao().history(profileId)
    /**
     * History items are matched by the "serverId:" prefix, which covers both logical and virtual
     * ids of the server. The id must still resolve through channel, so a deleted channel gives
     * null rather than a stale id.
     */
    suspend fun lastLiveChannelId(profileId: String, serverId: String): String? {
        val itemId = db.userDataDao().lastLiveHistory(profileId, "$serverId:")?.itemId ?: return null
        val channel = channel(itemId) ?: return null
        if (db.liveDao().customization(profileId, channel.id)?.hidden == true) return null
        return channel.id
    }
    fun continueWatching(profileId: String) = db.userDataDao().continueWatching(profileId)
    fun customCategories(profileId: String) = db.liveDao().customCategories(profileId)
    /**
     * EPG channel ids known for the server plus the raw EPG ids of its live variants,
     * trimmed, de-duplicated and sorted case-insensitively.
     */
    suspend fun availableEpgIds(serverId: String): List<String> =
        (db.epgDao().channelIds(serverId) + db.liveDao().rawEpgIds(serverId))
            .asSequence()
            .mapNotNull { it?.trim() }
            .filter { it.isNotEmpty() && it.lowercase() != "no_data" }
            .distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
            .toList()

    suspend fun search(serverId: String, query: String): SearchResults {
        val trimmed = query.trim()
        // A blank or whitespace-only query returns four empty lists without touching the database.
        if (trimmed.isBlank()) return SearchResults(emptyList(), emptyList(), emptyList(), emptyList())
        val profileId = activeProfileId()
        // Virtual channels are searched in memory, case-insensitively on name or key, and capped
        // at 30 before the database search of logical channels.
        val mine = db.liveDao()
            .myTvChannelsNow(profileId, serverId)
            .asSequence()
            .map { it.asCanonical() }
            .filter { it.displayName.contains(trimmed, true) || it.canonicalKey.contains(trimmed, true) }
            .take(30)
            .toList()
        val logical = db.liveDao().searchLogical(serverId, trimmed)
        // The user's own channels come first; duplicates by id are dropped
        return SearchResults(
            (mine + logical).distinctBy { it.id }.take(60),
            db.vodDao().search(serverId, trimmed),
            db.seriesDao().search(serverId, trimmed),
            db.epgDao().search(serverId, trimmed, System.currentTimeMillis()),
        )
    }

    /**
     * Reloads a series' episodes from the provider and stops silently when the series, its server
     * or either credential is missing. Episode rows get the id "serverId:episodeId" and are
     * upserted, so episodes absent from the new response are left in place.
     */
    suspend fun refreshSeriesEpisodes(seriesItemId: String) {
        val series = db.seriesDao().get(seriesItemId) ?: return
        val server = db.serverDao().get(series.serverId) ?: return
        val username = vault.username(server.id) ?: return
        val password = vault.password(server.id) ?: return
        val episodes = client.seriesEpisodes(server.baseUrl, username, password, series.seriesId)
        db.seriesDao().upsertEpisodes(
            episodes.map {
                EpisodeEntity(
                    "${server.id}:${it.id}",
                    server.id,
                    series.id,
                    it.id,
                    it.season,
                    it.episodeNum,
                    it.title,
                    it.containerExtension,
                    it.duration,
                    it.plot,
                    it.imageUrl,
                )
            },
        )
    }

    /**
     * Merges provider details into the stored movie. The name is always replaced, while every
     * other field keeps its stored value when the provider sends null. For example, a response
     * with a plot but no year updates the plot and keeps the stored year.
     */
    suspend fun refreshVodDetails(id: String) {
        val item = db.vodDao().get(id) ?: return
        val server = db.serverDao().get(item.serverId) ?: return
        val username = vault.username(server.id) ?: return
        val password = vault.password(server.id) ?: return
        val info = client.vodInfo(server.baseUrl, username, password, item.streamId) ?: return
        db.vodDao().upsertItems(
            listOf(
                item.copy(
                    name = info.name,
                    streamIcon = info.streamIcon ?: item.streamIcon,
                    containerExtension = info.containerExtension ?: item.containerExtension,
                    rating = info.rating ?: item.rating,
                    year = info.year ?: item.year,
                    plot = info.plot ?: item.plot,
                    genre = info.genre ?: item.genre,
                    director = info.director ?: item.director,
                    cast = info.cast ?: item.cast,
                    duration = info.duration ?: item.duration,
                    backdropUrl = info.backdrop ?: item.backdropUrl
                )
            )
        )
    }

    /**
     * Picks the first EPG id that yields data: the active profile's override first, then each
     * variant's raw epgChannelId in variant order, without duplicates. The next program is the
     * first upcoming one that starts at or after the current one ends, or at or after now when
     * nothing is on. Example: current 20:00–21:00 with upcoming 21:00 and 22:00 gives 21:00 as
     * next.
     */
    suspend fun currentAndNext(logicalId: String): Pair<EpgProgramEntity?, EpgProgramEntity?> {
        val channel = channel(logicalId) ?: return null to null
        val profileId = activeProfileId()
        val custom = db.liveDao().customization(profileId, logicalId)
        val manual = custom?.epgChannelIdOverride
        val ordinary = variantsNow(logicalId).mapNotNull { db.liveDao().rawById(it.rawChannelId)?.epgChannelId }.distinct()
        val candidates = (listOfNotNull(manual) + ordinary).distinct()
        val now = System.currentTimeMillis()
        for (id in candidates) {
            val current = db.epgDao().current(channel.serverId, id, now)
            // first() takes a single snapshot of the upcoming Flow, limited to 3 programs.
            val upcoming = db.epgDao().upcoming(channel.serverId, id, now, 3).first()
            if (current != null || upcoming.isNotEmpty()) {
                return current to upcoming.firstOrNull { it.startUtcMillis >= (current?.endUtcMillis ?: now) }
            }
        }
        return null to null
    }

    // The EPG channel id comes from the profile's override first, else from the first variant whose raw channel has one.
    fun epg(logicalId: String): Flow<List<EpgProgramEntity>> = flow {
        // An unknown channel emits one empty list and completes.
        val channel = channel(logicalId) ?: return@flow emit(emptyList())
        val profile = activeProfileId()
        val customEpgId = db.liveDao().customization(profile, logicalId)?.epgChannelIdOverride
        val epgId = customEpgId ?: variantsNow(logicalId).firstNotNullOfOrNull { variant -> db.liveDao().rawById(variant.rawChannelId)?.epgChannelId }
        // The time is fixed when collection starts, and up to 80 programs are read. With no EPG id
        // from either source, the flow emits one empty list.
        if (epgId == null) emit(emptyList()) else emitAll(db.epgDao().upcoming(channel.serverId, epgId, System.currentTimeMillis(), 80))
    }

    /**
     * Returns the new state: true when the item was just added, false when it was removed. Rows
     * are keyed by the enum name of type.
     */
    suspend fun toggleFavorite(profileId: String, type: FavoriteType, itemId: String): Boolean {
        val dao = db.userDataDao()
        val exists = dao.isFavorite(profileId, type.name, itemId)
        if (exists) dao.unfavorite(profileId, type.name, itemId) else dao.favorite(FavoriteEntity(profileId, type.name, itemId))
        return !exists
    }

    suspend fun saveProgress(profileId: String, type: PlaybackType, itemId: String, position: Long, duration: Long) {
        // A zero or negative duration is ignored, which also keeps the division below from
        // dividing by zero. Example: position 930 with duration 1000 gives 0.93 and counts as
        // completed; 929 does not.
        if (duration <= 0L) return
        // Progress counts as completed once 93% of the duration has been played.
        db.userDataDao().progress(PlaybackProgressEntity(profileId, type.name, itemId, position, duration, completed = position.toDouble() / duration >= 0.93))
    }

    suspend fun recordHistory(profileId: String, type: PlaybackType, itemId: String, title: String, imageUrl: String?) {
        // Without an explicit image, fall back to the item's own artwork; episodes prefer the series cover.
        val image = imageUrl ?: when (type) {
            PlaybackType.LIVE -> channel(itemId)?.logoUrl
            PlaybackType.VOD -> db.vodDao().get(itemId)?.streamIcon
            PlaybackType.EPISODE -> db.seriesDao().episode(itemId)?.let { episode ->
                db.seriesDao().get(episode.seriesId)?.cover ?: episode.imageUrl
            }
        }
        // The row id joins profile, type name and item id, so every replay of the same item in a
        // profile produces the same id.
        db.userDataDao().history(WatchHistoryEntity("$profileId:${type.name}:$itemId", profileId, type.name, itemId, title, image))
    }

    /**
     * Starts from a fresh customization when none exists. copy(id = current.id) keeps the stored
     * row id whatever transform returns, so the upsert lands on the same row.
     */
    suspend fun customizeChannel(profileId: String, logicalId: String, transform: (ChannelCustomizationEntity) -> ChannelCustomizationEntity) {
        val current = db.liveDao().customization(profileId, logicalId)
            ?: ChannelCustomizationEntity(profileId = profileId, logicalChannelId = logicalId)
        db.liveDao().upsertCustomization(transform(current).copy(id = current.id))
    }

    suspend fun updateVariant(item: ChannelVariantEntity) {
        db.liveDao().updateVariant(item)
    }

    // Merges the source channel into the target: maps each source variant's raw channel to the target's
    // canonical key, moves the variant to the target, deletes the source, then refreshes the active profile's lineup.
    suspend fun mergeChannels(targetId: String, sourceId: String) {
        // Merging a channel into itself does nothing, and neither side may be a virtual channel.
        if (targetId == sourceId) return
        if (db.liveDao().myTvChannelById(targetId) != null || db.liveDao().myTvChannelById(sourceId) != null) return
        val target = db.liveDao().logicalById(targetId) ?: return
        val source = db.liveDao().logicalById(sourceId) ?: return
        // Variants whose raw channel row is missing are skipped and are neither remapped nor
        // moved.
        db.liveDao().variantsNow(sourceId).forEach { variant ->
            val raw = db.liveDao().rawById(variant.rawChannelId) ?: return@forEach
            // Written as MANUAL with confidence 100, the same shape confirmMapping writes, so
            // exportCustomizations includes this mapping.
            db.liveDao().upsertMapping(
                ChannelMappingEntity(
                    serverId = source.serverId,
                    rawStableIdentity = raw.stableIdentity,
                    canonicalKey = target.canonicalKey,
                    source = "MANUAL",
                    confidence = 100
                )
            )
            db.liveDao().moveVariant(variant.id, targetId)
        }
        // The source is deleted once its variants have been handled, and the lineup is then
        // rebuilt for the target's server.
        db.liveDao().deleteLogical(sourceId)
        val profile = db.profileDao().active()
        if (profile != null) refreshMyTvClaroLineup(profile.id, target.serverId)
    }

    // Splits every variant of a merged logical channel back into its own logical channel.
    suspend fun unmergeChannel(logicalId: String) {
        val dao = db.liveDao()
        // Virtual channels cannot be split.
        if (dao.myTvChannelById(logicalId) != null) return
        val logical = dao.logicalById(logicalId) ?: return
        val variants = dao.variantsNow(logicalId)
        // A channel with one variant or none has nothing to split.
        if (variants.size <= 1) return

        variants.forEachIndexed { index, variant ->
            val raw = dao.rawById(variant.rawChannelId) ?: return@forEachIndexed
        dao.upsertMapping(
            ChannelMappingEntity(
                serverId = logical.serverId,
                rawStableIdentity = raw.stableIdentity,
                canonicalKey = logical.canonicalKey,
                source = "MANUAL",
                confidence = 100
            )
        )
            // Each split channel is keyed by its raw channel's stable identity:
            // "serverId:raw:identity" as id and "raw:identity" as canonical key.
            val separatedLogicalId = "${logical.serverId}:raw:${raw.stableIdentity}"
            // Positions count up from the merged channel. With sortOrder 10, number 5 and three
            // variants, the split channels get 10/5, 11/6 and 12/7, and a null number stays null.
            // The index also counts variants skipped for a missing raw row.
            dao.upsertLogical(
                listOf(
                    CanonicalChannelEntity(
                        id = separatedLogicalId,
                        serverId = logical.serverId,
                        canonicalKey = "raw:${raw.stableIdentity}",
                        displayName = raw.name,
                        logoUrl = raw.streamIcon,
                        originalCategoryId = raw.categoryId,
                        mappingSource = "ORIGINAL",
                        confidence = 0,
                        sortOrder = logical.sortOrder + index,
                        channelNumber = logical.channelNumber?.plus(index)
                    )
                )
            )
            dao.moveVariant(variant.id, separatedLogicalId)
        }
        // Deleted only after every variant has been moved off it.
        // One split channel may keep its id, so it is deleted only when no variant is left on it.
        if (dao.variantsNow(logicalId).isEmpty()) dao.deleteLogical(logicalId)
        // Rebuilds the lineup for the merged channel's server once all splits are done.
        db.profileDao().active()?.let { profile ->
            refreshMyTvClaroLineup(profile.id, logical.serverId)
        }
    }

    suspend fun createCustomCategory(profileId: String, name: String) {
        // The new category's sortOrder is the current number of categories, counting the my-TV
        // one; with only my-TV present, the first user category gets 1.
        val next = db.liveDao().customCategoriesNow(profileId).size
        db.liveDao().upsertCustomCategory(
            CustomCategoryEntity(UUID.randomUUID().toString(), profileId, name, next)
        )
    }

    /**
     * The my-TV category keeps sortOrder -100 whatever the caller sent.
     */
    suspend fun updateCustomCategory(item: CustomCategoryEntity) {
        db.liveDao().upsertCustomCategory(
            if (item.id.endsWith(":my-tv")) item.copy(sortOrder = -100) else item
        )
    }

    suspend fun deleteCustomCategory(categoryId: String) {
        // The built-in "my TV" category cannot be deleted
        if (categoryId.endsWith(":my-tv")) return
        // Memberships are removed first, so no member row points at the deleted category.
        db.liveDao().clearMembershipsForCategory(categoryId)
        db.liveDao().deleteCustomCategory(categoryId)
    }

    suspend fun customCategoryMembershipIds(categoryId: String): List<String> = db.liveDao().membershipIds(categoryId)
    fun customCategoryMembershipIdsFlow(categoryId: String): Flow<List<String>> = db.liveDao().membershipIdsFlow(categoryId)

    suspend fun addToCustomCategory(categoryId: String, logicalId: String) {
        // Nothing may be added to the my-TV category, and virtual channels cannot join any custom
        // category.
        if (categoryId.endsWith(":my-tv")) return
        if (db.liveDao().myTvChannelById(logicalId) != null) return
        // New members are appended after the existing ones
        val size = db.liveDao().membershipIds(categoryId).size
        // With three members already stored, the new one gets order 3.
        db.liveDao().upsertMembership(CategoryMembershipEntity(categoryId, logicalId, size))
    }

    /**
     * Creates a profile without activating it and returns its random UUID. The profile gets its
     * own my-TV category, the adult-content policy applied to this profile alone, and a lineup for
     * the active server if one exists.
     */
    suspend fun createProfile(name: String, kids: Boolean = false): String {
        val id = UUID.randomUUID().toString()
        db.profileDao().upsert(UserProfileEntity(id, name, false, kids))
        ensureMyTvCategory(id)
        adultContentPolicy.applyAllServers(listOf(id))
        val server = db.serverDao().active()
        if (server != null) refreshMyTvClaroLineup(id, server.id)
        return id
    }

    /**
     * Rebuilds the lineup for the newly active profile on the active server.
     */
    suspend fun activateProfile(id: String) {
        db.profileDao().activate(id)
        db.serverDao().active()?.let { refreshMyTvClaroLineup(id, it.id) }
    }


    /**
     * One timestamp serves both the current and the future counts, so both describe the same
     * instant. An unknown server yields a null server time zone.
     */
    suspend fun epgDiagnostics(serverId: String): EpgDiagnostics {
        val now = System.currentTimeMillis()
        val server = db.serverDao().get(serverId)
        return EpgDiagnostics(
            programCount = db.epgDao().count(serverId),
            channelCount = db.epgDao().channelCount(serverId),
            currentCount = db.epgDao().currentCount(serverId, now),
            futureCount = db.epgDao().futureCount(serverId, now),
            lastSync = db.diagnosticsDao().lastSync(serverId),
            timezoneServer = server?.serverTimeZone,
            timezoneDevice = TimeZone.getDefault().id
        )
    }

    // Builds the plain-text diagnostics report for a server, with recent events sanitized.
    suspend fun diagnosticsReport(serverId: String): String {
        // An unknown server returns a message string instead of a report.
        val server = db.serverDao().get(serverId) ?: return "Servidor não encontrado"
        val diag = epgDiagnostics(serverId)
        // recent takes no server id, so the event list is not limited to this server.
        val recentEvents = db.diagnosticsDao().recent(100)
        return buildString {
            append("AldeTra 0.1.0-mobile.10\nPlataforma: Smartphone / Tablet\n")
            appendLine("Android: ${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}")
            appendLine("Dispositivo: ${Build.MANUFACTURER} ${Build.MODEL}")
            // maskHost keeps only scheme, host and port, so the path, query and any user info in
            // the base URL stay out of the report.
            appendLine("Servidor: ${maskHost(server.baseUrl)}")
            appendLine("Status: ${server.status ?: "desconhecido"}")
            appendLine("Conexões: ${server.activeConnections ?: "?"}/${server.maxConnections ?: "?"}")
            appendLine("Canais crus: ${db.liveDao().rawCount(serverId)}")
            appendLine("Canais lógicos: ${db.liveDao().logicalCount(serverId)}")
            // Counts the virtual channels of the active profile.
            appendLine("Minha TV virtual: ${db.liveDao().myTvChannelsNow(activeProfileId(), serverId).size} canais")
            appendLine("EPG: ${diag.programCount} programas / ${diag.channelCount} canais / ${diag.currentCount} atuais / ${diag.futureCount} futuros")
            appendLine("Timezone servidor: ${diag.timezoneServer ?: "não informado"}; dispositivo: ${diag.timezoneDevice}")
            appendLine("Eventos recentes:")
            recentEvents.forEach { appendLine("${Date(it.timestamp)} [${it.category}] ${AppLogger.sanitize(it.message)}") }
        }
    }

    // Exports a profile's customizations, gathering channel, favorite, category and mapping data
    // into a pretty-printed JSON string. Category customizations and mappings need an active server.
    suspend fun exportCustomizations(profileId: String): String {
        // Category customizations and mappings are stored per server, so they come from the active
        // server only and are left out when none is active.
        val active = db.serverDao().active()
        val customCats = db.liveDao().customCategoriesNow(profileId)
        val root = buildJsonObject {
            put("schemaVersion", Branding.SUPPORT_SCHEMA_VERSION)
            put("profileId", profileId)
            active?.let { put("serverBase", maskHost(it.baseUrl)) }
            put("channelCustomizations", buildJsonArray {
                // Optional fields are written only when non-null; preferredVariantId is not among
                // the exported fields.
                db.liveDao().customizationsNow(profileId).forEach { c ->
                    add(buildJsonObject {
                        put("logicalChannelId", c.logicalChannelId)
                        c.customName?.let { put("customName", it) }
                        c.customLogoUrl?.let { put("customLogoUrl", it) }
                        put("hidden", c.hidden)
                        c.regionOverride?.let { put("regionOverride", it) }
                        c.qualityOverride?.let { put("qualityOverride", it) }
                        c.codecOverride?.let { put("codecOverride", it) }
                        c.epgChannelIdOverride?.let { put("epgChannelIdOverride", it) }
                        c.customNumber?.let { put("customNumber", it) }
                    })
                }
            })
            put("favorites", buildJsonArray {
                db.userDataDao().favoritesNow(profileId).forEach { f ->
                    add(buildJsonObject { put("type", f.type); put("itemId", f.itemId) })
                }
            })
            put("customCategories", buildJsonArray {
                customCats.forEach { c ->
                    add(buildJsonObject {
                        put("id", c.id)
                        put("name", c.name)
                        put("sortOrder", c.sortOrder)
                        put("hidden", c.hidden)
                    })
                }
            })
            // sortOrder is written as each member's position in membershipIds, not read from the
            // stored rows.
            put("categoryMemberships", buildJsonArray {
                customCats.forEach { c ->
                    db.liveDao().membershipIds(c.id).forEachIndexed { i, id ->
                        add(buildJsonObject {
                            put("categoryId", c.id)
                            put("logicalChannelId", id)
                            put("sortOrder", i)
                        })
                    }
                }
            })
            if (active != null) {
                put("categoryCustomizations", buildJsonArray {
                    db.liveDao().categoryCustomizationsNow(active.id).forEach { c ->
                        add(buildJsonObject {
                            put("categoryId", c.categoryId)
                            c.customName?.let { put("customName", it) }
                            put("hidden", c.hidden)
                            put("sortOrder", c.sortOrder)
                        })
                    }
                })
                // Only manual or ignored mappings are exported
                put("manualMappings", buildJsonArray {
                    // Every exported mapping is labelled MANUAL, including ignored ones whose
                    // stored source differs.
                    db.liveDao().mappings(active.id).filter { it.source == "MANUAL" || it.ignored }.forEach { m ->
                        add(buildJsonObject {
                            put("rawStableIdentity", m.rawStableIdentity)
                            put("canonicalKey", m.canonicalKey)
                            put("source", "MANUAL")
                            put("confidence", m.confidence)
                            put("ignored", m.ignored)
                        })
                    }
                })
            }
        }
        // Encodes the tree with pretty printing; importCustomizations reads the same field names
        // back.
        return Json { prettyPrint = true }.encodeToString(JsonElement.serializer(), root)
    }

    suspend fun importCustomizations(profileId: String, text: String) {
        // Invalid JSON, or a top-level value that is not an object, throws from parseToJsonElement
        // or jsonObject.
        val root = Json.parseToJsonElement(text).jsonObject
        // A missing or different schemaVersion makes require throw IllegalArgumentException with
        // this message before anything is written.
        require(root["schemaVersion"]?.jsonPrimitive?.intOrNull == Branding.SUPPORT_SCHEMA_VERSION) { "Versão de backup não suportada" }
        val server = db.serverDao().active()
        root["channelCustomizations"]?.jsonArray.orEmpty().forEach { item ->
            val json = item.jsonObject
            val rawId = json["logicalChannelId"]?.jsonPrimitive?.contentOrNull ?: return@forEach
            // Virtual ids in the backup are rewritten for this profile and the active server, so a
            // backup from another profile or server attaches to the matching lineup slot.
            val canonicalId = remapMyTvId(server, profileId, rawId)
            // Missing optional fields become null, and a missing hidden flag becomes false.
            db.liveDao().upsertCustomization(ChannelCustomizationEntity(profileId = profileId, logicalChannelId = canonicalId, customName = json.readString("customName"), customLogoUrl = json.readString("customLogoUrl"), hidden = json.readBoolean("hidden") ?: false, regionOverride = json.readString("regionOverride"), qualityOverride = json.readString("qualityOverride"), codecOverride = json.readString("codecOverride"), epgChannelIdOverride = json.readString("epgChannelIdOverride"), customNumber = json.readInt("customNumber")))
        }
        root["favorites"]?.jsonArray.orEmpty().forEach { item ->
            val json = item.jsonObject
            val type = json.readString("type")
            val rawItemId = json.readString("itemId")
            // Favorites without a type or an itemId are skipped.
            val itemId = rawItemId?.let { remapMyTvId(server, profileId, it) }
            if (type != null && itemId != null) db.userDataDao().favorite(FavoriteEntity(profileId, type, itemId))
        }
        root["customCategories"]?.jsonArray.orEmpty().forEach { item ->
            val json = item.jsonObject
            val imported = json.readString("id") ?: UUID.randomUUID().toString()
            // Any my-TV category id is rewritten to this profile's, and a category without an id
            // gets a random one.
            val id = if (imported.endsWith(":my-tv")) "$profileId:my-tv" else imported
            // An imported my-TV sortOrder does not last: ensureMyTvCategory at the end resets it
            // to -100.
            db.liveDao().upsertCustomCategory(CustomCategoryEntity(id, profileId, json.readString("name") ?: "Categoria", json.readInt("sortOrder") ?: 0, json.readBoolean("hidden") ?: false))
        }
        root["categoryMemberships"]?.jsonArray.orEmpty().forEach { item ->
            val json = item.jsonObject
            val rawCategoryId = json.readString("categoryId")
            val logicalChannelId = json.readString("logicalChannelId")
            val categoryId = rawCategoryId?.let { if (it.endsWith(":my-tv")) "$profileId:my-tv" else it }
            // Os membros da categoria my-tv são remontados pelo app; só as categorias normais são restauradas.
            if (categoryId != null && logicalChannelId != null && !categoryId.endsWith(":my-tv")) db.liveDao().upsertMembership(CategoryMembershipEntity(categoryId, logicalChannelId, json.readInt("sortOrder") ?: 0))
        }
        // Per-server data is restored only into the active server; without one, it is dropped.
        server?.let { activeServer ->
            root["categoryCustomizations"]?.jsonArray.orEmpty().forEach { item ->
                val json = item.jsonObject
                val categoryId = json.readString("categoryId") ?: return@forEach
                db.liveDao().upsertCategoryCustomization(CategoryCustomizationEntity(serverId = activeServer.id, categoryId = categoryId, customName = json.readString("customName"), hidden = json.readBoolean("hidden") ?: false, sortOrder = json.readInt("sortOrder") ?: 0))
            }
            root["manualMappings"]?.jsonArray.orEmpty().forEach { item ->
                val json = item.jsonObject
                val rawIdentity = json.readString("rawStableIdentity") ?: return@forEach
                val canonicalKey = json.readString("canonicalKey") ?: return@forEach
                // Confidence defaults to 100 and ignored to false when absent.
                db.liveDao().upsertMapping(ChannelMappingEntity(serverId = activeServer.id, rawStableIdentity = rawIdentity, canonicalKey = canonicalKey, source = "MANUAL", confidence = json.readInt("confidence") ?: 100, ignored = json.readBoolean("ignored") ?: false))
            }
        }
        ensureMyTvCategory(profileId)
        // The lineup is rebuilt so that imported virtual-channel customizations and favorites meet
        // rows with the same ids.
        db.serverDao().active()?.let { refreshMyTvClaroLineup(profileId, it.id) }
    }

    /**
     * Returns id unchanged unless it holds ":mytv:", its last segment is an integer and the
     * server is known. For example, "x:mytv:a:42" with profile "p" and server "b" becomes
     * "b:mytv:p:42".
     */
    private fun remapMyTvId(server: ServerProfileEntity?, profileId: String, id: String): String {
        if (!id.contains(":mytv:")) return id
        val lineupIndex = id.substringAfterLast(':').toIntOrNull() ?: return id
        return server?.id?.let { serverId -> "$serverId:mytv:$profileId:$lineupIndex" } ?: id
    }

    // Visibilidade apenas local. Nada aqui é escrito no servidor IPTV.
    suspend fun setCategoryCustomization(item: CategoryCustomizationEntity) { db.liveDao().upsertCategoryCustomization(item) }

    suspend fun clearEpg(serverId: String) { db.epgDao().clear(serverId) }

    /**
     * Drops the profile's memberships, custom categories and channel customizations, then
     * recreates the my-TV category and rebuilds the lineup. Favorites, history, progress and
     * blocks stay. With all customizations gone, the rebuild finds none to copy onto virtual
     * channels.
     */
    suspend fun resetCustomizations(profileId: String) {
        db.liveDao().clearMemberships(profileId)
        db.liveDao().clearCustomCategories(profileId)
        db.liveDao().clearCustomizations(profileId)
        ensureMyTvCategory(profileId)
        db.serverDao().active()?.let { refreshMyTvClaroLineup(profileId, it.id) }
    }

    // Bloqueio local por categoria e item. Nada disso escreve no provedor.
    suspend fun toggleBlocked(profileId: String, type: String, itemId: String): Boolean {
        val dao = db.profileDao()
        // Returns the new state: true when the item is now blocked.
        val current = dao.isBlocked(profileId, type, itemId)
        if (current) dao.unblock(profileId, type, itemId) else dao.block(ContentBlockEntity(profileId, type, itemId))
        return !current
    }

    suspend fun isBlocked(profileId: String, type: String, itemId: String): Boolean =
        db.profileDao().isBlocked(profileId, type, itemId)

    fun blockedItemIds(profileId: String, type: String): Flow<List<String>> = db.profileDao().blockedItemIds(profileId, type)

    /**
     * Collects every block that applies to a live channel in context, as "TYPE:id" keys: the
     * channel itself, its original server category, and the category it was reached through.
     * Example: channel "s1:abc" with original category "7", opened from "server:7", checks "s1:7"
     * twice, and distinct leaves one "LIVE_CATEGORY:s1:7".
     */
    suspend fun liveBlockKeys(profileId: String, logicalChannelId: String, categoryKey: String?): List<String> {
        val keys = mutableListOf<String>()
        if (isBlocked(profileId, "LIVE", logicalChannelId)) keys += "LIVE:$logicalChannelId"
        val logical = db.liveDao().logicalById(logicalChannelId)
        logical?.let { channel ->
            channel.originalCategoryId?.let { original ->
                val originalKey = "${channel.serverId}:$original"
                if (isBlocked(profileId, "LIVE_CATEGORY", originalKey)) keys += "LIVE_CATEGORY:$originalKey"
            }
        }
        when {
            categoryKey?.startsWith("server:") == true -> {
                val value = categoryKey.removePrefix("server:")
                // When logicalById finds nothing, the category value is checked without the server
                // prefix.
                val prefixedValue = logical?.let { "${it.serverId}:$value" } ?: value
                if (isBlocked(profileId, "LIVE_CATEGORY", prefixedValue)) keys += "LIVE_CATEGORY:$prefixedValue"
            }
            categoryKey?.startsWith("custom:") == true -> {
                val value = categoryKey.removePrefix("custom:")
                if (isBlocked(profileId, "CUSTOM_CATEGORY", value)) keys += "CUSTOM_CATEGORY:$value"
            }
        }
        return keys.distinct()
    }

    /**
     * Confirming makes the mapping manual, un-ignored and fully confident.
     */
    suspend fun confirmMapping(mapping: ChannelMappingEntity) {
        db.liveDao().upsertMapping(mapping.copy(source = "MANUAL", ignored = false, confidence = 100))
    }

    suspend fun ignoreMapping(mapping: ChannelMappingEntity) {
        // Keeps the existing confidence, unlike confirmMapping.
        db.liveDao().upsertMapping(mapping.copy(source = "MANUAL", ignored = true))
    }

    suspend fun movie(id: String) = db.vodDao().get(id)
    suspend fun seriesItem(id: String) = db.seriesDao().get(id)
    suspend fun episode(id: String) = db.seriesDao().episode(id)
    /**
     * Logical channels are tried first; other ids fall through to the my-TV table and are
     * converted with asCanonical.
     */
    suspend fun channel(id: String) = db.liveDao().logicalById(id) ?: db.liveDao().myTvChannelById(id)?.asCanonical()

    suspend fun isMyTvChannel(id: String): Boolean = db.liveDao().myTvChannelById(id) != null
    suspend fun server(id: String): ServerProfileEntity? = db.serverDao().get(id)

    /**
     * Returns null when either credential is missing from the vault; the VOD and episode URLs
     * below behave the same way.
     */
    fun liveStreamUrl(server: ServerProfileEntity, variant: ChannelVariantEntity): String? {
        val username = vault.username(server.id) ?: return null
        val password = vault.password(server.id) ?: return null
        return client.liveUrl(server.baseUrl, username, password, variant.streamId, variant.containerExtension)
    }

    fun vodStreamUrl(server: ServerProfileEntity, item: VodItemEntity): String? {
        val username = vault.username(server.id) ?: return null
        val password = vault.password(server.id) ?: return null
        return client.vodUrl(server.baseUrl, username, password, item.streamId, item.containerExtension)
    }

    fun episodeStreamUrl(server: ServerProfileEntity, item: EpisodeEntity): String? {
        val username = vault.username(server.id) ?: return null
        val password = vault.password(server.id) ?: return null
        return client.seriesUrl(server.baseUrl, username, password, item.episodeId, item.containerExtension)
    }

    // Keeps only scheme, host and port of a URL; "***" if it cannot be parsed.
    private fun maskHost(url: String): String = runCatching {
        val uri = URI(url)
        "${uri.scheme}://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}"
    }.getOrDefault("***")

    /**
     * These helpers give null for an absent key or a JSON null. readInt and readBoolean also give
     * null for a value that does not parse, and an array or object under the key makes
     * jsonPrimitive throw.
     */
    private fun JsonObject.readString(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.readInt(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull
    private fun JsonObject.readBoolean(key: String): Boolean? = this[key]?.jsonPrimitive?.booleanOrNull
}

// Ranks a candidate by mapping source, its confidence and how often it was seen (capped at 9).
internal fun candidateScore(scores: Map<String, Int>, canonical: CanonicalChannelEntity): Int {
    // Any other source, including ORIGINAL and MY_TV_VIRTUAL, scores 0 here.
    val sourceScore = when (canonical.mappingSource) {
        "MANUAL" -> 400
        "CATALOG" -> 300
        "REMOTE_CATALOG" -> 250
        else -> 0
    }
    // Frequency adds 10 per sighting up to 9 sightings, so at most 90. Example: MANUAL with
    // confidence 100 seen 12 times scores 400 + 100 + 90 = 590; CATALOG with confidence 80 seen 3
    // times scores 300 + 80 + 30 = 410.
    return sourceScore + canonical.confidence + ((scores[canonical.id] ?: 0).coerceAtMost(9) * 10)
}
