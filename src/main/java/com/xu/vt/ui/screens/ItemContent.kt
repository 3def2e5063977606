/*
 * Renders one lazy grid cell as a VideoCard for the item at a given index. Taps either toggle
 * selection or start playback, long presses toggle selection, and delete presses set the shared
 * delete target.
 */
package com.xu.vt.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.xu.vt.model.VideoItem
import com.xu.vt.viewmodel.RecorderViewModel

internal class ItemContent(
    private val items: List<VideoItem>,
    private val isSelectionMode: State<Boolean>,
    private val viewModel: RecorderViewModel,
    private val selectedUris: State<Set<String>>,
    private val playingVideo: MutableState<VideoItem?>,
    private val deleteTarget: MutableState<VideoItem?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws, so the grid's item count must match items.size.
        val item = items[index]
        // Selection is matched on the URI's string form, the same string passed to
        // toggleVideoSelection.
        val isSelected = selectedUris.value.contains(item.uri.toString())
        VideoCard(
            item = item,
            isSelectionMode = isSelectionMode.value,
            isSelected = isSelected,
            onClick = {
                // In selection mode a tap toggles the selection instead of playing the video
                if (isSelectionMode.value) {
                    viewModel.toggleVideoSelection(item.uri.toString())
                } else {
                    // Writing the shared state exposes the tapped item to any reader of
                    // playingVideo.
                    playingVideo.value = item
                }
            },
            onDelete = {
                deleteTarget.value = item
            },
            onLongClick = {
                viewModel.toggleVideoSelection(item.uri.toString())
            }
        )
    }
}
