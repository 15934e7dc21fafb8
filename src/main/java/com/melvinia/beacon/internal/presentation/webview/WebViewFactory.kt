/*
 * Hands out one shared web view per application. The view is wrapped in a MutableContextWrapper so
 * that its context can be pointed at each new caller.
 */
package com.melvinia.beacon.internal.presentation.webview

import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup

/**
 * Keeps the one BeaconWebView of the app, so a sheet shown again finds the widget loaded.
 * Each call points its context at the caller's and takes it out of an earlier sheet's layout.
 */
internal object WebViewFactory {
    private var webView: BeaconWebView? = null

    fun create(context: Context): BeaconWebView {
        // A kept view is reused only for the same application context. Otherwise a new one is made
        // and kept in its place.
        val kept = webView?.takeIf { it.context.applicationContext === context.applicationContext }
        val view = kept ?: BeaconWebView(MutableContextWrapper(context)).also { webView = it }
        (view.context as MutableContextWrapper).baseContext = context
        (view.parent as? ViewGroup)?.removeView(view)
        return view
    }
}
