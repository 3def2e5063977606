/*
 * Turns a flow of nullable messages into snackbars, ignoring nulls and marking each message
 * consumed on the view model.
 */
package com.xu.vt.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.xu.vt.viewmodel.RecorderViewModel

private class MessageCollector(
    private val viewModel: RecorderViewModel,
    private val snackbarHostState: SnackbarHostState
) : kotlinx.coroutines.flow.FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        value?.let {
            // Consumed before showSnackbar, which suspends until the snackbar is dismissed or
            // times out.
            viewModel.consumeMessage()
            snackbarHostState.showSnackbar(it)
        }
    }
}
