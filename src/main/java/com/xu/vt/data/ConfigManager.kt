package com.xu.vt.data

import android.content.Context
import android.content.SharedPreferences
import com.xu.vt.network.ConfigResponse

/**
 * Caches the last server config, so the app starts with it before the network answers. Call init()
 * before any other member.
 */
object ConfigManager {

    private const val PREFS_NAME = "vt_config"
    private const val KEY_NEED_LOGIN = "need_login"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** A config never saved falls back to the defaults of ConfigResponse. */
    fun load(): ConfigResponse {
        val d = ConfigResponse()
        return ConfigResponse(needLogin = prefs.getBoolean(KEY_NEED_LOGIN, d.needLogin))
    }

    fun save(config: ConfigResponse) {
        prefs.edit().putBoolean(KEY_NEED_LOGIN, config.needLogin).apply()
    }
}
