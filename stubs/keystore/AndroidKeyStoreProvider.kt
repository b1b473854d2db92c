/*
 * Stand-in for the device's Android keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore and an RSA KeyPairGenerator that takes a
 * KeyGenParameterSpec. Only what VokeLicensePlugin.devicePublicKeyPem calls; the host installs it
 * with Security.addProvider, as the device's system does.
 */
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", 1.0, "In-memory stand-in for the device keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.RSA", Generator::class.java.name)
  }

  private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded

    /**
     * Throws, unlike the device keystore's self-signed certificate, which can be verified;
     * getEncoded gives the bare public key, not an X.509 certificate.
     */
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()

    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()

    override fun toString() = "stand-in certificate for $key"

    override fun getPublicKey(): PublicKey = key
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineContainsAlias(alias: String) = certificates.containsKey(alias)

    override fun engineGetCertificate(alias: String): Certificate? = certificates[alias]

    /**
     * Throws, whereas the device keystore returns the stored private key for the alias.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key = throw UnsupportedOperationException()

    override fun engineGetCertificateChain(alias: String): Array<Certificate> = throw UnsupportedOperationException()

    override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException()

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

    override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(certificates.keys)

    override fun engineSize() = certificates.size

    override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificateAlias(cert: Certificate): String = throw UnsupportedOperationException()

    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
  }

  class Generator : KeyPairGeneratorSpi() {
    private var alias: String? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      alias = (params as KeyGenParameterSpec).keystoreAlias
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KEY_GEN_PARAMETER_SPEC_REQUIRED")

    override fun generateKeyPair(): KeyPair {
      // Ignores the spec's key size, purposes and other settings and always makes a 2048-bit RSA
      // pair; only the public half is kept.
      val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
      certificates[alias ?: throw IllegalStateException("KEY_GEN_PARAMETER_SPEC_REQUIRED")] = PublicKeyCertificate(pair.public)
      return pair
    }
  }

  companion object {
    /** The device's keys live as long as the process. */
    private val certificates = ConcurrentHashMap<String, Certificate>()
  }
}
