/*
 * Runs each camera frame through GpuPixelBridge on the CPU side. The input texture is read back
 * into a reused RGBA byte array, the bridge's parameters are set from the BeautyConfig, and the
 * bytes that come back are uploaded into a texture this class owns. initialize must run first,
 * because it sizes the pixel array and starts the bridge. process creates the framebuffer and
 * output texture on its first call, and release deletes them.
 */
package com.xu.vt.beauty.impl

import android.content.Context
import android.opengl.GLES20
import com.xu.vt.beauty.core.BeautyConfig
import com.xu.vt.beauty.core.BeautyProcessor
import com.xu.vt.data.SettingsManager
import java.nio.ByteBuffer

/**
 * GPUPixel 美颜处理器
 *
 * 读回输入纹理的 RGBA 像素 → GpuPixelBridge 处理 → 上传到自己的输出纹理。
 * 所有方法都在 GL 线程上调用（当前有 GL 上下文）。
 */
class GpuPixelBeautyProcessor : BeautyProcessor {

    private val bridge = GpuPixelBridge()
    private var width = 0
    private var height = 0
    /**
     * Holds width * height * 4 bytes, one RGBA quadruple per pixel. At 1280x720 that is 3,686,400
     * bytes, reused every frame as both the read-back target and the bridge input.
     */
    private var pixels = ByteArray(0)
    private var readFbo = 0
    private var outputTex = 0

    override fun initialize(width: Int, height: Int, context: Context) {
        this.width = width
        this.height = height
        pixels = ByteArray(width * height * 4)

        // 崩溃防护：启动前先记一次，启动完成后清零。
        // 若 GPUPixel 在启动中原生崩溃，计数留下，下次 isGpuPixelDisabled 改用 NoOpBeautyProcessor
        SettingsManager.gpuPixelCrashCount++
        bridge.initialize(context, width, height)
        // Warm-up runs before the crash counter is cleared, so a native failure here also counts
        // as a startup crash.
        bridge.warmup(width, height)
        SettingsManager.gpuPixelCrashCount = 0
    }

    override fun setCameraInfo(isFrontCamera: Boolean) {
        bridge.setCameraInfo(isFrontCamera)
    }

    override fun process(inputTexId: Int, config: BeautyConfig): Int {
        // readFbo == 0 marks that neither GL object exists yet. release sets it back to 0, so the
        // next process call creates both again.
        if (readFbo == 0) {
            val ids = IntArray(1)
            GLES20.glGenFramebuffers(1, ids, 0)
            readFbo = ids[0]
            GLES20.glGenTextures(1, ids, 0)
            outputTex = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTex)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }

        // 读回输入帧像素
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, readFbo)
        // Attaching the input texture as the colour attachment makes glReadPixels read that
        // texture rather than the default framebuffer.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, inputTexId, 0)
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels))
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

        // 美颜参数（桥内缓存上次值，未变化时不重复设置）
        bridge.setSmooth(config.smooth)
        bridge.setWhiten(config.whiten)
        bridge.setThinFace(config.slim)
        bridge.setBigEye(config.enlarge)
        bridge.setContrast(config.contrast)
        bridge.setSaturation(config.saturation)
        bridge.setExposure(config.exposure)
        // Face processing is switched on only when a reshaping option is above zero. For example,
        // slim 0.3 with enlarge 0 turns it on, and both at 0 turn it off.
        bridge.setFaceFilterEnabled(config.slim > 0f || config.enlarge > 0f)

        // When the bridge returns null, the untouched input texture is passed on, so the frame is
        // still shown without beauty.
        val result = bridge.processFrame(pixels, width, height) ?: return inputTexId

        // 上传处理结果
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTex)
        // outputTex is created with no storage, so this full upload each frame is what gives it
        // its width x height size.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(result))
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return outputTex
    }

    override fun release() {
        bridge.release()
        if (readFbo != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(readFbo), 0)
            GLES20.glDeleteTextures(1, intArrayOf(outputTex), 0)
            readFbo = 0
            outputTex = 0
        }
    }
}
