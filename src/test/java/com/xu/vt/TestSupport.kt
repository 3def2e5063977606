package com.xu.vt

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

/** Stores consent to privacy version 1 before the activity starts (the outer rule of a RuleChain). */
class ConsentRule : ExternalResource() {
    override fun before() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("privacy_agreed", true).putInt("privacy_agreed_version", 1).commit()
    }
}

/** Registers the media provider stand-in (stubs/media) for the authority "media" before the activity starts. */
class MediaRule : ExternalResource() {
    override fun before() {
        org.robolectric.Robolectric.setupContentProvider(com.xu.vt.stubs.media.MediaStubProvider::class.java, "media")
    }
}
