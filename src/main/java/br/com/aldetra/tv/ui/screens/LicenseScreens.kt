/*
 * Renders the screens shown for a license state. LicenseBlockedScreen maps the snapshot's code to
 * a Portuguese title and message, then adds the expiry date, the device activation code and an
 * optional QR code built from the snapshot's action URL. Its only control is a retry button that
 * calls onRetry. TrialStartupNotice shows a small card in the top-right corner with the trial days
 * left and hides it after seven seconds. Private helpers work out the whole days left, format
 * timestamps for pt-BR and draw a QR matrix into a bitmap.
 */
package br.com.aldetra.tv.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.licensing.LicenseSnapshot
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Holds no license logic of its own: the caller chooses when to show it, and the retry button only
 * calls onRetry, so any new check and the switch back to normal content are up to the caller.
 */
@Composable
fun LicenseBlockedScreen(
    snapshot: LicenseSnapshot,
    onRetry: () -> Unit
) {
    // Any code not listed here, including new codes, falls through to the generic title.
    val title = when (snapshot.code) {
        LicenseCode.TRIAL_EXPIRED -> "Seu período gratuito terminou"
        LicenseCode.LICENSE_EXPIRED -> "Sua licença expirou"
        LicenseCode.SUSPENDED -> "Licença suspensa"
        LicenseCode.REVOKED -> "Licença revogada"
        LicenseCode.UPDATE_REQUIRED -> "Atualização necessária"
        LicenseCode.CONFIG_ERROR -> "Licenciamento não configurado"
        LicenseCode.NETWORK_REQUIRED -> "Validação necessária"
        else -> "Não foi possível validar a licença"
    }
    // Only CONFIG_ERROR and the fallback branch show snapshot.message, and only when it is
    // non-null. Every other listed code ignores the message and shows fixed text.
    val message = when (snapshot.code) {
        LicenseCode.TRIAL_EXPIRED -> "Ative o AldeTra para continuar usando todos os recursos."
        LicenseCode.LICENSE_EXPIRED -> "Renove sua licença para continuar usando o AldeTra."
        LicenseCode.SUSPENDED -> "A licença deste aparelho está temporariamente suspensa. Consulte o QR Code ou entre em contato com o suporte."
        LicenseCode.REVOKED -> "A licença deste aparelho não está mais autorizada. Consulte o QR Code ou entre em contato com o suporte."
        LicenseCode.UPDATE_REQUIRED -> "Uma versão mais recente do AldeTra é necessária para continuar. Use o atualizador interno do aplicativo."
        LicenseCode.CONFIG_ERROR -> snapshot.message ?: "Este APK não possui a chave pública necessária para validar licenças."
        LicenseCode.NETWORK_REQUIRED -> "O período de uso offline terminou. Conecte a TV Box à internet para validar novamente."
        else -> snapshot.message ?: "Tente validar novamente."
    }
    // The bitmap below is remembered per URL, so recomposing does not encode it again. A null or
    // non-HTTPS URL gives a null qr, which hides both the white QR panel and the scan hint.
    val qrUrl = snapshot.action.url
    // Only HTTPS action URLs are rendered as a QR code
    val qr = remember(qrUrl) { qrUrl?.takeIf { it.startsWith("https://") }?.let { qrBitmap(it) } }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background)
            .padding(horizontal = 36.dp, vertical = 28.dp),
        contentAlignment = Alignment.Center
    ) {
        // fillMaxWidth followed by widthIn(max = 980.dp) lets the card fill narrow screens but
        // stop growing on wide ones.
        Surface(
            modifier = Modifier.fillMaxWidth().widthIn(max = 980.dp),
            shape = RoundedCornerShape(28.dp),
            color = AppColors.surface,
            tonalElevation = 8.dp,
            shadowElevation = 14.dp
        ) {
            Row(
                modifier = Modifier.padding(34.dp),
                horizontalArrangement = Arrangement.spacedBy(34.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column whatever width is left after the QR panel,
                // whose image is a fixed 250dp.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("AldeTra", color = AppColors.primary, style = MaterialTheme.typography.titleMedium)
                    Text(title, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                    Text(message, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
                    // The expiry line is shown only when the snapshot carries an expiry time.
                    snapshot.expiresAtEpochMs?.let { expiresAt ->
                        Text("Validade: ${formatDate(expiresAt)}", color = AppColors.textSecondary)
                    }
                    // The label and the code appear together, or not at all when activationCode is
                    // null.
                    snapshot.activationCode?.let { code ->
                        Spacer(Modifier.height(4.dp))
                        Text("Código deste dispositivo", color = AppColors.textSecondary)
                        Text(code, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)
                    }
                    // Shown only when a QR code exists, so the text never points to a missing
                    // image.
                    if (qr != null) {
                        Text("Escaneie o QR Code com o celular para ativar ou renovar.", color = AppColors.textSecondary)
                    }
                    Spacer(Modifier.height(8.dp))
                    FocusButton(text = "Já renovei / verificar novamente", onClick = onRetry)
                }
                if (qr != null) {
                    Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Image(
                                bitmap = qr.asImageBitmap(),
                                contentDescription = "QR Code para ativação ou renovação",
                                modifier = Modifier.size(250.dp)
                            )
                            // When a QR code exists but there is no activation code, an empty Text
                            // is still laid out below the image.
                            Text(snapshot.activationCode ?: "", color = Color.Black, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun TrialStartupNotice(snapshot: LicenseSnapshot) {
    // For any code other than TRIAL, nothing is drawn and no timer starts.
    if (snapshot.code != LicenseCode.TRIAL) return
    // The state and the LaunchedEffect share the expiry as their key. A new expiry makes the card
    // visible again and restarts the seven-second timer, while recompositions with the same expiry
    // keep it hidden once the timer has run.
    val visible = remember(snapshot.expiresAtEpochMs) { mutableStateOf(true) }
    LaunchedEffect(snapshot.expiresAtEpochMs) {
        delay(7000)
        visible.value = false
    }
    if (!visible.value) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.TopEnd
    ) {
        Surface(shape = RoundedCornerShape(14.dp), color = AppColors.surface, shadowElevation = 8.dp) {
            Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
                Text("Teste gratuito", color = AppColors.primary, fontWeight = FontWeight.Bold)
                // The value is computed only when this composes, so it does not count down while
                // the card is on screen.
                val remaining = remainingDays(snapshot.expiresAtEpochMs)
                // Only exactly one day uses the singular; zero days shows "Restam 0 dias".
                Text(if (remaining == 1L) "Resta 1 dia" else "Restam $remaining dias", color = AppColors.textSecondary)
            }
        }
    }
}

// Whole days left, rounded up
private fun remainingDays(expiryMs: Long?): Long {
    // With no expiry, zero days are reported.
    if (expiryMs == null) return 0
    val millis = (expiryMs - System.currentTimeMillis()).coerceAtLeast(0)
    // Adding one day minus 1 ms before dividing rounds up. For example, 1 ms left gives (1 +
    // 86,399,999) / 86,400,000 = 1, exactly 86,400,000 ms gives 1, and 86,400,001 ms gives 2. A
    // time already past is clamped to 0 above and gives 0.
    return ((millis + 86_399_999L) / 86_400_000L).coerceAtLeast(0)
}

/**
 * A new formatter is built on each call. It uses the device's default time zone with a 24-hour
 * clock.
 */
private fun formatDate(ms: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(ms))

private fun qrBitmap(value: String): Bitmap {
    // This is the size asked of the encoder. The loops below take their bounds from the returned
    // matrix's width and height, not from this value.
    val size = 512
    val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
    return Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                // A set matrix cell is drawn as a black pixel and a clear cell as white, one pixel
                // per cell, so the bitmap matches the matrix exactly.
                setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
    }
}
