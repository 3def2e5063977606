/*
 * Draws the full-screen consent gate: the app title and tagline at the top, and at the bottom a
 * notice, links to the two policy pages, and agree and decline buttons. The agreed flag only
 * switches the heading and body between a first-use welcome and an updated-policy notice. Every
 * tap is passed to a caller callback, so storing the choice and opening the policy pages happen
 * outside this screen.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 欢迎页：首次使用（或隐私政策更新后）须同意用户协议与隐私政策才能继续。
 *
 * @param agreed 用户曾同意过旧版本的政策，此时提示政策已更新
 */
@Composable
fun WelcomeScreen(
    agreed: Boolean,
    onAgree: () -> Unit,
    onDecline: () -> Unit,
    onPrivacy: () -> Unit,
    onTerms: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding keeps the content clear of system bars and display cutouts before the
        // fixed margins apply.
        Column(
            modifier = Modifier.safeDrawingPadding().padding(horizontal = 28.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("TT提词相机", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(8.dp))
            Text("边看提词边录视频", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
            // This weighted spacer takes all leftover height, pushing the notice, links and
            // buttons to the bottom of the screen.
            Spacer(Modifier.weight(1f))
            Text(
                text = if (agreed) "用户协议与隐私政策已更新" else "欢迎使用",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = if (agreed) {
                    "我们更新了用户协议与隐私政策，请您阅读更新后的内容，同意后继续使用。"
                } else {
                    "在使用前，请您阅读并了解我们如何收集、使用和保护您的个人信息。点击「同意」即表示您已阅读并同意以下协议。"
                },
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
            )
            Spacer(Modifier.height(12.dp))
            // Only the two bracketed titles are clickable; the joining word between them is plain
            // text.
            Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                Text("《用户协议》", color = MaterialTheme.colorScheme.primary, modifier = Modifier.clickable(onClick = onTerms))
                Text("和")
                Text("《隐私政策》", color = MaterialTheme.colorScheme.primary, modifier = Modifier.clickable(onClick = onPrivacy))
            }
            Spacer(Modifier.height(24.dp))
            // Agree is the filled primary action and decline the outlined one; both span the full
            // width.
            Button(onClick = onAgree, modifier = Modifier.fillMaxWidth()) { Text("同意") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth()) { Text("不同意") }
        }
    }
}
