/*
 * Robolectric tests for BeaconWebView on a plain activity. They cover the command queue's two
 * gates, quoting, which load errors and links the client handles, downloads, the reset on the
 * page's destroyed event, listener pruning, and the release on destroy. Several checks read
 * private fields and call the page bridge by reflection.
 */
package beacon

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.command.BeaconCommand
import app.obvirio.WebViewRetryController
import app.webview.WebViewListener
import com.melvinia.beacon.internal.presentation.webview.BeaconWebView
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BeaconWebViewTest {
    /**
     * Lazy, so each test builds its activity and web view only when first used. The web view
     * becomes the activity's content.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val webView by lazy { BeaconWebView(activity).also { activity.setContentView(it) } }
    private val client get() = shadowOf(webView).webViewClient

    /**
     * A retry controller with two callbacks that do nothing, used only as the network error
     * handler.
     */
    private fun controller() = WebViewRetryController(webView, CoroutineScope(Dispatchers.Main), {}, {})

    @Test
    fun `commands wait for the script, which gets the newest Loading, and the rest for ready, in order`() {
        // Two Loading commands with others between them; nothing may run before the page reports
        // its script loaded.
        val commands = listOf(BeaconCommand.Loading("old", "d"), BeaconCommand.Error, BeaconCommand.Loading("new", "d"), BeaconCommand.Opening)
        commands.forEach(webView::sendCommand)
        webView.settle()
        assertEquals(emptyList<String>(), webView.scripts)

        webView.page("onBeaconSdkLoaded")
        // When the script loads, only the newest Loading runs, and the older one is dropped.
        assertEquals(listOf(js(commands[2])), webView.scripts)
        webView.sendCommand(BeaconCommand.Loaded)
        webView.page("onBeaconReady")
        // At ready, the held commands run in the order they were sent, followed by the Loaded that
        // was sent after the script load.
        assertEquals(listOf(commands[2], BeaconCommand.Error, BeaconCommand.Opening, BeaconCommand.Loaded).map(::js), webView.scripts)
    }

    @Test
    fun `commands quote their values as one string each`() {
        assertEquals(
            """BeaconWrapper.run("loading", "a\"b", "c\\d");""",
            BeaconCommand.Loading("a\"b", "c\\d").toJavaScript(),
        )
    }

    @Test
    fun `only main-frame errors count, and one with no handler reloads once a handler comes`() {
        val firstLoad = shadowOf(webView).lastLoadDataWithBaseURL
        // An error from a sub-resource request is ignored, so setting a handler afterwards causes
        // no reload.
        client.onReceivedError(webView, request("https://sdk.widget.example/a.png", mainFrame = false), hostLookup)
        webView.networkErrorHandler = controller()
        assertSame(firstLoad, shadowOf(webView).lastLoadDataWithBaseURL)

        webView.clearNetworkErrorHandler()
        // A main-frame error with no handler is held, and the handler's arrival starts a fresh
        // page load.
        client.onReceivedError(webView, request("https://example.com/"), hostLookup)
        webView.networkErrorHandler = controller()
        assertNotSame(firstLoad, shadowOf(webView).lastLoadDataWithBaseURL)
    }

    @Test
    fun `main-frame links load inside only for the wrapper's schemes and the widget's host`() {
        // Local and inline schemes, and https on the widget's host, stay in the web view.
        for (url in listOf("file:///android_asset/a.html", "about:blank", "data:text/html,a", "javascript:void(0)", "https://sdk.widget.example/a")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        // Other hosts, plain http on the widget's host, a lookalike host and a mail link are all
        // taken over by the client.
        for (url in listOf("https://example.com/", "http://sdk.widget.example/a", "https://sdk.widget.example.org/a", "mailto:help@example.com")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        // A sub-frame request is not taken over, and the older String overload takes over an
        // outside site too.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://ads.example/frame", mainFrame = false)))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"))
    }

    @Test
    fun `an http download goes to the download manager, and a blob error is told`() {
        // An https URL gives one download manager request, and a blob error from the page shows
        // the failure toast.
        webView.attachActivity(activity)
        val url = "https://sdk.widget.example/files/report.pdf"
        shadowOf(webView).downloadListener.onDownloadStart(url, "", "", "application/pdf", 1)
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)

        webView.page("onBlobDataError", "NotReadableError")
        assertEquals(app.getString(R.string.hs_beacon_download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `destroyed resets the widget's state`() {
        webView.page("onBeaconSdkLoaded")
        webView.page("onBeaconReady")
        client.onPageFinished(webView, "https://example.com/")
        webView.sendCommand(BeaconCommand.Loaded)
        webView.page("onBeaconDestroyed")

        // The destroyed event clears all three flags, so a new command is queued again instead of
        // run.
        assertFalse(webView.isSdkLoaded || webView.isReady || webView.hasAttemptedLoad)
        webView.sendCommand(BeaconCommand.Error)
        assertEquals(listOf(BeaconCommand.Error), webView.pending)
    }

    /**
     * A View that is also a listener and passes its callbacks to a Recorder, so the test can read
     * what it heard.
     */
    class ListenerView(context: Context, val recorder: Recorder = Recorder()) : View(context), WebViewListener by recorder

    @Test
    fun `attachActivity drops listeners that are views detached from a window`() {
        val attached = ListenerView(activity).also { (activity.window.decorView as ViewGroup).addView(it) }
        val detached = ListenerView(activity)
        webView.addDispatcher(attached)
        webView.addDispatcher(detached)
        // Attaching drops the listener whose view has no window, so only the attached one hears
        // the close.
        webView.attachActivity(activity)
        webView.page("onBeaconClosed")

        assertEquals(listOf("closed"), attached.recorder.heard)
        assertEquals(emptyList<String>(), detached.recorder.heard)
    }

    @Test
    fun `destroy releases listeners, commands, handler, bridge and clients`() {
        val listener = Recorder()
        webView.addDispatcher(listener)
        webView.sendCommand(BeaconCommand.Error)
        webView.networkErrorHandler = controller()
        webView.attachActivity(activity)
        val bridge = shadowOf(webView).getJavascriptInterface("Android")
        // After destroy the bridge is removed, and calling its method directly still reaches no
        // listener.
        webView.destroy()

        assertNull(shadowOf(webView).getJavascriptInterface("Android"))
        bridge.javaClass.getDeclaredMethod("onBeaconClosed").apply { isAccessible = true }.invoke(bridge)
        // Destroy also empties the queue, drops the handler and chrome client, removes the view
        // from its parent and calls the platform destroy.
        webView.settle()
        assertEquals(emptyList<String>(), listener.heard)
        assertEquals(emptyList<BeaconCommand>(), webView.pending)
        assertNull(webView.networkErrorHandler)
        assertNull(shadowOf(webView).webChromeClient)
        assertNull(webView.parent)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
