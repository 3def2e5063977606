/*
 * Edits a prompt's title and content in local state, filling them from the view model once when
 * promptId is nonzero. Saving rejects blank content with a snackbar. Otherwise a coroutine updates
 * the loaded item or inserts a new one, then hands the content and the resulting id to onSave. The
 * choice between update and insert depends on whether an item was actually loaded, not on promptId
 * alone.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.xu.vt.data.PromptItem
import com.xu.vt.viewmodel.PromptViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 提词编辑：promptId 为 0 时新建，否则加载并更新该条；保存后把 (内容, id) 交回
 */
@Composable
fun PromptEditScreen(promptId: Long, viewModel: PromptViewModel, onBack: () -> Unit, onSave: (String, Long) -> Unit) {
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var loaded by remember { mutableStateOf<PromptItem?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Reruns only when promptId changes; if getById yields null, the fields stay empty and loaded
    // stays null, so a later save inserts a new prompt.
    LaunchedEffect(promptId) {
        if (promptId != 0L) {
            viewModel.getById(promptId)?.let {
                loaded = it
                title = it.title
                content = it.content
            }
        }
    }

    fun save() {
        // isBlank treats whitespace-only content as empty; the title may be left blank.
        if (content.isBlank()) {
            scope.launch { snackbarHostState.showSnackbar("内容不能为空") }
            return
        }
        // 在主线程收尾：onSave 会操作导航
        scope.launch(Dispatchers.Main) {
            val item = loaded
            // 已加载的条目就地更新，否则新建并取回新 id
            val id = if (item != null) {
                // copy changes only title and content, so the item's id and every other field stay
                // as they were loaded.
                viewModel.update(item.copy(title = title, content = content))
                item.id
            } else {
                viewModel.insertAndGetId(title, content)
            }
            // onSave runs only after update or insert has returned, so for a new prompt it
            // receives the id returned by insertAndGetId.
            onSave(content, id)
        }
    }

    Scaffold(
        topBar = {
            BackTopBar(if (promptId == 0L) "新建提词" else "编辑提词", onBack) {
                TextButton(onClick = { save() }) { Text("保存") }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("标题") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // weight(1f) stretches the content field over the height left below the title field.
            OutlinedTextField(
                value = content,
                onValueChange = { content = it },
                label = { Text("内容") },
                modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 12.dp)
            )
        }
    }
}
