package com.bridaro.flyfish.util

import android.content.Context
import java.util.UUID

object UUIDUtil {
    private const val SP_DEVICE = "SP_DEVICE"
    private const val KEY_DEVICE_ID = "KEY_DEVICE_ID"

    /** A random id made on the first call and kept in SharedPreferences afterwards. */
    @Synchronized
    fun getDeviceId(context: Context): String {
        (SharedPreferenceUtil.get(SP_DEVICE, KEY_DEVICE_ID, context) as String?)?.let { return it }
        val id = UUID.randomUUID().toString()
        SharedPreferenceUtil.save(SP_DEVICE, KEY_DEVICE_ID, id, context)
        return id
    }
}
