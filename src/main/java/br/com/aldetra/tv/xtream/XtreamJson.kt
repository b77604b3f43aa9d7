/*
 * Lenient readers for Xtream JSON, where a field may arrive as a string or a number and blank or
 * "null" means missing. The scalar readers go through [str], so a key that holds an object or
 * array makes them throw from jsonPrimitive.
 */
package br.com.aldetra.tv.xtream

import br.com.aldetra.tv.core.AppError
import br.com.aldetra.tv.core.AppErrorCategory
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// Trimmed string content; empty values and the literal "null" count as absent.
internal fun JsonObject.str(key: String): String? =
    get(key)?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { value ->
        value.isNotEmpty() && !value.equals("null", ignoreCase = true)
    }

/**
 * The trimmed text is parsed first, so " 42 " gives 42. If that fails, the primitive's own numeric
 * read is tried.
 */
internal fun JsonObject.int(key: String): Int? =
    str(key)?.toIntOrNull() ?: get(key)?.jsonPrimitive?.intOrNull

internal fun JsonObject.long(key: String): Long? =
    str(key)?.toLongOrNull() ?: get(key)?.jsonPrimitive?.longOrNull

/**
 * The match ignores case: "YES" gives true, a JSON false gives false, and "2" gives null.
 */
internal fun JsonObject.bool(key: String): Boolean? =
    when (str(key)?.lowercase()) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> null
    }

internal fun JsonObject.obj(key: String): JsonObject? =
    get(key) as? JsonObject

internal fun JsonObject.arr(key: String): JsonArray? =
    get(key) as? JsonArray

/**
 * Anything but an array, including JsonNull, becomes an empty array, so callers iterate nothing.
 */
internal fun JsonElement.asArraySafe(): JsonArray =
    this as? JsonArray ?: JsonArray(emptyList())

/**
 * The label begins the Parser-category message.
 */
internal fun JsonElement.asArrayOrThrow(label: String): JsonArray =
    this as? JsonArray
        ?: throw XtreamException(AppError(AppErrorCategory.Parser, "$label retornou um formato inesperado."))
