/*
 * Disposal result for the config-fetch effect: dispose() unregisters the ConfigFetchObserver, so a
 * disposed composition stops fetching config on foreground.
 */
package com.xu.vt

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner

/**
 * 释放时移除生命周期观察者
 */
internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: ConfigFetchObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
