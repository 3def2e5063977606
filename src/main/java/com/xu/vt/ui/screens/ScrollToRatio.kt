/*
 * Scrolls to the ratio of the maximum scroll, then counts a jump; ratio 0.5 with max 801 lands at
 * 401.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

internal suspend fun scrollToRatio(
    scrollState: ScrollState,
    ratio: Float,
    jumpCount: MutableState<Int>
) {
    scrollState.scrollTo((ratio * scrollState.maxValue).roundToInt())
    jumpCount.value++
}
