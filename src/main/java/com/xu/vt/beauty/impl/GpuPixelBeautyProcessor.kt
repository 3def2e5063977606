package com.xu.vt.beauty.impl

import android.content.Context
import com.xu.vt.beauty.core.BeautyConfig
import com.xu.vt.beauty.core.BeautyProcessor

// Placeholder while issue 7 is open: the BeautyProcessor that drives GpuPixelBridge goes here.
class GpuPixelBeautyProcessor : BeautyProcessor {
    override fun initialize(width: Int, height: Int, context: Context) {}
    override fun process(inputTexId: Int, config: BeautyConfig): Int = inputTexId
    override fun release() {}
}
