package com.xu.vt

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.xu.vt.data.TokenManager
import com.xu.vt.stubs.backend.BackendServer
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Settings tab, login and feedback against stubs/backend. Effects run on Dispatchers.Main, as on a device: by
 * default the test runs them unconfined, so an event sent from Dispatchers.IO would navigate on that thread.
 * (A phone-sized screen shows every row without scrolling.)
 */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w411dp-h891dp")
@RunWith(AndroidJUnit4::class)
class AccountScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    private val server = TestBackend.server

    /** Logged out, with the backend up, before the activity starts. */
    private val loggedOut = object : ExternalResource() {
        override fun before() {
            TokenManager.init(ApplicationProvider.getApplicationContext<Context>())
            TokenManager.clear()
        }
    }

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(ConsentRule()).around(loggedOut).around(compose)

    /** Waits (advancing frames, so effects run) until the text shows. */
    private fun node(text: String, substring: Boolean = false) =
        hasText(text, substring).let { compose.waitUntilAtLeastOneExists(it, 30_000); compose.onNode(it) }

    private fun openSettings(item: String) {
        node("设置").performClick()
        node(item).performClick()
    }

    @Test
    fun loginWithIssuedCodeShowsUserThenLogoutAfterConfirm() {
        openSettings("点击登录")
        node("手机号").performTextInput("13812345678")
        node("获取验证码").performClick()
        node("秒后重发", substring = true)
        node("验证码").performTextInput(server.issuedCode("13812345678")!!)
        node("登录").performClick()

        node("用户5678")
        node("138****5678").assertExists()
        node("免费版 · 永久").assertExists()

        node("退出登录").performClick()
        node("确定要退出登录吗？").assertExists()
        node("退出").performClick()
        node("点击登录")
        assertFalse(TokenManager.isLoggedIn)
    }

    @Test
    fun emptyFeedbackRefusedThenSentAndBack() {
        openSettings("意见反馈")
        node("提交").performClick()
        node("请输入反馈内容")
        node("反馈内容").performTextInput("字幕再大一点")
        node("联系方式（选填）").performTextInput("qq 10001")
        node("提交").performClick()

        node("检查更新")
        assertEquals(BackendServer.Feedback(null, "qq 10001", "字幕再大一点"), server.feedbacks.last())
    }

    @Test
    fun checkForUpdatesWithoutNewerVersionSaysSo() {
        openSettings("检查更新")
        node("当前已是最新版本（v1.0.0）")
    }
}
