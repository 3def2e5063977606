/*
 * Keeps the login session and basic profile fields in a private SharedPreferences file separate
 * from the settings file. init() has to run first. Callers read state through the getters, while
 * the private setters leave saveLoginState() and clear() as the public ways to change it. A
 * session counts as active only when a stored access token and the logged-in flag agree.
 */
package com.xu.vt.data

import android.content.Context
import android.content.SharedPreferences

object TokenManager {

    private const val PREFS_NAME = "vt_prefs"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_PHONE = "phone"
    private const val KEY_AVATAR = "avatar_uri"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"

    private lateinit var prefs: SharedPreferences

    /**
     * Idempotent; later calls keep the first SharedPreferences instance.
     */
    fun init(context: Context) {
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Null until saveLoginState() stores a token, and null again after clear().
     */
    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)
        private set(value) = prefs.edit().putString(KEY_ACCESS_TOKEN, value).apply()

    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH_TOKEN, null)
        private set(value) = prefs.edit().putString(KEY_REFRESH_TOKEN, value).apply()

    /**
     * Missing keys read as an empty string rather than null, so callers cannot tell "never saved"
     * from "saved empty".
     */
    var userId: String
        get() = prefs.getString(KEY_USER_ID, "") ?: ""
        private set(value) = prefs.edit().putString(KEY_USER_ID, value).apply()

    var username: String
        get() = prefs.getString(KEY_USERNAME, "") ?: ""
        private set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    var nickname: String
        get() = prefs.getString(KEY_NICKNAME, "") ?: ""
        private set(value) = prefs.edit().putString(KEY_NICKNAME, value).apply()

    var phone: String
        get() = prefs.getString(KEY_PHONE, "") ?: ""
        private set(value) = prefs.edit().putString(KEY_PHONE, value).apply()

    var avatarUri: String?
        get() = prefs.getString(KEY_AVATAR, null)
        private set(value) = prefs.edit().putString(KEY_AVATAR, value).apply()

    /**
     * Both conditions must hold. A session saved with an empty access token still reports false,
     * and so does any state after clear().
     */
    val isLoggedIn: Boolean
        get() = !accessToken.isNullOrEmpty() && prefs.getBoolean(KEY_IS_LOGGED_IN, false)

    /**
     * All fields and the logged-in flag go into one editor, so they land together. Passing a null
     * avatarUri makes SharedPreferences remove that key.
     */
    fun saveLoginState(
        accessToken: String,
        refreshToken: String,
        userId: String = "",
        username: String,
        nickname: String,
        phone: String,
        avatarUri: String? = null,
    ) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USERNAME, username)
            .putString(KEY_NICKNAME, nickname)
            .putString(KEY_PHONE, phone)
            .putString(KEY_AVATAR, avatarUri)
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .apply()
    }

    /**
     * Removes every key that saveLoginState() writes, so isLoggedIn turns false and the string
     * getters return their empty defaults.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_IS_LOGGED_IN)
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_NICKNAME)
            .remove(KEY_PHONE)
            .remove(KEY_AVATAR)
            .apply()
    }
}
