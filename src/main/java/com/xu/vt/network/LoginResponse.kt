package com.xu.vt.network

import com.google.gson.annotations.SerializedName

/**
 * 登录响应数据模型（也用于用户信息与刷新 Token）
 */
data class LoginResponse(
    @SerializedName("userId")
    val userId: String = "",

    @SerializedName("username")
    val username: String = "",

    @SerializedName("nickname")
    val nickname: String = "",

    @SerializedName("phone")
    val phone: String = "",

    @SerializedName("avatar")
    val avatar: String? = null,

    @SerializedName("accessToken")
    val accessToken: String = "",

    @SerializedName("refreshToken")
    val refreshToken: String = ""
)
