package com.talrotra.pos.plugins

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import printer.LanPrinter

/**
 * The start: runs each call of a JSON input file (-Dcalls=..., default example/calls.json) through
 * the host, with the LAN printer stand-in on 127.0.0.1 (-Dprinter.port, default 9100) saving its
 * jobs under -Dprinter.jobs (default target/printer-jobs). Prints one JSON line per call.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RenderingWebView::class])
class Example {
  @Test
  fun run() {
    val jobs = File(System.getProperty("printer.jobs", "target/printer-jobs"))
    LanPrinter(System.getProperty("printer.port", "9100").toInt(), jobs).use {
      val host = Host()
      val calls = JSONArray(File(System.getProperty("calls", "example/calls.json")).readText())
      for (index in 0 until calls.length()) {
        val entry = calls.getJSONObject(index)
        val call = host.call(entry.getString("plugin"), entry.getString("method"), entry.optJSONObject("options") ?: JSONObject())
        val line = JSONObject().put("plugin", entry.getString("plugin")).put("method", entry.getString("method"))
        // A rejected call prints its error, and a call still unanswered after the host's wait
        // prints NO_ANSWER as its result.
        println(line.put(if (call.error != null) "error" else "result", call.error ?: call.result ?: "NO_ANSWER"))
      }
      Thread.sleep(500)
      // File.list() gives null when the jobs folder does not exist, so the line then shows null.
      println("printer jobs: " + jobs.list()?.sorted())
    }
  }
}
