/*
 * Tests of the home screen. Clicking a tab moves the ViewPager (status is page 0, user is page 1)
 * and colours the chosen tab's text colorAccent and the other tab's white. An ACTION_LOGOUT intent
 * delivered to the running activity opens RegisterActivity and removes the stored user. setUp
 * starts the test host before each test.
 */
package com.bridaro.flyfish

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.bridaro.flyfish.ui.MainActivity
import com.bridaro.flyfish.ui.RegisterActivity
import com.bridaro.flyfish.util.SharedPreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = TestHost.start()

    @Test
    fun tabsSwitchPagesAndHighlight() {
        val main = TestHost.launchLoggedIn("8613800000031", MainActivity::class.java)
        val pager = main.findViewById<ViewPager>(R.id.viewpager)
        val accent = ContextCompat.getColor(main, R.color.colorAccent)
        val white = ContextCompat.getColor(main, R.color.white)
        main.findViewById<View>(R.id.tab_user).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(accent, main.findViewById<TextView>(R.id.tab_user_text).currentTextColor)
        assertEquals(white, main.findViewById<TextView>(R.id.tab_status_text).currentTextColor)
        main.findViewById<View>(R.id.tab_status).performClick()
        assertEquals(0, pager.currentItem)
        assertEquals(accent, main.findViewById<TextView>(R.id.tab_status_text).currentTextColor)
    }

    @Test
    fun logoutIntentLogsOutToRegister() {
        // The controller is kept because newIntent needs it to deliver a second intent to the same
        // activity instance.
        val controller = TestHost.launch("8613800000032", MainActivity::class.java)
        val main = controller.get()
        controller.newIntent(Intent(main, MainActivity::class.java).setAction("ACTION_LOGOUT"))
        TestHost.next(main, RegisterActivity::class.java)
        // Null means the key is gone from SP_LOGIN, not just emptied.
        assertNull(SharedPreferenceUtil.get("SP_LOGIN", "KEY_USER", main))
    }
}
