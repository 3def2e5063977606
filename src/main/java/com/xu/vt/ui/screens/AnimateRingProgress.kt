/*
 * Animates a ring progress value to 1 over one second at constant speed, suspending the caller
 * until it finishes.
 */
package com.xu.vt.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun animateRingProgress(ringProgress: Animatable<Float, AnimationVector1D>) {
    ringProgress.animateTo(1f, tween(1000, easing = LinearEasing))
}
