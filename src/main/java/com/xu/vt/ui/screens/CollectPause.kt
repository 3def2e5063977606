package com.xu.vt.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// On pause the animation is stopped; on resume (when not paused by the user) the
// animation is re-synced to the current scroll position.
internal suspend fun collectPause(
    scope: CoroutineScope,
    isPaused: Boolean,
    wasScrollPaused: Boolean,
    scrollState: ScrollState,
    scrollAnim: Animatable<Float, AnimationVector1D>,
    jumpCount: MutableState<Int>
) {
    // Stop the animation while paused; a stop failure is caught, not thrown.
    if (isPaused) {
        scope.runCatching { scrollAnim.stop() }
    } else if (!wasScrollPaused) {
        // Read before stopping, so the animation snaps to where scrolling actually is.
        val currentPos = scrollState.value.toFloat()
        scope.runCatching { scrollAnim.stop() }
        scrollAnim.snapTo(currentPos)
        // Counted on every resync.
        jumpCount.value++
    }
}
