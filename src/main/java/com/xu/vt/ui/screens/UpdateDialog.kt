/*
 * Shows a dialog offering a new version and reflects download state from a progress value that the
 * caller keeps updating. The caller runs the download: it receives onUpdate, then passes progress
 * back in, and each recomposition works out the forced-update and downloading flags again from
 * these inputs. Null or 0 shows the plain offer, 1 to 99 shows a progress bar and keeps the dialog
 * open, and 100 shows the installing message. Forced updates remove every way to dismiss the
 * dialog.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.xu.vt.network.VersionResponse

/**
 * 新版本更新提示弹窗
 *
 * @param versionInfo 服务器返回的版本信息
 * @param progress    下载进度 0-100；null 表示尚未开始下载
 * @param onUpdate    点击「立即更新」时触发
 * @param onDismiss   点击「暂不更新」时触发（非强制更新才可用）
 */
@Composable
fun UpdateDialog(
    versionInfo: VersionResponse,
    progress: Int? = null,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    val isForceUpdate = versionInfo.forceUpdate
    // Only 1 to 99 counts as downloading, so 0 behaves like null (dismissable, button active) and
    // 100 falls through to the finished state.
    val isDownloading = progress != null && progress in 1..99

    // Back presses and outside taps call onDismissRequest, which is ignored under the same
    // conditions that hide the dismiss button.
    AlertDialog(
        onDismissRequest = {
            if (!isForceUpdate && !isDownloading) onDismiss()
        },
        title = {
            Text(
                text = "发现新版本 v${versionInfo.latestVersion}",
                style = MaterialTheme.typography.titleMedium
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                if (isForceUpdate) {
                    Text(
                        text = "此版本为强制更新，必须更新后才能继续使用",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Text(
                    text = "更新内容",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelLarge
                )
                Spacer(Modifier.height(4.dp))
                // A blank or whitespace-only string from the server is replaced with the generic
                // changelog text.
                Text(
                    text = versionInfo.updateContent.ifBlank { "修复了一些已知问题，优化了使用体验" },
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium
                )

                // 下载进度条（仅下载中显示）
                if (isDownloading) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = "正在下载… $progress%",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(6.dp))
                    // progress cannot be null here because isDownloading required a value; 42
                    // becomes 0.42f on the indicator's 0 to 1 scale.
                    LinearProgressIndicator(
                        progress = { progress!! / 100f },
                        modifier = Modifier.fillMaxWidth().height(4.dp)
                    )
                } else if (progress == 100) {
                    // Reached only when progress is exactly 100, which isDownloading excludes;
                    // null or 0 shows no status line.
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = "下载完成，正在安装…",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onUpdate,
                enabled = !isDownloading
            ) {
                Text(
                    text = when {
                        // The label changes at 100, but the button stays enabled then because
                        // isDownloading is false.
                        progress == 100 -> "安装中…"
                        else            -> "立即更新"
                    }
                )
            }
        },
        dismissButton = {
            // 下载中或达到强制更新时，不显示"暂不更新"
            if (!isForceUpdate && !isDownloading) {
                // Shown only for optional updates that are not mid-download.
                TextButton(onClick = onDismiss) {
                    Text("暂不更新")
                }
            }
        }
    )
}
