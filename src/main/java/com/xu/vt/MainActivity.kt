package com.xu.vt

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class MainActivity : ComponentActivity() {

    private fun hasAgreedAnyVersion(context: Context): Boolean {//是否同意任意版本
        return context.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
            .getBoolean("privacy_agreed", false)
    }

    /**
     * True when the user never agreed, or agreed a version below the current one, which is 1.
     */
    private fun needShowWelcome(context: Context): Boolean {//是否需要显示欢迎
        val prefs = context.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("privacy_agreed", false)) return true//未同意
        // 已同意的隐私政策版本低于当前版本时需重新显示
        return prefs.getInt("privacy_agreed_version", 1) < 1
    }

    private fun markPrivacyAgreed() {//标记隐私政策用户已同意
        getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("privacy_agreed", true)
            .putInt("privacy_agreed_version", 1)
            .apply()
    }

    /**
     * Must run only after consent; submitting the grant result precedes init.
     */
    private fun initUmeng() {//初始化友盟统计
        // 告知 SDK 授权结果
        UMConfigure.submitPolicyGrantResult(applicationContext, true)
        // 初始化友盟 SDK
        UMConfigure.init(
            this,
            getString(R.string.app_key),
            getString(R.string.app_channel),
            1, // 设备类型：手机
            null // pushSecret
        )
        // 开启自动页面采集
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val showWelcome = needShowWelcome(this)
        // True only for users who agreed an older version and must agree again.
        val hasPreviouslyAgreed = showWelcome && hasAgreedAnyVersion(this)
        // Analytics stay uninitialised until stored consent exists; otherwise onAgree starts them.
        if (!showWelcome) {//无需显示欢迎
            initUmeng()//初始化友盟统计
            MobclickAgent.onPageStart("MainActivity")//标记主页面开始
            MobclickAgent.onPageEnd("MainActivity")//标记主页面结束
        }
        enableEdgeToEdge()//启用边缘绘制
        // 确保应用在前台时屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            VTApp(
                showWelcome = showWelcome,
                hasAgreedBefore = hasPreviouslyAgreed,
                onAgree = remember(this) { { markPrivacyAgreed(); initUmeng() } },
                onReject = remember(this) { { finish() } }
            )
        }
    }
}
