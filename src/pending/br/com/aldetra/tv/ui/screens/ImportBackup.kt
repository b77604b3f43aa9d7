package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.State

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

// Called from the settings lambda (suspend function in coroutine body)
private suspend fun importBackup(context: Context, uri: Uri, vm: AppViewModel, profileState: State<UserProfileEntity?>) {
    runCatching {
        // A null stream becomes the "Arquivo vazio" error via the same failure toast; use closes
        // the reader.
        val json = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: error("Arquivo vazio")
        // If there is no current profile, the !! throws here and runCatching turns it into a
        // toast.
        vm.container.library.importCustomizations(profileState.value!!.id, json)
    }.onSuccess { Toast.makeText(context, "Backup importado", Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
}
