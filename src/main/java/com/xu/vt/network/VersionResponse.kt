package com.xu.vt.network

import com.google.gson.annotations.SerializedName

/**
 * 版本检查响应数据模型
 */
data class VersionResponse(
    @SerializedName("latestVersionCode")
    val latestVersionCode: Int = 0,

    @SerializedName("latestVersion")
    val latestVersion: String = "",

    @SerializedName("downloadUrl")
    val downloadUrl: String = "",

    @SerializedName("forceUpdate")
    val forceUpdate: Boolean = false,

    @SerializedName("updateContent")
    val updateContent: String = ""
)
