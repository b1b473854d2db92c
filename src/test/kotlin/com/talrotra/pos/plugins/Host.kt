/*
 * Each call runs its handler by reflection on the caller's thread, then idles the main looper in
 * virtual time until the PluginCall is resolved or rejected. Between polls, WebViews newly
 * attached to the content view are finished once and answered with a fixed-height size, so
 * plug-ins that wait for a page and its measurement can go on. The Activity and the plug-in map
 * live as long as the Host, so every call on one Host sees the same plug-in state.
 */
package com.talrotra.pos.plugins

import android.app.Activity
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.view.ViewGroup
import android.webkit.WebView
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.lang.reflect.InvocationTargetException
import java.security.Security
import java.time.Duration
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part of Capacitor, under Robolectric: makes an Activity, installs the device keystore,
 * creates the plug-ins, hands each the Activity and loads it, then routes calls by method name. It
 * also stands in for the WebView renderer, which Robolectric lacks: it finishes each page that a
 * plug-in added to the Activity and answers its size script; RenderingWebView, below, does the same
 * for system print's page, which is never added to the Activity.
 */
class Host {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val plugins: Map<String, Plugin>

  init {
    Security.addProvider(AndroidKeyStoreProvider())
    plugins = listOf(VokeLicensePlugin(), VokeLocalDbPlugin(), VokePrinterPlugin()).associateBy {
      // The key is the name in each plug-in's @CapacitorPlugin annotation, such as VokePrinter. A
      // class without the annotation throws here, and with two equal names associateBy keeps the
      // last.
      it.javaClass.getAnnotation(CapacitorPlugin::class.java)!!.name
    }
    plugins.values.forEach {
      // The Activity must be set before load(), since Plugin.context reads the lateinit activity
      // and throws while it is unset.
      it.activity = activity
      it.load()
    }
  }

  /** Calls plugin.method with the options; returns the call once resolved or rejected, or after 60 s. */
  fun call(plugin: String, method: String, options: JSONObject = JSONObject(), render: Boolean = true): PluginCall {
    // An unknown plug-in name throws NoSuchElementException here, before any call object is made.
    val target = plugins.getValue(plugin)
    val call = PluginCall(JSObject(options.toString()))
    // The match is by name alone, so overloads are not told apart, and a name with no
    // @PluginMethod function throws NoSuchElementException.
    val handler = target.javaClass.methods.first { it.name == method && it.isAnnotationPresent(PluginMethod::class.java) }
    try {
      handler.invoke(target, call)
    } catch (error: InvocationTargetException) {
      // A handler that throws becomes a rejected call whose error is the cause's toString, as in
      // "java.lang.IllegalStateException: text". Other reflection failures propagate to the test.
      call.reject(error.cause.toString())
    }
    // add returns false for a WebView already seen, so each page is finished at most once per
    // call.
    val rendered = mutableSetOf<WebView>()
    val deadline = System.currentTimeMillis() + 60_000
    // Each pass moves the main looper 100 ms of virtual time, so posted and delayed work runs, and
    // the short sleep lets background threads progress. The 60 s deadline is wall-clock time.
    while (call.result == null && call.error == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      // With render false, pages are never finished, which is how a test makes a plug-in's
      // rendering time out.
      if (render) webViews().filter { rendered.add(it) }.forEach { finishPage(it) }
      Thread.sleep(10)
    }
    return call
  }

  private fun webViews(): List<WebView> {
    // Only direct children of the content view are found; a WebView nested deeper is never
    // finished.
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>()
  }

  private fun finishPage(webView: WebView) {
    webView.webViewClient.onPageFinished(webView, null)
    // Advances 1.1 s of virtual time after onPageFinished, so work the client posted with a delay
    // up to that runs before the size answer.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    // The width is the WebView's layout width and the height is fixed at 320. quote wraps the
    // object as a JSON string, the form evaluateJavascript hands a script's string result to its
    // callback.
    val size = JSONObject().put("width", webView.layoutParams.width).put("height", 320).toString()
    // Only the callback of the last evaluated script is answered, and nothing happens if no script
    // was evaluated.
    shadowOf(webView).lastEvaluatedJavascriptCallback?.onReceiveValue(JSONObject.quote(size))
  }
}

/** Stands in for the renderer in system print: finishes each load and hands a print adapter. */
@Implements(WebView::class)
class RenderingWebView : ShadowWebView() {
  @Implementation
  override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
    // The client's successful-load callbacks fire at once, so a page loaded this way never waits
    // on the host's loop.
    performSuccessfulPageLoadClientCallbacks()
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    // html lives in the companion object, so it is shared by all WebViews and holds the data of
    // the most recent load.
    html = data
  }

  @Implementation
  fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
    override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, signal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {}

    override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, signal: CancellationSignal?, callback: WriteResultCallback?) {}
  }

  companion object {
    var html: String? = null
  }
}
