/*
 * Effect disposal result that sets the window's status bar color, decor fitting and light status
 * bar appearance back to the values passed in, then shows the navigation bars.
 */
package com.xu.vt.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class StatusBarRestorer(
    private val window: Window?,
    private val origStatusBarColor: Int,
    private val origFitsSystemWindows: Boolean,
    private val controller: WindowInsetsControllerCompat?,
    private val origLightStatusBars: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        // Each step is skipped when the window or controller is null, so a missing one still lets
        // the other be restored.
        window?.statusBarColor = origStatusBarColor
        window?.let { WindowCompat.setDecorFitsSystemWindows(it, origFitsSystemWindows) }
        controller?.isAppearanceLightStatusBars = origLightStatusBars
        // Navigation bars are always shown here, not restored from a saved visibility.
        controller?.show(WindowInsetsCompat.Type.navigationBars())
    }
}
