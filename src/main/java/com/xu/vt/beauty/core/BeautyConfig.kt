package com.xu.vt.beauty.core

/**
 * Beauty effect parameters.
 */
data class BeautyConfig(
    // ── Skin smoothing ──
    val smooth: Float = 0f,
    // ── Skin whitening ──
    val whiten: Float = 0f,
    // ── Face redness (正色) ──
    val ruddy: Float = 0f,
    // ── Face slimming (瘦脸) ──
    val slim: Float = 0f,
    // ── Eye enlarging (大眼) ──
    val enlarge: Float = 0f,
    // ── Lipstick (口红) ──
    val lipstick: Float = 0f,
    // ── Blusher (腮红) ──
    val blusher: Float = 0f,
    // ── Image adjustment (0.5 = no change) ──
    val contrast: Float = 0.5f,
    val saturation: Float = 0.5f,
    val exposure: Float = 0.5f
) {
    /**
     * OFF is the only preset here that makes isEnabled() false: off-point effects are 0 and the
     * three adjustments sit at the 0.5 neutral point.
     */
    companion object {
        /** All effects off */
        val OFF = BeautyConfig(
            smooth = 0f,
            whiten = 0f,
            ruddy = 0f,
            slim = 0f,
            enlarge = 0f,
            lipstick = 0f,
            blusher = 0f,
            contrast = 0.5f,
            saturation = 0.5f,
            exposure = 0.5f
        )

        /** Default balanced beauty look */
        val DEFAULT = BeautyConfig(
            smooth = 0.5f,
            whiten = 0.3f,
            ruddy = 0f,
            slim = 0.3f,
            enlarge = 0.2f,
            lipstick = 0f,
            blusher = 0f,
            contrast = 0.5f,
            saturation = 0.5f,
            exposure = 0.5f
        )
    }

    /**
     * Whether any effect is non-default (i.e., beauty should actually run).
     * contrast/saturation/exposure use 0.5 as the neutral point.
     * The other effects use 0 as the off point.
     */
    fun isEnabled(): Boolean {
        // Exact float comparison: an adjustment at 0.51 counts as enabled, and only exactly 0.5 is
        // neutral. Off-point effects count only when positive, so a negative value reads as off.
        return smooth > 0f || whiten > 0f || ruddy > 0f
                || slim > 0f || enlarge > 0f || lipstick > 0f || blusher > 0f
                || contrast != 0.5f || saturation != 0.5f || exposure != 0.5f
    }
}
