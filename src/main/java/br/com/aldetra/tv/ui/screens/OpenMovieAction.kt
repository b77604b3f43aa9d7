/*
 * Callback that navigates the captured controller to the route Routes.movie returns for the
 * captured movie's id.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.Routes

internal class OpenMovieAction(
    private val nav: NavHostController,
    private val movie: VodItemEntity,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.movie(movie.id))
    }
}
