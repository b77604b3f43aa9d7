/*
 * Groups search results of any type under one section label.
 */
package br.com.aldetra.tv.core

data class SearchBundle<T>(val section: String, val items: List<T>)
