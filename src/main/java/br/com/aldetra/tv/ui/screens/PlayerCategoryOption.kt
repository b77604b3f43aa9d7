/*
 * One drawer category: a nullable key compared with selectedKey, plus its label.
 */
package br.com.aldetra.tv.ui.screens

internal data class PlayerCategoryOption(val key: String?, val name: String)
