/*
 * Builds navigation route strings, with fixed destinations as constants and parameterised ones
 * URL-encoding each argument into its path segment.
 */
package br.com.aldetra.tv.ui

import android.net.Uri
import androidx.navigation.NavHostController

object Routes {
    const val Servers = "servers"
    const val Home = "home"
    const val Bootstrap = "bootstrap"
    const val Settings = "settings"
    const val Profiles = "profiles"
    const val ProfileSelect = "profile-select"
    const val Live = "live"
    const val Movies = "movies"
    const val Series = "series"
    const val AdultContent = "adult-content"
    const val Categories = "categories"
    const val Favorites = "favorites"
    const val Search = "search"
    const val Guide = "guide"
    const val Diagnostics = "diagnostics"
    const val MappingDiagnostics = "mapping-diagnostics"
    const val EpgDiagnostics = "epg-diagnostics"
    /**
     * A null or blank categoryKey drops the category segment, e.g. player("a b") gives
     * "player/a%20b" and player("a", "x") gives "player/a/category/x".
     */
    fun player(id: String, categoryKey: String? = null) = if (categoryKey.isNullOrBlank()) "player/${Uri.encode(id)}" else "player/${Uri.encode(id)}/category/${Uri.encode(categoryKey)}"
    fun region(id: String) = "region/${Uri.encode(id)}"
    fun sync(id: String) = "sync/${Uri.encode(id)}"
    fun episodePlayer(id: String) = "episode-player/${Uri.encode(id)}"
    fun movie(id: String) = "movie/${Uri.encode(id)}"
    fun seriesDetail(id: String) = "series-detail/${Uri.encode(id)}"
    /**
     * restart is always emitted, e.g. vodPlayer("7") gives "vod-player/7?restart=false".
     */
    fun vodPlayer(id: String, restart: Boolean = false) = "vod-player/${Uri.encode(id)}?restart=$restart"
    fun categoryEditor(type: String, id: String) =
        "category-editor/${Uri.encode(type)}/${Uri.encode(id)}"

    fun channelEditor(id: String) =
        "channel-editor/${Uri.encode(id)}"

    fun merge(id: String) =
        "merge/${Uri.encode(id)}"

    /**
     * Long ids print as digits, so no encoding is applied.
     */
    fun variantMove(id: Long) =
        "variant-move/$id"

    fun variantTest(id: Long) =
        "variant-test/$id"
}

fun NavHostController.resetTo(route: String) {
    navigate(route) {
        // Pops the back stack up to and including the start destination, so Back cannot return to
        // earlier screens.
        popUpTo(graph.startDestinationId) { inclusive = true }
        launchSingleTop = true
    }
}
