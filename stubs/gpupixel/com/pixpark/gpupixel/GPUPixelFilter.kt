// Stand-in for the GPUPixel SDK (com.pixpark.gpupixel), a native renderer that no registry here serves.
// A plain stand-in: frames pass from the source through the filters to the sink unchanged.
package com.pixpark.gpupixel

/** A named filter node; its properties are kept, and frames pass through it unchanged. */
class GPUPixelFilter private constructor(val name: String) : GPUPixelSource(), GPUPixelSink {
    private val properties = mutableMapOf<String, Any>()

    fun SetProperty(property: String, value: Float) {
        properties[property] = value
    }

    fun SetProperty(property: String, value: FloatArray) {
        properties[property] = value.copyOf()
    }

    fun GetProperty(property: String): Any? = properties[property]

    override fun render(rgba: ByteArray, width: Int, height: Int) = forward(rgba, width, height)

    fun Destroy() {
        properties.clear()
    }

    companion object {
        @JvmStatic
        fun Create(name: String): GPUPixelFilter = GPUPixelFilter(name)
    }
}
