/*
 * Loads a small preview bitmap for a video URI, returning null instead of throwing on any
 * exception.
 */
package com.xu.vt.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Size

internal suspend fun loadVideoThumbnail(context: Context, uri: Uri): Bitmap? {
    return try {
        // From Android Q the content resolver supplies a thumbnail requested at 320 by 180.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.loadThumbnail(
                uri,
                Size(320, 180),
                null
            )
        } else {
            // Older releases fall back to the first frame of the video
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                retriever.getFrameAtTime(0L)
            } finally {
                // The retriever is released whether or not frame extraction succeeds.
                retriever.release()
            }
        }
    } catch (_: Exception) {
        null
    }
}
