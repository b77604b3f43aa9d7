package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.ParentalGateDialog
import kotlinx.coroutines.delay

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
        if (!vm.container.pinManager.hasPin() || serverId == null) emptySet() else {
            val prefix = "$serverId:"
            blockedRaw.value.mapNotNull { key -> key.takeIf { it.startsWith(prefix) }?.removePrefix(prefix) }.toSet()
        }
    }
    // Blocked categories that have not been unlocked in the current parental session
    val lockedParental = remember(blockedRaw.value, serverId, profile.value?.id, parentalUnlocks.value) {
        // Unlocks are looked up by profile plus the full prefixed key. An unlock therefore applies
        // to one server and one profile only.
        if (!vm.container.pinManager.hasPin() || serverId == null) emptySet() else {
            val prefix = "$serverId:"
            blockedRaw.value.mapNotNull { key ->
                key.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)
                    ?.takeUnless { parentalSessionKey(profile.value?.id, "SERIES_CATEGORY", key) in parentalUnlocks.value }
            }.toSet()
        }
    }

    // Drops the synthetic "all" entries and categories with no items in the catalog. Blocked
    // categories are dropped only when hideBlockedContent is on.
    val cats = remember(allCategories.value, catalog.value.items, blocked, technical.value.hideBlockedContent) {
        allCategories.value
            .filterNot { isSyntheticAllName(it.name) }
            .filter { category -> catalog.value.items.any { it.categoryId == category.categoryId } }
            .filter { !(technical.value.hideBlockedContent && it.categoryId in blocked) }
            .sortedBy { it.name.lowercase() }
    }
    // Keyed on the server id, so switching servers resets the selection and scroll state, while
    // rotation or process restore keeps them.
    val selectedCategory = rememberSaveable(server.value?.id) { mutableStateOf<String?>(null) }
    // Plain remember, so the open panel and the pending flags are not restored after recreation.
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
    val visible = remember(catalog.value.items, categoryId, blocked, manualHidden) {
        // With no category selected, hiding removes items in blocked categories but keeps items
        // without a category. Selecting a blocked category while hiding is on shows nothing.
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
    // Falls back to the first letter when no item is focused or visible.
    val currentLetterName = remember(visible, returnItemId, letters) { visible.firstOrNull { it.id == returnItemId }?.let { catalogIndexLetter(it.name) } ?: letters.firstOrNull() }
    // Marks the catalog ready 180 ms after it first reports loaded. The delay is skipped once the
    // flag is set, so later size changes do not hold the screen again. Unloading resets the flag.
    LaunchedEffect(catalog.value.loaded, catalog.value.serverId, catalog.value.items.size, allCategories.value.size) {
        if (!catalog.value.loaded) {
            firstSnapshotReady.value = false
        } else if (!firstSnapshotReady.value) {
            delay(180)
            firstSnapshotReady.value = true
        }
    }
    // Only runs while a category change is pending. It waits one frame and then 90 ms before
    // allowing list focus and scroll-to-top.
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
                // A selected id that is no longer in cats makes indexOfFirst return -1, so the
                // index becomes 1, the same spot used when nothing is selected.
                runCatching {
                    if (selectedCategory.value != null) sideCategoryListState.scrollToItem(index)
                    else sideCategoryListState.scrollToItem(1)
                }
                // Waits one frame so the scrolled panel is laid out before focus moves into it.
                withFrameNanos { }
                // requestFocus throws while the requester is not attached to a composed node, so a
                // failed attempt is ignored rather than crashing.
                runCatching { sideCategoryFocus.requestFocus() }
            }
            CatalogSidePanel.LETTERS -> {
                // The letter's position plus one. A letter that is not in the list falls back to
                // 1.
                val index = letters.indexOf(currentLetterName).takeIf { it >= 0 }?.plus(1) ?: 1
                // No scroll when the list is empty, since there is no row to scroll to.
                if (letters.isNotEmpty()) runCatching { sideLetterListState.scrollToItem(index) }
                withFrameNanos { }
                runCatching { sideLetterFocus.requestFocus() }
            }
            CatalogSidePanel.NONE -> Unit
        }
    }

    // pendingListFocus is cleared only after the request is made. Until the panel is closed and
    // both readiness flags are set, the request waits and is retried whenever a key changes.
    LaunchedEffect(selectedPanel.value, pendingListFocus.value, returnItemId, firstSnapshotReady.value, categoryTransitionReady.value) {
        if (selectedPanel.value != CatalogSidePanel.NONE || !pendingListFocus.value) return@LaunchedEffect
        if (returnItemId == null) return@LaunchedEffect
        if (!firstSnapshotReady.value || !categoryTransitionReady.value) return@LaunchedEffect
        withFrameNanos { }
        runCatching { sideContentFocus.requestFocus() }
        pendingListFocus.value = false
    }

    // Keeps pendingScrollTop set until there is at least one visible item, so a category that
    // fills in late still starts at the top.
    LaunchedEffect(visible.size, pendingScrollTop.value, firstSnapshotReady.value, categoryTransitionReady.value) {
        if (!pendingScrollTop.value || visible.isEmpty()) return@LaunchedEffect
        if (!firstSnapshotReady.value || !categoryTransitionReady.value) return@LaunchedEffect
        contentListState.scrollToItem(0)
        pendingScrollTop.value = false
    }

    // Restores the list position and focus after returning from the detail screen
    LaunchedEffect(catalog.value.loaded, restoreAfterDetail.value, returnItemId) {
        if (!catalog.value.loaded || !restoreAfterDetail.value || returnItemId == null || visible.isEmpty()) return@LaunchedEffect
        // The saved index may point past a list that has shrunk. For example, a saved index of 40
        // with 12 visible items scrolls to 11.
        val savedIndex = savedListIndex.value.coerceIn(0, visible.lastIndex)
        val savedOffset = savedListOffset.value.coerceAtLeast(0)
        contentListState.scrollToItem(savedIndex, savedOffset)
        withFrameNanos { }
        runCatching { sideContentFocus.requestFocus() }
        listHasFocus.value = true
        restoreAfterDetail.value = false
    }
    // Back first closes an open panel, then moves focus from the list to the top navigation.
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
                    // Pressing the button of the open panel closes it.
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
            seriesListContent(
                visible, contentListState, returnItemId, selectedItemId, savedListIndex, savedListOffset,
                restoreAfterDetail, nav, selectedPanel, sideCategoryListState, lockedParental, selectedCategory, cats,
                sideCategoryFocus, pendingCategory, pendingListFocus, categoryTransitionReady, pendingScrollTop,
                sideLetterListState, letters, scope, currentLetterName, sideLetterFocus, catalog, firstSnapshotReady,
                sideContentFocus, listHasFocus,
            )
        }
    }

    ParentalGateDialog(
        show = pendingCategory.value != null,
        pinManager = vm.container.pinManager,
        title = "Categoria protegida",
        message = "Digite o PIN para abrir esta categoria de s\u00e9ries.",
        onDismiss = { pendingCategory.value = null },
        onConfirm = {
            onParentalConfirm(
                pendingCategory, server, vm, profile, selectedCategory, selectedPanel, pendingListFocus,
                categoryTransitionReady, selectedItemId, pendingScrollTop,
            )
        },
    )
}
