package com.xu.vt.model

/**
 * 导航路由常量，消除硬编码字符串。
 */
object Route {
    const val WELCOME = "welcome"
    const val HOME = "home"
    const val RECORD = "record"
    const val PROMPTS = "prompts"
    const val PROFILE = "profile"
    const val FEEDBACK = "feedback"
    const val LOGIN = "login"
    const val HISTORY = "history"
    /**
     * promptEdit() fills the {promptId} placeholder; with its default the route becomes
     * "prompt_edit/0".
     */
    const val PROMPT_EDIT = "prompt_edit/{promptId}"

    /** WebView 页面：page = "agreement" | "privacy"（AppConstants.PAGE_*） */
    const val WEB_PAGE = "web_page/{page}"

    /**
     * 创建文案编辑路由
     * @param promptId 文案 ID
     */
    fun promptEdit(promptId: Long = 0L): String = "prompt_edit/$promptId"

    /** 构造 WebView 页面路由，page = AppConstants.PAGE_* */
    fun webPage(page: String): String = "web_page/$page"

}
