package com.xu.vt

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.xu.vt.stubs.backend.BackendServer
import com.xu.vt.stubs.media.MediaStubProvider
import java.net.URI
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/** Stores consent to privacy version 1 before the activity starts (the outer rule of a RuleChain). */
class ConsentRule : ExternalResource() {
    override fun before() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("privacy_agreed", true).putInt("privacy_agreed_version", 1).commit()
    }
}

/** stubs/backend on the port of vt.api.baseUrl (set for every test in pom.xml), started once per test run. */
object TestBackend {
    val server: BackendServer by lazy { BackendServer(URI(System.getProperty("vt.api.baseUrl")).port).start() }
}

/** Registers the media provider stand-in (stubs/media) for the authority "media" before the activity starts. */
class MediaRule : ExternalResource() {
    override fun before() {
        Robolectric.setupContentProvider(MediaStubProvider::class.java, "media")
    }
}
