/*
 * Draws three Compose screens for live TV: a channel list with a category column, a full-screen
 * player with an overlay, side panels and a PIN dialog, and a programme guide. The list and the
 * player build their channel lists the same way: liveCategoryChannels picks the channels of a
 * category key, then visibleLiveChannels drops hidden and blocked ones. The list screen moves
 * focus between the category column and the channel list through shared MutableState flags, and
 * each focus request waits one frame for its target to be attached. In the player, every play
 * request goes through requestLive. This covers the first channel, zaps, mini-guide picks, quality
 * and source choices. requestLive checks the channel's parental block keys against those already
 * unlocked on this screen, and holds the action behind the PIN dialog until the PIN is confirmed.
 */
package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

import br.com.aldetra.tv.core.FavoriteType
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.KeepScreenOnDuringPlayback
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.MobilePipButton
import br.com.aldetra.tv.ui.components.MobileRemotePlayerView
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.components.rememberMobilePipMode
import br.com.aldetra.tv.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Date

// ===== Shared by the live list, the player and the guide =====

/**
 * Channels of a category key: "custom:<id>" lists the custom category's members (the personal
 * ":my-tv" one is the My TV lineup), "server:<id>" the provider category, anything else all channels.
 */
private fun liveCategoryChannels(
    key: String?,
    live: List<CanonicalChannelEntity>,
    myTvChannels: List<CanonicalChannelEntity>,
    members: List<String>,
): List<CanonicalChannelEntity> = when {
    // A null key lists every channel. The empty key that LiveScreen starts with matches no prefix,
    // so it reaches the else branch and gives the same result.
    key == null -> live
    // This check must come before the plain "custom:" branch, because "custom:x:my-tv" also starts
    // with "custom:". rememberCategoryMembers returns no members for the My TV key, so filtering
    // by members would list nothing.
    key.startsWith("custom:") && key.endsWith(":my-tv") -> myTvChannels
    // members is collected from a flow that starts empty, so a custom category shows no channels
    // until its membership ids arrive.
    key.startsWith("custom:") -> live.filter { it.id in members }
    // Only the category id is compared: "server:12" keeps every channel whose originalCategoryId
    // is "12", whatever its serverId.
    key.startsWith("server:") -> live.filter { it.originalCategoryId == key.removePrefix("server:") }
    else -> live
}

/** Member ids of the custom category named by [key]; empty for any other key. */
@Composable
private fun rememberCategoryMembers(vm: AppViewModel, key: String?): State<List<String>> {
    // Keyed on the category key, so a new flow is built only when the category changes. A new flow
    // on every recomposition would restart collectAsState each time.
    val flow = remember(key) {
        // Examples: "custom:abc" gives "abc", while "custom:abc:my-tv", "server:5" and null give
        // null, and null falls back to a flow of one empty list.
        val id = key?.takeIf { it.startsWith("custom:") && !it.endsWith(":my-tv") }?.removePrefix("custom:")
        id?.let { vm.container.library.customCategoryMembershipIdsFlow(it) } ?: flowOf(emptyList())
    }
    // The state holds an empty list until the flow emits its first value.
    return flow.collectAsState(emptyList())
}

/**
 * Drops channels hidden by a customization and, when blocked content is hidden and a PIN is set,
 * blocked channels and channels of blocked provider categories (keys "<serverId>:<categoryId>").
 */
private fun visibleLiveChannels(
    channels: List<CanonicalChannelEntity>,
    customById: Map<String, ChannelCustomizationEntity>,
    blockedChannels: List<String>,
    blockedCategories: List<String>,
    hideBlocked: Boolean,
): List<CanonicalChannelEntity> = channels.filter { channel ->
    customById[channel.id]?.hidden != true &&
        (!hideBlocked || (channel.id !in blockedChannels && "${channel.serverId}:${channel.originalCategoryId}" !in blockedCategories))
}

/**
 * Clearing focusedChannelId makes LiveScreen's returnChannelId fall back to the first channel of
 * the new category. It then closes the category column and asks for focus on the list.
 */
internal fun selectCategory(
    category: MutableState<String>,
    focusedChannelId: MutableState<String?>,
    showCategories: MutableState<Boolean>,
    pendingListFocus: MutableState<Boolean>,
    key: String,
) {
    category.value = key
    focusedChannelId.value = null
    closeCategoriesToList(showCategories, pendingListFocus)
}

/**
 * pendingListFocus is consumed by the LaunchedEffect in LiveScreen. That effect requests list
 * focus one frame later and then resets the flag.
 */
internal fun closeCategoriesToList(showCategories: MutableState<Boolean>, pendingListFocus: MutableState<Boolean>) {
    showCategories.value = false
    pendingListFocus.value = true
}

/**
 * Shows the category column and moves focus to the row of the current category. categoryFocusIndex
 * already counts the header item at index 0.
 */
internal fun openCategoriesAndFocus(
    coroutineScope: CoroutineScope,
    listFocused: MutableState<Boolean>,
    pendingListFocus: MutableState<Boolean>,
    showCategories: MutableState<Boolean>,
    categoryListState: LazyListState,
    categoryFocusIndex: Int,
    categoryFocusRequester: FocusRequester,
) {
    // Clearing pendingListFocus keeps the list-focus effect in LiveScreen from pulling focus back
    // to the channel list.
    listFocused.value = false
    pendingListFocus.value = false
    showCategories.value = true
    // The first frame lets the newly shown LazyColumn compose before it is scrolled. The second
    // lets the scrolled row attach its FocusRequester. requestFocus can throw when the requester
    // is not attached to any node, and runCatching ignores that failure.
    coroutineScope.launch {
        withFrameNanos { }
        categoryListState.scrollToItem(categoryFocusIndex)
        withFrameNanos { }
        runCatching { categoryFocusRequester.requestFocus() }
    }
}

/** Current and next programme of a channel, loaded again when the channel changes. */
@Composable
private fun rememberCurrentAndNext(vm: AppViewModel, channelId: String): State<Pair<EpgProgramEntity?, EpgProgramEntity?>> =
    produceState(Pair<EpgProgramEntity?, EpgProgramEntity?>(null, null), channelId) {
        // produceState starts over whenever channelId changes. Until currentAndNext returns, both
        // programmes stay null.
        value = vm.container.library.currentAndNext(channelId)
    }

// ===== Live list =====

@Composable
internal fun LiveChannelListRow(
    vm: AppViewModel,
    channel: CanonicalChannelEntity,
    name: String,
    logoUrl: String?,
    number: Int?,
    focusRequester: FocusRequester?,
    onFocusIn: () -> Unit,
    onArrowLeft: () -> Unit,
    onTap: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Each row loads its own current and next programme, and shows only the current title.
    val epg by rememberCurrentAndNext(vm, channel.id)
    TvListItem(
        title = name,
        subtitle = epg.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento",
        logoUrl = logoUrl,
        modifier = Modifier.fillMaxWidth(),
        label = number?.let { "Canal $it" },
        focusRequester = focusRequester,
        onFocus = onFocusIn,
        leftKeyFocusRequester = onArrowLeft,
        onLongClick = onLongClick,
        onClick = onTap,
    )
}

/**
 * Channel list screen. The flows from the view model feed the filtered category and channel lists,
 * and the focus flags are shared with the category and channel item contents through the helper
 * functions above.
 */
@Composable
fun LiveScreen(vm: AppViewModel, nav: NavHostController) {
    val live by vm.live.collectAsStateWithLifecycle()
    val myTvChannels by vm.myTvChannels.collectAsStateWithLifecycle()
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val channelCustomizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val catCustom = vm.categoryCustomizations.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val blockedLiveChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedLiveCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val blockedCustomCategories by vm.blockedCustomCategories.collectAsStateWithLifecycle()

    // An empty key lists every channel.
    val category = rememberSaveable { mutableStateOf("") }
    // Saveable state survives configuration changes and return navigation. The focus flags and
    // requesters are rebuilt from scratch.
    val focusedChannelId = rememberSaveable { mutableStateOf<String?>(null) }
    val listFocused = remember { mutableStateOf(false) }
    val pendingListFocus = remember { mutableStateOf(false) }
    // The category column is open when the screen first appears.
    val showCategories = rememberSaveable { mutableStateOf(true) }
    val listFocusRequester = remember { FocusRequester() }
    val categoryFocusRequester = remember { FocusRequester() }
    val categoryListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Blocked content is hidden only when the setting is on and a PIN exists. Without a PIN,
    // blocked channels and categories stay listed.
    val hideBlocked = technical.hideBlockedContent && vm.container.pinManager.hasPin()
    val members by rememberCategoryMembers(vm, category.value)
    // Indexed by logicalChannelId for the hidden check in visibleLiveChannels and for the
    // per-channel customizations passed to the rows.
    val customById = remember(channelCustomizations) { channelCustomizations.associateBy { it.logicalChannelId } }
    // Hidden custom categories are always dropped. Blocked custom categories are dropped only
    // while hideBlocked is true.
    val visibleCustom = remember(customCategories, blockedCustomCategories, hideBlocked) {
        customCategories.filter { !it.hidden && (!hideBlocked || it.id !in blockedCustomCategories) }
    }
    // A server category is dropped when any customization with its categoryId is marked hidden.
    // When hiding blocked content, it is also dropped if "<serverId>:<categoryId>" is in the
    // blocked list.
    val visibleServer = remember(liveCategories, catCustom.value, blockedLiveCategories, hideBlocked) {
        liveCategories.filter { cat ->
            catCustom.value.none { it.categoryId == cat.categoryId && it.hidden } &&
                (!hideBlocked || "${cat.serverId}:${cat.categoryId}" !in blockedLiveCategories)
        }
    }
    // The result is recomputed whenever the key, any source list, the members, the customizations
    // or the block lists change.
    val channels = remember(category.value, live, myTvChannels, members, customById, blockedLiveChannels, blockedLiveCategories, hideBlocked) {
        visibleLiveChannels(
            liveCategoryChannels(category.value, live, myTvChannels, members),
            customById,
            blockedLiveChannels,
            blockedLiveCategories,
            hideBlocked,
        )
    }
    // Keys follow the same order as the category column rows: custom categories first, then server
    // categories. The index found here therefore matches the row position.
    val categoryKeys = visibleCustom.map { "custom:${it.id}" } + visibleServer.map { "server:${it.categoryId}" }
    // The header item sits before the categories, hence the + 1.
    val categoryFocusIndex = categoryKeys.indexOf(category.value).coerceAtLeast(0) + 1
    // Keeps the last focused channel if it is still in the list, otherwise uses the first channel.
    // Example: focused "b" with channels [a, c] gives "a". This is null only when the list is
    // empty.
    val returnChannelId = focusedChannelId.value?.takeIf { id -> channels.any { it.id == id } } ?: channels.firstOrNull()?.id
    val categoryTitle = visibleCustom.firstOrNull { "custom:${it.id}" == category.value }?.name
        ?: visibleServer.firstOrNull { "server:${it.categoryId}" == category.value }?.let { cat ->
            catCustom.value.firstOrNull { it.categoryId == cat.categoryId }?.customName ?: cat.name
        }

    // Runs when list focus is pending. It waits one frame so the list composed after the column
    // closes can attach listFocusRequester. While the list is empty the flag stays set until
    // channels appear.
    LaunchedEffect(pendingListFocus.value, showCategories.value, returnChannelId) {
        if (pendingListFocus.value && returnChannelId != null) {
            withFrameNanos { }
            runCatching { listFocusRequester.requestFocus() }
            pendingListFocus.value = false
        }
    }

    Column(Modifier.fillMaxSize().background(AppColors.background).padding(16.dp)) {
        // The subtitle reads like "Esportes · 12 canais", with the count taken from the filtered
        // list.
        TvPageHeader("TV ao vivo", "${categoryTitle ?: "Todos os canais"} · ${channels.size} canais")
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only toggles visibility; focus moves between the column and the list through the
            // item contents.
            FocusButton("Categorias", onClick = { showCategories.value = !showCategories.value }, selected = showCategories.value, compact = true)
            FocusButton("Guia", onClick = { nav.navigate(Routes.Guide) }, compact = true)
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The category column is not composed at all while hidden, so its requester is
            // detached until it opens again.
            if (showCategories.value) {
                LazyColumn(
                    Modifier.width(260.dp).fillMaxHeight(),
                    state = categoryListState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The header takes index 0, which is why categoryFocusIndex adds 1.
                    item(content = ComposableSingletonsLiveScreens.categoriesHeader)
                    // Custom categories take indices 1 to visibleCustom.size. Each item gets the
                    // state holders it needs to select a category and move focus to the list.
                    items(visibleCustom.size, contentType = CustomCategoryContentTypeAt(LiveItemNoContentType, visibleCustom)) { index ->
                        CustomCategoryItemContent(visibleCustom, nav, category.value, categoryFocusRequester, category, focusedChannelId, showCategories, pendingListFocus)(this, index)
                    }
                    // Server category rows follow the custom ones, in the same order as
                    // categoryKeys.
                    items(visibleServer.size, contentType = ServerCategoryContentTypeAt(LiveItemNoContentType, visibleServer)) { index ->
                        ServerCategoryItemContent(visibleServer, nav, category.value, categoryFocusRequester, catCustom, category, focusedChannelId, showCategories, pendingListFocus)(this, index)
                    }
                }
            }
            // An empty filtered list shows the empty state in place of the list.
            if (channels.isEmpty()) {
                Box(Modifier.weight(1f)) { EmptyState("Nenhum canal", "Esta categoria não tem canais.") }
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Rows are keyed by channel id, so item state follows the channel when the
                    // list changes. Each row gets the focus state and the category requester so it
                    // can return focus to the column.
                    items(
                        channels.size,
                        key = LiveItemKey({ channel: CanonicalChannelEntity -> channel.id }, channels),
                        contentType = LiveItemContentType(LiveItemNoContentType, channels),
                    ) { index ->
                        LiveChannelItemContent(
                            channels, customById, vm, returnChannelId, listFocusRequester, coroutineScope,
                            categoryListState, categoryFocusIndex, nav, category, focusedChannelId,
                            listFocused, pendingListFocus, showCategories, categoryFocusRequester,
                        )(this, index)
                    }
                }
            }
        }
    }
}

// ===== Live player =====

private suspend fun requestPlayerFocus(
    playerFocusRequester: FocusRequester
) {
    // Suspends until the next frame so the requester is attached before focus is requested.
    withFrameNanos { }
    playerFocusRequester.requestFocus()
}

/**
 * Maps the variant's resolution class to a badge. Any other class gives null, so the overlay shows
 * no quality part.
 */
internal fun qualityBadgeLabel(variant: ChannelVariantEntity): String? = when (variant.resolutionClass) {
    "UHD4K" -> "4K"
    "FHD" -> "Full HD"
    "HD" -> "HD"
    "SD" -> "SD"
    else -> null
}

/**
 * Only "HEVC" and "AVC" give a label; any other codec gives null.
 */
internal fun codecBadgeLabel(variant: ChannelVariantEntity): String? = variant.codec.takeIf { it == "HEVC" || it == "AVC" }

/**
 * Example: 80 gives "Estável", 79 gives "Instável", and 49 gives "Com falhas".
 */
internal fun healthLabel(score: Int): String = when {
    score >= 80 -> "Estável"
    score >= 50 -> "Instável"
    else -> "Com falhas"
}

/**
 * Plays [action] unless a parental block that this screen has not unlocked yet hits the channel:
 * then it is kept as pending and the PIN dialog opens.
 */
private fun requestLive(
    action: PendingLiveAction,
    scope: CoroutineScope,
    vm: AppViewModel,
    activeCategoryKey: MutableState<String?>,
    unlockedBlocks: SnapshotStateList<String>,
    pendingAction: MutableState<PendingLiveAction?>,
    pendingBlocks: MutableState<List<String>>,
    pin: MutableState<String>,
    pinError: MutableState<Boolean>,
    pinDialog: MutableState<Boolean>,
    controller: SmartPlayerController?,
) {
    // The block keys come from a suspend call, so the check runs in a coroutine and the caller
    // returns at once.
    scope.launch {
        val library = vm.container.library
        // Keys of the parental blocks that apply to the active profile, this channel and the
        // active category key.
        val keys = library.liveBlockKeys(library.activeProfileId(), action.channelId, activeCategoryKey.value)
        // unlockedBlocks holds only the keys confirmed with the PIN on this screen.
        val locked = keys.filter { it !in unlockedBlocks }
        // The action and its still-locked keys are stored. The PIN field and its error are reset
        // before the dialog opens.
        if (locked.isNotEmpty()) {
            pendingAction.value = action
            pendingBlocks.value = locked
            pin.value = ""
            pinError.value = false
            pinDialog.value = true
        } else {
            // parentalAuthorized is true when blocks applied but were all unlocked already. It is
            // false when the channel has no block keys at all.
            playPendingLive(action, controller, parentalAuthorized = keys.isNotEmpty())
        }
    }
}

/**
 * With a null controller nothing is played. Auto plays the channel with an optional quality
 * preference, and Variant plays one chosen variant.
 */
private fun playPendingLive(action: PendingLiveAction, controller: SmartPlayerController?, parentalAuthorized: Boolean) {
    when (action) {
        is PendingLiveAction.Auto -> controller?.playLive(action.channelId, action.quality, parentalAuthorized)
        is PendingLiveAction.Variant -> controller?.playLiveVariant(action.variantId, action.channelId, parentalAuthorized)
    }
}

/**
 * Moves to the neighbouring channel of [zappable]: 1 is the next one, -1 the previous one. At the
 * ends it wraps around only with circular zapping on.
 */
internal fun zap(
    channelId: String?,
    zappable: List<CanonicalChannelEntity>,
    playerState: State<SmartPlayerState>,
    technicalSettings: State<TechnicalSettings>,
    scope: CoroutineScope,
    vm: AppViewModel,
    activeCategoryKey: MutableState<String?>,
    unlockedBlocks: SnapshotStateList<String>,
    pendingAction: MutableState<PendingLiveAction?>,
    pendingBlocks: MutableState<List<String>>,
    pin: MutableState<String>,
    pinError: MutableState<Boolean>,
    pinDialog: MutableState<Boolean>,
    controller: SmartPlayerController?,
    direction: Int,
) {
    // With no channels there is nothing to zap to.
    if (zappable.isEmpty()) return
    // The channel the player reports wins over the passed id, so repeated zaps step from the
    // channel actually playing.
    val currentId = playerState.value.logicalChannelId ?: channelId
    val index = zappable.indexOfFirst { it.id == currentId }
    // Example with 5 channels: current index 4 and direction 1 give target 5. That is out of
    // range, so with circular zapping (5 + 5) % 5 = 0. Index 0 and direction -1 give (-1 + 5) % 5
    // = 4. An unknown current channel always goes to index 0.
    var target = if (index < 0) 0 else index + direction
    if (target !in zappable.indices) {
        // Without circular zapping, moving past either end does nothing.
        if (!technicalSettings.value.circularZapping) return
        target = (target + zappable.size) % zappable.size
    }
    // Zaps go through the parental check, so landing on a blocked channel opens the PIN dialog.
    requestLive(
        PendingLiveAction.Auto(zappable[target].id), scope, vm, activeCategoryKey, unlockedBlocks,
        pendingAction, pendingBlocks, pin, pinError, pinDialog, controller,
    )
}

/**
 * Mini-guide row showing the current and next programme on two lines. The first and last rows keep
 * focus from leaving the list.
 */
@Composable
internal fun MiniGuideRow(
    vm: AppViewModel,
    ch: CanonicalChannelEntity,
    isCurrent: Boolean,
    onClick: (String) -> Unit,
    onCategories: () -> Unit,
    isFirst: Boolean,
    isLast: Boolean,
    modifier: Modifier = Modifier,
) {
    val epg by rememberCurrentAndNext(vm, ch.id)
    // When both programmes are null the joined text is empty, and ifBlank replaces it with the
    // no-programme message.
    val subtitle = listOfNotNull(
        epg.first?.let { "Agora: ${it.title}" },
        epg.second?.let { "Depois: ${it.title}" },
    ).joinToString("\n").ifBlank { "Sem programação no momento" }
    TvListItem(
        title = ch.displayName,
        subtitle = subtitle,
        logoUrl = ch.logoUrl,
        // The edges keep focus inside the list.
        modifier = modifier.fillMaxWidth().focusProperties {
            // FocusRequester.Cancel stops focus from moving up past the first row or down past the
            // last.
            if (isFirst) up = FocusRequester.Cancel
            if (isLast) down = FocusRequester.Cancel
        },
        label = if (isCurrent) "No ar" else ch.channelNumber?.let { "Canal $it" },
        leftKeyFocusRequester = onCategories,
        onClick = { onClick(ch.id) },
    )
}

/**
 * Row for a source choice; "Atual" marks the variant currently playing.
 */
@Composable
internal fun VariantMenuButton(name: String, meta: String, current: Boolean, onClick: () -> Unit) {
    TvListItem(
        title = name,
        subtitle = meta,
        modifier = Modifier.fillMaxWidth(),
        minHeight = 56.dp,
        label = if (current) "Atual" else null,
        onClick = onClick,
    )
}

/**
 * Full-screen live player. State holders created here are passed into requestLive, zap, and the
 * key and drag handlers, so all of them read and change the same values.
 */
@Composable
fun LivePlayerScreen(
    viewModel: AppViewModel,
    navController: NavHostController,
    selectedChannelId: String,
    initialCategoryKey: String?,
) {
    val vm = viewModel
    val nav = navController
    // Keeps the display on during playback.
    KeepScreenOnDuringPlayback()
    val controller = vm.container.player
    val playerState = controller.state.collectAsStateWithLifecycle()
    val technical = vm.technical.collectAsStateWithLifecycle()
    val live by vm.live.collectAsStateWithLifecycle()
    val myTvChannels by vm.myTvChannels.collectAsStateWithLifecycle()
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val channelCustomizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val catCustom = vm.categoryCustomizations.collectAsStateWithLifecycle()
    val blockedLiveChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedLiveCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Starts from the navigation argument and is changed by the category drawer. It drives both
    // the zap list and the category part of the block check.
    val activeCategoryKey = remember { mutableStateOf(initialCategoryKey) }
    // Unlocked block keys are kept only while this screen stays composed, so a new visit asks for
    // the PIN again.
    val unlockedBlocks = remember { mutableStateListOf<String>() }
    val pendingAction = remember { mutableStateOf<PendingLiveAction?>(null) }
    val pendingBlocks = remember { mutableStateOf<List<String>>(emptyList()) }
    val pin = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf(false) }
    val pinDialog = remember { mutableStateOf(false) }
    // The overlay is shown on entry and hides after the configured delay.
    val overlay = remember { mutableStateOf(true) }
    // Incrementing overlayTick restarts the hide timer, because it is a key of that
    // LaunchedEffect.
    val overlayTick = remember { mutableIntStateOf(0) }
    // Shared with the key and drag handlers.
    val okStage = remember { mutableIntStateOf(0) }
    val overlayActionsFocused = remember { mutableStateOf(false) }
    // Incrementing this asks the effect below to focus the first overlay action. At 0 no request
    // is made.
    val overlayActionRequestTick = remember { mutableIntStateOf(0) }
    val qualityMenu = remember { mutableStateOf(false) }
    val advancedMenu = remember { mutableStateOf(false) }
    val channelMenu = remember { mutableStateOf(false) }
    val miniGuide = remember { mutableStateOf(false) }
    val playerCategories = remember { mutableStateOf(false) }
    // dragX and dragY are shared with the drag handler, which compares them with thresholdPx.
    val dragX = remember { mutableFloatStateOf(0f) }
    val dragY = remember { mutableFloatStateOf(0f) }
    val playerFocusRequester = remember { FocusRequester() }
    val overlayActionFocus = remember { FocusRequester() }
    // 72 dp in pixels for the current density; at density 2.0 this is 144 px.
    val thresholdPx = with(LocalDensity.current) { 72.dp.toPx() }

    // Once the player reports a channel it replaces the route argument, so zaps update the
    // overlay, the variants and the EPG.
    val channelId = playerState.value.logicalChannelId ?: selectedChannelId
    val hideBlocked = technical.value.hideBlockedContent && vm.container.pinManager.hasPin()
    val members by rememberCategoryMembers(vm, activeCategoryKey.value)
    val customById = remember(channelCustomizations) { channelCustomizations.associateBy { it.logicalChannelId } }
    // Built with the same pipeline as LiveScreen's list, but for the active category key, so
    // zapping stays inside the chosen category.
    val zappable = remember(activeCategoryKey.value, live, myTvChannels, members, customById, blockedLiveChannels, blockedLiveCategories, hideBlocked) {
        visibleLiveChannels(
            liveCategoryChannels(activeCategoryKey.value, live, myTvChannels, members),
            customById,
            blockedLiveChannels,
            blockedLiveCategories,
            hideBlocked,
        )
    }
    // Falls back to the full live and My TV lists, so a channel outside the current category still
    // gets its name and number.
    val channel = zappable.firstOrNull { it.id == channelId } ?: live.firstOrNull { it.id == channelId }
        ?: myTvChannels.firstOrNull { it.id == channelId }
    // The variant flow is rebuilt only when the channel changes.
    val variants by remember(channelId) { vm.container.library.variants(channelId) }.collectAsState(emptyList())
    val epg by rememberCurrentAndNext(vm, channelId)
    // Any open panel or the PIN dialog counts as modal, and the key handler receives this flag.
    val modalOpen = qualityMenu.value || advancedMenu.value || channelMenu.value || miniGuide.value ||
        playerCategories.value || pinDialog.value

    // Runs once per route channel. requestLive launches its own coroutine, so the player box asks
    // for focus without waiting for the block check.
    LaunchedEffect(selectedChannelId) {
        requestLive(
            PendingLiveAction.Auto(selectedChannelId), scope, vm, activeCategoryKey, unlockedBlocks,
            pendingAction, pendingBlocks, pin, pinError, pinDialog, controller,
        )
        requestPlayerFocus(playerFocusRequester)
    }
    // The disposal result is built by ControllerDisposer for this controller.
    DisposableEffect(controller) { ControllerDisposer(controller) }
    // The overlay hides after the configured seconds unless its actions hold focus.
    LaunchedEffect(overlayTick.intValue, overlay.value) {
        // Example: with overlaySeconds 5 the overlay hides after 5000 ms. A new tick or toggling
        // the overlay cancels the running delay and starts over.
        if (overlay.value) {
            delay(technical.value.overlaySeconds * 1000L)
            // The overlay stays up while one of its actions holds focus.
            if (!overlayActionsFocused.value) overlay.value = false
        }
    }
    // The tick check skips the first run at 0, so entering the screen does not move focus into the
    // overlay.
    LaunchedEffect(overlayActionRequestTick.intValue) {
        if (overlayActionRequestTick.intValue > 0) {
            withFrameNanos { }
            // overlayActionsFocused is set only when the focus request succeeded, since that flag
            // keeps the overlay from hiding.
            if (runCatching { overlayActionFocus.requestFocus() }.isSuccess) overlayActionsFocused.value = true
        }
    }
    // With a side panel open, back closes all panels and refocuses the player. Otherwise, when
    // nothing is open or the PIN dialog is open, it stops playback and leaves the screen.
    BackHandler {
        when {
            modalOpen && !pinDialog.value -> {
                qualityMenu.value = false; advancedMenu.value = false; channelMenu.value = false
                miniGuide.value = false; playerCategories.value = false
                scope.launch { requestPlayerFocus(playerFocusRequester) }
            }
            else -> {
                controller.stopPlayback()
                nav.popBackStack()
            }
        }
    }

    // Built on every recomposition, so the handler always gets the current modalOpen and
    // channelId.
    val keyHandler = LivePlayerKeyHandler(
        modalOpen, scope, nav, qualityMenu, overlay, overlayTick, advancedMenu, overlayActionsFocused, okStage,
        channelId, zappable, playerState, technical, vm, activeCategoryKey, unlockedBlocks, pendingAction,
        pendingBlocks, pin, pinError, pinDialog, controller, playerFocusRequester, overlayActionRequestTick,
        channelMenu, miniGuide, playerCategories,
    )
    // Rebuilt only when the channel or the zap list changes. The other arguments are state holders
    // whose values are read when an event happens.
    val dragHandler = remember(channelId, zappable) {
        LivePlayerDragHandler(
            dragX, dragY, thresholdPx, nav, overlay, overlayTick, okStage, channelId, zappable, playerState,
            technical, scope, vm, activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks, pin, pinError,
            pinDialog, controller, miniGuide, playerCategories, qualityMenu, advancedMenu,
        )
    }
    // Used by the mini guide. It closes the guide, requests the channel through the parental
    // check, and returns focus to the player box.
    val onSelectChannel: (String) -> Unit = { id ->
        miniGuide.value = false
        requestLive(
            PendingLiveAction.Auto(id), scope, vm, activeCategoryKey, unlockedBlocks,
            pendingAction, pendingBlocks, pin, pinError, pinDialog, controller,
        )
        scope.launch { requestPlayerFocus(playerFocusRequester) }
    }

    // In picture-in-picture mode the overlay, the failure message and the PiP button are not
    // drawn.
    val isMobileInPip = rememberMobilePipMode()
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent(keyHandler)
            .focusRequester(playerFocusRequester)
            .focusable(),
    ) {
        // The video surface sits under the gesture layer and every overlay.
        MobileRemotePlayerView(controller.player, isMobileInPip, Modifier.fillMaxSize())
        // Drags zap or open the guides; a tap shows the overlay.
        Box(
            Modifier.fillMaxSize()
                .pointerInput(dragHandler, dragHandler)
                .clickable { overlay.value = true; overlayTick.intValue++ },
        )
        // The failure message from the player status is centred over the video.
        if (!isMobileInPip) MobilePipButton(Modifier.align(Alignment.TopEnd))
        val status = playerState.value.status
        if (!isMobileInPip && status is PlayerStatus.Failed) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(status.message, color = AppColors.error, style = MaterialTheme.typography.headlineMedium)
            }
        }
        if (!isMobileInPip && overlay.value) {
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(AppColors.background.copy(alpha = 0.85f)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Customizations override the number and name, and each part is dropped when its
                // setting is off or it is null. Example: 7, "Canal X" and "HD" are joined as "7 ·
                // Canal X · HD".
                val custom = customById[channelId]
                val number = (custom?.customNumber ?: channel?.channelNumber)?.takeIf { technical.value.showChannelNumber }
                val quality = playerState.value.currentVariant?.let(::qualityBadgeLabel)?.takeIf { technical.value.showQuality }
                Text(
                    listOfNotNull(number?.toString(), custom?.customName ?: channel?.displayName ?: playerState.value.title, quality).joinToString(" · "),
                    color = AppColors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                )
                epg.first?.let { Text("Agora: ${it.title}", color = AppColors.textSecondary) }
                epg.second?.let { Text("Depois: ${it.title}", color = AppColors.textMuted) }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        // The first action carries overlayActionFocus, the target of the
                        // request-tick effect.
                        FocusButton("Canais", onClick = { miniGuide.value = true; playerCategories.value = false }, modifier = Modifier.focusRequester(overlayActionFocus), compact = true)
                    }
                    // Opening categories closes the mini guide, and opening channels closes the
                    // categories, so only one drawer is shown at a time.
                    item { FocusButton("Categorias", onClick = { playerCategories.value = true; miniGuide.value = false }, compact = true) }
                    item { FocusButton("Qualidade", onClick = { qualityMenu.value = true }, compact = true) }
                    item { FocusButton("Fontes", onClick = { advancedMenu.value = true }, compact = true) }
                    item { FocusButton("Guia", onClick = { nav.navigate(Routes.Guide) }, compact = true) }
                }
            }
        }
        if (miniGuide.value) {
            val entryFocus = remember { FocusRequester() }
            // Index of the playing channel in the zap list, or 0 when it is not there. It sets the
            // initial scroll and tells the item content which row takes entryFocus.
            val targetIndex = zappable.indexOfFirst { it.id == channelId }.coerceAtLeast(0)
            TvPanel(Modifier.align(Alignment.CenterStart).width(360.dp).fillMaxHeight().padding(12.dp)) {
                // rememberLazyListState uses targetIndex only when the state is first created,
                // that is, each time the mini guide opens.
                LazyColumn(state = rememberLazyListState(targetIndex), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(
                        zappable.size,
                        key = MiniGuideItemKey({ _, ch -> ch.id }, zappable),
                        contentType = MiniGuideItemContentType(zappable),
                    ) { index ->
                        MiniGuideItemContent(
                            zappable, vm, channelId, onSelectChannel,
                            { miniGuide.value = false; playerCategories.value = true },
                            zappable, targetIndex, entryFocus,
                        )(this, index)
                    }
                }
            }
            // The effect leaves composition with the panel, so it runs again on every opening.
            // After one frame it focuses the entry row.
            LaunchedEffect(Unit) { withFrameNanos { }; runCatching { entryFocus.requestFocus() } }
        }
        if (playerCategories.value) {
            val categoryFocus = remember { FocusRequester() }
            // Options are "all channels" with a null key, the non-hidden custom categories, then
            // every server category ordered by LivePlayerCategoryComparator, named by its
            // customization when one exists.
            val options = remember(customCategories, liveCategories, catCustom.value) {
                listOf(PlayerCategoryOption(null, "Todos os canais")) +
                    customCategories.filter { !it.hidden }.map { PlayerCategoryOption("custom:${it.id}", it.name) } +
                    liveCategories.sortedWith(LivePlayerCategoryComparator(catCustom)).map { cat ->
                        PlayerCategoryOption("server:${cat.categoryId}", catCustom.value.firstOrNull { it.categoryId == cat.categoryId }?.customName ?: cat.name)
                    }
            }
            // The null key of the first option matches "all channels". A key not found falls back
            // to row 0.
            val selectedIndex = options.indexOfFirst { it.key == activeCategoryKey.value }.coerceAtLeast(0)
            TvPanel(Modifier.align(Alignment.CenterStart).width(320.dp).fillMaxHeight().padding(12.dp)) {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Picking a category sets the active key and switches to the mini guide for
                    // that category. The last callback returns to the mini guide without changing
                    // the key.
                    playerCategoryDrawerItems(
                        options,
                        { key -> activeCategoryKey.value = key; playerCategories.value = false; miniGuide.value = true },
                        selectedIndex,
                        categoryFocus,
                        activeCategoryKey.value,
                        { playerCategories.value = false; miniGuide.value = true },
                    )
                }
            }
            LaunchedEffect(Unit) { withFrameNanos { }; runCatching { categoryFocus.requestFocus() } }
        }
        if (qualityMenu.value) {
            TvPanel(Modifier.align(Alignment.CenterEnd).width(300.dp).padding(12.dp)) {
                Text("Qualidade", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                // One button per QualityPreference entry. Choosing one replays the current channel
                // with that preference through the parental check.
                QualityPreference.entries.forEach { quality ->
                    FocusButton(quality.name, onClick = {
                        qualityMenu.value = false
                        requestLive(
                            PendingLiveAction.Auto(channelId, quality), scope, vm, activeCategoryKey, unlockedBlocks,
                            pendingAction, pendingBlocks, pin, pinError, pinDialog, controller,
                        )
                    }, modifier = Modifier.fillMaxWidth(), compact = true)
                }
            }
        }
        if (advancedMenu.value) {
            // A null or blank region is grouped as "Nacional". distinct keeps the order of first
            // appearance.
            val regions = remember(variants) { variants.map { it.region?.takeIf { r -> r.isNotBlank() } ?: "Nacional" }.distinct() }
            // The selection resets to the first region whenever the region list changes. With no
            // variants there is no region and no source is shown.
            val selectedRegion = remember(regions) { mutableStateOf(regions.firstOrNull().orEmpty()) }
            // Uses the same normalisation as regions, so variants without a region match the
            // "Nacional" chip.
            val shown = variants.filter { (it.region?.takeIf { r -> r.isNotBlank() } ?: "Nacional") == selectedRegion.value }
            val onVariant: (Long) -> Unit = { id ->
                advancedMenu.value = false
                requestLive(
                    PendingLiveAction.Variant(channelId, id), scope, vm, activeCategoryKey, unlockedBlocks,
                    pendingAction, pendingBlocks, pin, pinError, pinDialog, controller,
                )
            }
            TvPanel(Modifier.align(Alignment.CenterEnd).width(380.dp).fillMaxHeight().padding(12.dp)) {
                Text("Fontes", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                // Region chips appear only when there is more than one region to choose from.
                if (regions.size > 1) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(regions.size, key = ChannelRegionKey({ it }, regions), contentType = ChannelRegionContentType(ChannelRegionNoContentType, regions)) { i ->
                            ChannelRegionContent(regions, selectedRegion)(this, i)
                        }
                    }
                }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(shown.size, key = ChannelVariantKey({ it.id }, shown), contentType = ChannelVariantContentType(ChannelVariantNoContentType, shown)) { i ->
                        ChannelVariantContent(shown, playerState.value.currentVariant?.id, onVariant)(this, i)
                    }
                }
                // Asks the controller to retry or fail over, with a fixed reason string, and
                // closes the panel.
                FocusButton("Tentar outra fonte", onClick = { advancedMenu.value = false; controller.retryOrFailover("Troca manual de fonte") }, compact = true)
            }
        }
        if (channelMenu.value) {
            TvPanel(Modifier.align(Alignment.Center).width(320.dp)) {
                Text(channel?.displayName.orEmpty(), color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                // Toggles the live favourite for the current channel and closes the menu.
                FocusButton("Favoritar", onClick = { vm.toggleFavorite(FavoriteType.LIVE, channelId); channelMenu.value = false }, modifier = Modifier.fillMaxWidth())
                FocusButton("Editar canal", onClick = { channelMenu.value = false; nav.navigate(Routes.channelEditor(channelId)) }, modifier = Modifier.fillMaxWidth())
                FocusButton("Guia", onClick = { channelMenu.value = false; nav.navigate(Routes.Guide) }, modifier = Modifier.fillMaxWidth())
            }
        }
    }

    // PIN dialog for a held action. Its state is filled by requestLive.
    if (pinDialog.value) {
        // Cancelling drops the held action. If nothing is playing, for example when the first
        // channel was blocked, it also stops playback and leaves the screen.
        val closePin = {
            pinDialog.value = false
            pendingAction.value = null
            if (playerState.value.status !is PlayerStatus.Playing) {
                controller.stopPlayback()
                nav.popBackStack()
            }
        }
        AlertDialog(
            onDismissRequest = { closePin() },
            title = ComposableSingletonsLiveScreens.blockedContentTitle,
            text = {
                Column {
                    Text("Digite o PIN para assistir a este canal.")
                    TvTextField(
                        value = pin.value,
                        onValueChange = { pin.value = it.filter(Char::isDigit).take(8); pinError.value = false },
                        label = if (pinError.value) "PIN incorreto" else "PIN",
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                FocusButton("Confirmar", onClick = {
                    if (vm.container.pinManager.verify(pin.value)) {
                        // The confirm button is enabled from 4 digits, and the field keeps at most
                        // 8 digits. A correct PIN unlocks only the keys listed for this action, so
                        // later requests needing the same keys skip the dialog.
                        unlockedBlocks.addAll(pendingBlocks.value)
                        pinDialog.value = false
                        // The held action plays as parentally authorized, then it is cleared.
                        pendingAction.value?.let { playPendingLive(it, controller, parentalAuthorized = true) }
                        pendingAction.value = null
                    } else {
                        // A wrong PIN keeps the dialog open. The field label shows the error until
                        // the next edit resets it.
                        pinError.value = true
                    }
                }, enabled = pin.value.length >= 4)
            },
            dismissButton = { FocusButton("Cancelar", onClick = { closePin() }) },
        )
    }
}

// ===== Guide =====

@Composable
internal fun GuideRow(
    vm: AppViewModel,
    channel: CanonicalChannelEntity,
    customName: String,
    customLogo: String?,
    onClick: () -> Unit,
) {
    // The programme flow is rebuilt only when the row's channel changes.
    val programs by remember(channel.id) { vm.container.library.epg(channel.id) }.collectAsState(emptyList())
    // The time is taken once when the row first composes and is not updated while the row stays on
    // screen.
    val now = remember { System.currentTimeMillis() }
    // Start times are formatted as hours and minutes with the default locale and time zone.
    val timeFormat = remember { SimpleDateFormat("HH:mm") }
    // Set by the programme cells. The row subtitle then shows the start time and title, plus the
    // description on a new line when it is not blank. With no selection it shows the channel
    // number.
    val selectedProgram = remember { mutableStateOf<EpgProgramEntity?>(null) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TvListItem(
            title = customName,
            subtitle = selectedProgram.value?.let { program ->
                "${timeFormat.format(Date(program.startUtcMillis))} · ${program.title}" +
                    (program.description?.takeIf { it.isNotBlank() }?.let { "\n$it" } ?: "")
            } ?: channel.channelNumber?.let { "Canal $it" },
            logoUrl = customLogo,
            modifier = Modifier.fillMaxWidth(),
            onClick = onClick,
        )
        if (programs.isEmpty()) {
            Text("Sem programação no momento", color = AppColors.textMuted, modifier = Modifier.padding(start = 12.dp))
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Programme cells are keyed by programme id and share the row's time, format and
                // selection state.
                items(programs.size, key = ProgramKey({ it.id }, programs), contentType = ProgramContentType(ProgramNoContentType, programs)) { i ->
                    ProgramContent(programs, now, timeFormat, selectedProgram)(this, i)
                }
            }
        }
    }
}

/**
 * Guide screen. It uses the same hidden and blocked filtering as the live list, but without
 * categories, and gives each channel a row with its programmes.
 */
@Composable
fun GuideScreen(vm: AppViewModel, nav: NavHostController) {
    val live by vm.live.collectAsStateWithLifecycle()
    val myTvChannels by vm.myTvChannels.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val channelCustomizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val technical by vm.technical.collectAsStateWithLifecycle()
    val blockedLiveChannels by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedLiveCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val hideBlocked = technical.hideBlockedContent && vm.container.pinManager.hasPin()
    val customById = remember(channelCustomizations) { channelCustomizations.associateBy { it.logicalChannelId } }
    // The guide follows the My TV lineup when there is one, else every channel.
    val myTvKey = customCategories.firstOrNull { it.id.endsWith(":my-tv") }?.let { "custom:${it.id}" }
    // The My TV lineup is used when it has channels, otherwise all live channels. The list is
    // typed as List<Any?> to match the item content helpers.
    val channels: List<Any?> = remember(live, myTvChannels, customById, blockedLiveChannels, blockedLiveCategories, hideBlocked) {
        visibleLiveChannels(myTvChannels.ifEmpty { live }, customById, blockedLiveChannels, blockedLiveCategories, hideBlocked)
    }
    // The My TV category key is passed on only while its lineup is in use. Otherwise the empty key
    // is passed, which liveCategoryChannels treats as all channels.
    val playerKey = if (myTvChannels.isNotEmpty()) myTvKey.orEmpty() else ""
    Column(Modifier.fillMaxSize().background(AppColors.background).padding(16.dp)) {
        TvPageHeader("Guia de programação", "${channels.size} canais")
        // No channels after filtering shows a hint to sync a server.
        if (channels.isEmpty()) {
            EmptyState("Nenhum canal", "Sincronize um servidor para ver a programação.")
        } else {
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each row receives the index, the whole list, the customizations and the category
                // key used when a channel is opened.
                items(channels.size, contentType = GuideItemContentTypeAt(GuideItemNoContentType, channels)) { index ->
                    GuideItemContent(index, channels, customById, vm, nav, playerKey)
                }
            }
        }
    }
}
