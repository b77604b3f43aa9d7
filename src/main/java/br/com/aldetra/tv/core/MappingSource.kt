package br.com.aldetra.tv.core

enum class MappingSource { MANUAL, CATALOG, ORIGINAL }
