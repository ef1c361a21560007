/*
 * Drains queued packets on its own thread and sends each to the current server over a
 * DatagramChannel cached per ip. Each buffer is flipped, its bytes optionally encrypted, then
 * rewritten in place as the service header followed by the payload and released to the pool after
 * the write. New channels are registered with the shared selector for reads so replies reach the
 * selector-driven reader. When the loop ends, by interruption or any error, all cached channels
 * are closed.
 */
package com.bridaro.flyfish.vpn

import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.util.concurrent.ConcurrentLinkedQueue
import timber.log.Timber

/**
 * Send UDP request to tunnel
 */
class UDPOutput(private val inputQueue: ConcurrentLinkedQueue<ByteBuffer>,
               private val selector: SelectorHelper, private val vpnService: NxVpnService) : Runnable {
    /**
     * The callback closes whichever channel the cache evicts as its eldest entry.
     */
    private val channelCache: LRUCache<String, DatagramChannel> =
        LRUCache<String, DatagramChannel>(MAX_CACHE_SIZE,
            object : LRUCache.CleanupCallback<String, DatagramChannel> {
                override fun cleanup(eldest: MutableMap.MutableEntry<String, DatagramChannel>?) {
                    closeChannel(eldest?.value)
                }
            })

    override fun run() {
        Timber.i("Started")
        try {
            val currentThread = Thread.currentThread()
            while (true) {
                // An empty queue means a short sleep and then an interruption check; an interrupt
                // also stops the loop before a polled buffer is sent.
                var readBuffer = inputQueue.poll()
                if (readBuffer == null) {
                    Thread.sleep(NxVpnConnection.IDLE_INTERVAL_MS)
                    if (currentThread.isInterrupted) break
                    else continue
                } else if (currentThread.isInterrupted) {
                    break
                }


                var outputChannel = channelCache[vpnService.ip]
                if (outputChannel==null){
                    outputChannel = DatagramChannel.open()
                    vpnService.protect(outputChannel.socket())
                    try {
                        // On connect failure the buffer is released and nothing is cached, so the
                        // next packet tries a fresh channel.
                        outputChannel.connect(InetSocketAddress(vpnService.ip, vpnService.port))
                    } catch (e: Exception) {
                        Timber.e(e, "Connection error: ${vpnService.ip}")
                        closeChannel(outputChannel)
                        ByteBufferPool.release(readBuffer)
                        continue
                    }
                    outputChannel.configureBlocking(false)
                    selector.register(outputChannel,SelectionKey.OP_READ)
                    val ip = vpnService.ip
                    if (ip != null) {
                        channelCache[ip] = outputChannel
                    }
                }

                if (readBuffer!=null){
                    // Producers leave the position at the end of their data; flip turns that into
                    // the readable range.
                    readBuffer.flip()
                    var dataArr = ByteArray(readBuffer.remaining())
                    readBuffer.get(dataArr, readBuffer.position(), dataArr.size)

                    if (vpnService.encrypt){
                        val encryptData = NxVPN.encrypt(dataArr)
                        // A null encryption result drops the packet.
                        if (encryptData==null){
                            ByteBufferPool.release(readBuffer)
                            continue
                        }
                        dataArr = encryptData
                    }

                    // Header plus payload must fit in the pooled buffer's capacity; an overflow
                    // escapes to the outer catch and ends the loop with a disconnect.
                    readBuffer.clear()
                    val headData = vpnService.header
                    readBuffer.put(headData)
                    readBuffer.put(dataArr)
                    readBuffer.flip()


                    try {
                        // A non-blocking write can return without sending, so it repeats until the
                        // buffer is drained.
                        while (readBuffer.hasRemaining()) outputChannel.write(readBuffer)
                    } catch (e: IOException) {
                        Timber.e(e, "write error: ${vpnService.ip}")
                        // A write error drops the channel from the cache and closes it, so the
                        // next packet opens a new one.
                        channelCache.remove(vpnService.ip)
                        closeChannel(outputChannel)
                    } finally {
                        ByteBufferPool.release(readBuffer)
                    }


                }

            }
        } catch (e: InterruptedException) {
            Timber.d("Stopping")
        } catch (e: Exception) {
            Timber.e(e)
            vpnService.sendDisConSignal(e.message)
        } finally {
            // Runs on every exit from the loop, so no cached channel outlives this thread.
            closeAll()
            channelCache.remove(vpnService.ip)
        }
    }

    private fun closeAll() {
        for ((_, value) in channelCache) closeChannel(value)
        channelCache.clear()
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
