/*
 * STAND-IN for the device's Android Keystore. This is not part of the app.
 *
 * On a device the platform registers a JCA provider named "AndroidKeyStore" that generates and
 * keeps secret keys in secure hardware. Under Robolectric (and on a plain JVM) that provider does
 * not exist, so the app's encrypted storage reports itself unavailable. This stand-in offers the
 * calls that AndroidKeystoreCryptoEngine makes:
 *  - KeyStore "AndroidKeyStore": load(null), getKey(alias, null) (plus the usual bookkeeping);
 *  - KeyGenerator "AES" initialised with an android.security.keystore.KeyGenParameterSpec
 *    (its keystore alias and key size are read), generateKey() storing the key under that alias.
 * Keys live in memory for the life of the process; encryption itself (AES/GCM) is done by the
 * JDK's own provider with the returned key. Tests and the launcher call
 * [AndroidKeyStoreStandIn.install] before any app code runs.
 */
package com.example.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** The JCA provider registered under the device keystore's name. */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for the device Android Keystore (in-memory keys)") {

    /** Keys by alias, shared by this provider's KeyStore and KeyGenerator. */
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(StandInService(this, "KeyStore", NAME) { StandInKeyStoreSpi(secretKeys) })
        putService(StandInService(this, "KeyGenerator", "AES") { StandInAesKeyGeneratorSpi(secretKeys) })
    }

    /** Builds the SPI directly, so no class is looked up by name through a class loader. */
    private class StandInService(
        provider: Provider,
        type: String,
        algorithm: String,
        private val factory: () -> Any
    ) : Service(provider, type, algorithm, StandInService::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = factory()
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Registers the stand-in once per process; later calls keep the provider (and its keys). */
        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) {
                Security.addProvider(AndroidKeyStoreStandIn())
            }
        }
    }
}

private class StandInKeyStoreSpi(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("The device keystore cannot be exported")
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("Only secret keys are kept")
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Encoded keys cannot be imported")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
        throw UnsupportedOperationException("Certificates are not kept")
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
}

/**
 * Takes a KeyGenParameterSpec as the device does. The spec is read through its public getters by
 * reflection, so a spec class from another (Robolectric sandbox) class loader is read the same way.
 */
private class StandInAesKeyGeneratorSpi(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySize = 0
    private var random: SecureRandom? = null

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("Initialise with a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("Initialise with a KeyGenParameterSpec")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        if (params == null || params.javaClass.name != "android.security.keystore.KeyGenParameterSpec") {
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        }
        val specAlias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        val specSize = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        // -1 means "not set"; the device then picks its AES default of 128 bits.
        val size = if (specSize == -1) 128 else specSize
        if (size != 128 && size != 192 && size != 256) {
            throw InvalidAlgorithmParameterException("Unsupported AES key size: $size")
        }
        alias = specAlias
        keySize = size
        this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val targetAlias = alias ?: throw IllegalStateException("Not initialised")
        val generator = KeyGenerator.getInstance("AES", "SunJCE")
        if (random != null) generator.init(keySize, random) else generator.init(keySize)
        val key = generator.generateKey()
        keys[targetAlias] = key
        return key
    }
}
