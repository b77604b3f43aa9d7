package br.com.aldetra.tv.core

enum class CodecPreference { AUTO, HEVC, AVC }
