/*
 * Recycles direct 32767-byte buffers through a lock-free queue, so threads can acquire and release
 * them without allocating each time. A new buffer is allocated only when the queue is empty.
 */
package com.bridaro.flyfish.vpn

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

object ByteBufferPool {

    private const val BUFFER_SIZE = 32767
    private val pool = ConcurrentLinkedQueue<ByteBuffer?>()

    fun acquire(): ByteBuffer {
        var buffer = pool.poll()
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(BUFFER_SIZE)
        }
        return buffer!!
    }

    fun release(buffer: ByteBuffer?) {
        // clear resets position to 0 and limit to capacity, so the next acquirer starts writing
        // from zero.
        buffer?.clear()
        pool.offer(buffer)
    }

    fun clear() {
        pool.clear()
    }
}
