package com.xu.vt.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.xu.vt.viewmodel.PromptViewModel
import com.xu.vt.viewmodel.RecorderViewModel

// Visible placeholders while each screen's issue is open; each names its issue and goes there.

@Composable
private fun Placeholder(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(text) }
}

@Composable
fun WelcomeScreen(agreed: Boolean, onAgree: () -> Unit, onDecline: () -> Unit, onPrivacy: () -> Unit, onTerms: () -> Unit) =
    Placeholder("WelcomeScreen: issue 4")

@Composable
fun WebPageScreen(page: String, onBack: () -> Unit) = Placeholder("WebPageScreen: issue 4")

@Composable
fun PromptListScreen(viewModel: PromptViewModel, onEditPrompt: (Long) -> Unit, onRecordPrompt: (com.xu.vt.data.PromptItem) -> Unit) =
    Placeholder("PromptListScreen: issue 5")

@Composable
fun PromptEditScreen(promptId: Long, viewModel: PromptViewModel, onBack: () -> Unit, onSave: (String, Long) -> Unit) =
    Placeholder("PromptEditScreen: issue 5")

@Composable
fun RecordScreen(viewModel: RecorderViewModel, onNavigatePrompts: () -> Unit, onEdit: () -> Unit, onBack: () -> Unit) =
    Placeholder("RecordScreen: issue 6")

@Composable
fun HistoryScreen(viewModel: RecorderViewModel) = Placeholder("HistoryScreen: issue 8")

@Composable
internal fun PromptCard(
    item: com.xu.vt.data.PromptItem, isSelectionMode: Boolean, isSelected: Boolean, onEdit: () -> Unit,
    onDelete: () -> Unit, onMicClick: () -> Unit, onToggleSelection: () -> Unit
) = Placeholder(item.title)

@Composable
internal fun VideoCard(
    item: com.xu.vt.model.VideoItem, isSelectionMode: Boolean, isSelected: Boolean, onClick: () -> Unit,
    onDelete: () -> Unit, onLongClick: () -> Unit
) = Placeholder(item.displayName)

internal fun vibrateTick(vibrator: android.os.Vibrator) {}
