/*
 * Holds the favourites and search screens. FavoritesScreen turns stored favourite records into
 * library items off the composition, then lists them in three sections where long press toggles
 * the favourite and click opens the item. SearchScreen keeps its own query text, runs the view
 * model search once typing pauses, and can fill the query from speech recognition. Its results are
 * drawn in up to four sections through per-item content classes that share the hidden-id sets, My
 * TV membership, category names and the resultsFocused flag computed here.
 */
package br.com.aldetra.tv.ui.screens

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

import br.com.aldetra.tv.core.FavoriteType
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

import kotlinx.coroutines.delay

// ===== Favorites =====

@Composable
fun FavoritesScreen(vm: AppViewModel, nav: NavHostController) {
    // Collection stops while the lifecycle is below started, so favourites are not resolved in the
    // background.
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    // Favourites whose item is gone from the library are left out.
    val resolved by produceState<List<FavoriteResolved>?>(null, favorites) {
        // produceState starts at null, which the body below shows as loading, and reruns this
        // block on every new favorites list, replacing the whole resolved list.
        val library = vm.container.library
        value = favorites.mapNotNull { favorite ->
            when (favorite.type) {
                // The type is stored as the enum name; a record with type "LIVE" is looked up with
                // channel, and any unrecognised type string falls to else and is dropped.
                FavoriteType.LIVE.name -> library.channel(favorite.itemId)?.let { FavoriteResolved.Live(it) }
                FavoriteType.VOD.name -> library.movie(favorite.itemId)?.let { FavoriteResolved.Vod(it) }
                FavoriteType.SERIES.name -> library.seriesItem(favorite.itemId)?.let { FavoriteResolved.Series(it) }
                else -> null
            }
        }
    }
    Column(Modifier.fillMaxSize().background(AppColors.background).padding(16.dp)) {
        TvPageHeader("Favoritos", "Pressione e segure para remover")
        // Copied into a local value because a delegated property cannot be smart cast, and the
        // branches below rely on it being non-null.
        val items = resolved
        when {
            items == null -> LoadingState()
            items.isEmpty() -> EmptyState("Nenhum favorito", "Favorite canais, filmes e séries para vê-los aqui.")
            else -> {
                // filterIsInstance keeps the original order inside each group, but the screen
                // always shows channels, then movies, then series, whatever order the favourites
                // came in.
                val channels = items.filterIsInstance<FavoriteResolved.Live>()
                val movies = items.filterIsInstance<FavoriteResolved.Vod>()
                val series = items.filterIsInstance<FavoriteResolved.Series>()
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The section title is added only for a non-empty group; items(0) for an empty
                    // group adds nothing.
                    if (channels.isNotEmpty()) item(content = sectionTitleTv)
                    items(channels.size) { i ->
                        val channel = channels[i].channel
                        TvListItem(
                            title = channel.displayName,
                            subtitle = channel.channelNumber?.let { "Canal $it" },
                            logoUrl = channel.logoUrl,
                            modifier = Modifier.fillMaxWidth(),
                            onLongClick = { vm.toggleFavorite(FavoriteType.LIVE, channel.id) },
                            onClick = { nav.navigate(Routes.player(channel.id)) },
                        )
                    }
                    if (movies.isNotEmpty()) item(content = sectionTitleFilmes)
                    items(movies.size) { i ->
                        val movie = movies[i].movie
                        TvListItem(
                            title = movie.name,
                            subtitle = listOfNotNull(movie.year, movie.genre).joinToString(" · ").ifBlank { "Filme" },
                            imageUrl = movie.streamIcon,
                            modifier = Modifier.fillMaxWidth(),
                            width = 68.dp,
                            aspectRatio = 2f / 3f,
                            contentScale = ContentScale.Crop,
                            onLongClick = { vm.toggleFavorite(FavoriteType.VOD, movie.id) },
                            onClick = OpenMovieAction(nav, movie),
                        )
                    }
                    if (series.isNotEmpty()) item(content = sectionTitleSeries)
                    items(series.size) { i ->
                        val show = series[i].series
                        TvListItem(
                            title = show.name,
                            subtitle = listOfNotNull(show.releaseDate, show.genre).joinToString(" · ").ifBlank { "Série" },
                            imageUrl = show.cover,
                            modifier = Modifier.fillMaxWidth(),
                            width = 68.dp,
                            aspectRatio = 2f / 3f,
                            contentScale = ContentScale.Crop,
                            onLongClick = { vm.toggleFavorite(FavoriteType.SERIES, show.id) },
                            onClick = OpenSeriesAction(nav, show),
                        )
                    }
                }
            }
        }
    }
}

// ===== Search =====

@Composable
internal fun SearchChannelListRow(
    vm: AppViewModel,
    channel: CanonicalChannelEntity,
    badge: String?,
    onFocus: () -> Unit,
    onLongClick: () -> Unit,
    onClick: () -> Unit,
) {
    // A badge takes precedence over the channel number: badge null and number 5 give "Canal 5",
    // and with neither the subtitle is null.
    TvListItem(
        title = channel.displayName,
        subtitle = badge ?: channel.channelNumber?.let { "Canal $it" },
        logoUrl = channel.logoUrl,
        modifier = Modifier.fillMaxWidth(),
        onFocus = onFocus,
        onLongClick = onLongClick,
        onClick = onClick,
    )
}

@Composable
fun SearchScreen(vm: AppViewModel, nav: NavHostController) {
    val state by vm.search.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    // Kept as the State object rather than its value, and passed on in that form to
    // ChannelItemContent.
    val profile = vm.activeProfile.collectAsStateWithLifecycle()
    val myTvChannels by vm.myTvChannels.collectAsStateWithLifecycle()
    val myTvSourceLogicalIds by vm.myTvSourceLogicalIds.collectAsStateWithLifecycle()
    val channelCustomizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val categoryCustomizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    // Seeded from the last query the view model searched and saved across configuration changes;
    // typing updates only this local value until the effect below calls vm.search.
    var query by rememberSaveable { mutableStateOf(state.query) }
    // One flag shared by every result item content object, so they all read and write the same
    // focus state.
    val resultsFocused = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Typing settles for a moment before the search runs.
    LaunchedEffect(query, activeServer?.id) {
        // Each change of query or server restarts the effect and cancels a pending delay, so
        // typing "glo" then "glob" within 300 ms searches only "glob". Nothing runs without a
        // server, or when the query equals the last searched one and no search is loading.
        if (activeServer != null && (query != state.query || state.loading)) {
            delay(300)
            vm.search(query)
        }
    }

    // Created once per context; null where recognition is unavailable, and then the voice button
    // is not shown.
    val speechRecognizer = remember(context) {
        if (SpeechRecognizer.isRecognitionAvailable(context)) SpeechRecognizer.createSpeechRecognizer(context) else null
    }
    DisposableEffect(speechRecognizer) {
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                // Only the first recognition candidate is used; writing it into query triggers the
                // debounced search like typed text. Every other callback, errors included, is
                // ignored.
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { query = it }
            }
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onError(error: Int) = Unit
            override fun onPartialResults(partialResults: Bundle?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        // Disposal is handed to SpeechRecognizerDisposable with this effect scope and the
        // recognizer, which may be null.
        SpeechRecognizerDisposable(this, speechRecognizer)
    }

    // These sets are rebuilt only when their source list changes, so lookups during item
    // composition do not refilter the customisations.
    val manuallyHiddenChannelIds = remember(channelCustomizations) { channelCustomizations.filter { it.hidden }.map { it.logicalChannelId }.toSet() }
    val manuallyHiddenCategoryIds = remember(categoryCustomizations) { categoryCustomizations.filter { it.hidden }.map { it.categoryId }.toSet() }
    // Union of My TV channel ids and source logical ids; an id present in both lists appears once.
    val myTvMembershipSet = remember(myTvChannels, myTvSourceLogicalIds) { (myTvChannels.map { it.id } + myTvSourceLogicalIds).toSet() }
    // If two categories share an id, associate keeps the name of the later one.
    val categoryNamesById = remember(liveCategories) { liveCategories.associate { it.categoryId to it.name } }
    val results = state.results

    Column(Modifier.fillMaxSize().background(AppColors.background).padding(16.dp)) {
        TvPageHeader("Buscar", "Canais, filmes, séries e programação")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TvTextField(
                value = query,
                onValueChange = { query = it },
                label = "Nome",
                modifier = Modifier.weight(1f),
            )
            if (speechRecognizer != null) {
                // The language model is free-form and the language is fixed to pt-BR; the result
                // comes back through the listener set above, not from this call.
                FocusButton("Voz", onClick = {
                    speechRecognizer.startListening(
                        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR"),
                    )
                }, compact = true)
            }
        }
        // Results count as empty only when all four lists are empty; one program match alone is
        // enough to show the list.
        val empty = results.channels.isEmpty() && results.movies.isEmpty() && results.series.isEmpty() && results.programs.isEmpty()
        // Branch order matters: a blank query shows nothing even when old results remain, the
        // loading state appears only while nothing is available yet, and results from an earlier
        // search stay visible while a new one loads.
        when {
            query.isBlank() -> Unit
            state.loading && empty -> LoadingState("Buscando...")
            empty -> EmptyState("Nada encontrado", "Nenhum resultado para \"$query\".")
            else -> LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Widened to List<Any?> because the content type and item content classes take
                // untyped lists.
                val channels: List<Any?> = results.channels
                val movies: List<Any?> = results.movies
                if (channels.isNotEmpty()) item(content = sectionTitleTv)
                items(channels.size, contentType = ChannelItemContentType(ChannelItemNullType, channels)) { i ->
                    ChannelItemContent(
                        channels, vm, manuallyHiddenChannelIds, myTvMembershipSet, nav, profile,
                        manuallyHiddenCategoryIds, categoryNamesById, resultsFocused,
                    )(this, i)
                }
                if (movies.isNotEmpty()) item(content = sectionTitleFilmes)
                items(movies.size, contentType = MovieItemContentType(MovieItemNullType, movies)) { i ->
                    MovieItemContent(movies, nav, resultsFocused)(this, i)
                }
                if (results.series.isNotEmpty()) item(content = sectionTitleSeries)
                // A new content object is built for each item at each composition; the series and
                // program sections use no content type.
                items(results.series.size) { index -> SearchSeriesItemContent(results.series, nav, resultsFocused)(this, index) }
                if (results.programs.isNotEmpty()) item(content = sectionTitleProgramacao)
                items(results.programs.size) { index -> EpgProgramItemContent(results.programs)(this, index) }
            }
        }
    }
}
