/*
 * Application start-up: it keeps the application context for the static getContext, plants the
 * LogTree Timber tree, and creates and registers the WeChat API only when the privacy preference
 * holds true. A missing or non-Boolean value fails the == true test, so initAfterUserAccept must
 * then be called later, before api is read.
 */
package com.bridaro.flyfish

import android.app.Application
import android.content.Context
import com.bridaro.flyfish.ui.SplashActivity
import com.bridaro.flyfish.util.LogTree
import com.bridaro.flyfish.util.SharedPreferenceUtil
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import dagger.hilt.android.HiltAndroidApp
import timber.log.Timber

@HiltAndroidApp(Application::class)
class App : Hilt_App() {

    companion object {
        const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
        /**
         * lateinit, so reading it before initAfterUserAccept has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var api: IWXAPI
        private lateinit var context: Context

        @JvmStatic
        fun getContext(): Context = context
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        Timber.plant(LogTree())
        // Third-party SDKs start only once the user has accepted the agreement.
        if (SharedPreferenceUtil.get(SplashActivity.SP_PRIVACY, SplashActivity.SP_AGREE, this) == true) {
            initAfterUserAccept()
        }
    }

    fun initAfterUserAccept() {
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true)
        api.registerApp(WX_APP_ID)
    }
}
