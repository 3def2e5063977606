/*
 * Shows a page chosen by a key in a WebView under a shared back-arrow top bar, taking both the bar
 * title and the loaded address from AppConstants for that key.
 */
package com.xu.vt.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.xu.vt.model.AppConstants

/**
 * 网页页（用户协议 / 隐私政策）：标题与地址均由 page 决定。
 */
@Composable
fun WebPageScreen(page: String, onBack: () -> Unit) {
    // innerPadding keeps the WebView below the top bar.
    Scaffold(topBar = { BackTopBar(AppConstants.webPageTitle(page), onBack) }) { innerPadding ->
        AndroidView(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            factory = { context ->
                WebView(context).apply {
                    // 链接在本页内打开，不跳转外部浏览器
                    webViewClient = WebViewClient()
                    // The factory runs once, when the view is created, so the address is loaded
                    // then and not again on recomposition.
                    loadUrl(AppConstants.webPageUrl(page))
                }
            }
        )
    }
}

/** 带返回箭头的顶栏（网页、编辑、登录、反馈页共用） */
@Composable
internal fun BackTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // actions defaults to an empty slot, so screens that need no buttons pass only title and
    // onBack.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow flips to point right in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        actions = actions
    )
}
