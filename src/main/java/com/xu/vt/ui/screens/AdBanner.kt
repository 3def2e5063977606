/*
 * Holds a title, subtitle and gradient colours for a banner.
 */
package com.xu.vt.ui.screens

import androidx.compose.ui.graphics.Color

private data class AdBanner(
    val title: String,
    val subtitle: String,
    val gradientColors: List<Color>
)
