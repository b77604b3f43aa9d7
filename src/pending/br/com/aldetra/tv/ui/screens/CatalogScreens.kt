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

/**
 * Key shape is "profile:type:scopedId", with "default" when no profile is active. For example,
 * profile "p1" and scoped id "s1:42" give "p1:VOD_CATEGORY:s1:42".
 */
private fun parentalSessionKey(profileId: String?, type: String, scopedId: String) = "${profileId ?: "default"}:$type:$scopedId"

/**
 * Diacritics are stripped before taking the first letter, so "Ébano" gives "E". Digits, symbols,
 * non-Latin letters and blank names give "#".
 */
private fun catalogIndexLetter(value: String): String {
    val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")
    val first = normalized.firstOrNull()?.uppercaseChar()
    return if (first in 'A'..'Z') first.toString() else "#"
}

/**
 * The comparison ignores accents, case and surrounding spaces, so "Todas as Séries" matches "todas
 * as series".
 */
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
    val lockedCategoryIds = remember(blockedCategoryIds, activeServer?.id) {
        // Blocked keys are stored as "serverId:categoryId". Only the active server's keys are
        // kept, with the prefix stripped. With no PIN set or no server, nothing counts as locked.
        if (!vm.container.pinManager.hasPin() || activeServer == null) emptySet()
        else blockedCategoryIds.mapNotNull { key -> key.takeIf { it.startsWith("${activeServer!!.id}:") }?.removePrefix("${activeServer!!.id}:") }.toSet()
    }
    // Blocked categories that were not unlocked in the current parental session
    val protectedCategoryIds = remember(blockedCategoryIds, activeServer?.id, activeProfile?.id, unlockedCategoryIds) {
        if (!vm.container.pinManager.hasPin() || activeServer == null) emptySet()
        else blockedCategoryIds.mapNotNull { key ->
            val scopedId = key.takeIf { it.startsWith("${activeServer!!.id}:") }?.removePrefix("${activeServer!!.id}:") ?: return@mapNotNull null
            // The unlock lookup uses the full server-prefixed blocked key, not the stripped id. It
            // must match the key built when the PIN is accepted below, or an unlocked category
            // stays protected.
            if (unlockedCategoryIds.contains(parentalSessionKey(activeProfile?.id, "VOD_CATEGORY", key))) null else scopedId
        }.toSet()
    }
    val visibleCategories = remember(categories, catalog, lockedCategoryIds, technical.hideBlockedContent) {
        categories
            .filterNot { isSyntheticAllName(it.name) }
            .filter { category -> catalog.any { it.categoryId == category.categoryId } }
            .filterNot { technical.hideBlockedContent && lockedCategoryIds.contains(it.categoryId) }
            .sortedBy { it.name.lowercase() }
    }

    var category by rememberSaveable(activeServer?.id) { mutableStateOf<String?>(null) }
    var activeSidePanel by remember { mutableStateOf(CatalogSidePanel.NONE) }
    var focusedItemId by rememberSaveable(activeServer?.id) { mutableStateOf<String?>(null) }
    var savedListIndex by rememberSaveable(activeServer?.id) { mutableIntStateOf(0) }
    var savedListOffset by rememberSaveable(activeServer?.id) { mutableIntStateOf(0) }
    var restoreAfterDetail by rememberSaveable(activeServer?.id) { mutableStateOf(false) }
    var pendingListFocus by remember { mutableStateOf(false) }
    var pendingScrollTop by remember { mutableStateOf(false) }
    var firstSnapshotReady by rememberSaveable(activeServer?.id) { mutableStateOf(false) }
    var categoryTransitionReady by remember { mutableStateOf(true) }
    val categoryRequester = remember { FocusRequester() }
    val letterRequester = remember { FocusRequester() }
    val itemRequester = remember { FocusRequester() }
    val navRequester = remember { FocusRequester() }
    var listFocused by remember { mutableStateOf(false) }
    val itemListState = rememberLazyListState()
    val categoryListState = rememberLazyListState()
    val letterListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val catalogForCategory = remember(catalog, category, lockedCategoryIds, technical.hideBlockedContent) {
        when {
            // Items without a category stay visible even when locked content is hidden.
            category == null && technical.hideBlockedContent -> catalog.filterNot { item -> item.categoryId != null && lockedCategoryIds.contains(item.categoryId) }
            category == null -> catalog
            // Selecting a hidden locked category yields an empty list rather than its items.
            technical.hideBlockedContent && lockedCategoryIds.contains(category) -> emptyList()
            else -> catalog.filter { it.categoryId == category }
        }.sortedBy { it.name.lowercase() }
    }
    val visibleLetters = remember(catalogForCategory) {
        // Sorting on `it == "#"` puts false before true, so "#" always comes after the letters.
        catalogForCategory.map { catalogIndexLetter(it.name) }.distinct().sortedWith(compareBy<String> { it == "#" }.thenBy { it })
    }
    val selectedPreviewId = remember(catalogForCategory, focusedItemId) {
        // This falls back to the first item when the focused id is absent from the current list,
        // for example after a category change.
        focusedItemId?.takeIf { id -> catalogForCategory.any { it.id == id } } ?: catalogForCategory.firstOrNull()?.id
    }
    val selectedLetter = remember(catalogForCategory, selectedPreviewId, visibleLetters) {
        catalogForCategory.firstOrNull { it.id == selectedPreviewId }?.let { catalogIndexLetter(it.name) } ?: visibleLetters.firstOrNull()
    }
    // The item row is shown only once this is true. After each load it waits 180 ms. Once true it
    // is not delayed again while counts change, and it resets only when loading restarts.
    LaunchedEffect(movieCatalogState.loaded, movieCatalogState.serverId, catalog.size, categories.size) {
        if (!movieCatalogState.loaded) {
            firstSnapshotReady = false
        } else if (!firstSnapshotReady) {
            delay(180)
            firstSnapshotReady = true
        }
    }

    // After a category switch, waits one frame plus 90 ms before the focus and scroll-to-top
    // effects may run against the new list.
    LaunchedEffect(category, movieCatalogState.loaded, firstSnapshotReady, catalogForCategory.size, categoryTransitionReady) {
        if (movieCatalogState.loaded && firstSnapshotReady && !categoryTransitionReady) {
            withFrameNanos { }
            delay(90)
            categoryTransitionReady = true
        }
    }

    // Side panel lists start with a header row, so entries are offset by one
    LaunchedEffect(activeSidePanel, category, selectedLetter, visibleCategories, visibleLetters) {
        when (activeSidePanel) {
            CatalogSidePanel.CATEGORIES -> {
                val targetIndex = category?.let { current -> visibleCategories.indexOfFirst { it.categoryId == current } }
                runCatching { categoryListState.scrollToItem(if (targetIndex != null && targetIndex >= 0) targetIndex + 2 else 1) }
                // Waits one frame so the button holding categoryRequester is composed before focus
                // is requested.
                withFrameNanos { }
                runCatching { categoryRequester.requestFocus() }
            }
            CatalogSidePanel.LETTERS -> {
                val targetLetter = visibleLetters.indexOf(selectedLetter)
                // The letter list has only the header before it, so the offset is 1. The scroll is
                // skipped when there are no letters.
                if (visibleLetters.isNotEmpty()) runCatching { letterListState.scrollToItem(if (targetLetter >= 0) targetLetter + 1 else 1) }
                withFrameNanos { }
                runCatching { letterRequester.requestFocus() }
            }
            CatalogSidePanel.NONE -> Unit
        }
    }

    LaunchedEffect(activeSidePanel, pendingListFocus, selectedPreviewId, firstSnapshotReady, categoryTransitionReady) {
        // Focus needs the row to be composed (see the gate on the row) and a previewed item to
        // carry itemRequester.
        if (activeSidePanel == CatalogSidePanel.NONE && pendingListFocus && selectedPreviewId != null && firstSnapshotReady && categoryTransitionReady) {
            withFrameNanos { }
            runCatching { itemRequester.requestFocus() }
            pendingListFocus = false
        }
    }

    LaunchedEffect(catalogForCategory.size, pendingScrollTop, firstSnapshotReady, categoryTransitionReady) {
        if (pendingScrollTop && catalogForCategory.isNotEmpty() && firstSnapshotReady && categoryTransitionReady) {
            // After a category change, the list returns to its first item once the new items are
            // shown.
            itemListState.scrollToItem(0)
            pendingScrollTop = false
        }
    }

    LaunchedEffect(movieCatalogState.loaded, restoreAfterDetail, selectedPreviewId) {
        if (movieCatalogState.loaded && restoreAfterDetail && selectedPreviewId != null && catalogForCategory.isNotEmpty()) {
            // The saved index is clamped because the list may have shrunk while the detail screen
            // was open.
            val visibleIndex = savedListIndex.coerceIn(0, catalogForCategory.lastIndex)
            itemListState.scrollToItem(visibleIndex, savedListOffset.coerceAtLeast(0))
            withFrameNanos { }
            runCatching { itemRequester.requestFocus() }
            listFocused = true
            restoreAfterDetail = false
        }
    }

    // Back first closes an open panel, then moves focus from the list to the top navigation.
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
            // Jumps to the first item whose index letter matches. The panel closes even when no
            // item matches.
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
                        items(visibleLetters, key = { it }) { letter ->
                            FocusButton(letter, { openLetter(letter) }, if (letter == selectedLetter) Modifier.focusRequester(letterRequester) else Modifier, active = letter == selectedLetter)
                        }
                    }
                }
                if (movieCatalogState.loaded && firstSnapshotReady) {
                    LazyRow(state = itemListState, modifier = Modifier.weight(1f).fillMaxHeight(), contentPadding = PaddingValues(start = 4.dp, end = 190.dp, top = 4.dp, bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(catalogForCategory, key = { it.id }) { item ->
                            FocusButton(item.name, {
                                // Scroll position and item are saved before navigating, so the
                                // restore effect can bring the list back on return.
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
    ParentalGateDialog(pendingProtectedCategory != null, vm.container.pinManager, "Categoria protegida", "Digite o PIN para abrir esta categoria de filmes.", { pendingProtectedCategory = null }) {
        val target = pendingProtectedCategory
        val server = activeServer
        if (target != null && server != null) {
            // The scoped id is rebuilt as "serverId:categoryId" so that this key equals the one
            // checked in protectedCategoryIds. After this, openCategory skips the dialog for this
            // category and profile.
            vm.unlockParentalSession(parentalSessionKey(activeProfile?.id, "VOD_CATEGORY", "${server.id}:$target"))
            category = target
            activeSidePanel = CatalogSidePanel.NONE
            focusedItemId = null
            pendingScrollTop = true
            pendingListFocus = true
            categoryTransitionReady = false
        }
        // Cleared in every case, which closes the dialog even when no server is active.
        pendingProtectedCategory = null
    }
}
