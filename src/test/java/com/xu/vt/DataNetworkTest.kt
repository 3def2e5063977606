/*
 * Drives RecorderViewModel directly against the stub backend. It covers login with an SMS code, a
 * server-side logout that the record gate discovers, and a config fetch that caches needLogin and
 * reports a newer version. State lives in the TokenManager and ConfigManager singletons and in
 * TestBackend's shared server settings. For that reason each test starts from a cleared session
 * and a default config, and resetServer restores the server settings that the tests change.
 */
package com.xu.vt

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.xu.vt.data.ConfigManager
import com.xu.vt.data.TokenManager
import com.xu.vt.network.ApiClient
import com.xu.vt.network.ConfigResponse
import com.xu.vt.viewmodel.RecorderViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** RecorderViewModel against stubs/backend, with the session and config kept as the app keeps them. */
@RunWith(AndroidJUnit4::class)
class DataNetworkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = TestBackend.server

    @Before
    fun clearState() {
        TokenManager.init(app); TokenManager.clear()
        ConfigManager.init(app); ConfigManager.save(ConfigResponse())
    }

    @After
    fun resetServer() {
        server.settings.needLogin = false
        server.settings.latestVersionCode = 1
    }

    /**
     * Polls every 20 ms for up to 30 s and idles Robolectric's main looper each round so that
     * queued main-thread work can run; past the deadline check fails with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Every route the view model emits is appended by a coroutine in its own viewModelScope, so
     * the list keeps growing while the test runs.
     */
    private fun RecorderViewModel.routes() = mutableListOf<String>().also { list ->
        viewModelScope.launch { navigationEvent.collect { list += it } }
    }

    @Test
    fun codeIssuedByServerLogsInAndRejectedSessionIsClearedToLogin() {
        val vm = RecorderViewModel(app)
        val routes = vm.routes()
        vm.sendCodeViaApi("13812345678")
        waitFor { vm.countdown.value > 0 }
        // A wrong code goes first, so the error message appears and no session is stored before
        // the issued code is used.
        vm.loginViaApi("13812345678", "000000")
        waitFor { vm.message.value == "验证码错误或已过期" }
        assertFalse(TokenManager.isLoggedIn)

        vm.loginViaApi("13812345678", server.issuedCode("13812345678")!!)
        waitFor { vm.userInfo.value.isLoggedIn }
        assertTrue(TokenManager.isLoggedIn)
        assertEquals("138****5678", TokenManager.phone)
        assertEquals("用户5678", TokenManager.nickname)
        waitFor { routes == listOf("profile") }
        // Once login has succeeded, the resend countdown is expected to be back at 0.
        assertEquals(0, vm.countdown.value)

        // The server ends the session; the record gate then asks for the profile and gets 401.
        runBlocking { ApiClient.apiService.logout() }
        server.settings.needLogin = true
        vm.fetchConfig()
        waitFor { vm.serverConfig.value.needLogin }
        var ready = false
        vm.prepareRecording { ready = true }
        waitFor { routes.last() == "login" }
        assertFalse(TokenManager.isLoggedIn)
        assertFalse(vm.userInfo.value.isLoggedIn)
        // The gate's callback must not run when the profile check ends in a redirect to login.
        assertFalse(ready)
    }

    @Test
    fun serverConfigIsCachedAndNewerVersionSetsUpdateInfo() {
        server.settings.needLogin = true
        server.settings.latestVersionCode = 2
        val vm = RecorderViewModel(app)
        waitFor { vm.serverConfig.value.needLogin && vm.updateInfo.value != null }
        assertEquals(2, vm.updateInfo.value!!.latestVersionCode)
        assertTrue(ConfigManager.load().needLogin)
    }
}
