/*
 * Snaps raw sensor angles to 0, 90, 180 or 270 degrees and writes the result into shared Compose
 * state.
 */
package com.xu.vt.ui.screens

import android.content.Context
import android.view.OrientationEventListener
import androidx.compose.runtime.MutableState

internal class RecordScreenOrientationListener(
    context: Context,
    private val deviceOrientation: MutableState<Int>
) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return

        // Angles in the gaps, such as 41 to 49, return early and keep the last value; e.g. 45
        // changes nothing, 100 sets 90.
        val newRotation = when (orientation) {
            in 0..40, in 320..359 -> 0
            in 50..130 -> 90
            in 140..220 -> 180
            in 230..310 -> 270
            else -> return
        }

        deviceOrientation.value = newRotation
    }
}
