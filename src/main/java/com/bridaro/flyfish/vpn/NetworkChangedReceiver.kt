package com.bridaro.flyfish.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import timber.log.Timber

/**
 * Re-registers the tunnel when the network changes and is connected again while the service
 * runs. The sticky broadcast delivered on registration and the VPN's own changes are ignored.
 */
class NetworkChangedReceiver(private val service: NxVpnService) : BroadcastReceiver() {

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        if (isInitialStickyBroadcast || !NxVpnService.isRunning()) return
        if (intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1) == ConnectivityManager.TYPE_VPN) return
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (manager.activeNetworkInfo?.isConnected == true) {
            Timber.i("network changed, reconnect")
            service.reconnect()
        }
    }
}
