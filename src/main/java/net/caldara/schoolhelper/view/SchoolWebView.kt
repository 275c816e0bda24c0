/*
 * WebView whose page events go to an IWebViewClientCallback through a WebViewClient built in
 * setWebViewClientCallback. Until that call nothing is forwarded, and calling it again replaces
 * the previous client and its callback.
 */
package net.caldara.schoolhelper.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class SchoolWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    fun openUrl(url: String) {
        loadUrl(url)
    }

    /**
     * 页面事件交给回调，链接仍在本页面中打开
     */
    fun setWebViewClientCallback(callback: IWebViewClientCallback) {
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                callback.onPageStarted(view, url, favicon)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                callback.onLoadResource(view, url)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                callback.onReceivedHttpError(view, request, errorResponse)
            }

            // The string-URL overloads are deprecated in WebViewClient, and the warning is
            // suppressed for them.
            @Suppress("OverridingDeprecatedMember")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                callback.onReceivedError(view, errorCode, description, failingUrl)
            }

            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                callback.shouldOverrideUrlLoading(view, url)
                // Returning false lets this WebView load the link itself once the callback has
                // seen it.
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                callback.onPageFinished(view, url)
            }
        }
    }
}
