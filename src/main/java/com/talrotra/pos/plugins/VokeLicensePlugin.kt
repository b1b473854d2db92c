/*
 * Keeps a device-bound software license for a Capacitor app on Android. License codes are
 * base64url JSON envelopes that carry a payload and an Ed25519 signature: verifyLicenseCode checks
 * the signature over canonical payload text, then validateLicensePayloadForDevice ties the payload
 * to this device's fingerprint and keystore public key. Every plugin method reads or writes one
 * preference store through prefs(), and identity() creates the install id and keystore key on
 * first use, so any call may set up device state. status() does not cache its answer; it rebuilds
 * the license decision on each call from the stored payload, the server status and the
 * offline-lease timestamps.
 */
package com.talrotra.pos.plugins

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@CapacitorPlugin(name = "VokeLicense")
class VokeLicensePlugin : Plugin() {
  /**
   * Alias of the keystore key whose public half feeds the fingerprint; a different alias yields a
   * new key and fingerprint, so stored licenses would no longer match this device.
   */
  private val keyAlias = "vokepos_android_device_key_v1"
  /**
   * Ed25519 public key in PEM SubjectPublicKeyInfo form, read only by verifyLicenseCode, which
   * strips the armor and whitespace before decoding.
   */
  private val licensePublicKey = """
    -----BEGIN PUBLIC KEY-----
    MCowBQYDK2VwAyEAnrAPBXy7RcuaxSuTGb4AKATLGT5qcxfc64ZO9ATkDgg=
    -----END PUBLIC KEY-----
  """.trimIndent()

  @PluginMethod
  fun getDeviceIdentity(call: PluginCall) {
    call.resolve(identity())
  }

  @PluginMethod
  fun getStatus(call: PluginCall) {
    call.resolve(status())
  }

  @PluginMethod
  fun importLicenseCode(call: PluginCall) {
    // orEmpty turns a missing argument into "", so the blank check below rejects it as well.
    val licenseCode = call.getString("licenseCode").orEmpty()
    if (licenseCode.isBlank()) {
      call.reject("LICENSE_CODE_REQUIRED")
      return
    }

    try {
      val payload = verifyLicenseCode(licenseCode)
      // saveLicense also resets lastOnlineAt and serverStatus, so importing a code restarts the
      // offline lease.
      saveLicense(licenseCode, payload, verified = true, verificationError = null)
      call.resolve(JSObject().put("ok", true).put("payload", payload))
    } catch (error: Exception) {
      call.reject(error.message ?: "LICENSE_VERIFY_FAILED")
    }
  }

  @PluginMethod
  fun saveOnlineActivation(call: PluginCall) {
    val licenseCode = call.getString("licenseCode").orEmpty()
    // Optional exact signed text; when present it is used instead of rebuilding the text with
    // stableStringify.
    val canonicalPayload = call.getString("canonicalPayload")
    val serverVerified = call.getBoolean("serverVerified") ?: false
    if (licenseCode.isBlank()) {
      call.reject("LICENSE_CODE_REQUIRED")
      return
    }

    try {
      val payload = verifyLicenseCode(licenseCode, canonicalPayload)
      saveLicense(licenseCode, payload, verified = true, verificationError = null)
      call.resolve(JSObject().put("ok", true).put("payload", payload))
    } catch (error: Exception) {
      // Without the serverVerified flag a local failure is final.
      if (!serverVerified) {
        call.reject(error.message ?: "LICENSE_VERIFY_FAILED")
        return
      }

      // The server already verified the activation, so its payload is trusted when local verification fails.
      try {
        // The device check still runs on this payload before anything is saved; if it throws, the
        // catch below rejects and storage is unchanged.
        val payload = trustedServerPayload(licenseCode, canonicalPayload, call.getObject("payload"))
        validateLicensePayloadForDevice(payload)
        saveLicense(licenseCode, payload, verified = true, verificationError = null)
        call.resolve(
          JSObject()
            .put("ok", true)
            .put("payload", JSObject(payload.toString()))
            .put("verificationMode", "server")
            .put("localVerificationWarning", error.message ?: "LOCAL_SIGNATURE_VERIFY_UNAVAILABLE"),
        )
      } catch (fallbackError: Exception) {
        // Prefers the fallback's message, then the original local error, then a fixed code.
        call.reject(fallbackError.message ?: error.message ?: "LICENSE_VERIFY_FAILED")
      }
    }
  }

  @PluginMethod
  fun markOnline(call: PluginCall) {
    // Moves the start of the offline lease forward and clears any server message, leaving the
    // license data itself untouched.
    prefs().edit()
      .putString("lastOnlineAt", now())
      .putString("lastLicenseCheckAt", now())
      .putString("serverStatus", "active")
      .remove("serverMessage")
      .apply()
    call.resolve(JSObject().put("ok", true))
  }

  @PluginMethod
  fun updateFromServer(call: PluginCall) {
    try {
      // Either the status or the reason field can signal removal; any one match wipes the stored
      // license.
      val removedFromServer = call.getString("status") == "deleted" || call.getString("status") == "not_found" || call.getString("reason") == "LICENSE_DELETED" || call.getString("reason") == "LICENSE_NOT_FOUND"
      if (removedFromServer) {
        // installId and createdAt are not cleared, so the device fingerprint survives a wipe.
        clearSavedLicense()
        call.resolve(JSObject().put("ok", true).put("cleared", true))
        return
      }

      val activation = call.getObject("activation")
      val editor = prefs().edit()
      // An activation without licenseCode leaves the stored license as is; only status, message
      // and check time are written.
      if (activation != null && activation.has("licenseCode")) {
        val licenseCode = activation.optString("licenseCode")
        val canonicalPayload = if (activation.has("canonicalPayload")) activation.optString("canonicalPayload") else null
        // A local verification failure falls back to the sources of trustedServerPayload, with no
        // serverVerified flag involved; the device check below applies to both paths.
        val payload = try {
          verifyLicenseCode(licenseCode, canonicalPayload)
        } catch (_: Exception) {
          trustedServerPayload(licenseCode, canonicalPayload, activation.optJSONObject("payload"))
        }
        // A throw here skips apply, so none of the queued edits are saved and the call rejects.
        validateLicensePayloadForDevice(payload)
        editor.putString("licenseCode", licenseCode)
          .putString("payload", payload.toString())
          .putBoolean("verified", true)
          .remove("verificationError")
      }
      call.getString("status")?.let { editor.putString("serverStatus", it) }
      call.getString("message")?.let { editor.putString("serverMessage", it) }
      // One apply commits license, status, message and check time together.
      editor.putString("lastLicenseCheckAt", now()).apply()
      call.resolve(JSObject().put("ok", true))
    } catch (error: Exception) {
      call.reject(error.message ?: "LICENSE_UPDATE_FAILED")
    }
  }

  private fun status(): JSObject {
    val identity = identity()
    val prefs = prefs()
    val licenseCode = prefs.getString("licenseCode", null)
    val payloadJson = prefs.getString("payload", null)
    if (licenseCode.isNullOrBlank() || payloadJson.isNullOrBlank()) {
      return JSObject()
        .put("licensed", false)
        .put("identity", identity)
        .put("reason", "NO_LICENSE")
    }

    val payload = JSObject(payloadJson)
    var verified = prefs.getBoolean("verified", false)
    var verificationError = prefs.getString("verificationError", null)
    try {
      // No canonical text is stored, so the signed text is rebuilt with stableStringify; on
      // failure the stored verified flag decides, and the error becomes the reason only when that
      // flag is false.
      verifyLicenseCode(licenseCode)
      verified = true
      verificationError = null
    } catch (error: Exception) {
      if (!verified) {
        verificationError = error.message ?: "LICENSE_VERIFY_FAILED"
      }
    }

    val expiresAt = payload.optString("expiresAt", "")
    // isPermanent overrides expiresAt, and a blank expiresAt means no expiry; a non-ISO value
    // makes Instant.parse throw out of status().
    val expired = if (payload.optBoolean("isPermanent", false)) {
      false
    } else {
      expiresAt.isNotBlank() && Instant.parse(expiresAt).isBefore(Instant.now())
    }
    // The lease starts at lastOnlineAt, else savedAt, else now, which gives a full lease.
    val lastOnlineAt = prefs.getString("lastOnlineAt", prefs.getString("savedAt", now()))
    val fallbackOfflineHours = payload.optInt("maxOfflineDays", 7) * 24
    // maxOfflineHours wins over maxOfflineDays; e.g. only maxOfflineDays 3 gives 72 hours, and 0
    // or a negative value becomes 1 hour.
    val maxOfflineHours = payload.optInt("maxOfflineHours", fallbackOfflineHours).coerceAtLeast(1)
    // E.g. lastOnlineAt 2020-01-01T10:00:00Z with 72 hours gives 2020-01-04T10:00:00Z.
    val offlineUntil = Instant.parse(lastOnlineAt).plusSeconds(maxOfflineHours.toLong() * 3600)
    val offlineExpired = offlineUntil.isBefore(Instant.now())
    val serverStatus = prefs.getString("serverStatus", "active")
    // Any status outside the listed values maps to LICENSE_INACTIVE; null only arises if the
    // stored value is null.
    val serverReason = when (serverStatus) {
      "active" -> null
      "expired" -> "LICENSE_EXPIRED"
      "blocked" -> "LICENSE_BLOCKED"
      "revoked" -> "LICENSE_REVOKED"
      null -> null
      else -> "LICENSE_INACTIVE"
    }
    // Only the first failing check is reported: verification, then server status, then expiry,
    // then offline lease.
    val reason = when {
      !verified -> verificationError
      serverReason != null -> serverReason
      expired -> "LICENSE_EXPIRED"
      offlineExpired -> "OFFLINE_LEASE_EXPIRED"
      else -> null
    }
    // The flags are checked as well as reason because an unverified license with no stored error
    // gives a null reason.
    val licensed = verified && !expired && !offlineExpired && reason == null

    return JSObject()
      .put("licensed", licensed)
      .put("identity", identity)
      .put("payload", payload)
      .put("licenseCode", licenseCode)
      .put("verified", verified)
      .put("expired", expired)
      .put("offlineExpired", offlineExpired)
      .put("offlineUntil", offlineUntil.toString())
      .put("maxOfflineHours", maxOfflineHours)
      .put("savedAt", prefs.getString("savedAt", null))
      .put("lastOnlineAt", lastOnlineAt)
      .put("lastLicenseCheckAt", prefs.getString("lastLicenseCheckAt", null))
      .put("serverStatus", serverStatus)
      .put("serverMessage", prefs.getString("serverMessage", null))
      .put("reason", reason)
  }

  /**
   * All fields go in one apply; a null verificationError with putString removes that key.
   */
  private fun saveLicense(licenseCode: String, payload: JSONObject, verified: Boolean, verificationError: String?) {
    prefs().edit()
      .putString("licenseCode", licenseCode)
      .putString("payload", payload.toString())
      .putBoolean("verified", verified)
      .putString("verificationError", verificationError)
      .putString("savedAt", now())
      .putString("lastOnlineAt", now())
      .putString("lastLicenseCheckAt", now())
      .putString("serverStatus", "active")
      .apply()
  }

  private fun clearSavedLicense() {
    prefs().edit()
      .remove("licenseCode")
      .remove("payload")
      .remove("verified")
      .remove("verificationError")
      .remove("savedAt")
      .remove("lastOnlineAt")
      .remove("lastLicenseCheckAt")
      .remove("serverStatus")
      .remove("serverMessage")
      .apply()
  }

  private fun verifyLicenseCode(licenseCode: String, canonicalPayload: String? = null): JSObject {
    // The code decodes to a JSON envelope holding a payload object and a signature string; bad
    // base64 or JSON throws to the caller.
    val envelope = JSONObject(String(base64UrlDecode(licenseCode), StandardCharsets.UTF_8))
    val payload = envelope.optJSONObject("payload") ?: throw IllegalArgumentException("INVALID_LICENSE_CODE")
    // The signature covers the canonical payload text; without one it is rebuilt from the payload.
    val canonicalPayloadJson = if (!canonicalPayload.isNullOrBlank()) canonicalPayload else stableStringify(payload)
    // If the canonical text is not valid JSON, the envelope payload is used for the device check,
    // while the signature is still checked over the canonical text.
    val payloadForDevice = try {
      JSONObject(canonicalPayloadJson)
    } catch (_: Exception) {
      payload
    }
    val signature = envelope.optString("signature", "")
    if (signature.isBlank()) {
      throw IllegalArgumentException("INVALID_LICENSE_SIGNATURE")
    }

    val publicKey = licensePublicKey
      .replace("-----BEGIN PUBLIC KEY-----", "")
      .replace("-----END PUBLIC KEY-----", "")
      .replace("\\s".toRegex(), "")
    val publicKeyBytes = Base64.getMimeDecoder().decode(publicKey)
    // If the runtime lacks an Ed25519 provider, getInstance throws and callers handle it like any
    // other verification failure.
    val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(publicKeyBytes))
    val verifier = Signature.getInstance("Ed25519")
    verifier.initVerify(key)
    verifier.update(canonicalPayloadJson.toByteArray(StandardCharsets.UTF_8))
    if (!verifier.verify(base64UrlDecode(signature))) {
      throw IllegalArgumentException("INVALID_LICENSE_SIGNATURE")
    }

    // Runs only after the signature passes, so a validly signed license for another device fails
    // with LICENSE_DEVICE_MISMATCH.
    validateLicensePayloadForDevice(payloadForDevice)

    return JSObject(payloadForDevice.toString())
  }

  /**
   * Checks no signature; it returns canonical text if given, else a copy of the supplied object,
   * else the envelope payload.
   */
  private fun trustedServerPayload(licenseCode: String, canonicalPayload: String?, payloadObject: JSONObject?): JSONObject {
    if (!canonicalPayload.isNullOrBlank()) {
      return JSONObject(canonicalPayload)
    }
    if (payloadObject != null) {
      return JSONObject(payloadObject.toString())
    }

    val envelope = JSONObject(String(base64UrlDecode(licenseCode), StandardCharsets.UTF_8))
    return envelope.optJSONObject("payload") ?: throw IllegalArgumentException("INVALID_LICENSE_CODE")
  }

  private fun validateLicensePayloadForDevice(payload: JSONObject) {
    val identity = identity()
    val deviceFingerprint = identity.getString("fingerprint")
    // A missing deviceFingerprint reads as "", which never equals the SHA-256 hex fingerprint, so
    // it fails.
    if (payload.optString("deviceFingerprint") != deviceFingerprint) {
      throw IllegalArgumentException("LICENSE_DEVICE_MISMATCH")
    }

    val localPublicKey = identity.optString("publicKey", "")
    val licensePublicKey = payload.optString("devicePublicKey", "")
    // Keys are compared only when both are present, so a payload without devicePublicKey passes on
    // fingerprint alone.
    if (licensePublicKey.isNotBlank() && localPublicKey.isNotBlank() && licensePublicKey != localPublicKey) {
      throw IllegalArgumentException("LICENSE_PUBLIC_KEY_MISMATCH")
    }
  }

  /**
   * Returns the envelope payload as a JSObject, or null when decoding or parsing fails or no
   * payload exists.
   */
  private fun decodeLicensePayloadOrNull(licenseCode: String): JSObject? {
    return try {
      val envelope = JSONObject(String(base64UrlDecode(licenseCode), StandardCharsets.UTF_8))
      val payload = envelope.optJSONObject("payload")
      if (payload == null) null else JSObject(payload.toString())
    } catch (_: Exception) {
      null
    }
  }

  private fun identity(): JSObject {
    val prefs = prefs()
    // Created once and saved with createdAt; it lives in whichever store prefs() returns, so a
    // different store yields a new install id and fingerprint.
    val installId = prefs.getString("installId", null)?.takeIf { it.isNotBlank() }
      ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("installId", it).putString("createdAt", now()).apply()
      }
    val publicKey = devicePublicKeyPem()
    // SHA-256 over the pipe-joined fields, in uppercase hex; a change to build fields, install id
    // or keystore key changes it.
    val fingerprint = sha256(
      listOf(
        "vokepos-android",
        Build.MANUFACTURER,
        Build.MODEL,
        Build.DEVICE,
        installId,
        publicKey,
      ).joinToString("|"),
    ).uppercase()

    return JSObject()
      .put("fingerprint", fingerprint)
      .put("installId", installId)
      .put("publicKey", publicKey)
      .put("deviceName", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim())
      .put("platform", "android")
      .put("arch", Build.SUPPORTED_ABIS.firstOrNull() ?: "android")
      .put("userDataPath", context.filesDir.absolutePath)
      .put("createdAt", prefs.getString("createdAt", null))
  }

  private fun devicePublicKeyPem(): String {
    // AndroidKeyStore must be loaded before containsAlias or getCertificate can be used.
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (!keyStore.containsAlias(keyAlias)) {
      // The RSA pair is generated once per alias; its private key stays in the keystore, and only
      // the public key is read here.
      val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
      val spec = KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
        .build()
      generator.initialize(spec)
      generator.generateKeyPair()
    }

    val certificate = keyStore.getCertificate(keyAlias)
    // 64-character lines joined by \n, wrapped as PEM; this text must match devicePublicKey in a
    // payload character for character.
    val encoded = Base64.getMimeEncoder(64, "\n".toByteArray(StandardCharsets.UTF_8))
      .encodeToString(certificate.publicKey.encoded)
    return "-----BEGIN PUBLIC KEY-----\n$encoded\n-----END PUBLIC KEY-----"
  }

  /**
   * Built on every call; if the encrypted store cannot be created, a separately named plain
   * private file is used, so the two never share data.
   */
  private fun prefs(): SharedPreferences {
    return try {
      val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
      EncryptedSharedPreferences.create(
        context,
        "vokepos_android_license",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
      )
    } catch (_: Exception) {
      context.getSharedPreferences("vokepos_android_license_fallback", Context.MODE_PRIVATE)
    }
  }

  // Decodes base64url text, restoring the standard alphabet and the stripped padding.
  private fun base64UrlDecode(value: String): ByteArray {
    val normalized = value.replace('-', '+').replace('_', '/')
    // E.g. a 22-character input gives (4 - 2) % 4 = 2 padding characters, while a 24-character
    // input gives 0.
    val padding = (4 - normalized.length % 4) % 4
    return Base64.getDecoder().decode(normalized + "=".repeat(padding))
  }

  // Serializes JSON with object keys in sorted order so the text is stable for signing.
  private fun stableStringify(value: Any?): String {
    // Keys are sorted at every nesting level, arrays keep their order, and numbers, booleans and
    // JSONObject.NULL print through toString.
    return when (value) {
      null -> "null"
      is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(prefix = "{", postfix = "}") { key ->
        "${jsonQuote(key)}:${stableStringify(value.opt(key))}"
      }
      is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { index ->
        stableStringify(value.opt(index))
      }
      is String -> jsonQuote(value)
      else -> value.toString()
    }
  }

  private fun jsonQuote(value: String): String {
    // JSONObject.quote escapes "/" as "\/"; undoing it puts slashes in the signed text unescaped.
    return JSONObject.quote(value).replace("\\/", "/")
  }

  private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
    // Two lowercase hex digits per byte, giving 64 characters; identity() uppercases the result.
    return digest.joinToString("") { "%02x".format(it) }
  }

  /**
   * ISO-8601 UTC text, which Instant.parse in status() reads back.
   */
  private fun now() = Instant.now().toString()
}
