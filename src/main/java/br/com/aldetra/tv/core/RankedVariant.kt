/*
 * Pairs a variant candidate with its score and a text explaining that score.
 */
package br.com.aldetra.tv.core

data class RankedVariant(
    val candidate: VariantCandidate,
    val score: Int,
    val explanation: String
)
