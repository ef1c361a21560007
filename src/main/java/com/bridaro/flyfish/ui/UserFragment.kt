/*
 * Shows the signed-in account screen: it masks the account name, shows membership state and opens
 * purchase, help, policy and logout actions. init() wires the UserViewModel's error, progress and
 * user LiveData to the host BaseActivity and to onUser before calling fetch(). onStart() attaches
 * the click listeners, and visit() passes an action string that WebActivity switches on to choose
 * a page.
 */
package com.bridaro.flyfish.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.FragmentUserBinding
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.viewmodel.UserViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.text.ParseException

@AndroidEntryPoint(Fragment::class)
class UserFragment : Hilt_UserFragment() {

    private lateinit var binding: FragmentUserBinding
    private lateinit var viewModel: UserViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_user, container, false)
        binding.lifecycleOwner = this
        init()
        return binding.root
    }

    private fun init() {

        // The ViewModel is scoped to this fragment, so it survives configuration changes but is
        // not shared with the activity.
        viewModel = ViewModelProvider(this)[UserViewModel::class.java]

        // Observers are tied to the view lifecycle and registered before fetch(), so every result
        // reaches the current view; a host that is not a BaseActivity gets no error or loading
        // display.
        viewModel.error().observe(viewLifecycleOwner) {
            (activity as? BaseActivity)?.onError(it)
        }
        viewModel.progress().observe(viewLifecycleOwner) {
            (activity as? BaseActivity)?.showLoading(it)
        }

        viewModel.user().observe(viewLifecycleOwner) {
            onUser(it)
        }

        viewModel.fetch()

        binding.viewUser.renew.visibility = View.VISIBLE
    }

    override fun onStart() {
        super.onStart()

        // Listeners are set again on each onStart, and each call replaces the previous one, so no
        // listeners pile up.
        binding.purchaseService.setOnClickListener {
            startActivity(Intent(context, PurchaseActivity::class.java))
        }
        binding.viewUser.renew.setOnClickListener {
            startActivity(Intent(context, PurchaseActivity::class.java))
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

    /**
     * A null user leaves the views as they are.
     */
    private fun onUser(user: UserInfo?) {
        user?.let {
            // Mask the middle digits of the account name
            binding.viewUser.name.text = user.user?.replaceRange(
                user.user!!.length - 8,
                user.user!!.length - 4,
                "****"
            )
            // Only ParseException is caught here; other exceptions still propagate.
            try {
                if (user.isVipExpire()) {
                    binding.viewUser.tip.text = getString(R.string.vip_has_expired)
                    binding.viewUser.tip.setTextColor(resources.getColor(R.color.black))
                    binding.viewUser.vip.visibility = View.GONE
                    binding.viewUser.root.background =
                        resources.getDrawable(R.drawable.bg_layout_user_free)
                } else {
                    binding.viewUser.vip.visibility = View.VISIBLE
                    binding.viewUser.root.background =
                        resources.getDrawable(R.drawable.bg_layout_user_vip)
                    // An empty or null expiry leaves the tip untouched. Otherwise only the text
                    // before the first space is shown, so a date followed by a time shows just the
                    // date.
                    if (!TextUtils.isEmpty(user.expire)) {
                        val date = user.expire?.split(" ")?.get(0)
                        binding.viewUser.tip.text = getString(R.string.vip_expiration_time, date)
                        binding.viewUser.tip.setTextColor(resources.getColor(R.color.mudBrown))
                    }
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The fragment does not end the session itself; it only sends a local broadcast with action
     * ACTION_LOGOUT.
     */
    private fun logout() {
        LocalBroadcastManager.getInstance(requireContext())
            .sendBroadcast(Intent("ACTION_LOGOUT"))
    }

    /**
     * The action string must equal one of the cases in WebActivity.init(), or that screen loads no
     * page.
     */
    private fun visit(action: String) {
        val intent = Intent(context, WebActivity::class.java)
        intent.action = action
        startActivity(intent)
    }
}
