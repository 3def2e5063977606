/*
 * Shows the settings page: a user header followed by menu rows built from the current userInfo on
 * every recomposition. Each row carries its own click action. That action passes a route string to
 * onNavigate, calls checkVersion on the view model, or sets one of two local flags that open the
 * about dialog or the logout confirmation. Logout always goes through that confirmation, which
 * closes itself before calling logoutViaApi. Fixed slot contents for the top bar and both dialogs
 * come from ProfileScreenSlots, and view-model messages appear in this screen's snackbar host.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.xu.vt.model.AppConstants
import com.xu.vt.model.Route
import com.xu.vt.model.UserInfo
import com.xu.vt.viewmodel.RecorderViewModel

/**
 * 设置页：用户信息头部 + 设置菜单（反馈、协议、隐私、检查更新、关于、退出登录）
 */
@Composable
fun ProfileScreen(viewModel: RecorderViewModel, onNavigate: (String) -> Unit) {
    // A change in isLoggedIn recomposes both the header and the menu, so the logout row appears or
    // disappears with it.
    val userInfo by viewModel.userInfo.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Dialog flags are plain remembered state, so both dialogs start closed whenever the screen is
    // composed anew.
    var showAbout by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }

    // 消息以 Snackbar 展示
    LaunchedEffect(Unit) {
        // Keyed on Unit, one collector lives as long as the screen and feeds the same
        // snackbarHostState the Scaffold displays.
        viewModel.message.collect(SnackbarMessageCollector(viewModel, snackbarHostState))
    }

    // The list is rebuilt with new lambdas on every recomposition and holds five rows when logged
    // out and six when logged in, with the logout row always last.
    val menuItems = buildList {
        add(SettingsMenuItem("意见反馈", "告诉我们您的建议", Icons.Default.Feedback) { onNavigate(Route.FEEDBACK) })
        add(SettingsMenuItem("用户协议", "查看用户服务协议", Icons.Default.Description) {
            // The agreement and privacy pages share one web route and differ only in the page
            // constant passed to Route.webPage.
            onNavigate(Route.webPage(AppConstants.PAGE_AGREEMENT))
        })
        add(SettingsMenuItem("隐私政策", "了解我们如何保护您的隐私", Icons.Default.PrivacyTip) {
            onNavigate(Route.webPage(AppConstants.PAGE_PRIVACY))
        })
        // The version in the subtitle is a fixed string, not read from the installed package.
        add(SettingsMenuItem("检查更新", "当前版本 v1.0.0", Icons.Default.SystemUpdate) { viewModel.checkVersion(false) })
        add(SettingsMenuItem("关于我们", "TT提词相机", Icons.Default.Info) { showAbout = true })
        // 仅登录后显示退出登录
        if (userInfo.isLoggedIn) {
            add(SettingsMenuItem("退出登录", "退出当前账号", Icons.AutoMirrored.Filled.Logout) { showLogout = true })
        }
    }

    Scaffold(
        topBar = ProfileScreenSlots.topAppBar,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            // The header is clickable only while logged out, so this login navigation never fires
            // for a logged-in user.
            UserHeader(userInfo, onLogin = { onNavigate(Route.LOGIN) })
            HorizontalDivider()
            // The whole row is the click target, and both icons have no content description, so
            // accessibility services read only the title and subtitle.
            menuItems.forEach { item ->
                ListItem(
                    headlineContent = { Text(item.title) },
                    supportingContent = { Text(item.subtitle) },
                    leadingContent = { Icon(item.icon, contentDescription = null) },
                    trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
                    modifier = Modifier.clickable(onClick = item.onClick)
                )
            }
        }
    }

    // 关于弹窗
    if (showAbout) {
        // The about dialog has no dismiss button; tapping outside it or tapping the confirm button
        // both just clear showAbout.
        AlertDialog(
            onDismissRequest = { showAbout = false },
            title = ProfileScreenSlots.aboutTitle,
            text = ProfileScreenSlots.aboutContent,
            confirmButton = { TextButton(onClick = { showAbout = false }, content = ProfileScreenSlots.gotItButton) }
        )
    }

    // 退出登录确认弹窗
    if (showLogout) {
        // The flag is cleared before logoutViaApi is called, so the dialog closes at once whatever
        // the call's outcome; cancel and outside taps only clear it.
        AlertDialog(
            onDismissRequest = { showLogout = false },
            title = ProfileScreenSlots.logoutTitle,
            text = ProfileScreenSlots.logoutConfirm,
            confirmButton = {
                TextButton(onClick = {
                    showLogout = false
                    viewModel.logoutViaApi()
                }, content = ProfileScreenSlots.exitButton)
            },
            dismissButton = { TextButton(onClick = { showLogout = false }, content = ProfileScreenSlots.cancelButton) }
        )
    }
}

/** 用户头部：已登录显示昵称、手机号、订阅；未登录显示登录入口 */
@Composable
private fun UserHeader(userInfo: UserInfo, onLogin: () -> Unit) {
    // clickable is enabled only when logged out, so a logged-in header ignores taps and shows no
    // click feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !userInfo.isLoggedIn, onClick = onLogin)
            .padding(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(16.dp))
        Column {
            if (userInfo.isLoggedIn) {
                Text(userInfo.nickname, style = MaterialTheme.typography.titleLarge)
                Text(userInfo.phone, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                // Plan name and expiry date are joined by a middle dot and used as stored, with no
                // formatting or empty-value handling here.
                Text(
                    "${userInfo.subscription.planName} · ${userInfo.subscription.expireDate}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                Text("点击登录", style = MaterialTheme.typography.titleLarge)
                Text("登录后享受更多功能", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            }
        }
    }
}
