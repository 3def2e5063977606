/*
 * Implements CameraX's SurfaceProcessor on a single GL thread that owns an EGL context, a 1x1
 * pbuffer and one EGL window surface per output. onInputSurface gives the camera an OES-backed
 * Surface, and each arriving frame triggers drawFrame. drawFrame copies the OES image into a 2D
 * texture through an FBO, optionally passes it to the BeautyProcessor, and then draws the result
 * to every registered output. All GL and EGL work is posted to the same handler, so the fields
 * below are touched only on that thread, and makeCurrent runs before any GL call.
 */
package com.xu.vt.beauty.pipeline

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest
import com.xu.vt.beauty.core.BeautyProcessor
import com.xu.vt.beauty.core.BeautyState
import com.xu.vt.beauty.impl.ShaderUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executor

/**
 * 美颜 SurfaceProcessor：在独立 GL 线程上运行
 *
 * 相机帧 (OES 纹理) → FBO 绘制到 2D 纹理 → beautyProcessor.process → 按各输出的变换矩阵绘制到预览 / 录像 Surface
 */
class BeautySurfaceProcessor(
    private val beautyProcessor: BeautyProcessor,
    private val beautyState: BeautyState,
    private val context: Context
) : SurfaceProcessor {

    /**
     * The thread is started at construction and its looper backs handler. glExecutor posts CameraX
     * callbacks onto the same thread, so they stay ordered with frame drawing.
     */
    private val glThread = HandlerThread("BeautyGL").apply { start() }
    private val handler = Handler(glThread.looper)
    private val glExecutor = Executor { handler.post(it) }

    private var display = EGL14.EGL_NO_DISPLAY
    private var eglContext = EGL14.EGL_NO_CONTEXT
    private var eglConfig: EGLConfig? = null
    private var pbuffer = EGL14.EGL_NO_SURFACE
    /**
     * Maps each CameraX output to its EGL window surface. Entries are added in onOutputSurface and
     * removed by the output's close event or by release.
     */
    private val outputs = mutableMapOf<SurfaceOutput, EGLSurface>()

    private var oesProgram = 0
    private var texProgram = 0
    private var oesTex = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var fbo = 0
    private var frameTex = 0
    private var width = 0
    private var height = 0
    /**
     * texMatrix receives the SurfaceTexture transform each frame, and outMatrix is rewritten for
     * each output by updateTransformMatrix.
     */
    private val texMatrix = FloatArray(16)
    private val outMatrix = FloatArray(16)
    /**
     * Passed as the input matrix to updateTransformMatrix, so outMatrix ends up holding only the
     * output's own transform.
     */
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    /**
     * Set once by release. After that, new requests and outputs are refused and drawFrame returns
     * early.
     */
    private var released = false

    override fun onInputSurface(request: SurfaceRequest) {
        handler.post {
            // A request that arrives after release is declined, so the camera does not wait for a
            // Surface.
            if (released) { request.willNotProvideSurface(); return@post }
            makeCurrent()
            width = request.resolution.width
            height = request.resolution.height

            // 相机输入：OES 纹理上的 SurfaceTexture
            oesTex = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
            val st = SurfaceTexture(oesTex).apply { setDefaultBufferSize(width, height) }
            val surface = Surface(st)
            // Captured here because a later request overwrites oesTex, and the release callback
            // must delete this request's texture, not the newest one.
            val tex = oesTex
            // The listener is given handler, so drawFrame runs on the GL thread.
            st.setOnFrameAvailableListener({ drawFrame(it) }, handler)
            surfaceTexture = st

            // 中间 2D 纹理（FBO 附着），尺寸随输入变化
            if (frameTex == 0) {
                frameTex = createTexture(GLES20.GL_TEXTURE_2D)
                val ids = IntArray(1)
                GLES20.glGenFramebuffers(1, ids, 0)
                fbo = ids[0]
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTex)
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameTex, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

            // Called on every input request with the new size, after the context is current.
            beautyProcessor.initialize(width, height, context)
            beautyProcessor.setCameraInfo(request.camera.cameraInfo.lensFacing == CameraSelector.LENS_FACING_FRONT)

            // 相机不再使用该 Surface 时释放它
            request.provideSurface(surface, glExecutor) {
                // Runs when the camera stops using this Surface. The texture is deleted only while
                // released is false, because release has already deleted the textures and
                // destroyed the context.
                st.release()
                surface.release()
                if (!released) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
                // The field is cleared only if no newer input has replaced it, so a late callback
                // for an old Surface cannot drop the current one.
                if (surfaceTexture === st) surfaceTexture = null
            }
        }
    }

    override fun onOutputSurface(surfaceOutput: SurfaceOutput) {
        handler.post {
            // An output that arrives after release is closed at once instead of being registered.
            if (released) { surfaceOutput.close(); return@post }
            makeCurrent()
            // The close listener destroys the EGL surface and removes the map entry before closing
            // the output, so drawFrame no longer targets that surface.
            val surface = surfaceOutput.getSurface(glExecutor) { event ->
                outputs.remove(event.surfaceOutput)?.let { EGL14.eglDestroySurface(display, it) }
                event.surfaceOutput.close()
            }
            outputs[surfaceOutput] = EGL14.eglCreateWindowSurface(display, eglConfig, surface,
                intArrayOf(EGL14.EGL_NONE), 0)
        }
    }

    private fun drawFrame(st: SurfaceTexture) {
        // Frames from a SurfaceTexture that a later request has replaced are ignored.
        if (released || st !== surfaceTexture) return
        makeCurrent()
        // updateTexImage latches the newest camera frame into oesTex. It must run before
        // getTransformMatrix, which describes that frame.
        st.updateTexImage()
        st.getTransformMatrix(texMatrix)

        // OES → 2D 纹理
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glViewport(0, 0, width, height)
        // Drawing with texMatrix bakes the SurfaceTexture's transform into frameTex. This is why
        // outputs are drawn with only their own transform.
        draw(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTex, texMatrix)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

        // 美颜处理（参数全为默认时跳过）
        val config = beautyState.toConfig()
        // When the config is not enabled, frameTex goes straight to the outputs and the beauty
        // processor is not called.
        val resultTex = if (config.isEnabled()) beautyProcessor.process(frameTex, config) else frameTex

        // 输出到各 Surface：SurfaceTexture 的变换已在 2D 纹理里，这里只叠加输出自身的变换
        for ((output, eglSurface) in outputs) {
            // Each output's window surface is made current in turn. The pbuffer becomes current
            // again on the next makeCurrent.
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)
            output.updateTransformMatrix(outMatrix, identity)
            GLES20.glViewport(0, 0, output.size.width, output.size.height)
            draw(texProgram, GLES20.GL_TEXTURE_2D, resultTex, outMatrix)
            // Stamps the frame with the camera timestamp, so an encoder output keeps the capture
            // timing.
            EGLExt.eglPresentationTimeANDROID(display, eglSurface, st.timestamp)
            EGL14.eglSwapBuffers(display, eglSurface)
        }
    }

    /**
     * Draws a full-screen quad with program, sampling tex on texture unit 0 through matrix. The
     * attribute and uniform names must match the shader strings in the companion.
     */
    private fun draw(program: Int, target: Int, tex: Int, matrix: FloatArray) {
        GLES20.glUseProgram(program)
        val pos = ShaderUtils.getAttribLocation(program, "aPosition")
        val coord = ShaderUtils.getAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(pos)
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, VERTICES)
        GLES20.glEnableVertexAttribArray(coord)
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS)
        GLES20.glUniformMatrix4fv(ShaderUtils.getUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, tex)
        GLES20.glUniform1i(ShaderUtils.getUniformLocation(program, "uTexture"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(pos)
        GLES20.glDisableVertexAttribArray(coord)
        // Unbinding and disabling here means the next draw, possibly with another program and
        // target, starts with no leftover bindings.
        GLES20.glBindTexture(target, 0)
        ShaderUtils.checkGlError("draw")
    }

    // EGL 上下文（可录制配置）+ 1x1 pbuffer，首次用到时创建
    private fun makeCurrent() {
        // Once a context exists, later calls only rebind it with the pbuffer. This gives GL a
        // current surface even when no output exists.
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglMakeCurrent(display, pbuffer, pbuffer, eglContext)
            return
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        EGL14.eglInitialize(display, version, 0, version, 1)
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        // Only one config is requested, and the first match is used.
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, IntArray(1), 0)
        eglConfig = configs[0]
        eglContext = EGL14.eglCreateContext(display, eglConfig, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        pbuffer = EGL14.eglCreatePbufferSurface(display, eglConfig,
            intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, pbuffer, pbuffer, eglContext)
        // The programs are linked right after the context first becomes current, because linking
        // needs a current context.
        oesProgram = ShaderUtils.linkProgram(VERTEX_SHADER, FRAGMENT_OES)
        texProgram = ShaderUtils.linkProgram(VERTEX_SHADER, FRAGMENT_2D)
    }

    /**
     * Generates a texture for target, binds it, and sets linear filtering and edge clamping. The
     * texture is still bound when the method returns.
     */
    private fun createTexture(target: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(target, ids[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return ids[0]
    }

    // 释放美颜处理器、GL 资源与 GL 线程
    fun release() {
        handler.post {
            // Posted like all other work, so it runs after any queued frame or request. A second
            // call does nothing.
            if (released) return@post
            released = true
            for ((output, eglSurface) in outputs) {
                EGL14.eglDestroySurface(display, eglSurface)
                output.close()
            }
            outputs.clear()
            surfaceTexture?.release()
            surfaceTexture = null
            // GL objects are deleted only if a context was ever created. Before the first request,
            // only the beauty processor is released.
            val hasGl = eglContext != EGL14.EGL_NO_CONTEXT
            if (hasGl) makeCurrent()
            // The beauty processor is released while the context is current, so it can delete its
            // own GL objects.
            beautyProcessor.release()
            if (hasGl) {
                GLES20.glDeleteTextures(2, intArrayOf(oesTex, frameTex), 0)
                GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
                GLES20.glDeleteProgram(oesProgram)
                GLES20.glDeleteProgram(texProgram)
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display, pbuffer)
                EGL14.eglDestroyContext(display, eglContext)
                EGL14.eglTerminate(display)
            }
            // quitSafely lets messages that are already due run before the looper stops. Those
            // that check released return early.
            glThread.quitSafely()
        }
    }

    companion object {
        /**
         * Texture coordinates are multiplied by uTexMatrix before sampling, so each draw applies
         * its own transform with the same vertex data.
         */
        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * aTexCoord).xy;
            }
        """
        /**
         * The external-OES sampler needs this extension. This shader is used only for the camera
         * texture.
         */
        private const val FRAGMENT_OES = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES uTexture;
            void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }
        """
        private const val FRAGMENT_2D = """
            precision mediump float;
            varying vec2 vTexCoord;
            uniform sampler2D uTexture;
            void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }
        """

        /**
         * glVertexAttribPointer needs a direct buffer in native byte order. position is reset to 0
         * so reading starts at the first float.
         */
        private fun floatBuffer(vararg values: Float) = ByteBuffer.allocateDirect(values.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(values); position(0) }

        // 全屏四边形（三角形带）及其纹理坐标
        private val VERTICES = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        /**
         * Pairs with VERTICES corner by corner, so texture (0,0) maps to clip-space (-1,-1).
         */
        private val TEX_COORDS = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    }
}
