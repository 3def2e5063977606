/*
 * Checks the beauty feature at three levels. BeautyPanel writes its switch and slider values
 * through RecorderViewModel into SettingsManager and resets them. GpuPixelBridge passes a frame
 * through unchanged. GpuPixelBeautyProcessor writes a crash counter around its start-up and maps a
 * BeautyConfig onto GPUPixel filters. The field helper reads private fields by reflection, which
 * lets the tests inspect the processor's bridge, the bridge's filters and SettingsManager's
 * preferences.
 */
package com.xu.vt

import android.content.SharedPreferences
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pixpark.gpupixel.GPUPixelFilter
import com.xu.vt.beauty.core.BeautyConfig
import com.xu.vt.beauty.core.BeautyState
import com.xu.vt.beauty.impl.GpuPixelBeautyProcessor
import com.xu.vt.beauty.impl.GpuPixelBridge
import com.xu.vt.data.SettingsManager
import com.xu.vt.model.RecordingSettings
import com.xu.vt.ui.screens.BeautyPanel
import com.xu.vt.viewmodel.RecorderViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BeautyTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(ConsentRule()).around(compose)

    /**
     * With a null owner it reads a static field of SettingsManager's class, which is how prefs is
     * reached; otherwise it reads a field of the owner's runtime class. getDeclaredField finds
     * only fields declared on that exact class, not inherited ones.
     */
    private fun field(owner: Any?, name: String): Any? =
        (owner?.javaClass ?: SettingsManager::class.java).getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /**
     * panelSavesSwitchSlidersAndReset sets slider i to the i-th value, so for its comparison to
     * hold this list has to follow the sliders' on-screen order.
     */
    private fun beauty(settings: RecordingSettings = SettingsManager.load()) = settings.run {
        listOf(beautySmooth, beautyWhiten, beautyRuddy, beautySlim, beautyEnlarge, beautyLipstick, beautyBlusher,
            beautyContrast, beautySaturation, beautyExposure)
    }

    @Test
    fun panelSavesSwitchSlidersAndReset() {
        val viewModel = ViewModelProvider(compose.activity)[RecorderViewModel::class.java]
        // Beauty starts off, so the single toggle click turns it on, which the beautyEnabled
        // assertion then checks.
        viewModel.updateBeautyEnabled(false)
        val state = BeautyState()
        // The whole activity UI is replaced by the panel alone, so the toggleable and progress-bar
        // matchers find only the panel's nodes.
        compose.runOnUiThread { compose.activity.setContent { BeautyPanel(viewModel, state) {} } }

        compose.onNode(isToggleable()).performClick()
        // Each slider gets a distinct value from 0.05 to 0.5; for example index 3 gives 4/20 =
        // 0.2. A slider that writes into the wrong setting therefore shows up as a mismatch.
        val values = List(10) { (it + 1) / 20f }
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        values.forEachIndexed { i, v -> sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(v) } }
        compose.waitForIdle()
        assertTrue(SettingsManager.load().beautyEnabled)
        assertEquals(values, beauty())

        compose.onNodeWithText("重置").performScrollTo().performClick()
        compose.waitForIdle()
        // Reset has to restore both things: the stored settings to RecordingSettings defaults and
        // the in-memory BeautyState to BeautyConfig.DEFAULT.
        assertEquals(beauty(RecordingSettings()), beauty())
        assertEquals(BeautyConfig.DEFAULT, state.toConfig())
    }

    @Test
    fun bridgePassesFramesThroughUnchanged() {
        val bridge = GpuPixelBridge()
        bridge.initialize(compose.activity, 2, 2)
        // 16 bytes are a 2×2 frame at four bytes per pixel, each byte holding its own index, so
        // any reordering or change would fail the comparison.
        val frame = ByteArray(16) { it.toByte() }
        assertArrayEquals(frame, bridge.processFrame(frame, 2, 2))
    }

    @Test
    fun processorCountsItsStartAndAppliesConfig() {
        // 每次写入计数时：下次启动是否改用 NoOpBeautyProcessor，GPUPixel 是否已启动完成
        val processor = GpuPixelBeautyProcessor()
        val bridge = field(processor, "bridge")
        val writes = mutableListOf<Pair<Boolean, Any?>>()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "gpupixel_crash_count") writes += SettingsManager.isGpuPixelDisabled to field(bridge, "initialized")
        }
        val prefs = field(null, "prefs") as SharedPreferences
        // The count is set to 0 before the listener is registered, so only writes made by
        // initialize are recorded.
        SettingsManager.gpuPixelCrashCount = 0
        prefs.registerOnSharedPreferenceChangeListener(listener)
        processor.initialize(2, 2, compose.activity)
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        // Two writes are expected, in this order. The first happens before the bridge is up and
        // marks GPUPixel as disabled. The second happens after start-up has succeeded and clears
        // that mark.
        assertEquals(listOf(true to false, false to true), writes)

        // The asserted values below come from this call. slim 0.4 becomes thin_face 0.015,
        // contrast 0.5 becomes 1, and exposure 1 becomes 2.
        processor.process(0, BeautyConfig(slim = 0.4f, contrast = 0.5f, exposure = 1f))
        fun prop(filter: String, name: String) = (field(bridge, filter) as GPUPixelFilter).GetProperty(name) as Float
        assertEquals(0.015f, prop("reshapeFilter", "thin_face"), 1e-6f)
        assertEquals(1f, prop("contrastFilter", "contrast"))
        assertEquals(2f, prop("exposureFilter", "exposure"))
        assertEquals(true, field(bridge, "faceFilterEnabled"))
    }
}
