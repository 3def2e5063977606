package com.xu.vt.network

import com.google.gson.annotations.SerializedName

/**
 * 统一响应格式
 * 所有 API 返回值均封装在此结构中
 *
 * @param code 响应码，200 表示成功
 * @param message 响应消息，失败时含错误信息
 * @param data 响应数据，泛型类型
 */
data class ApiResponse<T>(
    @SerializedName("code")
    val code: Int = 0,

    @SerializedName("message")
    val message: String = "",

    @SerializedName("data")
    val data: T? = null
) {
    /**
     * 判断请求是否成功
     * true 表示 code == 200
     */
    val isSuccess: Boolean get() = code == 200
}
