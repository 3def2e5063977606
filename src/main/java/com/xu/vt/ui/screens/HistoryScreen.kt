/*
 * Shows recorded videos from RecorderViewModel in a two-column lazy grid, with paging, single and
 * multi-select deletion, and a playback dialog. The video list, selection, paging and loading
 * flags all come from view model flows. The screen keeps only dialog state: which video is
 * playing, which one is about to be deleted, and whether a bulk delete awaits confirmation. A
 * derived flag, set when the last visible item is within two of the end, triggers loadMoreVideos
 * while hasMore holds.
 */
package com.xu.vt.ui.screens

import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.xu.vt.model.VideoItem
import com.xu.vt.viewmodel.RecorderViewModel

/**
 * 历史视频：Movies/VTRecorder 中录制的视频网格，最新在前，分页加载，支持播放、删除与多选删除。
 */
@Composable
fun HistoryScreen(viewModel: RecorderViewModel) {
    val videos by viewModel.videos.collectAsState()
    val hasMore by viewModel.hasMoreVideos.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    // ItemContent 读取 State 本身，卡片随模式与选中变化重组
    val isSelectionMode = viewModel.isSelectionMode.collectAsState()
    val selectedUris = viewModel.selectedUris.collectAsState()
    // A non-null value opens the matching dialog at the bottom of this function. Both states are
    // also handed to ItemContent for the grid cells.
    val playingVideo = remember { mutableStateOf<VideoItem?>(null) }
    val deleteTarget = remember { mutableStateOf<VideoItem?>(null) }
    // Only the bulk-delete confirmation flag is local. The set of selected URIs stays in the view
    // model.
    var confirmDeleteSelected by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val gridState = rememberLazyGridState()

    // 进入页面加载第一页；消息以 Snackbar 显示
    LaunchedEffect(Unit) { viewModel.loadVideos() }
    LaunchedEffect(Unit) { viewModel.message.collect(SnackbarMessageCollector(viewModel, snackbarHostState)) }

    // 长按会选中视频：有选中项时进入多选模式
    val hasSelection = selectedUris.value.isNotEmpty()
    // This effect only switches selection mode on and never turns it off. Clearing every selection
    // while in the mode leaves the mode on until exitSelectionMode is called.
    LaunchedEffect(hasSelection) {
        if (hasSelection && !isSelectionMode.value) viewModel.toggleSelectionMode()
    }
    // 多选模式下返回键退出多选
    BackHandler(enabled = isSelectionMode.value) { viewModel.exitSelectionMode() }

    // 最后一行可见时加载下一页
    val nearEnd by remember {
        // derivedStateOf re-reads layoutInfo on every scroll but notifies only when the result
        // flips. With 20 items, a last visible index of 18 gives 18 >= 18, which is true, and 16
        // gives false. An empty layout gives 0 >= -2, which is true.
        derivedStateOf {
            val info = gridState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 2
        }
    }
    // videos.size is a key so that, if a newly loaded page still leaves the end visible, the
    // effect runs again and requests the next page. nearEnd alone would not change in that case.
    LaunchedEffect(nearEnd, hasMore, videos.size) {
        if (nearEnd && hasMore) viewModel.loadMoreVideos()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isSelectionMode.value) "已选择 ${selectedUris.value.size} 项" else "历史视频") },
                navigationIcon = {
                    if (isSelectionMode.value) {
                        IconButton(onClick = { viewModel.exitSelectionMode() }) {
                            Icon(Icons.Default.Close, contentDescription = "退出多选")
                        }
                    }
                },
                actions = {
                    if (isSelectionMode.value) {
                        // All-selected is judged by count against the videos loaded so far. With
                        // 10 loaded and 10 selected, the button offers to deselect all.
                        val allSelected = videos.isNotEmpty() && selectedUris.value.size == videos.size
                        TextButton(onClick = { if (allSelected) viewModel.deselectAllVideos() else viewModel.selectAllVideos() }) {
                            Text(if (allSelected) "全不选" else "全选")
                        }
                        // Disabled while nothing is selected, so the bulk confirmation cannot open
                        // for zero videos.
                        IconButton(onClick = { confirmDeleteSelected = true }, enabled = hasSelection) {
                            Icon(Icons.Default.Delete, contentDescription = "删除所选")
                        }
                    } else if (videos.isNotEmpty()) {
                        // The multi-select entry appears only when at least one video is loaded.
                        IconButton(onClick = { viewModel.toggleSelectionMode() }) {
                            Icon(Icons.Default.Checklist, contentDescription = "多选")
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (videos.isEmpty()) {
            // 空状态
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    Icons.Default.VideoLibrary,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(12.dp))
                Text("暂无录制的视频", style = MaterialTheme.typography.titleMedium)
                Text(
                    "录制完成的视频会保存在 Movies/VTRecorder",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            // The Scaffold padding keeps the grid below the top bar, and contentPadding adds a
            // 12dp margin around the items.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                state = gridState,
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val itemContent = ItemContent(videos, isSelectionMode, viewModel, selectedUris, playingVideo, deleteTarget)
                // The key lambda maps each video to its URI string, and every cell spans a single
                // column.
                items(
                    count = videos.size,
                    key = ItemKey({ it.uri.toString() }, videos),
                    span = ItemSpan({ _, _ -> GridItemSpan(1) }, videos),
                    contentType = ItemContentType(NullItemKey, videos)
                ) { index ->
                    // 直接调用 invoke：经 Function4 接口调用时 Compose 编译器生成的桥接方法不匹配（AbstractMethodError）
                    itemContent(this, index)
                }
                // While a page is loading, a spinner row is appended after the videos and spans
                // every column (maxLineSpan).
                if (isLoadingMore) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(24.dp))
                        }
                    }
                }
            }
        }
    }

    // 删除单个视频前确认
    deleteTarget.value?.let { video ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("删除视频") },
            text = { Text("确定删除「${video.displayName}」吗？删除后无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteVideo(video)
                    deleteTarget.value = null
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } }
        )
    }

    // 删除所选视频前确认
    if (confirmDeleteSelected) {
        // The dialog only shows how many videos are selected. deleteSelectedVideos acts on the
        // selection held in the view model.
        AlertDialog(
            onDismissRequest = { confirmDeleteSelected = false },
            title = { Text("删除所选视频") },
            text = { Text("确定删除选中的 ${selectedUris.value.size} 个视频吗？删除后无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteSelectedVideos()
                    confirmDeleteSelected = false
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteSelected = false }) { Text("取消") } }
        )
    }

    // 播放视频：弹窗中的 VideoView，关闭即停止
    playingVideo.value?.let { video ->
        Dialog(onDismissRequest = { playingVideo.value = null }) {
            // Closing through the button or outside the dialog sets playingVideo to null, which
            // removes the VideoView from composition.
            Card {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A weight with fill = false lets the video shrink to make room for the title
                    // and button, but not stretch past its own height.
                    AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                // factory runs once per dialog, so the URI is set and playback
                                // starts only when the dialog first appears.
                                setMediaController(MediaController(ctx))
                                setVideoURI(video.uri)
                                start()
                            }
                        },
                        // 视频区占去文字与按钮之外的高度
                        modifier = Modifier.fillMaxWidth().weight(1f, fill = false)
                    )
                    Text(video.displayName, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = { playingVideo.value = null }) { Text("关闭") }
                }
            }
        }
    }
}
