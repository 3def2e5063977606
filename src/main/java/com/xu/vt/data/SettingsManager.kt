/*
 * Persists recording preferences, the overlay box, the scroll text and a crash counter for the
 * GPUPixel beauty filter in one private SharedPreferences file. init() must run before any other
 * member, because every read and write goes through the lateinit prefs. load() and save() map one
 * RecordingSettings to its keys, while the overlay box, scroll text and crash counter are stored
 * apart and never touched by them. The crash counter feeds isGpuPixelDisabled, which turns true
 * once the count reaches MAX_CRASH_COUNT.
 */
package com.xu.vt.data

import android.content.Context
import android.content.SharedPreferences
import com.xu.vt.model.RecordingSettings

object SettingsManager {

    /**
     * Renaming this file name or any key below leaves earlier values unread, so load() and
     * loadOverlayBox() fall back to their defaults.
     */
    private const val PREFS_NAME = "vt_settings"

    private const val KEY_LINE_SPACING = "line_spacing"
    private const val KEY_FONT_FAMILY = "font_family"
    private const val KEY_SCROLL_SPEED = "scroll_speed"
    private const val KEY_TEXT_SIZE = "text_size"
    private const val KEY_VIDEO_QUALITY = "video_quality"
    private const val KEY_SCROLL_TEXT = "scroll_text"

    /**
     * These four are written only together by saveOverlayBox(), so the presence of the first one
     * stands for the whole box.
     */
    private const val KEY_OVERLAY_REL_X = "overlay_rel_x"
    private const val KEY_OVERLAY_REL_Y = "overlay_rel_y"
    private const val KEY_OVERLAY_WIDTH_FRACTION = "overlay_width_fraction"
    private const val KEY_OVERLAY_HEIGHT_FRACTION = "overlay_height_fraction"

    // 磨皮美颜
    private const val KEY_BEAUTY_ENABLED = "beauty_enabled"
    private const val KEY_BEAUTY_SMOOTH = "beauty_smooth"
    private const val KEY_BEAUTY_WHITEN = "beauty_whiten"
    private const val KEY_BEAUTY_RUDDY = "beauty_ruddy"
    private const val KEY_BEAUTY_SLIM = "beauty_slim"
    private const val KEY_BEAUTY_ENLARGE = "beauty_enlarge"
    private const val KEY_BEAUTY_LIPSTICK = "beauty_lipstick"
    private const val KEY_BEAUTY_BLUSHER = "beauty_blusher"
    private const val KEY_BEAUTY_CONTRAST = "beauty_contrast"
    private const val KEY_BEAUTY_SATURATION = "beauty_saturation"
    private const val KEY_BEAUTY_EXPOSURE = "beauty_exposure"

    // 崩溃防护
    private const val KEY_GPUPIXEL_CRASH_COUNT = "gpupixel_crash_count"
    /**
     * With a limit of 1, a count of 0 keeps the filter enabled and any count of 1 or more disables
     * it.
     */
    const val MAX_CRASH_COUNT = 1

    /**
     * Touching this before init() throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Repeat calls return early, and holding the application context keeps no Activity alive.
     */
    fun init(context: Context) {
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Each missing key falls back to the matching field of a default-constructed
     * RecordingSettings, so an empty file yields exactly the defaults. Arguments are positional,
     * so their order must match the constructor.
     */
    fun load(): RecordingSettings {
        val d = RecordingSettings()
        return RecordingSettings(
            prefs.getFloat(KEY_LINE_SPACING, d.lineSpacing),
            prefs.getInt(KEY_FONT_FAMILY, d.fontFamilyIndex),
            prefs.getFloat(KEY_SCROLL_SPEED, d.scrollSpeed),
            prefs.getFloat(KEY_TEXT_SIZE, d.textSize),
            prefs.getInt(KEY_VIDEO_QUALITY, d.videoQualityIndex),
            prefs.getBoolean(KEY_BEAUTY_ENABLED, d.beautyEnabled),
            prefs.getFloat(KEY_BEAUTY_SMOOTH, d.beautySmooth),
            prefs.getFloat(KEY_BEAUTY_WHITEN, d.beautyWhiten),
            prefs.getFloat(KEY_BEAUTY_RUDDY, d.beautyRuddy),
            prefs.getFloat(KEY_BEAUTY_SLIM, d.beautySlim),
            prefs.getFloat(KEY_BEAUTY_ENLARGE, d.beautyEnlarge),
            prefs.getFloat(KEY_BEAUTY_LIPSTICK, d.beautyLipstick),
            prefs.getFloat(KEY_BEAUTY_BLUSHER, d.beautyBlusher),
            prefs.getFloat(KEY_BEAUTY_CONTRAST, d.beautyContrast),
            prefs.getFloat(KEY_BEAUTY_SATURATION, d.beautySaturation),
            prefs.getFloat(KEY_BEAUTY_EXPOSURE, d.beautyExposure),
        )
    }

    /**
     * apply() writes asynchronously. The overlay box, scroll text and crash counter are left as
     * they were.
     */
    fun save(settings: RecordingSettings) {
        prefs.edit()
            .putFloat(KEY_LINE_SPACING, settings.lineSpacing)
            .putInt(KEY_FONT_FAMILY, settings.fontFamilyIndex)
            .putFloat(KEY_SCROLL_SPEED, settings.scrollSpeed)
            .putFloat(KEY_TEXT_SIZE, settings.textSize)
            .putInt(KEY_VIDEO_QUALITY, settings.videoQualityIndex)
            .putBoolean(KEY_BEAUTY_ENABLED, settings.beautyEnabled)
            .putFloat(KEY_BEAUTY_SMOOTH, settings.beautySmooth)
            .putFloat(KEY_BEAUTY_WHITEN, settings.beautyWhiten)
            .putFloat(KEY_BEAUTY_RUDDY, settings.beautyRuddy)
            .putFloat(KEY_BEAUTY_SLIM, settings.beautySlim)
            .putFloat(KEY_BEAUTY_ENLARGE, settings.beautyEnlarge)
            .putFloat(KEY_BEAUTY_LIPSTICK, settings.beautyLipstick)
            .putFloat(KEY_BEAUTY_BLUSHER, settings.beautyBlusher)
            .putFloat(KEY_BEAUTY_CONTRAST, settings.beautyContrast)
            .putFloat(KEY_BEAUTY_SATURATION, settings.beautySaturation)
            .putFloat(KEY_BEAUTY_EXPOSURE, settings.beautyExposure)
            .apply()
    }

    /**
     * Returns null when no text has ever been saved.
     */
    fun loadScrollText(): String? = prefs.getString(KEY_SCROLL_TEXT, null)

    fun saveScrollText(text: String) {
        prefs.edit().putString(KEY_SCROLL_TEXT, text).apply()
    }

    /**
     * relX and relY are read back as NaN when their keys are missing. Otherwise the fallback width
     * is 0.8 and the fallback height is 0.33.
     */
    data class OverlayBox(
        val relX: Float,
        val relY: Float,
        val widthFraction: Float,
        val heightFraction: Float,
    )

    /**
     * Returns null only when relX was never saved. If relX exists but the others are gone, the
     * result mixes the stored relX with the NaN and fraction fallbacks.
     */
    fun loadOverlayBox(): OverlayBox? {
        if (!prefs.contains(KEY_OVERLAY_REL_X)) return null
        return OverlayBox(
            prefs.getFloat(KEY_OVERLAY_REL_X, Float.NaN),
            prefs.getFloat(KEY_OVERLAY_REL_Y, Float.NaN),
            prefs.getFloat(KEY_OVERLAY_WIDTH_FRACTION, 0.8f),
            prefs.getFloat(KEY_OVERLAY_HEIGHT_FRACTION, 0.33f),
        )
    }

    fun saveOverlayBox(box: OverlayBox) {
        prefs.edit()
            .putFloat(KEY_OVERLAY_REL_X, box.relX)
            .putFloat(KEY_OVERLAY_REL_Y, box.relY)
            .putFloat(KEY_OVERLAY_WIDTH_FRACTION, box.widthFraction)
            .putFloat(KEY_OVERLAY_HEIGHT_FRACTION, box.heightFraction)
            .apply()
    }

    // 崩溃计数器
    var gpuPixelCrashCount: Int
        get() = prefs.getInt(KEY_GPUPIXEL_CRASH_COUNT, 0)
        set(value) { prefs.edit().putInt(KEY_GPUPIXEL_CRASH_COUNT, value).commit() }

    /**
     * The counter behind this is written with commit(), which stores it to disk before returning,
     * so the count survives even if the process dies right after. For example, a count of 1
     * against the limit of 1 yields true.
     */
    val isGpuPixelDisabled: Boolean get() = gpuPixelCrashCount >= MAX_CRASH_COUNT
}
