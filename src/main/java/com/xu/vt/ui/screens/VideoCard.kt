/*
 * Renders one saved-video entry as a card: a 16:9 thumbnail area with a duration badge and an
 * optional selection mark, then a row with name, date and a delete button. The thumbnail is loaded
 * off the main thread into state keyed by the item's uri, so the play icon shows until a bitmap
 * arrives. The caller supplies the selection flags and decides what tap, long press and delete do;
 * the card only forwards them.
 */
package com.xu.vt.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.xu.vt.model.VideoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 历史视频卡片：缩略图、时长、名称、日期与删除按钮；多选模式下显示选中标记。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun VideoCard(
    item: VideoItem,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onLongClick: () -> Unit
) {
    // Read here during composition, because a composition local cannot be read inside the producer
    // coroutine below.
    val context = LocalContext.current
    // 缩略图在 IO 线程加载，失败时为 null，显示播放图标
    val thumbnail by produceState<Bitmap?>(null, item.uri) {
        // The producer restarts when item.uri changes and is cancelled when the card leaves
        // composition; the bitmap is assigned after the IO block returns.
        value = withContext(Dispatchers.IO) { loadVideoThumbnail(context, item.uri) }
    }

    // Tap and long press both go to the caller; the 2dp primary border depends only on isSelected,
    // not on isSelectionMode.
    Card(
        modifier = Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick),
        border = if (isSelected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
            // Image returns Unit, so the let result is non-null whenever a bitmap exists, and the
            // elvis branch draws the icon only when thumbnail is null; Crop fills the box and
            // trims what does not fit 16:9.
            thumbnail?.let {
                Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } ?: Icon(
                Icons.Default.PlayCircle,
                contentDescription = null,
                modifier = Modifier.size(36.dp).align(Alignment.Center),
                tint = Color.White
            )
            // Drawn after the thumbnail so it sits on top; the first padding offsets the badge
            // from the corner, and the padding after the background widens the dark pill around
            // the text.
            Text(
                formatDuration(item.durationMs),
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall
            )
            if (isSelectionMode) {
                Icon(
                    if (isSelected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                    contentDescription = if (isSelected) "已选中" else "未选中",
                    modifier = Modifier.align(Alignment.TopStart).padding(6.dp),
                    tint = if (isSelected) MaterialTheme.colorScheme.primary else Color.White
                )
            }
        }
        Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this column all the leftover width, keeping the delete button at
            // the end while long names end in an ellipsis.
            Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                Text(item.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                // Date(Long) reads dateAdded as epoch milliseconds, formatted in the device's
                // default locale and time zone.
                Text(
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(item.dateAdded)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (!isSelectionMode) {
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "删除") }
            }
        }
    }
}

/** 毫秒 → mm:ss（满一小时为 h:mm:ss） */
private fun formatDuration(ms: Long): String {
    // Integer division drops the remainder, so 1999 ms becomes 1 s and shows as 00:01.
    val s = ms / 1000
    // For example, 3725000 ms gives s = 3725 and prints 1:02:05, while 125000 ms gives 125 and
    // prints 02:05.
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
}
