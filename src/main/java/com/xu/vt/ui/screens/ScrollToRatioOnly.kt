package com.xu.vt.ui.screens

import androidx.compose.foundation.ScrollState
import kotlin.math.roundToInt

// Scroll to ratio without incrementing jump count.
internal suspend fun scrollToRatioOnly(scrollState: ScrollState, ratio: Float) {
    // Ratio 1 reaches the end; ScrollState clamps the offset to 0..maxValue.
    scrollState.scrollTo((ratio * scrollState.maxValue).roundToInt())
}
