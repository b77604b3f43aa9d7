/*
 * Renders one channel search result: the entry at index i is cast to CanonicalChannelEntity, given
 * a status badge from its mapping source and the hidden and membership sets, and shown by
 * SearchChannelListRow with remembered focus, long-press and click actions. Callers invoke an
 * instance with the lazy item scope and index, like an item-content lambda.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

internal class ChannelItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val manuallyHiddenChannelIds: Set<String>,
    private val myTvMembershipSet: Set<String>,
    private val nav: NavHostController,
    private val profile: State<UserProfileEntity?>,
    private val manuallyHiddenCategoryIds: Set<String>,
    private val categoryNamesById: Map<String, String>,
    private val resultsFocused: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) = LazyItem(scope, i)
    @Composable
    private fun LazyItem(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the entry is not a CanonicalChannelEntity, so this content
        // must only be given channel entries.
        val entity: CanonicalChannelEntity = items[i] as CanonicalChannelEntity
        // Badge precedence: a virtual My TV channel that is also hidden, then virtual alone, then
        // manually hidden, then a hidden origin category, then absence from myTvMembershipSet;
        // null means no badge. Example: a non-virtual, unhidden channel missing from the
        // membership set gets FORA DA MINHA TV.
        val badge: String? = if (entity.mappingSource == "MY_TV_VIRTUAL" && manuallyHiddenChannelIds.contains(entity.id)) {
            "OCULTO \u00B7 MINHA TV"
        } else if (entity.mappingSource == "MY_TV_VIRTUAL") {
            "MINHA TV"
        } else if (manuallyHiddenChannelIds.contains(entity.id)) {
            "OCULTO"
        } else {
            val originalCategoryId: String? = entity.originalCategoryId
            var categoryName: String? = null
            if (originalCategoryId != null && manuallyHiddenCategoryIds.contains(originalCategoryId)) {
                categoryName = categoryNamesById[originalCategoryId]
                // A missing or blank category name keeps the plain hidden-category label.
                if (categoryName != null && !categoryName.isBlank()) {
                    "ORIGEM: CATEGORIA OCULTA \u00B7 " + categoryName
                } else {
                    "ORIGEM: CATEGORIA OCULTA"
                }
            } else {
                if (!myTvMembershipSet.contains(entity.id))
                    "FORA DA MINHA TV"
                else
                    null
            }
        }
        // No keys, so this is built once per item composition and keeps the first
        // resultsFocused.
        val onFocus = remember {
            FocusResultsAction(resultsFocused)
        }
        // Keyed on nav and entity so a long press edits the channel this slot currently shows.
        val onLongClick = remember(nav, entity) {
            OpenChannelEditorAction(nav, entity)
        }
        // Rebuilt whenever profile, nav or entity changes, so the action never holds a
        // stale profile or channel.
        val onClick = remember(profile, nav, entity) {
            PlayChannelNavigation(nav, entity, profile)
        }
        SearchChannelListRow(
            vm,
            entity,
            badge,
            onFocus,
            onLongClick,
            onClick
        )
    }
}
