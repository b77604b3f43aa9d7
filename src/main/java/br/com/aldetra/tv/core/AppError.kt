/*
 * Error value carrying a category, a user-facing text and optional technical detail.
 */
package br.com.aldetra.tv.core

data class AppError(
    val category: AppErrorCategory,
    val userMessage: String,
    val technicalMessage: String? = null,
    val recoverable: Boolean = true,
)
