/*
 * Wraps openCategoriesAndFocus as a no-argument callback. The coroutine scope, state holders, list
 * state, target index and focus requester are captured when the action is built.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class OpenCategoriesAndFocusAction(
    private val scope: CoroutineScope,
    private val listFocused: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>,
    private val showCategories: MutableState<Boolean>,
    private val categoryListState: LazyListState,
    private val categoryFocusIndex: Int,
    private val categoryFocusRequester: FocusRequester
) : () -> Unit {
    /**
     * categoryFocusIndex is a fixed Int, so a changed focus target needs a new instance to take
     * effect.
     */
    override fun invoke() = openCategoriesAndFocus(
        scope,
        listFocused,
        pendingListFocus,
        showCategories,
        categoryListState,
        categoryFocusIndex,
        categoryFocusRequester
    )
}
