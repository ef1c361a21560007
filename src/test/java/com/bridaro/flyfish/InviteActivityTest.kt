/*
 * Robolectric tests of the invite page reached from the status tab's share button. The first
 * checks the code line, the invitee list and the WeChat share request recorded by WeChatRecorder.
 * The second checks that an expired membership gets a notice that leads to the purchase page
 * without sending anything. The third opens the page with no stored login and checks that the view
 * model leaves its loading state. Each test uses its own phone number, so accounts on the test
 * server do not mix.
 */
package com.bridaro.flyfish

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bridaro.flyfish.ui.InviteActivity
import com.bridaro.flyfish.ui.KEY_SHOW
import com.bridaro.flyfish.ui.MainActivity
import com.bridaro.flyfish.ui.PurchaseActivity
import com.bridaro.flyfish.ui.StatusFragment
import com.bridaro.flyfish.ui.dialog.NoticeDialog
import com.bridaro.flyfish.viewmodel.InviteViewModel
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InviteActivityTest {

    /** Launches the app logged in as [phone] and opens the invite page from the status tab's share button. */
    private fun openInvite(phone: String): InviteActivity {
        val main = TestHost.launchLoggedIn(phone, MainActivity::class.java)
        val share = main.supportFragmentManager.fragments.first { it is StatusFragment }.requireView().findViewById<View>(R.id.share)
        // The click listener appears some time after launch, and a click before that would do
        // nothing.
        TestHost.waitUntil { share.hasOnClickListeners() }
        share.performClick()
        return TestHost.next(main, InviteActivity::class.java)
    }

    @Test
    fun showsCodeAndInviteesAndSharesToWeChat() {
        val phone = "8613800000701"
        val invitees = listOf("8613900000711", "8613900000712")
        val user = TestHost.storeLogin(phone)
        val sent = WeChatRecorder.start()
        // Invitees and expiry are set on the server before the page opens, so its first load sees
        // them; the 2099 date keeps the membership valid, so the click shares instead of showing
        // the notice.
        invitees.forEach { TestHost.api.invite(phone, it) }
        TestHost.api.setExpire(phone, "2099-01-01 00:00:00")
        val invite = openInvite(phone)
        assertTrue(invite.intent.getBooleanExtra(KEY_SHOW, false))
        assertEquals(View.VISIBLE, invite.findViewById<View>(R.id.banner).visibility)
        val list = invite.findViewById<RecyclerView>(R.id.list)
        // Two rows, in the order the invitees were added.
        TestHost.waitUntil { list.childCount == 2 }
        assertEquals(invitees, (0 until 2).map { (list.getChildAt(it) as TextView).text.toString() })
        assertEquals("我的邀请码：" + user.invitecode, invite.findViewById<TextView>(R.id.invite_code).text.toString())

        invite.findViewById<View>(R.id.invite).performClick()
        // single() also asserts that exactly one message was sent.
        val req = sent.single().first as SendMessageToWX.Req
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertEquals("https://app.example/invite.html?code=" + user.invitecode,
            (req.message.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals(false, sent.single().second) // WeChat is not installed here
    }

    @Test
    fun expiredVipGetsNoticeLeadingToPurchase() {
        val phone = "8613800000702"
        TestHost.storeLogin(phone)
        val sent = WeChatRecorder.start()
        // A past expiry makes the membership expired, so the invite click shows the notice instead
        // of sharing.
        TestHost.api.setExpire(phone, "2020-01-01 00:00:00")
        val invite = openInvite(phone)
        // Waits until the code is shown, so the user has been loaded before the click is handled.
        TestHost.waitUntil { invite.findViewById<TextView>(R.id.invite_code).text.isNotEmpty() }
        invite.findViewById<View>(R.id.invite).performClick()
        val notice = ShadowDialog.getLatestDialog() as NoticeDialog
        assertTrue(notice.isShowing)
        assertEquals(invite.getString(R.string.vip_limit_tip), notice.findViewById<TextView>(R.id.tv_content).text.toString())
        notice.findViewById<View>(R.id.tv_confirm).performClick()
        TestHost.next(invite, PurchaseActivity::class.java)
        // The click only showed the notice and sent nothing to WeChat.
        assertTrue(sent.isEmpty())
    }

    @Test
    fun failedLoadEndsTheLoadingState() {
        TestHost.start()
        // As when the screen is restored in a new process: the repository holds no login yet.
        val invite = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        val model = ViewModelProvider(invite).get(InviteViewModel::class.java)
        // Waits for the error, then checks that progress was set back to false rather than left
        // true.
        TestHost.waitUntil { model.error().value != null }
        assertEquals(false, model.progress().value)
    }
}
