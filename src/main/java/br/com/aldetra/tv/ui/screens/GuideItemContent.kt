/*
 * Renders the guide row for the item at index, giving GuideRow the resolved name and logo and a
 * click action that navigates to the player route with the channel id and myTvKey.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes

// One guide row; a channel's customization overrides its name and logo.
@Composable
internal fun LazyItemScope.GuideItemContent(
    index: Int,
    items: List<Any?>,
    customById: Map<String, ChannelCustomizationEntity>,
    vm: AppViewModel,
    nav: NavHostController,
    myTvKey: String
) {
    // Throws ClassCastException unless the item at index is a CanonicalChannelEntity.
    val channel = items[index] as CanonicalChannelEntity
    val custom = customById[channel.id]
    // A missing customization, or a null field within it, falls back to the channel's own value.
    val customName = custom?.customName ?: channel.displayName
    val customLogo = custom?.customLogoUrl ?: channel.logoUrl
    GuideRow(
        vm,
        channel,
        customName,
        customLogo,
        { nav.navigate(Routes.player(channel.id, myTvKey)) }
    )
}
