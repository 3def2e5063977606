package com.xu.vt.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.xu.vt.viewmodel.RecorderViewModel

// Visible placeholders while each screen's issue is open; each names its issue and goes there.

@Composable
private fun Placeholder(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(text) }
}

@Composable
fun ProfileScreen(viewModel: RecorderViewModel, onNavigate: (String) -> Unit) = Placeholder("ProfileScreen: issue 9")

@Composable
fun LoginScreen(viewModel: RecorderViewModel, onBack: () -> Unit) = Placeholder("LoginScreen: issue 9")

@Composable
fun FeedbackScreen(viewModel: RecorderViewModel, onBack: () -> Unit) = Placeholder("FeedbackScreen: issue 9")
