/*
 * Effect disposal result that stops any recording still held in state, then calls
 * BeautyEffectFactory.release().
 */
package com.xu.vt.ui.screens

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.xu.vt.beauty.pipeline.BeautyEffectFactory

internal class RecordingDisposer(
    private val currentRecording: MutableState<Recording?>
) : DisposableEffectResult {
    override fun dispose() {
        // A null recording skips the stop, but the release still runs.
        currentRecording.value?.stop()
        BeautyEffectFactory.release()
    }
}
