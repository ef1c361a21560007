/*
 * Drives the VPN switch on MainActivity's status tab end to end under Robolectric. A test taps the
 * switch, grants the consent request the fragment starts, builds NxVpnService from the service
 * intent the app started, and waits for the fragment to show it connected. The shadowed VPN
 * builder's device channel then gives the other side of the interface, so packets can be written
 * and read. Other tests make the server refuse the user, expire the login or grace period, or
 * destroy the service, and check the state that follows. The last test runs UDPInput alone to see
 * how it handles an interrupt.
 */
package com.bridaro.flyfish

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.bridaro.flyfish.ui.MainActivity
import com.bridaro.flyfish.ui.RegisterActivity
import com.bridaro.flyfish.ui.StatusFragment
import com.bridaro.flyfish.viewmodel.StatusViewModel
import com.bridaro.flyfish.vpn.NxVPN
import com.bridaro.flyfish.vpn.NxVpnService
import com.bridaro.flyfish.vpn.SelectorHelper
import com.bridaro.flyfish.vpn.UDPInput
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import stubs.ShadowVpnBuilder

@RunWith(RobolectricTestRunner::class)
class VpnSwitchTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A timestamp one hour before now, in the same format the server's dates use. It is passed to
     * setCreated in the tests that expect vip_expire or a failed connection check.
     */
    private val longAgo = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - 3_600_000))
    /**
     * Holds any service a test started, so stopService can disconnect and destroy it. A test that
     * destroys the service itself sets this back to null.
     */
    private var service: ServiceController<NxVpnService>? = null

    @Before
    fun setUp() {
        TestHost.start()
        // Robolectric creates no manifest providers: this does WorkManagerInitializer's part for this test's app.
        val config = Configuration.Builder().build()
        // The delegate is set before each test so the app's WorkManager calls reach an instance
        // built on this test's application.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    @After
    fun stopService() {
        // Only a running service is asked to disconnect. apply returns the controller, so destroy
        // runs either way, and nothing runs when no service was started.
        service?.apply { if (NxVpnService.isRunning()) get().sendDisConSignal() }?.destroy()
    }

    /** Opens the status tab of MainActivity for [phone] once its user is loaded. */
    private fun statusTab(phone: String): StatusFragment {
        val main = TestHost.launchLoggedIn(phone, MainActivity::class.java)
        var fragment: StatusFragment? = null
        TestHost.waitUntil {
            // The fragment list is read again on each pass because the fragment may not be
            // attached yet. The tab is ready once its view exists and the view model holds a user.
            fragment = main.supportFragmentManager.fragments.filterIsInstance<StatusFragment>().firstOrNull()
            fragment?.view != null && viewModel(fragment!!).user().value != null
        }
        return fragment!!
    }

    private fun viewModel(fragment: StatusFragment) = ViewModelProvider(fragment).get(StatusViewModel::class.java)

    private fun tap(fragment: StatusFragment) = fragment.requireView().findViewById<View>(R.id.layout_switch).performClick()

    private fun connected(fragment: StatusFragment) =
        fragment.requireView().findViewById<View>(R.id.iv_connected).visibility == View.VISIBLE

    /** The VPN consent request (VpnService.prepare's intent), skipping activities started without a request code. */
    private fun consentRequest(fragment: StatusFragment) =
        generateSequence { shadowOf(fragment.requireActivity()).nextStartedActivityForResult }.firstOrNull { it.requestCode != -1 }

    /** Grants the VPN consent the fragment asks for, then creates the service it starts, as the system would. */
    private fun startedService(fragment: StatusFragment): NxVpnService {
        var consent: ShadowActivity.IntentForResult? = null
        TestHost.waitUntil { consentRequest(fragment)?.also { consent = it } != null }
        // Delivering RESULT_OK for the consent intent is what lets the fragment go on to start the
        // service.
        shadowOf(fragment.requireActivity()).receiveResult(consent!!.intent, Activity.RESULT_OK, null)
        var intent: Intent? = null
        TestHost.waitUntil { shadowOf(app).nextStartedService?.also { intent = it } != null }
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1. The controller is
        // kept in service for cleanup.
        return Robolectric.buildService(NxVpnService::class.java, intent).create().startCommand(0, 1).also { service = it }.get()
    }

    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_content)?.text?.toString()

    @Test
    fun switchConnectsPingsThroughTheTunnelAndDisconnects() {
        val fragment = statusTab("8613800000401")
        tap(fragment)
        val vpn = startedService(fragment)
        TestHost.waitUntil { connected(fragment) }
        // The tunnel server must know the service's session before any traffic is sent.
        assertTrue(TestHost.tunnel.isRegistered(vpn.sessionId))

        assertEquals(app.getString(R.string.tip_connected), fragment.requireView().findViewById<TextView>(R.id.tv_connect_tip).text)

        // 10.20.20.14 pings 192.0.2.1 (ICMP echo request, id 7, seq 1, 4 bytes of data); the tunnel server answers.
        val ping = ByteBuffer.allocate(32).put(0x45).put(0).putShort(32).putInt(0).put(64).put(1).putShort(0)
            .put(byteArrayOf(10, 20, 20, 14)).put(byteArrayOf(192.toByte(), 0, 2, 1))
            .put(8).put(0).putShort(0).putShort(7).putShort(1).put("ping".toByteArray()).array()
        // The device is set to non-blocking so that read returns at once inside waitUntil.
        val device = ShadowVpnBuilder.device!!.apply { configureBlocking(false) }
        device.write(ByteBuffer.wrap(ping))
        val reply = ByteBuffer.allocate(2048)
        // read appends to reply across passes, so the wait ends once 32 bytes have arrived in
        // total.
        TestHost.waitUntil { device.read(reply); reply.position() >= ping.size }
        val r = reply.array()
        assertEquals(ping.size, reply.position())
        // In the reply, the IPv4 source and destination (bytes 12 to 15 and 16 to 19) are swapped,
        // and byte 20, the ICMP type, is 0 for an echo reply. The id, sequence and ping data in
        // bytes 24 to 31 come back unchanged.
        assertArrayEquals(ping.copyOfRange(16, 20) + ping.copyOfRange(12, 16), r.copyOfRange(12, 20))
        assertEquals(0, r[20].toInt())
        assertArrayEquals(ping.copyOfRange(24, 32), r.copyOfRange(24, 32))

        tap(fragment)
        // The second tap disconnects. Both the static running flag and the fragment's connected
        // icon must clear.
        TestHost.waitUntil { !NxVpnService.isRunning() && !connected(fragment) }
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.tv_connect).visibility)
        // The tunnel server may drop the session later than the service stops, so this is waited
        // for separately.
        TestHost.waitUntil { !TestHost.tunnel.isRegistered(vpn.sessionId) }
    }

    @Test
    fun bannedOrLapsedVipIsRefusedWithAToastAndNoService() {
        // Each case pairs a number with a change made on the server after sign-in, and the toast
        // that change should produce.
        val refusals = listOf(
            Triple("8613800000402", { u: String -> TestHost.api.setStatus(u, "Banned") }, R.string.user_banned),
            Triple("8613800000403", { u: String -> TestHost.api.setCreated(u, longAgo) }, R.string.vip_expire),
        )
        for ((phone, refuse, message) in refusals) {
            // storeLogin creates the user first so the change has someone to act on. statusTab
            // then signs in again with the same number.
            TestHost.storeLogin(phone)
            refuse(phone)
            val fragment = statusTab(phone)
            tap(fragment)
            TestHost.waitUntil { toast() == app.getString(message) }
            // A refusal must stop before the consent request and before any service start. These
            // pop-based checks see both as null.
            assertNull(consentRequest(fragment))
            assertNull(shadowOf(app).nextStartedService)
            assertFalse(connected(fragment))
        }
    }

    @Test
    fun loginExpiredAtInitConnectionLogsOut() {
        val fragment = statusTab("8613800000404")
        // The loaded user is the repository's login itself: its secret goes stale.
        viewModel(fragment).user().value!!.secret = "stale"
        // The switch sends the stale secret and the server rejects the login. The app is then
        // expected to open RegisterActivity and remove KEY_USER from SP_LOGIN.
        tap(fragment)
        TestHost.next(fragment.requireActivity(), RegisterActivity::class.java)
        // The stored user is removed asynchronously, so it is polled. Mode 0 is
        // Context.MODE_PRIVATE.
        TestHost.waitUntil { app.getSharedPreferences("SP_LOGIN", 0).getString("KEY_USER", null) == null }
    }

    @Test
    fun checkConnectionNotOkDisconnects() {
        val fragment = statusTab("8613800000405")
        tap(fragment)
        // The grace period lapses between the switch and the service's start.
        TestHost.api.setCreated("8613800000405", longAgo)
        // The service starts, but its own connection check fails, so it stops without the fragment
        // ever showing connected.
        startedService(fragment)
        TestHost.waitUntil { !NxVpnService.isRunning() }
        assertFalse(connected(fragment))
    }

    @Test
    fun serviceRestartedOrDestroyedByTheSystemStopsCleanly() {
        val fragment = statusTab("8613800000406")
        tap(fragment)
        val vpn = startedService(fragment)
        TestHost.waitUntil { connected(fragment) }
        // A sticky service is started again with no intent.
        assertEquals(Service.START_STICKY, (vpn as Service).onStartCommand(null, 0, 2))
        // Destroyed without a disconnect request, as when the VPN is revoked.
        service!!.destroy()
        // Cleared so that stopService does not destroy the same controller a second time.
        service = null
        assertFalse(NxVpnService.isRunning())
        TestHost.waitUntil { !connected(fragment) }
        val device = ShadowVpnBuilder.device!!.apply { configureBlocking(false) }
        // read returns -1 once the service's end of the device channel is closed. This shows that
        // destroy released the interface.
        TestHost.waitUntil { device.read(ByteBuffer.allocate(64)) == -1 }
    }

    @Test
    fun udpInputStopsWhenInterruptedWhileHandingOnPackets() {
        // The service is only constructed, not created. It is passed to UDPInput as its service
        // argument.
        val vpn = Robolectric.buildService(NxVpnService::class.java).get()
        val selector = SelectorHelper(Selector.open())
        val sender = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        repeat(2) {
            val channel = DatagramChannel.open().connect(sender.localAddress).apply { configureBlocking(false) }
            selector.register(channel, SelectionKey.OP_READ)
            // Each of the two channels gets one datagram, so both are readable when UDPInput
            // selects.
            sender.send(ByteBuffer.wrap(NxVPN.payload(1, 15, 222) + "data".toByteArray()), channel.localAddress)
        }
        // The service's shutdownNow interrupts the thread while it hands on the first packet.
        val handedOn = object : ConcurrentLinkedQueue<ByteBuffer>() {
            // offer stores the packet and then interrupts the calling thread, so the interrupt
            // lands right after the first packet is handed on.
            override fun offer(e: ByteBuffer) = super.offer(e).also { Thread.currentThread().interrupt() }
        }
        // join waits at most five seconds, and a thread still running after that fails the next
        // assertion.
        val input = Thread(UDPInput(handedOn, selector, vpn)).apply { start(); join(5_000) }
        assertFalse(input.isAlive)
        // Exactly one packet was handed on, because UDPInput stopped before taking the second
        // readable channel.
        assertEquals(1, handedOn.size)
    }
}
