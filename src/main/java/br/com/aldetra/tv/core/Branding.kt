/*
 * Fixed app name and schema version constants shared by the code.
 */
package br.com.aldetra.tv.core

object Branding {
    const val APP_NAME = "AldeTra"
    const val SUPPORT_SCHEMA_VERSION = 1
}
