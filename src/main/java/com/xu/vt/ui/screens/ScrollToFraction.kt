/*
 * Rounds the value to a whole pixel and scrolls there directly, unscaled; 0.6 becomes 1.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.ScrollState
import kotlin.math.roundToInt

internal suspend fun scrollToFraction(scrollState: ScrollState, fraction: Float) {
    scrollState.scrollTo(fraction.roundToInt())
}
