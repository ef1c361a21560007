// Starts the app as a person would on this machine: the API and tunnel stand-ins, then App and the
// launcher activity (SplashActivity) under Robolectric, and prints what the screen shows.
// Run with the start command in README.md.
package stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bridaro.flyfish.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val tunnel = TunnelServer.start(System.getProperty("flyfish.tunnel.host", "127.0.0.1"), 443)
        val api = ApiServer.start(0, tunnel)
        System.setProperty("flyfish.api.url", api.url())
        try {
            val activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("== screen: ${activity.javaClass.simpleName}")
            printTexts(activity.window.decorView)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                println("== dialog")
                printTexts(it.window!!.decorView)
            }
        } finally {
            api.stop()
            tunnel.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
