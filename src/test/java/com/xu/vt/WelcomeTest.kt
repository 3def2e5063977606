/*
 * Runs MainActivity with no stored consent, so the welcome screen comes first, and checks each way
 * out of it. 同意 writes the agreed flag and version 1 to the privacy prefs and opens the 提词 tab.
 * 不同意 finishes the activity. Each of the two links opens its page title, with a WebView that
 * loaded that page's URL, and 返回 leads back to the welcome screen.
 */
package com.xu.vt

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.xu.vt.model.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class WelcomeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun agreeStoresConsentAndOpensPromptsWithWelcomeOffTheBackStack() {
        compose.onNodeWithText("提词").assertDoesNotExist()
        compose.onNodeWithText("同意").performClick()
        val prefs = compose.activity.getSharedPreferences(AppConstants.PREFS_PRIVACY, Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean(AppConstants.KEY_PRIVACY_AGREED, false))
        assertEquals(1, prefs.getInt(AppConstants.KEY_PRIVACY_AGREED_VERSION, 0))
        compose.onNodeWithText("提词").assertIsSelected()
        // back on the prompts tab asks for a second press instead of returning to welcome
        Espresso.pressBackUnconditionally()
        // Lets the back press and the toast it posts settle before the toast text is read.
        compose.waitForIdle()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("同意").assertDoesNotExist()
        // a second press within 2 s exits
        Espresso.pressBackUnconditionally()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun declineClosesTheApp() {
        compose.onNodeWithText("不同意").performClick()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun eachLinkOpensItsOwnPage() {
        for ((link, page) in listOf("《用户协议》" to AppConstants.PAGE_AGREEMENT, "《隐私政策》" to AppConstants.PAGE_PRIVACY)) {
            compose.onNodeWithText(link).performClick()
            compose.onNodeWithText(AppConstants.webPageTitle(page)).assertExists()
            // The page content is a platform WebView, not a Compose node, so the test finds it by
            // walking the window's view tree and reads its URL from the Robolectric shadow.
            assertEquals(AppConstants.webPageUrl(page), shadowOf(findWebView(compose.activity.window.decorView)).lastLoadedUrl)
            compose.onNodeWithContentDescription("返回").performClick()
            compose.onNodeWithText("同意").assertExists()
        }
    }

    /**
     * Searches depth-first, visiting children in index order, and returns the first WebView it
     * finds, or null when the tree holds none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
