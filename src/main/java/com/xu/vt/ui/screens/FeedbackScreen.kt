/*
 * Collects feedback text and, for a user who is not logged in, an optional contact, and sends both
 * through RecorderViewModel.submitFeedback. The view model's isSubmitting flow disables the button
 * while a request runs. Its message flow feeds the snackbar, and a true value on feedbackResult
 * closes the screen.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.xu.vt.viewmodel.RecorderViewModel

/**
 * 意见反馈页：未登录时可留联系方式；提交成功后返回
 */
@Composable
fun FeedbackScreen(viewModel: RecorderViewModel, onBack: () -> Unit) {
    val userInfo by viewModel.userInfo.collectAsStateWithLifecycle()
    val isSubmitting by viewModel.isSubmittingFeedback.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Both fields live in remember, so they survive recomposition but are lost when the screen
    // leaves composition.
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }

    // Keyed on Unit, so the collection starts once on entry and is cancelled when the screen
    // leaves.
    LaunchedEffect(Unit) {
        viewModel.message.collect(SnackbarMessageCollector(viewModel, snackbarHostState))
    }
    // 提交成功后返回上一页
    LaunchedEffect(Unit) {
        // A false result leaves the screen open with the typed text kept.
        viewModel.feedbackResult.collect { success -> if (success) onBack() }
    }

    Scaffold(
        topBar = { BackTopBar("意见反馈", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
        ) {
            OutlinedTextField(
                value = content,
                onValueChange = { content = it },
                label = { Text("反馈内容") },
                placeholder = { Text("请描述您遇到的问题或建议") },
                minLines = 5,
                modifier = Modifier.fillMaxWidth()
            )
            // 已登录时使用账号作为联系方式
            if (!userInfo.isLoggedIn) {
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = contact,
                    onValueChange = { contact = it },
                    label = { Text("联系方式（选填）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Spacer(Modifier.height(24.dp))
            // contact is passed even when its field is hidden. It then holds its last value, which
            // is empty unless something was typed while logged out.
            Button(
                onClick = { viewModel.submitFeedback(content, contact) },
                enabled = !isSubmitting,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (isSubmitting) "提交中…" else "提交")
            }
        }
    }
}
