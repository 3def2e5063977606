package com.xu.vt.model

/**
 * 录制设置
 */
data class RecordingSettings(
    val lineSpacing: Float = 1.5f,
    val fontFamilyIndex: Int = 0,
    val scrollSpeed: Float = 38.333332f,
    val textSize: Float = 20f,
    val videoQualityIndex: Int = 1,
    // 视频美颜配置
    val beautyEnabled: Boolean = false,
    val beautySmooth: Float = 0.5f,      // 磨皮
    val beautyWhiten: Float = 0.3f,      // 美白
    val beautyRuddy: Float = 0.0f,       // 红润
    val beautySlim: Float = 0.3f,        // 瘦脸
    val beautyEnlarge: Float = 0.2f,     // 大眼
    val beautyLipstick: Float = 0.0f,    // 口红
    val beautyBlusher: Float = 0.0f,     // 腮红
    val beautyContrast: Float = 0.5f,    // 对比度
    val beautySaturation: Float = 0.5f,  // 饱和度
    val beautyExposure: Float = 0.5f     // 曝光度
)
