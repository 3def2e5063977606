/*
 * Holds composable lambdas as fields, so each slot's content is built once and handed to the
 * screen and dialog slots as values. The top bar reuses the title field as its own title slot. The
 * button fields take a RowScope receiver so they can fill button content slots. Colors are read
 * from MaterialTheme when each lambda composes, so they follow the active theme.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Slot contents of ProfileScreen's top bar, about dialog and logout dialog.
 */
object ProfileScreenSlots {
    
    /**
     * Passed by topAppBar as its title slot, so changing this changes the bar's title.
     */
    internal val settingsTitle: @Composable () -> Unit = {
        Text("设置")
    }
    
    /**
     * Uses the theme's background color for the container instead of the default, so the bar
     * matches the screen behind it.
     */
    internal val topAppBar: @Composable () -> Unit = {
        TopAppBar(
            title = settingsTitle,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        )
    }
    
    /**
     * The RowScope receiver matches the content type of Material 3 buttons, so this can be passed
     * directly as button content.
     */
    internal val gotItButton: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }
    
    /**
     * fillMaxWidth is what lets TextAlign.Center work; without it the text box shrinks to its
     * content and the centering has no visible effect.
     */
    internal val aboutTitle: @Composable () -> Unit = {
        Text("关于我们", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
    
    internal val aboutContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "TT提词相机",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // 4dp keeps the name and version together as one group, while the 12dp below sets the
            // description apart.
            Spacer(modifier = Modifier.height(4.dp))
            // Alpha 0.6 dims the version below the full-strength name; the description, at 0.8,
            // sits between the two.
            Text(
                "版本 v1.0.0",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                "一款专为口播创作者打造的提词录制工具，边看提词边录视频，让创作更轻松。",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
    
    /**
     * The error color marks this as the destructive choice, unlike cancelButton.
     */
    internal val exitButton: @Composable RowScope.() -> Unit = {
        Text("退出", color = MaterialTheme.colorScheme.error)
    }
    
    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    
    internal val logoutTitle: @Composable () -> Unit = {
        Text("退出登录")
    }
    
    internal val logoutConfirm: @Composable () -> Unit = {
        Text("确定要退出登录吗？")
    }
}
