/*
 * Reads each datagram arriving on channels registered with the shared selector and routes it by
 * its parsed header: signal packets go to the service's SignalHandle, tunnel data is optionally
 * decrypted and offered to the output queue. The loop runs on its own thread until interrupted.
 * Each pooled buffer is either handed to the queue, whose consumer then owns it, or released back
 * to the pool.
 */
package com.bridaro.flyfish.vpn

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.ConcurrentLinkedQueue
import timber.log.Timber

/**
 * Receive UDP request from tunnel
 */
class UDPInput(private val outputQueue: ConcurrentLinkedQueue<ByteBuffer>,
               private val selector: SelectorHelper,private val vpnService: NxVpnService) : Runnable {

   
    override fun run() {
        try {
            Timber.i("Started")
            while (!Thread.interrupted()) {
                val readyChannels = selector.select()
                // With nothing ready it sleeps briefly instead of spinning on select.
                if (readyChannels == 0) {
                    Thread.sleep(NxVpnConnection.IDLE_INTERVAL_MS)
                    continue
                }
                val keys = selector.selector.selectedKeys()
                val keyIterator = keys.iterator()

                while (keyIterator.hasNext() && !Thread.currentThread().isInterrupted) {
                    val key = keyIterator.next()
                    // Only readable keys are removed from the selected set and handled.
                    if (key.isValid && key.isReadable) {
                        keyIterator.remove()
                        val receiveBuffer = ByteBufferPool.acquire()
                        val inputChannel = key.channel() as DatagramChannel
                        var readBytes =0
                        try {
                            // A read error closes the channel and leaves readBytes at 0, so the
                            // buffer is simply released.
                            readBytes = inputChannel.read(receiveBuffer)
                        }catch (e:IOException){
                            inputChannel.close()
                        }



                        if (readBytes>0){
                            receiveBuffer.flip()
                            val capacity = receiveBuffer.remaining()
                            val data = ByteArray(capacity)
                            // After flip the position is 0, so this copies the whole datagram into
                            // data.
                            receiveBuffer.get(data, receiveBuffer.position(), capacity)
                            val remoteHeader=NxVPN.parseHeader(data)

                            if (remoteHeader!=null){

                                // External value 111 routes the bytes after the header to signal
                                // parsing, whose result code goes to receiveSignal; 222 routes
                                // them as tunnel data.
                                if (remoteHeader.external==111){
                                    val signalData = data.copyOfRange(remoteHeader.length,capacity)
                                    val rst=NxVPN.signParse(signalData)
                                    vpnService.signalHandle?.receiveSignal(rst)

                                }else if (remoteHeader.external==222){
                                    var realData: ByteArray? = data.copyOfRange(remoteHeader.length,capacity)
                                    // Empty payloads, and payloads whose decryption yields null or
                                    // nothing, are dropped.
                                    if (realData!=null&&realData.isNotEmpty()){
                                        if (vpnService.decrypt){
                                            realData = NxVPN.decrypt(realData)
                                        }
                                        if (realData!=null&&realData.isNotEmpty()){
                                            // The payload is written back into the same pooled
                                            // buffer and left unflipped with its position at the
                                            // end; continue skips the release below.
                                            receiveBuffer.clear()
                                            receiveBuffer.put(realData)
                                            outputQueue.offer(receiveBuffer)
                                            continue
                                        }
                                    }
                                }
                            }
                        }
                        // Not handed on: the buffer goes back to the pool.
                        ByteBufferPool.release(receiveBuffer)


                    }
                }

            }
        } catch (e: InterruptedException) {
            Timber.d("Stopping")
        } catch (e: Exception) {
            Timber.e(e)
            // Any other failure ends the loop and asks the service to disconnect with the error
            // message.
            vpnService.sendDisConSignal(e.message)
        }
    }
}
