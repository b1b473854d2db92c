/*
 * Each test sends printer plug-in calls through a fresh Host and checks the bytes a printer would
 * receive. A loopback ServerSocket plays the LAN printer, a shadowed RFCOMM socket plays
 * Bluetooth, and RecordingUsbConnection plays USB. The raster helper walks ESC/POS GS v 0 blocks
 * to measure an image's width, height and dark dots, which stands in for reading the printout.
 * Other tests check saved profiles, the listing order of printers, PNG previews, the fallback from
 * HTML to text and the refusals returned for missing input.
 */
package com.talrotra.pos.plugins

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.graphics.BitmapFactory
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Base64
import com.getcapacitor.PluginCall
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
  private val host = Host()
  /**
   * A loopback listener on a free port with a backlog of 50; the lan profile points at it.
   */
  private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  private val lan = JSONObject().put("transport", "lan").put("address", "127.0.0.1").put("port", server.localPort)
  /**
   * The amounts agree for the net total: 37 minus 2 plus 5.18 plus 10 gives 50.18.
   */
  private val receipt = JSONObject(
    """{"businessName":"Voke Cafe","branchName":"Main","invoiceNumber":"INV-7","createdAt":"2026-12-16T09:30:00.000Z","sale":{
      "paymentMethod":"CARD","customerName":"Mona","customerPhone":"0100","isDelivery":true,"deliveryAddress":"12 Nile St",
      "totalAmount":37,"discount":2,"taxAmount":5.18,"deliveryFee":10,"netAmount":50.18,
      "items":[{"productName":"Espresso","quantity":2,"unitPrice":12.5,"total":25},{"productName":"Latte","quantity":1,"unitPrice":12,"discount":1,"total":11}]}}""",
  )

  @After
  fun closePrinter() = server.close()

  private fun printer(method: String, options: JSONObject, render: Boolean = true) = host.call("VokePrinter", method, options, render)

  /** Calls the plug-in while the LAN printer on 127.0.0.1 takes one job; returns the call and the job's bytes. */
  private fun printLan(method: String, options: JSONObject, render: Boolean = true): Pair<PluginCall, ByteArray> {
    // The accept starts on another thread before the call, so the plug-in's connection is taken
    // while the Host polls. readBytes returns only when the plug-in closes the socket.
    val job = Executors.newSingleThreadExecutor().submit(Callable { server.accept().use { it.getInputStream().readBytes() } })
    val call = printer(method, options, render)
    // The job must finish within 30 s, or get throws TimeoutException.
    return call to job.get(30, TimeUnit.SECONDS)
  }

  /** Decodes a GS v 0 raster job framed by ESC @ and a cut: width in dots, height, dark dots. */
  private fun raster(job: ByteArray): Triple<Int, Int, Int> {
    // A job must open with ESC @, the printer reset, and end with GS V 1, a cut.
    assertEquals(listOf(0x1B, 0x40), job.take(2).map { it.toInt() })
    assertEquals(listOf(0x1D, 0x56, 0x01), job.takeLast(3).map { it.toInt() })
    var (width, height, dark) = Triple(0, 0, 0)
    var i = 0
    // The scan stops 8 bytes before the end, so reading a block header never runs past the array.
    while (i < job.size - 8) {
      // A GS v 0 header is 1D 76 30, a mode byte, then the width in bytes and the row count, each
      // as a little-endian 16-bit number.
      if (job[i] == 0x1D.toByte() && job[i + 1] == 0x76.toByte() && job[i + 2] == 0x30.toByte()) {
        val widthBytes = (job[i + 4].toInt() and 0xFF) or ((job[i + 5].toInt() and 0xFF) shl 8)
        val rows = (job[i + 6].toInt() and 0xFF) or ((job[i + 7].toInt() and 0xFF) shl 8)
        // Every set bit is one dark dot, so a data byte of 0xF0 adds 4.
        dark += (i + 8 until i + 8 + widthBytes * rows).sumOf { Integer.bitCount(job[it].toInt() and 0xFF) }
        // The width comes from the last block, while the heights of all blocks add up, so an image
        // sent in bands is measured whole.
        width = widthBytes * 8
        height += rows
        // Skipping the image data keeps its bytes from being read as another header.
        i += 8 + widthBytes * rows
      } else {
        i++
      }
    }
    return Triple(width, height, dark)
  }

  @Test
  fun printTextToAPrinterNamedByItsAddressSendsTheTextAsARaster() {
    // A printerName of host:port is enough to reach the LAN printer. 58 mm paper gives 384 dots,
    // 48 bytes per row.
    val (call, job) = printLan("printText", JSONObject().put("text", "Order 42\nEspresso x 2").put("printerName", "127.0.0.1:${server.localPort}").put("paperSize", "58mm"))
    assertTrue(call.result!!.getBoolean("success"))
    val (width, height, dark) = raster(job)
    assertEquals(384, width)
    assertTrue(height > 40 && dark > 300)
  }

  @Test
  fun aKitchenTemplatePrintsATicketImage() {
    val text = "Kitchen\nTable 4\nOrder: 42\n☐ 2 x Espresso\n[ ] 1 x Latte\n====\nVokePOS"
    val (call, job) = printLan("printText", JSONObject().put("text", text).put("template", "checklist").put("profile", lan))
    assertTrue(call.result!!.getBoolean("success"))
    val (width, height, dark) = raster(job)
    // With no paper size given, the job is 512 dots wide.
    assertEquals(512, width)
    assertTrue(height > 200 && dark > 3000)
  }

  @Test
  fun printReceiptDrawsEachTemplateAndTheTestPage() {
    for (template in listOf("classic", "compact", "bold_thermal", "white_ticket", "ledger", "test")) {
      // Each pass works on a copy, so receipt itself is never changed. testReceipt is true only
      // for the test template.
      val options = JSONObject(receipt.toString()).put("template", template).put("testReceipt", template == "test")
      val (call, job) = printLan("printReceipt", JSONObject().put("receipt", options).put("profile", lan).put("paperSize", "80mm"))
      assertTrue(template, call.result!!.getBoolean("nativeReceipt"))
      val (width, height, dark) = raster(job)
      assertEquals(512, width)
      assertTrue(template, height > 200 && dark > 5000)
    }
  }

  @Test
  fun bitImageModeSendsTwentyFourDotBands() {
    val (call, job) = printLan("printReceipt", JSONObject().put("receipt", receipt).put("profile", JSONObject(lan.toString()).put("imageMode", "bitImage")))
    assertTrue(call.result!!.getBoolean("success"))
    val start = job.take(8).map { it.toInt() }
    // ESC @ resets, ESC a 1 centres, and ESC 3 24 sets the line spacing to 24 dots, one band.
    assertEquals(listOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1B, 0x33, 24), start)
    // ESC * 33 selects 24-dot double-density mode, and nL 0 with nH 2 gives 0 + 2 × 256 = 512
    // columns per band.
    assertEquals(listOf(0x1B, 0x2A, 33, 0, 2), job.drop(8).take(5).map { it.toInt() })
    // ESC 2 restores the default spacing, ESC d 4 feeds four lines, and GS V 1 cuts.
    assertEquals(listOf(0x1B, 0x32, 0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01), job.takeLast(8).map { it.toInt() })
  }

  @Test
  fun renderReceiptPreviewIsAPngOfThePapersWidth() {
    // Each triple is the paper size, printWidthDots and the expected width. 58mm gives 384, blank
    // with 0 gives 512, and a printWidthDots of 1000 is expected to give 576.
    for ((paperSize, printWidthDots, width) in listOf(Triple("58mm", 0, 384), Triple("", 0, 512), Triple("", 1000, 576))) {
      val preview = JSONObject(receipt.toString()).put("printWidthDots", printWidthDots)
      val result = printer("renderReceiptPreview", JSONObject().put("receipt", preview).put("paperSize", paperSize)).result!!
      val png = Base64.decode(result.getString("dataUrl").removePrefix("data:image/png;base64,"), Base64.DEFAULT)
      val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
      assertEquals(width, bitmap.width)
      // The height the plug-in reports must be the PNG's own height.
      assertEquals(result.getInt("height"), bitmap.height)
    }
  }

  @Test
  fun printHtmlRendersThePageAndPrintsItAsARaster() {
    val (call, job) = printLan("printHtml", JSONObject().put("html", "<p>Invoice INV-7</p>").put("profile", lan))
    // Here the Host finishes the page and answers its size, so the HTML is printed as a raster.
    assertEquals(true, call.result!!.getBoolean("raster"))
    assertEquals(512, raster(job).first)
  }

  @Test
  fun printHtmlFallsBackToTheTextWhenRenderingTimesOut() {
    val html = "<html><head><style>p{color:red}</style></head><body><h1>Voke Cafe</h1><p>Invoice INV-7</p><p>Total 50.18</p></body></html>"
    // With render off, the page never finishes, so the plug-in times out and prints the page's
    // text instead, which still gives over 3000 dark dots.
    val (call, job) = printLan("printHtml", JSONObject().put("html", html).put("profile", lan), render = false)
    assertTrue(call.result!!.getBoolean("fallback"))
    assertEquals("HTML_RENDER_TIMEOUT", call.result!!.getString("warning"))
    assertTrue(raster(job).third > 3000)
    // forceHtmlRaster turns off the text fallback, so the timeout resolves with success false and
    // an error, not a rejection.
    val forced = printer("printText", JSONObject().put("html", html).put("forceHtmlRaster", true).put("profile", lan), render = false).result!!
    assertFalse(forced.getBoolean("success"))
    assertEquals("HTML_RENDER_TIMEOUT", forced.getString("error"))
  }

  @Test
  fun theSavedLanPrinterIsNormalisedAndListedWithBluetoothAndUsbDevices() {
    // An address of the form tcp:host:port is split into address and port when saved.
    printer("savePrinter", JSONObject().put("name", "Counter").put("transport", "lan").put("address", "tcp:127.0.0.1:9100"))
    val saved = printer("getSavedPrinter", JSONObject()).result!!.getJSONObject("profile")
    assertEquals("127.0.0.1", saved.getString("address"))
    assertEquals(9100, saved.getInt("port"))
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")))
    addUsbPrinter()
    // The first listing has no Bluetooth permission, so it requests BLUETOOTH_CONNECT. Its result
    // is not checked.
    printer("listPrinters", JSONObject())
    assertTrue(Manifest.permission.BLUETOOTH_CONNECT in shadowOf(host.activity).lastRequestedPermission.requestedPermissions)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val items = printer("listPrinters", JSONObject()).result!!.getJSONArray("items")
    // Once permission is granted, the list order is the system printer, then LAN, then Bluetooth,
    // then USB.
    assertEquals(listOf("android", "lan", "bluetooth", "usb"), (0 until items.length()).map { items.getJSONObject(it).getString("transport") })
  }

  @Test
  fun bluetoothPrintsThroughTheSerialPortSocketOnceAllowed() {
    val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    val profile = JSONObject().put("transport", "bluetooth").put("address", device.address)
    val refused = printer("printText", JSONObject().put("text", "Hello").put("profile", profile)).result!!
    // Without the permission, the call resolves with an error instead of rejecting.
    assertEquals("BLUETOOTH_CONNECT_PERMISSION_REQUIRED", refused.getString("error"))
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
    // The sink is read on another thread before printing, and readBytes returns once the socket's
    // output is closed.
    val job = Executors.newSingleThreadExecutor().submit(Callable { sink.readBytes() })
    assertTrue(printer("printText", JSONObject().put("text", "Hello").put("profile", profile)).result!!.getBoolean("success"))
    assertTrue(raster(job.get(10, TimeUnit.SECONDS)).third > 100)
  }

  @Test
  @Config(shadows = [RecordingUsbConnection::class])
  fun usbPrintsThroughTheBulkEndpointOfTheNamedDevice() {
    val profile = JSONObject().put("transport", "usb").put("address", "/dev/bus/usb/001/002")
    // Before the device is added, the missing printer is reported in the result, not as a
    // rejection.
    assertEquals("USB_PRINTER_NOT_FOUND", printer("printText", JSONObject().put("text", "Hello").put("profile", profile)).result!!.getString("error"))
    addUsbPrinter()
    assertTrue(printer("printText", JSONObject().put("text", "Hello").put("profile", profile)).result!!.getBoolean("success"))
    // sent lives in the companion object and is never cleared, so it holds every byte sent through
    // this shadow in the run.
    assertTrue(raster(RecordingUsbConnection.sent.toByteArray()).third > 100)
  }

  @Test
  fun callsWithoutTheirInputOrAPrinterAreRejected() {
    assertEquals("RECEIPT_REQUIRED", printer("printReceipt", JSONObject().put("profile", lan)).error)
    assertEquals("RECEIPT_REQUIRED", printer("renderReceiptPreview", JSONObject()).error)
    assertEquals("HTML_REQUIRED", printer("printHtml", JSONObject().put("html", " ")).error)
    // A printerName that is not an address gives no profile, so the call is rejected.
    assertEquals("PRINTER_PROFILE_REQUIRED", printer("printText", JSONObject().put("text", "Hello").put("printerName", "Kitchen")).error)
    val serial = JSONObject().put("transport", "serial").put("address", "COM1")
    // An unknown transport resolves with an error, unlike the missing-input cases above, which
    // reject.
    assertEquals("UNSUPPORTED_PRINTER_TRANSPORT", printer("printText", JSONObject().put("text", "Hello").put("profile", serial)).result!!.getString("error"))
  }

  @Test
  @Config(shadows = [RenderingWebView::class])
  fun withoutAProfileAReceiptGoesToSystemPrintAsHtml() {
    // With no profile, the receipt goes to system print as HTML, and RenderingWebView keeps the
    // page it was given.
    val result = printer("printReceipt", JSONObject().put("receipt", receipt).put("paperSize", "58mm")).result!!
    assertTrue(result.getBoolean("systemDialogOpened"))
    val html = RenderingWebView.html!!
    // The expected fragments include a 58 mm page width, the quantity × price = total line for
    // each item after its discount, and the net amount in bold.
    for (part in listOf("width: 58mm", "<h1>Voke Cafe</h1><p>Main</p>", "2 x 12.50 = 25.00", "1 x 12.00 = 11.00", "<strong>50.18</strong>")) {
      assertTrue(part, part in html)
    }
  }

  private fun addUsbPrinter() {
    // Endpoint address 0x01 has bit 7 clear, so it is an OUT endpoint, with bulk transfer and
    // 64-byte packets.
    val endpoint = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    // Interface class 7 is the USB printer class.
    val usbInterface = UsbInterface(0, 0, "printer", 7, 1, 2).apply { setEndpoints(arrayOf(endpoint)) }
    val configuration = UsbConfiguration(1, "default", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
    // The device name must equal the profile's address, since that is how the plug-in picks the
    // device.
    val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5743, 0, 0, 0, "Maker", "Receipt printer", "1.0", arrayOf(configuration), "1", false, false, false, false, false)
      .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" })
    // true gives the app permission for the device.
    shadowOf(host.activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
  }
}

/**
 * Copies what the plug-in sends through a USB connection's outgoingDataStream, from the claim of the
 * interface until its release, which waits for the copy so that the pipe's last bytes are not lost.
 */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
  @Implementation
  override fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean =
    super.claimInterface(usbInterface, force).also {
      // The stream is captured once, so the copying thread keeps reading the pipe of this claim.
      val stream = outgoingDataStream
      // The daemon thread copies bytes until end of stream and never keeps the JVM alive.
      Thread { generateSequence { stream.read().takeIf { it >= 0 } }.forEach { sent.write(it) } }.apply { isDaemon = true }.start()
    }

  @Implementation
  override fun releaseInterface(usbInterface: UsbInterface): Boolean {
    // Polls every 10 ms until the pipe has nothing left to read, then releases the interface.
    while (outgoingDataStream.available() > 0) Thread.sleep(10)
    return super.releaseInterface(usbInterface)
  }

  companion object {
    val sent = ByteArrayOutputStream()
  }
}
