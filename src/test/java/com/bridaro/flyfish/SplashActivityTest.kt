/*
 * Checks SplashActivity's first-launch consent dialog and where each choice leads. Agreeing is
 * remembered, so a later build of the splash shows no dialog and goes straight to
 * RegisterActivity. Refusing finishes the splash without starting anything, and a login stored
 * through TestHost sends the splash to MainActivity.
 */
package com.bridaro.flyfish

import android.widget.TextView
import com.bridaro.flyfish.ui.MainActivity
import com.bridaro.flyfish.ui.RegisterActivity
import com.bridaro.flyfish.ui.SplashActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() = TestHost.start()

    @Test
    fun firstLaunchShowsConsentDialog() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val tip = dialog.window!!.decorView.findViewById<TextView>(R.id.tv_tip1)
        // The tip text is passed as the assertion message, so a failure shows what the dialog
        // actually said.
        assertTrue(tip.text.toString(), tip.text.contains("《用户协议》"))
    }

    @Test
    fun agreeWithoutLoginOpensRegisterAndLaterLaunchesSkipTheDialog() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<TextView>(R.id.tv_agree).performClick()
        TestHost.next(splash, RegisterActivity::class.java)
        // Clears the recorded dialogs so the check below sees only dialogs shown by the second
        // splash.
        ShadowDialog.reset()
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // After the reset getLatestDialog may return null, so both null and a hidden dialog count
        // as no dialog shown.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        TestHost.next(again, RegisterActivity::class.java)
    }

    @Test
    fun disagreeClosesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<TextView>(R.id.tv_disagree).performClick()
        assertTrue(splash.isFinishing)
        // A null nextStartedActivity means disagreeing started no other screen.
        assertTrue(shadowOf(splash).nextStartedActivity == null)
    }

    @Test
    fun storedLoginOpensMain() {
        TestHost.launchLoggedIn("8613800000001", MainActivity::class.java)
    }
}
