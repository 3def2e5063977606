/*
 * Checks the forced-update flow. With consent stored and the shared test backend offering version
 * 1.1.0 (code 2) as forced, the app must show the update dialog with no 暂不更新 option, and tapping
 * 立即更新 must enqueue exactly one DownloadManager request. The rule chain runs in order: consent is
 * written, then the server settings are changed, then the activity is launched. The settings are
 * put back afterwards because one backend object serves the whole test run.
 */
package com.xu.vt

import android.app.DownloadManager
import android.content.Context
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The server offers a forced update to versionCode 2 while the activity runs. */
    private val newerVersion = object : ExternalResource() {
        override fun before() = with(TestBackend.server.settings) {
            latestVersionCode = 2; latestVersion = "1.1.0"; forceUpdate = true
            downloadUrl = "${TestBackend.server.baseUrl}app/download/tt.apk"
        }

        // Restores the Settings defaults, because TestBackend.server is created once and shared by
        // every test in the run.
        override fun after() = with(TestBackend.server.settings) { latestVersionCode = 1; latestVersion = "1.0.0"; forceUpdate = false }
    }

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(ConsentRule()).around(newerVersion).around(compose)

    @Test
    fun startShowsForcedUpdateAndUpdateStartsTheDownload() {
        // Waits up to 30 s of real time because the version check is an HTTP call to the backend,
        // and the dialog can only appear after the answer arrives.
        compose.waitUntil(30_000) { compose.onAllNodes(hasTextExactly("发现新版本 v1.1.0")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("此版本为强制更新，必须更新后才能继续使用").assertExists()
        compose.onNodeWithText("暂不更新").assertDoesNotExist()
        // the dialog then polls the download every 500 ms: keep the test clock from running it on and on
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("立即更新").performClick()
        val dm = shadowOf(compose.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
    }
}
