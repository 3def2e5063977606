// Stand-in for the GPUPixel SDK (com.pixpark.gpupixel), a native renderer that no registry here serves.
// A plain stand-in: frames pass from the source through the filters to the sink unchanged.
package com.pixpark.gpupixel

/** Keeps the last frame that reached it, as RGBA bytes. */
class GPUPixelSinkRawData private constructor() : GPUPixelSink {
    private var buffer: ByteArray? = null
    private var width = 0
    private var height = 0

    override fun render(rgba: ByteArray, width: Int, height: Int) {
        buffer = rgba
        this.width = width
        this.height = height
    }

    fun GetRgbaBuffer(): ByteArray? = buffer

    fun GetWidth(): Int = width

    fun GetHeight(): Int = height

    fun Destroy() {
        buffer = null
    }

    companion object {
        @JvmStatic
        fun Create(): GPUPixelSinkRawData = GPUPixelSinkRawData()
    }
}
