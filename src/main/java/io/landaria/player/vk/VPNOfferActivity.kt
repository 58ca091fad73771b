/*
 * Shows a web page in a WebView with JavaScript turned on, and swaps the progress bar for the page
 * once loading finishes.
 */
package io.landaria.player.vk

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import io.landaria.player.Activities.BaseActivity
import io.landaria.player.R

class VPNOfferActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn_ua)
        val webView = findViewById(R.id.webView) as WebView
        // The value 80 sets the starting zoom as a percentage.
        webView.setInitialScale(80)

        val webSettings = webView.settings
        // Together with the wide viewport, this zooms out so that the page width fits the screen.
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.javaScriptEnabled = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Runs for each page that finishes loading, so the progress bar is hidden after
                // the first load completes.
                findViewById<View>(R.id.progressBar).visibility = View.GONE
                webView.visibility = View.VISIBLE
            }
        }
        webView.loadUrl("https://player-site.example/land/vpn_ua")
    }
}
