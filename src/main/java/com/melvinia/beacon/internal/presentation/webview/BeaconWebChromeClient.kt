package com.melvinia.beacon.internal.presentation.webview

import android.app.Activity
import android.webkit.WebChromeClient

/** The web view's chrome client while [activity] shows it; BeaconWebView.detachActivity drops it. */
internal class BeaconWebChromeClient(val activity: Activity) : WebChromeClient()
