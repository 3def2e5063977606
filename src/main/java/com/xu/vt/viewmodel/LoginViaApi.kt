/*
 * Sends the phone number and code to the login endpoint and, on a successful reply with data,
 * fills the view model's user state, saves tokens and profile fields through TokenManager, records
 * the sign-in with analytics, clears the code countdown, and asks the UI to open the profile
 * route. A failed reply or any exception only shows a message.
 */
package com.xu.vt.viewmodel

import com.umeng.analytics.MobclickAgent
import com.xu.vt.data.TokenManager
import com.xu.vt.model.Route
import com.xu.vt.model.SubscriptionInfo
import com.xu.vt.model.UserInfo
import com.xu.vt.network.ApiClient
import com.xu.vt.network.LoginRequest

internal suspend fun RecorderViewModel.loginViaApiRequest(phone: String, code: String) {
    try {
        val response = ApiClient.apiService.login(LoginRequest(phone = phone, code = code))
        // Both a success flag and a non-null data payload are needed; a success reply without data
        // takes the failure branch.
        if (response.isSuccess && response.data != null) {
            // The masked phone below keeps the first three characters and everything from index 7
            // on, so 13800001234 becomes 138****1234; a phone shorter than seven characters makes
            // substring throw, which lands in the catch below.
            val data = response.data
            // 构建脱敏手机号
            val maskedPhone = "${phone.substring(0, 3)}****${phone.substring(7)}"
            // 默认免费订阅信息
            val defaultSubscription = SubscriptionInfo(
                planName = "免费版",
                isActive = true,
                expireDate = "永久",
                remainingDays = 0
            )
            // 从 LoginResponse 构建 userInfo
            _userInfo.value = UserInfo(
                id = data.userId,
                username = data.username,
                nickname = data.nickname.ifEmpty { "用户${phone.substring(7)}" },
                phone = if (data.phone.isNotEmpty()) data.phone else maskedPhone,
                avatarUri = data.avatar,
                isLoggedIn = true,
                accessToken = data.accessToken,
                refreshToken = data.refreshToken,
                subscription = defaultSubscription
            )
            // 保存 Token 和登录状态
            TokenManager.saveLoginState(
                accessToken = data.accessToken,
                refreshToken = data.refreshToken,
                userId = data.userId,
                username = _userInfo.value.username,
                nickname = _userInfo.value.nickname,
                phone = _userInfo.value.phone,
                avatarUri = data.avatar
            )
            // ========== U-App 统计：记录登录身份 ==========
            MobclickAgent.onProfileSignIn(data.userId)
            
            // ========== 登录时重置验证码倒计时 ==========
            countdownJob?.cancel()
            // Cancelling and nulling the job stops the resend timer, and zeroing the value clears
            // the countdown that was shown.
            countdownJob = null
            _countdown.value = 0
            
            showMessage("登录成功")
            // 登录成功后切换到"我的"tab
            _navigationEvent.trySend(Route.PROFILE)
        } else {
            // An empty server message falls back to the generic failure text.
            showMessage(response.message.ifEmpty { "登录失败" })
        }
    } catch (e: Exception) {
        // Errors thrown while building state or saving tokens also end up here and are shown with
        // the network prefix.
        showMessage("网络错误: ${e.message}")
    }
}
