package com.bridaro.flyfish

import android.widget.TextView
import com.bridaro.flyfish.ui.SplashActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun firstLaunchShowsConsentDialog() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val tip = dialog.window!!.decorView.findViewById<TextView>(R.id.tv_tip1)
        assertTrue(tip.text.toString(), tip.text.contains("《用户协议》"))
    }
}
