/*
 * Builds a CameraX effect that sends preview and video capture frames through a beauty surface
 * processor. Only the processor from the latest create call is kept, so the next create or release
 * frees it.
 */
package com.xu.vt.beauty.pipeline

import android.content.Context
import android.util.Log
import androidx.camera.core.CameraEffect
import com.xu.vt.beauty.core.BeautyProcessor
import com.xu.vt.beauty.core.BeautyState
import java.util.concurrent.Executor

object BeautyEffectFactory {

    private const val TAG = "BeautyEffectFactory"

    private var currentProcessor: BeautySurfaceProcessor? = null

    fun create(
        beautyProcessor: BeautyProcessor,
        beautyState: BeautyState,
        executor: Executor,
        context: Context
    ): CameraEffect {
        // The old processor is released before a new one is made, so at most one is held.
        currentProcessor?.release()
        currentProcessor = null

        val surfaceProcessor = BeautySurfaceProcessor(
            beautyProcessor = beautyProcessor,
            beautyState = beautyState,
            context = context.applicationContext
        )
        currentProcessor = surfaceProcessor

        // Both flags are combined so that a single effect covers both streams.
        val targets = CameraEffect.PREVIEW or CameraEffect.VIDEO_CAPTURE

        // Effect errors are only logged under TAG, not rethrown.
        return BeautyCameraEffect(
            targets = targets,
            executor = executor,
            surfaceProcessor = surfaceProcessor,
            errorListener = { error -> Log.e(TAG, "CameraEffect 错误", error) }
        )
    }

    /**
     * Does nothing when no processor is held.
     */
    fun release() {
        currentProcessor?.release()
        currentProcessor = null
    }
}
