// Stand-in for the GPUPixel SDK (com.pixpark.gpupixel), a native renderer that no registry here serves.
// A plain stand-in: frames pass from the source through the filters to the sink unchanged.
package com.pixpark.gpupixel

class GPUPixelSourceRawData private constructor() : GPUPixelSource() {

    /** Takes tightly or loosely packed RGBA rows and hands on a packed copy. */
    fun ProcessData(data: ByteArray, width: Int, height: Int, stride: Int, type: Int) {
        val row = width * 4
        val packed = ByteArray(row * height)
        for (y in 0 until height) System.arraycopy(data, y * stride, packed, y * row, row)
        forward(packed, width, height)
    }

    fun Destroy() {}

    companion object {
        @JvmStatic
        fun Create(): GPUPixelSourceRawData = GPUPixelSourceRawData()
    }
}
