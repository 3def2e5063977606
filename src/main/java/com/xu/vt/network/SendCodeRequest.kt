package com.xu.vt.network

import com.google.gson.annotations.SerializedName

/**
 * 发送验证码请求数据模型
 */
data class SendCodeRequest(
    @SerializedName("phone")
    val phone: String
)
