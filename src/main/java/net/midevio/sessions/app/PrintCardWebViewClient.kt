package net.midevio.sessions.app

import android.app.Activity
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

class PrintCardWebViewClient(val activity: Activity) : WebViewClient() {
    /**
     * Runs after every finished page load, so each load opens a print dialog for that page.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        val manager = activity.getSystemService(PrintManager::class.java) ?: return
        val adapter = view.createPrintDocumentAdapter("nimbus-restore-card")
        manager.print("Nimbus restore card", adapter, PrintAttributes.Builder().build())
    }
}
