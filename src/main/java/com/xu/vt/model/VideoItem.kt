package com.xu.vt.model

import android.net.Uri

/**
 * 视频数据模型
 */
data class VideoItem(
    val uri: Uri,
    val displayName: String,
    val dateAdded: Long,      // 添加时间（用于排序）
    val durationMs: Long,     // 时长（毫秒）
    val thumbnailPath: String? = null
)
