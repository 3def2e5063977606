package com.xu.vt.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 提词条目
 */
@Entity(tableName = "prompts")
data class PromptItem(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String,
    val content: String,
    val createdAt: Long,
    val updatedAt: Long
)
