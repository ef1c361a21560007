/*
 * Runs the device side of the tunnel. start sets up the VPN interface on a coroutine, then loops:
 * it reads outgoing packets from the interface into pooled buffers and queues them for the network
 * side, and it writes buffers taken from the inbound queue back into the interface. Buffers
 * offered to the outbound queue leave this loop's ownership. stop cancels the coroutine, and the
 * interface is closed on every exit. A setup failure, or any failure in the loop other than
 * cancellation, asks the service to disconnect.
 */
package com.bridaro.flyfish.vpn

import android.content.Intent
import android.content.pm.PackageManager
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bridaro.flyfish.R
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class NxVpnConnection(
    private val deviceToNetworkUDPQueue: ConcurrentLinkedQueue<ByteBuffer>,
    private val networkToDeviceQueue: ConcurrentLinkedQueue<ByteBuffer>,
    private val vpnService: NxVpnService) {

    private var job: Job? = null
    /**
     * Turns true only after setupVPN succeeds and turns false in stop. start ignores calls while
     * it is true.
     */
    private var state: Boolean = false

    fun start() {
        if (state) {
            return
        }


        // GlobalScope ties the loop to no lifecycle, so it ends only through cancellation by stop
        // or through an exception.
        job = GlobalScope.launch {
            val vpnInterface = try {
                setupVPN()
            } catch (e: Exception) {
                // No interface (no config, or establish refused): disconnect as a failed loop does.
                Timber.e(e)
                vpnService.sendDisConSignal()
                return@launch
            }
            state = true
            Timber.i( "Started")
            // Both channels wrap the same descriptor. Reads yield packets leaving the device, and
            // writes inject packets into it.
            val vpnInput = FileInputStream(vpnInterface.fileDescriptor).channel
            val vpnOutput = FileOutputStream(vpnInterface.fileDescriptor).channel
            try {

                var bufferToNetwork: ByteBuffer? = null
                // Starting true makes the first pass acquire a buffer. After an empty read, the
                // same buffer is cleared and reused instead of taking another from the pool.
                var dataSent = true
                var dataReceived: Boolean

                while (true) {
                    if (dataSent)
                        bufferToNetwork = ByteBufferPool.acquire()
                    else
                        bufferToNetwork?.clear()

                    val readBytes = vpnInput.read(bufferToNetwork!!)
                    // On a positive read the buffer is queued unflipped: a 60-byte packet leaves
                    // position at 60 and limit at capacity.
                    if (readBytes > 0) {
                        dataSent = true
                        deviceToNetworkUDPQueue.offer(bufferToNetwork)
                    } else {
                        dataSent = false
                    }

                    val bufferFromNetwork = networkToDeviceQueue.poll()
                    if (bufferFromNetwork != null) {
                        // Inbound buffers arrive in write mode. flip sets limit to the data end
                        // and position to 0, and the loop repeats because a channel write may be
                        // partial.
                        bufferFromNetwork.flip()
                        while (bufferFromNetwork.hasRemaining())
                            vpnOutput.write(bufferFromNetwork)
                        dataReceived = true

                    } else {
                        dataReceived = false
                    }

                    // Nothing moved in either direction: wait briefly before polling again
                    if (!dataSent && !dataReceived)
                        delay(IDLE_INTERVAL_MS)
                }
            } catch (e: CancellationException) {
                Timber.i("Stopping")
            } catch (e: Exception) {
                Timber.e(e)
                vpnService.sendDisConSignal()
            } finally {
                // Runs on every exit path, including cancellation and failure.
                closeAll(vpnInterface)
            }
        }
    }

    fun stop() {
        val currentJob = job
        if (currentJob != null && !currentJob.isCancelled) {
            currentJob.cancel()
        }
        // Reset immediately, while the cancelled loop may still be closing the interface.
        state = false
        Timber.d("stop")
    }

    private fun closeAll(vpnInterface: ParcelFileDescriptor) {
        try {
            vpnInterface.close()
        } catch (e: IOException) {
            Timber.e(e, "Unable to close interface")
        }
    }

    /**
     * Configures a builder for the interface.
     */
    private fun setupVPN(): ParcelFileDescriptor {
        val builder = vpnService.Builder()
        builder.addAddress(vpnService.VPN_ADDRESS, 30)

        for (route in NxVpnService.vpnConfig?.routes!!) {
            val ipRoute = route.split("/".toRegex()).toTypedArray()
            if (ipRoute.size == 2) {
                try {
                    builder.addRoute(ipRoute[0], ipRoute[1].toInt())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        try {
            if (null != NxVpnService.vpnConfig?.dns) {
                // The list is comma-separated. An empty entry, such as the one after a trailing
                // comma, is logged but not added.
                val dnsServers = NxVpnService.vpnConfig?.dns!!.split(",")
                for (dnsServer in dnsServers) {
                    if (!TextUtils.isEmpty(dnsServer)) {
                        builder.addDnsServer(dnsServer)
                    }
                    Timber.d("dns:$dnsServer")
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        /**
         * 排除在VPN之外的包：这里设置的是本应用自身的包名
         */
        try {
            builder.addDisallowedApplication(
                vpnService.application.packageName
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // An MTU of 1400 keeps every packet well inside the 32767-byte pool buffers.
        val vpnInterface = builder
            .setSession(vpnService.getString(R.string.app_name))
            .setMtu(1400)
            .establish()

        // Announces the running state to local receivers of BROADCAST_VPN_STATE.
        LocalBroadcastManager.getInstance(vpnService)
            .sendBroadcast(Intent(NxVpnService.BROADCAST_VPN_STATE).putExtra(NxVpnService.BROADCAST_VPN_STATE, NxVpnService.STATUE_RUN))

        // establish returns null when the app is not prepared for VPN, and then this throws; start
        // catches it and disconnects.
        return vpnInterface!!
    }

    companion object {

        /**
         * Converting 1 millisecond to milliseconds is simply 1, so the loop idles for one
         * millisecond.
         */
        val IDLE_INTERVAL_MS = TimeUnit.MILLISECONDS.toMillis(1)

    }
}
