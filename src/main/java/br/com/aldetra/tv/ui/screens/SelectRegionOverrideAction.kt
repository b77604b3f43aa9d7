/*
 * A click callback sets the editor's region field to one code; saving turns a blank code into
 * null.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectRegionOverrideAction(
    private val code: String,
    private val region: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        region.value = code
    }
}
