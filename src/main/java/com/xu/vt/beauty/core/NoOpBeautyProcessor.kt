package com.xu.vt.beauty.core

import android.content.Context
import android.util.Log

/**
 * Pass-through processor that always returns the input texture unchanged.
 */
class NoOpBeautyProcessor : BeautyProcessor {
    override fun initialize(width: Int, height: Int, context: Context) {
        Log.i(TAG, "NoOpBeautyProcessor initialized (" +
                "${width}x${height}), beauty disabled due to GPUPixel crashes")
    }

    /**
     * Returns the caller's own texture ID, so output and input are the same texture; config is
     * ignored and nothing is drawn.
     */
    override fun process(inputTexId: Int, config: BeautyConfig): Int = inputTexId

    override fun release() {
        // No resources owned
    }

    companion object {
        private const val TAG = "NoOpBeauty"
    }
}
