package com.talrotra.pos.plugins

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDbTest {
  private val host = Host()

  private fun db(method: String, options: String = "{}") = host.call("VokeLocalDb", method, JSONObject(options)).result!!

  @Test
  fun bootstrapIsCachedPerBranch() {
    db("saveBootstrap", """{"branchId":"b1","data":{"products":[{"id":"p2","name":"Tea"},{"id":"p1","name":"Coffee"}]}}""")
    val items = db("getCatalogProducts", """{"branchId":"b1"}""").getJSONArray("items")
    assertEquals(listOf("p1", "p2"), (0 until items.length()).map { items.getJSONObject(it).getString("id") })
  }
}
