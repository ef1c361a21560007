package com.bridaro.flyfish.vpn

/**
 * A packet header read by NxVPN.parseHeader: the external type (111 signal, 222 tunnel payload)
 * and the header length in bytes.
 */
class TlvData(val external: Int, val length: Int)
