/*
 * Bumps the shared jump counter by one, notifying any Compose readers of that state.
 */
package com.xu.vt.ui.screens

import androidx.compose.runtime.MutableState

internal fun incrementJumpCount(jumpCount: MutableState<Int>) {
    jumpCount.value++
}
