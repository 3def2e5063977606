/*
 * Requests a verification code and, on success, starts a timer in viewModelScope that counts
 * _countdown down once per second. countdownJob is shared with login, which cancels the timer.
 */
package com.xu.vt.viewmodel

import androidx.lifecycle.viewModelScope
import com.xu.vt.network.ApiClient
import com.xu.vt.network.SendCodeRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun RecorderViewModel.sendCodeViaApiRequest(phone: String) {
    try {
        val response = ApiClient.apiService.sendVerificationCode(SendCodeRequest(phone))
        if (response.isSuccess) {
            // A null result or a missing expireSeconds falls back to 60.
            // 使用服务器返回的过期秒数，如果未返回则默认 60 秒
            val expireSeconds = response.data?.expireSeconds ?: 60
            showMessage("验证码已发送")
            // 先取消旧的倒计时协程，避免多协程并发修改同一StateFlow
            countdownJob?.cancel()
            // The launched job outlives this suspend call; only a later cancel or the end of
            // viewModelScope stops it early.
            countdownJob = viewModelScope.launch {
                _countdown.value = expireSeconds
                while (_countdown.value > 0) {
                    delay(1000)
                    // maxOf keeps the value at zero or above; starting at 60 it reaches 0 after
                    // about 60 ticks, and a start of 0 or less never enters the loop.
                    _countdown.value = maxOf(0, _countdown.value - 1)
                }
            }
        } else {
            showMessage(response.message.ifEmpty { "发送失败" })
        }
    } catch (e: Exception) {
        showMessage("网络错误: ${e.message}")
    }
}
