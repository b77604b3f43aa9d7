package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel

/**
 * Draws one VOD category row with a parental block switch. Every entry in items must be a
 * VodCategoryEntity, or the cast below throws.
 */
class AdultContentVodCategoryItem(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val serverState: State<ServerProfileEntity?>,
    private val profileState: State<UserProfileEntity?>,
    private val pinConfiguredState: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(it: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The scope is compared only when the caller did not report its state: 4 marks it changed,
        // 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(it)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when both arguments are known unchanged and skipping is
        // allowed; the previous row is then kept.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val category = items[index] as VodCategoryEntity
            composer.startReplaceGroup(1261011085)
            sourceInformation(composer, "CN(category)*596@37319L53,596@37186L186:SettingsScreens.kt#khgmzq")
            // The category key is scoped to the server when one is selected
            val server = serverState.value
            val categoryKey: String?
            if (server == null) {
                categoryKey = category.categoryId
            } else {
                categoryKey = "${server.id}:${category.categoryId}"
            }
            val vm = this@AdultContentVodCategoryItem.vm
            val profileId = profileState.value?.id
            val name = category.name
            // False when no PIN is configured or no server is selected, even if admin
            // authorization is held.
            val parentalAdminProtected = (pinConfiguredState.value && serverState.value != null)
            val parentalAdminAuthorized = this@AdultContentVodCategoryItem.parentalAdminAuthorized

            sourceInformationMarkerStart(composer, 1287611113, "CC(remember):SettingsScreens.kt#9igjgp")
            // The unlock callback is rebuilt only when the view model instance or session key
            // changes, so recompositions reuse the same function object.
            val invalid = composer.changedInstance(this@AdultContentVodCategoryItem.vm) or composer.changed(this@AdultContentVodCategoryItem.parentalAdminSessionKey)
            val rememberedValue = composer.rememberedValue()
            val onUnlock = if (invalid || rememberedValue === Composer.Empty) {
                val newUnlock = UnlockParentalSession8(this@AdultContentVodCategoryItem.vm, this@AdultContentVodCategoryItem.parentalAdminSessionKey)
                composer.updateRememberedValue(newUnlock)
                newUnlock
            } else {
                rememberedValue
            }
            sourceInformationMarkerEnd(composer)

            ParentalBlockRow(
                vm,
                profileId,
                "VOD_CATEGORY",
                categoryKey,
                name,
                parentalAdminProtected,
                parentalAdminAuthorized,
                onUnlock as Function0<Unit>,
                composer,
                AppViewModel.`$stable` or 384
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
