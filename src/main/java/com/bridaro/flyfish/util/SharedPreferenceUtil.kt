package com.bridaro.flyfish.util

import android.content.Context

object SharedPreferenceUtil {
    /**
     * Stores String, Boolean, Int, Long and Float values; a null value removes the key, and other
     * types are stored as their text.
     */
    fun save(spName: String, key: String, value: Any?, context: Context) {
        val editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    /** The stored value with its stored type, or null when the key is absent. */
    fun get(spName: String, key: String, context: Context): Any? =
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).all[key]

    fun remove(spName: String, key: String, context: Context) {
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().remove(key).apply()
    }
}
