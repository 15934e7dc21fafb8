package com.melvinia.beacon.internal.presentation.webview

import android.content.Context
import android.content.MutableContextWrapper

/**
 * Keeps the one BeaconWebView of the app, so a sheet shown again finds the widget loaded.
 * Its context is pointed at the caller's each time.
 */
internal object WebViewFactory {
    private var webView: BeaconWebView? = null

    fun create(context: Context): BeaconWebView {
        val kept = webView?.takeIf { it.context.applicationContext === context.applicationContext }
        val view = kept ?: BeaconWebView(MutableContextWrapper(context)).also { webView = it }
        (view.context as MutableContextWrapper).baseContext = context
        return view
    }
}
