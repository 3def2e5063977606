package com.xu.vt.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 后端 API 服务接口
 * 使用 Retrofit + Coroutines 定义所有后端通信方法
 */
interface ApiService {

    /**
     * 发送短信验证码
     */
    @POST("sms")
    suspend fun sendVerificationCode(@Body request: SendCodeRequest): ApiResponse<SendCodeResponse>

    /**
     * 手机号验证码登录
     */
    @POST("login/sms")
    suspend fun login(@Body request: LoginRequest): ApiResponse<LoginResponse>

    /**
     * 刷新 Token
     */
    @POST("refreshToken")
    suspend fun refreshToken(): ApiResponse<LoginResponse>

    /**
     * 登出
     */
    @POST("logout")
    suspend fun logout(): ApiResponse<Unit>

    /**
     * 获取用户信息
     */
    @GET("userInfo")
    suspend fun getUserProfile(): ApiResponse<LoginResponse>

    /**
     * 提交意见反馈
     */
    @POST("app/feedback")
    suspend fun submitFeedback(@Body request: FeedbackRequest): ApiResponse<Unit>

    /**
     * 获取应用配置（含是否需要登录）
     */
    @GET("app/config")
    suspend fun getConfig(): ApiResponse<ConfigResponse>

    /**
     * 检查应用版本
     */
    @GET("app/version")
    suspend fun checkVersion(): ApiResponse<VersionResponse>
}
