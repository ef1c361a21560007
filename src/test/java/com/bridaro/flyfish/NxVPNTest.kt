/*
 * Exercises NxVPN's packet helpers and cipher against hand-built bytes and a JCA model of the
 * server side. Headers from payload and signPayload must parse back to their external type and
 * length, and truncated or altered headers give null. Signal bodies must parse back to their code,
 * with 109 for a damaged body. Each direction's cipher must open only what the other direction
 * sealed with the same key.
 */
package com.bridaro.flyfish

import com.bridaro.flyfish.vpn.NxVPN
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the native library (src/main/c/nx-libs.c); run in Robolectric's class loader, as the app loads it. */
@RunWith(RobolectricTestRunner::class)
class NxVPNTest {

    @Test
    fun payloadAndRegistrationHeadersParseBack() {
        val header = NxVPN.payload(0x0102030405060708, 15, 222)
        val tlv = NxVPN.parseHeader(header)
        // The 15 lands in byte 8 and the session id at offset 17, so the reported header length is
        // 17 + 8 = 25.
        assertEquals(listOf(222, 25, 15), listOf(tlv.external, tlv.length, header[8].toInt()))
        assertEquals(0x0102030405060708, ByteBuffer.wrap(header).getLong(17))
        // The registration packet as SignalHandle.writeSingle builds it: no session id in the header.
        val register = ByteBuffer.allocate(41).putLong(1).put(0).putShort(111).putShort(13)
            .putInt(Integer.reverseBytes(34209792)).put("0123456789abcdef".toByteArray()).putLong(2).array()
        // Without a session id the header ends at offset 17.
        NxVPN.parseHeader(register).let { assertEquals(listOf(111, 17), listOf(it.external, it.length)) }
        // Altering byte 12 of a valid header makes it unparseable, and so does a packet cut to 16
        // bytes.
        header[12] = 14
        assertNull(NxVPN.parseHeader(header))
        assertNull(NxVPN.parseHeader(register.copyOf(16)))
    }

    @Test
    fun signalsParseBackAndMalformedOnesAreUnknown() {
        val packet = NxVPN.signPayload(42, 102)
        val tlv = NxVPN.parseHeader(packet)
        assertEquals(listOf(111, 25), listOf(tlv.external, tlv.length))
        val body = packet.copyOfRange(tlv.length, packet.size)
        assertEquals(102, NxVPN.signParse(body))
        // A body cut to 7 bytes, or one with byte 7 changed, reports 109 instead of 102.
        assertEquals(109, NxVPN.signParse(body.copyOf(7)))
        body[7] = (body[7] + 1).toByte()
        assertEquals(109, NxVPN.signParse(body))
    }

    @Test
    fun eachDirectionOpensOnlyTheOtherSidesPackets() {
        NxVPN.initEn("aes-256-gcm", "key", "nonce")
        NxVPN.initDe("aes-256-gcm", "key", "nonce")
        val plain = "ping".toByteArray()
        val sealed = NxVPN.encrypt(plain)
        // Sealed output starts with a big-endian 8-byte counter that each encrypt raises by one;
        // the rest is ciphertext plus tag, opened here with dir 0.
        val counter = ByteBuffer.wrap(sealed).getLong(0)
        assertArrayEquals(plain, crypt(Cipher.DECRYPT_MODE, 0, counter, sealed.copyOfRange(8, sealed.size)))
        assertEquals(counter + 1, ByteBuffer.wrap(NxVPN.encrypt(plain)).getLong(0))
        // The client's own output is refused because decrypt opens only dir 1 packets.
        assertNull(NxVPN.decrypt(sealed))
        val fromServer = ByteBuffer.allocate(8 + plain.size + 16).putLong(7).put(crypt(Cipher.ENCRYPT_MODE, 1, 7, plain)).array()
        assertArrayEquals(plain, NxVPN.decrypt(fromServer))
        NxVPN.initDe("aes-256-gcm", "other key", "nonce")
        assertNull(NxVPN.decrypt(fromServer))
        NxVPN.release()
    }

    /** The server side of the cipher, as TunnelServer seals (dir 1) and opens (dir 0). */
    private fun crypt(mode: Int, dir: Int, counter: Long, data: ByteArray): ByteArray {
        val sha = { text: String -> MessageDigest.getInstance("SHA-256").digest(text.toByteArray()) }
        // IV is the 4-byte dir followed by the 8-byte counter, then XORed with the first 12 bytes
        // of SHA-256 of the nonce text; for example, dir 1 and counter 7 give 00 00 00 01 followed
        // by the counter 7 before the XOR.
        val iv = ByteBuffer.allocate(12).putInt(dir).putLong(counter).array()
        sha("nonce").forEachIndexed { i, b -> if (i < 12) iv[i] = (iv[i].toInt() xor b.toInt()).toByte() }
        return Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(mode, SecretKeySpec(sha("key"), "AES"), GCMParameterSpec(128, iv)) }.doFinal(data)
    }
}
