/*
 * Runs the VPN status screen: a switch that starts or stops NxVpnService, plus the app version and
 * the renew and share buttons. State comes from StatusViewModel LiveData observers and from local
 * broadcasts, and all of it ends in updateStatue, which redraws the connect button and records
 * isWaiting. To connect, toggleVpn calls viewModel.initConnect. A non-null VpnConfig from the view
 * model then reaches onConfig, which hands it to NxVpnService and calls startVPN. startVPN checks
 * the stored user and then asks the system for VPN permission. To disconnect, the fragment sends a
 * request broadcast instead of calling the service.
 */
package com.bridaro.flyfish.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.FragmentStatusBinding
import com.bridaro.flyfish.entity.ConfigInfo
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.entity.VpnConfig
import com.bridaro.flyfish.repository.BusinessException
import com.bridaro.flyfish.viewmodel.StatusViewModel
import com.bridaro.flyfish.vpn.NxVpnService

import dagger.hilt.android.AndroidEntryPoint

import java.text.SimpleDateFormat

@AndroidEntryPoint(Fragment::class)
class StatusFragment : Hilt_StatusFragment() {

    private lateinit var binding: FragmentStatusBinding
    private lateinit var viewModel: StatusViewModel
    /**
     * Sent with the permission prompt and checked in onActivityResult; startVPN also passes it
     * itself when no prompt is needed.
     */
    private val VPN_REQUEST_CODE = 0x0F
    private var user: UserInfo? = null
    /**
     * True while a connect or disconnect is shown as pending; toggleVpn ignores taps then, and
     * onResume redraws from it.
     */
    private var isWaiting: Boolean = false
    /**
     * Parses user.created in startVPN; a string in any other pattern throws, and the account is
     * then treated as older than 30 minutes.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_status, container, false)
        binding.lifecycleOwner = this
        init()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // These receivers are registered in init during onCreateView, so they are removed with the view.
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(vpnStateReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(logoutReceiver)
    }

    /**
     * Only a granted result for this request code starts the service; a refused prompt changes
     * nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            context?.startService(Intent(context, NxVpnService::class.java))
        }
    }

    private fun init() {
        viewModel = ViewModelProvider(this).get(StatusViewModel::class.java)
        // Observers use viewLifecycleOwner, so they stop with the view, just as the receivers are
        // removed in onDestroyView.
        viewModel.error().observe(viewLifecycleOwner) { onStatueError(it) }
        viewModel.progress().observe(viewLifecycleOwner) {
            (activity as BaseActivity?)?.showLoading(it)
        }
        viewModel.user().observe(viewLifecycleOwner) { onUser(it) }
        viewModel.vpnConfig().observe(viewLifecycleOwner) { onConfig(it) }
        // Both config streams go to onConfig; Kotlin picks the overload by type, ConfigInfo or
        // VpnConfig.
        viewModel.isConnecting().observe(viewLifecycleOwner) { updateStatue(it) }
        viewModel.config().observe(viewLifecycleOwner) { onConfig(it) }
        binding.setOnSwitch {
            toggleVpn()
        }
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(vpnStateReceiver, IntentFilter(NxVpnService.BROADCAST_VPN_STATE))
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(logoutReceiver, IntentFilter("ACTION_LOGOUT"))
        // If the context or activity is missing, name stays null and the version shown is empty.
        val name = context?.packageName?.let { packageName ->
            activity?.packageManager?.getPackageInfo(packageName, 0)?.versionName
        }
        binding.version = name
        viewModel.fetchConfig()
        binding.renew.setOnClickListener {
            startActivity(Intent(context, PurchaseActivity::class.java))
        }
    }

    private fun onStatueError(e: Throwable) {
        updateStatue(false)
        (activity as BaseActivity?)?.onError(e)
        // Code 10010 also logs out and opens registration; finishing the activity keeps Back from
        // returning to this screen.
        if (e is BusinessException && e.errorCode == 10010) {
            viewModel.logout()
            startActivity(Intent(context, RegisterActivity::class.java))
            activity?.finish()
        }
    }

    /**
     * The share button gets a listener only when showad is set; the extra it passes is showinvite.
     */
    private fun onConfig(info: ConfigInfo) {
        if (info.showad != null) {
            val intent = Intent(context, InviteActivity::class.java)
            intent.putExtra(KEY_SHOW, info.showinvite)
            binding.share.setOnClickListener {
                startActivity(intent)
            }
        }
    }

    /**
     * A null config stops the VPN. Otherwise the config is stored on the service before startVPN,
     * so the service can use it once it starts.
     */
    private fun onConfig(vpnConfig: VpnConfig?) {
        if (vpnConfig == null) {
            stopVpn()
        } else {
            NxVpnService.setVpnConfig(vpnConfig)
            startVPN()
        }
    }

    /**
     * A null user opens the splash screen but does not clear this.user, so startVPN keeps checking
     * the last known user.
     */
    private fun onUser(user: UserInfo?) {
        if (user == null) {
            startActivity(Intent(context, SplashActivity::class.java))
        }
        if (user != null) {
            this.user = user
        }
    }

    private val vpnStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as 0 and matches neither case. Both states end the pending
            // display, and updateStatue then reads isRunning to choose the connected look.
            when (intent.getIntExtra(NxVpnService.BROADCAST_VPN_STATE, 0)) {
                NxVpnService.STATUE_RUN -> {
                    updateStatue(false)
                }
                NxVpnService.STATUE_STOP -> {
                    updateStatue(false)
                }
            }
        }
    }

    private val logoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.i("logout", "logout")
            // The VPN is stopped before logout, then registration replaces this activity.
            stopVpn()
            viewModel.logout()
            startActivity(Intent(context, RegisterActivity::class.java))
            activity?.finish()
        }
    }

    private fun stopVpn() {
        // Passing true sets isWaiting, so the switch ignores taps until a state broadcast calls
        // updateStatue(false). The service is running here, so the spinner branch is skipped.
        updateStatue(true)
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
            Intent(NxVpnService.BROADCAST_VPN_REQ)
                .putExtra(NxVpnService.BROADCAST_VPN_REQ, NxVpnService.REQ_DISCONNECT)
        )
    }

    private fun startVPN() {
        // Without a stored user nothing starts and no message is shown.
        if (user == null)
            return
        // Accounts created less than 30 minutes ago may connect even with an expired VIP
        val isOld = try {
            val now = System.currentTimeMillis()
            // Example: created 10 minutes ago gives 600000 ms, which is below 1800000, so isOld is
            // true.
            val time = format.parse(user!!.created).time
            (now - time) < (1000 * 60 * 30)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        // The status check comes before the expiry check, so a banned account gets the ban message
        // even if its VIP has also expired.
        if (user!!.status != "Normal") {
            CustomToast.makeText(context, getString(R.string.user_banned), Toast.LENGTH_LONG).show()
            updateStatue(false)
            return
        }
        if (user!!.isVipExpire && !isOld) {
            CustomToast.makeText(context, getString(R.string.vip_expire), Toast.LENGTH_LONG).show()
            updateStatue(false)
            return
        }
        // prepare returns a consent intent when the user must approve. null means permission is
        // already held, so the result handler is called directly with RESULT_OK.
        val intent = VpnService.prepare(context)
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST_CODE)
        } else {
            onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null)
        }
    }

    private fun updateStatue(connecting: Boolean) {
        // The spinner shows only for a pending connect; a pending disconnect falls to the else
        // branch.
        if (connecting && !NxVpnService.isRunning()) {
            binding.ivAnim.visibility = View.VISIBLE
            binding.ivAnim.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.rotate_anim)
            )
            binding.tvConnect.visibility = View.INVISIBLE
            binding.ivInner.visibility = View.INVISIBLE
            binding.ivInnerConnecting.visibility = View.VISIBLE
            binding.tvConnectTip.visibility = View.VISIBLE
            binding.tvConnectTip.text = getText(R.string.tip_connecting)
        } else {
            binding.ivAnim.clearAnimation()
            binding.ivAnim.visibility = View.INVISIBLE
            binding.tvConnect.visibility = View.VISIBLE
            binding.ivInner.visibility = View.VISIBLE
            binding.ivInnerConnecting.visibility = View.INVISIBLE
            binding.ivConnectedTip.visibility = View.GONE
            binding.tvConnectTip.visibility = View.GONE
        }
        // This check runs after either branch and overrides the tip with the connected text
        // whenever the service reports running.
        if (NxVpnService.isRunning()) {
            binding.ivConnected.visibility = View.VISIBLE
            binding.ivConnectedTip.visibility = View.VISIBLE
            binding.tvConnectTip.visibility = View.VISIBLE
            binding.tvConnectTip.text = getText(R.string.tip_connected)
        } else {
            binding.ivConnected.visibility = View.INVISIBLE
        }
        isWaiting = connecting
    }

    private fun toggleVpn() {
        // Stops repeated taps from sending a second connect or disconnect while one is pending.
        if (isWaiting)
            return

        if (!NxVpnService.isRunning()) {
            updateStatue(true)
            viewModel.initConnect()
        } else {
            stopVpn()
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws from the stored flag so the indicators match NxVpnService.isRunning after
        // returning to the screen.
        updateStatue(isWaiting)
        viewModel.refreshInfo()
    }
}
