/*
 * Effect disposal result that disables the orientation listener once the effect leaves
 * composition.
 */
package com.xu.vt.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class OrientationListenerDisposer(
    private val listener: RecordScreenOrientationListener
) : DisposableEffectResult {
    override fun dispose() {
        listener.disable()
    }
}
