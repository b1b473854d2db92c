/*
 * Once the page loads, hands the WebView to Android's print framework as a timestamped job using
 * the plugin's paper attributes. It resolves the call with success and fallback flags straight
 * after submitting, without waiting for the job to print.
 */
package com.talrotra.pos.plugins

import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.atomic.AtomicBoolean

class PrintFallbackWebViewClient internal constructor(
    private val resolved: AtomicBoolean,
    private val printManager: PrintManager,
    private val plugin: VokePrinterPlugin,
    private val paperSize: String,
    private val call: PluginCall,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        if (resolved.get()) {
            return
        }
        // The flag is set before printing, so any later onPageFinished for this client returns at
        // once.
        resolved.set(true)
        val jobName = "VokePOS Receipt ${System.currentTimeMillis()}"
        val adapter = view.createPrintDocumentAdapter(jobName)
        printManager.print(jobName, adapter, plugin.printAttributesFor(paperSize))
        call.resolve(JSObject().put("success", true).put("fallback", true))
    }
}
