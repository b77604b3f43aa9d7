package br.com.aldetra.tv.core

enum class CategoryScope { BRAZIL, FOREIGN, UNKNOWN, ADULT, THEMED_24H, DYNAMIC }
