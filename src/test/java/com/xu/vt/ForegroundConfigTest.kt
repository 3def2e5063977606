package com.xu.vt

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.xu.vt.data.ConfigManager
import com.xu.vt.viewmodel.RecorderViewModel
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The only test class that starts ProcessLifecycleOwner (it is per process), as the manifest's startup provider does. */
@RunWith(AndroidJUnit4::class)
class ForegroundConfigTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The server asks for login at start; ProcessLifecycleOwner runs. */
    private val needLogin = object : ExternalResource() {
        override fun before() {
            TestBackend.server.settings.needLogin = true
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.xu.vt.androidx-startup")
        }

        override fun after() {
            TestBackend.server.settings.needLogin = false
        }
    }

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(ConsentRule()).around(needLogin).around(compose)

    @Test
    fun configIsFetchedAgainOnReturnToTheForeground() {
        val vm = ViewModelProvider(compose.activity)[RecorderViewModel::class.java]
        compose.waitUntil(30_000) { vm.serverConfig.value.needLogin }
        Thread.sleep(500) // the start's fetches are all answered
        TestBackend.server.settings.needLogin = false

        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // the process counts as stopped 700 ms after its last activity stops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)

        compose.waitUntil(30_000) { !vm.serverConfig.value.needLogin }
        assertFalse(ConfigManager.load().needLogin)
    }
}
