package com.bridaro.flyfish.util

import android.app.Activity
import android.os.Build
import android.view.WindowManager

object StatusBarUtil {
    /** Paints the status bar with an opaque colour (API 21+; older versions are left as they are). */
    fun setColorNoTranslucent(activity: Activity, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
    }
}
