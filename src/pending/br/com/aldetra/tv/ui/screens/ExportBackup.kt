package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.State

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

// Called from the settings lambda (suspend function in coroutine body)
private suspend fun exportBackup(vm: AppViewModel, context: Context, uri: Uri, profileState: State<UserProfileEntity?>) {
    // Any exception lands in onFailure and is shown as a long toast with its message.
    runCatching {
        // If there is no current profile, the !! throws inside runCatching, so the user sees a
        // toast, not a crash.
        val json = vm.container.library.exportCustomizations(profileState.value!!.id)
        context.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { it.write(json) }
    }.onSuccess { Toast.makeText(context, "Backup exportado", Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
}
