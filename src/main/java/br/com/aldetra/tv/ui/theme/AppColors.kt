package br.com.aldetra.tv.ui.theme

import androidx.compose.ui.graphics.Color

object AppColors {
    val background = Color(0xFF0E1116)
    val backgroundElevated = Color(0xFF161B22)
    val surface = Color(0xFF1C2230)
    val surfaceAlt = Color(0xFF242C3B)
    val surfaceRaised = Color(0xFF2E3850)
    val surfaceElevated = Color(0xFF262F40)
    val divider = Color(0xFF3A4456)
    val textPrimary = Color(0xFFF2F4F8)
    val textSecondary = Color(0xFFB8C0CC)
    val textMuted = Color(0xFF8A93A3)
    val primary = Color(0xFF3D8BFD)
    val accent = Color(0xFF00B3A4)
    val focus = Color(0xFFFFD54F)
    val success = Color(0xFF43A047)
    val warning = Color(0xFFFB8C00)
    val error = Color(0xFFE53935)

    // Same colours under the PascalCase names some screens read; distinct JVM getter names.
    @get:JvmName("getTextPrimaryColor")
    val TextPrimary get() = textPrimary
    @get:JvmName("getTextSecondaryColor")
    val TextSecondary get() = textSecondary
    @get:JvmName("getTextMutedColor")
    val TextMuted get() = textMuted
    @get:JvmName("getPrimaryColor")
    val Primary get() = primary
    @get:JvmName("getSurfaceAltColor")
    val SurfaceAlt get() = surfaceAlt
    @get:JvmName("getSuccessColor")
    val Success get() = success
    @get:JvmName("getWarningColor")
    val Warning get() = warning
}

val Accent = AppColors.accent
val AccentBlue = AppColors.primary
val AccentOrange = AppColors.warning
val BorderSoft = AppColors.divider
val TextPrimary = AppColors.textPrimary
val TextSecondary = AppColors.textSecondary
val TextTertiary = AppColors.textMuted
