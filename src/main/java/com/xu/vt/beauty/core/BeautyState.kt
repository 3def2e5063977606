/*
 * Holds one Compose-observable value per beauty parameter, plus an on/off flag, so slider UI can
 * read and write them and trigger recomposition. toConfig turns the current values into an
 * immutable BeautyConfig snapshot for a BeautyProcessor. reset puts the sliders back to DEFAULT,
 * and restore writes saved values back in. The sliders start at DEFAULT, but nothing takes effect
 * until enabled is set.
 */
package com.xu.vt.beauty.core

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * Observable state for beauty effect UI sliders.
 * Uses Compose mutableState so slider changes trigger recomposition.
 *
 * Sliders start at [BeautyConfig.DEFAULT] values.
 */
class BeautyState {
    /**
     * Starts false, so toConfig returns OFF whatever the sliders hold until this is set true.
     */
    val enabled: MutableState<Boolean> = mutableStateOf(false)
    val smooth: MutableFloatState = mutableFloatStateOf(BeautyConfig.DEFAULT.smooth)
    val whiten: MutableFloatState = mutableFloatStateOf(BeautyConfig.DEFAULT.whiten)
    val ruddy: MutableFloatState = mutableFloatStateOf(BeautyConfig.DEFAULT.ruddy)
    val slim: MutableFloatState = mutableFloatStateOf(BeautyConfig.DEFAULT.slim)
    val enlarge: MutableFloatState = mutableFloatStateOf(BeautyConfig.DEFAULT.enlarge)
    val lipstick: MutableFloatState = mutableFloatStateOf(BeautyConfig.DEFAULT.lipstick)
    val blusher: MutableFloatState = mutableFloatStateOf(BeautyConfig.DEFAULT.blusher)
    /**
     * These three are neutral at 0.5. BeautyConfig.isEnabled treats any other value, above or
     * below, as an active effect.
     */
    val contrast: MutableFloatState = mutableFloatStateOf(BeautyConfig.DEFAULT.contrast)
    val saturation: MutableFloatState = mutableFloatStateOf(BeautyConfig.DEFAULT.saturation)
    val exposure: MutableFloatState = mutableFloatStateOf(BeautyConfig.DEFAULT.exposure)

    /** Snapshot of current UI state as a [BeautyConfig]. Returns [BeautyConfig.OFF] when disabled. */
    fun toConfig(): BeautyConfig {
        // The slider values are kept but ignored while disabled, so turning the flag back on
        // brings back the same look.
        if (!enabled.value) return BeautyConfig.OFF
        // Each call builds a new snapshot from the values read now. Example: enabled with
        // untouched sliders gives a config equal to DEFAULT under data-class equality. Its
        // isEnabled is true because smooth is 0.5, which is above 0.
        return BeautyConfig(
            smooth = smooth.floatValue,
            whiten = whiten.floatValue,
            ruddy = ruddy.floatValue,
            slim = slim.floatValue,
            enlarge = enlarge.floatValue,
            lipstick = lipstick.floatValue,
            blusher = blusher.floatValue,
            contrast = contrast.floatValue,
            saturation = saturation.floatValue,
            exposure = exposure.floatValue
        )
    }

    /** Reset all slider values to their defaults; the enabled flag is left unchanged. */
    fun reset() {
        // After reset, an enabled toConfig returns a config equal to DEFAULT.
        smooth.floatValue = BeautyConfig.DEFAULT.smooth
        whiten.floatValue = BeautyConfig.DEFAULT.whiten
        ruddy.floatValue = BeautyConfig.DEFAULT.ruddy
        slim.floatValue = BeautyConfig.DEFAULT.slim
        enlarge.floatValue = BeautyConfig.DEFAULT.enlarge
        lipstick.floatValue = BeautyConfig.DEFAULT.lipstick
        blusher.floatValue = BeautyConfig.DEFAULT.blusher
        contrast.floatValue = BeautyConfig.DEFAULT.contrast
        saturation.floatValue = BeautyConfig.DEFAULT.saturation
        exposure.floatValue = BeautyConfig.DEFAULT.exposure
    }

    /**
     * Restore from saved state values.
     */
    fun restore(
        isEnabled: Boolean,
        smoothVal: Float,
        whitenVal: Float,
        ruddyVal: Float,
        slimVal: Float = BeautyConfig.DEFAULT.slim,
        enlargeVal: Float = BeautyConfig.DEFAULT.enlarge,
        lipstickVal: Float = BeautyConfig.DEFAULT.lipstick,
        blusherVal: Float = BeautyConfig.DEFAULT.blusher,
        contrastVal: Float = BeautyConfig.DEFAULT.contrast,
        saturationVal: Float = BeautyConfig.DEFAULT.saturation,
        exposureVal: Float = BeautyConfig.DEFAULT.exposure
    ) {
        // Only the first four values are required, and the rest fall back to DEFAULT. Nothing here
        // clamps the values to any range.
        this.enabled.value = isEnabled
        this.smooth.floatValue = smoothVal
        this.whiten.floatValue = whitenVal
        this.ruddy.floatValue = ruddyVal
        this.slim.floatValue = slimVal
        this.enlarge.floatValue = enlargeVal
        this.lipstick.floatValue = lipstickVal
        this.blusher.floatValue = blusherVal
        this.contrast.floatValue = contrastVal
        this.saturation.floatValue = saturationVal
        this.exposure.floatValue = exposureVal
    }
}
