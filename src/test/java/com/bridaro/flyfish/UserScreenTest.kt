/*
 * Exercises the user screen in two places: the user tab of MainActivity, and UserActivity opened
 * from StatusActivity. Each test signs a number in through TestHost and waits for the name to
 * load. It then checks the masked number, the VIP card and the activities its rows start. Logout
 * must start RegisterActivity and remove KEY_USER from SP_LOGIN. From UserActivity, logout travels
 * as an ACTION_LOGOUT intent to StatusActivity, which carries it out.
 */
package com.bridaro.flyfish

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.bridaro.flyfish.ui.MainActivity
import com.bridaro.flyfish.ui.PurchaseActivity
import com.bridaro.flyfish.ui.RegisterActivity
import com.bridaro.flyfish.ui.StatusActivity
import com.bridaro.flyfish.ui.UserActivity
import com.bridaro.flyfish.ui.WebActivity
import com.bridaro.flyfish.util.SharedPreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserScreenTest {

    @Before
    fun setUp() = TestHost.start()

    private fun userTab(phone: String): MainActivity {
        val main = TestHost.launchLoggedIn(phone, MainActivity::class.java)
        main.findViewById<View>(R.id.tab_user).performClick()
        // The user is loaded in the background, so the tab counts as ready only once the name text
        // is non-empty.
        TestHost.waitUntil { main.findViewById<TextView>(R.id.name)?.text?.isNotEmpty() == true }
        return main
    }

    private fun opened(from: android.app.Activity, id: Int): Intent {
        from.findViewById<View>(id).performClick()
        // Pops the started activity, so each call sees only what its own click started.
        return shadowOf(from).nextStartedActivity
    }

    @Test
    fun vipUserSeesMaskedAccountExpiryAndLinks() {
        // The user must exist on the server before setExpire can change it. userTab's own sign-in
        // for the same number happens afterwards.
        TestHost.storeLogin("8613812345678")
        TestHost.api.setExpire("8613812345678", "2099-01-31 12:00:00")
        val main = userTab("8613812345678")
        // The middle four digits are masked: 8613812345678 keeps its first five and last four
        // characters, giving 86138****5678.
        assertEquals("86138****5678", main.findViewById<TextView>(R.id.name).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.vip).visibility)
        // Only the date part of the 2099-01-31 12:00:00 expiry appears in the tip.
        assertEquals(main.getString(R.string.vip_expiration_time, "2099-01-31"), main.findViewById<TextView>(R.id.tip).text.toString())
        assertEquals(PurchaseActivity::class.java.name, opened(main, R.id.purchase_service).component!!.className)
        assertEquals(PurchaseActivity::class.java.name, opened(main, R.id.renew).component!!.className)
        assertEquals("ACTION_HELP", opened(main, R.id.using_help).action)
        assertEquals("ACTION_PRIVACY", opened(main, R.id.privacy_policy).action)
        assertEquals("ACTION_POLICY", opened(main, R.id.terms_of_service).action)
    }

    @Test
    fun expiredUserSeesExpiredCardAndLogsOut() {
        // This number gets no setExpire call, and the user as first created is expected to show
        // vip_has_expired with the vip badge gone.
        val main = userTab("8613800000041")
        assertEquals(main.getString(R.string.vip_has_expired), main.findViewById<TextView>(R.id.tip).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.vip).visibility)
        main.findViewById<View>(R.id.logout).performClick()
        TestHost.next(main, RegisterActivity::class.java)
        assertNull(SharedPreferenceUtil.get("SP_LOGIN", "KEY_USER", main))
    }

    @Test
    fun userActivityLogsOutThroughStatusActivity() {
        val main = TestHost.launchLoggedIn("8613800000042", MainActivity::class.java)
        // StatusActivity is built separately, beside the MainActivity, as the screen whose user
        // row opens UserActivity.
        val status = Robolectric.buildActivity(StatusActivity::class.java).setup()
        status.get().findViewById<View>(R.id.user).performClick()
        val user = TestHost.next(status.get(), UserActivity::class.java)
        TestHost.waitUntil { user.findViewById<TextView>(R.id.name).text.toString() == "86138****0042" }
        assertEquals(WebActivity::class.java.name, opened(user, R.id.using_help).component!!.className)
        user.findViewById<View>(R.id.logout).performClick()
        assertTrue(user.isFinishing)
        // UserActivity does not log out itself. It finishes and starts an ACTION_LOGOUT intent,
        // which the test passes to the running StatusActivity through newIntent.
        val logout = shadowOf(user).nextStartedActivity
        assertEquals("ACTION_LOGOUT", logout.action)
        status.newIntent(logout)
        TestHost.next(status.get(), RegisterActivity::class.java)
        assertNull(SharedPreferenceUtil.get("SP_LOGIN", "KEY_USER", main))
    }

    @Test
    fun statusActivityStartedToLogOutLogsOut() {
        val main = TestHost.launchLoggedIn("8613800000043", MainActivity::class.java)
        val logout = Intent(main, StatusActivity::class.java).setAction("ACTION_LOGOUT")
        // It finishes in onCreate, so the system starts and resumes it no further.
        val status = Robolectric.buildActivity(StatusActivity::class.java, logout).create().get()
        assertTrue(status.isFinishing)
        TestHost.next(status, RegisterActivity::class.java)
        // The shared preferences belong to the application, so reading them through main's context
        // sees the logout done by StatusActivity.
        assertNull(SharedPreferenceUtil.get("SP_LOGIN", "KEY_USER", main))
    }
}
