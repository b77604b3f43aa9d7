/*
 * Resolution tiers carrying an integer rank, UNKNOWN lowest, for ordering comparisons.
 */
package br.com.aldetra.tv.core

enum class ResolutionClass(val rank: Int) {
    UNKNOWN(0), SD(1), HD(2), FHD(3), UHD4K(4)
}
