/*
 * Shows one fixed web page in a WebView, chosen by the launching intent's action, with a matching
 * title and a back button that closes the screen. onCreate() inflates the layout and colours the
 * status bar before init() configures the WebView and loads the page.
 */
package com.bridaro.flyfish.ui

import android.os.Bundle
import android.webkit.WebSettings
import androidx.databinding.DataBindingUtil
import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.ActivityWebBinding
import com.bridaro.flyfish.util.StatusBarUtil
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseActivity::class)
class WebActivity : Hilt_WebActivity() {

    private lateinit var binding: ActivityWebBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_web)
        StatusBarUtil.setColorNoTranslucent(this, resources.getColor(R.color.bg))
        init()
    }

    private fun init() {

        binding.back.setOnClickListener { finish() }

        // Settings are applied before loadUrl so the page loads with them in effect.
        val settings = binding.wvContent.settings
        //设置缩放
        settings.setSupportZoom(true)
        //设置宽度自适应
        settings.useWideViewPort = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        //设置自适应屏幕，两者合用
        settings.loadWithOverviewMode = true
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true

        // An action with no matching case, including a null one, loads nothing and keeps the
        // layout's default title.
        when (intent.action) {
            "ACTION_POLICY" -> {
                binding.wvContent.loadUrl("https://site.example/policy.html")
                binding.title.setText(R.string.terms_of_service)
            }
            "ACTION_PRIVACY" -> {
                binding.wvContent.loadUrl("https://site.example/privacy.html")
                binding.title.setText(R.string.privacy_policy)
            }
            "ACTION_HELP" -> {
                binding.wvContent.loadUrl("https://docs.example/help.html")
                binding.title.setText(R.string.using_help)
            }
        }
    }
}
