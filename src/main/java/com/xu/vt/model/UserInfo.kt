package com.xu.vt.model

/**
 * 用户信息
 */
data class UserInfo(
    val id: String = "",
    val username: String = "",
    val nickname: String = "",
    val phone: String = "",
    val avatarUri: String? = null,
    val isLoggedIn: Boolean = false,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val subscription: SubscriptionInfo = SubscriptionInfo()
)
