// Stand-in for the GPUPixel SDK (com.pixpark.gpupixel), a native renderer that no registry here serves.
// A plain stand-in: frames pass from the source through the filters to the sink unchanged.
package com.pixpark.gpupixel

/** Hands each frame on to the sinks added to it, in the order they were added. */
abstract class GPUPixelSource {
    private val sinks = mutableListOf<GPUPixelSink>()

    fun AddSink(sink: GPUPixelSink) {
        sinks.add(sink)
    }

    protected fun forward(rgba: ByteArray, width: Int, height: Int) {
        sinks.forEach { it.render(rgba, width, height) }
    }
}
