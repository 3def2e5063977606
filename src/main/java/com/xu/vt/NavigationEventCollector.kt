/*
 * Turns route strings from the navigation event flow into NavController calls. RECORD and PROFILE
 * pop back to PROMPTS and launch single-top, while LOGIN and any other string are pushed as given.
 * A string that matches no destination makes navigate throw IllegalArgumentException.
 */
package com.xu.vt

import androidx.navigation.NavHostController
import com.xu.vt.model.Route
import kotlinx.coroutines.flow.FlowCollector

/**
 * 导航事件收集器
 */
internal class NavigationEventCollector(
    private val navController: NavHostController
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        when (value) {
            Route.RECORD -> navController.navigate(Route.RECORD) {
                popUpTo(Route.PROMPTS)
                launchSingleTop = true
            }
            Route.PROFILE -> navController.navigate(Route.PROFILE) {
                popUpTo(Route.PROMPTS)
                launchSingleTop = true
            }
            Route.LOGIN -> navController.navigate(Route.LOGIN)
            else -> navController.navigate(value)
        }
    }
}
