/*
 * Shows each non-null, non-empty message as a short toast, then tells the view model to consume
 * it; null and empty values are skipped.
 */
package com.xu.vt.ui.screens

import android.content.Context
import android.widget.Toast
import com.xu.vt.viewmodel.RecorderViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class ToastMessageCollector(
    private val context: Context,
    private val viewModel: RecorderViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (!value.isNullOrEmpty()) {
            Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }
}
