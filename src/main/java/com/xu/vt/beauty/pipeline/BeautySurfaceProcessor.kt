package com.xu.vt.beauty.pipeline

import android.content.Context
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest
import com.xu.vt.beauty.core.BeautyProcessor
import com.xu.vt.beauty.core.BeautyState

// Placeholder while issue 7 is open: the GL pipeline goes here.
class BeautySurfaceProcessor(
    private val beautyProcessor: BeautyProcessor,
    private val beautyState: BeautyState,
    private val context: Context
) : SurfaceProcessor {
    override fun onInputSurface(request: SurfaceRequest) {
        request.willNotProvideSurface()
    }

    override fun onOutputSurface(surfaceOutput: SurfaceOutput) {
        surfaceOutput.close()
    }

    fun release() {}
}
