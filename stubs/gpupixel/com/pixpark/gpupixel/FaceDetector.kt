// Stand-in for the GPUPixel SDK (com.pixpark.gpupixel), a native renderer that no registry here serves.
// A plain stand-in: frames pass from the source through the filters to the sink unchanged.
package com.pixpark.gpupixel

/** The stand-in has no face model, so it finds no face: detect gives no landmarks. */
class FaceDetector private constructor() {
    fun detect(data: ByteArray, width: Int, height: Int, stride: Int, format: Int, rotation: Int): FloatArray? = null

    fun destroy() {}

    companion object {
        @JvmStatic
        fun Create(): FaceDetector = FaceDetector()
    }
}
