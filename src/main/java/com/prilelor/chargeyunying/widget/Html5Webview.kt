/*
 * A WebView with JavaScript turned on that forwards page events to at most one listener. After
 * each page finishes loading, it passes whether history allows going back, along with the page
 * title. It hands file-input requests over together with their callback, and it reports a page
 * closing its window as onFinish. Events that arrive before setOnWebViewListener is called are
 * dropped.
 */
package com.prilelor.chargeyunying.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class Html5Webview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {

    interface OnWebViewListener {
        fun canBack(isCanBack: Boolean, title: String)
        fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>)
        fun onFinish()
    }

    private var listener: OnWebViewListener? = null

    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // A null title is passed on as an empty string, so the listener never gets a null
                // title.
                listener?.canBack(view.canGoBack(), view.title ?: "")
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                listener?.onShowFileChooser(filePathCallback)
                // Returning true claims the request for the page, which leaves the answer to
                // whoever received filePathCallback.
                return true
            }

            override fun onCloseWindow(window: WebView) {
                listener?.onFinish()
            }
        }
    }

    fun setOnWebViewListener(listener: OnWebViewListener) {
        this.listener = listener
    }
}
