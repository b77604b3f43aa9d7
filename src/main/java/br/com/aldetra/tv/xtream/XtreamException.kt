/*
 * Carries an AppError as an unchecked exception whose message is the error's userMessage.
 */
package br.com.aldetra.tv.xtream

import br.com.aldetra.tv.core.AppError

class XtreamException(
    val appError: AppError,
    cause: Throwable? = null
) : RuntimeException(appError.userMessage, cause)
