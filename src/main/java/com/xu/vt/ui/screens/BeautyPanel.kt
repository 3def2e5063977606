package com.xu.vt.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.xu.vt.beauty.core.BeautyState
import com.xu.vt.viewmodel.RecorderViewModel

// Placeholder while issue 7 is open: the beauty panel of the record screen goes here.
@Composable
fun BeautyPanel(viewModel: RecorderViewModel, beautyState: BeautyState, onDismiss: () -> Unit) {
    Text("BeautyPanel: issue 7")
}
