package br.com.aldetra.tv.player

import androidx.media3.datasource.HttpDataSource

/**
 * Filter to identify response code exceptions
 */
object InvalidResponseCodeFilter : (Any?) -> Boolean {
    override fun invoke(element: Any?): Boolean {
       return element is HttpDataSource.InvalidResponseCodeException
    }
}
