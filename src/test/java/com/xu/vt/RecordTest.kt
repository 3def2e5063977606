/*
 * Tests the record screen. It covers opening it with a script and leaving it, saving changed
 * recording settings, and the start countdown with its failure when no camera is present. It also
 * covers dragging and resizing the prompter overlay. Each test first writes default
 * RecordingSettings and a fixed overlay box to SettingsManager, before the activity and its view
 * model exist. openRecord reaches the screen through the view model's navigation channel.
 */
package com.xu.vt

import android.Manifest
import android.app.Application
import android.os.Vibrator
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.xu.vt.data.SettingsManager
import com.xu.vt.model.RecordingSettings
import com.xu.vt.viewmodel.RecorderViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class RecordTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Default recording settings and overlay box before the activity (and its view model) starts. */
    private val defaults = object : ExternalResource() {
        override fun before() {
            SettingsManager.init(app)
            SettingsManager.save(RecordingSettings())
            // A fixed starting box, so the drag and resize test begins from known fractions
            // instead of whatever an earlier test saved.
            SettingsManager.saveOverlayBox(SettingsManager.OverlayBox(0.1f, 0.05f, 0.8f, 0.33f))
        }
    }

    /**
     * The order matters: consent, then the defaults, then the activity. That way the view model
     * finds the defaults already stored when it is created.
     */
    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(ConsentRule()).around(defaults).around(compose)

    private val script = "大家好，今天聊聊提词相机"

    /** As a prompt card's record button does: set the script, then the app's navigation opens "record". */
    private fun openRecord() {
        val vm = ViewModelProvider(compose.activity)[RecorderViewModel::class.java]
        // trySend does not suspend, so it can run inside runOnUiThread; its result is not checked,
        // and the assertion below confirms the screen opened.
        compose.runOnUiThread {
            vm.updateScrollText(script, 0L)
            vm._navigationEvent.trySend("record")
        }
        compose.onNodeWithText(script).assertExists()
    }

    @Test
    fun recordRouteShowsCurrentScriptAndBackLeaves() {
        openRecord()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText(script).assertDoesNotExist()
    }

    @Test
    fun changedSettingsAreSavedAndKeptByNewViewModel() {
        openRecord()
        compose.onNodeWithContentDescription("录制设置").performClick()
        compose.onNodeWithText("等宽").performClick()
        compose.onNodeWithText("超清").performClick()
        // A fresh view model loads settings from storage, so these values show the clicks were
        // saved and not just held in memory.
        val kept = RecorderViewModel(app).settings.value
        assertEquals(3, kept.fontFamilyIndex)
        assertEquals(2, kept.videoQualityIndex)
    }

    @Test
    fun countdownTicksAndReachesRecordingStart() {
        // Camera and microphone are granted up front, so the start tap is not held up by a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        openRecord()
        // With the clock frozen, time moves only through advanceTimeBy, so each countdown step can
        // be observed.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("开始录制").performClick()
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("3").assertExists()
        // Five more seconds take the countdown past its last digit.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("1").assertDoesNotExist()
        // No camera in the host: the start is tried, retried and then reported.
        compose.mainClock.autoAdvance = true
        compose.waitUntil(30_000) { ShadowToast.showedToast("相机未就绪，无法录制") }
        // By the time the failure toast shows, the vibrator's last recorded duration is expected
        // to be 50 ms.
        assertEquals(50L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun overlayBoxPlaceAndSizeAreSavedAndRestored() {
        openRecord()
        val before = SettingsManager.loadOverlayBox()!!
        val handle = compose.onNodeWithContentDescription("拖动提词框")
        // The handle is dragged 300 px down to move the box lower. The resize drag goes left and
        // down, making the box narrower and taller.
        handle.performTouchInput { swipe(center, center + Offset(0f, 300f), 500) }
        compose.onNodeWithContentDescription("调整提词框大小").performTouchInput { swipe(center, center + Offset(-100f, 100f), 500) }
        compose.waitForIdle()
        val after = SettingsManager.loadOverlayBox()!!
        assertTrue(after.relY > before.relY)
        assertTrue(after.widthFraction < before.widthFraction && after.heightFraction > before.heightFraction)

        // The handle's top is recorded so that re-opening the screen can be checked to restore the
        // saved position on screen, not just the stored numbers.
        val top = handle.getUnclippedBoundsInRoot().top
        compose.onNodeWithContentDescription("返回").performClick()
        openRecord()
        assertEquals(top, compose.onNodeWithContentDescription("拖动提词框").getUnclippedBoundsInRoot().top)
    }
}
