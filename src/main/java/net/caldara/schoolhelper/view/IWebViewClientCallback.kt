/*
 * Listener for SchoolWebView page events, one method for each forwarded WebViewClient event.
 * shouldOverrideUrlLoading returns nothing here, so an implementer can see a link but not stop it.
 */
package net.caldara.schoolhelper.view

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * SchoolWebView 的页面事件回调
 */
interface IWebViewClientCallback {
    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)

    fun onLoadResource(view: WebView?, url: String?)

    fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?)

    fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?)

    fun shouldOverrideUrlLoading(view: WebView?, url: String?)

    fun onPageFinished(view: WebView?, url: String?)
}
