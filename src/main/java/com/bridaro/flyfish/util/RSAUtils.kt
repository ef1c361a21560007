package com.bridaro.flyfish.util

import java.security.KeyPairGenerator
import org.apache.commons.codec.binary.Base64

object RSAUtils {
    /**
     * Generates an RSA key pair; both keys are returned Base64 encoded under "publicKey" and
     * "privateKey".
     */
    fun createKeys(keySize: Int): Map<String, String> {
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(keySize)
        val pair = generator.generateKeyPair()
        return mapOf(
            "publicKey" to Base64.encodeBase64String(pair.public.encoded),
            "privateKey" to Base64.encodeBase64String(pair.private.encoded)
        )
    }
}
