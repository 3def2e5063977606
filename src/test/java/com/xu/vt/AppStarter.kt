/*
 * Runs the app under Robolectric to look at it rather than to assert anything. The single method
 * waits for the UI to settle and walks the semantics tree, printing each text. It then draws the
 * window's decor view into a bitmap and writes it out as a PNG.
 */
package com.xu.vt

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (README), not a test: starts stubs/backend, registers stubs/media, launches MainActivity in Robolectric,
 * prints the texts of the screen it shows and saves a picture of it as target/start-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStarter {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs MediaRule's setup before the activity launches and its teardown after the
     * activity closes.
     */
    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(MediaRule()).around(compose)

    @Test
    fun start() {
        println("backend: ${TestBackend.server.baseUrl}")
        compose.waitForIdle()
        println("== screen texts ==")
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so it is created only after
        // waitForIdle; ARGB_8888 keeps full colour for the PNG.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread, the thread that owns the view tree.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /**
     * Depth first, each parent before its children; the unmerged tree prints each Text node's
     * strings on their own instead of merged into ancestors.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { printTexts(it) }
    }
}
