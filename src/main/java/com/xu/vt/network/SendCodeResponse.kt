package com.xu.vt.network

import com.google.gson.annotations.SerializedName

/**
 * 发送验证码响应数据模型
 */
data class SendCodeResponse(
    @SerializedName("expireSeconds")
    val expireSeconds: Int? = null
)
