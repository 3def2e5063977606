/*
 * Builds two fixed Material 3 colour schemes, one light and one dark, and a composable that wraps
 * its content in MaterialTheme with one of them. It uses the dark scheme when darkTheme is true.
 * By default darkTheme follows the system setting, and a caller can pass a value to force either
 * mode.
 */
package com.xu.vt.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the listed roles are set here; every other role keeps the value that lightColorScheme
 * supplies by default.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1E6FE8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E3FF),
    onPrimaryContainer = Color(0xFF001B3E),
    secondary = Color(0xFFFF6F3C),
    onSecondary = Color.White,
    background = Color(0xFFF7F8FA),
    onBackground = Color(0xFF1A1C1E),
    surface = Color.White,
    onSurface = Color(0xFF1A1C1E),
    error = Color(0xFFD32F2F),
)

/**
 * Sets the same roles as LightColors, so a switch of mode changes exactly these roles and leaves
 * the rest at darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF8AB4FF),
    onPrimary = Color(0xFF002F66),
    primaryContainer = Color(0xFF00458F),
    onPrimaryContainer = Color(0xFFD6E3FF),
    secondary = Color(0xFFFFB59A),
    onSecondary = Color(0xFF5A1B00),
    background = Color(0xFF121316),
    onBackground = Color(0xFFE3E2E6),
    surface = Color(0xFF1C1D21),
    onSurface = Color(0xFFE3E2E6),
    error = Color(0xFFFF8A80),
)

/**
 * TT提词相机的 Material 3 主题，随系统切换浅色与深色。
 */
@Composable
fun VTTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
