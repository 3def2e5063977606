/*
 * Covers the prompts tab end to end: creating, editing and deleting a script in the editor,
 * recording from a card, paging the list ten at a time, and multi-select deletion. Scripts live in
 * the Room database from AppDatabase.getInstance. A rule wipes that database before the activity
 * starts. The tests read the rows back through the DAO and compare them with what PromptViewModel
 * and RecorderViewModel expose.
 */
package com.xu.vt

import android.content.Context
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.xu.vt.data.AppDatabase
import com.xu.vt.data.PromptItem
import com.xu.vt.viewmodel.PromptViewModel
import com.xu.vt.viewmodel.RecorderViewModel
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PromptsTest {
    /**
     * A getter, so each use asks getInstance, and rows() and seed() work on the same database the
     * app uses.
     */
    private val db get() = AppDatabase.getInstance(ApplicationProvider.getApplicationContext<Context>())
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * clearAllTables runs on a separate thread that is joined, because Room rejects it on the main
     * thread; the activity starts only after the wipe.
     */
    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(ConsentRule())
        .around(object : ExternalResource() { override fun before() = thread { db.clearAllTables() }.join() })
        .around(compose)

    private val prompts get() = ViewModelProvider(compose.activity)[PromptViewModel::class.java]
    private val recorder get() = ViewModelProvider(compose.activity)[RecorderViewModel::class.java]
    /**
     * Reads up to 100 rows from offset 0, more than any of these tests creates.
     */
    private fun rows() = runBlocking { db.promptDao().getPromptsPaged(0, 100) }
    private fun waitText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Stores n scripts (提词1 oldest) and re-enters the prompts tab so it reloads. */
    private fun seed(n: Int) {
        // Id 0 lets the database assign ids. Both Long fields get the index, so script n carries
        // the largest values.
        runBlocking { (1..n).forEach { db.promptDao().insert(PromptItem(0, "提词$it", "内容$it", it.toLong(), it.toLong())) } }
        compose.onNodeWithText("历史").performClick()
        compose.onNodeWithText("提词").performClick()
        // Waits for the newest title to appear, which shows the reload has happened.
        waitText("提词$n")
    }

    /**
     * Goes through the activity's dispatcher on the UI thread, so registered back callbacks run as
     * they would for a system back.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun editorAddsRefusesEmptyEditsAndCardDeletes() {
        compose.onNodeWithText("暂无提词，点击 + 新建").assertExists()
        compose.onNodeWithContentDescription("新建提词").performClick()
        compose.onNodeWithText("保存").performClick()
        // Saving with both fields empty is refused, and the editor stays open.
        waitText("内容不能为空")
        compose.onNodeWithText("标题").performTextInput("早安")
        compose.onNodeWithText("内容").performTextInput("大家好")
        compose.onNodeWithText("保存").performClick()
        waitText("我的提词")
        waitText("早安")
        val id = rows().single().id
        // Saving a new script also makes it the recorder's current script.
        assertEquals(id, recorder.currentPromptId.value)

        compose.onNodeWithContentDescription("编辑").performClick()
        waitText("大家好")
        compose.onNodeWithText("内容").performTextReplacement("晚安")
        compose.onNodeWithText("保存").performClick()
        waitText("我的提词")
        waitText("晚安")
        assertEquals(listOf(id to "晚安"), rows().map { it.id to it.content })
        // Editing the current script also updates the recorder's scroll text.
        assertEquals("晚安", recorder.scrollText.value)

        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithText("删除").performClick()
        waitText("暂无提词，点击 + 新建")
        assertEquals(0, rows().size)
    }

    @Test
    fun recordsFromCardAndPagesTenThenTwo() {
        seed(12)
        // The first card is the newest one, 提词12, so the recording starts with its content.
        compose.onAllNodesWithContentDescription("录制")[0].performClick()
        compose.waitUntil(30_000) { recorder.scrollText.value == "内容12" }
        assertEquals(rows().first { it.title == "提词12" }.id, recorder.currentPromptId.value)
        // The tab bar is not shown while the record screen is open.
        compose.onNodeWithText("历史").assertDoesNotExist()

        back()
        // Back on the list, the first page holds ten prompts and more are reported as available.
        compose.waitUntil(30_000) { prompts.pagedPrompts.value.size == 10 && prompts.hasMorePrompts.value }
        // Scrolling past the loaded page loads the remaining two, after which no more are
        // expected.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(10)
        compose.waitUntil(30_000) { prompts.pagedPrompts.value.size == 12 }
        assertEquals(false, prompts.hasMorePrompts.value)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("提词1")).assertIsDisplayed()
    }

    @Test
    fun selectionModeSelectsAllNoneAndDeletesSelected() {
        seed(3)
        // The unmerged tree lets the matcher find the title node itself inside its card.
        compose.onNodeWithText("提词3", useUnmergedTree = true).performTouchInput { longClick() }
        compose.onNodeWithText("已选择 1 项").assertExists()
        // Exactly one toggle is on: the long-pressed card's.
        compose.onAllNodes(isOn()).assertCountEquals(1)
        compose.onNodeWithText("全选").performClick()
        compose.onNodeWithText("已选择 3 项").assertExists()
        compose.onNodeWithText("全不选").performClick()
        // After select none, taps toggle cards, so only 提词2 and 提词1 end up selected.
        compose.onNodeWithText("提词2").performClick()
        compose.onNodeWithText("提词1").performClick()
        compose.onNodeWithContentDescription("删除所选").performClick()
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(30_000) { rows().size == 1 }
        assertEquals("提词3", rows().single().title)
        waitText("我的提词")

        // Selection mode from the toolbar starts empty. Back then leaves it for the list, with the
        // prompts tab still selected.
        compose.onNodeWithContentDescription("多选").performClick()
        compose.onNodeWithText("已选择 0 项").assertExists()
        back()
        compose.onNodeWithText("我的提词").assertExists()
        compose.onNodeWithText("提词").assertIsSelected()
    }
}
