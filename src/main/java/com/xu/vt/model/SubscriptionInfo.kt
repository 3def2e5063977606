package com.xu.vt.model

/**
 * 订阅信息
 */
data class SubscriptionInfo(
    val planName: String = "",
    val isActive: Boolean = false,
    val expireDate: String = "",
    val remainingDays: Int = 0
)
