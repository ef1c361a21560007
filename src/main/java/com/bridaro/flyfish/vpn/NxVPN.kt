/*
 * Declares the native functions that NxVPN exposes. The nx-libs library is loaded once, when the
 * object is first used, before any of these functions can run.
 */
package com.bridaro.flyfish.vpn

object NxVPN {

    external fun initEn(algo: String, key: String, salt: String)
    external fun initDe(algo: String, key: String, salt: String)
    external fun parseHeader(buffer: ByteArray): TlvData
    external fun payload(sessionId: Long, drt: Int, customExt: Int): ByteArray
    external fun encrypt(input: ByteArray): ByteArray
    external fun decrypt(input: ByteArray): ByteArray
    external fun release()
    external fun signPayload(sessionId: Long, code: Int): ByteArray
    external fun signParse(buffer: ByteArray): Int

    init {
        System.loadLibrary("nx-libs")
    }
}
