package com.xu.vt.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so usable only in this file; equality also compares onClick.
 */
internal data class SettingsMenuItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
