/*
 * Runs a phone sign-in screen with two routes: an SMS code the user types in, or one-tap
 * authentication through the JVerification SDK. onCreate binds the layout, and init connects
 * LoginViewModel's LiveData to UI handlers, starts SDK pre-login, builds the 60-second resend
 * timer and computes adapterSize. onStart attaches the click listeners that validate input and
 * call sendCode, login or loginAuth. Whichever route succeeds, a non-null user from the view model
 * opens MainActivity. adapterSize is a shared vertical offset that keeps the native logo and the
 * SDK auth page elements lower on taller screens.
 */
package com.bridaro.flyfish.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import cn.jiguang.verifysdk.api.AuthPageEventListener
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.VerifyListener

import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.ActivityRegisterBinding
import com.bridaro.flyfish.entity.Region
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.ui.view.MyClickableSpan
import com.bridaro.flyfish.util.StatusBarUtil
import com.bridaro.flyfish.viewmodel.LoginViewModel

import dagger.hilt.android.AndroidEntryPoint

import timber.log.Timber

@AndroidEntryPoint(BaseActivity::class)
class RegisterActivity : Hilt_RegisterActivity() {
    /**
     * REGION is the extra key that onActivityResult reads the chosen Region from, and REGION_CODE
     * is the request code it matches against.
     */
    companion object {
        const val REGION = "REGION"
        const val REGION_CODE = 10
    }

    private lateinit var viewModel: LoginViewModel
    private lateinit var binding: ActivityRegisterBinding
    private var countDownTimer: CountDownTimer? = null
    /**
     * Extra top offset, computed once in adapterScreen and added to both the native logo margin
     * and every Y offset on the SDK auth page; it stays 0 on screens no taller than about 16:9.
     */
    private var adapterSize = 0f

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_register)
        init()
        StatusBarUtil.setColorNoTranslucent(this, resources.getColor(R.color.bg))
    }

    private fun init() {
        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        // LiveData delivers values to these observers only once the activity is at least started,
        // so by then init has finished and countDownTimer is assigned for onCaptcha's non-null
        // use.
        viewModel.error().observe(this) { onError(it) }
        viewModel.progress().observe(this) { showLoading(it) }
        viewModel.user().observe(this) { onUser(it) }
        viewModel.captchaSend().observe(this) { onCaptcha(it) }

        // Pre-login is started early so a later loginAuth call can use it; onDestroy clears the
        // cache it leaves behind.
        JVerificationInterface.preLogin(this, 3000, null)

        //默认不选中
        binding.checked.isSelected = false
        initStatement()

        // Selecting the container on focus lets its background show which input is active; the
        // phone field marks llPhone and the captcha field marks rlCaptcha.
        binding.phone.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            binding.llPhone.isSelected = hasFocus
        }
        binding.captcha.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            binding.rlCaptcha.isSelected = hasFocus
        }

        // A 60 s countdown with 1 s ticks; while it runs, the get-captcha button is replaced by a
        // label, and onFinish swaps them back so a new code can be requested.
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                binding.getCaptcha.visibility = View.INVISIBLE
                binding.tvCountdown.visibility = View.VISIBLE
                val string = resources.getString(R.string.captcha_countdown)
                // Integer division truncates, so 59,999 ms left shows as 59 and the last tick
                // before finish shows 0 or 1.
                val text = String.format(string, millisUntilFinished / 1000)
                binding.tvCountdown.text = text
            }

            override fun onFinish() {
                binding.tvCountdown.visibility = View.INVISIBLE
                binding.getCaptcha.visibility = View.VISIBLE
            }
        }

        adapterScreen()
    }

    private fun adapterScreen(){
        //计算出自适应
        val displayMetrics = resources.displayMetrics
        //屏幕高度
        val displayHeight = displayMetrics.heightPixels
        //屏幕宽度
        val displayWidth = displayMetrics.widthPixels
        //屏幕宽高比
        var rate:Float = displayHeight.toFloat() / displayWidth - 1.78f
        // Worked example: on a 1080x2340 screen, 2340/1080 = 2.167, minus 1.78 gives 0.387, times
        // 375/2 gives about 72.5, so the logo top margin becomes 59 + 72 = 131 dp. On 1080x1920,
        // the ratio 1.778 minus 1.78 is slightly negative, so adapterSize is clamped to 0.
        rate = rate * 375 / 2
        adapterSize = if(rate > 0) rate else 0f
        //Logo宽、高
        val params = LinearLayout.LayoutParams(dp2Pix(this, 90F), dp2Pix(this, 80F))
        //margin
        params.setMargins(0,dp2Pix(this,59F + adapterSize.toInt()),0,0)
        // These params replace any layout params set in the XML for ivLogo, so the 90x80 dp size
        // here is the one that applies.
        binding.ivLogo.layoutParams = params
    }

    private fun onCaptcha(res: Boolean?) {
        res?.run {
            // The timer restarts on both true and false, so the resend button is locked for 60 s
            // either way; only the toast text differs. A null value is ignored.
            countDownTimer!!.start()
            if (this)
                CustomToast.makeText(
                    this@RegisterActivity,
                    getString(R.string.captcha_send),
                    Toast.LENGTH_SHORT
                ).show()
            else
                CustomToast.makeText(
                    this@RegisterActivity,
                    getString(R.string.wait_a_moment),
                    Toast.LENGTH_SHORT
                ).show()
        }
    }

    private fun onUser(userInfo: UserInfo?) {
        // A non-null user means either route signed in; finish removes this screen so back does
        // not return to it.
        if (null != userInfo) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled so its ticks don't touch the binding after the activity is gone.
        countDownTimer?.cancel()
        JVerificationInterface.clearPreLoginCache()
    }

    override fun onStart() {
        super.onStart()

        // This runs on every start, including a return from RegionActivity or WebActivity, so any
        // current session is logged out whenever the screen becomes visible again.
        viewModel.logout()

        //勾选协议
        binding.checked.setOnClickListener {
            // The selected flag of the checked view is the only record of whether the agreement
            // was accepted; it starts false in init.
            binding.checked.isSelected = !binding.checked.isSelected
        }
        //区号选择
        binding.llRegion.setOnClickListener {
            startActivityForResult(Intent(this, RegionActivity::class.java),REGION_CODE)
        }
        binding.switchLogin.setOnClickListener {
            loginAuth()
        }
        //点击获取验证码
        binding.getCaptcha.setOnClickListener {
            when {
                TextUtils.isEmpty(binding.phone.text.toString()) -> {
                    CustomToast.makeText(
                        this,
                        getString(R.string.pls_enter_the_phone_number),
                        Toast.LENGTH_LONG
                    ).show()
                }
                else -> {
                    // substring(1) drops the first character of the region label, for example
                    // "+86" becomes "86", and the phone is appended directly; the label must hold
                    // at least one character or substring throws.
                    val region: String = binding.tvRegion.text.toString().substring(1)
                    viewModel.sendCode(region + binding.phone.text.toString())
                }
            }
        }
        binding.ivLogin.setOnClickListener {
            // Checks run in order (phone, captcha, agreement box) and only the first failure is
            // toasted; login is called only when all three pass.
            when {
                TextUtils.isEmpty(binding.phone.text.toString()) -> {
                    CustomToast.makeText(
                        this,
                        getString(R.string.pls_enter_the_phone_number),
                        Toast.LENGTH_LONG
                    ).show()
                }
                TextUtils.isEmpty(binding.captcha.text.toString()) -> {
                    CustomToast.makeText(
                        this,
                        getString(R.string.pls_enter_the_captcha),
                        Toast.LENGTH_LONG
                    ).show()
                }
                !(binding.checked.isSelected) -> {
                    CustomToast.makeText(
                        this,
                        getString(R.string.uncheck_protocol),
                        Toast.LENGTH_LONG
                    ).show()
                }
                else -> {
                    val region: String = binding.tvRegion.text.toString().substring(1)
                    //去登录
                    viewModel.login(region + binding.phone.text.toString(), binding.captcha.text.toString())
                }
            }
        }
    }

    private fun setUIConfig() {
        JVerificationInterface.setCustomUIWithConfig(portraitBuilder)
    }

    /**
     * A getter, not a stored value, so each access creates new views, a new animation and a new
     * builder, and reads adapterSize at that moment.
     */
    private val portraitBuilder: JVerifyUIConfig
        get() {
            val loadingView = ImageView(applicationContext)
            loadingView.setImageResource(R.drawable.umcsdk_load_dot_white)
            val loadingLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            loadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            loadingView.layoutParams = loadingLayoutParams
            val loadingAnim: Animation =
                AnimationUtils.loadAnimation(applicationContext, R.anim.umcsdk_anim_loading)
            val uiConfig = JVerifyUIConfig.Builder()

            //自定义标题控件
            val appName = TextView(this)
            appName.setText(R.string.app_name)
            appName.setTextColor(resources.getColor(R.color.white))
            appName.textSize = 16f
            val appNameLayoutParam = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            appNameLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL)
            // The title sits at 147.5 dp plus the same adapterSize shift used for the logo,
            // keeping the two aligned on tall screens.
            appNameLayoutParam.setMargins(0,dp2Pix(this,147.5f + this.adapterSize.toInt()),0,0)
            appName.layoutParams = appNameLayoutParam

            //切换登录方式按钮
            val switchLogin = ImageView(this)
            switchLogin.setImageResource(R.drawable.bt_switch_login)
            val switchLoginLayoutParam = RelativeLayout.LayoutParams(dp2Pix(this,295f), dp2Pix(this,48F))
            switchLoginLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL)
            switchLoginLayoutParam.setMargins(0,dp2Pix(this,387f+ adapterSize.toInt()),0,0)
            switchLogin.layoutParams = switchLoginLayoutParam

            // Every vertical offset below (logo 59, number 215, button 315, privacy 469) adds
            // adapterSize.toInt(), so the SDK page moves down by the same amount as the native
            // layout.
            uiConfig.setAuthBGImgPath("login_bg")
                .setStatusBarHidden(false)
                .setStatusBarColorWithNav(true)
                //导航栏
                .setNavColor(resources.getColor(R.color.blue))
                .setNavHidden(true)
                //Logo

                .setLogoWidth(90)
                .setLogoHeight(80)
                .setLogoHidden(false)
                .setLogoOffsetY(59+adapterSize.toInt())

                //number
                .setNumberColor(resources.getColor(R.color.white))
                .setNumberSize(32)
                .setNumFieldOffsetY(215+adapterSize.toInt())

                //按钮


                .setLogBtnText("")
                .setLogoImgPath("icon_login")


                .setLogBtnTextColor(-0xffaf8d)
                .setLogBtnImgPath("login_bt_bg")
                .setLogBtnWidth(295)
                .setLogBtnHeight(48)
                .setLogBtnTextSize(18)
                .setLogBtnOffsetY(315+ adapterSize.toInt())

                //协议
                .setAppPrivacyColor(
                    resources.getColor(R.color.white),
                    resources.getColor(R.color.white)
                )
                .setPrivacyTextSize(12)
                .setPrivacyWithBookTitleMark(true)
                .setAppPrivacyOne(
                    getString(R.string.txt_statement),
                    "https://app.example/policy.html"
                )
                .setAppPrivacyTwo(
                    getString(R.string.txt_statement2),
                    "https://app.example/privacy.html"
                )
                .setPrivacyText(
                    getString(R.string.login_tip1),
                    "和", "、",
                    getString(R.string.login_tip2)
                )
                .setUncheckedImgPath("ic_unselected")
                .setCheckedImgPath("ic_selected")
                .setPrivacyCheckboxSize(30)
                .setPrivacyTextWidth(253)
                .setPrivacyTopOffsetY(469 + adapterSize.toInt())
                .setPrivacyTextCenterGravity(true)
                .enableHintToast(
                    true,
                    CustomToast.makeText(
                        this,
                        getString(R.string.uncheck_protocol),
                        Toast.LENGTH_LONG
                    )
                )

                //官方sloganView
                .setSloganHidden(true)
                .setLogoImgPath("icon_login")
                .setPrivacyState(false)
                //设置背景的动画false
                .setNeedStartAnim(false)
                .setNeedCloseAnim(false)
                .addCustomView(appName, false, null)
                .addCustomView(switchLogin, true, null)
                .setLoadingView(loadingView, loadingAnim)
                .setPrivacyNavColor(resources.getColor(R.color.dark_blue))
                .setPrivacyStatusBarColorWithNav(true)
        // Only the setters chained above are applied; the loading view is passed with the
        // animation loaded earlier.
        return uiConfig.build()
    }

    /**
     * Converts dp to px, rounding to the nearest pixel: at density 2.75, 90 dp gives 247.5 + 0.5 =
     * 248 px. If reading the density throws, the dp value is returned truncated, unscaled.
     */
    private fun dp2Pix(context: Context, dpValue: Float): Int {
        return try {
            val scale = context.resources.displayMetrics.density
            (dpValue * scale + 0.5f).toInt()
        } catch (e: Exception) {
            dpValue.toInt()
        }
    }


    private fun loginAuth() {
        // If the SDK reports that one-tap verification is unavailable, only a toast is shown and
        // the SMS form stays usable.
        if (!JVerificationInterface.checkVerifyEnable(this)) {
            CustomToast.makeText(
                this,
                getString(R.string.login_not_support),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The custom UI must be set before loginAuth so the auth page it opens uses this layout.
        setUIConfig()

        JVerificationInterface.loginAuth(this, true, VerifyListener { code, content, operator -> //返回码 6000 表示成功，其他返回码表示失败

            // on success the content is the login token, so it is not logged
            Timber.d("[$code]message=${if (code == 6000) "***" else content}, operator=$operator")
            // Only code 6000 is acted on; content is then passed to simLogin, whose user result
            // reaches onUser. Every other code is only logged.
            if (code == 6000) {
                viewModel.simLogin(content)
            }
        }, object : AuthPageEventListener() {
            override fun onEvent(cmd: Int, msg: String) {
                Timber.d("[onEvent]. [$cmd]message=$msg")
            }
        })
    }

    private fun initStatement() {
        val strBu = SpannableStringBuilder()
        strBu.append(resources.getString(R.string.login_tip))

        // Span ranges are character indexes into login_tip, end-exclusive: 5 to 11 opens the
        // policy page and 12 to 18 the privacy page. They depend on that string's exact text, and
        // setSpan throws if it is shorter than 18 characters.
        strBu.setSpan(object : MyClickableSpan() {
            override fun onClick(widget: View) {
                visit("ACTION_POLICY")
            }
        }, 5, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        strBu.setSpan(object : MyClickableSpan() {
            override fun onClick(widget: View) {
                visit("ACTION_PRIVACY")
            }
        }, 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        strBu.setSpan(ForegroundColorSpan(resources.getColor(R.color.white)), 5, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        strBu.setSpan(ForegroundColorSpan(resources.getColor(R.color.white)), 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Without LinkMovementMethod, the TextView would not pass touches to the clickable spans.
        binding.tvStatement.movementMethod = LinkMovementMethod.getInstance()
        binding.tvStatement.text = strBu
    }

    /**
     * WebActivity receives only the action string, which tells the two documents apart.
     */
    private fun visit(action: String) {
        val intent = Intent(this, WebActivity::class.java)
        intent.action = action
        startActivity(intent)
    }
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is not checked, so a missing data intent or REGION extra leaves the current
        // region label unchanged; otherwise the label is set to the region's code, which sendCode
        // and login later read.
        if (requestCode == REGION_CODE) {
            (data?.getSerializableExtra(REGION) as Region?)?.run { binding.tvRegion.text = this.code }
        }
    }
}
