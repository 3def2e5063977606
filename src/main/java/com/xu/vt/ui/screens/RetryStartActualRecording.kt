/*
 * Re-invokes a recording starter held in shared state after a pause.
 */
package com.xu.vt.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun retryStartActualRecording(retryCount: Int, startActualRecording: MutableState<((Int) -> Unit)?>) {
    // 短暂等待后以递增的重试次数再次尝试
    kotlinx.coroutines.delay(200)
    // If the state holds null, no retry happens.
    startActualRecording.value?.invoke(retryCount + 1)
}
