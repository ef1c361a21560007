/*
 * Checks how WXEntryActivity handles intents from WeChat. Each intent is built by sending a
 * request or response bundle through the WeChat SDK's MMessageActV2 channel and taking the
 * activity that send started from the shadowed application. Before each test, the privacy
 * agreement is saved and the app's post-consent setup runs, as after a user agreed. A
 * ShowMessageFromWX request must lead to SplashActivity, while a launch request and a successful
 * pay response only finish the entry activity.
 */
package com.bridaro.flyfish

import android.content.Intent
import android.os.Bundle
import com.bridaro.flyfish.ui.SplashActivity
import com.bridaro.flyfish.util.SharedPreferenceUtil
import com.bridaro.flyfish.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun consent() {
        SharedPreferenceUtil.save(SplashActivity.SP_PRIVACY, SplashActivity.SP_AGREE, true, app)
        (app as App).initAfterUserAccept()
    }

    /** The intent WeChat sends to the app's entry activity, built with the SDK's own message channel. */
    private fun fromWeChat(fill: (Bundle) -> Unit): Intent {
        // fill writes the request or response into the bundle. The token key is added on top of
        // that, so the bundle carries it as the channel expects.
        val bundle = Bundle().apply { fill(this); putString("wx_token_key", "com.tencent.mm.openapi.token") }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendreq?appid=" + App.WX_APP_ID
            this.bundle = bundle
        })
        // MMessageActV2.send starts an activity rather than calling one directly. So the intent is
        // popped from the application's started activities, and deliver hands it to
        // WXEntryActivity.
        return shadowOf(app).nextStartedActivity
    }

    private fun deliver(intent: Intent) = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()

    @Test
    fun showMessageFromWeChatOpensSplash() {
        val req = ShowMessageFromWX.Req().apply { message = WXMediaMessage(WXAppExtendObject()).apply { messageExt = "invite" } }
        // req::toBundle is passed as the fill function, so the request is written into the same
        // bundle the channel sends.
        val entry = deliver(fromWeChat(req::toBundle))
        assertTrue(entry.isFinishing)
        assertEquals(SplashActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
    }

    @Test
    fun otherRequestsAndResponsesOnlyFinish() {
        val launch = LaunchFromWX.Req()
        val paid = PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }
        // Both intents must only finish the entry activity and start nothing.
        for (intent in listOf(fromWeChat(launch::toBundle), fromWeChat(paid::toBundle))) {
            val entry = deliver(intent)
            assertTrue(entry.isFinishing)
            assertNull(shadowOf(entry).nextStartedActivity)
        }
    }
}
