package br.com.aldetra.tv.core

import android.content.Context
import android.content.SharedPreferences

/** Keeps each server's username and password on the device, keyed by server id. */
class CredentialVault(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("server_credentials", Context.MODE_PRIVATE)

    fun save(serverId: String, username: String, password: String) {
        prefs.edit()
            .putString("$serverId:username", username)
            .putString("$serverId:password", password)
            .apply()
    }

    fun remove(serverId: String) {
        prefs.edit()
            .remove("$serverId:username")
            .remove("$serverId:password")
            .apply()
    }

    fun username(serverId: String): String? = prefs.getString("$serverId:username", null)

    fun password(serverId: String): String? = prefs.getString("$serverId:password", null)
}
