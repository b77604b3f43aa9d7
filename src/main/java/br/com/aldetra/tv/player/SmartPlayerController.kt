/*
 * Plays live channels, movies and episodes on one ExoPlayer and publishes what is happening
 * through a state flow. For a live channel, the channel's stored variants are ranked with
 * VariantResolver and the best one starts. A 2-second monitor and the player callbacks (long
 * buffering, errors, stalls, early end) then call failover. Failover lowers the failed variant's
 * health, excludes it and starts the next choice; with autoUpgrade on, a delayed job later clears
 * the exclusions and restarts the channel. Movies and episodes play a single URL, resume from
 * saved progress and save their position every 10 s. The excluded set, active variants, stall
 * timers and job handles are shared without locks by coroutines on the main-immediate dispatcher
 * and the player callbacks; the stop methods cancel every job and reset the state, and release
 * ends the controller.
 */
package br.com.aldetra.tv.player

import android.content.Context
import android.media.MediaCodecList
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import br.com.aldetra.tv.CrashDiagnostics
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.core.ResolutionClass
import br.com.aldetra.tv.core.VariantCandidate
import br.com.aldetra.tv.core.VariantPreference
import br.com.aldetra.tv.core.VideoCodec
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.StreamHealthHistoryEntity
import br.com.aldetra.tv.matcher.VariantResolver
import br.com.aldetra.tv.repository.LibraryRepository
import br.com.aldetra.tv.repository.SettingsRepository
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Registers itself as the player's listener, so the callbacks near the end drive status changes
 * and failover. The context is only kept as its application context.
 */
class SmartPlayerController(
    context: Context,
    private val repository: LibraryRepository,
    private val settings: SettingsRepository,
    internal val db: AppDatabase,
) : Player.Listener {
    private val appContext = context.applicationContext
    /**
     * Redirects between http and https are followed. DefaultDataSource wraps the HTTP factory, so
     * URIs that are not HTTP can also be opened.
     */
    private val playerHttpFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
    private val playerDataSourceFactory = DefaultDataSource.Factory(appContext, playerHttpFactory)
    val player: ExoPlayer = ExoPlayer.Builder(appContext)
        .setMediaSourceFactory(DefaultMediaSourceFactory(appContext).setDataSourceFactory(playerDataSourceFactory))
        .build()
    /**
     * Exposes the player to system media controls; it is released in release() before the player
     * itself.
     */
    private val mediaSession = MediaSession.Builder(appContext, player).build()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate runs
     * launched code inline when already on the main thread, which is what lets the mutable fields
     * below be shared without locks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val resolver = VariantResolver()
    internal val _state = MutableStateFlow(SmartPlayerState())
    val state = _state.asStateFlow()

    /**
     * Ids of variants that failed during the current live session, passed to resolver.select so
     * they are skipped. playLive, playLiveVariant, playVariantForTest and the upgrade job clear
     * it.
     */
    private val excluded = mutableSetOf<Long>()
    /**
     * Timestamps of buffering events, trimmed by registerRebuffer to the last 30 s.
     */
    private val rebufferTimes = ArrayDeque<Long>()
    /**
     * The preference and variant list of the current live channel; failover reuses both instead of
     * reloading them.
     */
    private var activePreference: VariantPreference? = null
    private var activeVariants: List<ChannelVariantEntity> = emptyList()
    /**
     * Start time of the current live variant; markSuccess subtracts it to get the startup latency.
     */
    private var prepareStartedAt = 0L
    private var lastPosition = 0L
    /**
     * Stall timers: null means the condition was not seen on the last check; otherwise they hold
     * the moment it was first seen.
     */
    private var noProgressSince: Long? = null
    private var noAudioSince: Long? = null
    private var bufferingSince: Long? = null
    private var monitorJob: Job? = null
    private var progressJob: Job? = null
    private var upgradeJob: Job? = null
    /**
     * Manual quality given to playLive; when set, failover pins the next choice to it.
     */
    private var explicitQuality: QualityPreference? = null
    /**
     * Channel unlocked by a parental authorization in this session; every stop path resets it to
     * null.
     */
    private var parentalAuthorizedLiveId: String? = null
    /**
     * Live channel to restart when the app returns from mobile background.
     */
    private var mobileResumeLiveChannelId: String? = null
    /**
     * Queried once at construction and reused in every VariantPreference.
     */
    private val hevcSupported = detectHevcSupport()

    init {
        player.addListener(this)
    }

    /** Testa a reprodução de uma variante específica. */
    fun playVariantForTest(variantId: Long) {
        // Any missing variant, channel or server ends silently. activeVariants holds only this
        // variant, so failover has nothing else to pick from. The preference keeps the variant's
        // region with AUTO quality and codec. No parental check is made here.
        scope.launch {
            val variant = db.liveDao().variantById(variantId) ?: return@launch
            val logical = repository.channel(variant.logicalChannelId) ?: return@launch
            val server = repository.server(logical.serverId) ?: return@launch
            excluded.clear()
            activeVariants = listOf(variant)
            explicitQuality = null
            activePreference = VariantPreference(region = variant.region, quality = QualityPreference.AUTO, codec = CodecPreference.AUTO, hevcSupported = hevcSupported)
            startLiveVariant(logical.id, logical.displayName, server, variant)
        }
    }

    fun playLive(logicalChannelId: String, manualQuality: QualityPreference? = null, parentalAuthorized: Boolean = false) {
        scope.launch {
            explicitQuality = manualQuality
            // Resetting the exclusions and cancelling the pending upgrade first means a fresh call
            // always ranks every variant again.
            excluded.clear(); rebufferTimes.clear(); upgradeJob?.cancel()
            val logical = repository.channel(logicalChannelId) ?: return@launch
            val profileId = repository.activeProfileId()
            if (parentalAuthorized) parentalAuthorizedLiveId = logicalChannelId
            // A channel authorized earlier in this session stays unlocked even when this call
            // passes false; the upgrade restart relies on this.
            if (repository.isBlocked(profileId, "LIVE", logicalChannelId) && parentalAuthorizedLiveId != logicalChannelId) {
                _state.value = SmartPlayerState(status = PlayerStatus.Failed("Conteúdo bloqueado pelo controle parental."), logicalChannelId = logicalChannelId, title = logical.displayName)
                return@launch
            }
            val server = repository.server(logical.serverId) ?: return@launch
            val customization = db.liveDao().customization(profileId, logicalChannelId)
            val settingsValue = settings.technical.first()
            val variants = repository.variantsNow(logicalChannelId)
            val title = customization?.customName ?: logical.displayName
            activeVariants = variants
            // Quality comes from, in order: the manual value, then the customization override if
            // it parses as a QualityPreference name, then settings. Example: an override of "FHD"
            // gives FHD; a value that is not an enum name parses to null and falls through to
            // settings.
            val quality = manualQuality ?: customization?.qualityOverride?.let { runCatching { QualityPreference.valueOf(it) }.getOrNull() } ?: settingsValue.quality
            val codec = customization?.codecOverride?.let { runCatching { CodecPreference.valueOf(it) }.getOrNull() } ?: settingsValue.codec
            // Positional arguments in the same order as the named call in playLiveVariant: region
            // (customization override, else the server's preferred region), regional fallback,
            // quality, codec, manual downgrade, display limit, HEVC support.
            val preference = VariantPreference(customization?.regionOverride ?: server.preferredRegion, settingsValue.allowRegionalFallback, quality, codec, settingsValue.manualQualityCanDowngrade, detectMaxResolution(), hevcSupported)
            activePreference = preference
            // When the customization names a preferred variant, the ranking is re-sorted with
            // PreferredVariantFirstComparator. sortedWith is stable, so elements the comparator
            // treats as equal keep the resolver's order.
            val ranked = resolver.rank(variants.map { it.toCandidate() }, preference)
                .let { ordered -> customization?.preferredVariantId?.let { preferredId -> ordered.sortedWith(PreferredVariantFirstComparator(preferredId)) } ?: ordered }
            // An empty ranking ends in Failed, shown under the customized title.
            val selected = ranked.firstOrNull() ?: run {
                _state.value = SmartPlayerState(status = PlayerStatus.Failed("Nenhuma variante compatível disponível."), logicalChannelId = logicalChannelId, title = title)
                return@launch
            }
            // Candidates were built from variants, so the id lookup always finds its entity.
            val variant = variants.first { it.id == selected.candidate.id }
            startLiveVariant(logical.id, title, server, variant)
        }
    }

    fun playLiveVariant(variantId: Long, channelId: String? = null, parentalAuthorized: Boolean = false) {
        scope.launch {
            // Plays one chosen variant; a disabled variant is ignored. channelId lets the caller
            // play it under a logical channel other than the variant's own.
            val variant = db.liveDao().variantById(variantId) ?: return@launch
            if (!variant.isEnabled) return@launch
            val logicalId = channelId ?: variant.logicalChannelId
            val logical = repository.channel(logicalId) ?: return@launch
            val profileId = repository.activeProfileId()
            val customization = db.liveDao().customization(profileId, logicalId)
            val title = customization?.customName ?: logical.displayName
            if (parentalAuthorized) parentalAuthorizedLiveId = logicalId
            if (repository.isBlocked(profileId, "LIVE", logicalId) && parentalAuthorizedLiveId != logicalId) {
                _state.value = SmartPlayerState(status = PlayerStatus.Failed("Conteúdo bloqueado pelo controle parental."), logicalChannelId = logicalId, title = title)
                return@launch
            }
            val server = repository.server(logical.serverId) ?: return@launch
            val variants = repository.variantsNow(logicalId)
            val settingsValue = settings.technical.first()
            activeVariants = variants
            // State is reset only after the block check, unlike playLive, which resets before it.
            // explicitQuality is null, so failover is not pinned.
            excluded.clear(); rebufferTimes.clear(); upgradeJob?.cancel(); explicitQuality = null
            // The preference copies the variant's own class and codec, so failover favours similar
            // variants. Example: "FHD" and "HEVC" give FHD/HEVC; any other string gives AUTO.
            activePreference = VariantPreference(
                region = variant.region,
                allowRegionalFallback = settingsValue.allowRegionalFallback,
                quality = when (variant.resolutionClass) { "UHD4K" -> QualityPreference.UHD4K; "FHD" -> QualityPreference.FHD; "HD" -> QualityPreference.HD; "SD" -> QualityPreference.SD; else -> QualityPreference.AUTO },
                codec = when (variant.codec) { "HEVC" -> CodecPreference.HEVC; "AVC" -> CodecPreference.AVC; else -> CodecPreference.AUTO },
                allowManualDowngrade = settingsValue.manualQualityCanDowngrade,
                deviceMaxResolution = detectMaxResolution(),
                hevcSupported = hevcSupported,
            )
            startLiveVariant(logicalId, title, server, variant)
        }
    }

    /**
     * Suspends, so the caller provides the coroutine. A missing movie, server or URL returns
     * without changing the state.
     */
    suspend fun playVod(itemId: String, resume: Boolean = true) {
        val item = repository.movie(itemId) ?: return
        val profileId = repository.activeProfileId()
        if (repository.isBlocked(profileId, "VOD", itemId)) {
            _state.value = SmartPlayerState(PlayerStatus.Failed("Conteúdo bloqueado pelo controle parental."), title = item.name, playbackType = PlaybackType.VOD, itemId = itemId)
            return
        }
        val server = repository.server(item.serverId) ?: return
        val url = repository.vodStreamUrl(server, item) ?: return
        startSingle(url, item.name, PlaybackType.VOD, itemId, resume)
    }
    suspend fun playEpisode(itemId: String, resume: Boolean = true) {
        val episode = repository.episode(itemId) ?: return
        val profileId = repository.activeProfileId()
        // An episode counts as blocked when either the episode or its series is blocked.
        if (repository.isBlocked(profileId, "EPISODE", itemId) || repository.isBlocked(profileId, "SERIES", episode.seriesId)) {
            _state.value = SmartPlayerState(PlayerStatus.Failed("Conteúdo bloqueado pelo controle parental."), title = episode.title, playbackType = PlaybackType.EPISODE, itemId = itemId)
            return
        }
        val server = repository.server(episode.serverId) ?: return
        val url = repository.episodeStreamUrl(server, episode) ?: return
        startSingle(url, episode.title, PlaybackType.EPISODE, itemId, resume)
    }

    /**
     * Stops the previous item first, saving its progress, then resumes from the saved position. It
     * starts at 0 when resume is false or nothing is saved. History is recorded and the 10-second
     * progress saver starts.
     */
    private suspend fun startSingle(url: String, title: String, type: PlaybackType, itemId: String, resume: Boolean) {
        stopPlaybackInternal(saveProgress = true)
        val profileId = repository.activeProfileId()
        val saved = if (resume) db.userDataDao().progress(profileId, type.name, itemId) else null
        _state.value = SmartPlayerState(status = PlayerStatus.Preparing, title = title, playbackType = type, itemId = itemId, startedAt = System.currentTimeMillis())
        player.setMediaItem(MediaItem.fromUri(url), saved?.positionMs ?: 0L)
        player.prepare(); player.playWhenReady = true
        repository.recordHistory(profileId, type, itemId, title, null)
        startProgressSaver(profileId, type, itemId)
    }

    private suspend fun startLiveVariant(logicalId: String, title: String, server: ServerProfileEntity, variant: ChannelVariantEntity) {
        // A null URL returns early and leaves the previous playback running.
        val url = repository.liveStreamUrl(server, variant) ?: return
        val previous = _state.value
        // Coming from a movie or episode, stopPlaybackInternal is not called here, so its progress
        // is saved once and its saver is cancelled in this block.
        if (previous.playbackType != PlaybackType.LIVE) {
            progressJob?.cancel()
            val duration = player.duration
            if (previous.itemId != null && duration > 0L) {
                repository.saveProgress(repository.activeProfileId(), previous.playbackType, previous.itemId, player.currentPosition, duration)
            }
        }
        player.stop()
        player.clearMediaItems()
        // Only for servers whose maxConnections is null, 0 or 1: waits 180 ms after stopping,
        // before the new request opens.
        if ((server.maxConnections ?: 1) <= 1) {
            delay(180L)
        }
        // Resets the stall tracking for the new variant; the first buffering after prepare will
        // then count as one rebuffer.
        prepareStartedAt = System.currentTimeMillis()
        lastPosition = 0L
        noProgressSince = null
        noAudioSince = null
        bufferingSince = null
        rebufferTimes.clear()
        // Only the first 8 characters of the container extension are logged.
        tracePlayer(
            "LIVE start variantId=${variant.id} channelId=$logicalId ext=${variant.containerExtension.orEmpty().take(8)} " +
                "codec=${variant.codec} quality=${variant.resolutionClass}",
        )
        // A fresh state also drops lastError. itemId carries the logical channel id.
        _state.value = SmartPlayerState(
            status = PlayerStatus.Preparing,
            logicalChannelId = logicalId,
            title = title,
            currentVariant = variant,
            playbackType = PlaybackType.LIVE,
            itemId = logicalId,
            startedAt = prepareStartedAt,
        )
        player.setMediaItem(MediaItem.fromUri(url)); player.prepare(); player.playWhenReady = true
        // startMonitor cancels any earlier monitor, so only one runs per live variant.
        startMonitor()
        repository.recordHistory(repository.activeProfileId(), PlaybackType.LIVE, logicalId, title, null)
    }

    fun retryOrFailover(reason: String = "Falha de reprodução") {
        scope.launch { failover(reason) }
    }

    /**
     * Without a current variant, or with autoFailover off, the status becomes Failed. Otherwise
     * the variant is penalized and excluded, and the next one is chosen from activeVariants.
     */
    private suspend fun failover(reason: String) {
        val current = _state.value.currentVariant ?: run {
            _state.value = _state.value.copy(status = PlayerStatus.Failed(reason), lastError = reason)
            return
        }
        tracePlayer("LIVE fail variantId=${current.id} reason=$reason")
        val settingsValue = settings.technical.first()
        if (!settingsValue.autoFailover) {
            _state.value = _state.value.copy(status = PlayerStatus.Failed(reason), lastError = reason); return
        }
        markFailure(current, reason)
        excluded.add(current.id)
        val basePreference = activePreference ?: return
        val pinnedQuality = explicitQuality
        val preference = pinnedQuality?.let { basePreference.copy(quality = it) } ?: basePreference
        // A pinned quality without downgrade keeps only variants of exactly that class or of
        // UNKNOWN class. Example: pinned HD with FHD, HD and UNKNOWN variants offers HD and
        // UNKNOWN. A pinned AUTO maps to null and keeps all of them.
        val candidates = if (pinnedQuality != null && !settingsValue.manualQualityCanDowngrade) {
            val requiredClass = when (pinnedQuality) {
                QualityPreference.UHD4K -> ResolutionClass.UHD4K
                QualityPreference.FHD -> ResolutionClass.FHD
                QualityPreference.HD -> ResolutionClass.HD
                QualityPreference.SD -> ResolutionClass.SD
                else -> null
            }
            requiredClass?.let { required -> activeVariants.map { it.toCandidate() }.filter { it.resolutionClass == required || it.resolutionClass == ResolutionClass.UNKNOWN } }
                ?: activeVariants.map { it.toCandidate() }
                } else activeVariants.map { it.toCandidate() }
        // A null result means every remaining candidate was rejected. The status then becomes
        // Failed and includes the last reason.
        val next = resolver.select(candidates, preference, excluded)?.candidate
            ?: run {
                val channelId = _state.value.logicalChannelId.orEmpty()
                tracePlayer("LIVE exhausted channelId=$channelId lastFailure=$reason")
                _state.value = _state.value.copy(
                    status = PlayerStatus.Failed("Nenhuma outra variante disponível. Última falha: $reason"),
                    lastError = reason,
                )
                return
            }
        val logicalId = _state.value.logicalChannelId ?: return
        val logical = repository.channel(logicalId) ?: return
        val server = repository.server(logical.serverId) ?: return
        val customization = db.liveDao().customization(repository.activeProfileId(), logicalId)
        val title = customization?.customName ?: logical.displayName
        // Reads from activeVariants, which markFailure has just updated, so the entity started
        // carries the current health values.
        val fallback = activeVariants.first { it.id == next.id }
        startLiveVariant(logicalId, title, server, fallback)
        // Agenda uma nova tentativa com as variantes excluídas liberadas.
        if (settingsValue.autoUpgrade) scheduleUpgradeAttempt()
    }

    private fun startMonitor() {
        monitorJob?.cancel()
        // Checks every 2 s while the state is LIVE. Each check that triggers failover also ends
        // this loop; the new variant starts a fresh monitor. Because checks are 2 s apart, a limit
        // fires on the first tick past it: a 10 s stall is caught between 10 and 12 s.
        monitorJob = scope.launch {
            while (isActive && _state.value.playbackType == PlaybackType.LIVE) {
                delay(2_000)
                val now = System.currentTimeMillis()
                if (_state.value.status is PlayerStatus.Buffering) {
                    // bufferingSince may already have been set by onPlaybackStateChanged;
                    // otherwise this tick starts the clock. Buffering past 9 s fails over.
                    val buffered = bufferingSince ?: now.also { bufferingSince = it }
                    if (now - buffered > 9_000L) { retryOrFailover("Buffering prolongado"); return@launch }
                }
                if (player.playbackState == Player.STATE_READY && player.playWhenReady) {
                    val position = player.currentPosition
                    // A position not past the last sample counts as no progress. Example: stuck at
                    // 5000 ms from t, the tick at t+12 s sees 12 000 > 10 000 and fails over.
                    if (position <= lastPosition) {
                        val since = noProgressSince ?: now.also { noProgressSince = it }
                        if (now - since > 10_000L) { retryOrFailover("Stream sem progresso"); return@launch }
                    } else noProgressSince = null
                    val hasVideo = player.videoFormat != null
                    val hasAudio = player.audioFormat != null
                    // Video present without an audio format for over 12 s fails over. Any tick
                    // with audio, or while not ready and playing, resets the timer.
                    if (hasVideo && !hasAudio) {
                        val since = noAudioSince ?: now.also { noAudioSince = it }
                        if (now - since > 12_000L) { retryOrFailover("Vídeo sem áudio"); return@launch }
                    } else noAudioSince = null
                    lastPosition = position
                } else noAudioSince = null
            }
        }
    }

    private fun scheduleUpgradeAttempt() {
        // Only the newest failover's timer survives. After 150 s, if live playback is still on and
        // something was excluded, the channel is replayed through playLive. That re-ranks every
        // variant, including earlier failures with their lowered health, and keeps the manual
        // quality and the parental authorization.
        upgradeJob?.cancel()
        upgradeJob = scope.launch {
            delay(150_000)
            if (_state.value.playbackType != PlaybackType.LIVE) return@launch
            if (excluded.isNotEmpty()) {
                excluded.clear()
                _state.value.logicalChannelId?.let {
                    playLive(
                        logicalChannelId = it,
                        manualQuality = explicitQuality,
                        parentalAuthorized = parentalAuthorizedLiveId == it,
                    )
                }
            }
        }
    }

    private fun startProgressSaver(profileId: String, type: PlaybackType, itemId: String) {
        progressJob?.cancel()
        // Saves every 10 s. player.duration is not positive while unknown, and then nothing is
        // saved.
        progressJob = scope.launch {
            while (isActive) {
                delay(10_000)
                val duration = player.duration
                if (duration > 0) repository.saveProgress(profileId, type, itemId, player.currentPosition, duration)
            }
        }
    }

    /**
     * Interrompe áudio/render ao sair do app, sem cancelar o scope do controller.
     */
    fun stopForBackground(saveProgress: Boolean = true) {
        // Item, type, position and duration are read before the reset, so the save below refers to
        // the old item.
        val snapshot = _state.value
        val itemId = snapshot.itemId
        val playbackType = snapshot.playbackType
        val position = player.currentPosition
        val duration = player.duration

        // Cancelling every job keeps the monitor from failing over and the upgrade job from
        // restarting a stopped stream.
        monitorJob?.cancel()
        monitorJob = null
        progressJob?.cancel()
        progressJob = null
        upgradeJob?.cancel()
        upgradeJob = null

        // The player is stopped, not released, so a later play call can prepare it again.
        player.pause()
        player.stop()
        player.clearMediaItems()

        parentalAuthorizedLiveId = null
        noAudioSince = null
        _state.value = SmartPlayerState()

        // Launched because this function does not suspend; live playback never saves progress.
        if (saveProgress && itemId != null && playbackType != PlaybackType.LIVE && duration > 0L) {
            scope.launch {
                val profileId = repository.activeProfileId()
                repository.saveProgress(profileId, playbackType, itemId, position, duration)
            }
        }
    }

    /**
     * Live playback is fully stopped and its channel is remembered for a restart. A movie or
     * episode is only paused, keeping its media item, and its progress is saved. Without an item,
     * or when Idle, nothing happens.
     */
    fun stopForMobileBackground() {
        val snapshot = _state.value
        if (snapshot.playbackType == PlaybackType.LIVE) {
            snapshot.logicalChannelId?.let { mobileResumeLiveChannelId = it }
            stopForBackground(true)
            return
        }

        val itemId = snapshot.itemId ?: return
        if (snapshot.status is PlayerStatus.Idle) return
        val playbackType = snapshot.playbackType
        val position = player.currentPosition
        val duration = player.duration

        progressJob?.cancel()
        progressJob = null
        player.pause()

        if (duration > 0L) {
            scope.launch {
                val profileId = repository.activeProfileId()
                repository.saveProgress(profileId, playbackType, itemId, position, duration)
            }
        }
    }

    fun resumeFromMobileBackground() {
        // Live restarts from scratch with the same manual quality. The stop cleared the parental
        // authorization and false is passed here, so a channel reported as blocked ends in the
        // Failed state again.
        mobileResumeLiveChannelId?.let { channelId ->
            mobileResumeLiveChannelId = null
            playLive(channelId, explicitQuality, false)
            return
        }

        val snapshot = _state.value
        val itemId = snapshot.itemId ?: return
        // A paused movie or episode continues, and its progress saver, cancelled on pause, is
        // started again.
        if (snapshot.playbackType == PlaybackType.LIVE || snapshot.status is PlayerStatus.Idle) return
        player.playWhenReady = true
        player.play()
        scope.launch {
            val profileId = repository.activeProfileId()
            startProgressSaver(profileId, snapshot.playbackType, itemId)
        }
    }

    /**
     * Suspending twin of stopForBackground: the progress save is awaited, so in startSingle it
     * completes before the next item's saved progress is read.
     */
    private suspend fun stopPlaybackInternal(saveProgress: Boolean = true) {
        val itemId = _state.value.itemId
        val playbackType = _state.value.playbackType
        val position = player.currentPosition
        val duration = player.duration
        monitorJob?.cancel()
        monitorJob = null
        progressJob?.cancel()
        progressJob = null
        upgradeJob?.cancel()
        upgradeJob = null
        player.pause()
        player.stop()
        player.clearMediaItems()
        parentalAuthorizedLiveId = null
        noAudioSince = null
        _state.value = SmartPlayerState()
        if (saveProgress && itemId != null && playbackType != PlaybackType.LIVE && duration > 0L) {
            repository.saveProgress(repository.activeProfileId(), playbackType, itemId, position, duration)
        }
    }

    fun stopPlayback(saveProgress: Boolean = true) {
        // Clearing the remembered channel stops a later resumeFromMobileBackground from restarting
        // live playback.
        mobileResumeLiveChannelId = null
        scope.launch { stopPlaybackInternal(saveProgress) }
    }

    /**
     * Interrompe a reprodução apenas se o item atual for o esperado.
     */
    fun stopPlaybackIfItem(expectedItemId: String, saveProgress: Boolean = true) {
        scope.launch {
            // The comparison runs inside the coroutine, so it sees the item current at that moment
            // and leaves an item that replaced it alone.
            if (_state.value.itemId == expectedItemId) stopPlaybackInternal(saveProgress)
        }
    }

    fun release() {
        // Order matters: stop playback, detach the listener so no callbacks arrive during release,
        // release the session before its player, and cancel the scope last. The controller cannot
        // be used afterwards.
        stopForBackground(saveProgress = false)
        player.removeListener(this)
        mediaSession.release()
        player.release()
        scope.cancel()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Keeps the earliest buffering start, so repeated BUFFERING events do not reset
                // the 9 s limit.
                bufferingSince = bufferingSince ?: System.currentTimeMillis()
                _state.value = _state.value.copy(status = PlayerStatus.Buffering); registerRebuffer()
            }
            Player.STATE_READY -> {
                bufferingSince = null
                _state.value = _state.value.copy(status = PlayerStatus.Playing)
                // Runs on every transition to READY, so each recovery from buffering also adds
                // health to the variant.
                _state.value.currentVariant?.let { current -> scope.launch { markSuccess(current) } }
            }
            // An early end of a live stream fails over; other content just goes Idle.
            Player.STATE_ENDED -> if (_state.value.playbackType == PlaybackType.LIVE) retryOrFailover("Fim prematuro da transmissão") else _state.value = _state.value.copy(status = PlayerStatus.Idle)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Walks the cause chain for the first element passed by InvalidResponseCodeFilter. The
        // cast requires that element to be an InvalidResponseCodeException. Example: a 404 gives
        // "HTTP 404 (ERROR_CODE_IO_BAD_HTTP_STATUS)".
        val http = generateSequence(error as Throwable) { it.cause }
            .filter(InvalidResponseCodeFilter)
            .firstOrNull() as HttpDataSource.InvalidResponseCodeException?
        val baseMessage = when {
            http != null -> "HTTP ${http.responseCode}"
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "Falha de decoder"
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Timeout de rede"
            else -> error.errorCodeName
        }
        val message = "$baseMessage (${error.errorCodeName})"
        tracePlayer(
            "Player error playbackType=${_state.value.playbackType} variantId=${_state.value.currentVariant?.id ?: 0L} " +
                "errorCode=${error.errorCodeName} httpCode=${http?.responseCode ?: 0} " +
                "cause=${error.cause?.javaClass?.simpleName ?: error.javaClass.simpleName}",
        )
        // Live errors go to failover; other errors end in Failed with the message.
        if (_state.value.playbackType == PlaybackType.LIVE) retryOrFailover(message) else _state.value = _state.value.copy(status = PlayerStatus.Failed(message), lastError = message)
    }

    private fun tracePlayer(message: String) {
        // Every trace line is passed with the application context to CrashDiagnostics.mark.
        CrashDiagnostics.mark(appContext, message)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Processa o novo tamanho de vídeo da variante atual fora da thread principal.
        val current = _state.value.currentVariant ?: return
        // The format is read here, on the callback thread, because ExoPlayer getters must be
        // called on its application thread and not inside the IO task.
        val format = player.videoFormat
        scope.launch(Dispatchers.IO, block = SaveObservedStreamPropertiesTask(current, videoSize, format, this))
    }

    private fun registerRebuffer() {
        // Sliding 30 s window: 4 or more buffering events in it trigger failover for live.
        // Example: events at 0, 8, 15 and 29 s fail over; at 0, 8, 15 and 40 s the first is
        // dropped (40 − 0 > 30), leaving 3.
        val now = System.currentTimeMillis(); rebufferTimes.addLast(now)
        while (rebufferTimes.isNotEmpty() && now - rebufferTimes.first() > 30_000L) rebufferTimes.removeFirst()
        if (rebufferTimes.size >= 4 && _state.value.playbackType == PlaybackType.LIVE) retryOrFailover("Múltiplos buffers em janela curta")
    }

    private suspend fun markFailure(v: ChannelVariantEntity, reason: String) {
        // Each failure costs 18 health points, floored at 0: 30 becomes 12 and 10 becomes 0. The
        // failure count rises by one.
        val newScore = (v.healthScore - 18).coerceAtLeast(0)
        val updated = v.copy(healthScore = newScore, failureCount = v.failureCount + 1, lastFailureAt = System.currentTimeMillis())
        db.liveDao().updateVariant(updated)
        db.diagnosticsDao().health(StreamHealthHistoryEntity(variantId = v.id, event = "FAIL:$reason"))
        // The copy in activeVariants is replaced, so the next selection sees the lowered score.
        activeVariants = activeVariants.map { if (it.id == v.id) updated else it }
    }

    private suspend fun markSuccess(v: ChannelVariantEntity) {
        // Latency is measured from the variant's start, so a later READY after buffering usually
        // exceeds 5 s and earns 1. A first READY under 5 s earns 3, capped at 100: 98 becomes 100.
        // The failure count drops by one, not below 0.
        val latency = System.currentTimeMillis() - prepareStartedAt
        val bonus = if (latency < 5_000) 3 else 1
        val updated = v.copy(healthScore = (v.healthScore + bonus).coerceAtMost(100), failureCount = (v.failureCount - 1).coerceAtLeast(0), lastSuccessAt = System.currentTimeMillis())
        db.liveDao().updateVariant(updated)
        db.diagnosticsDao().health(StreamHealthHistoryEntity(variantId = v.id, event = "SUCCESS", valueMs = latency))
        activeVariants = activeVariants.map { if (it.id == v.id) updated else it }
        // The state is updated only if this variant is still current, so a late success does not
        // overwrite a newer variant.
        if (_state.value.currentVariant?.id == v.id) _state.value = _state.value.copy(currentVariant = updated)
    }

    /**
     * Unknown resolution or codec strings map to UNKNOWN instead of throwing.
     */
    private fun ChannelVariantEntity.toCandidate() = VariantCandidate(
        id = id,
        logicalChannelId = logicalChannelId,
        rawId = rawChannelId,
        streamId = streamId,
        region = region,
        resolutionClass = runCatching { ResolutionClass.valueOf(resolutionClass) }.getOrDefault(ResolutionClass.UNKNOWN),
        codec = runCatching { VideoCodec.valueOf(codec) }.getOrDefault(VideoCodec.UNKNOWN),
        healthScore = healthScore,
        manualPriority = manualPriority,
        isEnabled = isEnabled,
        isBackup = isBackup,
        containerExtension = containerExtension,
        sourceName = sourceName,
        lastFailureAt = lastFailureAt,
        failureCount = failureCount,
    )

    /**
     * True when any decoder, not encoder, lists video/hevc; any exception during the query gives
     * false.
     */
    private fun detectHevcSupport(): Boolean = runCatching {
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.any { info ->
            !info.isEncoder && info.supportedTypes.any { it.equals("video/hevc", ignoreCase = true) }
        }
    }.getOrDefault(false)

    /**
     * Uses the display's longer side in pixels: 1920x1080 gives FHD, 1280x720 gives HD, 3840x2160
     * gives UHD4K.
     */
    private fun detectMaxResolution(): ResolutionClass {
        val metrics = appContext.resources.displayMetrics
        val max = maxOf(metrics.widthPixels, metrics.heightPixels)
        return when {
            max >= 3840 -> ResolutionClass.UHD4K
            max >= 1920 -> ResolutionClass.FHD
            max >= 1280 -> ResolutionClass.HD
            else -> ResolutionClass.SD
        }
    }
}
