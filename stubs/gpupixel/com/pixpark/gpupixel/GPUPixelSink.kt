// Stand-in for the GPUPixel SDK (com.pixpark.gpupixel), a native renderer that no registry here serves.
// A plain stand-in: frames pass from the source through the filters to the sink unchanged.
package com.pixpark.gpupixel

/** A node that takes frames: the filters and the raw-data sink. */
interface GPUPixelSink {
    fun render(rgba: ByteArray, width: Int, height: Int)
}
