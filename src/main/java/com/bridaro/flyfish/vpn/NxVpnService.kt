/*
 * Runs a VPN service that builds a tunnel session from the static VpnConfig, moves UDP packets
 * through two concurrent queues on a two-thread pool, and tears everything down through one
 * guarded stop path. onCreate starts a once-a-minute connection check. It then reads the config to
 * pick the server address, the cipher state and the packet header, and builds the selector,
 * connection, I/O workers and signal handler, all of which share this service instance. Disconnect
 * requests, failed checks and startup errors all end in stopVpn, whose isRunning guard lets the
 * teardown run once per start. reconnect fetches a fresh config and asks the signal handler to
 * register again.
 */
package com.bridaro.flyfish.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bridaro.flyfish.entity.VpnConfig
import com.bridaro.flyfish.repository.IBusinessRepository
import dagger.hilt.android.AndroidEntryPoint
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.apache.commons.codec.binary.Base64
import timber.log.Timber

@AndroidEntryPoint(VpnService::class)
class NxVpnService : Hilt_NxVpnService() {

    /**
     * The JvmName renamings stop the property accessors from clashing with the explicit
     * setVpnConfig and isRunning functions, which would otherwise compile to the same JVM
     * signatures.
     */
    companion object {
        @set:JvmName("putVpnConfig")
        var vpnConfig: VpnConfig? = null
        @get:JvmName("running")
        var isRunning = false
        fun setVpnConfig(config: VpnConfig?) { vpnConfig = config }
        fun isRunning() = isRunning
        const val BROADCAST_VPN_REQ = "BROADCAST_VPN_REQ"
        const val BROADCAST_VPN_STATE = "BROADCAST_VPN_STATE"
        /**
         * REQ_DISCONNECT is the int extra, under the key BROADCAST_VPN_REQ, that stopBr acts on;
         * any other value, including a missing extra (0), is ignored.
         */
        const val REQ_DISCONNECT = 2
        /**
         * Sent as an int extra under BROADCAST_VPN_STATE; only STATUE_STOP is sent in this class.
         */
        const val STATUE_RUN = 1
        const val STATUE_STOP = 2
        const val BROADCAST_CONNECT_MSG = "BROADCAST_CONNECT_MSG"
    }

    @Inject
    lateinit var businessRepository: IBusinessRepository

    private var checkJob: Job? = null

    private var executorService: ExecutorService? = null
    /**
     * Each queue is shared between NxVpnConnection and one of the worker tasks; cleanup clears
     * both on stop.
     */
    private val deviceToNetworkUDPQueue = ConcurrentLinkedQueue<ByteBuffer>()
    private val networkToDeviceQueue = ConcurrentLinkedQueue<ByteBuffer>()
    private var nxVpnConnection: NxVpnConnection? = null
    private var selectorHelper: SelectorHelper? = null

    var header: ByteArray? = null
    var encrypt = false
    var decrypt = false
    /**
     * The default is replaced by updateConfig whenever a config is present.
     */
    var sessionId: Long = 292328146161405

    var ip: String? = null
    val port = 443

    /**
     * Used as-is when the config has no dhcp ip.
     */
    var VPN_ADDRESS = "10.20.20.14"
    var signalHandle: SignalHandle? = null


    private val networkChangedReceiver = NetworkChangedReceiver(this)


    override fun onCreate() {
        super.onCreate()
        // Set first so that a startup failure's stopVpn really tears down rather than returning at
        // its guard.
        isRunning = true
        registerReceiver(
            networkChangedReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(stopBr, IntentFilter(BROADCAST_VPN_REQ))
        // WakeUpWorker only logs; the hourly request is removed in onDestroy.
        WorkManager.getInstance(this).enqueue(
            PeriodicWorkRequest.Builder(
                WakeUpWorker::class.java, 60, TimeUnit.MINUTES
            ).build()
        )
        // The first check runs at once, alongside the setup below. A non-true ok or any exception
        // disconnects, and the loop ends only when stopVpn cancels the job.
        checkJob = GlobalScope.launch {
            while (true) {
                try {
                    val info = businessRepository.checkCon()
                    LocalBroadcastManager.getInstance(this@NxVpnService)
                        .sendBroadcast(
                            Intent(BROADCAST_VPN_STATE).putExtra(
                                BROADCAST_CONNECT_MSG, info.msg
                            )
                        )
                    if (info.ok != true) {
                        sendDisConSignal(info.msg)
                    }
                } catch (e: Exception) {
                    sendDisConSignal(e.message)
                }
                delay(60_000)
            }
        }
        try {
            // Keeps the previous address when the config or its dhcp ip is missing.
            VPN_ADDRESS = vpnConfig?.dhcp?.ip ?: VPN_ADDRESS
            updateConfig()
            val selector = Selector.open()
            selectorHelper = SelectorHelper(selector)
            nxVpnConnection =
                NxVpnConnection(deviceToNetworkUDPQueue, networkToDeviceQueue, this)

            // Two worker threads handle the UDP inbound and outbound traffic
            executorService = Executors.newFixedThreadPool(2)
            // selectorHelper was assigned just above, so the !! holds here.
            executorService?.submit(
                UDPInput(
                    networkToDeviceQueue, selectorHelper!!, this
                )
            )
            executorService?.submit(
                UDPOutput(
                    deviceToNetworkUDPQueue, selectorHelper!!, this
                )
            )
            signalHandle = SignalHandle(selectorHelper!!, this)
            Timber.i("Started")

        } catch (e: Exception) {
            Timber.e(e, "Error starting service")
            // stopVpn ends in stopSelf, which leads on to onDestroy.
            stopVpn()
        }
    }

    /**
     * With no config nothing changes and the defaults stay. A null sessionid or a non-numeric one
     * throws, which both callers catch. Both directions use the same decoded key and nonce. The
     * header is built only after sessionId is set.
     */
    private fun updateConfig() {
        vpnConfig?.let {
            updateIp(it)
            encrypt = !TextUtils.isEmpty(it.algorithm)
            decrypt = !TextUtils.isEmpty(it.algorithm)
            val decodeTKey = Base64.decodeBase64(it.tkey).toString(Charsets.UTF_8)
            sessionId = it.sessionid!!.toLong().apply {
                Timber.d("session:$this")
            }
            NxVPN.initEn(it.algorithm, decodeTKey, it.nonce)
            NxVPN.initDe(it.algorithm, decodeTKey, it.nonce)
            header = NxVPN.payload(sessionId, 15, 222)
        }
    }

    /**
     * The ISP code picks the matching pop address, and an unmatched code keeps the current ip. An
     * empty result then falls back to CTN. For example, ISP "CMN" with pop.CMN null gives null
     * first, then pop.CTN.
     */
    internal fun updateIp(data: VpnConfig) {
        ip = if (data.ipinfo != null && TextUtils.equals("CUN", data.ipinfo?.ISP)) {
            data.pop?.CUN
        } else if (data.ipinfo != null && TextUtils.equals("CMN", data.ipinfo?.ISP)) {
            data.pop?.CMN
        } else if (data.ipinfo != null && TextUtils.equals("CTN", data.ipinfo?.ISP)) {
            data.pop?.CTN
        } else {
            ip
        }
        ip = if (TextUtils.isEmpty(ip)) {
            data.pop?.CTN
        } else {
            ip
        }
    }

    private val stopBr = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(BROADCAST_VPN_REQ, 0)) {
                REQ_DISCONNECT -> {
                    sendDisConSignal()
                }
                else -> return
            }
        }
    }

    /**
     * The order matters: the check and the signal stop first, then the workers are interrupted,
     * and only then are the queues cleared and the selector closed. Repeat calls, from onDestroy
     * or sendDisConSignal, return at the guard.
     */
    private fun stopVpn() {
        if (!isRunning) {
            return
        }
        isRunning = false
        checkJob?.let {
            if (!it.isCancelled) {
                it.cancel()
            }
        }
        signalHandle?.cancel()
        nxVpnConnection?.stop()
        executorService?.shutdownNow()
        Timber.d("stopVpn")
        cleanup()
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(BROADCAST_VPN_STATE).putExtra(BROADCAST_VPN_STATE, STATUE_STOP))
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is ignored because all setup happens in onCreate; START_STICKY asks the
        // system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // A destroy that no disconnect request preceded (a revoke, or the system) stops the tunnel too.
        stopVpn()
        Timber.i("Stopped")
        NxVPN.release()
        // cancelAllWork cancels every WorkManager request of the app, not only the wake-up
        // request.
        WorkManager.getInstance(this).cancelAllWork()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopBr)
        unregisterReceiver(networkChangedReceiver)
        super.onDestroy()
    }

    private fun cleanup() {
        deviceToNetworkUDPQueue.clear()
        networkToDeviceQueue.clear()
        ByteBufferPool.clear()
        // The selector is the only resource closed here.
        closeResources(selectorHelper?.selector)

    }

    private fun closeResources(vararg resources: Closeable?) {
        for (resource in resources) {
            try {
                resource?.close()
            } catch (e: IOException) {
                // A failed close is logged and the loop goes on to the remaining resources.
                e.printStackTrace()
            }
        }
    }

    class WakeUpWorker(appContext: Context, workerParams: WorkerParameters) :
        Worker(appContext, workerParams) {
        /**
         * Does no work beyond logging and always reports success.
         */
        override fun doWork(): Result {
            Timber.d("wake up")
            return Result.success()
        }
    }

    /**
     * The Reconnect state is set at once, before the fetch finishes in the background. On success
     * the static config is replaced and the address, ciphers and header are rebuilt before
     * ReqRegister. Any failure disconnects.
     */
    fun reconnect() {
        signalHandle?.setState(SignalType.Reconnect)
        // 重新获取配置并注册连接
        GlobalScope.launch {
            try {
                val config = businessRepository.initCon()
                if (config.ok == true) {
                    vpnConfig = config
                    updateConfig()
                    signalHandle?.setState(SignalType.ReqRegister)
                } else {
                    sendDisConSignal(config.msg)
                    // After a disconnect, passing false here has no effect.
                    postConnectResult(false)
                }
            } catch (e: Exception) {
                sendDisConSignal(e.message)
                postConnectResult(false)
            }
        }
    }

    /**
     * The message is broadcast only when it is non-null. ReqDisconnect is written on an IO
     * coroutine so the caller does not block, and stopVpn runs straight after without waiting for
     * it.
     */
    fun sendDisConSignal(msg: String? = null) {
        if (msg != null)
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent(BROADCAST_VPN_STATE).putExtra(BROADCAST_CONNECT_MSG, msg))
        GlobalScope.launch(Dispatchers.IO) {
            signalHandle?.writeSingle(SignalType.ReqDisconnect)
        }
        stopVpn()
    }

    /**
     * Only true starts the connection; false does nothing.
     */
    fun postConnectResult(result: Boolean) {
        if (result) {
            nxVpnConnection?.start()
        }
    }


}
