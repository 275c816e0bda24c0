/*
 * Shows a web page in a SchoolWebView, taking the URL and the toolbar title from intent extras
 * stored under WEBVIEW_URL and WEBVIEW_TITLE. onCreate loads the URL and registers this activity
 * as the view's client callback. It also installs a chrome client that logs events and puts the
 * page's own title in the toolbar when one arrives. onResume and onPause pass the lifecycle on to
 * the view along with its timer calls, and the up arrow finishes the activity. The
 * IWebViewClientCallback methods have empty bodies.
 */
package net.caldara.schoolhelper.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import net.caldara.schoolhelper.R
import net.caldara.schoolhelper.view.IWebViewClientCallback
import net.caldara.schoolhelper.view.SchoolWebView

class WebViewActivity : AppCompatActivity(), IWebViewClientCallback {
    companion object {
        val WEBVIEW_URL = "web_url"
        val WEBVIEW_TITLE = "web_title"
    }

    /**
     * This is read from the launching intent on first use, and a missing extra becomes an empty
     * string instead of null.
     */
    private val url by lazy {
        intent.getStringExtra(WEBVIEW_URL) ?: ""
    }

    private val webTitle by lazy {
        intent.getStringExtra(WEBVIEW_TITLE) ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // This title from the extra stays only until onReceivedTitle replaces it with the loaded
        // page's title.
        findViewById<Toolbar>(R.id.tool_bar).title = webTitle
        setSupportActionBar(findViewById(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<SchoolWebView>(R.id.webview).openUrl(url)
        findViewById<SchoolWebView>(R.id.webview).setWebViewClientCallback(this)

        findViewById<SchoolWebView>(R.id.webview).setWebChromeClient(object : WebChromeClient() {
            val TAG = "SchoolChrome"
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                Log.e(TAG, "onProgressChanged")
                super.onProgressChanged(view, newProgress)
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                Log.e(TAG, "onShowCustomView")
                super.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                Log.e(TAG, "onHideCustomView")
                super.onHideCustomView()
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Each JavaScript console message is logged with its source and line; the safe
                // calls print null for all three parts if consoleMessage is null.
                Log.e(TAG, "JS log: ${consoleMessage?.message()} -- From line: ${consoleMessage?.lineNumber()} of ${consoleMessage?.sourceId()}")
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                Log.e(TAG, "onReceivedTitle: $title")
                // The page title overwrites the one passed in the intent, and it may be null.
                findViewById<Toolbar>(R.id.tool_bar).title = title
                super.onReceivedTitle(view, title)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        findViewById<SchoolWebView>(R.id.webview).onResume()
        // WebView timers are process-wide, so resumeTimers and pauseTimers affect every WebView in
        // the app, not only this one.
        findViewById<SchoolWebView>(R.id.webview).resumeTimers()
    }

    override fun onPause() {
        super.onPause()
        findViewById<SchoolWebView>(R.id.webview).onPause()
        findViewById<SchoolWebView>(R.id.webview).pauseTimers()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            // As in the settings screen, the home button closes this activity, and other items
            // fall through to the superclass.
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * These empty bodies satisfy IWebViewClientCallback, so page start, load, error, redirect and
     * finish events from SchoolWebView cause no action here.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}

    override fun onLoadResource(view: WebView?, url: String?) {}

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {}

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {}

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?) {}

    override fun onPageFinished(view: WebView?, url: String?) {}


}
