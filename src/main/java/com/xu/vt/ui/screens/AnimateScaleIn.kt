/*
 * Scales an animated value up to 1 in 300 ms with fast-out-slow-in easing, suspending until it
 * settles.
 */
package com.xu.vt.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateScaleIn(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(1f, tween(300, easing = FastOutSlowInEasing))
}
