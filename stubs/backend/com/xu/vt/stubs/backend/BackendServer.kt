// Stand-in for the app's server (ApiService, base .../api/): a small working replacement that runs on this
// machine, for the tests and the start command. Every endpoint that ApiService names answers in
// ApiResponse form (code 200 / message / data); a call that needs a session and has none gets HTTP 401.
package com.xu.vt.stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class BackendServer(port: Int = 0) {

    /** The server's own settings: what app/config and app/version answer. */
    class Settings {
        @Volatile var needLogin = false
        @Volatile var latestVersionCode = 1
        @Volatile var latestVersion = "1.0.0"
        @Volatile var downloadUrl = ""
        @Volatile var forceUpdate = false
        @Volatile var updateContent = ""
    }

    data class Feedback(val userId: String?, val contact: String, val content: String)

    private data class User(val userId: String, val phone: String)

    val settings = Settings()
    val feedbacks: MutableList<Feedback> = java.util.Collections.synchronizedList(mutableListOf())

    private val gson = Gson()
    private val codes = mutableMapOf<String, Pair<String, Long>>()   // phone -> (code, expiry)
    private val users = mutableMapOf<String, User>()                  // phone -> user
    private val sessions = mutableMapOf<String, User>()               // access token -> user
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        route("POST", "sms") { body, _ -> sendCode(body) }
        route("POST", "login/sms") { body, _ -> login(body) }
        route("POST", "refreshToken") { _, user -> user?.let { ok(issueSession(it)) } }
        route("POST", "logout") { _, user -> user?.let { synchronized(this) { sessions.values.remove(it) }; ok(null) } }
        route("GET", "userInfo") { _, user -> user?.let { ok(profile(it, "")) } }
        route("POST", "app/feedback") { body, user -> feedback(body, user) }
        route("GET", "app/config") { _, _ -> ok(mapOf("needLogin" to settings.needLogin)) }
        route("GET", "app/version") { _, _ ->
            ok(mapOf(
                "latestVersionCode" to settings.latestVersionCode, "latestVersion" to settings.latestVersion,
                "downloadUrl" to settings.downloadUrl, "forceUpdate" to settings.forceUpdate,
                "updateContent" to settings.updateContent
            ))
        }
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** The last code issued to this phone (what the SMS would have carried), or null. */
    @Synchronized
    fun issuedCode(phone: String): String? = codes[phone]?.first

    @Synchronized
    private fun sendCode(body: JsonObject): Any {
        val phone = body.str("phone")
        if (phone.length != 11 || !phone.all { it in '0'..'9' }) return fail(400, "手机号格式不正确")
        val code = (100000..999999).random().toString()
        codes[phone] = code to System.currentTimeMillis() + CODE_SECONDS * 1000
        // No text message goes out here: the code is only printed to standard output and kept in
        // codes, so a test reads it back through issuedCode, as the login test does before typing
        // it in.
        println("[backend] SMS code for $phone: $code")
        return ok(mapOf("expireSeconds" to CODE_SECONDS))
    }

    @Synchronized
    private fun login(body: JsonObject): Any {
        val phone = body.str("phone")
        val issued = codes[phone]
        if (issued == null || issued.first != body.str("code") || issued.second < System.currentTimeMillis()) {
            return fail(400, "验证码错误或已过期")
        }
        codes.remove(phone)
        val user = users.getOrPut(phone) { User("u${users.size + 1}", phone) }
        return ok(issueSession(user))
    }

    @Synchronized
    private fun issueSession(user: User): Map<String, Any?> {
        sessions.values.remove(user)
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return profile(user, token)
    }

    private fun profile(user: User, token: String): Map<String, Any?> = mapOf(
        "userId" to user.userId, "username" to user.phone, "nickname" to "",
        "phone" to "${user.phone.take(3)}****${user.phone.takeLast(4)}", "avatar" to null,
        "accessToken" to token, "refreshToken" to if (token.isEmpty()) "" else "r-$token"
    )

    private fun feedback(body: JsonObject, user: User?): Any {
        val content = body.str("content").trim()
        if (content.isEmpty()) return fail(400, "反馈内容不能为空")
        feedbacks.add(Feedback(user?.userId, body.str("contact"), content))
        return ok(null)
    }

    private fun ok(data: Any?) = mapOf("code" to 200, "message" to "success", "data" to data)

    private fun fail(code: Int, message: String) = mapOf("code" to code, "message" to message, "data" to null)

    private fun JsonObject.str(name: String): String = get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""

    /** A handler that answers null needs a session it did not get: HTTP 401. */
    private fun route(method: String, path: String, handler: (JsonObject, User?) -> Any?) {
        server.createContext("/api/$path") { exchange: HttpExchange ->
            exchange.use {
                val result = if (it.requestURI.path != "/api/$path" || it.requestMethod != method) {
                    404 to fail(404, "Not Found")
                } else {
                    val text = it.requestBody.readBytes().toString(Charsets.UTF_8)
                    val body = gson.fromJson(text, JsonObject::class.java) ?: JsonObject()
                    val user = synchronized(this) { sessions[it.requestHeaders.getFirst("Authorization")] }
                    handler(body, user)?.let { answer -> 200 to answer } ?: (401 to fail(401, "未登录或登录已失效"))
                }
                val bytes = gson.toJson(result.second).toByteArray()
                it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                it.sendResponseHeaders(result.first, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }

    companion object {
        const val CODE_SECONDS = 60
    }
}
