package com.xu.vt

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Being a data class, two items with equal route, icon and label compare equal.
 */
data class BottomNavItem(//底栏项配置
    val route: String, //路由
    val icon: ImageVector,//图标
    val label: String//标签
)
