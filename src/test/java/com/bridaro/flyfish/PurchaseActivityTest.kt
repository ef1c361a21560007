/*
 * One end-to-end purchase. From the user tab, the purchase page lists four plans with the first
 * selected. Picking the second and paying sends one WeChat PayReq, and the settlement dialog keeps
 * waiting while the server order is unpaid. Once the test server marks the order paid, the dialog
 * shows completion and the tip shows the new expiry, 90 days from now. Back on the home screen,
 * the status tab's renew opens the page again, and the tip already shows that expiry.
 */
package com.bridaro.flyfish

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bridaro.flyfish.ui.MainActivity
import com.bridaro.flyfish.ui.PurchaseActivity
import com.bridaro.flyfish.ui.StatusFragment
import com.bridaro.flyfish.ui.UserFragment
import com.bridaro.flyfish.viewmodel.PurchaseViewModel
import com.tencent.mm.opensdk.modelpay.PayReq
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {

    @Test
    fun purchasePaysTheChosenPlanAndReturnsHome() {
        val phone = "8613800000601"
        TestHost.storeLogin(phone)
        val sent = WeChatRecorder.start()
        val main = TestHost.launchLoggedIn(phone, MainActivity::class.java)
        main.findViewById<View>(R.id.tab_user).performClick()
        val userPage = main.supportFragmentManager.fragments.first { it is UserFragment }.requireView()
        userPage.findViewById<View>(R.id.purchase_service).performClick()
        val purchase = TestHost.next(main, PurchaseActivity::class.java)

        val list = purchase.findViewById<RecyclerView>(R.id.list)
        val tip = purchase.findViewById<TextView>(R.id.tip)
        // Waits for the four plans, at least two rendered rows and the tip, all of which are
        // filled only after the page's requests return.
        TestHost.waitUntil { list.adapter?.itemCount == 4 && list.childCount >= 2 && tip.text.isNotEmpty() }
        // The phone number is shown with its first five and last four digits and the middle four
        // masked.
        assertEquals("86138****0601", purchase.findViewById<TextView>(R.id.name).text.toString())
        assertEquals(purchase.getString(R.string.vip_has_expired), tip.text.toString())
        assertTrue(list.getChildAt(0).isSelected)
        list.getChildAt(1).performClick()
        // Selection moves to the clicked row, so only one row is selected at a time.
        TestHost.waitUntil { list.getChildAt(1).isSelected && !list.getChildAt(0).isSelected }

        purchase.findViewById<View>(R.id.action_purchase).performClick()
        TestHost.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val title = dialog.findViewById<TextView>(R.id.tv_title)
        assertEquals(purchase.getString(R.string.in_settlement), title.text.toString())
        val pay = sent.single().first as PayReq
        assertEquals("Sign=WXPay", pay.packageValue)
        assertTrue(pay.prepayId.startsWith("wx"))
        assertEquals(false, sent.single().second) // WeChat is not installed here

        // Unpaid, the order is polled every 2 s and the dialog keeps waiting.
        val later = System.currentTimeMillis() + 2500
        TestHost.waitUntil { System.currentTimeMillis() > later }
        assertEquals(purchase.getString(R.string.in_settlement), title.text.toString())
        // The trade number comes from the view model, so the test pays exactly the order the page
        // is polling.
        val traden = ViewModelProvider(purchase)[PurchaseViewModel::class.java].trade().value!!
        TestHost.api.payOrder(traden)
        TestHost.waitUntil { title.text == purchase.getString(R.string.complete_settlement) }
        // The expected expiry is 90 days after now, compared by calendar day only.
        val expiry = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + 90 * 86_400_000L))
        TestHost.waitUntil { tip.text == purchase.getString(R.string.vip_expiration_time, expiry) }

        val back = dialog.findViewById<TextView>(R.id.tv_back)
        assertEquals(purchase.getString(R.string.back_home), back.text.toString())
        back.performClick()
        // The back button finishes the purchase page and then MainActivity starts.
        assertTrue(purchase.isFinishing)
        val home = TestHost.next(purchase, MainActivity::class.java)

        // The status tab's renew opens the page again, with the refreshed user.
        home.supportFragmentManager.fragments.first { it is StatusFragment }.requireView().findViewById<View>(R.id.renew).performClick()
        val again = TestHost.next(home, PurchaseActivity::class.java)
        val tipAgain = again.findViewById<TextView>(R.id.tip)
        TestHost.waitUntil { tipAgain.text == again.getString(R.string.vip_expiration_time, expiry) }
    }
}
