/*
 * Robolectric tests that start WebActivity with a chosen intent action, then check through the
 * WebView shadow which URL it loaded and which text its title shows. Three actions must each give
 * a fixed URL and string resource, and any other action must load nothing.
 */
package com.bridaro.flyfish

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.bridaro.flyfish.ui.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    private fun open(action: String): WebActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java).setAction(action)
        // setup() takes the activity through create, start and resume, so anything it loads during
        // those steps is visible to the assertions.
        return Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
    }

    @Test
    fun eachActionLoadsItsPageAndTitle() {
        for ((action, url, title) in listOf(
            Triple("ACTION_POLICY", "https://site.example/policy.html", R.string.terms_of_service),
            Triple("ACTION_PRIVACY", "https://site.example/privacy.html", R.string.privacy_policy),
            Triple("ACTION_HELP", "https://docs.example/help.html", R.string.using_help)
        )) {
            val page = open(action)
            // Each pass opens a fresh activity, so lastLoadedUrl reflects only that action's page.
            assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.wv_content)).lastLoadedUrl)
            assertEquals(page.getString(title), page.findViewById<TextView>(R.id.title).text.toString())
        }
    }

    @Test
    fun otherActionLoadsNothing() {
        val page = open("ACTION_OTHER")
        // Null means loadUrl was never called on this WebView.
        assertNull(shadowOf(page.findViewById<WebView>(R.id.wv_content)).lastLoadedUrl)
    }
}
