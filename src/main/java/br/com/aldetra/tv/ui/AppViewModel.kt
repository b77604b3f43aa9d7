/*
 * Exposes the app's data to the UI as StateFlows built from the repository, the settings store and
 * the profile DAO, and turns UI actions into coroutines on viewModelScope that call the
 * repository. Most lists are keyed on activeServer or activeProfile through flatMapLatest:
 * switching either cancels the old query and starts the new one, and a null key yields an empty
 * list. sync and cancelSync share syncJob and the two pending sets, which the catalog flows read
 * to mark a server's catalog as still loading. addServer, sync, cancelSync and clearOperation all
 * write the single _operation flow, so the last writer decides what the UI shows.
 */
package br.com.aldetra.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.core.FavoriteType
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * flatMapLatest is marked experimental in kotlinx.coroutines, so the opt-in covers its many uses
 * below.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModel(val container: AppContainer) : ViewModel() {
    internal val repo = container.library
    /**
     * WhileSubscribed(5000) keeps the upstream query running for five seconds after the last
     * collector leaves, so a brief gap in collection does not restart it; the third argument is
     * what readers see before the first emission.
     */
    val servers = repo.servers.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val activeServer = repo.activeServer.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val profiles = repo.profiles.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Read from the profile DAO rather than from repo; null before the first emission or with no
     * active profile, which empties every profile-keyed list below.
     */
    val activeProfile = container.database.profileDao().observeActive().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val technical = container.settings.technical.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TechnicalSettings())

    /**
     * Changing the active server cancels the previous server's channel query; with no server the
     * list is empty.
     */
    val live: StateFlow<List<CanonicalChannelEntity>> = activeServer.flatMapLatest { server -> server?.let { repo.liveChannels(it.id) } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Pairing both values means a change to either the profile or the server restarts the query
     * below; both must be non-null to get any channels.
     */
    val myTvChannels: StateFlow<List<CanonicalChannelEntity>> = combine(activeProfile, activeServer) { profile, server -> profile to server }
        .flatMapLatest { (profile, server) ->
            if (profile == null || server == null) {
                flowOf(emptyList())
            } else {
                // The repo's myTvChannels flow for this profile and server is passed through
                // playbackFilteredLiveChannels with the same ids.
                repo.playbackFilteredLiveChannels(
                    profileId = profile.id,
                    serverId = server.id,
                    channels = repo.myTvChannels(profile.id, server.id),
                )
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Same keying as myTvChannels, but the result is logical ids rather than channel rows.
     */
    val myTvSourceLogicalIds: StateFlow<List<String>> = combine(activeProfile, activeServer) { profile, server -> profile to server }
        .flatMapLatest { (profile, server) ->
            if (profile == null || server == null) {
                flowOf(emptyList())
            } else {
                repo.playbackFilteredLiveChannelIds(
                    profileId = profile.id,
                    serverId = server.id,
                    logicalIds = repo.myTvSourceLogicalIds(profile.id, server.id),
                )
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Servidores cujo catálogo de filmes/séries ainda está sendo sincronizado.
    private val movieCatalogPending = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds server ids; sync replaces both sets with just the id it syncs, and progress stages,
     * completion, failure or cancelSync remove it.
     */
    private val seriesCatalogPending = MutableStateFlow<Set<String>>(emptySet())

    /**
     * The pair is (active server id, whether that id is pending); its negation becomes the second
     * CatalogUiState argument. Example: sync("s1") with s1 active emits CatalogUiState("s1",
     * false, items), and once the "Filmes prontos" stage removes s1 it re-emits with true. Eagerly
     * starts at construction and never stops.
     */
    val movieCatalog: StateFlow<CatalogUiState<VodItemEntity>> = combine(
        activeServer,
        movieCatalogPending
    ) { server, pending -> server?.id to (server?.id in pending) }
        .flatMapLatest { (serverId, refreshing) ->
            if (serverId == null) flowOf(CatalogUiState())
            else repo.movies(serverId).map { CatalogUiState(serverId, !refreshing, it) }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, CatalogUiState())

    /**
     * Same as movieCatalog, driven by seriesCatalogPending and the "Séries prontas" stage.
     */
    val seriesCatalog: StateFlow<CatalogUiState<SeriesItemEntity>> = combine(
        activeServer,
        seriesCatalogPending
    ) { server, pending -> server?.id to (server?.id in pending) }
        .flatMapLatest { (serverId, refreshing) ->
            if (serverId == null) flowOf(CatalogUiState())
            else repo.series(serverId).map { CatalogUiState(serverId, !refreshing, it) }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, CatalogUiState())

    /**
     * Plain item lists taken from the catalog states, also started eagerly.
     */
    val movies = movieCatalog.map { it.items }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val series = seriesCatalog.map { it.items }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val movieCategories = activeServer.flatMapLatest { server -> server?.let { repo.movieCategories(it.id) } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val seriesCategories = activeServer.flatMapLatest { server -> server?.let { repo.seriesCategories(it.id) } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val liveCategories = activeServer.flatMapLatest { server -> server?.let { repo.liveCategories(it.id) } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val favorites = activeProfile.flatMapLatest { profile -> profile?.let { repo.favorites(it.id) } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val history = activeProfile.flatMapLatest { profile -> profile?.let { repo.history(it.id) } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val continueWatching = activeProfile.flatMapLatest { profile -> profile?.let { repo.continueWatching(it.id) } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val episodeProgress = activeProfile.flatMapLatest { profile -> profile?.let { repo.episodeProgress(it.id) } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val customCategories = activeProfile.flatMapLatest { profile -> profile?.let { repo.customCategories(it.id) } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val channelCustomizations = activeProfile.flatMapLatest { profile -> profile?.let { container.database.liveDao().customizations(it.id) } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val categoryCustomizations = activeServer.flatMapLatest { server -> server?.let { container.database.liveDao().categoryCustomizations(it.id) } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * The five blocked-id flows differ only in the type string passed to blockedItemIds.
     */
    val blockedLiveChannels = activeProfile.flatMapLatest { profile -> profile?.let { repo.blockedItemIds(it.id, "LIVE") } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val blockedLiveCategories = activeProfile.flatMapLatest { profile -> profile?.let { repo.blockedItemIds(it.id, "LIVE_CATEGORY") } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val blockedCustomCategories = activeProfile.flatMapLatest { profile -> profile?.let { repo.blockedItemIds(it.id, "CUSTOM_CATEGORY") } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val blockedVodCategories = activeProfile.flatMapLatest { profile -> profile?.let { repo.blockedItemIds(it.id, "VOD_CATEGORY") } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val blockedSeriesCategories = activeProfile.flatMapLatest { profile -> profile?.let { repo.blockedItemIds(it.id, "SERIES_CATEGORY") } ?: flowOf(emptyList()) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * One shared status for server validation and sync; a later write replaces an earlier one.
     */
    private val _operation = MutableStateFlow<OperationState>(OperationState.Idle)
    val operation = _operation.asStateFlow()
    private val _search = MutableStateFlow(SearchUiState())
    val search = _search.asStateFlow()
    /**
     * Unlock keys live only in this ViewModel's memory; adding an existing key changes nothing,
     * and clearParentalSessionUnlocks drops them all.
     */
    private val _parentalSessionUnlocks = MutableStateFlow<Set<String>>(emptySet())
    val parentalSessionUnlocks = _parentalSessionUnlocks.asStateFlow()

    /**
     * The running sync, so a new sync or cancelSync can cancel it.
     */
    private var syncJob: Job? = null

    /**
     * onCreated runs inside the launched coroutine, only after repo.addServer returns; on failure
     * the error message, or a fixed text if it has none, goes to the operation state.
     */
    fun addServer(name: String, url: String, user: String, password: String, onCreated: (ServerProfileEntity) -> Unit) {
        viewModelScope.launch {
            _operation.value = OperationState.Working("Validando servidor...")
            runCatching { repo.addServer(name, url, user, password) }
                .onSuccess { server ->
                    _operation.value = OperationState.Success("Servidor validado")
                    onCreated(server)
                }
                .onFailure { error -> _operation.value = OperationState.Error(error.message ?: "Falha ao conectar") }
        }
    }

    fun setRegion(serverId: String, region: String?) { viewModelScope.launch { repo.setServerRegion(serverId, region) } }

    /**
     * Cancels any running sync first, so progress from an older run stops updating the state.
     */
    fun sync(serverId: String, onDone: (Boolean) -> Unit = {}) {
        syncJob?.cancel()
        // One sync runs at a time: the one cancelled above leaves its flags to this one.
        movieCatalogPending.value = setOf(serverId)
        seriesCatalogPending.value = setOf(serverId)
        syncJob = viewModelScope.launch {
            _operation.value = OperationState.Working("Iniciando sincronização...")
            runCatching {
                // Each progress report moves the operation to Working with its stage and counts.
                repo.sync(serverId) { progress ->
                    // The sync reports from its own thread: once cancelled, it stops here instead of
                    // writing its progress over the state that Cancelar or a newer sync has set.
                    ensureActive()
                    // Matched by prefix of the stage text: a stage beginning "Filmes prontos"
                    // releases the movie catalog early, before the whole sync ends.
                    if (progress.stage.startsWith("Filmes prontos")) {
                        movieCatalogPending.value = movieCatalogPending.value - serverId
                    } else if (progress.stage.startsWith("Séries prontas")) {
                        seriesCatalogPending.value = seriesCatalogPending.value - serverId
                    }
                    _operation.value = OperationState.Working(progress.stage, progress.done, progress.total)
                }
            }
                .onSuccess { result ->
                    movieCatalogPending.value = movieCatalogPending.value - serverId
                    seriesCatalogPending.value = seriesCatalogPending.value - serverId
                    // Built from the counts in the result returned by repo.sync.
                    _operation.value = OperationState.Success("${result.logical} canais organizados · ${result.variants} variantes · ${result.vod} filmes · ${result.series} séries")
                    onDone(true)
                }
                .onFailure { error ->
                    // Cancelled by Cancelar or by a newer sync, which set the state themselves.
                    if (error is CancellationException) throw error
                    movieCatalogPending.value = movieCatalogPending.value - serverId
                    seriesCatalogPending.value = seriesCatalogPending.value - serverId
                    _operation.value = OperationState.Error(error.message ?: "Falha na sincronização")
                    onDone(false)
                }
        }
    }

    /**
     * Clears both pending sets entirely and resets the operation to Idle; onDone of the cancelled
     * sync is never called.
     */
    fun cancelSync() { syncJob?.cancel(); movieCatalogPending.value = emptySet(); seriesCatalogPending.value = emptySet(); _operation.value = OperationState.Idle }
    fun clearOperation() { _operation.value = OperationState.Idle }
    fun activateServer(id: String) { viewModelScope.launch { repo.activateServer(id) } }
    fun deleteServer(id: String) { viewModelScope.launch { repo.deleteServer(id) } }
    fun updateSettings(value: TechnicalSettings) { viewModelScope.launch { container.settings.update(value) } }
    /**
     * Results are searched on the active server captured at call time.
     */
    fun search(query: String) {
        val server = activeServer.value?.id
        // loading is set only when a server exists; with none, the query is stored and earlier
        // results are left as they are.
        _search.value = _search.value.copy(query = query, loading = server != null)
        if (server == null) return
        viewModelScope.launch {
            val results = repo.search(server, query)
            // An older search that ends after a newer one leaves the newer query's results.
            if (_search.value.query == query) _search.value = SearchUiState(query, false, results)
        }
    }
    /**
     * Does nothing when no profile is active.
     */
    fun toggleFavorite(type: FavoriteType, id: String) {
        val profile = activeProfile.value?.id ?: return
        viewModelScope.launch { repo.toggleFavorite(profile, type, id) }
    }
    fun unlockParentalSession(key: String) {
        _parentalSessionUnlocks.value = _parentalSessionUnlocks.value + key
    }
    fun clearParentalSessionUnlocks() { _parentalSessionUnlocks.value = emptySet() }
    fun createProfile(name: String, kids: Boolean) { viewModelScope.launch { repo.createProfile(name, kids) } }
    fun activateProfile(id: String) { viewModelScope.launch { repo.activateProfile(id) } }
    /**
     * Like toggleFavorite, skipped without an active profile; the category belongs to that
     * profile.
     */
    fun createCategory(name: String) { val profile = activeProfile.value?.id ?: return; viewModelScope.launch { repo.createCustomCategory(profile, name) } }
}
