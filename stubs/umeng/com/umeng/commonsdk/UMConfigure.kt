// Stand-in for the Umeng analytics SDK (com.umeng.commonsdk.UMConfigure), which no registry here serves.
// A plain stand-in: each call is logged; no data leaves the device.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    private const val TAG = "UMConfigure"

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        Log.i(TAG, "setLogEnabled($enabled)")
    }

    @JvmStatic
    fun preInit(context: Context, appKey: String, channel: String) {
        Log.i(TAG, "preInit(appKey=$appKey, channel=$channel)")
    }

    @JvmStatic
    fun submitPolicyGrantResult(context: Context, granted: Boolean) {
        Log.i(TAG, "submitPolicyGrantResult($granted)")
    }

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
        Log.i(TAG, "init(appKey=$appKey, channel=$channel, deviceType=$deviceType)")
    }

    /** No server has assigned an id to this device, so there is none, as with the SDK before that. */
    @JvmStatic
    fun getUMIDString(context: Context): String? = null
}
