/*
 * Finds receipt printers, stores one chosen profile, and prints either through the Android print
 * dialog or by sending ESC/POS bytes over TCP, Bluetooth RFCOMM or USB. Each print call settles on
 * a profile JSON object (passed in, matched by name, or read from shared preferences) and branches
 * on its "transport" field. The other paths draw content into a white bitmap from receipt data,
 * kitchen text, plain text or HTML in an off-screen WebView, trim its blank bottom, and pack dark
 * pixels into raster bytes. For HTML, an AtomicBoolean and a posted timeout runnable let the
 * companion helpers resolve each call only once.
 */
package com.talrotra.pos.plugins

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * The two permission aliases declared here are the names that getPermissionState and
 * requestPermissionForAlias use below.
 */
@CapacitorPlugin(
  name = "VokePrinter",
  permissions = [
    Permission(alias = "bluetoothConnect", strings = ["android.permission.BLUETOOTH_CONNECT"]),
    Permission(alias = "bluetoothScan", strings = ["android.permission.BLUETOOTH_SCAN"])
  ]
)
class VokePrinterPlugin : Plugin() {
  /**
   * Both socket attempts in printBluetooth, secure and then insecure, open an RFCOMM channel to
   * this service UUID.
   */
  private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  /**
   * Name of the synthetic system-print entry. resolveProfile treats either this name or its Arabic
   * display name as a request for the Android print dialog.
   */
  private val androidSystemPrinterName = "Android System Print"

  @PluginMethod
  fun listPrinters(call: PluginCall) {
    // From Android 12 (S), reading bonded Bluetooth devices needs BLUETOOTH_CONNECT. The listing
    // is therefore deferred until the permission prompt returns to listPrintersAfterPermission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetoothConnect") != PermissionState.GRANTED) {
      requestPermissionForAlias("bluetoothConnect", call, "listPrintersAfterPermission")
      return
    }

    // Below S, or with the permission already granted, the list is built right away on the calling
    // thread.
    call.resolve(JSObject().put("items", listPrinterProfiles()))
  }

  @PluginMethod
  fun scanLanPrinters(call: PluginCall) {
    // The port defaults to 9100 when absent. The per-host connect timeout is clamped, so a caller
    // passing 50 still waits 120 ms and one passing 5000 waits only 1500 ms.
    val port = call.getInt("port", 9100) ?: 9100
    val timeoutMs = (call.getInt("timeoutMs", 260) ?: 260).coerceIn(120, 1500)

    // The probe runs on its own thread so the plugin method returns at once. The call is resolved
    // later from the UI thread.
    Thread {
      try {
        val localIp = findLocalIpv4() ?: throw IllegalStateException("LOCAL_IP_NOT_FOUND")
        // Only the first three octets are kept, so the scan covers one /24 block. For a local
        // address a.b.c.23 the prefix is a.b.c, and hosts a.b.c.1 to a.b.c.254 are probed,
        // skipping .23 itself. An address with no dot yields an empty prefix and ends the scan
        // with LOCAL_NETWORK_NOT_FOUND.
        val prefix = localIp.substringBeforeLast(".", "")
        if (prefix.isBlank()) throw IllegalStateException("LOCAL_NETWORK_NOT_FOUND")

        // Worker threads append hits concurrently, so the list is synchronized.
        val found = Collections.synchronizedList(mutableListOf<JSObject>())
        // With 32 workers and 253 hosts, the probes run in about eight waves. At the default 260
        // ms timeout, that bounds the connect waiting to roughly 8 × 260 ≈ 2.1 seconds.
        val executor = Executors.newFixedThreadPool(32)
        val tasks = (1..254)
          .map { "$prefix.$it" }
          .filter { it != localIp }

        tasks.forEach { host ->
          executor.submit {
            // runCatching swallows refused or timed-out connects, so a silent host adds nothing. A
            // host is reported only when a TCP connect to the port succeeds; the socket then
            // closes at once.
            runCatching {
              Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
              }
              // Every hit gets the same fixed 512-dot width and a blank paper size, because
              // nothing is read from the device. The name is a host:port string that
              // parseLanProfile later accepts.
              found.add(
                JSObject()
                  .put("name", "$host:$port")
                  .put("displayName", "$host:$port")
                  .put("transport", "lan")
                  .put("address", host)
                  .put("port", port)
                  .put("paperSize", "")
                  .put("printWidthDots", 512)
                  .put("confidence", "high")
                  .put("reason", "ESC/POS TCP $port")
              )
            }
          }
        }

        // shutdown stops new submissions. awaitTermination then waits up to 18 seconds for queued
        // probes and continues whether or not all of them finished.
        executor.shutdown()
        executor.awaitTermination(18, TimeUnit.SECONDS)

        // The results are ordered with AddressComparator on the UI thread, just before the
        // response is built.
        activity.runOnUiThread {
          val sorted = found.sortedWith(AddressComparator())
          val array = JSArray()
          sorted.forEach { array.put(it) }
          call.resolve(
            JSObject()
              .put("localIp", localIp)
              .put("items", array)
          )
        }
      } catch (error: Exception) {
        // Any failure, including having no usable local IPv4 address, resolves with an empty list
        // and the error text instead of rejecting.
        activity.runOnUiThread {
          call.resolve(
            JSObject()
              .put("items", JSArray())
              .put("error", error.message ?: "LAN_SCAN_FAILED")
          )
        }
      }
    }.start()
  }

  /**
   * Runs after the permission prompt and builds the list without checking the grant result.
   */
  @PermissionCallback
  private fun listPrintersAfterPermission(call: PluginCall) {
    call.resolve(JSObject().put("items", listPrinterProfiles()))
  }

  @PluginMethod
  fun savePrinter(call: PluginCall) {
    // The whole call payload becomes the profile. For LAN profiles, normalizeProfile splits the
    // address into a separate host and numeric port before storing.
    val profile = normalizeProfile(JSObject(call.data.toString()))
    // Only one profile is kept, as a JSON string under "profile", and a later save replaces it.
    // apply writes asynchronously, so the call resolves before the write reaches disk.
    context.getSharedPreferences("vokepos_android_printer", Context.MODE_PRIVATE)
      .edit()
      .putString("profile", profile.toString())
      .apply()
    call.resolve(JSObject().put("ok", true))
  }

  @PluginMethod
  fun getSavedPrinter(call: PluginCall) {
    // Returns the stored JSON as is, or null when nothing was saved. It is already normalized,
    // because savePrinter normalized it before storing.
    val raw = context.getSharedPreferences("vokepos_android_printer", Context.MODE_PRIVATE)
      .getString("profile", null)
    call.resolve(JSObject().put("profile", if (raw.isNullOrBlank()) null else JSObject(raw)))
  }

  @PluginMethod
  fun printText(call: PluginCall) {
    val text = call.getString("text") ?: ""
    val html = call.getString("html")?.trim() ?: ""
    // An explicit "profile" object wins. Otherwise resolveProfile looks up "printerName", falling
    // back to the saved profile when the name is blank or unmatched.
    val profile = call.getObject("profile") ?: resolveProfile(call.getString("printerName"))
    // Paper size comes from the call, then from the profile's own paperSize, then empty. An empty
    // size later means 512 dots (unless a width is set) and A4 in the system dialog.
    val paperSize = call.getString("paperSize") ?: profile?.optString("paperSize", "") ?: ""
    val template = call.getString("template")?.trim() ?: ""

    // Unlike printHtml and printReceipt, plain text has no system-print default when no profile
    // can be found.
    if (profile == null) {
      call.reject("PRINTER_PROFILE_REQUIRED")
      return
    }

    if (profile.optString("transport") == "android") {
      // Without HTML, the text is escaped and wrapped in a pre block so its line breaks and
      // spacing survive in the WebView.
      printHtmlWithAndroidPrintManager(call, if (html.isBlank()) "<html><body><pre>${escapeHtml(text)}</pre></body></html>" else html, paperSize)
      return
    }

    // HTML is rasterized here only when the caller sets forceHtmlRaster or preferHtmlRaster.
    // Exact-receipt mode keeps the page's own layout and disables the text fallback, so a render
    // failure is reported instead of printing plain text.
    if (html.isNotBlank() && shouldForceHtmlRaster(call)) {
      printHtmlAsEscposRaster(call, html, paperSize, profile, exactReceipt = true, allowTextFallback = false, rasterScale = rasterScaleFromCall(call))
      return
    }

    try {
      // A non-blank template selects the kitchen-ticket renderer. Otherwise escposTextRasterBytes
      // draws the text as one wrapped block.
      val bytes = if (template.isNotBlank()) {
        val orderNumber = call.getString("orderNumber") ?: ""
        val bitmap = renderKitchenTextBitmap(text, paperSize, profile, template, orderNumber)
        try {
          escposRasterBytes(bitmap, profile)
        } finally {
          // The bitmap is needed only until its bytes exist, so it is recycled even when
          // conversion throws.
          if (!bitmap.isRecycled) bitmap.recycle()
        }
      } else {
        escposTextRasterBytes(text, paperSize, profile)
      }
      // printBytes runs on the thread that invoked this method and blocks it for the whole socket,
      // Bluetooth or USB transfer.
      printBytes(profile, bytes)
      call.resolve(JSObject().put("success", true))
    } catch (error: Exception) {
      // Transport and render errors resolve with success false and the exception message, so
      // callers check the flag rather than catching a rejection.
      call.resolve(
        JSObject()
          .put("success", false)
          .put("error", error.message ?: "PRINT_FAILED")
      )
    }
  }

  @PluginMethod
  fun printHtml(call: PluginCall) {
    val html = call.getString("html") ?: ""
    // Empty or whitespace-only HTML is the only case this method rejects.
    if (html.isBlank()) {
      call.reject("HTML_REQUIRED")
      return
    }

    // Paper size is taken only from the call here; the profile's paperSize is not consulted.
    val paperSize = call.getString("paperSize") ?: ""
    val profile = call.getObject("profile") ?: resolveProfile(call.getString("printerName"))
    // With no profile at all, the HTML goes to the Android print dialog instead of failing.
    if (profile == null || profile.optString("transport") == "android") {
      printHtmlWithAndroidPrintManager(call, html, paperSize)
      return
    }

    // Raw printer transports always use the responsive raster mode with text fallback. Any other
    // transport value falls through to the system dialog.
    when (profile.optString("transport")) {
      "lan", "usb", "bluetooth" -> printHtmlAsEscposRaster(call, html, paperSize, profile, exactReceipt = false, allowTextFallback = true)
      else -> printHtmlWithAndroidPrintManager(call, html, paperSize)
    }
  }

  @PluginMethod
  fun printReceipt(call: PluginCall) {
    // The structured receipt object is required even when HTML is also passed.
    val receipt = call.getObject("receipt")
    if (receipt == null) {
      call.reject("RECEIPT_REQUIRED")
      return
    }

    val html = call.getString("html")?.trim() ?: ""
    val profile = call.getObject("profile") ?: resolveProfile(call.getString("printerName"))
    // Paper size precedence: the call, then receipt.paperSize, then profile.paperSize, then empty.
    val paperSize = call.getString("paperSize") ?: receipt.optString("paperSize", profile?.optString("paperSize", "") ?: "")

    if (profile == null || profile.optString("transport") == "android") {
      // When no HTML is passed, a right-to-left HTML receipt is generated from the receipt fields
      // for the system dialog.
      val receiptHtml = if (html.isBlank()) htmlReceiptForSystemPrint(receipt, paperSize) else html
      printHtmlWithAndroidPrintManager(call, receiptHtml, paperSize)
      return
    }

    // Same opt-in HTML raster path as printText, except that the raster scale may also come from
    // the receipt object.
    if (html.isNotBlank() && shouldForceHtmlRaster(call)) {
      printHtmlAsEscposRaster(call, html, paperSize, profile, exactReceipt = true, allowTextFallback = false, rasterScale = rasterScaleFromCall(call, receipt))
      return
    }

    // Rendering and printing run on a new thread, and the result is posted back to the UI thread.
    // The raster and nativeReceipt flags tell the caller which path printed.
    Thread {
      try {
        val bitmap = renderStructuredReceiptBitmap(receipt, paperSize, profile)
        try {
          printBytes(profile, escposRasterBytes(bitmap, profile))
        } finally {
          if (!bitmap.isRecycled) bitmap.recycle()
        }
        activity.runOnUiThread {
          call.resolve(JSObject().put("success", true).put("raster", true).put("nativeReceipt", true))
        }
      } catch (error: Exception) {
        activity.runOnUiThread {
          call.resolve(
            JSObject()
              .put("success", false)
              .put("error", error.message ?: "RECEIPT_PRINT_FAILED")
          )
        }
      }
    }.start()
  }

  @PluginMethod
  fun renderReceiptPreview(call: PluginCall) {
    val receipt = call.getObject("receipt")
    if (receipt == null) {
      call.reject("RECEIPT_REQUIRED")
      return
    }

    // The profile may be null here. The preview width then comes from the receipt's printWidthDots
    // or from the paper size alone.
    val profile = call.getObject("profile") ?: resolveProfile(call.getString("printerName"))
    val paperSize = call.getString("paperSize") ?: receipt.optString("paperSize", profile?.optString("paperSize", "") ?: "")

    Thread {
      try {
        // Uses the same renderer as printReceipt, so the preview shows the same image that would
        // be printed.
        val bitmap = renderStructuredReceiptBitmap(receipt, paperSize, profile)
        try {
          // The PNG is encoded before the finally block recycles the bitmap.
          val dataUrl = encodeBitmapDataUrl(bitmap)
          activity.runOnUiThread {
            call.resolve(
              JSObject()
                .put("success", true)
                .put("dataUrl", dataUrl)
                .put("width", bitmap.width)
                .put("height", bitmap.height)
                .put("nativeReceipt", true)
            )
          }
        } finally {
          if (!bitmap.isRecycled) bitmap.recycle()
        }
      } catch (error: Exception) {
        activity.runOnUiThread {
          call.resolve(
            JSObject()
              .put("success", false)
              .put("error", error.message ?: "RECEIPT_PREVIEW_FAILED")
          )
        }
      }
    }.start()
  }

  /**
   * Reads the single stored profile and normalizes it again, so a LAN profile always carries a
   * split host and port.
   */
  private fun savedProfile(): JSObject? {
    val raw = context.getSharedPreferences("vokepos_android_printer", Context.MODE_PRIVATE)
      .getString("profile", null)
    return if (raw.isNullOrBlank()) null else normalizeProfile(JSObject(raw))
  }

  /**
   * Builds the list in a fixed order: the system-print entry, the saved profile if it is a LAN
   * profile, bonded Bluetooth devices, then every attached USB device.
   */
  private fun listPrinterProfiles(): JSArray {
    val items = JSArray()
    items.put(
      JSObject()
        .put("name", androidSystemPrinterName)
        .put("displayName", "طابعات Android المثبتة")
        .put("transport", "android")
        .put("paperSize", "")
    )

    // Only a LAN profile is re-listed from storage. Bluetooth and USB entries come from the live
    // device queries below.
    savedProfile()?.let { profile ->
      if (profile.optString("transport") == "lan") items.put(profile)
    }

    // A null adapter skips this block. Devices without a name use their address as the label.
    BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.forEach { device ->
      items.put(
        JSObject()
          .put("name", device.name ?: device.address)
          .put("transport", "bluetooth")
          .put("address", device.address)
          .put("paperSize", "")
      )
    }

    // Every attached USB device is listed, whatever its class. Its device path (deviceName) is
    // stored as the address, and printUsb matches on that later.
    val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    usbManager.deviceList.values.forEach { device ->
      items.put(
        JSObject()
          .put("name", device.productName ?: "USB Printer ${device.deviceId}")
          .put("transport", "usb")
          .put("address", device.deviceName)
          .put("paperSize", "")
      )
    }

    return items
  }

  /**
   * Resolution order: a blank name gives the saved profile, and the system name gives the Android
   * entry. A host-shaped name gives a LAN profile; otherwise the name is matched against listed
   * profiles by name, displayName or address. If all of that fails, the saved profile is returned
   * again.
   */
  private fun resolveProfile(printerName: String?): JSObject? {
    val name = printerName?.trim() ?: ""
    if (name.isBlank()) return savedProfile()
    if (name == androidSystemPrinterName || name == "طابعات Android المثبتة") {
      return JSObject()
        .put("name", androidSystemPrinterName)
        .put("displayName", "طابعات Android المثبتة")
        .put("transport", "android")
        .put("paperSize", "")
    }

    // Tried before the device list, so host names and IPv4 strings need not be listed to be
    // printable.
    parseLanProfile(name)?.let { return it }

    val items = listPrinterProfiles()
    for (index in 0 until items.length()) {
      val item = items.getJSONObject(index)
      if (
        item.optString("name") == name ||
        item.optString("displayName") == name ||
        item.optString("address") == name
      ) {
        // Returns a copy built from the JSON text, so later edits by the caller leave the list
        // entry untouched.
        return JSObject(item.toString())
      }
    }
    return savedProfile()
  }

  /**
   * Turns a printer name such as host:9101 into an ad-hoc LAN profile. Returns null when the part
   * before the first colon is neither IPv4-shaped nor a dotted host name.
   */
  private fun parseLanProfile(value: String): JSObject? {
    val raw = value
      .removePrefix("")
      .removePrefix("")
      .removePrefix("")
      .removePrefix("NETWORK:")
      .removePrefix("network:")
      .removePrefix("TCP:")
      .removePrefix("tcp:")
      .trim()
    // Splitting on every colon means only the first two pieces count. A missing or non-numeric
    // port becomes 9100.
    val parts = raw.split(":")
    val host = parts.getOrNull(0)?.trim() ?: ""
    val isIpv4Address = Regex("\\d{1,3}(\\.\\d{1,3}){3}").matches(host)
    // A host name needs at least one dot. A single word, such as a Bluetooth device name, is
    // therefore not taken for a host and falls through to the list lookup in resolveProfile.
    val isHostName = Regex("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+").matches(host)
    if (!isIpv4Address && !isHostName) return null
    return JSObject()
      .put("name", value)
      .put("displayName", value)
      .put("transport", "lan")
      .put("address", host)
      .put("port", parts.getOrNull(1)?.toIntOrNull() ?: 9100)
      .put("paperSize", "")
  }

  /**
   * Runs on the UI thread, where the WebView is created and driven. The call resolves once the
   * print dialog has been opened, not when the job prints.
   */
  private fun printHtmlWithAndroidPrintManager(call: PluginCall, html: String, paperSize: String) {
    activity.runOnUiThread {
      try {
        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val webView = WebView(context)
        // Guards against onPageFinished firing more than once for a load, which would open a
        // second dialog and resolve the call twice.
        val settled = AtomicBoolean()

        webView.settings.defaultTextEncodingName = "utf-8"
        webView.webViewClient = object : WebViewClient() {
          override fun onPageFinished(view: WebView?, url: String?) {
            if (settled.get()) return
            settled.set(true)
            // If the WebView passed to the callback is null, there is nothing to print, so the
            // call resolves with an adapter error.
            val adapter = view?.createPrintDocumentAdapter("VokePOS Receipt") ?: run {
              call.resolve(
                JSObject()
                  .put("success", false)
                  .put("error", "ANDROID_PRINT_ADAPTER_FAILED")
              )
              return
            }
            manager.print("VokePOS Receipt", adapter, printAttributesFor(paperSize))
            call.resolve(
              JSObject()
                .put("success", true)
                .put("systemDialogOpened", true)
            )
          }
        }
        // A null base URL loads the markup as inline data, with UTF-8 encoding.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
      } catch (error: Exception) {
        call.resolve(
          JSObject()
            .put("success", false)
            .put("error", error.message ?: "ANDROID_PRINT_MANAGER_FAILED")
        )
      }
    }
  }

  /**
   * PrintAttributes.MediaSize takes thousandths of an inch: 2280 is about 57.9 mm wide, 3150 about
   * 80 mm, and 11000 about 279 mm tall. "58" is tested first, so any size text containing it wins.
   * Sizes mentioning neither number, including empty, fall back to ISO A4.
   */
  internal fun printAttributesFor(paperSize: String): PrintAttributes {
    val normalized = paperSize.lowercase(Locale.ROOT)
    val mediaSize = when {
      normalized.contains("58") -> PrintAttributes.MediaSize("VOKEPOS_58MM", "58mm Thermal", 2280, 11000)
      normalized.contains("80") -> PrintAttributes.MediaSize("VOKEPOS_80MM", "80mm Thermal", 3150, 11000)
      else -> PrintAttributes.MediaSize.ISO_A4
    }
    return PrintAttributes.Builder()
      .setMediaSize(mediaSize)
      .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
      .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
      .build()
  }

  /**
   * Lays the HTML out in a hidden WebView attached to the activity, then installs
   * EscposRasterWebViewClient. The client, the 15-second timeout task and failOrFallback all share
   * one settled flag and timeout reference, so only the first of them to settle the call counts.
   */
  private fun printHtmlAsEscposRaster(
    call: PluginCall,
    html: String,
    paperSize: String,
    profile: JSObject,
    exactReceipt: Boolean = false,
    allowTextFallback: Boolean = true,
    rasterScale: Float = 1.0f
  ) {
    // Every step here touches views, so it runs on the UI thread.
    activity.runOnUiThread {
      val mainHandler = Handler(Looper.getMainLooper())
      try {
        // Asks WebView to draw the whole document rather than only its visible part, so a long
        // receipt can be captured. It is called before this WebView is constructed.
        WebView.enableSlowWholeDocumentDraw()
      } catch (_: Exception) {
        // Best effort; rendering continues without it.
      }

      // In the responsive mode, the WebView is laid out at the printer's dot width, so one CSS
      // pixel matches one printed dot.
      val targetWidth = paperWidthDots(paperSize, profile)
      val webView = WebView(context)
      val settled = AtomicBoolean()
      val timeout = AtomicReference<Runnable>()

      try {
        webView.settings.defaultTextEncodingName = "utf-8"
        // JavaScript stays enabled, so pages that build the receipt with scripts can finish
        // rendering before capture.
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = false
        webView.settings.useWideViewPort = false
        webView.setBackgroundColor(Color.WHITE)
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // Shifted left by its own width plus 64 pixels, so it sits fully off screen while still
        // attached and laid out.
        webView.translationX = -((targetWidth + 64).toFloat())
        webView.translationY = 0f
        // Attaching the view with a fixed 8000-pixel height gives the page room to lay out before
        // it is measured for capture.
        activity.addContentView(webView, FrameLayout.LayoutParams(targetWidth, 8000))

        // PrintTask is stored before it is posted, so finishRaster and failOrFallback can remove
        // this same runnable from mainHandler when the call settles first.
        timeout.set(PrintTask(settled, timeout, exactReceipt, call, allowTextFallback, mainHandler, webView, this, html, paperSize, profile))
        // The task runs after 15 seconds unless it has been removed by then.
        mainHandler.postDelayed(timeout.get(), 15000L)
      } catch (error: Exception) {
        // Any setup failure settles the call through the same path as a render failure, which also
        // detaches and destroys the WebView.
        failOrFallback(settled, timeout, allowTextFallback, call, exactReceipt, mainHandler, webView, this, html, paperSize, profile, error)
        return@runOnUiThread
      }

      // The client receives the same settled flag, timeout reference, handler and WebView, so
      // every settling path shares one state.
      try {
        webView.webViewClient = EscposRasterWebViewClient(settled, exactReceipt, targetWidth, this, rasterScale, profile, timeout, call, mainHandler, webView, allowTextFallback, html, paperSize)
      } catch (error: Exception) {
        failOrFallback(settled, timeout, allowTextFallback, call, exactReceipt, mainHandler, webView, this, html, paperSize, profile, error)
        return@runOnUiThread
      }

      try {
        // Exact-receipt mode keeps the page's own widths and only clears margins. The other mode
        // forces html, body and common wrapper classes to the printer width.
        webView.loadDataWithBaseURL(
          null,
          if (exactReceipt) prepareReceiptHtmlForRaster(html) else prepareHtmlForRaster(html, targetWidth),
          "text/html",
          "UTF-8",
          null
        )
      } catch (error: Exception) {
        failOrFallback(settled, timeout, allowTextFallback, call, exactReceipt, mainHandler, webView, this, html, paperSize, profile, error)
      }
    }
  }

  private fun prepareHtmlForRaster(html: String, targetWidth: Int): String {
    val css = """
            <meta name="viewport" content="width=$targetWidth, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
            <style>
              @media screen {
                html, body {
                  width: ${targetWidth}px !important;
                  min-width: 0 !important;
                  max-width: ${targetWidth}px !important;
                  margin: 0 !important;
                  padding: 0 !important;
                  background: #fff !important;
                  overflow: visible !important;
                  box-sizing: border-box !important;
                }
                body {
                  padding: 4px 6px 8px 6px !important;
                }
                .receipt-root,
                .sheet,
                .ticket,
                .box {
                  width: 100% !important;
                  max-width: 100% !important;
                  min-width: 0 !important;
                  overflow: visible !important;
                  box-sizing: border-box !important;
                }
              }
            </style>
        """.trimIndent()
    // The replacement applies to every case-insensitive match of the closing head tag.
    return when {
      html.contains("</head>", ignoreCase = true) -> html.replace(Regex("</head>", RegexOption.IGNORE_CASE), "$css</head>")
      else -> """<!doctype html><html><head>$css</head><body>$html</body></html>"""
    }
  }

  /**
   * Lighter variant for exact receipts. Only margins, white background, visible overflow and exact
   * color printing are forced, and the viewport follows the device width instead of the dot width.
   */
  private fun prepareReceiptHtmlForRaster(html: String): String {
    val css = """
            <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
            <style>
              @media screen {
                html, body {
                  margin: 0 !important;
                  background: #fff !important;
                  overflow: visible !important;
                }
                body {
                  -webkit-print-color-adjust: exact;
                  print-color-adjust: exact;
                }
              }
            </style>
        """.trimIndent()
    return when {
      html.contains("</head>", ignoreCase = true) -> html.replace(Regex("</head>", RegexOption.IGNORE_CASE), "$css</head>")
      else -> """<!doctype html><html><head>$css</head><body>$html</body></html>"""
    }
  }

  /**
   * Draws a WebView laid out at exactWidth into a bitmap of the printer width, scaled down and
   * centered, then trims the empty bottom.
   */
  internal fun renderWebViewBitmap(
    view: WebView,
    targetWidth: Int,
    exactWidth: Int,
    documentHeight: Int,
    rasterScale: Float = 1.0f
  ): Bitmap {
    // maxScale is the factor that makes the layout width fill the target width, capped at 2. For a
    // 384-dot target and a 480-pixel layout it is 0.8.
    val maxScale = if (exactWidth > 0) {
      min(2f, targetWidth.toFloat() / exactWidth.toFloat())
    } else {
      1f
    }
    // The caller's rasterScale is clamped to 0.45..1 and multiplied in, then the product is
    // clamped to 0.30..maxScale. With maxScale 0.8 and rasterScale 0.5, the scale is 0.4.
    val scale = (rasterScale.coerceIn(0.45f, 1f) * maxScale).coerceIn(0.30f, maxScale)
    // Height is the scaled document plus 24 spare rows, kept between 64 and 30000. A 2000-pixel
    // document at scale 0.8 gives 1624 rows.
    val scaledHeight = max(64, min(ceil(documentHeight * scale).toInt() + 24, 30000))
    // The view is measured and laid out at its unscaled size. Scaling happens only on the canvas,
    // so the page does not reflow.
    view.measure(
      View.MeasureSpec.makeMeasureSpec(exactWidth, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(documentHeight, View.MeasureSpec.EXACTLY)
    )
    view.layout(0, 0, exactWidth, documentHeight)

    val bitmap = Bitmap.createBitmap(targetWidth, scaledHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    // Centers narrower output. A 480-pixel layout at scale 0.4 draws 192 dots wide, so it starts
    // (384 − 192) / 2 = 96 dots from the left edge.
    val left = max(0f, (targetWidth - exactWidth * scale) / 2f)
    canvas.translate(left, 0f)
    canvas.scale(scale, scale)
    view.draw(canvas)
    return trimBottomWhitespace(bitmap)
  }

  /**
   * Draws a receipt straight onto a Canvas from the JSON fields, in one of five layouts chosen by
   * "template", and returns a bitmap cropped to the drawn height. The local helpers read and
   * advance the shared y cursor, so the order of their calls is the vertical order on paper.
   */
  private fun renderStructuredReceiptBitmap(receipt: JSObject, paperSize: String, profile: JSObject?): Bitmap {
    // A test receipt skips all sale data and uses the fixed printer-test layout.
    if (receipt.optBoolean("testReceipt", false)) {
      return renderPrinterTestBitmap(receipt, paperSize, profile)
    }

    val width = paperWidthDots(paperSize, profile, receipt)
    // Template names are compared in lower case. A blank name, or any name other than compact,
    // bold_thermal, white_ticket or ledger, produces the classic layout in the final else branch.
    val template = receipt.optString("template").lowercase(Locale.US).ifBlank { "classic" }
    val compactTicket = template == "compact"
    val boldTicket = template == "bold_thermal"
    val whiteTicket = template == "white_ticket"
    val ledgerTicket = template == "ledger"
    // Widths up to 512 count as small, which includes both default widths, 384 and 512. Only
    // explicit widths above 512 (up to 576) get the larger spacing.
    val isSmall = width <= 512
    val padding = if (compactTicket) {
      if (isSmall) 8f else 10f
    } else if (ledgerTicket) {
      if (isSmall) 10f else 12f
    } else if (boldTicket) {
      if (isSmall) 10f else 13f
    } else {
      if (isSmall) 9f else 12f
    }
    val contentWidth = (width - padding * 2).toInt()
    val sale = receipt.optJSONObject("sale") ?: JSObject()
    val items = sale.optJSONArray("items")
    val rowHeight = if (compactTicket) {
      if (isSmall) 44 else 50
    } else if (ledgerTicket) {
      if (isSmall) 48 else 56
    } else if (boldTicket) {
      if (isSmall) 72 else 84
    } else {
      if (isSmall) 70 else 82
    }
    // The canvas is sized from the item count before drawing: classic on small paper with 5 items
    // gives 70 × 5 + 620 = 970 rows, kept within 760..30000. Anything drawn past the bottom is
    // clipped, and the result is cropped to the final y afterwards.
    val bitmap = Bitmap.createBitmap(
      width,
      min(30000, max(760, rowHeight * (items?.length() ?: 0) + 620)),
      Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      strokeWidth = 1.4f
      style = Paint.Style.STROKE
    }
    val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      strokeWidth = if (boldTicket) 2.8f else 1.8f
      style = Paint.Style.STROKE
    }
    val dashPaint = Paint(linePaint).apply {
      strokeWidth = 1.5f
      pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
    }
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      style = Paint.Style.FILL
    }

    var y = padding
    // The business name falls back to the branch name and then to a fixed default; the
    // system-print HTML follows the same rule.
    val businessName = receipt.optString("businessName").ifBlank { receipt.optString("branchName").ifBlank { "VokePOS" } }
    val branchName = receipt.optString("branchName").trim()
    val receiptHeader = receipt.optString("receiptHeader")
    // The invoice number falls back to the sale's local invoice number, and to "-" when that is
    // missing too.
    val invoiceNo = receipt.optString("invoiceNumber").ifBlank { sale.optString("localInvoiceNumber", "-") }
    val createdAt = receipt.optString("createdAt").ifBlank { sale.optString("createdAt") }
    val cashierName = receipt.optString("cashierName")
    val paymentMethod = sale.optString("paymentMethod").ifBlank { "CASH" }
    val customerName = sale.optString("customerName").trim()
    val customerPhone = sale.optString("customerPhone").trim()
    val isDelivery = sale.optBoolean("isDelivery", false)
    val deliveryAddress = sale.optString("deliveryAddress").trim()
    // A missing or undecodable logo yields null, and the brand block then draws the business name
    // as text instead.
    val headerLogo = decodeBitmapDataUrl(receipt.optString("businessLogo"))
    // Font sizes scale with the paper width: 384 / 196.53543 ≈ 1.95 on 58 mm, and 512 / 279.68506
    // ≈ 1.83 otherwise. The result is kept within 1.45..2.15, so a 576-dot width on 80 mm gives
    // about 2.06.
    val contentRatio = (width / (if (paperSize.lowercase(Locale.US).contains("58")) 196.53543f else 279.68506f)).coerceIn(1.45f, 2.15f)
    // A missing, non-numeric, zero or negative font scale means 1. Other values are clamped to
    // 0.75..1.60.
    val savedReceiptFontScale = safeDouble(receipt.opt("receiptFontScale")).takeIf { it > 0.0 }
    val receiptFontScale = savedReceiptFontScale?.coerceIn(0.75, 1.60)?.toFloat() ?: 1f

    // With ratio 1.95 and font scale 1, a base of 10 becomes about 19.5 px. No size goes below 9
    // px.
    fun scaledTextSize(base: Float): Float = (base * contentRatio * receiptFontScale).coerceAtLeast(9f)

    // Label on the left, value on the right; returns the row height.
    fun line(label: String, value: String, size: Float, bold: Boolean = true): Float {
      // The label column takes 44% of the content width, and the value column gets the rest after
      // an 8-px gap. A blank value prints as "-", and the row height is the taller wrapped block
      // plus 3 px.
      val labelWidth = (contentWidth * 0.44f).toInt()
      return max(
        drawTextBlock(canvas, label, padding, y, labelWidth, size, bold, TextAlign.LEFT),
        drawTextBlock(canvas, value.ifBlank { "-" }, padding + labelWidth + 8, y, contentWidth - labelWidth - 8, size, true, TextAlign.RIGHT)
      ) + 3f
    }

    // Draws at the current y without moving it; callers add their own spacing around dividers.
    fun drawDivider(solid: Boolean = false) {
      canvas.drawLine(padding, y, width - padding, y, if (solid) linePaint else dashPaint)
    }

    fun drawHeaderBox(left: Float, top: Float, right: Float, bottom: Float, radius: Float = 8f, boxPaint: Paint = paint) {
      canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, boxPaint)
    }

    // When framed, the border is drawn last, from the saved top to the final y, because its height
    // is known only after the logo and text are placed.
    fun drawBrand(framed: Boolean = false) {
      val top = y
      y += if (framed) 6f else 0f
      val left = padding + if (framed) 6f else 0f
      val brandWidth = contentWidth - if (framed) 12 else 0
      if (headerLogo != null) {
        // The logo is fitted into a box of min(brand width, 130 × ratio) by 55 × ratio and is
        // never enlarged. A 400 × 200 logo with ratio 1.95 gets scale min(254/400, 107/200) ≈
        // 0.54, which is about 214 × 107.
        val logoScale = min(
          min(brandWidth.toFloat(), 130f * contentRatio) / headerLogo.width,
          55f * contentRatio / headerLogo.height
        ).coerceAtMost(1f)
        val logoWidth = max(1, (headerLogo.width * logoScale).toInt())
        val logoHeight = max(1, (headerLogo.height * logoScale).toInt())
        val logoLeft = left + (brandWidth - logoWidth) / 2f
        canvas.drawBitmap(headerLogo, null, RectF(logoLeft, y, logoWidth + logoLeft, y + logoHeight), Paint(Paint.ANTI_ALIAS_FLAG))
        y += logoHeight + 4f
      } else {
        y += drawTextBlock(
          canvas,
          businessName,
          left,
          y,
          brandWidth,
          scaledTextSize(if (boldTicket) 22f else if (whiteTicket) 21f else 18f),
          true,
          TextAlign.CENTER
        )
      }
      // The branch line is skipped when it repeats the business name, including when the business
      // name itself fell back to the branch.
      if (branchName.isNotBlank() && branchName != businessName) {
        y += 2f
        y += drawTextBlock(canvas, branchName, left, y, brandWidth, scaledTextSize(10f), true, TextAlign.CENTER)
      }
      if (receiptHeader.isNotBlank()) {
        y += 4f
        y += drawTextBlock(canvas, receiptHeader, left, y, brandWidth, scaledTextSize(9f), true, TextAlign.CENTER)
      }
      y += if (framed) 6f else 0f
      if (framed) drawHeaderBox(padding, top, width - padding, y)
    }

    fun drawDeliveryBlock() {
      // Drawn only for delivery sales that carry an address. The block is outlined with a solid
      // rounded box.
      if (!isDelivery || deliveryAddress.isBlank()) return
      val top = y
      y += 7f
      y += drawTextBlock(canvas, "عنوان الديليفري", padding + 7f, y, contentWidth - 14, scaledTextSize(10f), true, TextAlign.RIGHT)
      y += 4f
      y += drawTextBlock(canvas, deliveryAddress, padding + 7f, y, contentWidth - 14, scaledTextSize(10f), true, TextAlign.RIGHT)
      y += 7f
      drawHeaderBox(padding, top, width - padding, y, 8f, linePaint)
      y += 6f
    }

    fun drawInfoLines(size: Float) {
      y += line("Payment", paymentMethod, size)
      if (customerName.isNotBlank()) y += line("Customer", customerName, size)
      // The phone line also needs a customer name, so a phone number alone is not printed.
      if (customerName.isNotBlank() && customerPhone.isNotBlank()) y += line("Phone", customerPhone, size)
      // The cashier falls back to the sale's operatorName and then to "POS".
      y += line("Cashier", cashierName.ifBlank { sale.optString("operatorName").ifBlank { "POS" } }, size)
    }

    fun itemName(item: JSONObject, index: Int): String {
      // Item label fallback: productName, then name, then productId, then "Item n" counting from
      // 1.
      return item.optString("productName")
        .ifBlank { item.optString("name").ifBlank { item.optString("productId", "Item ${index + 1}") } }
    }

    // Subtotal prints totalAmount and the emphasised total prints netAmount. Discount, delivery
    // fee and tax rows appear only when positive.
    fun drawSummary(totalLabel: String = "Total", framed: Boolean = false, filled: Boolean = false) {
      y += 4f
      val right = width - padding
      canvas.drawLine(padding, y, right, y, if (boldTicket) linePaint else dashPaint)
      y += 7f
      y += line("Subtotal", money(sale.opt("totalAmount")), scaledTextSize(10f))
      val discount = safeDouble(sale.opt("discount"))
      val tax = safeDouble(sale.opt("taxAmount"))
      val delivery = safeDouble(sale.opt("deliveryFee"))
      if (discount > 0) y += line("Discount", "-" + money(discount), scaledTextSize(10f))
      if (delivery > 0) y += line("Delivery", money(delivery), scaledTextSize(10f))
      if (tax > 0) y += line("Tax", money(tax), scaledTextSize(10f))
      y += 5f
      val totalTop = y
      // The total band's height reuses a scaled text size (24 or 28) rather than a measured text
      // height. Afterwards y moves to the band's bottom plus 6 or 8 px.
      val totalHeight = scaledTextSize(if (boldTicket) 28f else 24f)
      val half = contentWidth / 2
      // Filled mode draws white text on a black rounded band. The default mode draws a solid rule
      // and black text.
      if (filled) {
        canvas.drawRoundRect(RectF(padding, y, right, y + totalHeight), 7f, 7f, fillPaint)
        drawTextBlock(canvas, totalLabel, padding + 8f, y + 7f, half - 8, scaledTextSize(12f), true, TextAlign.LEFT, Color.WHITE)
        drawTextBlock(canvas, money(sale.opt("netAmount")), padding + half, y + 6f, half - 6, scaledTextSize(13f), true, TextAlign.RIGHT, Color.WHITE)
      } else {
        canvas.drawLine(padding, y, right, y, linePaint)
        y += 5f
        drawTextBlock(canvas, totalLabel, padding, y, half - 4, scaledTextSize(12f), true, TextAlign.LEFT)
        drawTextBlock(canvas, money(sale.opt("netAmount")), padding + half, y, half, scaledTextSize(12f), true, TextAlign.RIGHT)
      }
      val totalBottom = totalTop + totalHeight
      y = totalBottom + if (framed) 6f else 8f
      // The frame is drawn only in unfilled mode, since the filled band already has its own shape.
      if (framed && !filled) drawHeaderBox(padding, totalTop, right, totalBottom, 8f, linePaint)
    }

    fun drawFooter() {
      // The optional footer note comes before the fixed credit line, which all five layouts print.
      val footerNote = receipt.optString("footerNote")
      if (footerNote.isNotBlank()) {
        y += 4f
        y += drawTextBlock(canvas, footerNote, padding, y, contentWidth, scaledTextSize(9f), true, TextAlign.CENTER)
      }
      y += 5f
      y += drawTextBlock(canvas, "By pos-vendor.example - 555-0100", padding, y, contentWidth, scaledTextSize(8f), true, TextAlign.CENTER)
    }

    // Compact layout: a framed brand and a dashed box around the invoice and info lines. Each item
    // follows as its name plus quantity × price = total, with a dashed divider.
    if (compactTicket) {
      drawBrand(framed = true)
      y += 5f
      y += line("Invoice Reference", invoiceNo, scaledTextSize(9f))
      y += drawTextBlock(canvas, readableDate(createdAt), padding, y, contentWidth, scaledTextSize(9f), true, TextAlign.CENTER)
      y += 6f
      drawDeliveryBlock()
      val infoTop = y
      y += 6f
      drawInfoLines(scaledTextSize(9f))
      y += 5f
      drawHeaderBox(padding, infoTop, width - padding, y, 8f, dashPaint)
      y += 5f
      if (items != null && items.length() != 0) {
        for (index in 0 until items.length()) {
          val item = items.optJSONObject(index) ?: continue
          // The line total is the item's "total" when present, else quantity × unitPrice −
          // discount. For example, quantity 2, unitPrice "1,250" and discount 100 give 2400.00,
          // because safeDouble drops commas.
          val lineTotal = item.opt("total") ?: ((safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice"))) - safeDouble(item.opt("discount")))
          val totalText = money(lineTotal)
          y += drawTextBlock(canvas, itemName(item, index), padding, y, contentWidth, scaledTextSize(10f), true, TextAlign.LEFT)
          y += drawTextBlock(
            canvas,
            numberString(item.opt("quantity"), 0.0) + " x " + money(item.opt("unitPrice")) + " = " + totalText,
            padding,
            y,
            contentWidth,
            scaledTextSize(9f),
            true,
            TextAlign.LEFT
          )
          val discount = safeDouble(item.opt("discount"))
          if (discount > 0) y += drawTextBlock(canvas, "Discount -" + money(discount), padding, y, contentWidth, scaledTextSize(9f), true, TextAlign.LEFT)
          y += 4f
          drawDivider()
          y += 5f
        }
      } else {
        // An empty or missing item list prints a centered placeholder here and in the classic
        // layout. The other layouts print nothing in its place.
        y += drawTextBlock(canvas, "No items", padding, y, contentWidth, scaledTextSize(10f), true, TextAlign.CENTER)
      }
      drawSummary()
      drawFooter()
    } else if (whiteTicket) {
      // White ticket: content is indented 7 px inside an outer solid box drawn at the end. The
      // invoice number sits in a dashed badge whose top is recorded before the text is drawn.
      val ticketTop = y
      y += 7f
      drawBrand()
      y += 7f
      val inset = padding + 7f
      val insetWidth = contentWidth - 14
      y += drawTextBlock(canvas, readableDate(createdAt), inset, y, insetWidth, scaledTextSize(9f), true, TextAlign.CENTER)
      y += 7f
      drawDivider()
      y += 7f
      y += drawTextBlock(canvas, "Invoice Reference", inset, y, insetWidth, scaledTextSize(9f), true, TextAlign.CENTER)
      val badgeTop = y + 4f
      y += 12f
      y += drawTextBlock(canvas, invoiceNo, padding + 12f, y, contentWidth - 24, scaledTextSize(15f), true, TextAlign.CENTER)
      y += 10f
      val right = width - padding
      drawHeaderBox(inset, badgeTop, right - 7f, y, 8f, dashPaint)
      y += 7f
      drawDivider()
      y += 7f
      drawDeliveryBlock()
      drawInfoLines(scaledTextSize(10f))
      y += 5f
      drawDivider()
      y += 7f
      if (items != null) {
        for (index in 0 until items.length()) {
          val item = items.optJSONObject(index) ?: continue
          val lineTotal = item.opt("total") ?: ((safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice"))) - safeDouble(item.opt("discount")))
          val totalText = money(lineTotal)
          y += drawTextBlock(canvas, itemName(item, index), inset, y, insetWidth, scaledTextSize(10f), true, TextAlign.LEFT)
          y += drawTextBlock(
            canvas,
            numberString(item.opt("quantity"), 0.0) + " x " + money(item.opt("unitPrice")) + " = " + totalText,
            inset,
            y,
            insetWidth,
            scaledTextSize(9f),
            true,
            TextAlign.LEFT
          )
          y += 4f
          drawDivider()
          y += 5f
        }
      }
      // This layout frames the total row with a solid box.
      drawSummary(totalLabel = "Total", framed = true)
      drawFooter()
      y += 7f
      drawHeaderBox(padding, ticketTop, right, y, 6f, linePaint)
    } else if (ledgerTicket) {
      // Ledger layout: items are drawn as a bordered four-column table.
      val ticketTop = y
      y += 7f
      drawBrand()
      y += 5f
      val inset = padding + 7f
      val insetWidth = contentWidth - 14
      y += drawTextBlock(canvas, "Invoice Reference: $invoiceNo", inset, y, insetWidth, scaledTextSize(9f), true, TextAlign.CENTER)
      y += drawTextBlock(canvas, readableDate(createdAt), inset, y, insetWidth, scaledTextSize(9f), true, TextAlign.CENTER)
      y += 5f
      val right = width - padding
      canvas.drawLine(padding, y, right, y, linePaint)
      y += 6f
      drawDeliveryBlock()
      drawInfoLines(scaledTextSize(9.5f))
      y += 6f
      val tableLeft = padding + 4f
      val tableWidth = contentWidth - 8f
      // Quantity, price and total take 15%, 22% and 24% of the table width, and the name gets the
      // remaining 39%. A 350-px table gives 52.5, 77, 84 and 136.5 px.
      val qtyWidth = tableWidth * 0.15f
      val priceWidth = tableWidth * 0.22f
      val totalWidth = tableWidth * 0.24f
      val nameWidth = tableWidth - qtyWidth - priceWidth - totalWidth
      val headerTop = y
      // The header row's height is a scaled 22-px size, and its text sits 4 px below the top.
      val headerBottom = y + scaledTextSize(22f)
      val tableRight = tableLeft + tableWidth
      canvas.drawRect(tableLeft, headerTop, tableRight, headerBottom, paint)
      val qtyLeft = tableLeft + nameWidth
      canvas.drawLine(qtyLeft, headerTop, qtyLeft, headerBottom, paint)
      val priceLeft = qtyLeft + qtyWidth
      canvas.drawLine(priceLeft, headerTop, priceLeft, headerBottom, paint)
      val totalLeft = priceLeft + priceWidth
      canvas.drawLine(totalLeft, headerTop, totalLeft, headerBottom, paint)
      val nameTextLeft = tableLeft + 3f
      val nameTextWidth = nameWidth.toInt() - 6
      drawTextBlock(canvas, "Item", nameTextLeft, y + 4f, nameTextWidth, scaledTextSize(8f), true, TextAlign.LEFT)
      val qtyTextLeft = qtyLeft + 2f
      val qtyTextWidth = qtyWidth.toInt() - 4
      drawTextBlock(canvas, "Qty", qtyTextLeft, y + 4f, qtyTextWidth, scaledTextSize(8f), true, TextAlign.CENTER)
      val priceTextLeft = priceLeft + 2f
      val priceTextWidth = priceWidth.toInt() - 4
      drawTextBlock(canvas, "Price", priceTextLeft, y + 4f, priceTextWidth, scaledTextSize(8f), true, TextAlign.RIGHT)
      val totalTextLeft = totalLeft + 2f
      val totalTextWidth = totalWidth.toInt() - 4
      drawTextBlock(canvas, "Total", totalTextLeft, y + 4f, totalTextWidth, scaledTextSize(8f), true, TextAlign.RIGHT)
      y = headerBottom
      if (items != null) {
        for (index in 0 until items.length()) {
          val item = items.optJSONObject(index) ?: continue
          val rowTop = y
          // Row height is the wrapped item name or a scaled 18 px, whichever is taller, plus 8 px.
          // Quantity, price and total are drawn in the same row without changing its height.
          val rowBottom = rowTop + (max(
            drawTextBlock(canvas, itemName(item, index), nameTextLeft, y + 4f, nameTextWidth, scaledTextSize(8.5f), true, TextAlign.LEFT),
            scaledTextSize(18f)
          ) + 8f)
          canvas.drawRect(tableLeft, rowTop, tableRight, rowBottom, paint)
          canvas.drawLine(qtyLeft, rowTop, qtyLeft, rowBottom, paint)
          canvas.drawLine(priceLeft, rowTop, priceLeft, rowBottom, paint)
          canvas.drawLine(totalLeft, rowTop, totalLeft, rowBottom, paint)
          val textTop = rowTop + 4f
          drawTextBlock(canvas, numberString(item.opt("quantity"), 0.0), qtyTextLeft, textTop, qtyTextWidth, scaledTextSize(8.5f), true, TextAlign.CENTER)
          drawTextBlock(canvas, money(item.opt("unitPrice")), priceTextLeft, textTop, priceTextWidth, scaledTextSize(8.5f), true, TextAlign.RIGHT)
          drawTextBlock(canvas, money(item.opt("total") ?: ((safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice"))) - safeDouble(item.opt("discount")))), totalTextLeft, textTop, totalTextWidth, scaledTextSize(8.5f), true, TextAlign.RIGHT)
          y = rowBottom
        }
      }
      y += 6f
      drawSummary()
      drawFooter()
      y += 7f
      drawHeaderBox(padding, ticketTop, right, y, 6f, linePaint)
    } else if (boldTicket) {
      // Bold thermal layout: thicker solid rules and a large invoice number. Item names use a
      // scaled 13 px, with a label/value line setting quantity × price against the line total.
      drawBrand()
      y += 7f
      canvas.drawLine(padding, y, width - padding, y, linePaint)
      y += 8f
      y += drawTextBlock(canvas, "Invoice Reference", padding, y, contentWidth, scaledTextSize(10f), true, TextAlign.CENTER)
      y += drawTextBlock(canvas, invoiceNo, padding, y, contentWidth, scaledTextSize(15f), true, TextAlign.CENTER)
      y += drawTextBlock(canvas, readableDate(createdAt), padding, y, contentWidth, scaledTextSize(10f), true, TextAlign.CENTER)
      y += 7f
      drawDeliveryBlock()
      drawDivider()
      y += 8f
      drawInfoLines(scaledTextSize(10f))
      y += 6f
      drawDivider()
      y += 7f
      if (items != null) {
        for (index in 0 until items.length()) {
          val item = items.optJSONObject(index) ?: continue
          y += drawTextBlock(canvas, itemName(item, index), padding, y, contentWidth, scaledTextSize(13f), true, TextAlign.LEFT)
          y += line(
            numberString(item.opt("quantity"), 0.0) + " x " + money(item.opt("unitPrice")),
            money(item.opt("total") ?: ((safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice"))) - safeDouble(item.opt("discount")))),
            scaledTextSize(10f)
          )
          val discount = safeDouble(item.opt("discount"))
          if (discount > 0) y += line("Discount", "-" + money(discount), scaledTextSize(10f))
          y += 6f
          drawDivider()
          y += 6f
        }
      }
      drawSummary()
      drawFooter()
    } else {
      // Classic layout, also used for unknown templates: each item sits in its own rounded box,
      // with the name in 66% of the width and the line total on the right.
      val boxTop = y
      y += 8f
      drawBrand()
      y += 7f
      val right = width - padding
      canvas.drawLine(padding, y, right, y, dashPaint)
      y += 8f
      val inset = padding + 8f
      val insetWidth = contentWidth - 16
      y += drawTextBlock(canvas, "Invoice Reference: $invoiceNo", inset, y, insetWidth, scaledTextSize(10f), true, TextAlign.CENTER)
      y += drawTextBlock(canvas, readableDate(createdAt), inset, y, insetWidth, scaledTextSize(10f), true, TextAlign.CENTER)
      y += 8f
      drawDeliveryBlock()
      drawInfoLines(scaledTextSize(10f))
      y += 6f

      if (items != null && items.length() != 0) {
        for (index in 0 until items.length()) {
          val item = items.optJSONObject(index) ?: continue
          val rowTop = y
          y += 6f
          val total = item.opt("total") ?: ((safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice"))) - safeDouble(item.opt("discount")))
          val totalText = money(total)
          val nameWidth = (contentWidth * 0.66f).toInt()
          // Name and total are drawn side by side from the same y, so the row advances by the
          // taller of the two.
          val left = drawTextBlock(canvas, itemName(item, index), inset, y, nameWidth, scaledTextSize(10.5f), true, TextAlign.LEFT)
          // The total column starts 12 px plus the name width from the left padding and takes what
          // is left minus 18 px. With a 366-px content width, the name gets 241 px and the total
          // 107 px.
          val rightHeight = drawTextBlock(
            canvas,
            totalText,
            padding + 12f + nameWidth,
            y,
            contentWidth - nameWidth - 18,
            scaledTextSize(10.5f),
            true,
            TextAlign.RIGHT
          )
          y += max(left, rightHeight)
          y += drawTextBlock(
            canvas,
            numberString(item.opt("quantity"), 0.0) + " x " + money(item.opt("unitPrice")) + " = " + totalText,
            inset,
            y,
            insetWidth,
            scaledTextSize(9.5f),
            true,
            TextAlign.LEFT
          )
          val discount = safeDouble(item.opt("discount"))
          if (discount > 0) {
            y += drawTextBlock(
              canvas,
              "Discount: -" + money(discount),
              inset,
              y,
              insetWidth,
              scaledTextSize(9f),
              true,
              TextAlign.LEFT
            )
          }
          y += 6f
          drawHeaderBox(padding + 2f, rowTop, right - 2f, y, 8f, linePaint)
          y += 6f
        }
      } else {
        y += drawTextBlock(canvas, "No items", inset, y, insetWidth, scaledTextSize(11f), true, TextAlign.CENTER)
      }

      drawSummary()
      drawFooter()
      y += 8f
      drawHeaderBox(padding, boxTop, right, y, 9f, linePaint)
    }

    // Bottom padding mirrors the top padding before cropping.
    y += padding

    // The crop height is the drawn height rounded up, at least 1 and at most the canvas height.
    // trimBottomWhitespace then removes any blank rows beyond a 24-row margin.
    val cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, min(bitmap.height, max(1, ceil(y).toInt())))
    bitmap.recycle()
    return trimBottomWhitespace(cropped)
  }

  /**
   * Draws a kitchen ticket from plain text lines: a title, an optional subtitle, an optional
   * order-number chip, then each remaining line styled by its content. The template selects sizes
   * and extras. Small paper here means 384 dots or less, a stricter threshold than the receipt
   * renderer uses.
   */
  private fun renderKitchenTextBitmap(text: String, paperSize: String, profile: JSObject?, rawTemplate: String, orderNumber: String): Bitmap {
    val width = paperWidthDots(paperSize, profile)
    val smallWidth = width <= 384
    val template = rawTemplate.lowercase(Locale.US).ifBlank { "classic" }
    val isCompact = template == "compact"
    val isBold = template == "bold"
    val isBoxed = template == "boxed"
    val isChecklist = template == "checklist"
    val isStation = template == "station"
    // Padding is 8 (small) or 10 for compact, 14 for boxed, and 12 (small) or 16 for the rest.
    val padding = if (isCompact && smallWidth) 8f else if (isCompact) 10f else if (isBoxed) 14f else if (smallWidth) 12f else 16f
    val contentWidth = (width - padding * 2).toInt()
    // Lines are trimmed and blank lines dropped, so every line position below counts only
    // non-blank lines.
    val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
    val linePitch = if (isCompact) {
      if (smallWidth) 26 else 30
    } else if (isBold || isStation) {
      if (smallWidth) 40 else 48
    } else {
      if (smallWidth) 34 else 40
    }
    // Canvas height before cropping: a 20-line classic ticket on small paper starts at 20 × 34 +
    // 360 = 1040 rows, kept within 520..24000.
    val bitmap = Bitmap.createBitmap(
      width,
      min(24000, max(520, lines.size * linePitch + 360)),
      Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)

    val strongStrokeWidth = when {
      isBold || isStation -> if (smallWidth) 2.8f else 3.4f
      isCompact -> 1.6f
      smallWidth -> 2.0f
      else -> 2.5f
    }
    val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      strokeWidth = strongStrokeWidth
    }
    val dashPaint = Paint(linePaint).apply {
      pathEffect = DashPathEffect(floatArrayOf(if (isCompact) 6f else 10f, if (isCompact) 5f else 7f), 0f)
    }
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      style = Paint.Style.FILL
    }
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      style = Paint.Style.STROKE
      strokeWidth = if (smallWidth) 2.0f else 2.8f
    }

    var y = padding
    // Station tickets take the second line as the title and the first as the subtitle; other
    // templates use the first and second lines. With one line, that line is the title for every
    // template. With none, a fixed Arabic default is used.
    val title = lines.drop(if (isStation) 1 else 0).firstOrNull() ?: lines.firstOrNull() ?: "طلب مطبخ"
    val subtitle = if (isStation) lines.firstOrNull() else lines.getOrNull(1)
    val titleSize = if (isStation) {
      if (smallWidth) 31f else 38f
    } else if (isBold) {
      if (smallWidth) 30f else 35f
    } else if (isCompact) {
      if (smallWidth) 22f else 25f
    } else {
      if (smallWidth) 26f else 30f
    }
    y += drawTextBlock(canvas, title, padding, y, contentWidth, titleSize, true, TextAlign.CENTER)
    // A subtitle identical to the title is not repeated, which covers the single-line station
    // case.
    if (!subtitle.isNullOrBlank() && subtitle != title) {
      y += if (isCompact) 2f else 5f
      y += drawTextBlock(canvas, subtitle, padding, y, contentWidth, if (smallWidth) 17f else 20f, true, TextAlign.CENTER)
    }
    // Without an explicit order number, the first line containing the Arabic order label or
    // "Order" is used, taking the text after its first colon. A line with no colon is used whole.
    val detectedOrder = orderNumber.ifBlank {
      lines.firstOrNull { it.contains("رقم الطلب") || it.contains("Order", ignoreCase = true) }?.substringAfter(":")?.trim().orEmpty()
    }
    // The black order chip is drawn only for the bold, station, boxed and checklist templates; the
    // others just add a gap.
    if (detectedOrder.isNotBlank() && (isBold || isStation || isBoxed || isChecklist)) {
      val chipLeft = padding
      val chipTop = y + if (isCompact) 5f else 8f
      val chipHeight = if (smallWidth) 40f else 48f
      canvas.drawRoundRect(RectF(chipLeft, chipTop, width - padding, chipTop + chipHeight), 7f, 7f, fillPaint)
      drawTextBlock(canvas, "" + detectedOrder, chipLeft + 8f, chipTop + 8f, contentWidth - 16, if (smallWidth) 22f else 26f, true, TextAlign.CENTER, Color.WHITE)
      y = chipTop + chipHeight + if (isCompact) 7f else 10f
    } else {
      y += if (isCompact) 5f else 8f
    }
    // The first two lines served as title and subtitle, so the body starts at the third. A
    // one-line text has no body.
    lines.drop(if (lines.size > 1) 2 else 1).forEach { line ->
      val isDivider = line.all { it == '=' || it == '-' || it == '.' || it.isWhitespace() }
      // A line made only of '=', '-', '.' and spaces becomes a drawn rule. It is solid when it
      // contains '=' or the template is boxed, and dashed otherwise.
      if (isDivider) {
        canvas.drawLine(
          padding,
          y,
          width - padding,
          y,
          if (line.contains("=") || isBoxed) linePaint else dashPaint
        )
        y += if (isCompact) 6f else 10f
      } else {
        // Check items are recognised by a ballot-box character, a leading "[ ]" or a leading "- ".
        // A line with a colon that is not a check item is styled as a key/value line.
        val isCheckItem = line.contains("☐") || line.startsWith("[ ]") || line.startsWith("- ")
        // Lines mentioning either brand word are treated as the footer, drawn centered and
        // smaller.
        val isFooterBrand = line.contains("VokePOS", ignoreCase = true) || line.contains("TalroTra", ignoreCase = true)
        val isKeyValue = line.contains(":") && !isCheckItem
        val cleanLine = if (isChecklist && line.startsWith("[ ]")) line.removePrefix("[ ]").trim() else line
        val textSize = if (isFooterBrand) {
          if (smallWidth) 13f else 15f
        } else if (isCheckItem) {
          if (isBold) {
            if (smallWidth) 26f else 31f
          } else if (isStation) {
            if (smallWidth) 24f else 29f
          } else if (isCompact) {
            if (smallWidth) 19f else 22f
          } else {
            if (smallWidth) 22f else 26f
          }
        } else if (isKeyValue) {
          if (isCompact) {
            if (smallWidth) 15f else 17f
          } else {
            if (smallWidth) 17f else 19f
          }
        } else {
          if (smallWidth) 16f else 18f
        }
        // Checklist lines starting with "[ ]" get an outlined square at the right edge. Their
        // text, with the marker removed, is laid out in the width left of the square.
        if (isChecklist && line.startsWith("[ ]")) {
          val boxSize = if (smallWidth) 16f else 19f
          canvas.drawRect(width - padding - boxSize, y + 5f, width - padding, y + 5f + boxSize, strokePaint)
          val textWidth = (contentWidth - boxSize - 8f).toInt()
          y += drawTextBlock(canvas, cleanLine, padding, y, textWidth.coerceAtLeast(1), if (smallWidth) 22f else 26f, true, TextAlign.RIGHT)
        } else {
          val textAlign = if (isFooterBrand) TextAlign.CENTER else TextAlign.RIGHT
          y += drawTextBlock(canvas, cleanLine, padding, y, contentWidth, textSize, true, textAlign)
        }
        // Spacing after a line: 5 for the footer, 3 or 7 after check items (compact or not),
        // otherwise 2 or 4.
        y += if (isFooterBrand) 5f else if (isCheckItem && isCompact) 3f else if (isCheckItem) 7f else if (isCompact) 2f else 4f
      }
    }
    if (isBoxed) {
      // The boxed frame sits half a padding inside the paper edges and ends half a padding below
      // the last line.
      canvas.drawRoundRect(RectF(padding / 2f, padding / 2f, width - padding / 2f, y + padding / 2f), 9f, 9f, strokePaint)
    }
    y += padding

    val cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, min(bitmap.height, max(1, ceil(y).toInt())))
    bitmap.recycle()
    return trimBottomWhitespace(cropped)
  }

  /**
   * Draws text extracted from HTML for the fallback print. The first line becomes a large centered
   * title, and the last total-like line gets a black band. Other lines are aligned by script.
   */
  private fun renderDesignedTextFallbackBitmap(text: String, paperSize: String, profile: JSObject?): Bitmap {
    val width = paperWidthDots(paperSize, profile)
    val isBigPaper = width > 512
    val padding = if (isBigPaper) 18f else 14f
    val contentWidth = (width - padding * 2).toInt()
    val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
    val bitmap = Bitmap.createBitmap(width, min(24000, max(700, lines.size * (if (isBigPaper) 44 else 38) + 420)), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; strokeWidth = if (isBigPaper) 2.5f else 2f }
    val dashPaint = Paint(linePaint).apply { pathEffect = DashPathEffect(floatArrayOf(9f, 7f), 0f) }
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.FILL }
    var y = padding
    val title = lines.firstOrNull() ?: "VokePOS"
    y += drawTextBlock(canvas, title, padding, y, contentWidth, if (isBigPaper) 34f else 29f, true, TextAlign.CENTER) + 10f
    canvas.drawLine(padding, y, width - padding, y, linePaint)
    y += 16f
    // indexOfLast picks the final total-like line, so a later net amount wins over an earlier
    // subtotal. A value of -1 means no band is drawn.
    val totalIndex = lines.indexOfLast { it.contains("Total", ignoreCase = true) || it.contains("الإجمالي") || it.contains("الصافي") || it.contains("Net", ignoreCase = true) }
    // Only the first line containing the brand word gets the footer style.
    val footerIndex = lines.indexOfFirst { it.contains("TalroTra", ignoreCase = true) }
    lines.forEachIndexed { index, line ->
      if (index == 0) return@forEachIndexed
      // The title line is skipped in this loop, even when it is also the total-like line.
      val isTotal = index == totalIndex
      val isFooter = index == footerIndex
      if (isTotal) {
        val boxTop = y + 8f
        val boxH = if (isBigPaper) 64f else 54f
        canvas.drawRoundRect(RectF(padding, boxTop, width - padding, boxTop + boxH), 13f, 13f, fillPaint)
        drawTextBlock(canvas, line, padding + 10f, boxTop + 10f, contentWidth - 20, if (isBigPaper) 26f else 22f, true, TextAlign.CENTER, Color.WHITE)
        y = boxTop + boxH + 12f
      } else {
        val isInfo = line.contains("Invoice", true) || line.contains("رقم الفاتورة") || line.contains("Payment", true) || line.contains("Customer", true) || line.contains("Cashier", true)
        // Lines with invoice, payment, customer or cashier words get a dashed rule above them once
        // the cursor is more than 80 px below the top padding. Info lines close to the title
        // therefore stay unseparated.
        if (isInfo && y > padding + 80f) {
          canvas.drawLine(padding, y, width - padding, y, dashPaint)
          y += 10f
        }
        val size = when {
          isFooter -> if (isBigPaper) 18f else 16f
          // Lines of 24 characters or fewer are set larger; longer lines drop to 21 or 18 px to
          // reduce wrapping.
          line.length <= 24 -> if (isBigPaper) 24f else 21f
          else -> if (isBigPaper) 21f else 18f
        }
        // Any character in the Arabic block U+0600..U+06FF marks the line as Arabic and selects
        // the RIGHT alignment.
        val hasArabic = line.any { it.code in 0x0600..0x06FF }
        val align = if (hasArabic) TextAlign.RIGHT else TextAlign.LEFT
        y += drawTextBlock(canvas, line, padding, y, contentWidth, size, true, align) + 8f
      }
    }
    y += 8f
    canvas.drawLine(padding, y, width - padding, y, dashPaint)
    y += padding
    return trimBottomWhitespace(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, min(bitmap.height, max(1, ceil(y).toInt()))).also { bitmap.recycle() })
  }

  /**
   * Fixed layout for printer tests: business name, a title, branch, paper size and date pairs, an
   * instruction line and the credit line. It starts on a canvas of 520 or 620 rows and is cropped
   * to the drawn height.
   */
  private fun renderPrinterTestBitmap(receipt: JSObject, paperSize: String, profile: JSObject?): Bitmap {
    val width = paperWidthDots(paperSize, profile, receipt)
    val isSmall = width <= 512
    val padding = if (isSmall) 12f else 16f
    val contentWidth = (width - padding * 2).toInt()
    val bitmap = Bitmap.createBitmap(width, if (isSmall) 520 else 620, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; strokeWidth = if (isSmall) 2f else 2.4f }
    val dashPaint = Paint(linePaint).apply { pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f) }
    var y = padding
    val businessName = receipt.optString("businessName").ifBlank { "VokePOS" }
    // The branch falls back to an Arabic placeholder text, not to the business name.
    val branchName = receipt.optString("branchName").ifBlank { "اختبار الطابعة" }
    y += drawTextBlock(canvas, businessName, padding, y, contentWidth, if (isSmall) 26f else 30f, true, TextAlign.CENTER)
    y += drawTextBlock(canvas, "اختبار طباعة", padding, y, contentWidth, if (isSmall) 19f else 22f, true, TextAlign.CENTER) + 8f
    canvas.drawLine(padding, y, width - padding, y, linePaint)
    y += 12f
    y += drawPair(canvas, "الفرع", branchName, padding, y, contentWidth, isSmall)
    // The paper size is printed as passed, so an empty size leaves the value blank.
    y += drawPair(canvas, "الورق", paperSize, padding, y, contentWidth, isSmall)
    val createdAt = receipt.optString("createdAt")
    y += drawPair(canvas, "التاريخ", readableDate(createdAt), padding, y, contentWidth, isSmall) + 8f
    canvas.drawLine(padding, y, width - padding, y, dashPaint)
    y += 12f
    y += drawTextBlock(
      canvas,
      "إذا كانت هذه الورقة واضحة ومكتملة، اضغط تأكيد داخل التطبيق.",
      padding,
      y,
      contentWidth,
      if (isSmall) 18f else 20f,
      true,
      TextAlign.RIGHT
    ) + 8f
    y += drawTextBlock(canvas, "VokePOS printer test", padding, y, contentWidth, if (isSmall) 16f else 18f, true, TextAlign.CENTER) + 8f
    canvas.drawLine(padding, y, width - padding, y, dashPaint)
    y += 12f
    y += drawTextBlock(canvas, "By pos-vendor.example - 555-0100", padding, y, contentWidth, if (isSmall) 14f else 16f, true, TextAlign.CENTER)
    y += padding

    val cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, min(bitmap.height, max(1, ceil(y).toInt())))
    bitmap.recycle()
    return trimBottomWhitespace(cropped)
  }

  /**
   * Draws the value in the left 60% (less an 8-px gap) and the label in the right 40%, as in a
   * right-to-left form. A 360-px line gives 144 px of label and 208 px of value. Returns the
   * taller block plus 3 px.
   */
  private fun drawPair(
    canvas: Canvas,
    label: String,
    value: String,
    xStart: Float,
    yStart: Float,
    lineWidth: Int,
    isSmall: Boolean,
    isMuted: Boolean = false,
    textSizeOverride: Float? = null
  ): Float {
    val labelWidth = (lineWidth * 0.40f).toInt()
    val valueWidth = lineWidth - labelWidth - 8
    // The size is the override when given. Otherwise it is 13 for muted small rows, 17 for normal
    // large rows, and 15 for the rest.
    val labelSize = textSizeOverride ?: if (isMuted && isSmall) 13f else if (!isSmall && !isMuted) 17f else 15f
    val valueHeight = drawTextBlock(canvas, value, xStart, yStart, valueWidth, labelSize, true, TextAlign.LEFT)
    val labelHeight = drawTextBlock(canvas, label, xStart + valueWidth + 8, yStart, labelWidth, labelSize, true, TextAlign.RIGHT)
    return max(valueHeight, labelHeight) + 3f
  }

  /**
   * Lays text out with StaticLayout at lineWidth, wrapping as needed, and draws it with its
   * top-left corner at xStart, yStart. Returns the laid-out height so callers can advance their y
   * cursor.
   */
  private fun drawTextBlock(
    canvas: Canvas,
    text: String,
    xStart: Float,
    yStart: Float,
    lineWidth: Int,
    fontSize: Float,
    isBold: Boolean,
    align: TextAlign,
    textColor: Int = Color.BLACK
  ): Float {
    // A new paint and typeface are created for each block.
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = textColor
      textSize = fontSize
      typeface = Typeface.create(Typeface.SANS_SERIF, if (isBold) Typeface.BOLD else Typeface.NORMAL)
    }
    // Alignment is relative to the paragraph direction: NORMAL is its start edge and OPPOSITE its
    // end edge. The direction comes from the first strong character, defaulting to LTR for LEFT
    // and RTL for the other two. A block's visual side therefore depends on its text as well as on
    // align.
    val layoutAlign = when (align) {
      TextAlign.LEFT -> Layout.Alignment.ALIGN_NORMAL
      TextAlign.CENTER -> Layout.Alignment.ALIGN_CENTER
      TextAlign.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
    }
    val direction = if (align == TextAlign.LEFT) TextDirectionHeuristics.FIRSTSTRONG_LTR else TextDirectionHeuristics.FIRSTSTRONG_RTL
    // The width is kept at least 1, so narrow callers never pass zero or a negative width. Turning
    // include-pad off makes the returned height cover only the glyph lines.
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, max(1, lineWidth))
      .setAlignment(layoutAlign)
      .setTextDirection(direction)
      .setLineSpacing(0f, 1.0f)
      .setIncludePad(false)
      .build()
    // save and restore around the translation leave the caller's canvas transform unchanged.
    canvas.save()
    canvas.translate(xStart, yStart)
    layout.draw(canvas)
    canvas.restore()
    return layout.height.toFloat()
  }

  /**
   * Builds a right-to-left HTML document for the Android print dialog from the same receipt fields
   * the bitmap renderer reads. Every text field is escaped, and amounts go through money and
   * numberString.
   */
  private fun htmlReceiptForSystemPrint(receipt: JSObject, paperSize: String): String {
    val sale = receipt.optJSONObject("sale") ?: JSObject()
    val items = sale.optJSONArray("items")
    val itemsHtml = buildString {
      if (items != null) {
        for (index in 0 until items.length()) {
          val item = items.optJSONObject(index) ?: continue
          val name = escapeHtml(item.optString("productName").ifBlank { item.optString("name").ifBlank { item.optString("productId", "-") } })
          val qty = numberString(item.opt("quantity"), 0.0)
          val price = money(item.opt("unitPrice"))
          // Same line-total rule as the bitmap layouts: the item's total if present, else quantity
          // × price − discount.
          val total = money(item.opt("total") ?: (safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice")) - safeDouble(item.opt("discount"))))
          append("<div class=\"item\"><strong>$name</strong><span>$qty x $price = $total</span></div>")
        }
      }
    }
    val business = escapeHtml(receipt.optString("businessName").ifBlank { receipt.optString("branchName").ifBlank { "VokePOS" } })
    val branch = escapeHtml(receipt.optString("branchName"))
    val header = escapeHtml(receipt.optString("receiptHeader"))
    val footer = escapeHtml(receipt.optString("footerNote"))
    // The body is 58mm wide when the paper size contains "58", and 80mm otherwise.
    val width = if (paperSize.contains("58")) "58mm" else "80mm"
    val invoice = escapeHtml(receipt.optString("invoiceNumber").ifBlank { sale.optString("localInvoiceNumber", "-") })
    val date = escapeHtml(readableDate(receipt.optString("createdAt").ifBlank { sale.optString("createdAt") }))
    val payment = escapeHtml(sale.optString("paymentMethod").ifBlank { "CASH" })
    val total = money(sale.opt("totalAmount"))
    val net = money(sale.opt("netAmount"))
    return """
            <!doctype html><html dir="rtl" lang="ar"><head><meta charset="utf-8">
            <style>
            @page { margin: 0; } body { width: $width; margin: 0; padding: 2mm; color:#000; font-family: Arial, Tahoma, sans-serif; font-weight: 800; font-size: 12px; }
            .brand { text-align:center; border-bottom:2px solid #000; padding-bottom:6px; margin-bottom:8px; }
            h1 { margin:0; font-size:20px; } p { margin:4px 0 0; }
            .box { border:1.5px dashed #000; border-radius:6px; padding:6px; margin:7px 0; }
            .line { display:flex; justify-content:space-between; gap:6px; padding:3px 0; }
            .item { border-bottom:1px dashed #000; padding:6px 0; }
            .item strong { display:block; } .item span { direction:ltr; display:block; text-align:left; margin-top:2px; }
            .total { background:#000; color:#fff; border-radius:7px; padding:8px; font-size:15px; margin-top:8px; }
            .footer { text-align:center; border-top:1px dashed #000; margin-top:8px; padding-top:6px; font-size:10px; }
            </style></head><body>
            <div class="brand"><h1>$business</h1><p>$branch</p><p>$header</p></div>
            <div class="box">
              <div class="line"><span>رقم الفاتورة</span><strong>$invoice</strong></div>
              <div class="line"><span>التاريخ</span><strong>$date</strong></div>
              <div class="line"><span>طريقة الدفع</span><strong>$payment</strong></div>
            </div>
            $itemsHtml
            <div class="line"><span>الإجمالي</span><strong>$total</strong></div>
            <div class="line total"><span>الصافي</span><strong>$net</strong></div>
            <div class="footer">$footer<br>By pos-vendor.example - 555-0100</div>
            </body></html>
        """.trimIndent()
  }

  /**
   * Scans upward from the last row while rows are white, then keeps 24 extra rows. If the last
   * dark row is 700 in a 1000-row bitmap, the result has 724 rows. When a crop happens the source
   * is recycled, so callers must use only the returned bitmap.
   */
  private fun trimBottomWhitespace(bitmap: Bitmap): Bitmap {
    var bottom = bitmap.height - 1
    while (bottom > 0 && isWhiteRow(bitmap, bottom)) bottom--
    bottom = min(bitmap.height, bottom + 24)
    // A bitmap with dark content within 24 rows of its bottom is returned unchanged. An all-white
    // bitmap taller than 24 rows is cut to 24 rows.
    if (bottom >= bitmap.height) return bitmap
    val cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, max(1, bottom))
    bitmap.recycle()
    return cropped
  }

  private fun isWhiteRow(bitmap: Bitmap, y: Int): Boolean {
    // Only even x positions are sampled, so a row counts as white when every even pixel in it is
    // light.
    for (x in 0 until bitmap.width step 2) {
      if (isDark(bitmap.getPixel(x, y))) return false
    }
    return true
  }

  /**
   * Pixels with alpha under 16 count as white. Others use a 30/59/11 weighted gray, and a gray
   * below 210 prints: (200,200,200) prints, (220,220,220) does not.
   */
  private fun isDark(pixel: Int): Boolean {
    val alpha = Color.alpha(pixel)
    if (alpha < 16) return false
    val gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100
    return gray < 210
  }

  /**
   * Width precedence: the receipt's printWidthDots, then the profile's, each clamped to 320..576
   * (600 becomes 576). Otherwise it is 384 dots for paper sizes containing "58" and 512 for
   * anything else, including empty.
   */
  private fun paperWidthDots(paperSize: String, profile: JSObject?, receipt: JSObject? = null): Int {
    val receiptWidth = receipt?.optInt("printWidthDots", 0)?.takeIf { it > 0 }
    if (receiptWidth != null) return receiptWidth.coerceIn(320, 576)
    val profileWidth = profile?.optInt("printWidthDots", 0)?.takeIf { it > 0 }
    if (profileWidth != null) return profileWidth.coerceIn(320, 576)
    return if (paperSize.lowercase(Locale.ROOT).contains("58")) 384 else 512
  }

  /**
   * Returns the first IPv4 address, in enumeration order, on an interface that is up and not
   * loopback, skipping 127.x and 169.254.x addresses. Returns null when none is found.
   */
  private fun findLocalIpv4(): String? {
    val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
    for (networkInterface in interfaces) {
      try {
        if (!networkInterface.isUp || networkInterface.isLoopback) continue
        for (address in networkInterface.inetAddresses) {
          if (address is Inet4Address && !address.isLoopbackAddress) {
            val host = address.hostAddress ?: continue
            if (host.startsWith("127.") || host.startsWith("169.254.")) continue
            return host
          }
        }
      } catch (_: Exception) {
        // Ignore broken interfaces and keep scanning.
      }
    }
    return null
  }

  /**
   * A missing profile, an empty imageMode or "raster" selects the GS v 0 raster encoder. Any other
   * imageMode value selects the 24-dot bit-image encoder.
   */
  internal fun escposRasterBytes(bitmap: Bitmap, profile: JSObject? = null): ByteArray {
    val imageMode = profile?.optString("imageMode")?.lowercase(Locale.US) ?: ""
    return if (imageMode == "" || imageMode == "raster") {
      escposGsV0RasterBytes(bitmap)
    } else {
      escposBitImage24Bytes(bitmap)
    }
  }

  /**
   * Packs the bitmap one bit per dot, most significant bit leftmost, with a bit set for each dark
   * pixel. Each row takes (width + 7) / 8 bytes, so 384 dots need 48 bytes and 385 need 49, with
   * the unused low bits left clear.
   */
  private fun escposGsV0RasterBytes(bitmap: Bitmap): ByteArray {
    val widthBytes = (bitmap.width + 7) / 8
    val output = ByteArrayOutputStream()
    output.write(byteArrayOf(0x1B, 0x40))
    output.write(byteArrayOf(0x1B, 0x61, 0x01))

    var y = 0
    while (y < bitmap.height) {
      // Rows go out in blocks of at most 192, each with its own GS v 0 header. A 500-row image
      // becomes blocks of 192, 192 and 116 rows.
      val chunkHeight = min(192, bitmap.height - y)
      // The bytes per row and the block height are each written low byte first, then high byte.
      output.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, (widthBytes and 0xFF).toByte(), (widthBytes shr 8).toByte(), (chunkHeight and 0xFF).toByte(), (chunkHeight shr 8).toByte()))
      for (row in 0 until chunkHeight) {
        for (byteIndex in 0 until widthBytes) {
          var value = 0
          for (bit in 0 until 8) {
            val x = byteIndex * 8 + bit
            if (x < bitmap.width && isDark(bitmap.getPixel(x, y + row))) {
              value = value or (0x80 shr bit)
            }
          }
          output.write(value)
        }
      }
      y += chunkHeight
    }
    // The fixed prefix is written once before the first block and this suffix once after the last;
    // neither depends on the image.
    output.write(byteArrayOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01))
    return output.toByteArray()
  }

  /**
   * Sends the image in bands of 24 rows. For each column, three bytes cover rows 0–7, 8–15 and
   * 16–23 of the band, with the top row in the most significant bit. Rows past the image end are
   * sent as white, so a 50-row bitmap takes three bands, the last holding 2 real rows.
   */
  private fun escposBitImage24Bytes(bitmap: Bitmap): ByteArray {
    val output = ByteArrayOutputStream()
    output.write(byteArrayOf(0x1B, 0x40))
    output.write(byteArrayOf(0x1B, 0x61, 0x01))
    output.write(byteArrayOf(0x1B, 0x33, 24))

    val width = bitmap.width
    val widthLow = (width and 0xFF).toByte()
    // The column count is sent low byte first; widths up to 576 fit in the two bytes.
    val widthHigh = ((width shr 8) and 0xFF).toByte()

    var y = 0
    while (y < bitmap.height) {
      output.write(byteArrayOf(0x1B, 0x2A, 33, widthLow, widthHigh))
      for (x in 0 until width) {
        for (offset in 0 until 3) {
          var value = 0
          for (bit in 0 until 8) {
            val imageY = y + offset * 8 + bit
            if (imageY < bitmap.height && isDark(bitmap.getPixel(x, imageY))) {
              value = value or (0x80 shr bit)
            }
          }
          output.write(value)
        }
      }
      // A line feed ends each band.
      output.write(0x0A)
      y += 24
    }
    output.write(byteArrayOf(0x1B, 0x32, 0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01))
    return output.toByteArray()
  }

  /**
   * Renders plain text as one wrapped block, 36 dots narrower than the paper and offset 18 dots
   * from the left and 14 from the top, then encodes it. Blank text prints a fixed default word.
   */
  private fun escposTextRasterBytes(text: String, paperSize: String, profile: JSObject): ByteArray {
    val safeText = text.trim().ifBlank { "VokePOS" }
    val width = paperWidthDots(paperSize, profile)
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      textSize = if (width <= 384) 22f else 25f
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    val layout = StaticLayout.Builder.obtain(safeText, 0, safeText.length, paint, max(1, width - 36))
      .setAlignment(Layout.Alignment.ALIGN_NORMAL)
      .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
      .setLineSpacing(2f, 1.08f)
      .setIncludePad(true)
      .build()
    // The height is the text height plus 28, kept within 80..24000, before the blank bottom is
    // trimmed.
    val bitmap = Bitmap.createBitmap(width, min(24000, max(80, layout.height + 28)), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    canvas.translate(18f, 14f)
    layout.draw(canvas)
    // trimBottomWhitespace may recycle the original bitmap, so only its result is used and
    // recycled afterwards.
    val cropped = trimBottomWhitespace(bitmap)
    try {
      return escposRasterBytes(cropped, profile)
    } finally {
      if (!cropped.isRecycled) cropped.recycle()
    }
  }

  /**
   * Dispatches on transport. "android" and any unknown value throw UNSUPPORTED_PRINTER_TRANSPORT.
   */
  internal fun printBytes(profile: JSObject, bytes: ByteArray) {
    when (profile.optString("transport")) {
      "bluetooth" -> printBluetooth(profile, bytes)
      "usb" -> printUsb(profile, bytes)
      "lan" -> printLan(profile, bytes)
      else -> throw IllegalArgumentException("UNSUPPORTED_PRINTER_TRANSPORT")
    }
  }

  /**
   * Writes the buffer in chunks, flushing after each, and pauses between chunks but not after the
   * last. For example, 20000 bytes at 8192 per chunk go out as 8192, 8192 and 3616, with two
   * pauses.
   */
  private fun writeChunked(
    stream: OutputStream,
    bytes: ByteArray,
    chunkSize: Int,
    delayBetweenChunksMs: Long
  ) {
    // Chunk sizes under 256 are raised to 256.
    val safeChunkSize = chunkSize.coerceAtLeast(256)
    var offset = 0
    while (offset < bytes.size) {
      val count = min(safeChunkSize, bytes.size - offset)
      stream.write(bytes, offset, count)
      stream.flush()
      offset += count
      if (offset < bytes.size && delayBetweenChunksMs > 0) {
        sleepBetweenPrinterChunks(delayBetweenChunksMs)
      }
    }
  }

  /**
   * If the sleep is interrupted, the interrupt flag is set again so code higher up can still see
   * it, and writing continues without the pause.
   */
  private fun sleepBetweenPrinterChunks(delayMs: Long) {
    try {
      Thread.sleep(delayMs)
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
    }
  }

  /**
   * Connects with a 5-second timeout and streams the job in 8 KB chunks with 2 ms pauses. The
   * socket and stream close when the block ends, including on error.
   */
  private fun printLan(profile: JSObject, bytes: ByteArray) {
    // The address and port are parsed again here, so a profile whose address still holds host:port
    // also works.
    val (host, port) = parseLanEndpoint(profile.optString("address"), profile.optInt("port", 9100))
    if (host.isBlank()) throw IllegalArgumentException("LAN_PRINTER_ADDRESS_REQUIRED")
    Socket().use { socket ->
      socket.connect(InetSocketAddress(host, port), 5000)
      socket.getOutputStream().use { stream ->
        writeChunked(stream, bytes, 8192, 2)
      }
    }
  }

  private fun printBluetooth(profile: JSObject, bytes: ByteArray) {
    // On Android 12 and later, printing without BLUETOOTH_CONNECT fails immediately rather than
    // asking for the permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetoothConnect") != PermissionState.GRANTED) {
      throw IllegalStateException("BLUETOOTH_CONNECT_PERMISSION_REQUIRED")
    }
    val address = profile.optString("address")
    if (address.isBlank()) throw IllegalArgumentException("BLUETOOTH_PRINTER_ADDRESS_REQUIRED")
    val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IllegalStateException("BLUETOOTH_UNAVAILABLE")
    val device = adapter.getRemoteDevice(address)
    try {
      // Discovery is cancelled before connecting, because an ongoing scan slows RFCOMM connects. A
      // failure here is ignored.
      adapter.cancelDiscovery()
    } catch (_: Exception) {
      // Discovery cleanup must not block printing.
    }

    // The secure socket is tried first, then the insecure one, and the first success returns at
    // once. The first error is kept and rethrown only if both attempts fail.
    var lastError: Exception? = null
    val sockets = listOf(
      { device.createRfcommSocketToServiceRecord(sppUuid) },
      { device.createInsecureRfcommSocketToServiceRecord(sppUuid) }
    )
    sockets.forEach { createSocket ->
      try {
        createSocket().use { socket ->
          socket.connect()
          // Smaller chunks and longer pauses than on LAN: a 20000-byte job goes out as 27 chunks
          // with 26 pauses of 10 ms.
          socket.outputStream.use { stream ->
            writeChunked(stream, bytes, 768, 10)
          }
        }
        return
      } catch (error: Exception) {
        lastError = lastError ?: error
      }
    }
    throw lastError ?: IllegalStateException("BLUETOOTH_PRINT_FAILED")
  }

  /**
   * With a blank address, the first attached USB device is used; otherwise the device whose path
   * equals the address. openDevice returns null when the app has no permission for the device, and
   * that becomes USB_PERMISSION_REQUIRED.
   */
  private fun printUsb(profile: JSObject, bytes: ByteArray) {
    val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    val address = profile.optString("address")
    val device = usbManager.deviceList.values.firstOrNull { address.isBlank() || it.deviceName == address }
      ?: throw IllegalArgumentException("USB_PRINTER_NOT_FOUND")
    val connection = usbManager.openDevice(device) ?: throw IllegalStateException("USB_PERMISSION_REQUIRED")
    val (usbInterface, outputEndpoint) = findUsbEndpoint(device) ?: throw IllegalArgumentException("USB_BULK_ENDPOINT_NOT_FOUND")
    try {
      // claimInterface is called with force true, which detaches any kernel driver bound to the
      // interface.
      if (!connection.claimInterface(usbInterface, true)) throw IllegalStateException("USB_INTERFACE_CLAIM_FAILED")
      var offset = 0
      while (offset < bytes.size) {
        val count = min(16384, bytes.size - offset)
        // Each transfer sends up to 16 KB with a 10-second timeout. The offset advances by the
        // bytes actually sent, so a partial transfer is continued. A result of zero or less stops
        // the job.
        val sent = connection.bulkTransfer(outputEndpoint, bytes, offset, count, 10000)
        if (sent <= 0) throw IllegalStateException("USB_BULK_TRANSFER_FAILED")
        offset += sent
        if (offset < bytes.size) {
          sleepBetweenPrinterChunks(4)
        }
      }
    } finally {
      // The interface is released and the connection closed in finally, whether or not the
      // transfer succeeded.
      try {
        connection.releaseInterface(usbInterface)
      } catch (_: Exception) {
        // Interface release failure should not mask a successful print.
      }
      connection.close()
    }
  }

  /**
   * Returns the first bulk OUT endpoint together with its interface, scanning interfaces and their
   * endpoints in index order. Returns null when the device has none.
   */
  private fun findUsbEndpoint(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
    for (interfaceIndex in 0 until device.interfaceCount) {
      val usbInterface = device.getInterface(interfaceIndex)
      for (endpointIndex in 0 until usbInterface.endpointCount) {
        val endpoint = usbInterface.getEndpoint(endpointIndex)
        if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
          return usbInterface to endpoint
        }
      }
    }
    return null
  }

  private fun escposBytes(text: String): ByteArray {
    val prefix = byteArrayOf() + byteArrayOf()
    val suffix = byteArrayOf()
    return prefix + text.toByteArray(Charsets.UTF_8) + suffix
  }

  /**
   * Only LAN profiles change: the address is split into host and port, and both are written to a
   * copy made from the JSON text. The input object is left unchanged.
   */
  private fun normalizeProfile(profile: JSObject): JSObject {
    if (profile.optString("transport") != "lan") return profile
    val endpoint = parseLanEndpoint(profile.optString("address"), profile.optInt("port", 9100))
    return JSObject(profile.toString())
      .put("address", endpoint.first)
      .put("port", endpoint.second)
  }

  private fun parseLanEndpoint(value: String, fallbackPort: Int = 9100): Pair<String, Int> {
    val raw = value
      .removePrefix("")
      .removePrefix("")
      .removePrefix("")
      .removePrefix("")
      .removePrefix("")
      .removePrefix("NETWORK:")
      .removePrefix("network:")
      .removePrefix("TCP://")
      .removePrefix("tcp://")
      .removePrefix("TCP:")
      .removePrefix("tcp:")
      .trim()
    val parts = raw.split(":", limit = 2)
    val host = parts.getOrNull(0)?.trim().orEmpty()
    val port = parts.getOrNull(1)?.toIntOrNull() ?: fallbackPort
    return host to if (port > 0) port else 9100
  }

  /**
   * Takes a positive rasterScale from the call payload, then from the receipt, defaulting to 1,
   * and clamps it to 0.45..1. A value of "0.3" becomes 0.45.
   */
  private fun rasterScaleFromCall(call: PluginCall, receipt: JSObject? = null): Float {
    val declared = safeDouble(call.data.opt("rasterScale")).takeIf { it > 0.0 }
      ?: safeDouble(receipt?.opt("rasterScale")).takeIf { it > 0.0 }
      ?: 1.0
    return declared.coerceIn(0.45, 1.0).toFloat()
  }

  /**
   * Either flag opts in to rasterizing HTML on raw printer transports.
   */
  private fun shouldForceHtmlRaster(call: PluginCall): Boolean {
    return call.getBoolean("forceHtmlRaster", false) == true ||
      call.getBoolean("preferHtmlRaster", false) == true
  }

  /**
   * Removes style, script, head and noscript blocks, case-insensitively and across lines, and lets
   * Html.fromHtml drop the remaining tags and decode entities. It then trims spaces, tabs and
   * non-breaking spaces around each newline and squeezes three or more newlines to two.
   */
  private fun htmlToText(html: String): String {
    val withoutStyles = html.replace(Regex("(?is)<style\\b[^>]*>.*?</style>"), " ")
    val withoutScripts = withoutStyles.replace(Regex("(?is)<script\\b[^>]*>.*?</script>"), " ")
    val withoutHead = withoutScripts.replace(Regex("(?is)<head\\b[^>]*>.*?</head>"), " ")
    val withoutNoScript = withoutHead.replace(Regex("(?is)<noscript\\b[^>]*>.*?</noscript>"), " ")
    val plain = Html.fromHtml(withoutNoScript, Html.FROM_HTML_MODE_LEGACY).toString()
    return plain
      .replace(Regex("[ \\t\\u00A0]*\\n[ \\t\\u00A0]*"), "\n")
      .replace(Regex("\\n{3,}"), "\n\n")
      .trim()
  }

  /**
   * Accepts numbers or numeric strings, removing commas first, so "1,234.5" gives 1234.5. Anything
   * unparsable, null or of another type gives 0.0.
   */
  private fun safeDouble(value: Any?): Double {
    return when (value) {
      is Number -> value.toDouble()
      is String -> value.replace(",", "").toDoubleOrNull() ?: 0.0
      else -> 0.0
    }
  }

  /**
   * Requested side for drawTextBlock, which maps it onto the layout's paragraph direction.
   */
  private enum class TextAlign {
    LEFT,
    CENTER,
    RIGHT
  }

  /**
   * Accepts a data URL or bare Base64: everything after the first comma is decoded, or the whole
   * string when there is no comma. Invalid Base64 throws and yields null, and BitmapFactory
   * returns null for bytes that are not an image.
   */
  private fun decodeBitmapDataUrl(value: String): Bitmap? {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return null
    return try {
      val base64 = trimmed.substringAfter(",", trimmed)
      val bytes = Base64.decode(base64, Base64.DEFAULT)
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Exception) {
      null
    }
  }

  private fun encodeBitmapDataUrl(bitmap: Bitmap): String {
    val output = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument has no effect. NO_WRAP keeps the Base64 text on one
    // line inside the data URL.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
    return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
  }

  /**
   * Always two decimals with '.' as the separator, whatever the device locale. Values go through
   * safeDouble, so null prints 0.00.
   */
  private fun money(value: Any?): String {
    return String.format(Locale.US, "%.2f", safeDouble(value))
  }

  /**
   * Whole numbers print without decimals and others with two: 2.0 gives "2" and 1.5 gives "1.50".
   * Strings are parsed as given, without removing commas, and fall back to the supplied value.
   */
  private fun numberString(value: Any?, fallback: Double): String {
    val number = when (value) {
      is Number -> value.toDouble()
      is String -> value.toDoubleOrNull() ?: fallback
      else -> fallback
    }
    return if (number % 1.0 == 0.0) {
      String.format(Locale.US, "%.0f", number)
    } else {
      String.format(Locale.US, "%.2f", number)
    }
  }

  /**
   * An empty value prints the current local time. Otherwise an ISO-like timestamp is reshaped as
   * text: each 'T' becomes a space, a dot with digits is removed, and a trailing Z or ±hh:mm
   * offset is dropped. So yyyy-MM-ddTHH:mm:ss.SSSZ becomes yyyy-MM-dd HH:mm:ss.
   */
  private fun readableDate(value: String): String {
    if (value.isBlank()) return SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date())
    return value.replace("T", " ").replace(Regex("\\.\\d+"), "").replace(Regex("(Z|[+-]\\d{2}:?\\d{2})$"), "")
  }

  /**
   * The ampersand is replaced first, so the entities added by the later replacements are not
   * escaped twice.
   */
  private fun escapeHtml(value: String): String {
    return value
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
  }

  /**
   * These helpers take all their state as parameters, including the plugin instance, so code
   * outside a plugin method can settle an HTML raster call.
   */
  companion object {
    /**
     * Removes the WebView from the activity's view tree before destroying it. Errors during
     * teardown are ignored.
     */
    private fun cleanupWebView(webView: WebView) {
      try {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
      } catch (_: Exception) {
      }
    }

    /**
     * Settles a raster call with the given result. It returns if the call is already settled;
     * otherwise it marks it settled, cancels the pending timeout, tears down the WebView and
     * resolves.
     */
    fun finishRaster(
      settled: AtomicBoolean,
      timeout: AtomicReference<Runnable>,
      call: PluginCall,
      mainHandler: Handler,
      webView: WebView,
      result: JSObject
    ) {
      if (settled.get()) return
      settled.set(true)
      timeout.get()?.let { mainHandler.removeCallbacks(it) }
      cleanupWebView(webView)
      call.resolve(result)
    }

    /**
     * Settles a failed raster call once. Without text fallback, it resolves success false, echoing
     * exactReceipt as htmlReceipt. With fallback, it extracts text from the original HTML, renders
     * and prints it on a new thread, and reports success with fallback true and the original error
     * as the warning.
     */
    fun failOrFallback(
      settled: AtomicBoolean,
      timeout: AtomicReference<Runnable>,
      allowTextFallback: Boolean,
      call: PluginCall,
      exactReceipt: Boolean,
      mainHandler: Handler,
      webView: WebView,
      plugin: VokePrinterPlugin,
      html: String,
      paperSize: String,
      profile: JSObject,
      error: Exception
    ) {
      // The settled check comes before any cleanup, so a late timeout or a second error after the
      // call was resolved does nothing.
      if (settled.get()) return
      settled.set(true)
      timeout.get()?.let { mainHandler.removeCallbacks(it) }
      cleanupWebView(webView)

      if (!allowTextFallback) {
        call.resolve(
          JSObject()
            .put("success", false)
            .put("error", error.message ?: "HTML_RECEIPT_PRINT_FAILED")
            .put("htmlReceipt", exactReceipt)
        )
        return
      }

      // Printing blocks, so the fallback runs off the UI thread and posts its result back there.
      Thread {
        try {
          val bitmap = plugin.renderDesignedTextFallbackBitmap(plugin.htmlToText(html), paperSize, profile)
          try {
            plugin.printBytes(profile, plugin.escposRasterBytes(bitmap, profile))
          } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
          }
          plugin.activity.runOnUiThread {
            call.resolve(
              JSObject()
                .put("success", true)
                .put("fallback", true)
                .put("warning", error.message ?: "RASTER_PRINT_FALLBACK_TEXT")
            )
          }
        } catch (fallbackError: Exception) {
          // If the fallback also fails, its own message is reported, falling back to the original
          // error's message.
          plugin.activity.runOnUiThread {
            call.resolve(
              JSObject()
                .put("success", false)
                .put("error", fallbackError.message ?: error.message ?: "HTML_PRINT_FAILED")
            )
          }
        }
      }.start()
    }

    /**
     * Timeout entry point: settles the call with HTML_RENDER_TIMEOUT through failOrFallback. A
     * timed-out responsive render therefore still gets the text fallback, while an exact one
     * reports failure.
     */
    fun runPrintTask(
      settled: AtomicBoolean,
      timeout: AtomicReference<Runnable>,
      exactReceipt: Boolean,
      call: PluginCall,
      allowTextFallback: Boolean,
      mainHandler: Handler,
      webView: WebView,
      plugin: VokePrinterPlugin,
      html: String,
      paperSize: String,
      profile: JSObject
    ) {
      failOrFallback(settled, timeout, allowTextFallback, call, exactReceipt, mainHandler, webView, plugin, html, paperSize, profile, IllegalStateException("HTML_RENDER_TIMEOUT"))
    }
  }
}
