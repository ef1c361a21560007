// Stand-in for the JVerification one-tap sign-in SDK, which no registry serves: only the members the
// app calls. There is no carrier network here, so one-tap sign-in is unavailable until a caller
// hands in the token that the carrier would have issued (see `token`).
package cn.jiguang.verifysdk.api

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.widget.Toast

fun interface VerifyListener {
    fun onResult(code: Int, content: String, operator: String?)
}

fun interface PreLoginListener {
    fun onResult(code: Int, content: String?)
}

fun interface JVerifyUIClickCallback {
    fun onClicked(context: Context?, view: View?)
}

abstract class AuthPageEventListener {
    abstract fun onEvent(cmd: Int, msg: String)
}

object JVerificationInterface {
    const val CODE_SUCCESS = 6000
    const val CODE_UNAVAILABLE = 2016

    /** The carrier's token for this device; null means no one-tap sign-in here. */
    @JvmStatic
    var token: String? = null

    @JvmStatic
    fun checkVerifyEnable(context: Context): Boolean = token != null

    @JvmStatic
    fun preLogin(context: Context, timeout: Int, listener: PreLoginListener?) {
        listener?.onResult(if (token != null) 7000 else CODE_UNAVAILABLE, null)
    }

    @JvmStatic
    fun clearPreLoginCache() {
        // Nothing is cached here: the token is read on each call.
    }

    @JvmStatic
    fun setCustomUIWithConfig(config: JVerifyUIConfig) {
        // No authorisation page is drawn here, so the page's look is not kept.
    }

    @JvmStatic
    fun loginAuth(context: Context, autoFinish: Boolean, listener: VerifyListener, eventListener: AuthPageEventListener?) {
        val current = token
        if (current == null) listener.onResult(CODE_UNAVAILABLE, "one-tap sign-in unavailable", null)
        else listener.onResult(CODE_SUCCESS, current, "CM")
    }
}

class JVerifyUIConfig private constructor() {
    class Builder {
        fun setAuthBGImgPath(path: String) = this
        fun setStatusBarHidden(hidden: Boolean) = this
        fun setStatusBarColorWithNav(with: Boolean) = this
        fun setNavColor(color: Int) = this
        fun setNavHidden(hidden: Boolean) = this
        fun setLogoWidth(width: Int) = this
        fun setLogoHeight(height: Int) = this
        fun setLogoHidden(hidden: Boolean) = this
        fun setLogoOffsetY(offset: Int) = this
        fun setLogoImgPath(path: String) = this
        fun setNumberColor(color: Int) = this
        fun setNumberSize(size: Number) = this
        fun setNumFieldOffsetY(offset: Int) = this
        fun setLogBtnText(text: String) = this
        fun setLogBtnTextColor(color: Int) = this
        fun setLogBtnImgPath(path: String) = this
        fun setLogBtnWidth(width: Int) = this
        fun setLogBtnHeight(height: Int) = this
        fun setLogBtnTextSize(size: Int) = this
        fun setLogBtnOffsetY(offset: Int) = this
        fun setAppPrivacyColor(base: Int, link: Int) = this
        fun setPrivacyTextSize(size: Int) = this
        fun setPrivacyWithBookTitleMark(mark: Boolean) = this
        fun setAppPrivacyOne(name: String, url: String) = this
        fun setAppPrivacyTwo(name: String, url: String) = this
        fun setPrivacyText(start: String, and: String, separator: String, end: String) = this
        fun setUncheckedImgPath(path: String) = this
        fun setCheckedImgPath(path: String) = this
        fun setPrivacyCheckboxSize(size: Int) = this
        fun setPrivacyTextWidth(width: Int) = this
        fun setPrivacyTopOffsetY(offset: Int) = this
        fun setPrivacyTextCenterGravity(center: Boolean) = this
        fun enableHintToast(enable: Boolean, toast: Toast?) = this
        fun setSloganHidden(hidden: Boolean) = this
        fun setPrivacyState(checked: Boolean) = this
        fun setNeedStartAnim(need: Boolean) = this
        fun setNeedCloseAnim(need: Boolean) = this
        fun addCustomView(view: View, finish: Boolean, callback: JVerifyUIClickCallback?) = this
        fun setLoadingView(view: View, animation: Animation) = this
        fun setPrivacyNavColor(color: Int) = this
        fun setPrivacyStatusBarColorWithNav(with: Boolean) = this
        fun build() = JVerifyUIConfig()
    }
}
