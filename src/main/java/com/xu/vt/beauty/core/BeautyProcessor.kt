package com.xu.vt.beauty.core

import android.content.Context

/**
 * Interface for beauty processing algorithms.
 *
 * Implementations receive an input OpenGL texture ID and produce
 * a processed output texture.
 */
interface BeautyProcessor {

    /**
     * Initialize with output video dimensions.
     */
    fun initialize(width: Int, height: Int, context: Context)

    /**
     * Set camera metadata (whether the front camera is in use).
     * Default no-op.
     */
    fun setCameraInfo(isFrontCamera: Boolean) {}

    /**
     * Process one frame.
     *
     * @param inputTexId OpenGL texture ID of the camera frame
     * @param config Current beauty parameters
     * @return OpenGL texture ID of the processed output frame
     */
    fun process(inputTexId: Int, config: BeautyConfig): Int

    /**
     * Release all resources.
     */
    fun release()
}
