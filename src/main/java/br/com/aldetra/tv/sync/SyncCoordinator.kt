/*
 * Downloads a server's live channels, movies, series and program guide through the Xtream client,
 * stores them in the Room database, and records each run in the sync history. sync runs the stages
 * in a fixed order. Raw live channels and categories are saved first. rebuildLogicalLibrary then
 * reads them back and groups them into logical channels with variants. Movie and series catalogs
 * are written next, and updateEpg loads the guide last, from an XMLTV file parsed in two passes,
 * falling back to the server-wide short EPG after copying the current guide into undoBackup. A
 * mutable stage name follows the run, so any failure is recorded and rethrown with the step it
 * happened in.
 */
package br.com.aldetra.tv.sync

import androidx.room.withTransaction
import br.com.aldetra.tv.core.AppLogger
import br.com.aldetra.tv.core.CategoryScope
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.core.MappingSource
import br.com.aldetra.tv.core.MatchResult
import br.com.aldetra.tv.core.NormalizedChannelName
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelMappingEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.DiagnosticEventEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.RawLiveChannelEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.SyncHistoryEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.CategoryClassifier
import br.com.aldetra.tv.matcher.ChannelMatcher
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.matcher.RegionalAffiliateMatch
import br.com.aldetra.tv.matcher.RegionalAffiliateRepository
import br.com.aldetra.tv.xtream.XtreamClient
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Each sync runs on the IO dispatcher. The progress flow and undoBackup are instance state shared
 * by every run of the same coordinator, so observers see the values left by the latest run.
 */
class SyncCoordinator(
    internal val db: AppDatabase,
    private val vault: CredentialVault,
    private val client: XtreamClient,
    private val normalizer: ChannelNameNormalizer,
    private val catalog: CanonicalCatalogRepository,
    private val regionalCatalog: RegionalAffiliateRepository,
    private val xmlTvParser: XmlTvParser,
) {

    // Rebuilds the logical channel library of one server from its raw live channels and
    // returns the number of logical channels and variants written.
    private suspend fun rebuildLogicalLibrary(
        serverId: String,
        onProgress: (Progress) -> Unit,
    ): Pair<Int, Int> {
        // startedAt, matchedAt and persistStartedAt split elapsed time into matching and
        // persisting for the SYNC_PERF event written at the end; matching also includes the reads
        // below.
        val startedAt = System.currentTimeMillis()
        // rawNow is read after sync has flagged dropped channels as removed, so only channels
        // still listed take part, and each of them ends up as exactly one variant.
        val raw = db.liveDao().rawNow(serverId)
        // Manual mappings are keyed by stable identity rather than stream id, so a user's choice
        // follows a channel whose stream id changes while its name, category and EPG id still give
        // the same identity.
        val manual = db.liveDao().mappings(serverId)
            .filter { it.source == "MANUAL" }
            .associateBy { it.rawStableIdentity }
        // The rules are read once. The matcher's provider lambda returns this same list, and
        // rulesById serves display names and the per-group rule lookup by canonical id.
        val rules = catalog.effective()
        val rulesById = rules.associateBy { it.canonicalId }
        val matcher = ChannelMatcher(normalizer) { rules }
        val classifier = CategoryClassifier()
        val categoryNames = db.liveDao().categoriesNow(serverId).associate { it.categoryId to it.name }
        // Each known category is classified once here. Channels whose category id is null or
        // absent from this map are classified on the fly with no name.
        val categoryContexts = categoryNames.mapValues { (id, name) -> classifier.classify(id, name) }
        // Existing logical ids and variants are loaded to diff against the rebuilt set: anything
        // not produced again is deleted at the end.
        val existingLogicalIds = db.liveDao().logicalIds(serverId).toSet()
        // Variants are keyed by raw channel id, so a raw channel keeps its variant row id, and its
        // user and observed fields, across rebuilds.
        val existingVariants = db.liveDao().variantsForServer(serverId).associateBy { it.rawChannelId }

        // Collects reused ids of existing variants; every positive existing id not collected here
        // is treated as stale.
        val keptVariantIds = LinkedHashSet<Long>()
        val mappingsToUpsert = ArrayList<ChannelMappingEntity>()
        // Regional affiliate matches by raw channel id, reused later to fill a variant's region
        // when the parsed name carries none.
        val regionalMatches = HashMap<Long, RegionalAffiliateMatch>()
        // Raw channels grouped by the logical key they resolve to, in first-seen order.
        val groups = LinkedHashMap<String, MutableList<Pair<RawLiveChannelEntity, Pair<NormalizedChannelName, MatchResult>>>>()

        raw.forEachIndexed { index, channel ->
            coroutineContext.ensureActive()
            val position = index + 1
            // Progress is reported per channel with a one-based position, e.g. the third of 250
            // channels reports 3/250.
            onProgress(Progress("Analisando canais: $position/${raw.size}", position, raw.size))
            val name = normalizer.normalize(channel.name)
            val manualMapping = manual[channel.stableIdentity]
            val context = channel.categoryId?.let { categoryContexts[it] }
                ?: classifier.classify(channel.categoryId, null)
            // A manual mapping takes precedence: regional affiliates are only looked up for
            // channels without one.
            val regional = if (manualMapping == null) regionalCatalog.match(name, context) else null
            if (regional != null) regionalMatches[channel.id] = regional
            // Sources are tried in the order manual mapping, then regional affiliate, then plain
            // catalog matching. A regional match uses the network's canonical id, so affiliates of
            // one network fold into that network's logical channel. The catalog rule's display
            // name wins over the affiliate repository's.
            val result = when {
                manualMapping != null -> matcher.match(name, manualMapping.canonicalKey, manualMapping.ignored, context)
                regional != null -> MatchResult(
                    regional.networkCanonicalId,
                    rulesById[regional.networkCanonicalId]?.displayName ?: regional.networkDisplayName,
                    regional.confidence,
                    MappingSource.CATALOG,
                    "Afiliada regional: ${regional.station} \u00b7 ${regional.city}/${regional.uf}",
                )
                else -> matcher.match(name, null, false, context)
            }
            // Channels without an accepted match stay as their own raw logical entry.
            val logicalKey = if (!result.autoAccepted && result.source != MappingSource.MANUAL) {
                "raw:${channel.stableIdentity}"
            } else {
                // Accepted or manual results group by canonical id, falling back to the raw
                // identity when that id is null. Example: two channels auto-accepted for canonical
                // id X share key X and become variants of one logical channel, while a
                // non-accepted channel with identity abc gets key raw:abc on its own.
                result.canonicalId ?: "raw:${channel.stableIdentity}"
            }
            // A mapping row is recorded whenever a canonical id was found, even when the match was
            // not auto-accepted and the channel stays on its raw key. Reusing the manual mapping's
            // id makes the upsert overwrite that row; other rows carry id 0.
            if (result.canonicalId != null) {
                mappingsToUpsert += ChannelMappingEntity(
                    manualMapping?.id ?: 0L,
                    serverId,
                    channel.stableIdentity,
                    result.canonicalId,
                    (if (manualMapping != null) MappingSource.MANUAL else result.source).name,
                    result.confidence,
                    false,
                )
            }
            // Each member keeps its normalized name and match result next to the raw row, for
            // building the group and its variants below.
            groups.getOrPut(logicalKey) { ArrayList() }.add(channel to (name to result))
        }

        val channels = ArrayList<CanonicalChannelEntity>(groups.size)
        val variants = ArrayList<ChannelVariantEntity>(raw.size)
        // Groups keep first-seen order; the group's index is written into the logical channel as
        // both index and index + 1, so the same raw order gives the same values on the next sync.
        groups.entries.forEachIndexed { index, (key, members) ->
            val first = members.first()
            val firstResult = first.second.second
            val rule = rulesById[key]
            // The logical id joins server and key, e.g. server s1 and key raw:abc give s1:raw:abc.
            // It stays the same across syncs as long as the key does, which the stale-id diff
            // relies on.
            val logicalId = "$serverId:$key"
            // Raw groups show the provider's own name. Catalog groups prefer the rule's display
            // name, then the first member's match display name.
            val displayName = when {
                key.startsWith("raw:") -> first.first.name
                rule != null -> rule.displayName
                else -> firstResult.displayName
            }
            // The logo is the first non-blank stream icon among members in raw order, or null when
            // none has one.
            val logo = members.firstNotNullOfOrNull { member ->
                member.first.streamIcon?.takeIf { it.isNotBlank() }
            }
            // The group's confidence is the highest match confidence among its members.
            val confidence = members.maxOf { it.second.second.confidence }
            // Prefer a Brazilian category with a known family among the grouped channels.
            val categoryId = members.asSequence()
                .mapNotNull { it.first.categoryId }
                .firstOrNull { id ->
                    val context = categoryContexts[id] ?: classifier.classify(id, categoryNames[id])
                    // Ids outside the precomputed map are classified here with the name from
                    // categoryNames, which is null for unknown ids. When no member qualifies, the
                    // first member's category id is used, which may be null.
                    context.scope == CategoryScope.BRAZIL && context.family != null
                } ?: first.first.categoryId
            // Any manual member marks the whole group MANUAL, even if the others matched the
            // catalog. Otherwise raw keys are ORIGINAL and the rest are CATALOG.
            val source = when {
                members.any { it.second.second.source == MappingSource.MANUAL } -> "MANUAL"
                key.startsWith("raw:") -> "ORIGINAL"
                else -> "CATALOG"
            }
            channels += CanonicalChannelEntity(
                logicalId,
                serverId,
                key,
                displayName,
                logo,
                categoryId,
                source,
                confidence,
                index,
                index + 1,
            )
            for ((channel, matched) in members) {
                val name = matched.first
                // Fields the user or playback may have set (enabled, primary, priority, observed
                // stream data, health and failures) are copied from the existing row. Resolution,
                // codec, fps and the backup flag also keep the stored value and use the parsed
                // name only for a new variant. Region is the exception: a region parsed from the
                // current name wins, then the regional match's UF, then the stored region.
                val existing = existingVariants[channel.id]
                // Only reused ids above 0 count as kept; variants new to this rebuild are written
                // with id 0.
                existing?.id?.takeIf { it > 0L }?.let { keptVariantIds += it }
                variants += ChannelVariantEntity(
                    existing?.id ?: 0L,
                    serverId,
                    logicalId,
                    channel.id,
                    channel.streamId,
                    channel.name,
                    name.region ?: regionalMatches[channel.id]?.uf ?: existing?.region,
                    existing?.resolutionClass ?: name.resolutionClass.name,
                    existing?.codec ?: name.codec.name,
                    existing?.fps ?: name.fps,
                    existing?.isBackup ?: name.backup,
                    existing?.isEnabled ?: true,
                    existing?.isPrimary ?: false,
                    existing?.manualPriority ?: 0,
                    channel.containerExtension,
                    existing?.observedWidth,
                    existing?.observedHeight,
                    existing?.observedCodec,
                    existing?.observedFps,
                    existing?.observedBitrate,
                    existing?.healthScore ?: 100,
                    existing?.failureCount ?: 0,
                    existing?.lastFailureAt,
                    existing?.lastSuccessAt,
                )
            }
        }

        val matchedAt = System.currentTimeMillis()
        // Stale variants are existing rows whose raw channel did not come back, e.g. one whose raw
        // row sync has just flagged as removed.
        val staleVariantIds = existingVariants.values.asSequence()
            .map { it.id }
            .filter { it > 0L && it !in keptVariantIds }
            .toList()
        val logicalIds = channels.asSequence().map { it.id }.toHashSet()
        // A logical id not rebuilt this time, such as a former raw: key whose channel now matches
        // the catalog, is deleted.
        val staleLogicalIds = existingLogicalIds.filter { it !in logicalIds }
        onProgress(Progress("Salvando an\u00e1lise...", raw.size, raw.size))
        val persistStartedAt = System.currentTimeMillis()
        // All writes share one transaction, so a failure, or a cancellation raised by ensureActive
        // between chunks, leaves the previous library in place. Non-manual mappings are cleared
        // before the fresh ones are upserted, and all upserts run before the stale deletes.
        db.withTransaction {
            db.liveDao().deleteNonManualMappings(serverId, "MANUAL")
            // Each DAO call in this transaction receives at most 400 rows.
            mappingsToUpsert.chunked(400).forEach { chunk ->
                coroutineContext.ensureActive()
                db.liveDao().upsertMappings(chunk)
            }
            channels.chunked(400).forEach { chunk ->
                coroutineContext.ensureActive()
                db.liveDao().upsertLogical(chunk)
            }
            variants.chunked(400).forEach { chunk ->
                coroutineContext.ensureActive()
                db.liveDao().upsertVariants(chunk)
            }
            staleVariantIds.chunked(400).forEach { chunk ->
                coroutineContext.ensureActive()
                db.liveDao().deleteVariantsByIds(serverId, chunk)
            }
            staleLogicalIds.chunked(400).forEach { chunk ->
                coroutineContext.ensureActive()
                db.liveDao().deleteLogicalByIds(serverId, chunk)
            }
        }
        val finishedAt = System.currentTimeMillis()
        // The matching time covers the reads and the in-memory grouping; the persistence time
        // covers only the transaction.
        db.diagnosticsDao().event(
            DiagnosticEventEntity(
                serverId = serverId,
                category = "SYNC_PERF",
                message = "An\u00e1lise l\u00f3gica: ${raw.size} canais; matching=${matchedAt - startedAt}ms; " +
                    "persist\u00eancia=${finishedAt - persistStartedAt}ms; total=${finishedAt - startedAt}ms",
            )
        )
        // The second value always equals raw.size, since each raw channel becomes exactly one
        // variant.
        return channels.size to variants.size
    }

    /**
     * Holds the latest progress of any run. report writes here before calling the caller's
     * callback.
     */
    private val progress = MutableStateFlow(Progress(""))
    /**
     * Set only by createEpgBackup. It holds the guide replaced by the latest short EPG fallback
     * and stays null until such a fallback replaces a guide.
     */
    val undoBackup = MutableStateFlow<UndoBackup?>(null)

    /**
     * Returns the number of programs written. XMLTV errors, or an XMLTV with no indexable program,
     * hand over to fallbackShortEpg, whose count is returned instead.
     */
    private suspend fun updateEpg(server: ServerProfileEntity, username: String, password: String): Int {
        // The temp file is removed in finally on every path, including the early return to the
        // fallback and thrown exceptions.
        val xml = File.createTempFile("aldetra-epg-", ".xml")
        return try {
            // Keep the HTTP response off the heap by streaming it to a temporary file.
            client.openXmlTv(server.baseUrl, username, password).use { response ->
                xml.outputStream().buffered().use { output -> response.input.copyTo(output) }
            }
            // Checked after the download, so a cancelled sync does not go on to parse the file.
            coroutineContext.ensureActive()
            // A tabela só é apagada depois de confirmar pelo menos um programa
            // indexado nesta primeira passada.
            val durableRows = xml.inputStream().buffered().use { input ->
                xmlTvParser.parse(server.id, input, server.serverTimeZone) { }
            }
            // programCount comes from the counting pass, whose callback discards every batch.
            if (durableRows.programCount <= 0) {
                db.diagnosticsDao().event(DiagnosticEventEntity(
                    serverId = server.id,
                    category = "EPG",
                    message = "XMLTV recebido, mas nenhum programa atual/futuro foi indexado; preservando o guia anterior e tentando short EPG."
                ))
                return fallbackShortEpg(server, username, password)
            }
            // From here the second pass rebuilds the table from the same file that was already
            // counted.
            db.epgDao().clear(server.id)
            var written = 0
            // Segunda passada grava os programas em lotes.
            xml.inputStream().buffered().use { input ->
                xmlTvParser.parse(server.id, input, server.serverTimeZone) { batch -> written += batch.size; runBlocking(block = InsertEpgBatchTask(this, batch)) }
            }
            // written is the sum of the batch sizes handed to the callback, not the first pass's
            // programCount.
            written
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled sync does not
            // start the fallback.
            throw e
        } catch (e: Exception) {
            db.diagnosticsDao().event(DiagnosticEventEntity(
                serverId = server.id,
                category = "EPG",
                message = AppLogger.sanitize(e.message ?: "Falha XMLTV")
            ))
            // Any other failure moves to the short EPG fallback. This includes a failure in the
            // second pass after the clear, and the fallback clears the table again only when it
            // has programs.
            fallbackShortEpg(server, username, password)
        } finally {
            runCatching { xml.delete() }
        }
    }

    /**
     * Only cancellation escapes: other errors are logged under EPG and yield 0.
     */
    private suspend fun fallbackShortEpg(
        server: ServerProfileEntity,
        username: String,
        password: String
    ): Int =
        try {
            // Short EPG programs are converted with the server's time zone, like the XMLTV
            // programs.
            val programs = client.allEpg(server.baseUrl, username, password).map { program ->
                ShortEpgParser.toDomain(server.id, program, server.serverTimeZone)
            }
            // An empty answer returns 0 before the backup and the clear, so the current guide
            // stays.
            if (programs.isEmpty()) return 0
            // The backup must succeed before the clear. A failure is logged under UNDO and
            // rethrown as IllegalStateException, which the outer catch logs again and turns into
            // 0, so the guide is never cleared in that case.
            try { createEpgBackup(server.id) } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                val reason = AppLogger.sanitize(e.message ?: "sem detalhe")
                db.diagnosticsDao().event(DiagnosticEventEntity(serverId = server.id, category = "UNDO", message = "Backup de segurança recusado: $reason", timestamp = System.currentTimeMillis()))
                throw IllegalStateException("Backup de segurança recusado: $reason", e)
            }
            db.epgDao().clear(server.id)
            // Inserts in batches of 500 and sums their sizes, e.g. 1,234 programs give batches of
            // 500, 500 and 234 and a count of 1,234, which is also logged.
            programs.chunked(500).sumOf { batch -> db.epgDao().insert(batch); batch.size }.also {
                db.diagnosticsDao().event(DiagnosticEventEntity(
                    serverId = server.id,
                    category = "EPG",
                    message = "Short EPG global indexou $it programas como fallback após falha/vazio no XMLTV.",
                    timestamp = System.currentTimeMillis()
                ))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            db.diagnosticsDao().event(DiagnosticEventEntity(
                serverId = server.id,
                category = "EPG",
                message = AppLogger.sanitize(e.message ?: "Short EPG indisponível"),
                timestamp = System.currentTimeMillis()
            ))
            0
        }

    /**
     * Fallback EPG: para cada canal logico (1 variante por canal, sem duplicar EPG),
     * consulta Xtream `get_short_epg` canal por canal. Limitado a 150 canais unicos.
     */
    private suspend fun fallbackShortEpgPerChannel(server: ServerProfileEntity, user: String, pass: String): Int {
        val liveDao = db.liveDao()
        val allVariants = liveDao.variantsForServer(server.id)
        val variants = allVariants.distinctBy { it.logicalChannelId }.take(150)
        var inserted = 0
        // 1 chamada por vez; falhas de um canal viram lista vazia.
        for (variant in variants) {
            coroutineContext.ensureActive()
            val events = runCatching {
                client.shortEpg(server.baseUrl, user, pass, variant.streamId, 8)
            }.getOrDefault(emptyList())
            if (events.isNotEmpty()) {
                db.epgDao().insert(events.map {
                    EpgProgramEntity(
                        id = "${server.id}:${it.id}",
                        serverId = server.id,
                        epgChannelId = it.epgChannelId,
                        title = it.title,
                        description = it.description,
                        startUtcMillis = it.startEpochSeconds * 1000L,
                        endUtcMillis = it.endEpochSeconds * 1000L,
                    )
                })
                inserted += events.size
            }
        }
        return inserted
    }

    /**
     * Called on the final copy of the history, so the summary shows the run's final counts.
     */
    private fun SyncHistoryEntity.refreshDetails() = details()

    /**
     * Counts returned by sync; variants equals the number of raw channels analysed.
     */
    data class Result(
        val live: Int,
        val logical: Int,
        val variants: Int,
        val vod: Int,
        val series: Int,
        val epg: Int,
    )

    /**
     * done and total default to 0 for stages without a known size.
     */
    data class Progress(val stage: String, val done: Int = 0, val total: Int = 0)

    /**
     * Sincroniza um servidor: canais ao vivo, biblioteca lógica, filmes, séries e EPG, com uma
     * linha no histórico de sincronização. Uma falha vira SyncStageException com a etapa.
     */
    suspend fun sync(serverId: String, onProgress: (Progress) -> Unit = {}): Result = withContext(Dispatchers.IO) {
        val report: (Progress) -> Unit = { progress.value = it; onProgress(it) }
        val startedAt = System.currentTimeMillis()
        var history = SyncHistoryEntity(serverId = serverId, startedAt = startedAt, status = "RUNNING")
        // The RUNNING row is inserted before any work, so even a failure in the first step has a
        // history row to update. Its returned id is kept in the copy that is later updated to
        // SUCCESS, CANCELLED or ERROR.
        history = history.copy(id = db.diagnosticsDao().sync(history))
        // stage names the step in progress and is what a failure reports. For example, an error
        // while downloading movies ends as a SyncStageException with stage Filmes.
        var stage = "Servidor"
        try {
            // A missing server or missing credentials fail in the Servidor stage through error().
            val server = db.serverDao().get(serverId) ?: error("Servidor não encontrado")
            val username = vault.username(serverId) ?: error("Credenciais não encontradas")
            val password = vault.password(serverId) ?: error("Credenciais não encontradas")

            stage = "Canais"
            report(Progress("Baixando canais..."))
            val liveCategories = client.liveCategories(server.baseUrl, username, password)
            val streams = client.liveStreams(server.baseUrl, username, password)
            report(Progress("Salvando canais...", 0, streams.size))
            // Stored rows are looked up by stream id, so a stream seen before keeps its row id;
            // new streams get id 0.
            val existing = db.liveDao().rawNow(serverId).associateBy { it.streamId }
            val seenAt = System.currentTimeMillis()
            val rawEntities = streams.map { stream ->
                RawLiveChannelEntity(
                    existing[stream.streamId]?.id ?: 0L,
                    serverId,
                    stream.streamId,
                    stream.name,
                    stream.streamIcon,
                    stream.epgChannelId,
                    stream.categoryId,
                    stream.added,
                    stream.tvArchive,
                    stream.directSource,
                    stream.containerExtension,
                    // A blank identity would fold every unmatched channel into one "raw:" logical
                    // channel, so the provider's stream id, unique per server, stands in for it.
                    normalizer.stableIdentity(stream.name, stream.categoryId, stream.epgChannelId)
                        .ifBlank { stream.streamId.toString() },
                    seenAt,
                )
            }
            // Channels the provider no longer lists are marked removed, which takes them out of
            // rawNow and so out of the logical library rebuilt below.
            val keptIds = rawEntities.mapTo(HashSet()) { it.id }
            // Example: stored streams 1, 2 and 3 with ids 10, 11 and 12, and a new list of 1, 3
            // and 4, give kept ids 10, 12 and 0. The row for stream 2 is the one left out of
            // keptIds and rewritten with isRemoved set.
            val removedExistingIds = existing.values.map { it.id }.filterNot(IdInSetPredicate(keptIds)).toSet()
            val removed = existing.values.filter { it.id in removedExistingIds }.map { it.copy(isRemoved = true) }
            // Categories and raw channels, kept and removed, are written in one transaction, so
            // the rebuild below reads a consistent set.
            db.withTransaction {
                db.liveDao().upsertCategories(liveCategories.map { RawLiveCategoryEntity(serverId, it.id, it.name, it.parentId) })
                db.liveDao().upsertRaw((rawEntities + removed).sortedWith(RawLiveChannelIdComparator()))
            }

            stage = "Biblioteca"
            // Must run after the raw rows are committed, because rebuildLogicalLibrary reads them
            // back through rawNow.
            val (logical, variants) = rebuildLogicalLibrary(serverId, report)

            stage = "Filmes"
            report(Progress("Baixando filmes..."))
            val vodCategoryEntities = client.vodCategories(server.baseUrl, username, password)
                .map { VodCategoryEntity(serverId, it.id, it.name) }
            val vodEntities = client.vodStreams(server.baseUrl, username, password).map {
                VodItemEntity("$serverId:${it.streamId}", serverId, it.streamId, it.name, it.categoryId, it.streamIcon, it.containerExtension, it.rating, it.year, it.plot, it.genre, it.director, it.cast, it.duration, it.backdrop)
            }
            // Movie categories and items are both handed to SaveVodCatalogTask and written inside
            // one Room transaction.
            db.withTransaction(SaveVodCatalogTask(vodCategoryEntities, vodEntities, this, this@SyncCoordinator))
            report(Progress("Filmes prontos: ${vodEntities.size}", vodEntities.size, vodEntities.size))

            stage = "Séries"
            report(Progress("Baixando séries..."))
            val seriesCategoryEntities = client.seriesCategories(server.baseUrl, username, password)
                .map { SeriesCategoryEntity(serverId, it.id, it.name) }
            val seriesEntities = client.series(server.baseUrl, username, password).map {
                SeriesItemEntity("$serverId:${it.seriesId}", serverId, it.seriesId, it.name, it.categoryId, it.cover, it.plot, it.genre, it.releaseDate, it.rating, it.backdrop)
            }
            // Series categories and items are written the same way as movies, in one transaction
            // through SaveSeriesCatalogTask.
            db.withTransaction(SaveSeriesCatalogTask(seriesCategoryEntities, seriesEntities, this, this@SyncCoordinator))
            report(Progress("Séries prontas: ${seriesEntities.size}", seriesEntities.size, seriesEntities.size))

            stage = "EPG"
            report(Progress("Atualizando EPG..."))
            // updateEpg handles its own XMLTV and short EPG failures, so a broken guide usually
            // ends as a smaller or zero count rather than an ERROR run.
            val epg = updateEpg(server, username, password)

            val finishedAt = System.currentTimeMillis()
            history = history.copy(
                finishedAt = finishedAt,
                status = "SUCCESS",
                liveCount = streams.size,
                logicalCount = logical,
                vodCount = vodEntities.size,
                seriesCount = seriesEntities.size,
                epgProgramCount = epg,
            )
            // Success stores the counts and the summary message; only now is the server's last
            // sync time moved forward.
            db.diagnosticsDao().updateSync(history.copy(message = history.refreshDetails()))
            db.serverDao().setLastSync(serverId, finishedAt)
            db.diagnosticsDao().event(DiagnosticEventEntity(serverId = serverId, category = "SYNC", message = "Sincronização concluída: ${history.refreshDetails()}"))
            report(Progress("Sincronização concluída", 1, 1))
            Result(streams.size, logical, variants, vodEntities.size, seriesEntities.size, epg)
        } catch (e: CancellationException) {
            // NonCancellable lets the CANCELLED status be written even though the coroutine is
            // already cancelled; the exception is rethrown afterwards.
            withContext(NonCancellable) {
                db.diagnosticsDao().updateSync(history.copy(finishedAt = System.currentTimeMillis(), status = "CANCELLED"))
            }
            throw e
        } catch (e: Exception) {
            // The sanitized message, or the exception class name when there is none, goes into the
            // history row and the event, and is wrapped with the stage.
            val detail = AppLogger.sanitize(e.message ?: e.javaClass.simpleName)
            db.diagnosticsDao().updateSync(history.copy(finishedAt = System.currentTimeMillis(), status = "ERROR", message = detail))
            db.diagnosticsDao().event(DiagnosticEventEntity(serverId = serverId, category = "SYNC", message = "Falha em $stage: $detail"))
            throw SyncStageException(stage, detail, e)
        }
    }

    // Guarda o guia atual do servidor antes de ele ser substituído pelo short EPG.
    private suspend fun createEpgBackup(serverId: String) {
        // An empty title filter and a zero cutoff match every program of the server.
        undoBackup.value = UndoBackup(serverId, db.epgDao().search(serverId, "", 0L, Int.MAX_VALUE))
    }
}

private data class RefreshCounts(
    val live: Int = 0,
    val vod: Int = 0,
    val series: Int = 0,
    val seasons: Int = 0,
    val episodes: Int = 0,
    val epg: Int = 0,
    val posters: Int = 0
)

// Resumo de uma sincronização, gravado no histórico.
private fun SyncHistoryEntity.details(): String =
    "$liveCount canais · $logicalCount canais lógicos · $vodCount filmes · $seriesCount séries · $epgProgramCount programas de EPG"

// Guia de um servidor guardado antes de uma substituição, para poder desfazê-la.
data class UndoBackup(val serverId: String, val programs: List<EpgProgramEntity>)
