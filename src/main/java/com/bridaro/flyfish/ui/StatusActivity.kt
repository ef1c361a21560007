/*
 * Shows the VPN status screen, turning StatusViewModel's LiveData (errors, progress, user, VPN
 * config and app config) into the connect button's look and the starting or stopping of
 * NxVpnService. A tap runs toggleVpn, which calls viewModel.initConnect; a VpnConfig then reaches
 * onConfig, and startVPN checks the user's status and VIP expiry, asks for system VPN consent, and
 * onActivityResult starts the service. Stopping is sent as a local broadcast request, and state
 * broadcasts from the service come back through vpnStateReceiver. The isWaiting flag is written
 * only by updateStatue and blocks repeat taps while a connect or disconnect is in progress.
 */
package com.bridaro.flyfish.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.ActivityStatusBinding
import com.bridaro.flyfish.entity.ConfigInfo
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.entity.VpnConfig
import com.bridaro.flyfish.repository.BusinessException
import com.bridaro.flyfish.util.StatusBarUtil
import com.bridaro.flyfish.viewmodel.StatusViewModel
import com.bridaro.flyfish.vpn.NxVpnService
import dagger.hilt.android.AndroidEntryPoint
import java.text.ParseException

@AndroidEntryPoint(BaseActivity::class)
class StatusActivity : Hilt_StatusActivity() {
    private lateinit var viewModel: StatusViewModel
    /**
     * True after updateStatue(true) until a later updateStatue(false); toggleVpn ignores taps
     * while it is set, and onResume redraws from it.
     */
    private var isWaiting = false
    /**
     * Last non-null user seen by onUser; startVPN does nothing while this is still null.
     */
    private var user: UserInfo? = null
    private lateinit var binding:ActivityStatusBinding
    /**
     * Pairs the system VPN consent dialog with its result in onActivityResult.
     */
    private val VPN_REQUEST_CODE = 0x0F
    /**
     * Both known service states end the waiting state; a value matching neither constant is
     * ignored.
     */
    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getIntExtra(NxVpnService.BROADCAST_VPN_STATE, 0)
            when (state) {
                NxVpnService.STATUE_RUN -> updateStatue(false)
                NxVpnService.STATUE_STOP -> updateStatue(false)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding=DataBindingUtil.setContentView(this, R.layout.activity_status)
        binding.lifecycleOwner=this
        StatusBarUtil.setColorNoTranslucent(this, this.resources.getColor(R.color.bg))
        // init must run before handleIntent, because handleIntent may use viewModel, which init
        // assigns.
        init()
        handleIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made in init, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStateReceiver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a granted consent starts the service; any other result starts nothing.
        if (requestCode == VPN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val intent = Intent(this, NxVpnService::class.java)
            // By this point onConfig has already passed the VpnConfig to
            // NxVpnService.setVpnConfig.
            startService(intent)
        }
    }

    private fun init() {
        viewModel = ViewModelProvider(this).get(StatusViewModel::class.java)
        viewModel.error().observe(this) {
            onStatueError(it)
        }
        viewModel.progress().observe(this, this::showLoading)
        viewModel.user().observe(this, this::onUser)
        viewModel.vpnConfig().observe(this, this::onConfig)
        viewModel.isConnecting().observe(this, this::updateStatue)
        // Both config streams use the name onConfig; Kotlin picks the overload from the LiveData's
        // element type.
        viewModel.config().observe(this, this::onConfig)
        binding.setOnSwitch(View.OnClickListener {
            toggleVpn()
        })
        binding.user.setOnClickListener {
            startActivity(Intent(this, UserActivity::class.java))
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(vpnStateReceiver, IntentFilter(NxVpnService.BROADCAST_VPN_STATE))
        binding.setVersion(packageManager.getPackageInfo(packageName,0).versionName)
        // The config result arrives through the config() observer above.
        viewModel.fetchConfig()
    }

    private fun onStatueError(it: Throwable) {
        updateStatue(false)
        onError(it)
        if (it is BusinessException){
            it.errorCode?.let {
                code->
                if (code==10010){
                    viewModel.logout()
                    startActivity(
                        Intent(this,
                            RegisterActivity::class.java)
                    )
                    finish()
                }
            }
        }
    }

    private fun onConfig(info: ConfigInfo) {
        // The share button gets a listener only when showad is non-null, and InviteActivity
        // receives showinvite under KEY_SHOW.
        info.showad?.let {
           val intent= Intent(this,InviteActivity::class.java)
            intent.putExtra(KEY_SHOW,info.showinvite)
            binding.share.setOnClickListener {
                startActivity(intent)
            }
        }
    }

    private fun onConfig(vpnConfig: VpnConfig?) {
        // A null config stops the VPN; a non-null one is handed to the service before connecting.
        if (vpnConfig == null) {
            stopVpn()
        } else {
            NxVpnService.setVpnConfig(vpnConfig)
            startVPN()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes handleIntent read this new intent instead of the one that created the
        // activity.
        setIntent(intent)
        handleIntent()
    }

    private fun handleIntent() {
        // The ACTION_LOGOUT action stops the VPN, clears the login and returns to registration.
        if (TextUtils.equals(intent.action, "ACTION_LOGOUT")) {
            stopVpn()
            viewModel.logout()
            startActivity(
                Intent(this,
                    RegisterActivity::class.java)
            )
            finish()
        }
    }

    private fun onUser(user: UserInfo?) {
        if (user == null) {
            startActivity(Intent(this,
                SplashActivity::class.java))
        }
        if (user != null) {
            this.user = user
            // Hidden first so that, if isVipExpire throws ParseException, the badge stays hidden
            // and the icon is unchanged.
            binding.statusVip.visibility = View.GONE
            try {
                    if (user.isVipExpire()){
                        binding.statusVip.visibility = View.VISIBLE
                        binding.user.setImageResource(R.drawable.ic_user)
                    }else{
                        binding.statusVip.visibility = View.GONE
                        binding.user.setImageResource(R.drawable.ic_user_vip)
                    }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
    }

    private fun stopVpn() {
        // If the service is running, updateStatue(true) takes its non-spinner branch but still
        // sets isWaiting, so taps stay blocked until a state broadcast or an error calls
        // updateStatue(false).
        updateStatue(true)
        val vpnReq = Intent(NxVpnService.BROADCAST_VPN_REQ).putExtra(NxVpnService.BROADCAST_VPN_REQ, NxVpnService.REQ_DISCONNECT)
        LocalBroadcastManager.getInstance(this).sendBroadcast(vpnReq)
    }

    private fun startVPN() {
        user?.let {
            // A status other than exactly "Normal", or an expired VIP, shows a toast and clears
            // the waiting state without connecting.
            if(!it.status.equals("Normal")){
                CustomToast.makeText(this, getString(R.string.user_banned),Toast.LENGTH_LONG).show()
                updateStatue(false)
                return
            }
            if (it.isVipExpire()){
                CustomToast.makeText(this, getString(R.string.vip_expire),Toast.LENGTH_LONG).show()
                updateStatue(false)
                return
            }
            // prepare returns null when consent is already granted, so a RESULT_OK is fed to
            // onActivityResult to follow the same start path.
            val intent = VpnService.prepare(this)
            if (intent != null) {
                startActivityForResult(intent, VPN_REQUEST_CODE)
            } else {
                onActivityResult( VPN_REQUEST_CODE, Activity.RESULT_OK, null)
            }
        }
    }

    private fun updateStatue(waiting: Boolean) {
        // The spinner shows only when waiting and the service is not running; for example,
        // updateStatue(true) while running takes the else branch.
        if (waiting && !NxVpnService.isRunning()) {
            binding.ivAnim.visibility = View.VISIBLE
            val operatingAnim =
                AnimationUtils.loadAnimation(this,
                    R.anim.rotate_anim)
            binding.ivAnim.startAnimation(operatingAnim)
            binding.ivInner.visibility=View.INVISIBLE
            binding.ivInnerConnecting.visibility=View.VISIBLE
            binding.tvConnectTip.visibility=View.VISIBLE
            binding.tvConnectTip.text=getText(R.string.tip_connecting)
        } else {
            binding.ivAnim.clearAnimation()
            binding.ivAnim.visibility = View.INVISIBLE
            binding.ivInner.visibility=View.VISIBLE
            binding.ivInnerConnecting.visibility=View.INVISIBLE
            binding.ivConnectedTip.visibility=View.GONE
            binding.tvConnectTip.visibility=View.GONE
        }
        // This runs after the first block, so while the service runs it overrides that block's
        // hiding of ivConnectedTip and tvConnectTip.
        if (NxVpnService.isRunning()) {
            binding.ivConnected.visibility=View.VISIBLE
            binding.ivConnectedTip.visibility=View.VISIBLE
            binding.tvConnectTip.visibility=View.VISIBLE
            binding.tvConnectTip.text=getText(R.string.tip_connected)
        } else {
            binding.ivConnected.visibility=View.INVISIBLE
        }
        isWaiting = waiting
    }

    private fun toggleVpn() {
        if (isWaiting) {
            return
        }
        if (!NxVpnService.isRunning()) {
            updateStatue(true)
            // The connection continues only when the view model posts a VpnConfig to onConfig.
            viewModel.initConnect()
        } else {
            stopVpn()
        }

    }

    override fun onResume() {
        super.onResume()
        // Redraws from isWaiting and the service's current state, which may have changed while the
        // screen was paused.
        updateStatue(isWaiting)
        viewModel.refreshInfo()
    }

    // Go to the home screen instead of closing the activity
    override fun onBackPressed() {
        val home =Intent(Intent.ACTION_MAIN)
        home.flags=Intent.FLAG_ACTIVITY_NEW_TASK
        home.addCategory(Intent.CATEGORY_HOME)
        startActivity(home)
    }
}
