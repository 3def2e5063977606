/*
 * Builds one shared Retrofit `ApiService` on an OkHttp client. The client, Retrofit and service
 * are all created lazily on first use of `apiService`. Every request passes through three
 * interceptors in order: the auth one attaches the stored token, then logging, then the response
 * check. The response check watches for a 401 status in the HTTP status or the JSON body. On a 401
 * it clears `TokenManager` and calls `onAuthExpired`, which the caller sets.
 */
package com.xu.vt.network

import com.google.gson.Gson
import com.xu.vt.data.TokenManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络客户端配置
 * 使用 OkHttp + Retrofit 封装统一的 API 请求
 */
object ApiClient {
    private const val BASE_URL = "https://backend.example/api/"

    /** 连接超时时间（秒） */
    private const val CONNECT_TIMEOUT = 30L
    /** 读取超时时间（秒） */
    private const val READ_TIMEOUT = 30L
    /** 写入超时时间（秒） */
    private const val WRITE_TIMEOUT = 30L

    /** Token 失效回调 */
    var onAuthExpired: (() -> Unit)? = null

    /**
     * 认证拦截器
     * 自动在请求 Header 中添加 JWT Token
     */
    private val authInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        // Read on every request, so a token saved or cleared later applies to the next call
        // without rebuilding the client.
        val token = TokenManager.accessToken
        // A null or empty token sends the request unchanged; the token goes into the header as
        // stored, with no prefix added.
        val newRequest = if (!token.isNullOrEmpty()) {
            originalRequest.newBuilder()
                .addHeader("Authorization", token)
                .build()
        } else {
            originalRequest
        }
        chain.proceed(newRequest)
    }

    /**
     * 日志拦截器
     * 当前级别为 NONE，不输出日志
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // 【正式版】关闭所有日志
        level = HttpLoggingInterceptor.Level.NONE
    }

    /**
     * 响应拦截器
     * 检测 HTTP 401 或响应体 code=401，自动登出
     */
    private val responseInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())

        val expired = if (response.code == 401) {
            true
        } else {
            // 检查 ApiResponse body 中的 code=401
            try {
                // peekBody copies up to 1 MiB without consuming the body, so callers can still
                // read it; a body cut off there usually fails to parse and counts as not expired.
                val body = response.peekBody(1024 * 1024).string()
                val apiResponse = Gson().fromJson(body, ApiResponse::class.java)
                // An empty body parses to null, giving false.
                apiResponse?.code == 401
            } catch (_: Exception) {
                false
            }
        }

        // The token is cleared before the callback, so the callback sees a logged-out state; the
        // response is still returned to the caller.
        if (expired) {
            TokenManager.clear()
            onAuthExpired?.invoke()
        }

        response
    }

    /**
     * OkHttp 客户端实例
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(responseInterceptor)
            .connectTimeout(CONNECT_TIMEOUT, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }

    /**
     * Retrofit 实例
     */
    private val retrofit: Retrofit by lazy {
        // Retrofit requires this base URL to end with "/", and relative paths like "sms" resolve
        // beneath it.
        Retrofit.Builder()
            // The system property vt.api.baseUrl points the app at another server (stubs/backend).
            .baseUrl(System.getProperty("vt.api.baseUrl") ?: BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * API 服务实例（单例）
     */
    val apiService: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }
}
