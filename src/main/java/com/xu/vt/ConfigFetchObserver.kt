/*
 * Calls fetchConfig() on every onStart of the owner it observes, including the start replayed when
 * it is added to an already started owner.
 */
package com.xu.vt

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.xu.vt.viewmodel.RecorderViewModel

/**
 * 配置拉取观察者
 */
class ConfigFetchObserver(private val viewModel: RecorderViewModel) : DefaultLifecycleObserver {
    
    override fun onStart(owner: LifecycleOwner) {
        viewModel.fetchConfig()
    }
}
