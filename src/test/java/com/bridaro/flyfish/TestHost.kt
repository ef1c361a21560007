package com.bridaro.flyfish

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.bridaro.flyfish.entity.BaseResponse
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.service.LoginReq
import com.bridaro.flyfish.ui.SplashActivity
import com.bridaro.flyfish.util.SharedPreferenceUtil
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer
import stubs.TunnelServer

/** The stand-in servers on this machine, and the steps a person takes to reach a screen. */
object TestHost {
    val tunnel: TunnelServer by lazy {
        TunnelServer.start(System.getProperty("flyfish.tunnel.host", "127.0.0.1"), 443)
    }
    val api: ApiServer by lazy { ApiServer.start(0, tunnel) }

    /** Starts the stand-ins (once) and points the app at them. */
    fun start() {
        System.setProperty("flyfish.api.url", api.url())
    }

    /** Runs the main looper until [condition] holds, while background work goes on. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    /** Signs [phone] up on the API stand-in and stores the login and consent as the app does. */
    fun storeLogin(phone: String): UserInfo {
        start()
        post(LoginReq(phone, "sendcode", null, null, "phone"))
        val user = post(LoginReq(phone, "signin", api.lastCode(phone), null, "phone")).user
        val context = RuntimeEnvironment.getApplication()
        SharedPreferenceUtil.save("SP_LOGIN", "KEY_USER", user.user, context)
        SharedPreferenceUtil.save("SP_LOGIN", "KEY_SECRET", user.secret, context)
        SharedPreferenceUtil.save(SplashActivity.SP_PRIVACY, SplashActivity.SP_AGREE, true, context)
        return user
    }

    fun post(req: Any): BaseResponse {
        val connection = URL(api.url()).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(Gson().toJson(req).toByteArray()) }
        return connection.inputStream.reader().use { Gson().fromJson(it, BaseResponse::class.java) }
    }

    /** The text of the latest CustomToast. */
    fun toastText(): String =
        ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_content).text.toString()

    /** Launches the app from its launcher with [phone] logged in, as a returning user. */
    fun <T : Activity> launchLoggedIn(phone: String, screen: Class<T>): T = launch(phone, screen).get()

    fun <T : Activity> launch(phone: String, screen: Class<T>): ActivityController<T> {
        storeLogin(phone)
        return open(Robolectric.buildActivity(SplashActivity::class.java).setup().get(), screen)
    }

    /** Opens the activity that [from] started, waiting for it, and checks that it is [screen]. */
    fun <T : Activity> open(from: Activity, screen: Class<T>): ActivityController<T> {
        var intent: Intent? = null
        waitUntil { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        assertEquals(screen.name, intent!!.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup()
    }

    fun <T : Activity> next(from: Activity, screen: Class<T>): T = open(from, screen).get()
}
