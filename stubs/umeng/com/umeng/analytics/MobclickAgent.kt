// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which no registry here serves.
// A plain stand-in: each call is logged; no data leaves the device.
package com.umeng.analytics

import android.util.Log

object MobclickAgent {
    private const val TAG = "MobclickAgent"

    enum class PageMode { AUTO }

    @JvmStatic
    fun setPageCollectionMode(mode: PageMode) {
        Log.i(TAG, "setPageCollectionMode($mode)")
    }

    @JvmStatic
    fun onPageStart(page: String) {
        Log.i(TAG, "onPageStart($page)")
    }

    @JvmStatic
    fun onPageEnd(page: String) {
        Log.i(TAG, "onPageEnd($page)")
    }

    @JvmStatic
    fun onProfileSignIn(userId: String) {
        Log.i(TAG, "onProfileSignIn($userId)")
    }

    @JvmStatic
    fun onProfileSignOff() {
        Log.i(TAG, "onProfileSignOff()")
    }
}
