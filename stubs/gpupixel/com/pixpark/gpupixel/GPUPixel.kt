// Stand-in for the GPUPixel SDK (com.pixpark.gpupixel), a native renderer that no registry here serves.
// A plain stand-in: frames pass from the source through the filters to the sink unchanged.
package com.pixpark.gpupixel

import android.content.Context

object GPUPixel {
    @JvmStatic
    fun Init(context: Context) {}
}
