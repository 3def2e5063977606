/*
 * Renders one PromptCard per list index, reading selection state from two State holders and
 * routing edit, delete, mic and toggle-selection actions to the navigation callbacks and
 * PromptViewModel.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.xu.vt.data.PromptItem
import com.xu.vt.viewmodel.PromptViewModel

/**
 * PromptItem 的 LazyItemScope Content 实现
 */
class PromptItemContent(
    private val items: List<PromptItem>,
    private val onNavigateToEdit: (Long) -> Unit,
    private val promptViewModel: PromptViewModel,
    private val onStartRecord: (PromptItem) -> Unit,
    private val selectedIds: State<Set<Long>>,
    private val isSelectionMode: State<Boolean>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // No bounds check here; an index past the end of items throws.
        val item = items[index]
        // Reading selectedIds.value inside this composable makes any change to the set recompose
        // this item.
        val isSelected = selectedIds.value.contains(item.id)

        PromptCard(
            item = item,
            isSelectionMode = isSelectionMode.value,
            isSelected = isSelected,
            onEdit = { onNavigateToEdit(item.id) },
            onDelete = { promptViewModel.delete(item) },
            onMicClick = { onStartRecord(item) },
            onToggleSelection = { promptViewModel.togglePromptSelection(item.id) }
        )
    }
}
