/*
 * Shows the beauty controls: a switch, ten sliders each bound to a MutableFloatState in
 * BeautyState, and a reset button. Each control writes the shared state at once and also reports
 * to RecorderViewModel. Sliders report only when a drag ends, so a setting is saved once per
 * gesture rather than on every movement.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.xu.vt.beauty.core.BeautyState
import com.xu.vt.viewmodel.RecorderViewModel
import kotlin.math.roundToInt

/**
 * 美颜面板（录制页）
 *
 * 滑动时即时更新 beautyState（预览随之变化），松手后经 viewModel 保存到设置。
 */
@Composable
fun BeautyPanel(viewModel: RecorderViewModel, beautyState: BeautyState, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
    ) {
        // Height is capped at 420dp and the column scrolls, so all ten sliders and the reset
        // button stay reachable on short screens.
        Column(
            modifier = Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("美颜", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // The switch writes the state and saves on every toggle, because a toggle has no
                // drag to wait for.
                Switch(
                    checked = beautyState.enabled.value,
                    onCheckedChange = {
                        beautyState.enabled.value = it
                        viewModel.updateBeautyEnabled(it)
                    }
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "关闭")
                }
            }

            // Each slider gets its own state object and save callback, so each setting is updated
            // and saved on its own.
            BeautySlider("磨皮", beautyState.smooth, viewModel::updateBeautySmooth)
            BeautySlider("美白", beautyState.whiten, viewModel::updateBeautyWhiten)
            BeautySlider("红润", beautyState.ruddy, viewModel::updateBeautyRuddy)
            BeautySlider("瘦脸", beautyState.slim, viewModel::updateBeautySlim)
            BeautySlider("大眼", beautyState.enlarge, viewModel::updateBeautyEnlarge)
            BeautySlider("口红", beautyState.lipstick, viewModel::updateBeautyLipstick)
            BeautySlider("腮红", beautyState.blusher, viewModel::updateBeautyBlusher)
            BeautySlider("对比度", beautyState.contrast, viewModel::updateBeautyContrast)
            BeautySlider("饱和度", beautyState.saturation, viewModel::updateBeautySaturation)
            BeautySlider("曝光度", beautyState.exposure, viewModel::updateBeautyExposure)

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The shared state is reset first so the preview changes at once, and then the
                // viewModel resets the saved settings.
                TextButton(onClick = {
                    beautyState.reset()
                    viewModel.resetBeauty()
                }) { Text("重置") }
            }
        }
    }
}

// 一行滑杆：名称、0~100 数值
@Composable
private fun BeautySlider(label: String, state: MutableFloatState, onSave: (Float) -> Unit) {
    // The Slider keeps its default 0..1 range. The label shows that value scaled to 0..100 and
    // rounded, so 0.456 shows as 46.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(56.dp))
        // onValueChange only updates the state that the preview reads. onValueChangeFinished
        // passes the final value to onSave once.
        Slider(
            value = state.floatValue,
            onValueChange = { state.floatValue = it },
            onValueChangeFinished = { onSave(state.floatValue) },
            modifier = Modifier.weight(1f)
        )
        // A fixed 36dp width keeps every slider the same length whether the number has one, two or
        // three digits.
        Text(
            "${(state.floatValue * 100).roundToInt()}",
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.End,
            modifier = Modifier.width(36.dp)
        )
    }
}
