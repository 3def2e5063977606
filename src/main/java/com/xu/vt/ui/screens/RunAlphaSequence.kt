/*
 * Flashes an alpha value: fades in over 150 ms, holds for 550 ms, fades out over 300 ms, one
 * second in all.
 */
package com.xu.vt.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun runAlphaSequence(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(1f, tween(150))
    kotlinx.coroutines.delay(550)
    alpha.animateTo(0f, tween(300))
}
