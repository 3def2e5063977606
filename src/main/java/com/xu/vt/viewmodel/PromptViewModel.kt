/*
 * Holds prompt list state for the UI. It exposes the DAO's flows of recent and all prompts, plus a
 * list it pages by hand in steps of ten rows. loadPrompts reloads the first page and reads the
 * total count, and loadMorePrompts appends the next page, comparing the list size with that count
 * to decide whether more rows remain. Selection mode tracks chosen ids on its own, and both single
 * and bulk deletes reload the first page afterwards.
 */
package com.xu.vt.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.xu.vt.data.AppDatabase
import com.xu.vt.data.PromptItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PromptViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = AppDatabase.getInstance(application).promptDao()

    val recentPrompts: Flow<List<PromptItem>> = dao.getRecentPrompts()

    val allPrompts: Flow<List<PromptItem>> = dao.getAllPrompts()

    /**
     * This is set only in loadPrompts. loadMorePrompts does nothing until then, because
     * _hasMorePrompts starts false.
     */
    private var totalPromptsCount = 0
    private val PAGE_SIZE = 10
    private val _pagedPrompts = MutableStateFlow<List<PromptItem>>(emptyList())
    val pagedPrompts: StateFlow<List<PromptItem>> = _pagedPrompts.asStateFlow()
    private val _hasMorePrompts = MutableStateFlow(false)
    val hasMorePrompts: StateFlow<Boolean> = _hasMorePrompts.asStateFlow()
    private val _isLoadingMorePrompts = MutableStateFlow(false)
    /**
     * This holds the coroutine of the latest loadMorePrompts call so that loadPrompts can cancel
     * it.
     */
    private var loadMoreJob: Job? = null
    val isLoadingMorePrompts: StateFlow<Boolean> = _isLoadingMorePrompts.asStateFlow()

    private val _isSelectionMode = MutableStateFlow(false)
    val isSelectionMode: StateFlow<Boolean> = _isSelectionMode.asStateFlow()
    private val _selectedIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedIds: StateFlow<Set<Long>> = _selectedIds.asStateFlow()

    fun loadPrompts() {
        // A page still loading belongs to the old list, so it is cancelled rather than appended.
        loadMoreJob?.cancel()
        // A job cancelled mid-load never reaches its own reset of this flag, so it is cleared
        // here. Without this, later loadMorePrompts calls would keep returning early.
        _isLoadingMorePrompts.value = false
        viewModelScope.launch {
            totalPromptsCount = dao.getPromptsCount()
            val offset = 0
            Log.i("PromptViewModel", "loadMorePrompts: size=$PAGE_SIZE")
            val newPrompts = dao.getPromptsPaged(offset, PAGE_SIZE)
            _pagedPrompts.value = newPrompts
            // For example, with 23 prompts the first page holds 10, and 10 < 23 means more remain.
            // After two more pages the size reaches 23 and this turns false.
            _hasMorePrompts.value = newPrompts.size < totalPromptsCount
        }
    }

    fun loadMorePrompts() {
        // This blocks overlapping loads, which would read the same offset and append duplicate
        // rows.
        if (_isLoadingMorePrompts.value || !_hasMorePrompts.value) return
        
        _isLoadingMorePrompts.value = true
        loadMoreJob = viewModelScope.launch {
            // The offset is the number of rows already shown. With 10 loaded, rows 10 to 19 are
            // requested next.
            val offset = _pagedPrompts.value.size
            Log.i("PromptViewModel", "loadMorePrompts: size=$PAGE_SIZE")
            val newPrompts = dao.getPromptsPaged(offset, PAGE_SIZE)
            _pagedPrompts.value = _pagedPrompts.value + newPrompts
            _hasMorePrompts.value = _pagedPrompts.value.size < totalPromptsCount
            _isLoadingMorePrompts.value = false
        }
    }

    suspend fun getById(id: Long): PromptItem? = dao.getById(id)

    fun insert(title: String, content: String) {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            dao.insert(
                PromptItem(
                    title = title,
                    content = content,
                    createdAt = now,
                    updatedAt = now
                )
            )
        }
    }

    suspend fun insertAndGetId(title: String, content: String): Long {
        val now = System.currentTimeMillis()
        // This suspends the caller until the insert finishes, unlike insert, and returns the Long
        // the DAO yields.
        return withContext(Dispatchers.IO) {
            dao.insert(
                PromptItem(
                    title = title,
                    content = content,
                    createdAt = now,
                    updatedAt = now
                )
            )
        }
    }

    fun update(prompt: PromptItem) {
        viewModelScope.launch {
            // Only updatedAt is restamped. The copy keeps createdAt and every other field from the
            // given prompt.
            dao.update(
                prompt.copy(
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }

    fun delete(prompt: PromptItem) {
        viewModelScope.launch {
            dao.delete(prompt)
            // Refresh paged data
            loadPrompts()
        }
    }

    // ── Selection Mode ──

    fun toggleSelectionMode() {
        _isSelectionMode.value = !_isSelectionMode.value
        // Leaving selection mode also drops any chosen ids, so none carry over into the next
        // session.
        if (!_isSelectionMode.value) {
            _selectedIds.value = emptySet()
        }
    }

    fun exitSelectionMode() {
        _isSelectionMode.value = false
        _selectedIds.value = emptySet()
    }

    fun togglePromptSelection(id: Long) {
        val current = _selectedIds.value.toMutableSet()
        if (id in current) {
            current.remove(id)
        } else {
            current.add(id)
        }
        _selectedIds.value = current
    }

    fun selectAllPrompts() {
        // This covers only the rows paged in so far, not every prompt stored in the database.
        _selectedIds.value = _pagedPrompts.value.map { it.id }.toSet()
    }

    fun deselectAllPrompts() {
        _selectedIds.value = emptySet()
    }

    /**
     * Delete all selected prompts and exit selection mode.
     */
    fun deleteSelectedPrompts() {
        viewModelScope.launch {
            // The ids are copied before the suspending delete, so selection changes made meanwhile
            // do not alter which rows are removed.
            val ids = _selectedIds.value.toList()
            dao.deleteByIds(ids)
            _selectedIds.value = emptySet()
            _isSelectionMode.value = false
            loadPrompts()
        }
    }
}
