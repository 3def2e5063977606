/*
 * Shows each non-null message in a snackbar, consuming it first, because showSnackbar suspends
 * until the snackbar is dismissed.
 */
package com.xu.vt.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.xu.vt.viewmodel.RecorderViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val viewModel: RecorderViewModel,
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            viewModel.consumeMessage()
            snackbarHostState.showSnackbar(value)
        }
    }
}
