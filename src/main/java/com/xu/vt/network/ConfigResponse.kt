package com.xu.vt.network

import com.google.gson.annotations.SerializedName

/**
 * 应用配置响应数据模型
 * 后端开关：控制是否需要登录
 */
data class ConfigResponse(
    @SerializedName("needLogin")
    val needLogin: Boolean = false
)
