/*
 * Drives the register screen through Robolectric, reaching it the way a first-time user does:
 * SplashActivity is built, the agree button in its consent dialog is clicked, and TestHost.next
 * waits for the activity the splash started and builds it. Each test types into fields and clicks
 * views through the type and tap helpers. It then checks the toast text, the next started activity
 * or the views the screen shows. Captcha codes are read back from TestHost's API server with
 * lastCode, and one-tap login depends on the token set on JVerificationInterface, which tearDown
 * clears.
 */
package com.bridaro.flyfish

import android.text.style.ClickableSpan
import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jiguang.verifysdk.api.JVerificationInterface
import com.bridaro.flyfish.ui.MainActivity
import com.bridaro.flyfish.ui.RegionActivity
import com.bridaro.flyfish.ui.RegisterActivity
import com.bridaro.flyfish.ui.SplashActivity
import com.bridaro.flyfish.ui.WebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    @Before
    fun setUp() = TestHost.start()

    @After
    fun tearDown() {
        // The token is static and shared across tests. If it stayed set, the carrier token from
        // oneTapLoginNeedsTheCarrierThenSignsIn would carry into later tests, and the first
        // switch_login tap would no longer fail with login_not_support.
        JVerificationInterface.token = null
    }

    /** First start, agree, no stored login: the register screen. */
    private fun registerScreen(): RegisterActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no stored agreement the splash shows a dialog. Clicking its tv_agree view is what
        // lets the splash go on to start RegisterActivity.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(R.id.tv_agree).performClick()
        return TestHost.next(splash, RegisterActivity::class.java)
    }

    private fun RegisterActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun RegisterActivity.tap(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun codeLoginOpensMain() {
        val screen = registerScreen()
        screen.type(R.id.phone, "13800000011")
        screen.tap(R.id.get_captcha)
        // Sending the code runs in the background, so the main looper is run until the
        // captcha_send toast appears rather than being checked once.
        TestHost.waitUntil { TestHost.toastText() == screen.getString(R.string.captcha_send) }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_countdown).visibility)
        // The code sent for 13800000011 is looked up as 8613800000011, the number with 86 in
        // front. This is the same form that regionPickedFromConfigPrefixesThePhone checks with
        // 852.
        screen.type(R.id.captcha, TestHost.api.lastCode("8613800000011"))
        // The agreement box must be ticked before login. The next test shows that an unticked box
        // stops login with uncheck_protocol.
        screen.tap(R.id.checked)
        screen.tap(R.id.iv_login)
        TestHost.next(screen, MainActivity::class.java)
    }

    @Test
    fun loginChecksPhoneCodeAgreementThenServer() {
        val screen = registerScreen()
        screen.tap(R.id.get_captcha)
        assertEquals(screen.getString(R.string.pls_enter_the_phone_number), TestHost.toastText())
        screen.tap(R.id.iv_login)
        assertEquals(screen.getString(R.string.pls_enter_the_phone_number), TestHost.toastText())
        screen.type(R.id.phone, "13800000012")
        screen.tap(R.id.iv_login)
        assertEquals(screen.getString(R.string.pls_enter_the_captcha), TestHost.toastText())
        screen.type(R.id.captcha, "000000")
        screen.tap(R.id.iv_login)
        assertEquals(screen.getString(R.string.uncheck_protocol), TestHost.toastText())
        screen.tap(R.id.checked)
        screen.tap(R.id.iv_login)
        TestHost.waitUntil { TestHost.toastText() == "验证码错误" }
    }

    @Test
    fun regionPickedFromConfigPrefixesThePhone() {
        val screen = registerScreen()
        screen.tap(R.id.ll_region)
        // The request is only peeked, so TestHost.next can still pop the same started intent. Its
        // intent is kept so RegionActivity's result can be handed back for it.
        val request = shadowOf(screen).peekNextStartedActivityForResult()
        val regions = TestHost.next(screen, RegionActivity::class.java)
        val list = regions.findViewById<RecyclerView>(R.id.rv_region)
        // A RecyclerView binds no child rows until it is measured and laid out. The 1080 by 2000
        // bounds give it space for rows, including the one for +852.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_code).text == "+852" }
        row.performClick()
        val result = shadowOf(regions)
        // The result code and intent that RegionActivity set on the row click are delivered to the
        // register screen by hand, paired with the original request intent.
        shadowOf(screen).receiveResult(request.intent, result.resultCode, result.resultIntent)
        assertEquals("+852", screen.findViewById<TextView>(R.id.tv_region).text.toString())
        screen.type(R.id.phone, "51234567")
        screen.tap(R.id.get_captcha)
        // The wait ends only once the server holds a code under 85251234567, the region digits
        // joined to the typed number. This shows the picked region is used in the request.
        TestHost.waitUntil { TestHost.api.lastCode("85251234567") != null }
    }

    @Test
    fun oneTapLoginNeedsTheCarrierThenSignsIn() {
        val screen = registerScreen()
        // With no token on JVerificationInterface, the first tap fails locally with
        // login_not_support. After a token issued by the API server for the number is set, the
        // same tap signs in and starts MainActivity.
        screen.tap(R.id.switch_login)
        assertEquals(screen.getString(R.string.login_not_support), TestHost.toastText())
        JVerificationInterface.token = TestHost.api.issueSimToken("8613800000013")
        screen.tap(R.id.switch_login)
        TestHost.next(screen, MainActivity::class.java)
    }

    @Test
    fun statementLinksOpenTheirPages() {
        val screen = registerScreen()
        val text = screen.findViewById<TextView>(R.id.tv_statement).text as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        assertEquals(2, links.size)
        // zip pairs the spans, in the order getSpans returns them, with the expected actions. So
        // the first link must start WebActivity with ACTION_POLICY and the second with
        // ACTION_PRIVACY.
        for ((link, action) in links.zip(listOf("ACTION_POLICY", "ACTION_PRIVACY"))) {
            link.onClick(screen.findViewById(R.id.tv_statement))
            val intent = shadowOf(screen).nextStartedActivity
            assertNotNull(intent)
            assertEquals(WebActivity::class.java.name, intent.component!!.className)
            assertEquals(action, intent.action)
        }
    }
}
