package br.com.aldetra.tv.core

data class ClaroLineupEntry(
    val number: Int,
    val officialName: String,
    val canonicalKey: String?,
    val aliases: List<String>,
)
