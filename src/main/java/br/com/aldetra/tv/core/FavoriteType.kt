package br.com.aldetra.tv.core

enum class FavoriteType { LIVE, VOD, SERIES }
