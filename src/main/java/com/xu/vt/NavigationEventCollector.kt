package com.xu.vt

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/**
 * 导航事件收集器
 */
internal class NavigationEventCollector(
    private val navController: NavHostController
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        when (value) {
            "record" -> navController.navigate("record") {
                popUpTo("prompts")
                launchSingleTop = true
            }
            "profile" -> navController.navigate("profile") {
                popUpTo("prompts")
                launchSingleTop = true
            }
            "login" -> navController.navigate("login")
            else -> navController.navigate(value)
        }
    }
}
