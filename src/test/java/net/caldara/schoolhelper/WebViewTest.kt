/*
 * Opens WebViewActivity with a URL and a title. It checks that the page loads and that the toolbar
 * shows the given title until the page reports its own. It then checks that SchoolWebView passes
 * each WebViewClient event on, in order, to a registered IWebViewClientCallback.
 */
package net.caldara.schoolhelper

import android.content.Intent
import android.graphics.Bitmap
import android.support.v7.widget.Toolbar
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import net.caldara.schoolhelper.activity.WebViewActivity
import net.caldara.schoolhelper.view.IWebViewClientCallback
import net.caldara.schoolhelper.view.SchoolWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebViewTest : AppTest() {
    @Test
    fun pageOpensWithTheGivenTitleThenThePagesAndHandsPageEventsOn() {
        val url = END_POINT + API_SERVICE_ABOUT
        val web = start(WebViewActivity::class.java,
                Intent().putExtra(WebViewActivity.WEBVIEW_URL, url).putExtra(WebViewActivity.WEBVIEW_TITLE, "关于"))
        val webView = web.findViewById<SchoolWebView>(R.id.webview)
        val toolBar = web.findViewById<Toolbar>(R.id.tool_bar)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals("关于", toolBar.title)
        // The shadow exposes the installed WebChromeClient; calling onReceivedTitle acts as the
        // page reporting its title, which must replace the one from the Intent.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "关于校园助手")
        assertEquals("关于校园助手", toolBar.title)

        val events = mutableListOf<String>()
        webView.setWebViewClientCallback(object : IWebViewClientCallback {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) { events += "started $url" }
            override fun onLoadResource(view: WebView?, url: String?) { events += "resource $url" }
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) { events += "http error" }
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) { events += "error $errorCode" }
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?) { events += "override $url" }
            override fun onPageFinished(view: WebView?, url: String?) { events += "finished $url" }
        })
        // The client is taken after the callback is set; calling its methods directly acts as
        // WebView events, each of which should add one tagged entry.
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, url, null)
        client.onLoadResource(webView, url)
        client.onReceivedHttpError(webView, null, null)
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the deprecated four-argument form is the one the
        // callback mirrors.
        @Suppress("DEPRECATION") client.onReceivedError(webView, -2, "lookup", url)
        // The client must still return false, leaving the load to the WebView, while reporting the
        // URL to the callback.
        @Suppress("DEPRECATION") assertFalse(client.shouldOverrideUrlLoading(webView, url))
        client.onPageFinished(webView, url)
        assertEquals(listOf("started $url", "resource $url", "http error", "error -2", "override $url", "finished $url"), events)
    }
}
