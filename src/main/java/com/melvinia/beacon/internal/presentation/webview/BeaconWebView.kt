/*
 * Hosts a WebView that loads a bundled wrapper page, with its script inlined, and talks to it in
 * both directions. Callers send BeaconCommand scripts through sendCommand, which holds them in a
 * queue until the page reports over the "Android" bridge that the SDK has loaded and the widget is
 * ready. Bridge callbacks run on the main thread, where they update the state flags, drain the
 * queue and notify registered WebViewListener objects. A WebViewClient limits main-frame
 * navigation to an allowlist, sends other URLs to Custom Tabs or a browser, and passes main-frame
 * load errors to an optional WebViewRetryController.
 */
package com.melvinia.beacon.internal.presentation.webview

import download.DownloadHandler
import useragent.UserAgentProvider
import app.command.BeaconCommand
import app.webview.WebViewListener
import logging.Logger
import app.obvirio.WebViewRetryController
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Must be created on the main thread, because the init block configures the WebView and starts
 * loading right away.
 */
internal class BeaconWebView(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    /**
     * sdkLoaded and ready are both set by bridge callbacks, and both must be true before
     * sendCommand runs a command directly instead of queuing it.
     */
    private var sdkLoaded: Boolean = false
    private var ready: Boolean = false
    /**
     * Set and cleared by the open, close, destroy and detach paths; the shown code never reads it.
     */
    private var opened: Boolean = false
    /**
     * Whether a page load has finished or failed, or a reload has been started.
     * Reset when the Beacon widget is destroyed.
     */
    internal var hasAttemptedLoad: Boolean = false
        /**
         * Writable only inside this class: by client callbacks, reloadBeacon and
         * onBeaconDestroyed.
         */
        private set
    /**
     * FIFO queue of commands sent before the page was ready. reloadBeacon does not clear it, so
     * queued commands survive a reload, while onBeaconDestroyed and destroy empty it.
     */
    private val pendingCommands = mutableListOf<BeaconCommand>()
    /**
     * A set, so a listener registered twice is notified only once per event. mutableSetOf keeps
     * insertion order, so listeners are notified in the order they were added.
     */
    private val dispatchers = mutableSetOf<WebViewListener>()

    /**
     * Main.immediate is the default dispatcher for this scope, but launchCommand overrides it.
     * Cancelling the scope in destroy stops queued and running command jobs, and any launch made
     * after that never runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Commands are built one at a time, each handing its script to the main thread before the
    // next starts, so scripts run in the order the commands were sent.
    private val commandDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Passed to loadDataWithBaseURL, so it sets the origin of the inlined page and the base that
     * its relative URLs resolve against.
     */
    private val defaultBaseUrl = "https://example.com/"
    /**
     * Stays null during construction, so the first load always uses the default. A value set later
     * through setBaseURL takes effect on the next reloadBeacon.
     */
    private var customBaseUrl: String? = null

    /**
     * Whether a main-frame load failed while no [networkErrorHandler] was attached.
     * Checked when the handler is assigned.
     */
    private var loadFailed: Boolean = false

    private fun getCurrentBaseUrl(): String {
        return customBaseUrl ?: defaultBaseUrl
    }

    private fun configureSettings() {
        // Transparent, so the host layout shows through until the page draws.
        setBackgroundColor(Color.TRANSPARENT)

        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true

            // Allow file access for local HTML loading
            allowFileAccess = true
            allowContentAccess = true

            // Scripts loaded from file URLs may not read other files or other origins
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            // Lets the WebView decide, by resource type, whether HTTP content may load into an
            // HTTPS page.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // Cache mode
            cacheMode = WebSettings.LOAD_DEFAULT

            // Disable zoom
            setSupportZoom(false)
            builtInZoomControls = false
            setDisplayZoomControls(false)

            // The user agent from UserAgentProvider replaces the WebView default for every request
            // this view makes.
            userAgentString = UserAgentProvider.userAgent(context)
        }

        // Disable scrolling bars
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
    }

    private fun setupWebViewClient() {
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Fires for every finished page, including the fallback asset load and
                // about:blank.
                hasAttemptedLoad = true
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // On API 23 and above, the base implementation also calls the deprecated overload
                // below for main-frame errors. That overload checks the SDK version, so the same
                // failure is not handled twice.
                super.onReceivedError(view, request, error)

                // Only handle main frame errors. Sub-resource failures (images, scripts, etc.)
                // should not trigger a full page reload.
                if (request?.isForMainFrame != true) return

                // Marked before handing off, so hasAttemptedLoad is true even if the handler
                // triggers a reload.
                hasAttemptedLoad = true

                val handler = networkErrorHandler
                // With no handler attached, the failure is only recorded. Assigning
                // networkErrorHandler later sees loadFailed and reloads.
                if (handler != null) handler.onReceivedError(error, request.url?.toString())
                else loadFailed = true
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)

                // Fallback for API < 23, where the request-based callback is not available.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Only reached on API 22 and below. This path uses the handler's HTTP-error
                    // entry point, which takes the raw error code, description and URL.
                    hasAttemptedLoad = true
                    val handler = networkErrorHandler
                    if (handler != null) handler.onReceivedHttpError(errorCode, description, failingUrl)
                    else loadFailed = true
                }
            }

            // Block URLs that should be opened externally
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView load the URL itself. A null request also falls
                // back to normal loading.
                val url = request?.url?.toString() ?: return false
                val isMainFrame = request.isForMainFrame
                return if (isAllowedUrl(url, isMainFrame)) {
                    false  // Allow internal navigation
                } else {
                    // Returns true, so the WebView does not navigate and the URL opens outside the
                    // app.
                    openExternally(url)
                    true
                }
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Without a request there is no frame information, so the URL is checked against
                // the stricter main-frame rules.
                if (url == null) return false
                // deprecated, intentionally treats as main frame
                return if (isAllowedUrl(url, true)) {
                    false
                } else {
                    openExternally(url)
                    true
                }
            }
        }
    }

    /** Whether the Beacon SDK has loaded inside the WebView. */
    val isSdkLoaded: Boolean get() = sdkLoaded

    /** Whether the Beacon widget has reported that it is ready. */
    val isReady: Boolean get() = ready

    /**
     * Assigning a handler after a load failed while none was attached triggers a reload.
     */
    internal var networkErrorHandler: WebViewRetryController? = null
        set(value) {
            // The field is stored first, so the reloadBeacon call below can reach the new handler
            // through resetRetries. Example: a load fails with no handler, so loadFailed becomes
            // true; assigning a handler then clears the flag and reloads once. Assigning null, as
            // clearNetworkErrorHandler does, never reloads.
            field = value
            if (loadFailed && value != null) {
                loadFailed = false
                reloadBeacon()
            }
        }

    /**
     * This block must come after the property initializers above. loadBeaconHtml reads
     * defaultBaseUrl, and client callbacks touch the state fields, so those fields must already be
     * set.
     */
    init {
        configureSettings()
        setupWebViewClient()
        configureCookies()
        // The interface is added before the first load, so the wrapper page can call Android.* as
        // soon as it runs.
        addJsBridge()
        loadBeaconHtml()
    }

    private fun configureCookies() {
        // CookieManager is a process-wide singleton, so accepting cookies here applies to every
        // WebView in the app. The third-party setting, however, is per WebView.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(this@BeaconWebView, true)
        }
    }

    private fun setupDownloadListener(activity: Activity) {
        // Holds the activity strongly until detachActivity clears the listener.
        setDownloadListener(DownloadListener { url, _, _, _, _ ->
            DownloadHandler.download(activity, this@BeaconWebView, url)
        })
    }

    private fun addJsBridge() {
        addJavascriptInterface(BeaconJsBridge(), "Android")
    }

    /** Builds the script for [command] off the main thread and runs it in the WebView. */
    private fun launchCommand(command: BeaconCommand) {
        // commandDispatcher runs one coroutine at a time, and each one waits inside withContext
        // until its script is handed to the main thread. So when A is sent before B, A's script is
        // evaluated first. Building the script off the main thread keeps toJavaScript from
        // blocking the UI.
        scope.launch(commandDispatcher) {
            try {
                val js = command.toJavaScript()
                withContext(Dispatchers.Main) { evaluateJavascript(js, null) }
            } catch (e: Exception) {
                // A failing command is logged and skipped, and later commands still run.
                Logger.error(LOG_TAG, e, "Error processing command")
            }
        }
    }

    /**
     * Determines if a URL should be allowed to load within the WebView.
     *
     * - **Allowlist-only for main frame**: Only explicitly trusted schemes and domains load
     *   internally; everything else is opened externally.
     * - **Permissive for subframes**: Iframes are always allowed through.
     *
     * @param url The URL being navigated to.
     * @param isMainFrame Whether this is a main frame navigation (true) or subframe/iframe (false).
     * @return true if the WebView should load the URL, false to open it externally.
     */
    private fun isAllowedUrl(url: String, isMainFrame: Boolean): Boolean {
        // Subframes (iframes): allow through.
        if (!isMainFrame) {
            // Any iframe URL loads inside the WebView, whatever its scheme or host.
            return true
        }

        // Main frame: allowlist only — safe schemes and only the SDK domain.
        val allowedSchemes = listOf(
            "file://",
            "about:",
            "data:",
            "javascript:"
        )
        // These are plain, case-sensitive prefix checks on the raw URL string.
        if (allowedSchemes.any { url.startsWith(it) }) return true

        // Both scheme and host must match exactly. Example: an https URL on that host loads
        // internally; the same host over http, or any other https host, returns false and opens
        // externally.
        return Uri.parse(url).let { it.scheme == "https" && it.host == "sdk.widget.example" }
    }

    /**
     * Opens a URL externally, preferring Custom Tabs.
     *
     * Falls back to a standard VIEW intent if Custom Tabs can't be used.
     */
    private fun openExternally(url: String) {
        // Built before the Custom Tab attempt, so a failure to build it ends the method with
        // nothing opened.
        val browserIntent = try {
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK lets the fallback start from a context that is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } catch (e: Exception) {
            Logger.error(LOG_TAG, e, "Failed to open URL externally")
            return
        }

        try {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            customTabsIntent.launchUrl(context, Uri.parse(url))
        } catch (e: Exception) {
            try {
                // Used only when the Custom Tab launch throws, for example when no activity can
                // handle it.
                context.startActivity(browserIntent)
            } catch (e2: Exception) {
                Logger.error(LOG_TAG, e2, "Failed to open URL externally")
            }
        }
    }

    private fun loadBeaconHtml() {
        try {
            // Both assets are read in full and closed by use, even when reading throws.
            val html = context.assets.open("beacon_wrapper.html").use { stream ->
                stream.bufferedReader().use { it.readText() }
            }
            val js = context.assets.open("beacon_wrapper.js").use { stream ->
                stream.bufferedReader().use { it.readText() }
            }
            // Only this exact tag text is replaced. If the HTML spells the tag differently, it
            // loads unchanged, and the script reference resolves against the base URL.
            val inlinedHtml = html.replace(
                "<script src=\"beacon_wrapper.js\"></script>",
                "<script>$js</script>"
            )

            // Load the HTML with the wrapper script inlined, using the current base URL
            loadDataWithBaseURL(
                getCurrentBaseUrl(),
                inlinedHtml,
                "text/html",
                "UTF-8",
                null
            )
        } catch (e: Exception) {
            // Any failure to read or inline the assets falls back to loading the HTML straight
            // from assets, without the inlined script or custom base URL.
            Logger.error(LOG_TAG, e, "Failed to load Beacon HTML content")
            // Fallback to file URL if loading content fails
            loadUrl("file:///android_asset/beacon_wrapper.html")
        }
    }

    /**
     * JavaScript interface exposed to the wrapper HTML as `Android.<method>`.
     */
    private inner class BeaconJsBridge {
        /**
         * Bridge methods are called off the main thread, so each one posts its work to the UI
         * thread. That keeps the flags, the queue and the listeners touched from one thread.
         */
        @JavascriptInterface
        fun onBeaconSdkLoaded() = post {
            sdkLoaded = true
            // Send only the latest queued Loading command now and drop all queued Loadings.
            val lastIndex = pendingCommands.indexOfLast { it is BeaconCommand.Loading }
            if (lastIndex != -1) {
                launchCommand(pendingCommands[lastIndex])
                pendingCommands.removeAll { it is BeaconCommand.Loading }
            }
        }

        @JavascriptInterface
        fun onBeaconReady() = post {
            ready = true

            // A snapshot list is iterated, so a listener that adds or removes listeners during the
            // callback does not break the loop.
            dispatchers.toList().forEach { it.onLoaded() }
            // Clear any error page that is showing.
            networkErrorHandler?.dismissError()

            // Drain remaining commands in FIFO order.
            pendingCommands.forEach { launchCommand(it) }
            // Launching only schedules coroutines, so clearing right after does not cancel the
            // commands already launched.
            pendingCommands.clear()
        }

        @JavascriptInterface
        fun onBeaconOpened() = post {
            opened = true
            Logger.info(LOG_TAG, "Beacon opened")
            dispatchers.toList().forEach { it.onOpened() }
        }

        @JavascriptInterface
        fun onBeaconClosed() = post {
            opened = false
            Logger.info(LOG_TAG, "Beacon closed")
            dispatchers.toList().forEach { it.onClosed() }
        }

        @JavascriptInterface
        fun onBeaconSdkLoadError(error: String) = post {
            // Only passed on. The flags and the queue are untouched, so commands keep waiting for
            // a later ready signal.
            networkErrorHandler?.onLoadFailed(error)
        }

        @JavascriptInterface
        fun onBeaconDestroyed() = post {
            sdkLoaded = false
            ready = false
            opened = false
            // Resets everything, so later commands queue again until the page reports loaded and
            // ready once more.
            hasAttemptedLoad = false
            pendingCommands.clear()
        }

        @JavascriptInterface
        fun onBeaconBackPressed(result: String) = post {
            // Flip the result so true means "Beacon can go back".
            val beaconCanGoBack = !result.trim().equals("true", ignoreCase = true)
            dispatchers.toList().forEach { it.onOpening(beaconCanGoBack) }
        }

        @JavascriptInterface
        fun onEmailSent(eventData: String) = post {
            dispatchers.toList().forEach { it.onEmailSent(eventData) }
        }

        @JavascriptInterface
        fun onChatStarted(eventData: String) = post {
            dispatchers.toList().forEach { it.onChatStarted(eventData) }
        }

        @JavascriptInterface
        fun onBlobDataReady(base64Data: String, filename: String, mimetype: String) = post {
            DownloadHandler.saveBlob(base64Data, filename, mimetype, context)
        }

        @JavascriptInterface
        fun onBlobDataError(error: String) = post {
            DownloadHandler.reportBlobError(error, context)
        }
    }

    /**
     * Sends a command to the WebView. Commands are queued if the WebView isn't ready yet,
     * and sent once the SDK has loaded and the widget is ready.
     */
    fun sendCommand(command: BeaconCommand) {
        // Example: if the SDK has loaded but the widget is not ready, the command is queued and
        // goes out in onBeaconReady.
        if (sdkLoaded && ready) {
            launchCommand(command)
        } else {
            pendingCommands.add(command)
        }
    }

    /**
     * Reloads the HTML content.
     */
    fun reloadBeacon() {
        // Clearing the flags makes sendCommand queue again until the reloaded page reports
        // readiness. The opened flag and the queue are kept.
        sdkLoaded = false
        ready = false
        // Set before the load starts, so callers see an attempt even while the reload is in
        // progress.
        hasAttemptedLoad = true
        // The retry count is reset on every reload, whether the reload is manual or triggered by
        // the handler setter.
        networkErrorHandler?.resetRetries()
        loadBeaconHtml()
    }

    /**
     * Adds an event dispatcher to receive lifecycle events.
     * Multiple dispatchers can be registered and all will be notified of events.
     *
     * Dispatchers are held strongly until the WebView is destroyed or removeDispatcher is called
     * which could lead to memory leaks; ensure dispatchers are removed when no longer
     * needed.
     *
     * Dispatchers that are views no longer attached to a window are dropped when
     * [attachActivity] runs ([pruneDetachedDispatchers]).
     */
    fun addDispatcher(dispatcher: WebViewListener) {
        dispatchers.add(dispatcher)
    }

    /**
     * Removes a previously registered event dispatcher.
     */
    fun removeDispatcher(dispatcher: WebViewListener) {
        dispatchers.remove(dispatcher)
    }

    /**
     * Attaches the given [Activity] as current Activity for this view.
     *
     * Installed WebChromeClient and DownloadListener hold strong references to the activity;
     * call [detachActivity] when switching screens.
     *
     * Dispatchers that are views no longer attached to a window are dropped first.
     */
    fun attachActivity(activity: Activity) {
        // Runs before the new clients are installed, so listener views dropped from the window
        // stop receiving events.
        pruneDetachedDispatchers()

        // Each call replaces the previous chrome client and download listener, so the earlier
        // activity is no longer referenced by them.
        webChromeClient = BeaconWebChromeClient(activity)
        setupDownloadListener(activity)
    }

    /**
     * Detaches strong [Activity] references from download + chrome callbacks on this view.
     */
    fun detachActivity() {
        // Clearing both callbacks releases the activity references taken in attachActivity.
        webChromeClient = null
        setDownloadListener(null)
    }

    /**
     * Clears the "opened" state when the WebView detaches from the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the flag is reset; listeners are not notified of a close.
        opened = false
    }

    /**
     * Explicitly destroys the WebView, releasing the network error handler, dispatchers,
     * queued and running commands and installed clients.
     * Call this when the WebView is known to be finished (e.g. Activity.onDestroy).
     */
    override fun destroy() {
        // The handler is stopped and detached first, so teardown loads such as about:blank cannot
        // reach it.
        clearNetworkErrorHandler()

        dispatchers.clear()
        pendingCommands.clear()
        // Cancelling here stops command coroutines, so no script is evaluated on a destroyed
        // WebView.
        scope.cancel()

        // Remove the JS bridge interface before tearing down the WebView.
        try {
            // Failures while removing the bridge are ignored, so teardown continues.
            removeJavascriptInterface("Android")
        } catch (_: Exception) {
        }

        // Replace the clients so no callbacks reach this instance after destruction.
        setWebViewClient(object : WebViewClient() {})
        webChromeClient = null

        stopLoading()
        clearHistory()
        
        // Replaces the current page before destruction. The empty client installed above ignores
        // the resulting callbacks.
        loadUrl("about:blank")

        (parent as? ViewGroup)?.removeView(this)

        // super.destroy runs last, after the view has been removed from its parent.
        super.destroy()
    }

    /** Drops dispatchers that are views no longer attached to a window, so callbacks do not leak. */
    private fun pruneDetachedDispatchers() {
        // Dispatchers that are not Views are always kept, because the cast yields null and null is
        // not equal to false. Views are dropped only when they report being detached.
        dispatchers.removeAll { dispatcher ->
            (dispatcher as? View)?.isAttachedToWindow == false
        }
    }

    /** Stops the current network error handler and detaches it. */
    fun clearNetworkErrorHandler() {
        // stop runs before the field is nulled. Because the new value is null, the setter never
        // triggers a reload here.
        networkErrorHandler?.stop()
        networkErrorHandler = null
    }

    /** Overrides the base URL used when loading the wrapper HTML. */
    internal fun setBaseURL(baseUrl: String?) {
        customBaseUrl = baseUrl
    }

    companion object {
        private const val LOG_TAG = "BeaconWebView"
    }
}
