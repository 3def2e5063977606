/*
 * Suspends while collecting the view model's navigation events, handing each emitted route string
 * to a NavigationEventCollector bound to this controller.
 */
package com.xu.vt

import androidx.navigation.NavHostController
import com.xu.vt.viewmodel.RecorderViewModel

/**
 * 收集 ViewModel 的导航事件并执行导航
 */
internal suspend fun collectNavigationEvents(
    viewModel: RecorderViewModel,
    navController: NavHostController
) {
    viewModel.navigationEvent.collect(NavigationEventCollector(navController))
}
