package com.xu.vt

import android.content.Context
import com.xu.vt.stubs.backend.BackendServer
import java.net.URI
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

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
