/*
 * Lets one thread register channels on a selector that another thread blocks on. register sets a
 * volatile flag and wakes the selector. While the flag is set, select returns 0 without blocking,
 * so the selecting thread stays out until registration finishes.
 */
package com.bridaro.flyfish.vpn

import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector

class SelectorHelper(val selector: Selector) {
    @Volatile
    private var mark = false

    @Synchronized
    @Throws(ClosedChannelException::class)
    fun register(channel: SelectableChannel, op: Int): SelectionKey {
        mark = true
        selector.wakeup()
        val key = channel.register(selector, op)
        mark = false
        return key
    }

    @Throws(IOException::class)
    fun select(): Int {
        return if (mark) 0
        else selector.select()
    }
}
