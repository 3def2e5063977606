/*
 * Shows a 3, 2, 1 countdown a second apart, vibrating after each step, then starts recording with
 * 0.
 */
package com.xu.vt.ui.screens

import android.os.Vibrator
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun recordCountdown(
    vibrator: Vibrator,
    countdownValue: MutableState<Int?>,
    countdownJob: MutableState<Job?>,
    startActualRecording: MutableState<((Int) -> Unit)?>
) {
    try {
        for (count in 3 downTo 1) {
            countdownValue.value = count
            delay(1000)
            vibrateTick(vibrator)
        }
        // The job is cleared before recording starts.
        countdownJob.value = null
        startActualRecording.value?.invoke(0)
    } finally {
        // Runs even on cancellation, so the countdown display is always cleared.
        countdownValue.value = null
    }
}
