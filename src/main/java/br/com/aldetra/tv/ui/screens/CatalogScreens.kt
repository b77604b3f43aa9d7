/*
 * Builds the Compose screens that browse a movie and series catalog, show a title's details and
 * play a movie or an episode, with a parental PIN guarding categories that are scoped by server.
 * The two browsers read view-model flows and build filtered, sorted lists with remember. Scrolling
 * and focus are driven by flags (pending list focus, first snapshot ready, category transition
 * ready, restore after detail) that LaunchedEffect blocks consume. Blocked keys look like
 * "serverId:categoryId", and unlocks are stored under keys built by parentalSessionKey. Detail and
 * player screens compute a ProtectionCheck through produceState and show ParentalGateDialog until
 * the category is unlocked.
 */
package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.ParentalGateDialog
import br.com.aldetra.tv.ui.components.FocusButton
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.VodItemEntity
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.runtime.State
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.theme.AppColors
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.produceState
import br.com.aldetra.tv.database.PlaybackProgressEntity
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import androidx.compose.foundation.horizontalScroll
import androidx.compose.runtime.DisposableEffect
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.ui.components.KeepScreenOnDuringPlayback
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.MobilePipButton
import br.com.aldetra.tv.ui.components.MobileRemotePlayerView
import br.com.aldetra.tv.ui.components.rememberMobilePipMode
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import androidx.compose.runtime.collectAsState
import kotlin.collections.associateBy
import kotlin.collections.firstOrNull
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.runtime.mutableLongStateOf
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.database.EpisodeEntity
import kotlinx.coroutines.flow.first
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import br.com.aldetra.tv.database.FavoriteEntity
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.CatalogUiState
import br.com.aldetra.tv.ui.Routes
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import br.com.aldetra.tv.core.FavoriteType

/**
 * Joins the profile id (or "default" when there is none), the content type and the server-scoped
 * id with colons. For example, a null profile, "VOD_CATEGORY" and "s1:42" give
 * "default:VOD_CATEGORY:s1:42". The browsers check against this key and the PIN dialogs write it,
 * so both sides must pass the full "serverId:categoryId" id or an unlock will never match.
 */
private fun parentalSessionKey(profileId: String?, type: String, scopedId: String) = "${profileId ?: "default"}:$type:$scopedId"

/**
 * Returns the index letter of a title: the first character after trimming, with accents removed
 * and upper-cased, or "#" for anything outside A to Z. "  Ágata" gives "A", "ñandu" gives "N",
 * "007" gives "#", and an empty or blank string gives "#" because firstOrNull is null.
 */
private fun catalogIndexLetter(value: String): String {
    // NFD splits accented letters into a base letter plus combining marks, and \p{M}+ strips the
    // marks, so "É" becomes "E" before the range test.
    val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")
    val first = normalized.firstOrNull()?.uppercaseChar()
    // A null first character is not in 'A'..'Z', so empty names fall into "#" together with
    // digits, symbols and non-Latin letters.
    return if (first in 'A'..'Z') first.toString() else "#"
}

private fun isSyntheticAllName(value: String): Boolean {
    val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT)
    return normalized in setOf(
        "todos",
        "todas",
        "all",
        "all movies",
        "all series",
        "todos os filmes",
        "todas as series"
    )
}

/**
 * Movie browser. It collects the catalog, categories, blocked keys and session unlocks from the
 * view model, builds the visible categories, the items of the selected category and their index
 * letters, and lays out a category or A-Z side panel next to a horizontal list of titles. Category
 * changes, PIN unlocks and returns from the detail screen only set flags, and the LaunchedEffect
 * blocks below turn those flags into scrolls and focus requests once the list is ready.
 */
@Composable
fun MoviesScreen(vm: AppViewModel, nav: NavHostController) {
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val activeProfile by vm.activeProfile.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val movieCatalogState by vm.movieCatalog.collectAsStateWithLifecycle()
    val catalog = movieCatalogState.items
    val categories by vm.movieCategories.collectAsStateWithLifecycle()
    val blockedCategoryIds by vm.blockedVodCategories.collectAsStateWithLifecycle()
    val unlockedCategoryIds by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    var pendingProtectedCategory by remember { mutableStateOf<String?>(null) }
    // Keeps the blocked keys of the active server with their "serverId:" prefix removed. With
    // server "s1" and keys ["s1:10", "s2:10"] the result is {"10"}. It is empty when no PIN is set
    // or no server is active, so blocking has no effect without a PIN. Session unlocks are ignored
    // here, so this set drives hiding and protectedCategoryIds drives the PIN prompt.
    val lockedCategoryIds = remember(blockedCategoryIds, activeServer?.id) {
        if (!vm.container.pinManager.hasPin() || activeServer == null) emptySet()
        else blockedCategoryIds.mapNotNull { key -> key.takeIf { it.startsWith("${activeServer!!.id}:") }?.removePrefix("${activeServer!!.id}:") }.toSet()
    }
    // Blocked categories that were not unlocked in the current parental session
    val protectedCategoryIds = remember(blockedCategoryIds, activeServer?.id, activeProfile?.id, unlockedCategoryIds) {
        if (!vm.container.pinManager.hasPin() || activeServer == null) emptySet()
        else blockedCategoryIds.mapNotNull { key ->
            val scopedId = key.takeIf { it.startsWith("${activeServer!!.id}:") }?.removePrefix("${activeServer!!.id}:") ?: return@mapNotNull null
            // The unlock lookup uses the full key, prefix included, which matches the
            // "${server.id}:$target" id that the PIN dialog below stores.
            if (unlockedCategoryIds.contains(parentalSessionKey(activeProfile?.id, "VOD_CATEGORY", key))) null else scopedId
        }.toSet()
    }
    // Drops catch-all names, categories that have no item in the loaded catalog, and (when
    // hideBlockedContent is on) blocked categories, then sorts by lower-cased name. Because the
    // hiding uses lockedCategoryIds, a category unlocked for the session stays hidden while that
    // setting is on.
    val visibleCategories = remember(categories, catalog, lockedCategoryIds, technical.hideBlockedContent) {
        categories
            .filterNot { isSyntheticAllName(it.name) }
            .filter { category -> catalog.any { it.categoryId == category.categoryId } }
            .filterNot { technical.hideBlockedContent && lockedCategoryIds.contains(it.categoryId) }
            .sortedBy { it.name.lowercase() }
    }

    // These rememberSaveable values are keyed by server id, so switching server resets the
    // selected category, focused item, saved scroll position and snapshot flag. The plain remember
    // flags below reset only when the screen leaves the composition.
    var category by rememberSaveable(activeServer?.id) { mutableStateOf<String?>(null) }
    var activeSidePanel by remember { mutableStateOf(CatalogSidePanel.NONE) }
    var focusedItemId by rememberSaveable(activeServer?.id) { mutableStateOf<String?>(null) }
    // The index and offset record the list scroll position at the moment a title is opened, and
    // restoreAfterDetail asks the effect further down to bring both back.
    var savedListIndex by rememberSaveable(activeServer?.id) { mutableIntStateOf(0) }
    var savedListOffset by rememberSaveable(activeServer?.id) { mutableIntStateOf(0) }
    var restoreAfterDetail by rememberSaveable(activeServer?.id) { mutableStateOf(false) }
    // One-shot requests: pendingListFocus moves focus into the title list and pendingScrollTop
    // scrolls it to the start. Each is cleared by its effect once it has been carried out.
    var pendingListFocus by remember { mutableStateOf(false) }
    var pendingScrollTop by remember { mutableStateOf(false) }
    // firstSnapshotReady holds back the title list for 180 ms after the catalog loads.
    // categoryTransitionReady is false while a newly chosen category settles, and it blocks the
    // focus and scroll effects until it is set again.
    var firstSnapshotReady by rememberSaveable(activeServer?.id) { mutableStateOf(false) }
    var categoryTransitionReady by remember { mutableStateOf(true) }
    // The category, letter and item requesters are each attached only to the currently selected
    // button, so there is one target for each. navRequester goes to the top navigation bar.
    val categoryRequester = remember { FocusRequester() }
    val letterRequester = remember { FocusRequester() }
    val itemRequester = remember { FocusRequester() }
    val navRequester = remember { FocusRequester() }
    // True while a title in the list has focus. It enables the BackHandler, so Back first moves
    // focus to the top bar instead of leaving the screen.
    var listFocused by remember { mutableStateOf(false) }
    val itemListState = rememberLazyListState()
    val categoryListState = rememberLazyListState()
    val letterListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Has four cases. With no category and hiding on, it removes items whose category is locked
    // and keeps items with no category. With no category and hiding off, it returns the whole
    // catalog. A locked selected category with hiding on gives an empty list. Otherwise it keeps
    // items of the selected category. Every case is then sorted by lower-cased name.
    val catalogForCategory = remember(catalog, category, lockedCategoryIds, technical.hideBlockedContent) {
        when {
            category == null && technical.hideBlockedContent -> catalog.filterNot { item -> item.categoryId != null && lockedCategoryIds.contains(item.categoryId) }
            category == null -> catalog
            technical.hideBlockedContent && lockedCategoryIds.contains(category) -> emptyList()
            else -> catalog.filter { it.categoryId == category }
        }.sortedBy { it.name.lowercase() }
    }
    // Lists the distinct index letters with "#" last: the first comparator puts false before true,
    // and ties are sorted alphabetically. The titles "Zorro", "alpha" and "1917" give ["A", "Z",
    // "#"].
    val visibleLetters = remember(catalogForCategory) {
        catalogForCategory.map { catalogIndexLetter(it.name) }.distinct().sortedWith(compareBy<String> { it == "#" }.thenBy { it })
    }
    // Keeps the focused id while that item is still in the filtered list, otherwise falls back to
    // the first item, and is null for an empty list. The item with this id carries itemRequester.
    val selectedPreviewId = remember(catalogForCategory, focusedItemId) {
        focusedItemId?.takeIf { id -> catalogForCategory.any { it.id == id } } ?: catalogForCategory.firstOrNull()?.id
    }
    // The letter of the preview item, or the first available letter when there is no preview. The
    // A-Z panel highlights this letter and scrolls to it.
    val selectedLetter = remember(catalogForCategory, selectedPreviewId, visibleLetters) {
        catalogForCategory.firstOrNull { it.id == selectedPreviewId }?.let { catalogIndexLetter(it.name) } ?: visibleLetters.firstOrNull()
    }
    // Resets the gate whenever the catalog is not loaded. Once it is loaded, the gate opens after
    // 180 ms. A change in catalog size or category count during that wait restarts the effect and
    // so restarts the delay. Once the gate is open, later size changes do nothing until loaded
    // turns false again.
    LaunchedEffect(movieCatalogState.loaded, movieCatalogState.serverId, catalog.size, categories.size) {
        if (!movieCatalogState.loaded) {
            firstSnapshotReady = false
        } else if (!firstSnapshotReady) {
            delay(180)
            firstSnapshotReady = true
        }
    }

    // Runs only while a category change is pending after the first snapshot. It waits one frame
    // and then 90 ms before marking the transition ready, which releases the pending focus and
    // scroll effects.
    LaunchedEffect(category, movieCatalogState.loaded, firstSnapshotReady, catalogForCategory.size, categoryTransitionReady) {
        if (movieCatalogState.loaded && firstSnapshotReady && !categoryTransitionReady) {
            withFrameNanos { }
            delay(90)
            categoryTransitionReady = true
        }
    }

    // Side panel lists start with a header row, so entries are offset by one
    LaunchedEffect(activeSidePanel, category, selectedLetter, visibleCategories, visibleLetters) {
        // Runs when a panel opens or its data changes. It scrolls the panel to the selected entry,
        // waits a frame so that entry is composed with its requester, then requests focus.
        // runCatching drops a failed scroll or focus request instead of crashing.
        when (activeSidePanel) {
            CatalogSidePanel.CATEGORIES -> {
                val targetIndex = category?.let { current -> visibleCategories.indexOfFirst { it.categoryId == current } }
                runCatching { categoryListState.scrollToItem(if (targetIndex != null && targetIndex >= 0) targetIndex + 2 else 1) }
                withFrameNanos { }
                runCatching { categoryRequester.requestFocus() }
            }
            CatalogSidePanel.LETTERS -> {
                val targetLetter = visibleLetters.indexOf(selectedLetter)
                // In the letter column only the header comes first, so the letter at index i is
                // item i + 1. An empty letter list skips the scroll.
                if (visibleLetters.isNotEmpty()) runCatching { letterListState.scrollToItem(if (targetLetter >= 0) targetLetter + 1 else 1) }
                withFrameNanos { }
                runCatching { letterRequester.requestFocus() }
            }
            CatalogSidePanel.NONE -> Unit
        }
    }

    // Focuses the selected title once no panel is open, a target item exists, and both readiness
    // flags are set. The frame wait lets the row compose the item that carries itemRequester. The
    // flag is cleared even when runCatching drops the request.
    LaunchedEffect(activeSidePanel, pendingListFocus, selectedPreviewId, firstSnapshotReady, categoryTransitionReady) {
        if (activeSidePanel == CatalogSidePanel.NONE && pendingListFocus && selectedPreviewId != null && firstSnapshotReady && categoryTransitionReady) {
            withFrameNanos { }
            runCatching { itemRequester.requestFocus() }
            pendingListFocus = false
        }
    }

    // Scrolls to the first title after a category change. The flag stays set while the list is
    // empty or not ready, so the scroll happens once items appear.
    LaunchedEffect(catalogForCategory.size, pendingScrollTop, firstSnapshotReady, categoryTransitionReady) {
        if (pendingScrollTop && catalogForCategory.isNotEmpty() && firstSnapshotReady && categoryTransitionReady) {
            itemListState.scrollToItem(0)
            pendingScrollTop = false
        }
    }

    // Runs after returning from the detail screen. It clamps the saved index into the current list
    // (a saved 40 with 25 items gives 24), treats a negative offset as 0, scrolls, focuses the
    // selected title and marks the list focused before clearing the request.
    LaunchedEffect(movieCatalogState.loaded, restoreAfterDetail, selectedPreviewId) {
        if (movieCatalogState.loaded && restoreAfterDetail && selectedPreviewId != null && catalogForCategory.isNotEmpty()) {
            val visibleIndex = savedListIndex.coerceIn(0, catalogForCategory.lastIndex)
            itemListState.scrollToItem(visibleIndex, savedListOffset.coerceAtLeast(0))
            withFrameNanos { }
            runCatching { itemRequester.requestFocus() }
            listFocused = true
            restoreAfterDetail = false
        }
    }

    // Enabled only while a panel is open or the list has focus. Back first closes the panel and
    // queues list focus. With no panel open, it moves focus from the list to the top bar. When
    // neither applies, the handler is disabled and Back goes to whatever handles it further out.
    BackHandler(enabled = activeSidePanel != CatalogSidePanel.NONE || listFocused) {
        if (activeSidePanel != CatalogSidePanel.NONE) {
            activeSidePanel = CatalogSidePanel.NONE
            pendingListFocus = true
        } else if (listFocused) {
            listFocused = false
            runCatching { navRequester.requestFocus() }
        } else {
            nav.popBackStack()
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MainNav(nav, "movies", navRequester) { listFocused = false }
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FocusButton("Categorias", { activeSidePanel = CatalogSidePanel.CATEGORIES }, active = activeSidePanel == CatalogSidePanel.CATEGORIES)
            FocusButton("A-Z", { activeSidePanel = CatalogSidePanel.LETTERS }, active = activeSidePanel == CatalogSidePanel.LETTERS)
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val openCategory = { categoryId: String? ->
                if (categoryId != null && protectedCategoryIds.contains(categoryId)) {
                    pendingProtectedCategory = categoryId
                } else {
                    if (category != categoryId) {
                        category = categoryId
                        focusedItemId = null
                        pendingScrollTop = true
                        categoryTransitionReady = false
                    }
                    activeSidePanel = CatalogSidePanel.NONE
                    pendingListFocus = true
                }
            }
            // Finds the first title in the current filtered list with the chosen letter, focuses
            // it and scrolls there in a coroutine. The letters come from the same list, so a match
            // normally exists. The panel closes and list focus is queued either way.
            val openLetter = { letter: String ->
                val targetIndex = catalogForCategory.indexOfFirst { catalogIndexLetter(it.name) == letter }
                if (targetIndex >= 0) {
                    focusedItemId = catalogForCategory[targetIndex].id
                    scope.launch { runCatching { itemListState.scrollToItem(targetIndex) } }
                }
                activeSidePanel = CatalogSidePanel.NONE
                pendingListFocus = true
            }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (activeSidePanel == CatalogSidePanel.CATEGORIES) {
                    LazyColumn(Modifier.fillMaxHeight(), state = categoryListState, contentPadding = PaddingValues(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        item {
                            BasicText("Categorias")
                        }
                        item {
                            FocusButton("Todos", { openCategory(null) }, if (category == null) Modifier.focusRequester(categoryRequester) else Modifier, active = category == null)
                        }
                        items(visibleCategories, key = { it.categoryId }) { cat ->
                            FocusButton(cat.name, { openCategory(cat.categoryId) }, if (cat.categoryId == category) Modifier.focusRequester(categoryRequester) else Modifier, active = category == cat.categoryId)
                        }
                    }
                }
                if (activeSidePanel == CatalogSidePanel.LETTERS) {
                    LazyColumn(Modifier.fillMaxHeight(), state = letterListState, contentPadding = PaddingValues(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        item {
                            BasicText("A-Z")
                        }
                        // Keyed by the letter itself, which is unique because visibleLetters is
                        // distinct.
                        items(visibleLetters, key = { it }) { letter ->
                            FocusButton(letter, { openLetter(letter) }, if (letter == selectedLetter) Modifier.focusRequester(letterRequester) else Modifier, active = letter == selectedLetter)
                        }
                    }
                }
                // Until the first snapshot is ready nothing is drawn in this slot, so the focus
                // and restore effects (which also wait for that flag) have no items to target.
                if (movieCatalogState.loaded && firstSnapshotReady) {
                    LazyRow(state = itemListState, modifier = Modifier.weight(1f).fillMaxHeight(), contentPadding = PaddingValues(start = 4.dp, end = 190.dp, top = 4.dp, bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(catalogForCategory, key = { it.id }) { item ->
                            FocusButton(item.name, {
                                savedListIndex = itemListState.firstVisibleItemIndex
                                savedListOffset = itemListState.firstVisibleItemScrollOffset
                                focusedItemId = item.id
                                restoreAfterDetail = true
                                nav.navigate("movie/${item.id}")
                            }, Modifier.onFocusChanged {
                                if (it.isFocused) {
                                    focusedItemId = item.id
                                    listFocused = true
                                }
                            }.then(if (item.id == selectedPreviewId) Modifier.focusRequester(itemRequester) else Modifier))
                        }
                    }
                }
            }
        }
    }
    // Shown while a protected category is pending. On a correct PIN it stores the unlock under the
    // server-scoped key, selects the category directly (so openCategory's protection check is
    // skipped), and resets the list exactly as a category change does. The pending value is
    // cleared last even when no server is active, and in that case nothing is unlocked or
    // selected.
    ParentalGateDialog(pendingProtectedCategory != null, vm.container.pinManager, "Categoria protegida", "Digite o PIN para abrir esta categoria de filmes.", { pendingProtectedCategory = null }) {
        val target = pendingProtectedCategory
        val server = activeServer
        if (target != null && server != null) {
            vm.unlockParentalSession(parentalSessionKey(activeProfile?.id, "VOD_CATEGORY", "${server.id}:$target"))
            category = target
            activeSidePanel = CatalogSidePanel.NONE
            focusedItemId = null
            pendingScrollTop = true
            pendingListFocus = true
            categoryTransitionReady = false
        }
        pendingProtectedCategory = null
    }
}

// Movie catalog state helpers, category and letter selection,
// and the navigation and panel-toggle actions.

private fun readStringState(state: MutableState<String?>): String? =
    state.value

fun createStringState(): MutableState<String?> =
    mutableStateOf(null)

fun currentCategory(state: MutableState<String?>): String? =
    state.value

private fun currentPanel(state: MutableState<CatalogSidePanel>): CatalogSidePanel =
    state.value

fun createFocusedItemIdState(): MutableState<String?> =
    mutableStateOf(null)

private fun readFocusedItemId(state: MutableState<String?>): String? =
    state.value

fun createIndexState(): MutableIntState =
    mutableIntStateOf(0)

private fun readIndexState(state: MutableIntState): Int =
    state.intValue

fun createOffsetState(): MutableIntState =
    mutableIntStateOf(0)

private fun readOffsetState(state: MutableIntState): Int =
    state.intValue

fun createFlag(): MutableState<Boolean> =
    mutableStateOf(false)

private fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMoviesPendingListFocus(state: MutableState<Boolean>): Boolean =
    state.value

private fun setPendingListFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingScrollTop(state: MutableState<Boolean>): Boolean =
    state.value

private fun setPendingScrollTop(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun createFirstSnapshotReady(): MutableState<Boolean> =
    mutableStateOf(false)

private fun readFirstSnapshotReady(state: MutableState<Boolean>): Boolean =
    state.value

private fun setFirstSnapshotReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCategoryTransitionReady(state: MutableState<Boolean>): Boolean =
    state.value

private fun setCategoryTransitionReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readListFocused(state: MutableState<Boolean>): Boolean =
    state.value

fun setListFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Closes the side panel and queues list focus. The screen's focus effect turns this into a real
 * request once the list is ready.
 */
fun returnToList(
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>
) {
    setActiveSidePanel(panel, CatalogSidePanel.NONE)
    setPendingListFocus(pendingListFocus, true)
}

/**
 * Does on MutableState holders what openCategory does inside MoviesScreen, but has no protection
 * check. Callers decide whether the category may be opened.
 */
private fun selectCategory(
    category: MutableState<String?>,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    categoryTransitionReady: MutableState<Boolean>,
    focusedItemId: MutableState<String?>,
    pendingScrollTop: MutableState<Boolean>,
    value: String?
) {
    // Choosing the category already shown only closes the panel, so the focused item and the
    // transition flag are kept.
    if (currentCategory(category) == value) {
        returnToList(panel, pendingListFocus)
        return
    }
    // A new category clears the transition flag and the focused item, then marks a scroll to the
    // top as pending.
    setCategoryTransitionReady(categoryTransitionReady, false)
    category.value = value
    focusedItemId.value = null
    setPendingScrollTop(pendingScrollTop, true)
    returnToList(panel, pendingListFocus)
}

// Categories contained in lockedCategoryIds are only recorded as pending the PIN;
// any other category is selected directly.
fun requestCategory(
    lockedCategoryIds: Set<String>,
    pendingProtectedCategory: MutableState<String?>,
    category: MutableState<String?>,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    categoryTransitionReady: MutableState<Boolean>,
    focusedItemId: MutableState<String?>,
    pendingScrollTop: MutableState<Boolean>,
    value: String?
) {
    // A null value is never recorded as pending and always goes through selectCategory.
    if (value != null && lockedCategoryIds.contains(value)) {
        // The selection and panel are left as they are. The category is selected later by a PIN
        // handler such as unlockCategory.
        pendingProtectedCategory.value = value
        return
    }
    selectCategory(
        category, panel, pendingListFocus,
        categoryTransitionReady, focusedItemId, pendingScrollTop, value
    )
}

/**
 * Finds the first movie in currentMovies whose index letter equals value. A null value never
 * matches, because catalogIndexLetter always returns a string. With no match nothing changes and
 * the panel stays open. With a match, the panel closes only after the scroll finishes inside the
 * coroutine, so the queued focus request finds the target already scrolled into view.
 */
fun jumpToLetter(
    currentMovies: List<VodItemEntity>,
    scope: CoroutineScope,
    focusedItemId: MutableState<String?>,
    listState: LazyListState,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    value: String?
) {
    val targetIndex = currentMovies.indexOfFirst { movie ->
        catalogIndexLetter(movie.name) == value
    }
    if (targetIndex >= 0) {
        focusedItemId.value = currentMovies[targetIndex].id
        scope.launch {
            listState.scrollToItem(targetIndex)
            returnToList(panel, pendingListFocus)
        }
    }
}

/**
 * Back steps through the panels: from categories it moves to the letters panel, and from letters
 * it closes the panel and queues list focus. Only with no panel open does it clear the list flag
 * and pop the screen.
 */
fun handleMoviesBack(
    navController: NavHostController,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    listFocused: MutableState<Boolean>,
    focusRequester: FocusRequester
) {
    when (currentPanel(panel)) {
        CatalogSidePanel.CATEGORIES -> setActiveSidePanel(panel, CatalogSidePanel.LETTERS)
        CatalogSidePanel.LETTERS -> returnToList(panel, pendingListFocus)
        // With no panel open, the list-focused flag is cleared before leaving the screen.
        CatalogSidePanel.NONE -> {
            setListFocused(listFocused, false)
            navController.popBackStack()
        }
    }
}

fun clearListFocused(listFocused: MutableState<Boolean>) {
    setListFocused(listFocused, false)
}

/**
 * The same button both opens and closes its panel. When the other panel is open, pressing it
 * switches panels instead of closing.
 */
fun toggleCategoriesPanel(panel: MutableState<CatalogSidePanel>) {
    setActiveSidePanel(panel, if (currentPanel(panel) == CatalogSidePanel.CATEGORIES) CatalogSidePanel.NONE else CatalogSidePanel.CATEGORIES)
}

fun toggleLettersPanel(panel: MutableState<CatalogSidePanel>) {
    setActiveSidePanel(panel, if (currentPanel(panel) == CatalogSidePanel.LETTERS) CatalogSidePanel.NONE else CatalogSidePanel.LETTERS)
}

// Content of the movies browser's box: the side panel (categories or letters),
// then the list, loading or empty state.
@Composable
fun BoxWithConstraintsScope.moviesBoxContent(
    movies: List<VodItemEntity>,
    listState: LazyListState,
    returnItemId: String?,
    focusedItem: MutableState<String?>,
    savedListIndex: MutableIntState,
    savedListOffset: MutableIntState,
    restoreAfterDetail: MutableState<Boolean>,
    navController: NavHostController,
    sidePanel: MutableState<CatalogSidePanel>,
    categoriesListState: LazyListState,
    lockedCategoryIds: Set<String>,
    selectedCategory: MutableState<String?>,
    categories: List<VodCategoryEntity>,
    categoriesFocus: FocusRequester,
    pendingProtectedCategory: MutableState<String?>,
    pendingListFocus: MutableState<Boolean>,
    categoryTransitionReady: MutableState<Boolean>,
    pendingScrollTop: MutableState<Boolean>,
    lettersListState: LazyListState,
    letters: List<String>,
    scope: CoroutineScope,
    selectedLetter: String,
    lettersFocus: FocusRequester,
    catalogState: State<CatalogUiState<VodItemEntity>>,
    firstSnapshotReady: MutableState<Boolean>,
    moviesFocus: FocusRequester,
    listFocused: MutableState<Boolean>,
) {
    // Layout breakpoints: under 900 dp the panels are compact. At 700 dp wide the left padding is
    // 22 dp, the letter panel 88 dp and the category panel 240 dp. Under 600 dp the category panel
    // takes 88 % of the width, so 500 dp gives 440 dp. At 900 dp and above the values are 28, 104
    // and 292 dp.
    val panelCompact = maxWidth < 900.dp
    val leftPadding = if (panelCompact) 22.dp else 28.dp

    val letterPanelWidth = if (panelCompact) 88.dp else 104.dp
    val categoryPanelWidth = when {
        maxWidth < 600.dp -> maxWidth * 0.88f
        maxWidth < 900.dp -> 240.dp
        else -> 292.dp
    }
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // At most one panel is drawn. With NONE the list takes the full width.
        when (sidePanel.value) {
            CatalogSidePanel.CATEGORIES -> Surface(
                modifier = Modifier
                    .width(categoryPanelWidth)
                    .fillMaxHeight()
                    .padding(start = leftPadding, top = 12.dp, end = 10.dp, bottom = 12.dp),
                color = AppColors.surfaceAlt,
            ) {
                CategoryColumn(
                    categoriesListState,
                    lockedCategoryIds,
                    selectedCategory,
                    focusedItem,
                    categories,
                    categoriesFocus,
                    pendingProtectedCategory,
                    sidePanel,
                    pendingListFocus,
                    categoryTransitionReady,
                    pendingScrollTop,
                )
            }

            CatalogSidePanel.LETTERS -> Surface(
                modifier = Modifier
                    .width(letterPanelWidth)
                    .fillMaxHeight()
                    .padding(start = leftPadding, top = 12.dp, end = 8.dp, bottom = 12.dp),
                color = AppColors.surfaceAlt,
            ) {
                LazyColumn(Modifier.fillMaxSize().padding(8.dp), lettersListState, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    item(content = ComposableSingletonsCatalogScreens.moviesLettersHeader)
                    // Letter rows have no keys. Each row builds a MoviesLetterItem from the shared
                    // state and invokes it with this item scope and the index.
                    items(letters.size) { index ->
                        MoviesLetterItem(
                            letters,
                            movies,
                            focusedItem,
                            scope,
                            listState,
                            selectedLetter,
                            lettersFocus,
                            sidePanel,
                            pendingListFocus,
                        )(this, index)
                    }
                }
            }

            else -> Unit
        }

        // Picks the loading message. Until the catalog is loaded and its first snapshot is ready,
        // "Carregando filmes..." is shown. After that, while a category transition is pending,
        // "Carregando categoria..." is shown. With loaded and snapshot true but transition false,
        // the second message appears.
        val showFullCatalogLoading = !catalogState.value.loaded || !firstSnapshotReady.value
        val showCategoryLoading = catalogState.value.loaded && firstSnapshotReady.value && !categoryTransitionReady.value

        if (showFullCatalogLoading || showCategoryLoading) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                LoadingState(if (showFullCatalogLoading) "Carregando filmes..." else "Carregando categoria...")
            }
        } else if (movies.isEmpty()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                EmptyState(
                    title = "Nenhum filme",
                    message = "O servidor não retornou filmes para esta seleção.",
                    primaryAction = "Categorias",
                    onPrimaryAction = {
                        showSeriesCategoriesPanel(sidePanel)
                    },
                )
            }
        } else {
            // With a panel on the left, the list's start padding drops to 6 dp, because the panel
            // already supplies the outer margin.
            val startPadding = if (sidePanel.value == CatalogSidePanel.NONE) leftPadding else 6.dp
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                state = listState,
                contentPadding = PaddingValues(
                    start = startPadding,
                    top = 14.dp,
                    end = leftPadding,
                    bottom = 14.dp,
                ),
                reverseLayout = false,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are addressed by index without keys. Each row builds a MoviesMovieItem with
                // the shared state and invokes it with this item scope and index.
                items(movies.size) { index ->
                    MoviesMovieItem(
                        movies,
                        returnItemId,
                        moviesFocus,
                        focusedItem,
                        savedListIndex,
                        listState,
                        savedListOffset,
                        restoreAfterDetail,
                        navController,
                        listFocused,
                        sidePanel,
                    )(this, index)
                }
            }
        }
    }
}

// Movies screen pieces: the category column, the letter panel, the items list
// and the handlers of the parental PIN dialog.

// Category column: header, the "Todos" entry and one button per category.
@Composable
private fun CategoryColumn(
    listState: LazyListState,
    lockedCategoryIds: Set<String>,
    selectedCategory: MutableState<String?>,
    focusedItemId: MutableState<String?>,
    categories: List<VodCategoryEntity>,
    requester: FocusRequester,
    pendingProtectedCategory: MutableState<String?>,
    sidePanel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    categoryTransitionReady: MutableState<Boolean>,
    pendingScrollTop: MutableState<Boolean>
) {
    LazyColumn(
        state = listState,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        contentPadding = PaddingValues(bottom = 16.dp),
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp)
    ) {
        item { CatalogHeader() }
        item("all") {
            FocusButton(
                "Todos",
                { requestCategory(lockedCategoryIds, pendingProtectedCategory, selectedCategory, sidePanel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop, null) },
                modifier = Modifier.fillMaxWidth(),
                selected = selectedCategory.value == null,
                focusRequester = requester.takeIf { selectedCategory.value == null },
                onFocus = { sidePanel.value = CatalogSidePanel.LETTERS },
                compact = true
            )
        }
        items(categories, key = { it.categoryId }) { category ->
            FocusButton(
                category.name,
                { requestCategory(lockedCategoryIds, pendingProtectedCategory, selectedCategory, sidePanel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop, category.categoryId) },
                modifier = Modifier.fillMaxWidth(),
                selected = selectedCategory.value == category.categoryId,
                onFocus = { sidePanel.value = CatalogSidePanel.CATEGORIES }
            )
        }
    }
}

@Composable
private fun CatalogHeader() {
    Text(
        "Categorias",
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp, start = 2.dp)
    )
}

// Letter panel: picking a letter scrolls the category column to the first match.
@Composable
private fun SidePanelList(
    listState: LazyListState,
    letters: List<String>,
    categories: List<VodCategoryEntity>,
    selectedLetter: MutableState<String?>,
    coroutineScope: CoroutineScope,
    categoryListState: LazyListState,
    initialLetter: String,
    requester: FocusRequester,
    sidePanel: MutableState<CatalogSidePanel>,
    focusCategories: MutableState<Boolean>
) {
    // Clicking a letter stores it, switches the panel to CATEGORIES, sets focusCategories, and
    // scrolls the category list to the first category starting with that letter. "#" matches names
    // starting with a digit. The raw first character is compared, so an accented initial such as
    // "É" does not match "E".
    LazyColumn(
        state = listState,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        contentPadding = PaddingValues(bottom = 12.dp),
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp)
    ) {
        item { LettersHeader() }
        items(letters, key = { it }) { letter ->
            FocusButton(
                letter,
                {
                    selectedLetter.value = letter
                    sidePanel.value = CatalogSidePanel.CATEGORIES
                    focusCategories.value = true
                    coroutineScope.launch {
                        val firstIndex = categories.indexOfFirst { category ->
                            val first = category.name.trim().firstOrNull()?.uppercaseChar() ?: '#'
                            if (letter == "#") first.isDigit() else first == letter.first()
                        } + 1
                        if (firstIndex > 0) categoryListState.animateScrollToItem(firstIndex)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                selected = selectedLetter.value == letter,
                focusRequester = requester.takeIf { letter == initialLetter },
                onFocus = { sidePanel.value = CatalogSidePanel.LETTERS }
            )
        }
    }
}

@Composable
private fun LettersHeader() {
    Text(
        "Letras",
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp, start = 2.dp)
    )
}

@Composable
private fun MovieItemsList(
    items: List<VodItemEntity>,
    serverId: String,
    requester: FocusRequester,
    selectedItem: MutableState<VodItemEntity?>,
    focusedIndex: MutableIntState,
    listState: LazyListState,
    restoredIndex: MutableIntState,
    sidePanel: MutableState<CatalogSidePanel>,
    controller: NavHostController,
    requestPinFor: MutableState<String?>,
    visible: MutableState<Boolean>
) {
    LazyColumn {
        // Rows are keyed by item id, so focus and state follow an item when the list reorders.
        items(items, key = { it.id }) { item ->
            MovieItemContent(item, requester, selectedItem, focusedIndex, restoredIndex, sidePanel)
        }
    }
}

@Composable
private fun MovieItemContent(
    item: VodItemEntity,
    requester: FocusRequester,
    selectedItem: MutableState<VodItemEntity?>,
    focusedIndex: MutableIntState,
    restoredIndex: MutableIntState,
    sidePanel: MutableState<CatalogSidePanel>
) {
    // A click stores the whole item as the selection, and the selected state is compared by id.
    // The requester is passed when focusedIndex equals restoredIndex, and focusing the row sets
    // the panel to CATEGORIES.
    FocusButton(
        item.name,
        { selectedItem.value = item },
        modifier = Modifier.fillMaxWidth(),
        selected = selectedItem.value?.id == item.id,
        focusRequester = requester.takeIf { focusedIndex.intValue == restoredIndex.intValue },
        onFocus = { sidePanel.value = CatalogSidePanel.CATEGORIES }
    )
}

// Dismisses the PIN dialog without unlocking the category.
private fun dismissCategoryPin(requestPinFor: MutableState<String?>) {
    requestPinFor.value = null
}

// Unlocks the pending category for this session and then selects it.
private fun unlockCategory(
    requestPinFor: MutableState<String?>,
    activeProvider: State<ServerProfileEntity?>,
    viewModel: AppViewModel,
    currentProfile: State<UserProfileEntity?>,
    selectedCategory: MutableState<String?>,
    sidePanel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    categoryTransitionReady: MutableState<Boolean>,
    focusedItemId: MutableState<String?>,
    pendingScrollTop: MutableState<Boolean>
) {
    // Does nothing when no category is pending. The unlock is recorded only when a server is
    // active, but the pending value is cleared and the category is selected in both cases.
    val categoryId = requestPinFor.value ?: return
    activeProvider.value?.let {
        viewModel.unlockParentalSession(parentalSessionKey(currentProfile.value?.id, "VOD_CATEGORY", "${it.id}:$categoryId"))
    }
    requestPinFor.value = null
    selectCategory(selectedCategory, sidePanel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop, categoryId)
}

/**
 * Movie detail. It refreshes and loads the item, follows favourites and the saved position, and
 * checks parental protection before showing the detail content. The early returns draw a loading
 * state or the protected placeholder with its PIN dialog in place of the content.
 */
@Composable
fun MovieDetailScreen(
    vm: AppViewModel,
    nav: NavHostController,
    itemId: String,
) {
    // The refresh runs before the read, so the screen shows the refreshed record. Until both
    // finish, item stays null and the loading state is drawn.
    val item by produceState<VodItemEntity?>(null, itemId) {
        vm.container.library.refreshVodDetails(itemId)
        value = vm.container.library.movie(itemId)
    }
    val profile by vm.activeProfile.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val progressState = produceState<PlaybackProgressEntity?>(null, itemId, profile?.id) {
        // The player saves its position only after this screen is back, so each change to the
        // saved positions reads it again.
        vm.continueWatching.collect {
            // Each emission of continueWatching triggers a fresh read of this item's saved
            // position. Without a profile the value is null, and the produceState keys restart the
            // loop when the profile or item changes.
            value = profile?.id?.let { id -> vm.container.database.userDataDao().progress(id, "VOD", itemId) }
        }
    }
    // The composable returns early, after emitting the loading state, while the item is still
    // null.
    val movie = item ?: return LoadingState("Carregando filme...")
    val isFavorite = favorites.any { it.type == "VOD" && it.itemId == movie.id }
    // Parental blocks are stored per server, so the category is scoped by its server id.
    val scopedCategoryId = movie.categoryId?.let { "${movie.serverId}:$it" }
    // Starts as ProtectionCheck() with loaded false, which keeps the loading message up until the
    // check finishes. No profile, no category or no PIN counts as not blocked without querying the
    // library.
    val protection by produceState(ProtectionCheck(), profile?.id, scopedCategoryId) {
        value = if (profile == null || scopedCategoryId == null || !vm.container.pinManager.hasPin()) {
            ProtectionCheck(
                loaded = true,
                blocked = false,
            )
        } else {
            ProtectionCheck(
                loaded = true,
                blocked = vm.container.library.isBlocked(profile!!.id, "VOD_CATEGORY", scopedCategoryId),
            )
        }
    }
    val sessionUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    // A movie without a category counts as unlocked. The key must match the one written in
    // onAuthorized below and by the movie browser.
    val unlocked = scopedCategoryId?.let { parentalSessionKey(profile?.id, "VOD_CATEGORY", it) in sessionUnlocks } ?: true
    // Loading is checked before blocking, so the protected placeholder never shows for a check
    // that has not finished.
    if (!protection.loaded) return LoadingState("Verificando controle parental...")
    if (protection.blocked && !unlocked) {
        Box(
            modifier = Modifier.fillMaxSize().background(AppColors.background),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Conteúdo protegido por PIN",
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // Dismissing the dialog leaves the screen. Authorizing adds the unlock key, and the new
        // sessionUnlocks value recomposes the screen into the detail content.
        ParentalGateDialog(
            visible = true,
            pinManager = vm.container.pinManager,
            title = "Categoria protegida",
            message = "Digite o PIN para abrir este filme.",
            onDismiss = { nav.popBackStack() },
            onAuthorized = {
                scopedCategoryId?.let { vm.unlockParentalSession(parentalSessionKey(profile?.id, "VOD_CATEGORY", it)) }
            },
        )
        return
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(AppColors.background),
    ) {
        movieDetailContent(movie, nav, vm, isFavorite, progressState)
    }
}

/**
 * Result of a parental check. loaded false means the check is still running, and blocked is
 * meaningful only once loaded is true.
 */
private data class ProtectionCheck(
    val loaded: Boolean = false,
    val blocked: Boolean = false,
)

internal data class Rail(
    val title: String,
    val posterShape: Boolean,
    val items: List<Any>,
)

/**
 * Carries what starting playback needs: the stream URL with its request headers, display title and
 * backdrop, the start position in milliseconds, a seek step in seconds, optional next-episode
 * candidates, and the episode type and id.
 */
internal data class PlayerRequest(
    val url: String,
    val title: String,
    val backdrop: String,
    val headers: Map<String, String>,
    val startPositionMs: Long,
    val seekBySeconds: Int,
    val continueNextCandidate: EpisodeEntity?,
    val episodeButtonCandidate: EpisodeEntity?,
    val episodeType: String?,
    val episodeItemId: String?,
)

private fun popBackStackFromMovieDetail(controller: NavHostController) {
    controller.popBackStack()
}

/**
 * Does nothing for a movie without a category. The profile is read from the state at call time, so
 * the key uses whichever profile is active when the PIN is accepted.
 */
private fun unlockParentalSessionFromMovieDetail(scopedCategoryId: String?, model: AppViewModel, state: State<UserProfileEntity?>) {
    if (scopedCategoryId == null) return
    val entity = state.value
    model.unlockParentalSession(parentalSessionKey(entity?.id, "VOD_CATEGORY", scopedCategoryId))
}

@Composable
private fun BoxWithConstraintsScope.movieDetailContent(
    entity: VodItemEntity,
    controller: NavHostController,
    model: AppViewModel,
    highlighted: Boolean,
    state: State<PlaybackProgressEntity?>,
) {
    // Under 650 dp wide the layout is compact (poster stacked above the text). The side-by-side
    // poster is 214 dp wide from 900 dp up and 150 dp below that.
    val compact = maxWidth < 650.dp
    val heroWidth = if (maxWidth >= 900.dp) 214.dp else 150.dp
    // The full-screen backdrop is drawn only when the item has a backdrop URL. The black overlay
    // is drawn in either case.
    entity.backdropUrl?.let { url ->
        AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
    // Dims the backdrop so the details stay readable.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .82f)))

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) 18.dp else 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        FocusButton(text = "← Voltar", onClick = { controller.popBackStack() })
        // Narrow screens stack the poster above the details; wider ones place them side by side.
        if (compact) {
            AsyncImage(
                model = entity.streamIcon,
                contentDescription = entity.name,
                modifier = Modifier
                    .width(162.dp)
                    .aspectRatio(2f / 3f)
                    .align(Alignment.CenterHorizontally),
                contentScale = ContentScale.Fit,
            )
            MovieDetailInformation(model, controller, entity, state.value, highlighted, true)
        } else {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                AsyncImage(entity.streamIcon, entity.name, Modifier.width(heroWidth).aspectRatio(2f / 3f), contentScale = ContentScale.Fit)
                Column(Modifier.weight(1f)) {
                    MovieDetailInformation(model, controller, entity, state.value, highlighted, false)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

// Movie detail block: title, metadata, synopsis, credits and the play and favourite actions.
// Compact layouts stack the actions full-width; otherwise they sit in a horizontally scrolling row.
@Composable
private fun MovieDetailInformation(
    model: AppViewModel,
    controller: NavHostController,
    entity: VodItemEntity,
    progress: PlaybackProgressEntity?,
    isFavorite: Boolean,
    compact: Boolean
) {
    // A saved position counts as resumable only when it is above zero. 125000 ms gives the label
    // "Continuar de 02:05", and no progress or position 0 gives "Assistir".
    val resume = progress?.positionMs?.takeIf { it > 0L }
    val playLabel = resume?.let { "Continuar de ${formatDuration(it)}" } ?: "Assistir"

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(entity.name, color = AppColors.textPrimary, style = if (compact) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineLarge)
        // Joins only the fields that are present, with " · ". With all four null the string is
        // empty and the line is skipped.
        val meta = listOfNotNull(entity.year, entity.genre, entity.rating, entity.duration).joinToString(" · ")
        if (meta.isNotBlank()) Text(meta, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        entity.plot?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = AppColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
        }
        entity.director?.takeIf { it.isNotBlank() }?.let { Text("Direção: $it", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium) }
        entity.cast?.takeIf { it.isNotBlank() }?.let { Text("Elenco: $it", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium) }
        Spacer(Modifier.height(2.dp))

        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Play opens the player route without the restart flag. "Recomeçar", shown only
                // when a resume point exists, passes restart = true.
                FocusButton(playLabel, { controller.navigate(Routes.vodPlayer(entity.id)) }, Modifier.fillMaxWidth())
                if (resume != null) FocusButton("Recomeçar", { controller.navigate(Routes.vodPlayer(entity.id, restart = true)) }, Modifier.fillMaxWidth())
                // The same button favourites or unfavourites through the view model. The label and
                // selected state come from the favourites list, so they update when that flow
                // emits.
                FocusButton(if (isFavorite) "Favoritado" else "Favoritar", { model.toggleFavorite(FavoriteType.VOD, entity.id) }, Modifier.fillMaxWidth(), selected = isFavorite)
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                FocusButton(playLabel, { controller.navigate(Routes.vodPlayer(entity.id)) })
                if (resume != null) FocusButton("Recomeçar", { controller.navigate(Routes.vodPlayer(entity.id, restart = true)) })
                FocusButton(if (isFavorite) "Favoritado" else "Favoritar", { model.toggleFavorite(FavoriteType.VOD, entity.id) }, selected = isFavorite)
            }
        }
    }
}

/**
 * Movie player. It loads the item, runs the same parental check as the detail screen, starts
 * playback once allowed, and shows the player view with a PiP button and any failure message. Back
 * stops playback before leaving.
 */
@Composable
fun VodPlayerScreen(vm: AppViewModel, nav: NavHostController, itemId: String, restart: Boolean = false) {
    KeepScreenOnDuringPlayback()
    val playerController = vm.container.player
    val playerState by playerController.state.collectAsStateWithLifecycle()
    val profile by vm.activeProfile.collectAsStateWithLifecycle()
    // Reads the stored item once per itemId, without refreshing it from the server first.
    val item by produceState<VodItemEntity?>(null, itemId) { value = vm.container.library.movie(itemId) }
    // Category ids are scoped by server, so the same id on two servers is locked separately.
    val scopedCategoryId = item?.categoryId?.let { "${item!!.serverId}:$it" }
    val protectionCheck by produceState(ProtectionCheck(), profile?.id, scopedCategoryId) {
        val currentProfile = profile
        // No profile, no category or no PIN set counts as loaded and not blocked, and no
        // blocked-state lookup is made.
        if (currentProfile == null || scopedCategoryId == null || !vm.container.pinManager.hasPin()) {
            value = ProtectionCheck(loaded = true, blocked = false)
            return@produceState
        }
        value = ProtectionCheck(
            loaded = true,
            blocked = vm.container.library.isBlocked(currentProfile.id, "VOD_CATEGORY", scopedCategoryId)
        )
    }
    val sessionUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    val parentalUnlocked = scopedCategoryId?.let { categoryId ->
        parentalSessionKey(profile?.id, "VOD_CATEGORY", categoryId) in sessionUnlocks
    } ?: true
    // Playback needs a loaded item and a finished check, and the category must be either not
    // blocked or unlocked for this session.
    val canPlay = item != null && protectionCheck.loaded && (!protectionCheck.blocked || parentalUnlocked)

    // Keyed by canPlay, so playback starts when the PIN is accepted or the check completes. The
    // restart flag is inverted and passed as playVod's second argument. Recompositions with the
    // same keys do not start it again.
    LaunchedEffect(itemId, restart, canPlay) { if (canPlay) playerController.playVod(itemId, !restart) }
    DisposableEffect(Unit) { VodPlayerDisposable(playerController) }
    // Always enabled: it stops playback on the shared controller, then pops the route.
    BackHandler { exitVodPlayer(playerController, nav) }

    when {
        // The order matters: loading comes before the protection test, so a check that has not
        // finished never shows the PIN dialog.
        item == null || !protectionCheck.loaded -> LoadingState("Carregando filme...")
        protectionCheck.blocked && !parentalUnlocked -> {
            Box(Modifier.fillMaxSize().background(AppColors.background), contentAlignment = Alignment.Center) {
                Text("Conteúdo protegido por PIN", color = AppColors.textSecondary, style = MaterialTheme.typography.headlineSmall)
            }
            ParentalGateDialog(
                true,
                vm.container.pinManager,
                "Categoria protegida",
                "Digite o PIN para assistir a este filme.",
                { popVodBack(nav) },
                { unlockVodCategory(scopedCategoryId, vm, profile) }
            )
        }
        else -> {
            // In PiP mode only the video is drawn. The PiP button and the error overlay are
            // hidden.
            val isMobileInPip = rememberMobilePipMode()
            Box(
                Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.TopStart
            ) {
                MobileRemotePlayerView(playerController.player, isMobileInPip, Modifier.fillMaxSize())
                if (!isMobileInPip) MobilePipButton(Modifier.align(Alignment.TopEnd))
                // The failure message from the controller's status is drawn over the video until
                // the status changes.
                if (!isMobileInPip && playerState.status is PlayerStatus.Failed) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            (playerState.status as PlayerStatus.Failed).message,
                            color = AppColors.error,
                            style = MaterialTheme.typography.headlineMedium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stops playback before popping, so the controller is no longer playing once the previous screen
 * is back.
 */
private fun exitVodPlayer(playerController: SmartPlayerController, controller: NavHostController) {
    playerController.stopPlayback()
    controller.popBackStack()
}

private fun popVodBack(controller: NavHostController) {
    controller.popBackStack()
}

private fun unlockVodCategory(
    scopedCategoryId: String?,
    model: AppViewModel,
    profile: UserProfileEntity?
) {
    if (scopedCategoryId != null) {
        // Uses the same server-scoped key format as the detail and browser screens, so one PIN
        // entry unlocks the category on all of them for the session.
        model.unlockParentalSession(parentalSessionKey(profile?.id, "VOD_CATEGORY", scopedCategoryId))
    }
}

/**
 * Series browser. It uses the same filtering, flags and effects as MoviesScreen, but keeps the
 * State objects themselves, uses SERIES_CATEGORY keys and hands the layout, with all the state
 * holders, to seriesScreenContent. The PIN dialog at the end confirms a pending protected category
 * through confirmPendingCategoryUnlock.
 */
@Composable
fun SeriesScreen(vm: AppViewModel, nav: NavHostController) {
    val server = vm.activeServer.collectAsStateWithLifecycle()
    val profile = vm.activeProfile.collectAsStateWithLifecycle()
    val technical = vm.technical.collectAsStateWithLifecycle()
    val catalog = vm.seriesCatalog.collectAsStateWithLifecycle()
    val allCategories = vm.seriesCategories.collectAsStateWithLifecycle()
    val blockedRaw = vm.blockedSeriesCategories.collectAsStateWithLifecycle()
    val parentalUnlocks = vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    val pendingCategory = remember { mutableStateOf<String?>(null) }
    val serverId = server.value?.id

    // Blocked keys are stored as "<serverId>:<categoryId>"; blocking only applies while a PIN is set
    val blocked = remember(blockedRaw.value, serverId) {
        // Without a PIN or an active server, nothing is treated as blocked. Otherwise the
        // "serverId:" prefix is removed from each key of that server.
        if (!vm.container.pinManager.hasPin() || serverId == null) emptySet() else {
            val prefix = "$serverId:"
            blockedRaw.value.mapNotNull { key -> key.takeIf { it.startsWith(prefix) }?.removePrefix(prefix) }.toSet()
        }
    }
    // Blocked categories that have not been unlocked in the current parental session
    val lockedParental = remember(blockedRaw.value, serverId, profile.value?.id, parentalUnlocks.value) {
        if (!vm.container.pinManager.hasPin() || serverId == null) emptySet() else {
            val prefix = "$serverId:"
            // takeUnless drops a category whose full key, prefix included, has a session unlock.
            // The remaining ids are the ones that still ask for the PIN.
            blockedRaw.value.mapNotNull { key ->
                key.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)
                    ?.takeUnless { parentalSessionKey(profile.value?.id, "SERIES_CATEGORY", key) in parentalUnlocks.value }
            }.toSet()
        }
    }

    // Uses the same rules as the movie categories: catch-all names are removed, categories without
    // a loaded series are removed, blocked ones are hidden when the setting is on, and the rest
    // are sorted by lower-cased name. Session unlocks do not bring a hidden category back.
    val cats = remember(allCategories.value, catalog.value.items, blocked, technical.value.hideBlockedContent) {
        allCategories.value
            .filterNot { isSyntheticAllName(it.name) }
            .filter { category -> catalog.value.items.any { it.categoryId == category.categoryId } }
            .filter { !(technical.value.hideBlockedContent && it.categoryId in blocked) }
            .sortedBy { it.name.lowercase() }
    }
    // Keyed by server id, so a server switch clears the selection, the focused id, the saved
    // position, the restore request and the snapshot gate.
    val selectedCategory = rememberSaveable(server.value?.id) { mutableStateOf<String?>(null) }
    val selectedPanel = remember { mutableStateOf(CatalogSidePanel.NONE) }
    val selectedItemId = rememberSaveable(server.value?.id) { mutableStateOf<String?>(null) }
    val savedListIndex = rememberSaveable(server.value?.id) { mutableIntStateOf(0) }
    val savedListOffset = rememberSaveable(server.value?.id) { mutableIntStateOf(0) }
    val restoreAfterDetail = rememberSaveable(server.value?.id) { mutableStateOf(false) }
    val pendingListFocus = remember { mutableStateOf(false) }
    val pendingScrollTop = remember { mutableStateOf(false) }
    val firstSnapshotReady = rememberSaveable(server.value?.id) { mutableStateOf(false) }
    val categoryTransitionReady = remember { mutableStateOf(true) }
    val sideCategoryFocus = remember { FocusRequester() }
    val sideLetterFocus = remember { FocusRequester() }
    val sideContentFocus = remember { FocusRequester() }
    val topNavFocus = remember { FocusRequester() }
    val listHasFocus = remember { mutableStateOf(false) }
    val contentListState = rememberLazyListState()
    val sideCategoryListState = rememberLazyListState()
    val sideLetterListState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    val categoryId = selectedCategory.value
    val manualHidden = technical.value.hideBlockedContent
    // With no category, blocked categories' series are removed only when hiding is on, and series
    // without a category stay. A selected blocked category with hiding on gives an empty list.
    // Otherwise only that category's series remain. The result is sorted by lower-cased name.
    val visible = remember(catalog.value.items, categoryId, blocked, manualHidden) {
        catalog.value.items
            .let { if (categoryId == null) it.filter { item -> !manualHidden || item.categoryId == null || item.categoryId !in blocked } else if (manualHidden && categoryId in blocked) emptyList() else it.filter { item -> item.categoryId == categoryId } }
            .sortedBy { it.name.lowercase() }
    }
    // "#" sorts after all letters
    val letters = remember(visible) {
        visible.map { catalogIndexLetter(it.name) }.distinct().sortedWith(compareBy({ it == "#" }, { it }))
    }

    val focusedItemId = selectedItemId.value
    // Keeps the focused item if it is still visible, otherwise falls back to the first one
    val returnItemId = remember(visible, focusedItemId) { if (focusedItemId != null && visible.any { it.id == focusedItemId }) focusedItemId else visible.firstOrNull()?.id }
    // Gives the letter of the return item, or the first letter when the list is empty or the id is
    // missing. The letter panel highlights it and scrolls to it.
    val currentLetterName = remember(visible, returnItemId, letters) { visible.firstOrNull { it.id == returnItemId }?.let { catalogIndexLetter(it.name) } ?: letters.firstOrNull() }
    // Same 180 ms gate as the movie screen. A size change during the wait restarts the delay, and
    // a not-loaded catalog closes the gate again.
    LaunchedEffect(catalog.value.loaded, catalog.value.serverId, catalog.value.items.size, allCategories.value.size) {
        if (!catalog.value.loaded) {
            firstSnapshotReady.value = false
        } else if (!firstSnapshotReady.value) {
            delay(180)
            firstSnapshotReady.value = true
        }
    }
    // Returns at once unless a category change is pending after the first snapshot. Otherwise it
    // waits a frame and 90 ms before releasing the pending focus and scroll effects.
    LaunchedEffect(selectedCategory.value, catalog.value.loaded, firstSnapshotReady.value, visible.size, categoryTransitionReady.value) {
        if (!catalog.value.loaded || !firstSnapshotReady.value || categoryTransitionReady.value) return@LaunchedEffect
        withFrameNanos { }
        delay(90)
        categoryTransitionReady.value = true
    }
    LaunchedEffect(selectedPanel.value, selectedCategory.value, currentLetterName, cats, letters) {
        when (selectedPanel.value) {
            CatalogSidePanel.CATEGORIES -> {
                // Item 0 of the side list is the "all" entry, so categories start at index 1
                val index = selectedCategory.value?.let { selected -> cats.indexOfFirst { it.categoryId == selected } + 2 } ?: 1
                runCatching {
                    if (selectedCategory.value != null) sideCategoryListState.scrollToItem(index)
                    else sideCategoryListState.scrollToItem(1)
                }
                withFrameNanos { }
                runCatching { sideCategoryFocus.requestFocus() }
            }
            CatalogSidePanel.LETTERS -> {
                // The + 1 skips the header row. A letter that is not found scrolls to item 1, the
                // first letter.
                val index = letters.indexOf(currentLetterName).takeIf { it >= 0 }?.plus(1) ?: 1
                if (letters.isNotEmpty()) runCatching { sideLetterListState.scrollToItem(index) }
                withFrameNanos { }
                runCatching { sideLetterFocus.requestFocus() }
            }
            CatalogSidePanel.NONE -> Unit
        }
    }

    // The guards are checked in order: a panel is open or there is no request, no item to focus,
    // list not ready. The flag is cleared only after a request is actually attempted.
    LaunchedEffect(selectedPanel.value, pendingListFocus.value, returnItemId, firstSnapshotReady.value, categoryTransitionReady.value) {
        if (selectedPanel.value != CatalogSidePanel.NONE || !pendingListFocus.value) return@LaunchedEffect
        if (returnItemId == null) return@LaunchedEffect
        if (!firstSnapshotReady.value || !categoryTransitionReady.value) return@LaunchedEffect
        withFrameNanos { }
        runCatching { sideContentFocus.requestFocus() }
        pendingListFocus.value = false
    }

    // Stays pending while the list is empty or not ready, and scrolls to the first series once
    // both hold.
    LaunchedEffect(visible.size, pendingScrollTop.value, firstSnapshotReady.value, categoryTransitionReady.value) {
        if (!pendingScrollTop.value || visible.isEmpty()) return@LaunchedEffect
        if (!firstSnapshotReady.value || !categoryTransitionReady.value) return@LaunchedEffect
        contentListState.scrollToItem(0)
        pendingScrollTop.value = false
    }

    // Restores the list position and focus after returning from the detail screen
    LaunchedEffect(catalog.value.loaded, restoreAfterDetail.value, returnItemId) {
        if (!catalog.value.loaded || !restoreAfterDetail.value || returnItemId == null || visible.isEmpty()) return@LaunchedEffect
        // Clamps the saved index into the current list (saved 30 with 12 series gives 11) and
        // treats a negative offset as 0 before scrolling, then focuses the return item.
        val savedIndex = savedListIndex.value.coerceIn(0, visible.lastIndex)
        val savedOffset = savedListOffset.value.coerceAtLeast(0)
        contentListState.scrollToItem(savedIndex, savedOffset)
        withFrameNanos { }
        runCatching { sideContentFocus.requestFocus() }
        listHasFocus.value = true
        restoreAfterDetail.value = false
    }
    // Same back order as the movie screen: close the panel and queue list focus, then move focus
    // from the list to the top bar. The handler is disabled when neither applies.
    BackHandler(enabled = selectedPanel.value != CatalogSidePanel.NONE || listHasFocus.value) {
        if (selectedPanel.value != CatalogSidePanel.NONE) {
            selectedPanel.value = CatalogSidePanel.NONE
            pendingListFocus.value = true
        } else if (listHasFocus.value) {
            listHasFocus.value = false
            runCatching { topNavFocus.requestFocus() }
        } else {
            nav.popBackStack()
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MainNav(nav, "series", topNavFocus) { listHasFocus.value = false }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FocusButton(
                "Categorias",
                {
                    selectedPanel.value = if (selectedPanel.value == CatalogSidePanel.CATEGORIES) CatalogSidePanel.NONE else CatalogSidePanel.CATEGORIES
                },
                selected = selectedPanel.value == CatalogSidePanel.CATEGORIES,
            )
            FocusButton(
                "A-Z",
                {
                    selectedPanel.value = if (selectedPanel.value == CatalogSidePanel.LETTERS) CatalogSidePanel.NONE else CatalogSidePanel.LETTERS
                },
                selected = selectedPanel.value == CatalogSidePanel.LETTERS,
            )
        }

        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The BoxWithConstraints scope is passed as the last argument, because
            // seriesScreenContent is not an extension and reads maxWidth from it.
            seriesScreenContent(
                visible, contentListState, returnItemId, selectedItemId, savedListIndex, savedListOffset,
                restoreAfterDetail, nav, selectedPanel, sideCategoryListState, lockedParental, selectedCategory, cats,
                sideCategoryFocus, pendingCategory, pendingListFocus, categoryTransitionReady, pendingScrollTop,
                sideLetterListState, letters, scope, currentLetterName, sideLetterFocus, catalog, firstSnapshotReady,
                sideContentFocus, listHasFocus, this,
            )
        }
    }

    // Visible while a protected category is pending. Dismissing clears it, and authorizing unlocks
    // and selects it through confirmPendingCategoryUnlock.
    ParentalGateDialog(
        visible = pendingCategory.value != null,
        pinManager = vm.container.pinManager,
        title = "Categoria protegida",
        message = "Digite o PIN para abrir esta categoria de s\u00e9ries.",
        onDismiss = { pendingCategory.value = null },
        onAuthorized = {
            confirmPendingCategoryUnlock(
                pendingCategory, server, vm, profile, selectedCategory, selectedPanel, pendingListFocus,
                categoryTransitionReady, selectedItemId, pendingScrollTop,
            )
        },
    )
}

private fun readCategoryValue(state: MutableState<String?>): String? = state.value

internal fun newCategoryState(): MutableState<String?> = mutableStateOf<String?>(null)

private fun readSelectedCategory(state: MutableState<String?>): String? = state.value

private fun readPanel(state: MutableState<CatalogSidePanel>): CatalogSidePanel = state.value

internal fun newFocusedItemIdState(): MutableState<String?> = mutableStateOf<String?>(null)

private fun readSeriesFocusedItemId(state: MutableState<String?>): String? = state.value

internal fun newIndexState(): MutableIntState = mutableIntStateOf(0)

private fun readIndex(state: MutableIntState): Int = state.intValue

internal fun newFocusIndexState(): MutableIntState = mutableIntStateOf(0)

private fun readFocusIndex(state: MutableIntState): Int = state.intValue

internal fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun seriesScreenReadFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun seriesScreenSetFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPendingListFocus(state: MutableState<Boolean>): Boolean = state.value

private fun seriesScreenSetPendingListFocus(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSeriesPendingScrollTop(state: MutableState<Boolean>): Boolean = state.value

private fun setSeriesPendingScrollTop(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun newBooleanState(): MutableState<Boolean> = mutableStateOf(false)

private fun readSeriesFirstSnapshotReady(state: MutableState<Boolean>): Boolean = state.value

private fun setSeriesFirstSnapshotReady(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSeriesCategoryTransitionReady(state: MutableState<Boolean>): Boolean = state.value

private fun setSeriesCategoryTransitionReady(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSeriesListFocused(state: MutableState<Boolean>): Boolean = state.value

internal fun setSeriesListFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Closes the panel and queues list focus, which the screen's focus effect carries out once the
 * list is ready.
 */
internal fun seriesScreenReturnToList(
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>
) {
    setActiveSidePanel(panel, CatalogSidePanel.NONE)
    seriesScreenSetPendingListFocus(pendingListFocus, true)
}

private fun seriesScreenSelectCategory(
    selectedCategory: MutableState<String?>,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    categoryTransitionReady: MutableState<Boolean>,
    focusedItemId: MutableState<String?>,
    pendingScrollTop: MutableState<Boolean>,
    category: String?
) {
    // Reselecting the current category only closes the panel and refocuses the list, leaving the
    // focused item and the transition flag untouched.
    if (readSelectedCategory(selectedCategory) == category) {
        seriesScreenReturnToList(panel, pendingListFocus)
        return
    }
    // The transition flag is cleared before the selection changes, so the loading state and the
    // waiting effects apply to the new category's list.
    setSeriesCategoryTransitionReady(categoryTransitionReady, false)
    selectedCategory.value = category
    // The focused item may belong to the previous category's list, so it is cleared and a scroll
    // to the top is marked pending for the new list.
    focusedItemId.value = null
    setSeriesPendingScrollTop(pendingScrollTop, true)
    seriesScreenReturnToList(panel, pendingListFocus)
}

// Categories in the given set are held as pending instead of being selected directly.
internal fun seriesScreenRequestCategory(
    lockedCategoryIds: Set<String>,
    pendingProtectedCategory: MutableState<String?>,
    selectedCategory: MutableState<String?>,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    categoryTransitionReady: MutableState<Boolean>,
    focusedItemId: MutableState<String?>,
    pendingScrollTop: MutableState<Boolean>,
    category: String?
) {
    // A null category is never held pending; it goes to seriesScreenSelectCategory, which stores null as the
    // selection.
    if (category != null && category in lockedCategoryIds) {
        pendingProtectedCategory.value = category
    } else {
        seriesScreenSelectCategory(selectedCategory, panel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop, category)
    }
}

/**
 * Finds the first series whose index letter equals the given letter, focuses it and scrolls there.
 * The panel closes only after the scroll finishes. With no match, or a null letter, nothing
 * changes and the panel stays open.
 */
internal fun seriesScreenJumpToLetter(
    filteredSeries: List<SeriesItemEntity>,
    scope: CoroutineScope,
    focusedItemId: MutableState<String?>,
    listState: LazyListState,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    letter: String?
) {
    val targetIndex = filteredSeries.indexOfFirst { catalogIndexLetter(it.name) == letter }
    if (targetIndex >= 0) {
        focusedItemId.value = filteredSeries[targetIndex].id
        scope.launch {
            listState.scrollToItem(targetIndex)
            seriesScreenReturnToList(panel, pendingListFocus)
        }
    }
}

/**
 * The back order is categories to letters, then letters to the list, then leaving the screen. The
 * list flag is cleared only on that last step.
 */
internal fun handleBack(
    navController: NavHostController,
    panel: MutableState<CatalogSidePanel>,
    pendingListFocus: MutableState<Boolean>,
    listFocused: MutableState<Boolean>,
    backFocusRequester: FocusRequester
) {
    when (readPanel(panel)) {
        CatalogSidePanel.NONE -> {
            // The list-focused flag is cleared before the back stack is popped.
            setSeriesListFocused(listFocused, false)
            navController.popBackStack()
        }
        CatalogSidePanel.CATEGORIES -> setActiveSidePanel(panel, CatalogSidePanel.LETTERS)
        CatalogSidePanel.LETTERS -> seriesScreenReturnToList(panel, pendingListFocus)
    }
}

internal fun clearSeriesListFocused(listFocused: MutableState<Boolean>) {
    setSeriesListFocused(listFocused, false)
}

/**
 * Pressing the button of the open panel closes it, and pressing the other button switches panels.
 */
internal fun seriesScreenToggleCategoriesPanel(panel: MutableState<CatalogSidePanel>) {
    setActiveSidePanel(panel, if (readPanel(panel) == CatalogSidePanel.CATEGORIES) CatalogSidePanel.NONE else CatalogSidePanel.CATEGORIES)
}

internal fun seriesScreenToggleLettersPanel(panel: MutableState<CatalogSidePanel>) {
    setActiveSidePanel(panel, if (readPanel(panel) == CatalogSidePanel.LETTERS) CatalogSidePanel.NONE else CatalogSidePanel.LETTERS)
}

// Content of the series screen's width-constrained box: the side panel, the
// loading and empty states, and the series list.
@Composable
fun seriesScreenContent(
    seriesList: List<SeriesItemEntity>,
    seriesListState: androidx.compose.foundation.lazy.LazyListState,
    returnItemId: String?,
    focusedItemId: androidx.compose.runtime.MutableState<String?>,
    savedListIndex: androidx.compose.runtime.MutableIntState,
    savedListOffset: androidx.compose.runtime.MutableIntState,
    restoreAfterDetail: androidx.compose.runtime.MutableState<Boolean>,
    navController: NavHostController,
    sidePanel: androidx.compose.runtime.MutableState<CatalogSidePanel>,
    categoryListState: androidx.compose.foundation.lazy.LazyListState,
    lockedCategoryIds: Set<String>,
    selectedCategory: androidx.compose.runtime.MutableState<String?>,
    categories: List<SeriesCategoryEntity>,
    categoryFocus: FocusRequester,
    pendingProtectedCategory: androidx.compose.runtime.MutableState<String?>,
    pendingListFocus: androidx.compose.runtime.MutableState<Boolean>,
    categoryTransitionReady: androidx.compose.runtime.MutableState<Boolean>,
    pendingScrollTop: androidx.compose.runtime.MutableState<Boolean>,
    lettersListState: androidx.compose.foundation.lazy.LazyListState,
    letters: List<String>,
    scope: CoroutineScope,
    selectedLetter: String?,
    lettersFocus: FocusRequester,
    seriesState: State<CatalogUiState<SeriesItemEntity>>,
    firstSnapshotReady: androidx.compose.runtime.MutableState<Boolean>,
    seriesFocus: FocusRequester,
    listFocused: androidx.compose.runtime.MutableState<Boolean>,
    boxScope: androidx.compose.foundation.layout.BoxWithConstraintsScope
) {
    // The same breakpoints as the movie layout: under 900 dp the side padding is 22 dp and the
    // letters panel 88 dp, otherwise 28 dp and 104 dp. The category panel is 88 % of the width
    // below 600 dp, 240 dp below 900 dp, and 292 dp beyond.
    val sidePad = if (boxScope.maxWidth < 900.dp) 22.dp else 28.dp
    val lettersW = if (boxScope.maxWidth < 900.dp) 88.dp else 104.dp
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val maxCatW = boxScope.maxWidth
        val catW = when {
            maxCatW < 600.dp -> maxCatW * 0.88f
            maxCatW < 900.dp -> 240.dp
            else -> 292.dp
        }

        if (sidePanel.value == CatalogSidePanel.CATEGORIES) {
            Surface(
                modifier = Modifier
                    .width(catW)
                    .fillMaxHeight()
                    .padding(start = sidePad, top = 12.dp, end = 10.dp, bottom = 12.dp),
                color = AppColors.surfaceAlt
            ) {
                seriesScreenCategoryList(
                    categoryListState, lockedCategoryIds, selectedCategory, focusedItemId, categories, categoryFocus, pendingProtectedCategory, sidePanel, pendingListFocus, categoryTransitionReady, pendingScrollTop,
                )
            }
        } else if (sidePanel.value == CatalogSidePanel.LETTERS) {
            Surface(
                modifier = Modifier
                    .width(lettersW)
                    .fillMaxHeight()
                    .padding(start = sidePad, top = 12.dp, end = 8.dp, bottom = 12.dp),
                color = AppColors.surfaceAlt
            ) {
                LazyColumn(Modifier.fillMaxSize().padding(8.dp), lettersListState, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The header comes from a shared singleton lambda. Each letter row builds a
                    // LetterItemContent and invokes it with this item scope and index.
                    item(content = ComposableSingletonsCatalogScreens.seriesLettersHeader)
                    items(letters.size) { index ->
                        LetterItemContent(letters, seriesList, focusedItemId, scope, seriesListState, selectedLetter, lettersFocus, sidePanel, pendingListFocus)(this, index)
                    }
                }
            }
        }

        // The branches are tried in order: catalog or snapshot not ready, then a pending category
        // transition, then an empty list, then the list. With loaded true, snapshot true and
        // transition false, "Carregando categoria..." is shown.
        val seriesLoaded = seriesState.value.loaded && firstSnapshotReady.value
        when {
            !seriesLoaded -> Box(Modifier.weight(1f).fillMaxHeight()) { LoadingState("Carregando séries...") }
            !categoryTransitionReady.value -> Box(Modifier.weight(1f).fillMaxHeight()) { LoadingState("Carregando categoria...") }
            seriesList.isEmpty() -> Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                EmptyState("Nenhuma série", "O servidor não retornou séries para esta seleção.", "Categorias") {
                    // The empty state's action opens the categories panel, so the user can leave a
                    // category that returned nothing.
                    showSeriesCategoriesPanel(sidePanel)
                }
            }
            else -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                state = seriesListState,
                contentPadding = PaddingValues(
                    start = if (sidePanel.value == CatalogSidePanel.NONE) sidePad else 6.dp,
                    top = 14.dp,
                    end = sidePad,
                    bottom = 14.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by series id through the index, so focus stays with the same
                // series when the list changes order.
                items(seriesList.size, key = { seriesList[it].id }) { index ->
                    SeriesItemContent(seriesList, returnItemId, seriesFocus, focusedItemId, savedListIndex, seriesListState, savedListOffset, restoreAfterDetail, navController, listFocused, sidePanel)(this, index)
                }
            }
        }
    }
}

// Series screen panels (categories, letters, items) with their item builders and handlers.

@Composable
private fun seriesScreenCategoryList(listState: LazyListState, lockedCategoryIds: Set<String>, selectedCategory: MutableState<String?>, focusedItemId: MutableState<String?>, categories: List<SeriesCategoryEntity>, requester: FocusRequester, pendingProtectedCategory: MutableState<String?>, sidePanel: MutableState<CatalogSidePanel>, pendingListFocus: MutableState<Boolean>, categoryTransitionReady: MutableState<Boolean>, pendingScrollTop: MutableState<Boolean>) {
    LazyColumn(Modifier.fillMaxSize().padding(10.dp), listState, contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        item { seriesScreenCategoryHeader() }
        item(key = "all") {
            // "Todos" is selected and takes the focus while no category is chosen
            val noCategory = selectedCategory.value == null
            FocusButton("Todos", { seriesScreenRequestCategory(lockedCategoryIds, pendingProtectedCategory, selectedCategory, sidePanel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop, null) }, Modifier.fillMaxWidth(), selected = noCategory, focusRequester = if (noCategory) requester else null, onFocus = { sidePanel.setCatalogPanel(CatalogSidePanel.LETTERS) }, flattenChips = true)
        }
        items(categories, key = { it.categoryId }) { category ->
            val isSelected = selectedCategory.value == category.categoryId
            FocusButton(category.name, { seriesScreenRequestCategory(lockedCategoryIds, pendingProtectedCategory, selectedCategory, sidePanel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop, category.categoryId) }, Modifier.fillMaxWidth(), selected = isSelected, focusRequester = if (isSelected) requester else null, flattenChips = true)
        }
    }
}

/**
 * Clicking a letter clears followRestoredFocus, strips dots from the label and looks for the first
 * name starting with that letter (ignoring case), or with a digit for "#". With a match it closes
 * the panel, requests focus and then scrolls to that index. With no match nothing else changes.
 * Names are compared as given, so "Élite" does not match "E".
 */
@Composable
private fun seriesScreenLetterList(listState: LazyListState, letters: List<String>, seriesNames: List<String>, sidePanel: MutableState<CatalogSidePanel>, scope: CoroutineScope, itemListState: LazyListState, selectedLetter: String, requester: FocusRequester, followRestoredFocus: MutableState<Boolean>, lastRemoteAction: MutableState<Long>) {
    LazyColumn(Modifier.fillMaxSize().padding(8.dp), listState, contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        item { seriesScreenLetterHeader() }
        items(letters, key = { passThroughSeriesKey(it) }) { letter ->
            FocusButton(letter, {
                scope.launch {
                    followRestoredFocus.value = false
                    val letterValue = letter.replace(".", "")
                    val target = if (letterValue == "#") seriesNames.indexOfFirst { it.firstOrNull()?.isDigit() == true } else seriesNames.indexOfFirst { it.startsWith(letterValue, ignoreCase = true) }
                    if (target >= 0) {
                        sidePanel.setCatalogPanel(CatalogSidePanel.NONE)
                        requester.requestFocus()
                        itemListState.scrollToItem(target)
                    }
                }
            }, Modifier.fillMaxWidth(), selected = selectedLetter == letter, flattenChips = true)
        }
    }
}

/**
 * Each row is keyed by series id, and the restored series carries the requester. A click clears
 * followRestoredFocus, raises showHelperPopup and opens the series detail. While
 * followRestoredFocus is false, focusing a row stores its id and increments detailFocusSignal,
 * which tells observers the selection moved. The selected id is kept as Any? and compared only
 * when it is a String.
 */
@Composable
private fun seriesScreenItemList(listState: LazyListState, seriesItems: List<SeriesItemEntity>, restoredSeriesId: String, requester: FocusRequester, selectedSeriesId: MutableState<Any?>, detailFocusSignal: MutableIntState, detailListState: LazyListState, detailScrollIndex: MutableIntState, followRestoredFocus: MutableState<Boolean>, controller: NavHostController, creditsPanelVisible: MutableState<Boolean>, showHelperPopup: MutableState<Boolean>) {
    LazyColumn(Modifier.fillMaxSize().padding(8.dp), listState) {
        items(seriesItems, key = { it.id }) { series ->
            val selectedId = selectedSeriesId.value as? String
            FocusButton(series.name, {
                followRestoredFocus.value = false
                showHelperPopup.value = true
                controller.navigate(Routes.seriesDetail(series.id))
            }, Modifier.fillMaxWidth(), selected = selectedId == series.id, focusRequester = if (restoredSeriesId == series.id) requester else null, onFocus = {
                if (!followRestoredFocus.value) {
                    selectedSeriesId.value = series.id
                    detailFocusSignal.intValue++
                }
            }, flattenChips = true)
        }
    }
}

private fun dismissPendingCategoryUnlock(pendingCategory: MutableState<String?>) { pendingCategory.value = null }

/**
 * Does nothing without a pending id. The unlock is recorded only when a server is active, but the
 * pending value is cleared and the category selected in both cases, in that order.
 */
private fun confirmPendingCategoryUnlock(pendingCategory: MutableState<String?>, serverProfile: State<ServerProfileEntity?>, model: AppViewModel, userProfile: State<UserProfileEntity?>, selectedCategory: MutableState<String?>, sidePanel: MutableState<CatalogSidePanel>, pendingListFocus: MutableState<Boolean>, categoryTransitionReady: MutableState<Boolean>, focusedItemId: MutableState<String?>, pendingScrollTop: MutableState<Boolean>) {
    val categoryId = pendingCategory.value ?: return
    serverProfile.value?.let { profile -> model.unlockParentalSession(parentalSessionKey(userProfile.value?.id, "SERIES_CATEGORY", "${profile.id}:$categoryId")) }
    pendingCategory.value = null
    seriesScreenSelectCategory(selectedCategory, sidePanel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop, categoryId)
}

private fun showSeriesCategoriesPanel(sidePanel: MutableState<CatalogSidePanel>) { sidePanel.setCatalogPanel(CatalogSidePanel.CATEGORIES) }

@Composable
private fun seriesScreenCategoryHeader() { FocusButton("CATEGORIAS", {}, Modifier.fillMaxWidth(), false, flattenChips = true, onFocus = {}) }

@Composable
private fun seriesScreenLetterHeader() { FocusButton("TODAS AS SERIES", {}, Modifier.fillMaxWidth(), false, flattenChips = true, onFocus = {}) }

/**
 * Series detail. It loads the series and refreshes its episodes, runs the parental check, works
 * out which episode to continue, and lists the episodes of one selected season. Everything after
 * the load sits inside series?.let, so the loading message covers the time before the series is
 * found.
 */
@Composable
fun SeriesDetailScreen(vm: AppViewModel, nav: NavHostController, itemId: String) {
    // The series value is set before the episode refresh runs, so the header can appear while the
    // episode list is still updating.
    val series by produceState<SeriesItemEntity?>(null, itemId) {
        value = vm.container.library.seriesItem(itemId)
        vm.container.library.refreshSeriesEpisodes(itemId)
    }
    // remember(itemId) keeps one flow instance across recompositions, so collectAsState does not
    // resubscribe on each frame.
    val episodes by remember(itemId) { vm.container.library.episodes(itemId) }.collectAsState(emptyList())
    series?.let { item ->
        val profile by vm.activeProfile.collectAsStateWithLifecycle()
        val favorites by vm.favorites.collectAsStateWithLifecycle()
        val progress by vm.episodeProgress.collectAsStateWithLifecycle()
        val categoryKey = item.categoryId?.let { "${item.serverId}:$it" }
        val protectionState by produceState(ProtectionCheck(), profile?.id, categoryKey) {
            val currentProfile = profile
            value = if (currentProfile == null || categoryKey == null || !vm.container.pinManager.hasPin()) ProtectionCheck(true, false) else ProtectionCheck(true, vm.container.library.isBlocked(currentProfile.id, "SERIES_CATEGORY", categoryKey))
        }
        val sessionUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
        // A series without a category counts as unlocked. The key matches the ones written by the
        // series browser and the episode player.
        val categoryUnlocked = categoryKey == null || sessionUnlocks.contains(parentalSessionKey(profile?.id, "SERIES_CATEGORY", categoryKey))
        if (!protectionState.loaded) {
            LoadingState("Verificando controle parental...")
            return
        }
        if (protectionState.blocked && !categoryUnlocked) {
            Box(Modifier.fillMaxSize().background(AppColors.background), contentAlignment = Alignment.Center) { Text("Conteúdo protegido por PIN", color = AppColors.textSecondary, style = MaterialTheme.typography.headlineSmall) }
            ParentalGateDialog(true, vm.container.pinManager, "Categoria protegida", "Digite o PIN para abrir esta série.", { nav.popBackStack() }, { categoryKey?.let { vm.unlockParentalSession(parentalSessionKey(profile?.id, "SERIES_CATEGORY", it)) } })
            return
        }
        val isFav = favorites.any { it.type == "SERIES" && it.itemId == item.id }
        // Holds the ids of this series' episodes, used to keep only this series' entries from the
        // shared progress list.
        val selectedProgress = remember(episodes) { episodes.map { it.id }.toSet() }
        val progressByEpisode = remember(progress, selectedProgress) { progress.filter { selectedProgress.contains(it.itemId) }.associateBy { it.itemId } }
        // Takes the first matching entry in the order that episodeProgress emits, not the latest
        // by any field read here.
        val latestProgress = remember(progress, selectedProgress) { progress.firstOrNull { selectedProgress.contains(it.itemId) } }
        // Resume a partly watched episode, or start the one after a completed episode.
        val continueEpisode = remember(episodes, latestProgress) {
            // Say the episodes are [E1, E2, E3]. A saved, unfinished E2 at 300000 ms gives (E2,
            // 300000), and a completed E2 gives (E3, 0). A completed E3 gives null, because there
            // is no next episode. An unfinished entry at 0 ms, or one whose episode is not in the
            // list, also gives null.
            latestProgress?.let { saved ->
                val current = episodes.indexOfFirst { it.id == saved.itemId }
                if (current < 0) null
                else when {
                    !saved.completed && saved.positionMs > 0L -> episodes[current] to saved.positionMs
                    saved.completed -> episodes.getOrNull(current + 1)?.let { it to 0L }
                    else -> null
                }
            }
        }
        // The default season is the continue episode's season, otherwise the lowest season,
        // otherwise 1 when there are no episodes. Keying by the episodes and the continue id
        // resets the choice when either changes.
        var selectedSeason by remember(episodes, continueEpisode?.first?.id) { mutableIntStateOf(continueEpisode?.first?.seasonNumber ?: episodes.minOfOrNull { it.seasonNumber } ?: 1) }
        val seasons = episodes.map { it.seasonNumber }.distinct().sorted()
        val filtered = episodes.filter { it.seasonNumber == selectedSeason }
        Column(Modifier.fillMaxSize().padding(30.dp)) {
            Row(Modifier.fillMaxWidth()) {
                AsyncImage(item.cover, item.name, modifier = Modifier.width(142.dp).aspectRatio(2f / 3f), contentScale = ContentScale.Fit)
                Spacer(Modifier.width(22.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.name, style = MaterialTheme.typography.headlineLarge)
                    Text(listOfNotNull(item.releaseDate, item.genre, item.rating).joinToString(" · "), color = AppColors.textSecondary)
                    item.plot?.let { Text(it, Modifier.padding(top = 8.dp), maxLines = 4) }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Positive progress adds the time, for example "Continuar T1 · E3 ·
                        // 05:00". The next-episode case (position 0) shows only the season and
                        // episode.
                        continueEpisode?.let { (episode, positionMs) -> FocusButton(if (positionMs > 0L) "Continuar T${episode.seasonNumber} · E${episode.episodeNumber} · ${formatDuration(positionMs)}" else "Continuar T${episode.seasonNumber} · E${episode.episodeNumber}", { nav.navigate(Routes.episodePlayer(episode.id)) }) }
                        FocusButton(if (isFav) "Favoritado" else "Favoritar", { vm.toggleFavorite(FavoriteType.SERIES, item.id) }, selected = isFav)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(seasons) { season ->
                    FocusButton("Temporada $season", { selectedSeason = season }, selected = season == selectedSeason)
                }
            }
            Spacer(Modifier.height(10.dp))
            if (filtered.isEmpty()) Text("Nenhum episódio retornado.", color = AppColors.textSecondary) else LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(filtered, key = { it.id }) { episode ->
                    val saved = progressByEpisode[episode.id]
                    // An episode with a saved position above zero shows it, for example "E4 ·
                    // 12:30". Otherwise only "E4" is shown.
                    val label = if (saved != null && saved.positionMs > 0L) "E${episode.episodeNumber} · ${formatDuration(saved.positionMs)}" else "E${episode.episodeNumber}"
                    FocusButton(label, { nav.navigate(Routes.episodePlayer(episode.id)) })
                }
            }
        }
    } ?: LoadingState("Carregando série...")
}

/**
 * Episode player. It loads the episode, its series and the following episode, runs the parental
 * check on the series' category, starts playback once, and polls the position every 500 ms. From
 * the last minute of playback it offers a next-episode prompt, and it can advance to the next
 * episode on its own.
 */
@Composable
fun EpisodePlayerScreen(vm: AppViewModel, nav: NavHostController, itemId: String) {
    KeepScreenOnDuringPlayback()
    val player = vm.container.player
    val state by player.state.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val activeProfile by vm.activeProfile.collectAsStateWithLifecycle()
    val episode by produceState<EpisodeEntity?>(null, itemId) { value = vm.container.library.episode(itemId) }
    // Keyed by the series id, so the series is fetched only after the episode has loaded.
    val series by produceState<SeriesItemEntity?>(null, episode?.seriesId) {
        value = episode?.seriesId?.let { vm.container.library.seriesItem(it) }
    }
    val nextEpisode by produceState<EpisodeEntity?>(null, episode?.seriesId, itemId) {
        val current = episode
        if (current == null) {
            value = null
        } else {
            // Takes the current episode list once, and its order defines which episode is next.
            // The last episode, or one missing from the list, gives null.
            val episodes = vm.container.library.episodes(current.seriesId).first()
            val currentIndex = episodes.indexOfFirst { it.id == itemId }
            value = if (currentIndex >= 0) episodes.getOrNull(currentIndex + 1) else null
        }
    }
    val scopedParentalId = series?.categoryId?.let { "${series!!.serverId}:$it" }
    val protection = produceState(ProtectionCheck(), activeProfile?.id, scopedParentalId) {
        if (activeProfile == null || scopedParentalId == null || !vm.container.pinManager.hasPin()) {
            value = ProtectionCheck(loaded = true, blocked = false)
        } else {
            value = ProtectionCheck(
                loaded = true,
                blocked = vm.container.library.isBlocked(activeProfile!!.id, "SERIES_CATEGORY", scopedParentalId)
            )
        }
    }
    val parentalUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    val isParentalUnlocked = scopedParentalId?.let { parentalUnlocks.contains(parentalSessionKey(activeProfile?.id, "SERIES_CATEGORY", it)) } ?: true
    // Playing also requires the series, because its category drives the parental check.
    val canPlay = episode != null && series != null && protection.value.loaded && (!protection.value.blocked || isParentalUnlocked)
    // All per-episode state is keyed by itemId, so navigating to the next episode starts with
    // fresh flags and positions.
    var started by remember(itemId) { mutableStateOf(false) }
    var advancing by remember(itemId) { mutableStateOf(false) }
    var currentPositionMs by remember(itemId) { mutableLongStateOf(0L) }
    var playerDurationMs by remember(itemId) { mutableLongStateOf(0L) }
    val nextFocusRequester = remember(itemId) { FocusRequester() }

    // Navigates once to the next episode, replacing the current one on the back stack.
    fun advanceToNext() {
        // With no next episode this does nothing. The advancing flag makes sure only the first of
        // the button and the autoplay effect navigates. popUpTo with inclusive removes the current
        // player entry, so Back skips it.
        val next = nextEpisode ?: return
        if (advancing) return
        advancing = true
        nav.navigate(Routes.episodePlayer(next.id)) {
            popUpTo(Routes.episodePlayer(itemId)) { inclusive = true }
        }
    }

    // started keeps a later change of canPlay from starting the same episode twice.
    LaunchedEffect(itemId, canPlay) { if (canPlay && !started) { player.playEpisode(itemId, true); started = true } }
    LaunchedEffect(itemId, started) {
        if (started) {
            // Loops until the effect is cancelled, which happens when the screen leaves or the key
            // changes. It reads the player only while the controller's state reports this episode.
            // A duration of zero or less is stored as 0, which the prompt treats as unknown.
            while (true) {
                if (player.state.value.itemId == itemId) {
                    currentPositionMs = player.player.currentPosition.coerceAtLeast(0L)
                    playerDurationMs = player.player.duration.takeIf { it > 0L } ?: 0L
                }
                delay(500)
            }
        }
    }
    LaunchedEffect(state.status, state.itemId, started, technical.autoplayNextEpisode, nextEpisode?.id) {
        // Advances only when autoplay is on, a next episode exists, and the controller reports
        // Idle for this episode as an episode playback.
        if (started && !advancing && technical.autoplayNextEpisode && nextEpisode != null && state.itemId == itemId && state.playbackType == PlaybackType.EPISODE && state.status is PlayerStatus.Idle) {
            advanceToNext()
        }
    }
    DisposableEffect(itemId) { EpisodePlayerStopEffect(player, itemId) }
    BackHandler {
        // Stops with progress saved only if the controller is still on this episode, then pops the
        // route.
        if (player.state.value.itemId == itemId) player.stopPlayback(saveProgress = true)
        nav.popBackStack()
    }
    if (episode == null || series == null || !protection.value.loaded) {
        LoadingState("Carregando episódio...")
        return
    }
    if (protection.value.blocked && !isParentalUnlocked) {
        Box(modifier = Modifier.fillMaxSize().background(AppColors.background), contentAlignment = Alignment.Center) {
            Text(text = "Conteúdo protegido por PIN", color = AppColors.textSecondary, style = MaterialTheme.typography.headlineSmall)
        }
        ParentalGateDialog(
            true,
            vm.container.pinManager,
            "Categoria protegida",
            "Digite o PIN para assistir a este episódio.",
            { nav.popBackStack() },
            {
                scopedParentalId?.let { scopedId ->
                    vm.unlockParentalSession(parentalSessionKey(activeProfile?.id, "SERIES_CATEGORY", scopedId))
                }
            }
        )
        return
    }
    // Clamped at zero. With a duration of 2,400,000 ms and a position of 2,350,000 ms it is
    // 50,000, so the prompt shows and, with autoplay on, reads "Próximo episódio em 50s".
    val remainingMs = (playerDurationMs - currentPositionMs).coerceAtLeast(0L)
    // The next-episode prompt appears during the last minute of playback.
    val shouldShowNext = !advancing && nextEpisode != null && playerDurationMs > 0L && remainingMs <= 60_000L && state.itemId == itemId
    // Waits 120 ms so the prompt's button is composed before focus is requested. A failed request
    // is dropped.
    LaunchedEffect(shouldShowNext) { if (shouldShowNext) { delay(120); runCatching { nextFocusRequester.requestFocus() } } }
    val mobilePipMode = rememberMobilePipMode()
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        MobileRemotePlayerView(player.player, mobilePipMode, Modifier.fillMaxSize())
        if (!mobilePipMode) MobilePipButton(modifier = Modifier.align(Alignment.TopEnd))
        if (!mobilePipMode && state.status is PlayerStatus.Failed) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text = (state.status as PlayerStatus.Failed).message, color = AppColors.error)
        }
        if (shouldShowNext && !mobilePipMode) {
            Surface(
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 36.dp, bottom = 36.dp).widthIn(min = 330.dp, max = 470.dp),
                shape = MaterialTheme.shapes.large,
                color = AppColors.surface.copy(alpha = 0.78f),
                tonalElevation = 4.dp,
                shadowElevation = 8.dp
            ) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = if (technical.autoplayNextEpisode) "Próximo episódio em ${remainingMs / 1000}s" else "Próximo episódio",
                        color = AppColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Goes through advanceToNext, so a press after autoplay has already started
                    // advancing does nothing.
                    Button(onClick = { advanceToNext() }, modifier = Modifier.focusRequester(nextFocusRequester)) {
                        Text(text = "Assistir próximo")
                    }
                }
            }
        }
    }
}

private fun readEpisodeStarted(state: MutableState<Boolean>): Boolean = state.value

private fun setEpisodeStarted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEpisodeAdvancing(state: MutableState<Boolean>): Boolean = state.value

private fun setEpisodeAdvancing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEpisodePositionMs(state: MutableLongState): Long = state.longValue

private fun readEpisodeDurationMs(state: MutableLongState): Long = state.longValue

// Abre o próximo episódio uma única vez, substituindo o player atual na pilha.
internal fun episodePlayerScreenAdvanceToNext(
    navController: NavHostController,
    nextEpisodeState: State<EpisodeEntity?>,
    advancingState: MutableState<Boolean>,
    currentEpisodeId: String
) {
    // Returns without effect when no next episode is known or an advance is already under way.
    val nextEpisode = nextEpisodeState.readEpisodeEntry() ?: return
    if (readEpisodeAdvancing(advancingState)) return
    setEpisodeAdvancing(advancingState, true)
    navController.navigate(Routes.episodePlayer(nextEpisode.id)) {
        popUpTo(Routes.episodePlayer(currentEpisodeId)) { inclusive = true }
        // launchSingleTop reuses the destination if it is already on top of the back stack instead
        // of pushing a second copy.
        launchSingleTop = true
    }
}

internal fun exitEpisodePlayer(
    playerController: SmartPlayerController,
    episodeId: String,
    navController: NavHostController
) {
    // Stops only if the controller is still playing this episode, then pops the route.
    playerController.stopPlaybackIfItem(episodeId)
    navController.popBackStack()
}

internal fun popEpisodeBack(navController: NavHostController) {
    navController.popBackStack()
}

internal fun unlockEpisodeCategory(
    categoryId: String?,
    model: AppViewModel,
    profileState: State<UserProfileEntity?>
) {
    // A null id does nothing. The profile is read at call time, so the key matches the profile
    // that is active when the PIN is accepted.
    if (categoryId != null) {
        val profile = profileState.readPlayerProfile()
        model.unlockParentalSession(parentalSessionKey(profile?.id, "SERIES_CATEGORY", categoryId))
    }
}

@Composable
internal fun episodePlayerNextEpisodePanel(
    countdownMs: Long,
    nextEpisodeState: State<EpisodeEntity?>,
    advancingState: MutableState<Boolean>,
    navController: NavHostController,
    currentEpisodeId: String,
    nextButtonRequester: FocusRequester,
    settingsState: State<TechnicalSettings>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "A seguir",
            color = AppColors.primary,
            style = MaterialTheme.typography.labelLarge
        )
        Spacer(Modifier.height(5.dp))
        // The `!!` reads require a next episode, so this panel must only be shown when
        // nextEpisodeState holds one. Otherwise it throws.
        val seasonNumber = nextEpisodeState.readEpisodeEntry()!!.seasonNumber
        val episodeNumber = nextEpisodeState.readEpisodeEntry()!!.episodeNumber
        // Builds, for example, "T2 · E5  " followed by the episode title, with two spaces before
        // the title.
        val nextTitle = "T" + seasonNumber + " · E" + episodeNumber + "  " +
            nextEpisodeState.readEpisodeEntry()!!.title
        Text(
            nextTitle,
            color = AppColors.textPrimary,
            maxLines = 2,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(5.dp))
        // With autoplay on, the countdown is formatted as mm:ss, so 45000 ms reads "Reprodução
        // automática em 00:45".
        val statusText = if (settingsState.readTechnicalSettings().autoplayNextEpisode)
            "Reprodução automática em " + formatDuration(countdownMs)
        else
            "Próximo episódio disponível"
        Text(
            statusText,
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(14.dp))
        FocusButton(
            text = "Próximo episódio",
            onClick = {
                episodePlayerScreenAdvanceToNext(navController, nextEpisodeState, advancingState, currentEpisodeId)
            },
            modifier = Modifier.fillMaxWidth(),
            requester = nextButtonRequester
        )
    }
}

/**
 * Truncates to whole seconds and pads minutes and seconds to two digits. Minutes are not carried
 * into hours, so 3,725,000 ms gives "62:05". Expects a non-negative value.
 */
internal fun formatDuration(ms: Long): String {
    val seconds = ms / 1000
    return "%02d:%02d".format(seconds / 60L, seconds % 60L)
}

private fun readMoviesActiveServer(state: State<ServerProfileEntity?>) = state.value

private fun readMoviesActiveProfile(state: State<UserProfileEntity?>) = state.value

private fun readMoviesTechnical(state: State<TechnicalSettings>) = state.value

private fun readMovieCatalogState(state: State<CatalogUiState<VodItemEntity>>) = state.value

private fun readMovieCategories(state: State<List<VodCategoryEntity>>) = state.value

private fun readBlockedVodCategoryIds(state: State<List<String>>) = state.value

private fun readMoviesSessionUnlocks(state: State<Set<String>>) = state.value

private fun setPendingProtectedCategory(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMoviesCategory(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Shared by the movie and series helpers to change the panel, so every panel change in them goes
 * through one setter.
 */
internal fun setActiveSidePanel(state: MutableState<CatalogSidePanel>, panel: CatalogSidePanel) {
    state.value = panel
}

internal fun setFocusedItemId(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setSavedListIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setSavedListOffset(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readMovieDetailItem(state: State<VodItemEntity?>) = state.value

private fun readMovieDetailProfile(state: State<UserProfileEntity?>) = state.value

private fun readMovieDetailFavorites(state: State<List<FavoriteEntity>>) = state.value

private fun readMovieDetailProgress(state: State<PlaybackProgressEntity?>) = state.value

private fun readMovieDetailProtection(state: State<ProtectionCheck>) = state.value

private fun readMovieDetailSessionUnlocks(state: State<Set<String>>) = state.value

private fun readVodPlayerState(state: State<SmartPlayerState>) = state.value

private fun readVodPlayerProfile(state: State<UserProfileEntity?>) = state.value

private fun readVodPlayerItem(state: State<VodItemEntity?>) = state.value

private fun readVodPlayerProtection(state: State<ProtectionCheck>) = state.value

private fun readVodPlayerSessionUnlocks(state: State<Set<String>>) = state.value

/**
 * Registers a dispose callback that pauses the shared player, which keeps the current item, rather
 * than stopping it.
 */
internal fun vodPlayerPauseOnDispose(
    controller: SmartPlayerController,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult = disposableEffectScope.onDispose {
    controller.player.pause()
}

private fun readSeriesActiveServer(state: State<ServerProfileEntity?>) = state.value

private fun readSeriesActiveProfile(state: State<UserProfileEntity?>) = state.value

private fun readSeriesTechnical(state: State<TechnicalSettings>) = state.value

private fun readSeriesCatalogState(state: State<CatalogUiState<SeriesItemEntity>>) = state.value

// Small state readers and writers, key pass-throughs and recomposition wrappers used by the
// movie, series, VOD player and episode player screens declared elsewhere in this file.
private fun State<List<SeriesCategoryEntity>>.readSeriesCategories(): List<SeriesCategoryEntity> = value

private fun State<List<String>>.readSeriesTags(): List<String> = value

private fun State<Set<String>>.readSeriesNames(): Set<String> = value

private fun MutableState<String>.setSeriesFilter(value: String) { this.value = value }

private fun MutableState<String>.setSeriesSearch(value: String) { this.value = value }

/**
 * Used by the series panel code and the empty-state action to set the panel.
 */
internal fun MutableState<CatalogSidePanel>.setCatalogPanel(value: CatalogSidePanel) { this.value = value }

internal fun MutableState<String>.setSeriesCategory(value: String) { this.value = value }

internal fun MutableIntState.setSeriesPage(value: Int) { intValue = value }

internal fun MutableIntState.setSeriesIndex(value: Int) { intValue = value }

private fun State<SeriesItemEntity?>.readSeriesItem(): SeriesItemEntity? = value

private fun State<List<EpisodeEntity>>.readEpisodes(): List<EpisodeEntity> = value

private fun State<UserProfileEntity?>.readUserProfile(): UserProfileEntity? = value

private fun State<List<FavoriteEntity>>.readFavorites(): List<FavoriteEntity> = value

private fun State<List<PlaybackProgressEntity>>.readPlaybackProgress(): List<PlaybackProgressEntity> = value

private fun State<ProtectionCheck>.readProtectionCheck(): ProtectionCheck = value

private fun State<Set<String>>.readPinnedSet(): Set<String> = value

internal fun MutableIntState.setSeasonIndex(value: Int) { intValue = value }

private fun State<SmartPlayerState>.readPlayerState(): SmartPlayerState = value

private fun State<TechnicalSettings>.readTechnicalSettings(): TechnicalSettings = value

private fun State<UserProfileEntity?>.readPlayerProfile(): UserProfileEntity? = value

private fun State<EpisodeEntity?>.readPlayingEpisode(): EpisodeEntity? = value

private fun State<SeriesItemEntity?>.readPlayerSeries(): SeriesItemEntity? = value

private fun State<EpisodeEntity?>.readEpisodeEntry(): EpisodeEntity? = value

private fun State<ProtectionCheck>.readProtection(): ProtectionCheck = value

private fun State<Set<String>>.readBlockedSet(): Set<String> = value

private fun MutableLongState.setPlaybackPosition(value: Long) { longValue = value }

private fun MutableLongState.setPlaybackDuration(value: Long) { longValue = value }

/**
 * Stops with progress saved only while the controller still holds this item. Disposing an old
 * screen therefore does not stop a different item the controller has since switched to.
 */
internal fun episodePlayerDisposeEffect(controller: SmartPlayerController, itemId: String, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose {
        controller.stopPlaybackIfItem(itemId, saveProgress = true)
    }

/**
 * These show, reshow and restore entry points pass their arguments straight on to the matching
 * screen composable, without adding state.
 */
@Composable
internal fun showEpisodePlayer(model: AppViewModel, controller: NavHostController, itemId: String) {
    EpisodePlayerScreen(model, controller, itemId)
}

@Composable
internal fun reshowEpisodePlayer(model: AppViewModel, controller: NavHostController, itemId: String) {
    EpisodePlayerScreen(model, controller, itemId)
}

@Composable
internal fun restoreEpisodePlayer(model: AppViewModel, controller: NavHostController, itemId: String) {
    EpisodePlayerScreen(model, controller, itemId)
}

@Composable
internal fun showMovieDetailInformation(
    model: AppViewModel,
    controller: NavHostController,
    entity: VodItemEntity,
    playback: PlaybackProgressEntity?,
    isFavorite: Boolean,
    isWatched: Boolean
) {
    MovieDetailInformation(model, controller, entity, playback, isFavorite, isWatched)
}

@Composable
internal fun showMovieDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    MovieDetailScreen(model, controller, itemId)
}

@Composable
internal fun reshowMovieDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    MovieDetailScreen(model, controller, itemId)
}

@Composable
internal fun restoreMovieDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    MovieDetailScreen(model, controller, itemId)
}

@Composable
internal fun refreshMovieDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    MovieDetailScreen(model, controller, itemId)
}

/**
 * Returns the string unchanged as a lazy-list key. passThroughSeriesKey below does the same for
 * the series letter list.
 */
internal fun passThroughMovieKey(it: String): Any = it

@Composable
internal fun showMovies(model: AppViewModel, controller: NavHostController) {
    MoviesScreen(model, controller)
}

@Composable
internal fun showSeriesDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    SeriesDetailScreen(model, controller, itemId)
}

@Composable
internal fun reshowSeriesDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    SeriesDetailScreen(model, controller, itemId)
}

@Composable
internal fun restoreSeriesDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    SeriesDetailScreen(model, controller, itemId)
}

@Composable
internal fun refreshSeriesDetail(model: AppViewModel, controller: NavHostController, itemId: String) {
    SeriesDetailScreen(model, controller, itemId)
}

internal fun passThroughSeriesKey(it: String): Any = it

@Composable
internal fun showSeries(model: AppViewModel, controller: NavHostController) {
    SeriesScreen(model, controller)
}

@Composable
internal fun showVodPlayer(model: AppViewModel, controller: NavHostController, itemId: String, autoPlay: Boolean) {
    VodPlayerScreen(model, controller, itemId, autoPlay)
}

@Composable
internal fun reshowVodPlayer(model: AppViewModel, controller: NavHostController, itemId: String, autoPlay: Boolean) {
    VodPlayerScreen(model, controller, itemId, autoPlay)
}

@Composable
internal fun restoreVodPlayer(model: AppViewModel, controller: NavHostController, itemId: String, autoPlay: Boolean) {
    VodPlayerScreen(model, controller, itemId, autoPlay)
}

// Lambda helpers used by the series detail screen (navigation, parental unlock,
// favorites and lazy list items).

private fun navigateBackFromSeries(navController: NavHostController) {
    navController.popBackStack()
}

/**
 * A null id does nothing. The profile is read at call time and the key uses SERIES_CATEGORY,
 * matching the series browser and player checks.
 */
private fun unlockSeriesCategory(
    categoryId: String?,
    model: AppViewModel,
    activeProfile: State<UserProfileEntity?>
) {
    if (categoryId != null) {
        val profile = activeProfile.value
        model.unlockParentalSession(parentalSessionKey(profile?.id, "SERIES_CATEGORY", categoryId))
    }
}

private fun selectedSeriesIndex(selectedIndex: MutableIntState) = selectedIndex.intValue

/**
 * Returns a click handler that opens the episode player route for whichever episode it is given.
 */
private fun openEpisodePlayer(navController: NavHostController): (EpisodeEntity) -> Unit = { episode ->
    navController.navigate(Routes.episodePlayer(episode.id))
}

/**
 * Returns a handler that toggles the given series in the favourites of type SERIES.
 */
private fun toggleSeriesFavorite(model: AppViewModel): (SeriesItemEntity) -> Unit = { series ->
    model.toggleFavorite(FavoriteType.SERIES, series.id)
}

// Season row: one item per season, without explicit keys.
private fun <T> seriesRowItems(
    seasons: List<T>,
    selectedSeason: MutableIntState,
    seasonItem: @Composable LazyItemScope.(season: T, selectedSeason: MutableIntState) -> Unit
): LazyListScope.() -> Unit = {
    items(seasons) { season -> seasonItem(season, selectedSeason) }
}

// Episode column: one item per episode, keyed by the episode id.
private fun seriesEpisodeItems(
    episodes: List<EpisodeEntity>,
    episodeProgress: Map<*, *>,
    navController: NavHostController,
    episodeItem: @Composable LazyItemScope.(
        episode: EpisodeEntity,
        episodeProgress: Map<*, *>,
        navController: NavHostController
    ) -> Unit
): LazyListScope.() -> Unit = {
    items(episodes, key = ::episodeIdOf) { episode -> episodeItem(episode, episodeProgress, navController) }
}

/**
 * Key selector for the episode column, so each row is tied to its episode id.
 */
private fun episodeIdOf(item: EpisodeEntity): Any { return item.id }

// One row of the series list.
internal class SeriesItemContent(
    private val items: List<SeriesItemEntity>,
    private val returnItemId: String?,
    private val listFocusRequester: FocusRequester,
    private val focusedItemIdState: MutableState<String?>,
    private val savedListIndexState: MutableIntState,
    private val listState: LazyListState,
    private val savedListOffsetState: MutableIntState,
    private val restoreAfterDetailState: MutableState<Boolean>,
    private val nav: NavHostController,
    private val listFocusedState: MutableState<Boolean>,
    private val panelState: MutableState<CatalogSidePanel>
) {
    /**
     * Draws the series at the given index as a list item, giving the shared requester only to the
     * row whose id equals returnItemId. This is the row the screen's focus and restore effects
     * target.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Joins the date, genre and rating that are present. "2020" and "Drama" give "2020 ·
        // Drama", and with all three missing the subtitle is "Série".
        val subtitle = listOfNotNull(
            item.releaseDate,
            item.genre,
            item.rating
        ).joinToString(" \u00b7 ").ifBlank { "Série" }
        val coverUrl = item.cover
        val itemId = item.id
        val focusRequester =
            if (itemId == returnItemId) listFocusRequester else null

        // Each callback is cached in the composition, recreated only when its keys change.
        val onFocusChanged = remember(focusedItemIdState, item) {
            SeriesFocusItem(item, focusedItemIdState, listFocusedState)
        }
        // This callback has no keys, so it is built once per slot and keeps the state holders
        // captured the first time.
        val onFocusLost = remember {
            { listFocusedState.value = false; panelState.value = CatalogSidePanel.NONE; Unit }
        }
        // Keyed on every state holder and the item, so the open-detail handler is rebuilt when any
        // of them is a different object.
        val onSelect = remember(focusedItemIdState, item, savedListIndexState, listState, savedListOffsetState, restoreAfterDetailState, nav) {
            SeriesOpenDetail(item, listState, nav, focusedItemIdState, savedListIndexState, savedListOffsetState, restoreAfterDetailState)
        }

        TvListItem(
            title = item.name,
            subtitle = subtitle,
            imageUrl = coverUrl,
            modifier = Modifier.fillMaxWidth(),
            imageWidth = 68.dp,
            imageAspectRatio = 2f / 3f,
            imageContentScale = ContentScale.Fit,
            focusRequester = focusRequester,
            onFocusChanged = onFocusChanged,
            onFocusLost = onFocusLost,
            onClick = onSelect,
        )
    }
}

/**
 * Builds the category button at a given index for the series panel. Locked categories get a
 * padlock prefix, and the selected one is emphasized and carries the requester. Clicks go through
 * SeriesCategoryClick, built from all the state holders.
 */
internal class SeriesCategoryItemContent(
    private val items: List<SeriesCategoryEntity>,
    private val lockedCategoryIds: Set<String>,
    private val categoryState: MutableState<String?>,
    private val focusedItemIdState: MutableState<String?>,
    private val categoryFocusRequester: FocusRequester,
    private val pendingProtectedCategoryState: MutableState<String?>,
    private val panelState: MutableState<CatalogSidePanel>,
    private val pendingListFocusState: MutableState<Boolean>,
    private val categoryTransitionReadyState: MutableState<Boolean>,
    private val pendingScrollTopState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // A category present in lockedCategoryIds is shown as "🔒 " before its name, so "Terror"
        // appears as "🔒 Terror".
        val label = if (category.categoryId in lockedCategoryIds) "🔒 ${category.name}" else category.name
        // Only some holders are keys. The pending, panel, focus, transition and scroll holders are
        // captured the first time and kept while those keys stay the same.
        val onClick = remember(lockedCategoryIds, categoryState, focusedItemIdState, category) {
            SeriesCategoryClick(
                category,
                lockedCategoryIds,
                pendingProtectedCategoryState,
                categoryState,
                panelState,
                pendingListFocusState,
                categoryTransitionReadyState,
                focusedItemIdState,
                pendingScrollTopState,
            )
        }

        FocusButton(
            text = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            emphasized = categoryState.value == category.categoryId,
            focusRequester = if (categoryState.value == category.categoryId) categoryFocusRequester else null,
            onFocusRequested = remember { SeriesPanelCategories(panelState) },
            alignStart = true,
        )
    }
}
