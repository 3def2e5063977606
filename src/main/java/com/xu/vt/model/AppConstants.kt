/*
 * Holds the privacy-policy version, preference keys and web page identifiers, and maps a page
 * identifier to the policy URL and title that a WebView shows.
 */
package com.xu.vt.model

/**
 * 应用级常量（隐私政策版本、SharedPreferences key、WebView 页面信息统一来源）。
 */
object AppConstants {

    // 隐私政策版本
    const val PRIVACY_POLICY_VERSION = 1

    // SharedPreferences 名与 key
    const val PREFS_PRIVACY = "privacy_prefs"
    const val KEY_PRIVACY_AGREED = "privacy_agreed"
    const val KEY_PRIVACY_AGREED_VERSION = "privacy_agreed_version"

    // WebView 页面标识（用于路由 web_page/{page}）
    const val PAGE_AGREEMENT = "agreement"
    const val PAGE_PRIVACY = "privacy"

    /** WebView 加载基址 */
    const val WEB_BASE_URL = "https://web.teleprompter.example"

    /**
     * Any value other than PAGE_PRIVACY, including unknown ones, falls back to the user agreement;
     * the version is part of the path, so privacy gives .../policies/v1/privacy.html.
     */
    fun webPageUrl(page: String): String = when (page) {
        PAGE_PRIVACY -> "$WEB_BASE_URL/policies/v$PRIVACY_POLICY_VERSION/privacy.html"
        else -> "$WEB_BASE_URL/policies/v$PRIVACY_POLICY_VERSION/user-agreement.html"
    }

    /**
     * Uses the same fallback as webPageUrl, so each title matches its URL.
     */
    fun webPageTitle(page: String): String = when (page) {
        PAGE_PRIVACY -> "隐私政策"
        else -> "用户协议"
    }
}
