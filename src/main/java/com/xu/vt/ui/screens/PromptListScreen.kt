/*
 * Lists prompts from PromptViewModel with paging, per-card edit, delete and record actions, and a
 * multi-select mode for bulk deletion. The view model owns the loaded list, hasMorePrompts, the
 * selected ids and the selection-mode flag. The screen reads them and calls view-model methods,
 * keeping only the bulk-delete dialog flag locally. Selection mode starts from the top-bar button,
 * or on a long press when the first id enters selectedIds, and ends through the close button, the
 * back key or exitSelectionMode. Paging relies on a trailing loading row that asks for the next
 * page when it is composed.
 */
package com.xu.vt.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.xu.vt.data.PromptItem
import com.xu.vt.viewmodel.PromptViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 提词列表：分页加载、新建 / 编辑 / 删除、多选删除，卡片上的录制按钮带着该提词进入录制页
 */
@Composable
fun PromptListScreen(viewModel: PromptViewModel, onEditPrompt: (Long) -> Unit, onRecordPrompt: (PromptItem) -> Unit) {
    // All four flows use collectAsState, which keeps collecting regardless of lifecycle;
    // selectedIds and isSelectionMode stay State objects so they can be handed to
    // PromptItemContent and read there.
    val prompts by viewModel.pagedPrompts.collectAsState()
    val hasMore by viewModel.hasMorePrompts.collectAsState()
    val selectedIds = viewModel.selectedIds.collectAsState()
    val isSelectionMode = viewModel.isSelectionMode.collectAsState()
    var confirmDeleteSelected by remember { mutableStateOf(false) }

    // 每次进入本页都从第一页重新加载
    LaunchedEffect(Unit) { viewModel.loadPrompts() }
    // 长按选中一条时进入多选模式
    LaunchedEffect(selectedIds.value) {
        // For example, a long press on a card in normal mode toggles its id, so the set grows from
        // empty to one id; this effect then reruns and switches selection mode on. If the mode is
        // already on, nothing changes.
        if (selectedIds.value.isNotEmpty() && !isSelectionMode.value) viewModel.toggleSelectionMode()
    }
    // 多选模式下返回键只退出多选
    BackHandler(enabled = isSelectionMode.value) { viewModel.exitSelectionMode() }

    Scaffold(
        topBar = {
            if (isSelectionMode.value) {
                // Counts are compared against loaded items only: with 20 loaded and 20 selected
                // the button reads 全不选 even if more pages have not been loaded.
                val allSelected = prompts.isNotEmpty() && selectedIds.value.size == prompts.size
                TopAppBar(
                    title = { Text("已选择 ${selectedIds.value.size} 项") },
                    navigationIcon = {
                        IconButton(onClick = { viewModel.exitSelectionMode() }) { Icon(Icons.Default.Close, "退出多选") }
                    },
                    actions = {
                        TextButton(onClick = { if (allSelected) viewModel.deselectAllPrompts() else viewModel.selectAllPrompts() }) {
                            Text(if (allSelected) "全不选" else "全选")
                        }
                        IconButton(onClick = { confirmDeleteSelected = true }, enabled = selectedIds.value.isNotEmpty()) {
                            Icon(Icons.Default.Delete, "删除所选")
                        }
                    }
                )
            } else {
                TopAppBar(
                    title = { Text("我的提词") },
                    actions = {
                        IconButton(onClick = { viewModel.toggleSelectionMode() }) { Icon(Icons.Default.Checklist, "多选") }
                    }
                )
            }
        },
        floatingActionButton = {
            if (!isSelectionMode.value) {
                // 0L is the id PromptEditScreen reads as a new prompt; the button is hidden in
                // selection mode.
                FloatingActionButton(onClick = { onEditPrompt(0L) }) { Icon(Icons.Default.Add, "新建提词") }
            }
        }
    ) { padding ->
        if (prompts.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("暂无提词，点击 + 新建", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            }
        } else {
            // One reference feeds the count, key, content type and row content, so all of them see
            // the same list.
            val items = prompts
            val promptItemContent = PromptItemContent(items, onEditPrompt, viewModel, onRecordPrompt, selectedIds, isSelectionMode)
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keys come from prompt ids, so row state such as a card's open delete dialog
                // follows its prompt when the list changes; LazyColumn requires these ids to be
                // unique across all loaded pages.
                items(
                    items.size,
                    key = ItemKeyAt({ (it as PromptItem).id }, items),
                    contentType = ItemContentTypeAt(NullItemType, items)
                ) { with(promptItemContent) { Content(it) } }
                if (hasMore) {
                    // Keyed on prompts.size, the request fires when this row is first composed and
                    // again only if a page arrives while the row is still composed, for example
                    // when the list grows from 20 to 40 items with the row on screen.
                    item {
                        // 滑到列表末尾时加载下一页
                        LaunchedEffect(prompts.size) { viewModel.loadMorePrompts() }
                        Text("加载中…", Modifier.fillMaxWidth().padding(8.dp), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // The dialog shows the live selection count; confirming closes it before deleteSelectedPrompts
    // runs, and cancelling only closes it.
    if (confirmDeleteSelected) {
        AlertDialog(
            onDismissRequest = { confirmDeleteSelected = false },
            title = { Text("删除所选") },
            text = { Text("确定删除选中的 ${selectedIds.value.size} 条提词吗？") },
            confirmButton = {
                TextButton(onClick = { confirmDeleteSelected = false; viewModel.deleteSelectedPrompts() }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteSelected = false }) { Text("取消") } }
        )
    }
}

/**
 * 提词卡片：标题、内容预览、日期；普通模式下可编辑 / 删除 / 录制，多选模式下点按切换选中
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PromptCard(
    item: PromptItem, isSelectionMode: Boolean, isSelected: Boolean, onEdit: () -> Unit,
    onDelete: () -> Unit, onMicClick: () -> Unit, onToggleSelection: () -> Unit
) {
    // Each card keeps its own single-delete flag, and the list key ties that flag to the prompt
    // id.
    var confirmDelete by remember { mutableStateOf(false) }
    // A long press always toggles selection, while a plain tap toggles only in selection mode and
    // opens the editor otherwise.
    Card(
        modifier = Modifier.fillMaxWidth().combinedClickable(
            onClick = { if (isSelectionMode) onToggleSelection() else onEdit() },
            onLongClick = onToggleSelection
        )
    ) {
        Row(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox ignores the value it receives and just calls onToggleSelection, so its
            // checked state always comes from isSelected.
            if (isSelectionMode) Checkbox(checked = isSelected, onCheckedChange = { onToggleSelection() })
            Column(Modifier.weight(1f)) {
                // Blank titles, including whitespace-only ones, show 未命名提词, and the delete dialog
                // uses the same fallback.
                Text(item.title.ifBlank { "未命名提词" }, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(item.content, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // createdAt is treated as epoch milliseconds and printed in the device's default
                // time zone; a new formatter is built on each recomposition.
                Text(
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(item.createdAt)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                )
            }
            // Action buttons are dropped in selection mode, so taps on the card only toggle
            // selection.
            if (!isSelectionMode) {
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "编辑") }
                IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, "删除") }
                IconButton(onClick = onMicClick) { Icon(Icons.Default.Mic, "录制", tint = MaterialTheme.colorScheme.primary) }
            }
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除提词") },
            text = { Text("确定删除「${item.title.ifBlank { "未命名提词" }}」吗？") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } }
        )
    }
}
