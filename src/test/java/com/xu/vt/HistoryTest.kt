/*
 * Exercises the history tab against Robolectric's media store. Videos saved through the view
 * model's saveToMediaStore are listed newest first, ten per page. A video can be played, deleted
 * alone after a confirmation, or selected and deleted with others. Failed deletes and failed saves
 * are expected to leave the data in place. Rows inserted straight into the resolver, with another
 * folder or another owner, show which rows the app lists and which it can delete.
 */
package com.xu.vt

import android.content.ContentValues
import android.provider.MediaStore.Video.Media
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.xu.vt.viewmodel.RecorderViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class HistoryTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(ConsentRule()).around(MediaRule()).around(compose)

    /**
     * A getter rather than a stored value, so each use resolves against the current activity's
     * RecorderViewModel.
     */
    private val vm get() = ViewModelProvider(compose.activity)[RecorderViewModel::class.java]

    /**
     * Saves videos through the app's own saveToMediaStore. DATE_ADDED is in seconds and the app reads the
     * wall clock (not Robolectric's), so each row then gets its own second, later for later saves.
     */
    private fun save(vararg names: String) = names.forEachIndexed { i, name ->
        val uri = vm.saveToMediaStore(File(compose.activity.cacheDir, "$name.mp4").apply { writeText(name) })!!
        // DATE_ADDED is overwritten with a fixed base plus the index, so the order no longer
        // depends on timing. For example the third name gets base + 2 and sorts above the first
        // two.
        compose.activity.contentResolver.update(uri, ContentValues().apply { put(Media.DATE_ADDED, 1_700_000_000L + i) }, null, null)
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun open(newest: String) {
        compose.onNodeWithText("历史").performClick()
        compose.waitUntil(30_000) { shown(newest) }
    }

    /**
     * Counts every row in the external video table, including rows outside the app's folder.
     */
    private fun mediaRows() = compose.activity.contentResolver.query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }

    @Test
    fun listsNewestFirstInPagesOfTenWithLoadMoreAndOnlyItsFolder() {
        // Twelve videos, v01 to v12: two more than a page, so the second page holds exactly two.
        val names = (1..12).map { "v%02d".format(it) }
        save(*names.toTypedArray())
        // the newest row of all, but outside Movies/VTRecorder/
        compose.activity.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.DISPLAY_NAME, "other"); put(Media.RELATIVE_PATH, "Movies/Other")
            put(Media.DATE_ADDED, 1_700_000_100L)
        })
        open("v12")
        val grid = compose.onNode(hasScrollToIndexAction())
        grid.onChildAt(0).assert(hasText("v12"))
        grid.onChildAt(1).assert(hasText("v11"))
        // Before any scrolling, only the first page of ten is loaded.
        assertEquals(names.reversed().take(10), vm.videos.value.map { it.displayName })

        // Scrolling to the tenth item, the last one of the first page, leads to the next page
        // being loaded.
        grid.performScrollToIndex(9)
        compose.waitUntil(30_000) { vm.videos.value.size == 12 }
        grid.performScrollToIndex(11)
        compose.onNodeWithText("v01").assertIsDisplayed()
        assertEquals(names.reversed(), vm.videos.value.map { it.displayName })
    }

    @Test
    fun tapPlaysAndDeleteAsksFirst() {
        save("a", "b")
        open("b")
        compose.onNodeWithText("a").performClick()
        compose.onNodeWithText("关闭").performClick()

        // Index 0 is the newest video, b, as the confirmation text then shows.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        compose.onNodeWithText("确定删除「b」吗？删除后无法恢复。").assertIsDisplayed()
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(30_000) { !shown("b") }
        compose.onNodeWithText("a").assertIsDisplayed()
        // One row is left in the whole table, so the delete removed b's media row and not just its
        // list entry.
        assertEquals(1, mediaRows())
    }

    @Test
    fun selectionModeSelectsAllOrNoneAndDeletesSelected() {
        save("a", "b", "c")
        open("c")
        // A long press enters selection mode with the pressed video already selected.
        compose.onNodeWithText("c").performTouchInput { longClick() }
        compose.onNodeWithText("已选择 1 项").assertIsDisplayed()
        compose.onNodeWithText("全选").performClick()
        compose.onNodeWithText("已选择 3 项").assertIsDisplayed()
        compose.onNodeWithText("全不选").performClick()
        compose.onNodeWithText("已选择 0 项").assertIsDisplayed()
        // Back leaves selection mode and brings back the normal title.
        Espresso.pressBack()
        compose.onNodeWithText("历史视频").assertIsDisplayed()

        // Selection mode entered from the toolbar starts with nothing selected, so tapping c and b
        // selects exactly two.
        compose.onNodeWithContentDescription("多选").performClick()
        compose.onNodeWithText("c").performClick()
        compose.onNodeWithText("b").performClick()
        compose.onNodeWithContentDescription("删除所选").performClick()
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(30_000) { shown("已删除 2 个视频") }
        compose.onNodeWithText("a").assertIsDisplayed()
        compose.onNodeWithText("c").assertDoesNotExist()
        assertEquals(1, mediaRows())
    }

    @Test
    fun deletesThatFailKeepTheirVideosListedOnce() {
        val names = (1..10).map { "v%02d".format(it) }
        save(*names.toTypedArray())
        // the newest row, in the app's folder but owned by another app, so its delete throws
        val foreign = compose.activity.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.DISPLAY_NAME, "other"); put(Media.RELATIVE_PATH, "Movies/VTRecorder")
            put(Media.OWNER_PACKAGE_NAME, "com.example.other"); put(Media.DATE_ADDED, 1_700_000_100L)
        })!!
        open("other")
        val listed = listOf("other") + names.reversed().take(9)
        assertEquals(listed, vm.videos.value.map { it.displayName })

        // Deleting the foreign row fails, and the list is expected unchanged, with nothing removed
        // and nothing duplicated.
        vm.deleteVideo(vm.videos.value[0])
        compose.waitUntil(30_000) { shown("删除失败") }
        assertEquals(listed, vm.videos.value.map { it.displayName })

        // The foreign row and v10 are selected, but only v10 is deleted. The message therefore
        // counts one, and the list keeps other once, followed by v09 down to v01.
        vm.toggleVideoSelection(foreign.toString())
        vm.toggleVideoSelection(vm.videos.value[1].uri.toString())
        vm.deleteSelectedVideos()
        compose.waitUntil(30_000) { shown("已删除 1 个视频") }
        assertEquals(listOf("other") + names.reversed().drop(1), vm.videos.value.map { it.displayName })
    }

    @Test
    fun recordingWhoseSaveFailsIsKept() {
        // the media store's folder is taken by a file, so the copy's output can't be opened
        File(compose.activity.cacheDir, "media").apply { deleteRecursively(); createNewFile() }
        val recording = vm.createVideoFile().apply { writeText("take") }
        vm.finalizeAndCleanup(recording)
        compose.waitUntil(30_000) { vm.message.value?.startsWith("保存失败") == true }
        // When the copy into the media store fails, finalizeAndCleanup has to leave the recorded
        // file in place.
        assertTrue(recording.exists())
    }
}
