/*
 * Halts the scroll animation first, then jumps to the ratio of the maximum scroll, rounded to the
 * nearest pixel; unlike scrollToRatio, no jump is counted.
 */
package com.xu.vt.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import kotlin.math.roundToInt

internal suspend fun stopAndScrollToRatio(
    scrollAnim: Animatable<Float, AnimationVector1D>,
    scrollState: ScrollState,
    ratio: Float
) {
    scrollAnim.stop()
    scrollState.scrollTo((ratio * scrollState.maxValue).roundToInt())
}
