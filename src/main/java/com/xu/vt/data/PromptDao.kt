/*
 * Room access to the prompts table. The Flow queries emit again whenever the table changes, and
 * the suspend calls handle counting, paging, lookup and edits.
 */
package com.xu.vt.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PromptDao {
    /**
     * Emits at most the ten prompts with the newest createdAt.
     */
    @Query("SELECT * FROM prompts ORDER BY createdAt DESC LIMIT 10")
    fun getRecentPrompts(): Flow<List<PromptItem>>

    @Query("SELECT * FROM prompts ORDER BY createdAt DESC")
    fun getAllPrompts(): Flow<List<PromptItem>>

    @Query("SELECT COUNT(*) FROM prompts")
    suspend fun getPromptsCount(): Int

    /** Newest first, the same order as the list shows. */
    @Query("SELECT * FROM prompts ORDER BY createdAt DESC, id DESC LIMIT :limit OFFSET :offset")
    suspend fun getPromptsPaged(offset: Int, limit: Int): List<PromptItem>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM prompts WHERE id = :id")
    suspend fun getById(id: Long): PromptItem?

    @Insert
    suspend fun insert(item: PromptItem): Long

    /**
     * Matches the row by primary key, so item must carry an existing id.
     */
    @Update
    suspend fun update(item: PromptItem)

    @Delete
    suspend fun delete(item: PromptItem)

    @Query("DELETE FROM prompts WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)
}
