/*
 * Decides where the app starts. If the user has already accepted the privacy agreement, autoLogin
 * runs; otherwise a non-cancelable agreement dialog is shown first. Acceptance is stored in shared
 * preferences, so the dialog keeps appearing until the user agrees. The view model's user LiveData
 * drives navigation: a null user goes to RegisterActivity, any other user to MainActivity, and the
 * splash then finishes.
 */
package com.bridaro.flyfish.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bridaro.flyfish.App
import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.ActivitySplashBinding
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.ui.view.MyClickableSpan
import com.bridaro.flyfish.util.SharedPreferenceUtil
import com.bridaro.flyfish.util.StatusBarUtil
import com.bridaro.flyfish.viewmodel.SplashViewModel
import com.bridaro.flyfish.vpn.NxVpnService
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseActivity::class)
class SplashActivity : Hilt_SplashActivity() {

    companion object {
        /**
         * Preference file name and key that hold the agreement flag.
         */
        val SP_PRIVACY = "sp_privacy"
        val SP_AGREE = "sp_agree"
    }

    private lateinit var viewModel: SplashViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ActivitySplashBinding>(this, R.layout.activity_splash)
        StatusBarUtil.setColorNoTranslucent(this, resources.getColor(R.color.bg))
        init()
    }

    private fun init() {
        viewModel = ViewModelProvider(this).get(SplashViewModel::class.java)
        // The observers are attached before checkLicense can start autoLogin, so the login result
        // reaches onUser.
        viewModel.error().observe(this,{ onError(it) })
        viewModel.user().observe(this, Observer { onUser(it) })
        checkLicense()
    }

    private fun onUser(user: UserInfo?) {
        if (user == null) {
            startActivity(Intent(this, RegisterActivity::class.java))
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }
        // Finishing removes the splash from the back stack, so Back on the next screen does not
        // come back here.
        finish()

    }

    private fun checkLicense() {
        // When the flag was never saved this is null, which is handled like false and shows the
        // agreement.
        val agree = SharedPreferenceUtil.get(SP_PRIVACY, SP_AGREE, this) as Boolean?
        if (agree == true) {
            viewModel.autoLogin()
        } else {
            showAgreement()
        }
    }

    private fun showAgreement() {
        val dialog = AlertDialog.Builder(this).create()
        // With both cancel paths turned off, only the agree or disagree button can close the
        // dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        val view = layoutInflater.inflate(R.layout.dialog_agreement, null)
        val tvTip1 = view.findViewById<TextView>(R.id.tv_tip1)
        val builder = SpannableStringBuilder()
        builder.append(resources.getString(R.string.agreement_tip1))
        // The offsets index into the agreement_tip1 text with an exclusive end, so the two links
        // cover characters 33–38 and 39–44. If the string is shorter than 45 characters, setSpan
        // throws.
        builder.setSpan(
            object : MyClickableSpan() {
                override fun onClick(widget: View) {
                    visit("ACTION_POLICY")
                }
            },
            33,
            39,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            object : MyClickableSpan() {
                override fun onClick(widget: View) {
                    visit("ACTION_PRIVACY")
                }
            },
            39,
            45,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The color spans reuse the link ranges, so the clickable text is drawn in blue.
        builder.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.blue)),
            33,
            39,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.blue)),
            39,
            45,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Without LinkMovementMethod, taps on the ClickableSpans never reach onClick.
        tvTip1.movementMethod = LinkMovementMethod.getInstance()
        tvTip1.text = builder
        view.findViewById<View>(R.id.tv_agree).setOnClickListener {
            dialog.dismiss()
            SharedPreferenceUtil.save(SP_PRIVACY, SP_AGREE, true, this)
            // If the VPN service is already running, MainActivity opens directly without logging
            // in. Otherwise initAfterUserAccept runs before autoLogin, and the login result
            // arrives through onUser.
            if (NxVpnService.isRunning()) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else {
                (App.getContext() as App).initAfterUserAccept()
                viewModel.autoLogin()
            }
        }
        // Refusing saves nothing, so the dialog appears again on the next launch.
        view.findViewById<View>(R.id.tv_disagree).setOnClickListener {
            dialog.dismiss()
            finish()
        }
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(0))
            window.setGravity(Gravity.CENTER)
            // The custom view is set after show() and replaces the content the dialog builds when
            // it is first shown. The transparent background leaves only the inflated layout's own
            // background visible.
            window.setContentView(view)
        }
    }

    private fun visit(action: String) {
        val intent = Intent(this, WebActivity::class.java)
        intent.action = action
        startActivity(intent)
    }

}
