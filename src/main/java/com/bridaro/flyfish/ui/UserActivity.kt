/*
 * Shows the signed-in user's account screen, with membership status and links to purchase, help,
 * policy pages and logout. onCreate inflates the data-binding layout, tints the status bar, then
 * wires UserViewModel: observers for error, progress and user are registered before fetch() is
 * called, so onUser renders whatever user data the view model emits. Click listeners are attached
 * in onStart, and each one starts PurchaseActivity, WebActivity or StatusActivity, passing the
 * choice as the Intent action string.
 */
package com.bridaro.flyfish.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.ActivityUserBinding
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.util.StatusBarUtil
import com.bridaro.flyfish.viewmodel.UserViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.text.ParseException

@AndroidEntryPoint(BaseActivity::class)
class UserActivity : Hilt_UserActivity() {

    private lateinit var binding: ActivityUserBinding
    private lateinit var viewModel: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_user)
        StatusBarUtil.setColorNoTranslucent(this, resources.getColor(R.color.bg))
        init()
    }

    private fun init() {
        // The provider is scoped to this activity, so the same view model instance is returned
        // across configuration changes.
        viewModel = ViewModelProvider(this)[UserViewModel::class.java] // 初始化
        viewModel.error().observe(this) {
            onError(it)
        }
        viewModel.progress().observe(this) {
            showLoading(it)
        }
        viewModel.user().observe(this) {
            onUser(it)
        }
        // Observers are registered first so that the fetch result and its progress and error
        // states reach this screen.
        viewModel.fetch()
        binding.viewUser.renew.visibility = View.VISIBLE
    }

    /**
     * Listeners are reassigned on every start, replacing the earlier ones rather than adding more.
     */
    override fun onStart() {
        super.onStart()
        binding.back.setOnClickListener {
            finish()
        }
        binding.purchaseService.setOnClickListener {
            startActivity(Intent(this@UserActivity, PurchaseActivity::class.java))
        }
        binding.viewUser.renew.setOnClickListener {
            startActivity(
                Intent(
                    this@UserActivity,
                    PurchaseActivity::class.java
                )
            )
        }
        binding.usingHelp.setOnClickListener {
            visit("ACTION_HELP")
        }
        binding.privacyPolicy.setOnClickListener {
            visit("ACTION_PRIVACY")
        }
        binding.termsOfService.setOnClickListener {
            visit("ACTION_POLICY")
        }
        binding.logout.setOnClickListener {
            logout()
        }
    }

    private fun onUser(user: UserInfo?) {
        user?.let {
            binding.viewUser.name.text =
                user.user?.replaceRange(user.user!!.length - 8, user.user!!.length - 4, "****")
            try {
                if (user.isVipExpire) {
                    // 过期
                    binding.viewUser.tip.text = getString(R.string.vip_has_expired)
                    binding.viewUser.tip.setTextColor(resources.getColor(R.color.black))
                    binding.viewUser.vip.visibility = View.GONE
                    binding.viewUser.root.background = getDrawable(R.drawable.bg_layout_user_free)
                } else {
                    // 未过期
                    binding.viewUser.vip.visibility = View.VISIBLE
                    binding.viewUser.root.background =
                        getDrawable(R.drawable.bg_layout_user_vip)
                    if (!TextUtils.isEmpty(user.expire)) {
                        // Keeps only the text before the first space, so a date-and-time value
                        // shows as just its date part.
                        val date = user.expire?.split(" ")
                        binding.viewUser.tip.text =
                            getString(R.string.vip_expiration_time, date?.get(0))
                        binding.viewUser.tip.setTextColor(resources.getColor(R.color.mudBrown))
                    }
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Finishing after starting StatusActivity removes this screen from the back stack, so Back
     * cannot return to the account page.
     */
    private fun logout() {
        val intent = Intent(this, StatusActivity::class.java)
        intent.action = "ACTION_LOGOUT"
        startActivity(intent)
        finish()
    }

    /**
     * WebActivity receives the page choice as the Intent action, one of the three ACTION_ strings
     * passed from onStart.
     */
    private fun visit(action: String) {
        val intent = Intent(this, WebActivity::class.java)
        intent.action = action
        startActivity(intent)
    }
}
