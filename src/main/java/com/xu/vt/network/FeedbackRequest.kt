package com.xu.vt.network

import com.google.gson.annotations.SerializedName

/**
 * 意见反馈请求数据模型
 */
data class FeedbackRequest(
    @SerializedName("deviceId")
    val deviceId: String,

    @SerializedName("userId")
    val userId: String? = null,

    @SerializedName("nickname")
    val nickname: String = "",

    @SerializedName("contact")
    val contact: String = "",

    @SerializedName("content")
    val content: String,

    @SerializedName("appVersion")
    val appVersion: String = "",

    @SerializedName("appVersionCode")
    val appVersionCode: Int = 0,

    @SerializedName("platform")
    val platform: String = "Android"
)
