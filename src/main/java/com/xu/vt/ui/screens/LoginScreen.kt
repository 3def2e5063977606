/*
 * Renders a phone-number and verification-code form on top of RecorderViewModel. Both inputs live
 * only in local remembered state and go to the view model unchanged: the code button sends the
 * phone to sendCodeViaApi, and the login button sends phone and code to loginViaApi. The screen
 * checks neither value itself. The view model's countdown flow drives the code button's enabled
 * state and label, and its message flow is collected for as long as the screen is composed and
 * shown through the Scaffold's snackbar host.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.xu.vt.viewmodel.RecorderViewModel

/**
 * 手机号验证码登录页；登录成功后由 ViewModel 的导航事件回到设置页
 */
@Composable
fun LoginScreen(viewModel: RecorderViewModel, onBack: () -> Unit) {
    // Collected with lifecycle awareness, so updates pause while the screen is below the started
    // state; 0 is the only value that re-enables the code button.
    val countdown by viewModel.countdown.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Held with remember rather than rememberSaveable, so both fields start empty again whenever
    // the screen re-enters composition or the activity is recreated.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    // Keyed on Unit, this collector starts once and is cancelled only when LoginScreen leaves
    // composition; it shares snackbarHostState with the SnackbarHost below.
    LaunchedEffect(Unit) {
        viewModel.message.collect(SnackbarMessageCollector(viewModel, snackbarHostState))
    }

    Scaffold(
        topBar = { BackTopBar("手机号登录", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
        ) {
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = { Text("手机号") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("验证码") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(12.dp))
                // 倒计时期间不可重复获取
                OutlinedButton(onClick = { viewModel.sendCodeViaApi(phone) }, enabled = countdown == 0) {
                    // With countdown 42 the label reads 42秒后重发; once it reaches 0 the button is
                    // re-enabled and shows 获取验证码 again.
                    Text(if (countdown > 0) "${countdown}秒后重发" else "获取验证码")
                }
            }
            Spacer(Modifier.height(24.dp))
            // Phone and code are sent exactly as typed, with no trimming or format check on this
            // side.
            Button(onClick = { viewModel.loginViaApi(phone, code) }, modifier = Modifier.fillMaxWidth()) {
                Text("登录")
            }
        }
    }
}
