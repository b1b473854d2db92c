/*
 * Holds the arguments of one print job so that VokePrinterPlugin.runPrintTask can be handed around
 * as a Runnable. run passes every stored value unchanged, in constructor order.
 */
package com.talrotra.pos.plugins

import android.os.Handler
import android.webkit.WebView
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class PrintTask(
    private val finished: AtomicBoolean,
    private val timeoutTask: AtomicReference<Runnable>,
    private val exactReceipt: Boolean,
    private val call: PluginCall,
    private val allowTextFallback: Boolean,
    private val handler: Handler,
    private val webView: WebView,
    private val plugin: VokePrinterPlugin,
    private val html: String,
    private val paperSize: String,
    private val profile: JSObject,
) : Runnable {
    /**
     * Each run reuses the same finished flag and timeoutTask, so runPrintTask sees changes made by
     * other holders.
     */
    override fun run() {
        VokePrinterPlugin.runPrintTask(finished, timeoutTask, exactReceipt, call, allowTextFallback, handler, webView, plugin, html, paperSize, profile)
    }
}
