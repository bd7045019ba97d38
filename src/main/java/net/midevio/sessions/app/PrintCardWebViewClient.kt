package net.midevio.sessions.app

import android.app.Activity
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

private var printCardView: WebView? = null

class PrintCardWebViewClient(val activity: Activity) : WebViewClient() {
    /**
     * Runs after every finished page load, so each load opens a print dialog for that page.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        if (printCardView === view) printCardView = null
        val manager = activity.getSystemService(PrintManager::class.java) ?: return
        val adapter = view.createPrintDocumentAdapter("nimbus-restore-card")
        manager.print("Nimbus restore card", adapter, PrintAttributes.Builder().build())
    }
}

/**
 * Prints the restore card [html]: a WebView off screen loads it, and [PrintCardWebViewClient]
 * opens the print dialog once it has loaded. Call it on the UI thread.
 */
fun printRestoreCard(activity: Activity, html: String) {
    val view = WebView(activity)
    printCardView = view
    view.webViewClient = PrintCardWebViewClient(activity)
    view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
}
