/*
 * Each test drives the licence plug-in through a fresh Host and checks its answers, and in one
 * test also the shared-preferences file the plug-in writes. The forged code below is for another
 * device and carries a signature the built-in key cannot verify, so every attempt to store it must
 * fail, and the tests confirm that the status is still NO_LICENSE afterwards.
 */
package com.talrotra.pos.plugins

import android.content.Context
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
  /**
   * Each test instance builds its own Host and Activity, so the licence plug-in starts without
   * stored state.
   */
  private val host = Host()

  private fun license(method: String, options: JSONObject = JSONObject()) = host.call("VokeLicense", method, options)

  /** A licence code for another device, signed with a key that is not the built-in one. */
  private val otherDevicePayload = JSONObject().put("licenseId", "L-1").put("deviceFingerprint", "ANOTHER-DEVICE")
  /**
   * The code is the URL-safe Base64 form, without padding, of a JSON object holding the payload
   * and a signature string.
   */
  private val otherDeviceCode = Base64.getUrlEncoder().withoutPadding().encodeToString(
    JSONObject().put("payload", otherDevicePayload).put("signature", "c2lnbmF0dXJl").toString().toByteArray(),
  )

  @Test
  fun identityIsKeptAcrossCalls() {
    val first = license("getDeviceIdentity").result!!
    val second = license("getDeviceIdentity").result!!
    // The fingerprint must be 64 characters, and the public key must be PEM text with the standard
    // header.
    assertEquals(64, first.getString("fingerprint").length)
    assertTrue(first.getString("publicKey").startsWith("-----BEGIN PUBLIC KEY-----\nMII"))
    // Equal text on both calls shows that the identity is stored and reused, not generated again.
    assertEquals(first.toString(), second.toString())
  }

  @Test
  fun withoutALicenceTheDeviceIsUnlicensed() {
    license("markOnline")
    val status = license("getStatus").result!!
    assertFalse(status.getBoolean("licensed"))
    assertEquals("NO_LICENSE", status.getString("reason"))
  }

  @Test
  fun importLicenseCodeRefusesBlankAndBadlySignedCodes() {
    // A code of only whitespace counts as missing.
    assertEquals("LICENSE_CODE_REQUIRED", license("importLicenseCode", JSONObject().put("licenseCode", " ")).error)
    assertEquals("INVALID_LICENSE_SIGNATURE", license("importLicenseCode", JSONObject().put("licenseCode", otherDeviceCode)).error)
    assertEquals("NO_LICENSE", license("getStatus").result!!.getString("reason"))
  }

  @Test
  fun saveOnlineActivationChecksTheDeviceEvenWhenTheServerVerified() {
    val options = JSONObject().put("licenseCode", otherDeviceCode).put("payload", otherDevicePayload)
    assertEquals("INVALID_LICENSE_SIGNATURE", license("saveOnlineActivation", options).error)
    // serverVerified lets the code past the signature check, yet the payload's device fingerprint
    // still has to match this device. put changes options in place and returns it.
    assertEquals("LICENSE_DEVICE_MISMATCH", license("saveOnlineActivation", options.put("serverVerified", true)).error)
    assertEquals("NO_LICENSE", license("getStatus").result!!.getString("reason"))
  }

  @Test
  fun updateFromServerKeepsTheServerStatusAndADeletedLicenceClearsIt() {
    // This reads the plug-in's preferences file directly, to see which keys each call leaves
    // behind.
    val prefs = host.activity.getSharedPreferences("vokepos_android_license_fallback", Context.MODE_PRIVATE)
    assertTrue(license("updateFromServer", JSONObject().put("status", "blocked").put("message", "Unpaid")).result!!.getBoolean("ok"))
    assertEquals("Unpaid", prefs.getString("serverMessage", null))
    assertTrue(license("markOnline").result!!.getBoolean("ok"))
    assertEquals("active", prefs.getString("serverStatus", null))
    // markOnline sets serverStatus to active and removes the earlier serverMessage.
    assertFalse(prefs.contains("serverMessage"))
    val activation = JSONObject().put("licenseCode", otherDeviceCode).put("payload", otherDevicePayload)
    assertEquals("LICENSE_DEVICE_MISMATCH", license("updateFromServer", JSONObject().put("activation", activation)).error)
    assertTrue(license("updateFromServer", JSONObject().put("status", "deleted")).result!!.getBoolean("cleared"))
    // After a deleted status, only installId and createdAt remain, so every licence and server key
    // is gone.
    assertEquals(setOf("installId", "createdAt"), prefs.all.keys)
  }
}
