package com.xu.vt.network

import com.google.gson.annotations.SerializedName

/**
 * 验证码登录请求数据模型
 */
data class LoginRequest(
    @SerializedName("phone")
    val phone: String,

    @SerializedName("code")
    val code: String
)
