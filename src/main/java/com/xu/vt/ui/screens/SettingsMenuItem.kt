package com.xu.vt.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row of the settings menu (ProfileScreen); equality also compares onClick.
 */
internal data class SettingsMenuItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
