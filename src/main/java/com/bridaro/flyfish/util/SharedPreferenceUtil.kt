package com.bridaro.flyfish.util

import android.content.Context

object SharedPreferenceUtil {
    /** Stores String and Boolean values; a null value removes the key. */
    fun save(spName: String, key: String, value: Any?, context: Context) {
        val editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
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
