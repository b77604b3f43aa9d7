/*
 * User quality choice: automatic, the best available, or one fixed resolution tier.
 */
package br.com.aldetra.tv.core

enum class QualityPreference { AUTO, BEST, UHD4K, FHD, HD, SD }
