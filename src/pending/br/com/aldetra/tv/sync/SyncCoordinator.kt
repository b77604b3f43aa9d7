package br.com.aldetra.tv.sync

import android.content.Context
import androidx.room.withTransaction
import br.com.aldetra.tv.core.CategoryScope
import br.com.aldetra.tv.core.MappingSource
import br.com.aldetra.tv.core.MatchResult
import br.com.aldetra.tv.core.NormalizedChannelName
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelMappingEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.DiagnosticEventEntity
import br.com.aldetra.tv.database.RawLiveChannelEntity
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.CategoryClassifier
import br.com.aldetra.tv.matcher.ChannelMatcher
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.matcher.RegionalAffiliateMatch
import br.com.aldetra.tv.matcher.RegionalAffiliateRepository
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

class SyncCoordinator(private val app: Context) {
    private val db = AppDatabase.get(app)
    private val normalizer = ChannelNameNormalizer()
    private val catalog = CanonicalCatalogRepository(app)
    private val regionalCatalog = RegionalAffiliateRepository(app)

    // Rebuilds the logical channel library of one server from its raw live channels and
    // returns the number of logical channels and variants written.
    private suspend fun rebuildLogicalLibrary(
        serverId: String,
        onProgress: (Progress) -> Unit,
    ): Pair<Int, Int> {
        val startedAt = System.currentTimeMillis()
        val raw = db.liveDao().rawNow(serverId)
        val manual = db.liveDao().mappings(serverId)
            .filter { it.source == "MANUAL" }
            .associateBy { it.rawStableIdentity }
        val rules = catalog.effective()
        val rulesById = rules.associateBy { it.canonicalId }
        val matcher = ChannelMatcher(normalizer) { rules }
        val classifier = CategoryClassifier()
        val categoryNames = db.liveDao().categoriesNow(serverId).associate { it.categoryId to it.name }
        val categoryContexts = categoryNames.mapValues { (id, name) -> classifier.classify(id, name) }
        val existingLogicalIds = db.liveDao().logicalIds(serverId).toSet()
        val existingVariants = db.liveDao().variantsForServer(serverId).associateBy { it.rawChannelId }

        val keptVariantIds = LinkedHashSet<Long>()
        val mappingsToUpsert = ArrayList<ChannelMappingEntity>()
        val regionalMatches = HashMap<Long, RegionalAffiliateMatch>()
        // Raw channels grouped by the logical key they resolve to, in first-seen order.
        val groups = LinkedHashMap<String, MutableList<Pair<RawLiveChannelEntity, Pair<NormalizedChannelName, MatchResult>>>>()

        raw.forEachIndexed { index, channel ->
            coroutineContext.ensureActive()
            val position = index + 1
            // Position is 1-based, so the last report reads, for example, 250/250.
            onProgress(Progress("Analisando canais: $position/${raw.size}", position, raw.size))
            val name = normalizer.normalize(channel.name)
            val manualMapping = manual[channel.stableIdentity]
            val context = channel.categoryId?.let { categoryContexts[it] }
                ?: classifier.classify(channel.categoryId, null)
            // A manual mapping suppresses the regional lookup, so a user's choice always wins over
            // the affiliate catalog.
            val regional = if (manualMapping == null) regionalCatalog.match(name, context) else null
            if (regional != null) regionalMatches[channel.id] = regional
            val result = when {
                manualMapping != null -> matcher.match(name, manualMapping.canonicalKey, manualMapping.ignored, context)
                // A regional affiliate is folded into its network's canonical channel, and the
                // catalog rule's display name is preferred over the affiliate record's.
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
                // Accepted or manual results normally group by canonical id, but a null
                // canonicalId still falls back to the raw key so the channel is never dropped.
                result.canonicalId ?: "raw:${channel.stableIdentity}"
            }
            // Any candidate canonical id is stored as a mapping, even one not accepted for
            // grouping. Reusing the manual row's id makes the upsert replace it, and 0 creates a
            // new row.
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
            // The logical key merges several raw channels, such as quality variants of one
            // network, into one entry.
            groups.getOrPut(logicalKey) { ArrayList() }.add(channel to (name to result))
        }

        val channels = ArrayList<CanonicalChannelEntity>(groups.size)
        val variants = ArrayList<ChannelVariantEntity>(raw.size)
        // The group's first-seen index becomes the sort order, stored as both a 0-based and a
        // 1-based position.
        groups.entries.forEachIndexed { index, (key, members) ->
            val first = members.first()
            val firstResult = first.second.second
            val rule = rulesById[key]
            // Prefixing the server id keeps logical ids from different servers apart when they
            // share a canonical key.
            val logicalId = "$serverId:$key"
            val displayName = when {
                key.startsWith("raw:") -> first.first.name
                rule != null -> rule.displayName
                else -> firstResult.displayName
            }
            val logo = members.firstNotNullOfOrNull { member ->
                member.first.streamIcon?.takeIf { it.isNotBlank() }
            }
            // Groups are never empty, so maxOf cannot throw here.
            val confidence = members.maxOf { it.second.second.confidence }
            // Prefer a Brazilian category with a known family among the grouped channels.
            val categoryId = members.asSequence()
                .mapNotNull { it.first.categoryId }
                .firstOrNull { id ->
                    val context = categoryContexts[id] ?: classifier.classify(id, categoryNames[id])
                    context.scope == CategoryScope.BRAZIL && context.family != null
                } ?: first.first.categoryId
            val source = when {
                // One manual member marks the whole logical channel as MANUAL.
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
                val existing = existingVariants[channel.id]
                // Only persisted ids are kept. Any earlier variant whose raw channel has
                // disappeared is collected as stale below.
                existing?.id?.takeIf { it > 0L }?.let { keptVariantIds += it }
                // Reusing the existing id turns the upsert into an update. Stored flags,
                // priorities, observed stream data and health override values parsed from the
                // name. Region is the exception: the parsed name comes first, then the affiliate's
                // UF, then the stored value.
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
        val staleVariantIds = existingVariants.values.asSequence()
            .map { it.id }
            .filter { it > 0L && it !in keptVariantIds }
            .toList()
        val logicalIds = channels.asSequence().map { it.id }.toHashSet()
        val staleLogicalIds = existingLogicalIds.filter { it !in logicalIds }
        onProgress(Progress("Salvando an\u00e1lise...", raw.size, raw.size))
        val persistStartedAt = System.currentTimeMillis()
        // The whole rebuild commits or rolls back as one unit. A cancellation from ensureActive
        // inside it throws and so discards every write.
        db.withTransaction {
            // Non-manual mappings are cleared first so matches that no longer apply vanish. Manual
            // ones survive and are replaced by id.
            db.liveDao().deleteNonManualMappings(serverId, "MANUAL")
            // Each DAO call handles at most 400 rows, with a cancellation check between batches.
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
            // Stale rows are deleted only after the new variants and logical channels are written.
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
        db.diagnosticsDao().event(
            DiagnosticEventEntity(
                serverId = serverId,
                type = "SYNC_PERF",
                message = "An\u00e1lise l\u00f3gica: ${raw.size} canais; matching=${matchedAt - startedAt}ms; " +
                    "persist\u00eancia=${finishedAt - persistStartedAt}ms; total=${finishedAt - startedAt}ms",
            )
        )
        // The result is (logical channels, variants), for example 120 to 250 when 250 raw channels
        // collapse into 120 groups.
        return channels.size to variants.size
    }

}
