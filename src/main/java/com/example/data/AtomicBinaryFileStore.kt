/*
 * Named byte storage for the ciphertext; failures come back as false or null.
 */
package com.example.data

internal interface AtomicBinaryFileStore {
    fun writeAtomically(name: String, encryptedBytes: ByteArray): Boolean
    fun exists(name: String): Boolean
    fun readAll(name: String): ByteArray?
    fun delete(name: String): Boolean
}
