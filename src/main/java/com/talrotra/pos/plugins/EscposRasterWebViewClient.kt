/*
 * Prints HTML receipts as ESC/POS raster images once a WebView has loaded them. After a short
 * delay it runs JavaScript to measure the rendered content, captures a bitmap of that size through
 * the plugin, and then encodes and sends it on a background thread. The shared finished flag is
 * checked before each asynchronous step, so nothing more happens once another path has set it.
 * Success is reported through finishRaster and errors through failOrFallback. Both receive the
 * same shared state: the flag, timeoutTask, call, handler and webView.
 */
package com.talrotra.pos.plugins

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min

/**
 * exactReceipt, targetWidth and rasterScale control the measurement and capture, and profile
 * controls encoding and sending. allowTextFallback, html and paperSize are only passed on to
 * failOrFallback.
 */
class EscposRasterWebViewClient internal constructor(
    private val finished: AtomicBoolean,
    private val exactReceipt: Boolean,
    private val targetWidth: Int,
    private val plugin: VokePrinterPlugin,
    private val rasterScale: Float,
    private val profile: JSObject,
    private val timeoutTask: AtomicReference<Runnable>,
    private val call: PluginCall,
    private val handler: Handler,
    private val webView: WebView,
    private val allowTextFallback: Boolean,
    private val html: String,
    private val paperSize: String,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        // The job may already be finished before the page loads; in that case nothing is measured
        // or printed.
        if (finished.get()) {
            return
        }

        // The measurement waits 1000 ms on Android 8.1 (API 27) and earlier, and 550 ms on newer
        // versions. The flag is checked again because it may have been set during the wait.
        view.postDelayed({
            if (finished.get()) {
                return@postDelayed
            }

            // Script that reports the rendered content size as a JSON string
            val script =
                if (exactReceipt) {
                    """
                                        (function() {
                                          var nodes = [
                                            document.querySelector('.receipt-root'),
                                            document.querySelector('.kitchen-receipt'),
                                            document.querySelector('.sheet'),
                                            document.querySelector('.ticket'),
                                            document.querySelector('.box'),
                                            document.body
                                          ].filter(Boolean);
                                          var target = nodes.find(function(el) {
                                            var rect = el.getBoundingClientRect();
                                            return rect.width > 0 && rect.height > 0;
                                          }) || document.body || document.documentElement;
                                          var rect = target.getBoundingClientRect();
                                          var body = document.body || {};
                                          var doc = document.documentElement || {};
                                          return JSON.stringify({
                                            width: Math.ceil(Math.max(rect.width || 0, target.scrollWidth || 0, body.offsetWidth || 0, 64)),
                                            height: Math.ceil(Math.max(rect.height || 0, target.scrollHeight || 0, body.scrollHeight || 0, body.offsetHeight || 0, doc.scrollHeight || 0, 64))
                                          });
                                        })();
                                    """.trimIndent()
                } else {
                    """
                                (function() {
                                  var body = document.body || {};
                                  var doc = document.documentElement || {};
                                  return JSON.stringify({
                                    width: Math.ceil(Math.max(body.scrollWidth || 0, body.offsetWidth || 0, doc.scrollWidth || 0, doc.offsetWidth || 0, $targetWidth)),
                                    height: Math.ceil(Math.max(body.scrollHeight || 0, body.offsetHeight || 0, doc.scrollHeight || 0, doc.offsetHeight || 0, 64))
                                  });
                                })();
                            """.trimIndent()
                }

            // In exact mode the script measures the first listed receipt container whose box is
            // non-zero, falling back to the body; both sides are at least 64. Otherwise it
            // measures the whole document, and the width is never below targetWidth, which Kotlin
            // inserts into the script text.
            view.evaluateJavascript(
                script,
                object : ValueCallback<String> {
                    override fun onReceiveValue(jsResult: String?) {
                        // The callback can arrive after the job was finished elsewhere, so its
                        // result is dropped then.
                        if (finished.get()) {
                            return
                        }

                        try {
                            // The result arrives as a quoted, escaped JSON string
                            val resultJson = jsResult?.trim('"')?.replace("\\\"", "\"") ?: "{}"
                            val size = JSObject(resultJson)
                            // In exact mode the page width is clamped to 64..4096, so 5000 becomes
                            // 4096 and a missing width falls back to targetWidth before clamping.
                            // Otherwise the width only has to be at least 1.
                            val rasterWidth =
                                if (exactReceipt) {
                                    size.optInt("width", targetWidth).coerceIn(64, 4096)
                                } else {
                                    max(1, size.optInt("width", targetWidth))
                                }
                            // Height defaults to the WebView's contentHeight and is clamped to
                            // 64..24000, so 30000 becomes 24000 and 10 becomes 64.
                            val rasterHeight = max(64, min(size.optInt("height", view.contentHeight), 24000))
                            // This callback owns the bitmap; the worker thread recycles it in its
                            // finally block.
                            val bitmap = plugin.renderWebViewBitmap(view, targetWidth, rasterWidth, rasterHeight, rasterScale)

                            // Encode and send off the UI thread, then report back on it
                            Thread {
                                try {
                                    // An exception from encoding or from sending reaches the catch
                                    // below, so a half-finished send is still reported.
                                    val bytes = plugin.escposRasterBytes(bitmap, profile)
                                    plugin.printBytes(profile, bytes)
                                    plugin.activity.runOnUiThread {
                                        // The success result marks the job as raster-printed, and
                                        // htmlReceipt echoes exactReceipt.
                                        VokePrinterPlugin.finishRaster(
                                            finished,
                                            timeoutTask,
                                            call,
                                            handler,
                                            webView,
                                            JSObject().put("success", true).put("raster", true).put("htmlReceipt", exactReceipt),
                                        )
                                    }
                                } catch (rasterError: Exception) {
                                    plugin.activity.runOnUiThread {
                                        // Encoding and sending errors are reported on the UI
                                        // thread with all the state failOrFallback takes,
                                        // including html and paperSize.
                                        VokePrinterPlugin.failOrFallback(finished, timeoutTask,
                                            allowTextFallback,
                                            call,
                                            exactReceipt,
                                            handler,
                                            webView,
                                            plugin,
                                            html,
                                            paperSize,
                                            profile,
                                            rasterError)
                                    }
                                } finally {
                                    // Recycling runs whether printing succeeded or failed, so the
                                    // bitmap must not be used after this thread ends.
                                    bitmap.recycle()
                                }
                            }.start()
                        } catch (error: Exception) {
                            // Errors in parsing the size or capturing the bitmap happen before any
                            // thread starts, so they are reported directly from this callback.
                            VokePrinterPlugin.failOrFallback(finished, timeoutTask, allowTextFallback, call, exactReceipt, handler, webView, plugin, html, paperSize, profile, error)
                        }
                    }
                },
            )
        }, if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) 1000L else 550L)
    }
}
