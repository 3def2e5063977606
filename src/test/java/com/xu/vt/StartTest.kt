/*
 * Starts MainActivity with consent already stored, checks that the 提词 tab is selected first, then
 * clicks the 历史 and 设置 tabs and checks that each one becomes selected.
 */
package com.xu.vt

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * ConsentRule is the outer rule, so its before() writes consent ahead of the activity launch.
     * In the other order the app would open on the welcome screen instead of the 提词 tab.
     */
    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(ConsentRule()).around(compose)

    @Test
    fun consentStoredShowsPromptsAndBottomBarSwitchesTabs() {
        compose.onNodeWithText("提词").assertIsSelected()
        compose.onNodeWithText("历史").performClick()
        compose.onNodeWithText("历史").assertIsSelected()
        compose.onNodeWithText("设置").performClick()
        // The settings screen's top bar also reads 设置: the tab is the selectable one.
        compose.onNode(hasText("设置") and isSelectable()).assertIsSelected()
    }
}
