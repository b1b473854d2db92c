/*
 * Each test talks to the local database plug-in through a fresh Host, and it checks results
 * through the plug-in's own reads, plus in one test the SQLite file itself. The tests cover
 * per-branch bootstrap caches, offline readiness, searching and paging products, offline login
 * with salted password hashes, and the outbox of sequenced sync events.
 */
package com.talrotra.pos.plugins

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDbTest {
  private val host = Host()

  /**
   * The options are given as JSON text, so each test can write a call's input literally.
   */
  private fun db(method: String, options: String = "{}") = host.call("VokeLocalDb", method, JSONObject(options))

  private fun ids(items: JSONArray) = (0 until items.length()).map { items.getJSONObject(it).getString("id") }

  /**
   * The store code is padded and in lower case, yet later calls use VOKE01 and Voke01, so lookups
   * are expected to trim the code and ignore case. Branch b1 is marked default though it is listed
   * second.
   */
  private val login = """{"storeCode":" voke01 ","userId":"u1","password":"s3cret","loginData":{"user":{"name":"Sara","role":"CASHIER","branches":[{"id":"b0","name":"Old"},{"id":"b1","name":"Main","isDefault":true}]}}}"""

  @Test
  fun saveBootstrapReplacesABranchsRowsSkipsRowsWithoutAnIdAndKeepsBranchesApart() {
    db("saveBootstrap", """{"branchId":"b1","data":{"products":[{"id":"p3","name":"Old"}]}}""")
    db("saveBootstrap", """{"branchId":"b2","data":{"products":[{"id":"p9","name":"Other"}]}}""")
    // There is no branchId option here, so the branch comes from data.branch.id. This save
    // replaces b1's earlier p3, drops the row without an id and leaves b2's p9 alone.
    assertTrue(db("saveBootstrap", """{"data":{"branch":{"id":"b1"},"products":[{"id":"p2","name":"Tea"},{"name":"No id"},{"id":"p1","name":"Coffee"}]}}""").result!!.getBoolean("ok"))
    // The products come back as p1 then p2, though p2 was given first.
    assertEquals(listOf("p1", "p2"), ids(db("getCatalogProducts", """{"branchId":"b1"}""").result!!.getJSONArray("items")))
    assertEquals(listOf("p9"), ids(db("getCatalogProducts", """{"branchId":"b2"}""").result!!.getJSONArray("items")))
  }

  @Test
  fun cachedListsAreReadByBranchAndABlankBranchIsTheDefault() {
    // A branchId of only a space is stored under the branch named default, as the reads below
    // show.
    db("saveBootstrap", """{"branchId":" ","data":{"categories":[{"id":"c1"}],"productOptions":[{"id":"o1","productId":"p1"}],"customers":[{"id":"k1","phone":"1"}],"paymentMethods":[{"id":"cash"},{"id":"card"}]}}""")
    // Payment methods saved as cash then card are expected back as card then cash.
    for ((method, expected) in listOf("getCatalogCategories" to listOf("c1"), "getProductOptions" to listOf("o1"), "getCustomers" to listOf("k1"), "getPaymentMethods" to listOf("card", "cash"))) {
      assertEquals(expected, ids(db(method, """{"branchId":"default"}""").result!!.getJSONArray("items")))
      assertEquals(0, db(method, """{"branchId":"b1"}""").result!!.getJSONArray("items").length())
    }
  }

  @Test
  fun offlineReadinessNeedsProductsAndALoginSession() {
    db("saveBootstrap", """{"branchId":"b1","data":{"products":[{"id":"p1"}],"customers":[{"id":"k1"}]}}""")
    val before = db("getOfflineReadiness", """{"branchId":"b1"}""").result!!
    // Products alone do not make a branch ready, yet the counts already report the cached
    // customers.
    assertFalse(before.getBoolean("ready"))
    assertEquals(1, before.getJSONObject("counts").getInt("customers"))
    db("saveOfflineLoginSession", login)
    assertTrue(db("getOfflineReadiness", """{"branchId":"b1"}""").result!!.getBoolean("ready"))
  }

  @Test
  fun bootstrapSettingsComeFromTheCachedBootstrap() {
    // With no bootstrap saved, cached is false.
    assertFalse(db("getBootstrapSettings", """{"branchId":"b1"}""").result!!.getBoolean("cached"))
    db("saveBootstrap", """{"branchId":"b1","data":{"settings":{"currency":"USD"},"businessSettings":{"currency":"EGP"}}}""")
    val settings = db("getBootstrapSettings", """{"branchId":"b1"}""").result!!
    assertTrue(settings.getBoolean("cached"))
    // When both settings and businessSettings are present, businessSettings is the one returned.
    assertEquals("EGP", settings.getJSONObject("settings").getString("currency"))
  }

  @Test
  fun queryCatalogProductsSearchesFiltersAndPages() {
    db("saveBootstrap", """{"branchId":"b1","data":{"products":[
      {"id":"p1","name":"Latte","categoryId":"hot","deletedAt":null},{"id":"p2","name":"Espresso","sku":"LAT-2","categoryId":"hot"},
      {"id":"p3","name":"Iced","barcode":"999","categoryId":"cold","note":"latte base"},{"id":"p4","name":"Bun","categoryId":"hot"},
      {"id":"p5","name":"Old latte","deletedAt":"2026-01-01"}]}}""")
    // The search text is trimmed and matched without regard to case. p3 is found through its note
    // and p1 through its name, while the deleted p5 is left out even though its name matches.
    val search = db("queryCatalogProducts", """{"branchId":"b1","search":" LATTE "}""").result!!
    assertEquals(listOf("p3", "p1"), ids(search.getJSONArray("items")))
    // Within category hot, lat matches p1 by name and p2 by SKU, which gives a total of 2. With
    // limit 1, page 2 holds only the second of these, p1, so pages count from 1.
    val page = db("queryCatalogProducts", """{"branchId":"b1","search":"lat","categoryId":"hot","limit":1,"page":2}""").result!!
    assertEquals(listOf("p1"), ids(page.getJSONArray("items")))
    assertEquals(2, page.getInt("total"))
    // A limit of 1000 comes back as 300, the largest page the plug-in allows.
    assertEquals(300, db("queryCatalogProducts", """{"branchId":"b1","limit":1000}""").result!!.getInt("limit"))
  }

  @Test
  fun offlineLoginVerifiesTheSavedPassword() {
    // An empty password makes the save fail with INVALID_LOGIN_SESSION.
    assertEquals("INVALID_LOGIN_SESSION", db("saveOfflineLoginSession", """{"storeCode":"VOKE01","userId":"u1","password":""}""").error)
    assertTrue(db("saveOfflineLoginSession", login).result!!.getBoolean("ok"))
    val users = db("getOfflineBranchUsers", """{"storeCode":"Voke01"}""").result!!
    // The branch returned is b1, the one flagged isDefault, not the first one listed.
    assertEquals("b1", users.getJSONObject("branch").getString("id"))
    assertEquals("Sara", users.getJSONArray("users").getJSONObject(0).getString("name"))
    // A wrong password resolves with ok false instead of rejecting the call.
    assertFalse(db("validateOfflineLogin", """{"storeCode":"VOKE01","userId":"u1","password":"wrong"}""").result!!.getBoolean("ok"))
    val ok = db("validateOfflineLogin", """{"storeCode":"VOKE01","userId":"u1","password":"s3cret"}""").result!!
    assertEquals("Sara", ok.getJSONObject("loginData").getJSONObject("user").getString("name"))
  }

  @Test
  fun anOlderSha256HashVerifiesAndIsRewrittenAsPbkdf2() {
    db("saveOfflineLoginSession", login)
    // The plug-in's database is this file in the Activity's files folder, opened here alongside
    // the plug-in.
    val file = File(host.activity.filesDir, "vokepos_android_local.db")
    SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { sql ->
      val salt = sql.rawQuery("SELECT passwordSalt FROM login_sessions", null).use { it.moveToFirst(); it.getString(0) }
      // The older format is the lowercase hex SHA-256 of the salt, a bar, then the password.
      val old = MessageDigest.getInstance("SHA-256").digest("$salt|s3cret".toByteArray()).joinToString("") { "%02x".format(it) }
      sql.execSQL("UPDATE login_sessions SET passwordHash = ?", arrayOf(old))
      assertTrue(db("validateOfflineLogin", """{"storeCode":"VOKE01","userId":"u1","password":"s3cret"}""").result!!.getBoolean("ok"))
      val stored = sql.rawQuery("SELECT passwordHash FROM login_sessions", null).use { it.moveToFirst(); it.getString(0) }
      // A successful login against the older hash rewrites the stored hash in the prefixed PBKDF2
      // form.
      assertTrue(stored.startsWith("pbkdf2_sha256$120000$"))
    }
    // The rewritten hash must also verify, here after the test's own connection is closed.
    assertTrue(db("validateOfflineLogin", """{"storeCode":"VOKE01","userId":"u1","password":"s3cret"}""").result!!.getBoolean("ok"))
  }

  @Test
  fun outboxEventsAreQueuedSequencedAndMarked() {
    // The fragment supplies branchId and deviceFingerprint inside each call's braces.
    val device = """"branchId":"b1","deviceFingerprint":"DEV-1""""
    // An empty outbox starts the sequence at 1.
    assertEquals(1, db("getNextSequence", "{$device}").result!!.getInt("sequence"))
    // An event without an eventId is rejected.
    assertEquals("EVENT_ID_REQUIRED", db("queueOutboxEvent", """{$device,"payload":{}}""").error)
    for (n in 1..3) {
      db("queueOutboxEvent", """{$device,"eventId":"e$n","sequence":$n,"payload":{"n":$n},"payloadHash":"p$n","eventHash":"h$n"}""")
    }
    val next = db("getNextSequence", "{$device}").result!!
    assertEquals(4, next.getInt("sequence"))
    // The next sequence is the highest queued one plus 1, which gives 4 after events 1 to 3.
    // previousHash is the eventHash of the last queued event.
    assertEquals("h3", next.getString("previousHash"))
    db("markOutboxEventSynced", """{"eventId":"e1"}""")
    db("markOutboxEventFailed", """{"eventId":"e2","error":"HTTP 503"}""")
    // e1 is synced and drops out, while the failed e2 stays pending and comes before e3, so with a
    // limit of 1 only e2 is returned, with its payload as an object.
    val pending = db("getPendingOutboxEvents", """{"limit":1}""").result!!.getJSONArray("items")
    assertEquals(listOf("e2"), (0 until pending.length()).map { pending.getJSONObject(it).getString("eventId") })
    assertEquals(2, pending.getJSONObject(0).getJSONObject("payload").getInt("n"))
  }
}
