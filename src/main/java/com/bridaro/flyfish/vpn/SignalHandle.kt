/*
 * Drives the control-signal exchange with the tunnel server: a coroutine ticking once a second
 * sends registration requests until receiveSignal reports success, then keepalives until too many
 * go unanswered. Signals go out through writeSingle over a DatagramChannel cached per server ip,
 * and each new channel is registered with the shared selector so replies are read elsewhere and
 * come back through receiveSignal. The volatile phase and counters are shared between the
 * coroutine and that caller, and setState resets all counters on each phase change.
 */
package com.bridaro.flyfish.vpn

import com.bridaro.flyfish.vpn.SignalType.*
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class SignalHandle(private val selector: SelectorHelper, private val vpnService: NxVpnService) {
    /**
     * The callback closes whichever channel the cache evicts as its eldest entry.
     */
    private val channelCache = LRUCache<String,DatagramChannel>(MAX_CACHE_SIZE,object :LRUCache.CleanupCallback<String,DatagramChannel>{
        override fun cleanup(eldest:MutableMap.MutableEntry<String,DatagramChannel>?) {
            closeChannel(eldest?.value)
        }
    })

    private var signalJob:Job?=null
    @Volatile
    private var state = ReqRegister
    @Volatile
    private var registerCount = 0
    @Volatile
    private var heartCount = 0L
    @Volatile
    private var lastHeartTime = 0L

    init {
        // Retries registration and sends keepalives, ticking once per second
        signalJob = GlobalScope.launch{
            while (true) {
                when (state) {
                    ReqRegister -> {
                        // The post-increment compares the old count, so attempts go out at counts
                        // 0 to 5 and the seventh tick reports failure; later ticks keep taking
                        // this branch until setState resets the counter.
                        if (registerCount++ > 5) {
                            vpnService.postConnectResult(false)
                            vpnService.sendDisConSignal("无法连接服务器")
                        } else {
                            writeSingle(ReqRegister)
                        }
                    }
                    ReqKeepalive -> {
                        // Fifteen unanswered keepalives (counts 0 to 14) lead to a reconnect.
                        if (heartCount > 14) {
                            Timber.i("heartCount > 14 stop")
                            vpnService.reconnect()
                        } else {
                            // While no keepalive is answered, each tick sends again after waiting
                            // heartCount extra seconds, so the gaps between sends grow 1 s, 2 s, 3
                            // s and so on.
                            if (System.currentTimeMillis() - lastHeartTime >= TimeUnit.SECONDS.toMillis(60)) {
                                writeSingle(ReqKeepalive)
                                delay(TimeUnit.SECONDS.toMillis(heartCount++))
                            }
                        }
                    }
                    else -> {}
                }
                delay(TimeUnit.SECONDS.toMillis(1))
            }
        }
    }

    /**
     * Clearing lastHeartTime makes a new keepalive phase send on its first tick.
     */
    fun setState(state: SignalType) {
        this.state = state
        heartCount = 0L
        registerCount = 0
        lastHeartTime = 0L
    }

    /**
     * Stops only the ticking coroutine; the channel cache is left as it is.
     */
    fun cancel(){
         signalJob?.run {
             if (!this.isCancelled){
                 this.cancel()
             }
         }
         Timber.i("stop")
    }

    /**
     * Every exception is logged here rather than thrown, so the ticking loop keeps running.
     */
    fun writeSingle(state: SignalType){
        try{
            Timber.d("write signal: ${state.name}")
            val buffer = ByteBufferPool.acquire()
            buffer.clear()
            if (state.code== ReqRegister.code){
                // Registration packet: random prefix, header fields, session, random suffix
                buffer.putLong(Random.nextLong())
                buffer.put(0.toByte())
                buffer.putShort(111.toShort())
                buffer.putShort(13.toShort())
                // reverseBytes makes this big-endian buffer store the int in little-endian byte
                // order.
                buffer.putInt(Integer.reverseBytes(34209792))
                buffer.put(NxVpnService.vpnConfig?.session?.toByteArray())
                buffer.putLong(Random.nextLong())
                buffer.flip()
            }else{
                buffer.put(NxVPN.signPayload(vpnService.sessionId,state.code))
                buffer.flip()
            }

            var channel = channelCache[vpnService.ip]
            if (channel==null){
                Timber.d("open DatagramChannel:${vpnService.ip}")
                channel = DatagramChannel.open()
                vpnService.protect(channel.socket())
                try {
                    channel.connect(InetSocketAddress(vpnService.ip, vpnService.port))
                } catch (e: Exception) {
                    Timber.e(e, "Connection error:${vpnService.ip}")
                    closeChannel(channel)
                    ByteBufferPool.release(buffer)
                    return
                }
                // Non-blocking and registered for OP_READ so the selector-driven reader picks up
                // replies on this channel.
                channel.configureBlocking(false)
                selector.register(channel,SelectionKey.OP_READ)
                val ip = vpnService.ip
                if (ip != null) {
                    channelCache[ip] = channel
                }
            }


            try {
                // A non-blocking write can return without sending, so it repeats until the buffer
                // is drained.
                while (buffer.hasRemaining()) {
                    channel.write(buffer)
                }
            }catch (e:IOException){
                Timber.e(e,"write error: ${vpnService.ip}")
                // A failed write drops and closes the cached channel so the next signal opens a
                // new one.
                closeChannel(channelCache.remove(vpnService.ip))
            }finally {
                ByteBufferPool.release(buffer)
            }
        }catch (e:Exception){
            Timber.e(e, "write Single error:${state.name}")
        }finally {
            Timber.d("write signal end:${state.name}")
        }



    }

    /**
     * Codes other than the three handled here are ignored.
     */
    fun receiveSignal(type:Int){
        Timber.d("receive signal: $type")
        when(type){
            RegisterSuccess.code ->{
                setState(ReqKeepalive)
                vpnService.postConnectResult(true)
            }

            Reconnect.code -> vpnService.reconnect()

            KeepaliveSuccess.code ->{
                // An answered keepalive clears the miss count and restarts the 60-second wait.
                heartCount = 0L
                lastHeartTime = System.currentTimeMillis()
            }
        }
    }

    private fun closeChannel(channel: DatagramChannel?) {
        try {
            channel?.close()
        } catch (e: IOException) {
            //ignore
        }
    }

    companion object {
        private const val MAX_CACHE_SIZE = 10 //最大缓存Socket数量
    }
}
