/*
 * Prepares the analytics SDK at process start by enabling logging and calling preInit with the app
 * key and channel. Full initialization waits until MainActivity confirms privacy consent.
 */
package com.xu.vt

import android.app.Application
import com.umeng.commonsdk.UMConfigure

class VTApplication : Application() {//自定义Application类

    override fun onCreate() {//创建时
        super.onCreate()
        
        // 启用SDK日志输出，用于调试
        UMConfigure.setLogEnabled(true)
        // 预初始化：为后续初始化准备参数
        UMConfigure.preInit(
            this,
            getString(R.string.app_key),//友盟统计的App Key
            getString(R.string.app_channel)//友盟统计的Channel
        )
    }
}
