package com.example.data

/** Minimal crypto boundary for local payloads. */
interface PayloadCryptoEngine {
    val isAvailable: Boolean
    fun encrypt(plaintext: ByteArray): ByteArray?
    fun decrypt(ciphertextPayload: ByteArray): ByteArray?
}
