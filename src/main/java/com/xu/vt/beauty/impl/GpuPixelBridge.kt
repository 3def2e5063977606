/*
 * Wraps the GPUPixel SDK so raw RGBA camera frames run through a fixed chain of beauty, reshape,
 * contrast, saturation and exposure filters and come back as RGBA bytes. initialize must run
 * first: it initializes the SDK once for all instances, builds and links the chain, and creates a
 * face detector. release tears all of it down, and initialize calls release itself when run again.
 * On each processFrame with the face filter on, a vertically flipped copy of the frame goes to the
 * detector. Its landmarks are smoothed over time, flipped back in Y and handed to the reshape
 * filter before the frame is pushed through the chain. The set* methods map 0..1 slider values to
 * each filter's range and skip repeated values through per-property caches that release resets.
 */
package com.xu.vt.beauty.impl

import android.content.Context
import com.pixpark.gpupixel.FaceDetector
import com.pixpark.gpupixel.GPUPixel
import com.pixpark.gpupixel.GPUPixelFilter
import com.pixpark.gpupixel.GPUPixelSinkRawData
import com.pixpark.gpupixel.GPUPixelSourceRawData

/**
 * GPUPixel C++ 引擎桥梁
 *
 * 封装对 GPUPixel SDK 的调用：
 *   - GPUPixel.Init()               — SDK 初始化（只需调用一次）
 *   - FaceDetector.Create()          — 人脸关键点检测器
 *   - GPUPixelSourceRawData.Create() — 输入源
 *   - GPUPixelFilter.Create(type)    — 滤镜节点
 *   - GPUPixelSinkRawData.Create()   — 输出汇节点
 */
class GpuPixelBridge {

    companion object {
        private const val TAG = "GpuPixelBridge"

        // GPUPixel 属性名
        private const val PROP_SMOOTH = "skin_smoothing"
        private const val PROP_WHITEN = "whiteness"
        private const val PROP_THIN_FACE = "thin_face"
        private const val PROP_BIG_EYE = "big_eye"
        private const val PROP_CONTRAST = "contrast"
        private const val PROP_SATURATION = "saturation"
        private const val PROP_EXPOSURE = "exposure"
        /**
         * Key under which applyLandmarks passes the smoothed, Y-flipped landmark array to the
         * reshape filter.
         */
        private const val PROP_FACE_LANDMARK = "face_landmark"

        // 最大关键点数据量（212 个 float = 106 个点）
        private const val MAX_LANDMARK_FLOATS = 212

        // GPUPixel.Init() 只需调用一次，保护重入
        @Volatile
        private var gpupixelInited = false
    }

    /**
     * Between calls, source and sink are non-null exactly when pipelineReady is true, because both
     * the failure path in initialize and release null every node together.
     */
    private var source: GPUPixelSourceRawData? = null
    private var beautyFilter: GPUPixelFilter? = null      // 美颜滤镜：磨皮 + 美白
    private var reshapeFilter: GPUPixelFilter? = null     // 美型滤镜：大眼 + 瘦脸（需要人脸数据）
    private var contrastFilter: GPUPixelFilter? = null    // 对比度
    private var saturationFilter: GPUPixelFilter? = null  // 饱和度
    private var exposureFilter: GPUPixelFilter? = null    // 曝光度
    private var sink: GPUPixelSinkRawData? = null
    /**
     * Created independently of the chain, so it can exist when the chain failed and the reverse;
     * detectAndSetLandmarks does nothing while it is null.
     */
    private var faceDetector: FaceDetector? = null
    private var pipelineReady = false  // 滤镜链是否连接成功

    /**
     * Set only at the end of initialize, even when the chain or detector failed, and cleared by
     * release; processFrame, warmup and release return early while it is false.
     */
    @Volatile
    private var initialized = false

    // 人脸滤镜开关
    private var faceFilterEnabled = false
    /**
     * Counts frames since the last detection. With faceDetectInterval 1 the counter reaches the
     * interval on every enabled frame, so detection runs each time and the cached branch in
     * processFrame is not taken. With an interval of 3, detection would run on every third frame
     * and cachedLandmarks would be reused on the two frames between.
     */
    private var faceDetectFrameCount = 0
    private var faceDetectInterval = 1  // 每帧检测

    // 关键点时域平滑
    private var smoothedLandmarks: FloatArray? = null
    private val landmarkSmoothAlpha = 0.2f  // EMA 系数（越大跟踪越紧，越小越平滑）
    private val landmarkMaxJump = 0.15f     // 每帧最大关键点跳变量（归一化坐标）

    // 前置摄像头标志
    private var isFrontCamera = false

    // 缓存检测到的关键点（每帧检测间隔时复用上一帧结果）
    private var cachedLandmarks: FloatArray? = null

    // 初始化 SDK、滤镜链和人脸检测器
    fun initialize(context: Context, width: Int, height: Int) {
        // Re-initializing tears down the previous chain and detector first, so old native nodes
        // are not left behind when new ones are created.
        if (initialized) release()

        // The flag lives in the companion object, so the SDK init runs once across all instances.
        // If it throws, the method returns before initialized is set, and every later processFrame
        // returns null.
        if (!gpupixelInited) {
            try {
                GPUPixel.Init(context)
                gpupixelInited = true
            } catch (e: Exception) {
                android.util.Log.e(TAG, "GPUPixel.Init() failed", e)
                return
            }
        }

        // 构建独立滤镜链: Source → Beauty(磨皮+美白) → Reshape(大眼+瘦脸) → Contrast → Saturation → Exposure → Sink
        // 每个滤镜独立输出，通过 AddSink 链式连接
        try {
            source = GPUPixelSourceRawData.Create()
            beautyFilter = GPUPixelFilter.Create("BeautyFaceFilter")
            reshapeFilter = GPUPixelFilter.Create("FaceReshapeFilter")
            contrastFilter = GPUPixelFilter.Create("ContrastFilter")
            saturationFilter = GPUPixelFilter.Create("SaturationFilter")
            exposureFilter = GPUPixelFilter.Create("ExposureFilter")
            sink = GPUPixelSinkRawData.Create()

            // Frames flow in this order: Source, Beauty, Reshape, Contrast, Saturation, Exposure,
            // Sink. Each filter is a GPUPixelSink, so it can be the input of the node before it.
            source!!.AddSink(beautyFilter!!)
            beautyFilter!!.AddSink(reshapeFilter!!)
            reshapeFilter!!.AddSink(contrastFilter!!)
            contrastFilter!!.AddSink(saturationFilter!!)
            saturationFilter!!.AddSink(exposureFilter!!)
            exposureFilter!!.AddSink(sink!!)

            // Set only after every link succeeded; processFrame and warmup check it before
            // touching source or sink.
            pipelineReady = true
            android.util.Log.i(TAG, "Single pipeline created: Source → Beauty → Reshape → Contrast → Saturation → Exposure → Sink")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Pipeline create/connect failed", e)
            // If any create or connect step fails, every node already created is destroyed and
            // dropped. processFrame then returns null, but face detection can still run.
            try { sink?.Destroy() } catch (_: Exception) {}
            try { exposureFilter?.Destroy() } catch (_: Exception) {}
            try { saturationFilter?.Destroy() } catch (_: Exception) {}
            try { contrastFilter?.Destroy() } catch (_: Exception) {}
            try { reshapeFilter?.Destroy() } catch (_: Exception) {}
            try { beautyFilter?.Destroy() } catch (_: Exception) {}
            try { source?.Destroy() } catch (_: Exception) {}
            source = null; beautyFilter = null; reshapeFilter = null
            contrastFilter = null; saturationFilter = null; exposureFilter = null
            sink = null; pipelineReady = false
        }

        try {
            // A detector failure is logged and tolerated: the chain still runs, and the reshape
            // filter simply receives no landmarks.
            faceDetector = FaceDetector.Create()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "FaceDetector.Create() failed", e)
            faceDetector = null
        }

        initialized = true
    }

    // 将 RGBA 帧通过 GPUPixel 处理，返回增强后的 RGBA 像素
    fun processFrame(rgbaBytes: ByteArray, width: Int, height: Int): ByteArray? {
        if (!initialized) return null

        // Assumes tightly packed RGBA, 4 bytes per pixel with no row padding; width 720 gives 2880
        // bytes per row.
        val stride = width * 4

        // 人脸检测（Reshape 滤镜依赖关键点数据）
        if (faceFilterEnabled) {
            faceDetectFrameCount++
            if (faceDetectFrameCount >= faceDetectInterval) {
                faceDetectFrameCount = 0
                // The detector gets a row-reversed copy while the chain gets the original bytes.
                // applyLandmarks then maps the resulting Y values back with 1 - Y so they match
                // the unflipped frame.
                val flipped = flipVertically(rgbaBytes, width, height)
                detectAndSetLandmarks(flipped, width, height, stride)
            } else if (cachedLandmarks != null) {
                applyLandmarks(cachedLandmarks!!)
            }
        }

        // Landmark setup above runs before ProcessData, so the reshape filter already holds the
        // newest landmarks when this frame enters the chain.
        if (!initialized || !pipelineReady) return null
        val src = source ?: return null
        val sk = sink ?: return null

        try {
            src.ProcessData(rgbaBytes, width, height, stride, 0)
            // Output is read from the sink right after ProcessData; any exception from either call
            // is logged and turned into null.
            return sk.GetRgbaBuffer()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Pipeline process failed", e)
            return null
        }
    }

    // 管线预热：用黑帧跑一次管线
    fun warmup(width: Int, height: Int) {
        if (!initialized || !pipelineReady || source == null || sink == null) return
        try {
            // A zeroed buffer is an all-black RGBA frame, which pushes one frame of the given size
            // through the chain before live frames arrive.
            val black = ByteArray(width * height * 4)
            source!!.ProcessData(black, width, height, width * 4, 0)
            // The sink read has its own catch, so a missing output does not mark the warmup as
            // failed.
            try { sink!!.GetRgbaBuffer() } catch (_: Exception) { /* 可能无输出，忽略 */ }
            android.util.Log.i(TAG, "Pipeline warmup completed: ${width}x${height}")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Pipeline warmup failed", e)
        }
    }

    // 设置前置摄像头标志
    fun setCameraInfo(isFrontCamera: Boolean) {
        this.isFrontCamera = isFrontCamera
    }

    // 运行人脸检测并设置美型滤镜的关键点坐标
    private fun detectAndSetLandmarks(flippedBytes: ByteArray, width: Int, height: Int, stride: Int) {
        // Returns without setting new landmarks when no detector exists, when detect throws, or
        // when it returns null or an empty array; cachedLandmarks is left as it was.
        val detector = faceDetector ?: return
        val landmarks = try {
            detector.detect(flippedBytes, width, height, stride, 1, 0)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "FaceDetector.detect failed", e)
            null
        }
        if (landmarks == null || landmarks.isEmpty()) return
        applyLandmarks(landmarks)
    }

    // 对关键点施加时域平滑后设置给美型滤镜
    private fun applyLandmarks(detected: FloatArray) {
        // Arrays longer than MAX_LANDMARK_FLOATS are cut to that length; shorter ones pass through
        // unchanged.
        val landmarks = if (detected.size > MAX_LANDMARK_FLOATS) {
            detected.copyOf(MAX_LANDMARK_FLOATS)
        } else {
            detected
        }

        // 时域平滑：仅在点数相同时平滑，否则重置
        val filtered = if (smoothedLandmarks == null || smoothedLandmarks!!.size != landmarks.size) {
            landmarks
        } else {
            val alpha = landmarkSmoothAlpha
            FloatArray(landmarks.size) { i ->
                val newVal = landmarks[i]
                val oldVal = smoothedLandmarks!![i]
                // Each value first moves toward the new reading by at most landmarkMaxJump and is
                // then blended with alpha. For example, old 0.50 and new 0.80 give a delta of
                // 0.30, clamped to 0.15, so jumped is 0.65 and the result is 0.2*0.65 + 0.8*0.50 =
                // 0.53.
                var delta = newVal - oldVal
                delta = delta.coerceIn(-landmarkMaxJump, landmarkMaxJump)
                val jumped = oldVal + delta
                alpha * jumped + (1 - alpha) * oldVal
            }
        }
        // Both fields hold the smoothed array in unflipped coordinates; flipping works on a new
        // copy so the next frame's smoothing compares values in the same orientation.
        smoothedLandmarks = filtered
        cachedLandmarks = filtered

        // Y 轴翻转
        val landmarksCopy = flipLandmarkY(filtered)

        try {
            // Failures are swallowed, so a frame whose landmarks were rejected still runs through
            // the chain.
            reshapeFilter?.SetProperty(PROP_FACE_LANDMARK, landmarksCopy)
        } catch (_: Exception) { /* ignore */ }
    }

    // 将关键点的 Y 坐标翻转为 1.0 - Y
    private fun flipLandmarkY(landmarks: FloatArray): FloatArray {
        // Values are read as (x, y) pairs, so [0.3, 0.2] becomes [0.3, 0.8]. With an odd length
        // the loop stops before the last element, which stays 0 in the new array.
        val result = FloatArray(landmarks.size)
        var i = 0
        while (i < landmarks.size - 1) {
            result[i] = landmarks[i]           // X 不变
            result[i + 1] = 1.0f - landmarks[i + 1]  // Y = 1.0 - Y
            i += 2
        }
        return result
    }

    // 人脸滤镜开关
    fun setFaceFilterEnabled(enabled: Boolean) {
        // Repeated calls with the same state do nothing. A real change restarts the detection
        // counter, and disabling drops both landmark arrays so that re-enabling starts smoothing
        // afresh.
        if (faceFilterEnabled == enabled) return
        faceFilterEnabled = enabled
        faceDetectFrameCount = 0
        if (!enabled) {
            cachedLandmarks = null
            smoothedLandmarks = null
        }
    }

    // 垂直翻转 RGBA 数组（行序上下颠倒），供人脸检测使用
    private fun flipVertically(rgba: ByteArray, width: Int, height: Int): ByteArray {
        val stride = width * 4
        // Rows are copied whole in reverse order: with height 3, row 0 goes to row 2 and row 2 to
        // row 0. The input must hold at least width*height*4 bytes, or arraycopy throws.
        val flipped = ByteArray(rgba.size)
        for (row in 0 until height) {
            val srcOffset = row * stride
            val dstOffset = (height - 1 - row) * stride
            System.arraycopy(rgba, srcOffset, flipped, dstOffset, stride)
        }
        return flipped
    }

    // ====== 参数设置 ======
    // 缓存上次已设置成功的值，避免每帧都调用 JNI SetProperty
    private var lastSmooth = -1f
    /**
     * -1 marks a value that has not been sent yet. Slider values lie in 0..1, so the first call
     * for each property always reaches the filter.
     */
    private var lastWhiten = -1f
    private var lastThinFace = -1f
    private var lastBigEye = -1f
    private var lastContrast = -1f
    private var lastSaturation = -1f
    private var lastExposure = -1f

    fun setSmooth(value: Float) {
        if (value == lastSmooth) return
        // The cache is updated only when the filter exists and SetProperty neither throws nor
        // returns null, so a call made before initialize is retried the next time with the same
        // value. Every setter below follows this pattern.
        try { beautyFilter?.SetProperty(PROP_SMOOTH, value)?.let { lastSmooth = value } } catch (_: Exception) {}
    }

    fun setWhiten(value: Float) {
        if (value == lastWhiten) return
        try { beautyFilter?.SetProperty(PROP_WHITEN, value)?.let { lastWhiten = value } } catch (_: Exception) {}
    }

    fun setThinFace(value: Float) {
        if (value == lastThinFace) return
        // 瘦脸: UI 0.0~1.0 → GPUPixel 0.0~0.0375
        val mapped = value * 0.0375f
        // The cache stores the slider value, not the mapped one, so the repeat check works in UI
        // units; 0.5 sends 0.01875.
        try { reshapeFilter?.SetProperty(PROP_THIN_FACE, mapped)?.let { lastThinFace = value } } catch (_: Exception) {}
    }

    fun setBigEye(value: Float) {
        if (value == lastBigEye) return
        // 大眼: UI 0.0~1.0 → GPUPixel 0.0~0.075
        val mapped = value * 0.075f
        // 0.4 sends 0.03.
        try { reshapeFilter?.SetProperty(PROP_BIG_EYE, mapped)?.let { lastBigEye = value } } catch (_: Exception) {}
    }

    fun setContrast(value: Float) {
        if (value == lastContrast) return
        // 对比度: UI 0.0~1.0 → GPUPixel 0.5~1.5
        val mapped = value + 0.5f
        // 0.5 sends 1.0, the middle of the mapped range.
        try { contrastFilter?.SetProperty(PROP_CONTRAST, mapped)?.let { lastContrast = value } } catch (_: Exception) {}
    }

    fun setSaturation(value: Float) {
        if (value == lastSaturation) return
        // 饱和度: UI 0.0~1.0 → GPUPixel 0.0~2.0
        val mapped = value * 2.0f
        // 0.25 sends 0.5.
        try { saturationFilter?.SetProperty(PROP_SATURATION, mapped)?.let { lastSaturation = value } } catch (_: Exception) {}
    }

    fun setExposure(value: Float) {
        if (value == lastExposure) return
        // 曝光度: UI 0.0~1.0 → GPUPixel -2.0~2.0，映射 (value - 0.5) * 4.0
        val mapped = (value - 0.5f) * 4.0f
        // 0.25 gives (0.25 - 0.5) * 4 = -1.0, and 0.5 gives 0.
        try { exposureFilter?.SetProperty(PROP_EXPOSURE, mapped)?.let { lastExposure = value } } catch (_: Exception) {}
    }

    /**
     * Both return 0 when there is no sink or the native call throws.
     */
    fun getSinkWidth(): Int = try { sink?.GetWidth() ?: 0 } catch (_: Exception) { 0 }
    fun getSinkHeight(): Int = try { sink?.GetHeight() ?: 0 } catch (_: Exception) { 0 }

    // ====== 生命周期 ======

    fun release() {
        // Nodes are destroyed from sink back to source, as in the failure path of initialize, and
        // the detector is destroyed last.
        if (!initialized) return
        try { sink?.Destroy() } catch (_: Exception) {}
        try { exposureFilter?.Destroy() } catch (_: Exception) {}
        try { saturationFilter?.Destroy() } catch (_: Exception) {}
        try { contrastFilter?.Destroy() } catch (_: Exception) {}
        try { reshapeFilter?.Destroy() } catch (_: Exception) {}
        try { beautyFilter?.Destroy() } catch (_: Exception) {}
        try { source?.Destroy() } catch (_: Exception) {}
        try { faceDetector?.destroy() } catch (_: Exception) {}
        source = null; beautyFilter = null; reshapeFilter = null; contrastFilter = null
        saturationFilter = null; exposureFilter = null; sink = null; faceDetector = null
        pipelineReady = false
        // Resetting the caches makes the next set* calls resend their values to the filters
        // created by a later initialize; otherwise those calls would be skipped as unchanged.
        lastSmooth = -1f; lastWhiten = -1f; lastThinFace = -1f; lastBigEye = -1f
        lastContrast = -1f; lastSaturation = -1f; lastExposure = -1f
        initialized = false
    }
}
