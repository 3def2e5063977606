/*
 * Returns a scroll animation and its scroll state to the top.
 */
package com.xu.vt.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState

internal suspend fun resetScroll(scrollAnim: Animatable<Float, AnimationVector1D>, scrollState: ScrollState) {
    // Stopping first cancels any running animation so it cannot overwrite the snapped 0
    // afterwards.
    scrollAnim.stop()
    scrollAnim.snapTo(0f)
    scrollState.scrollTo(0)
}
