/*
 * Test helpers. They provide a shadow web view that records scripts, reflective access to the web
 * view's private dispatcher and queue, calls to the page bridge as the wrapper page would make
 * them, a recording listener, and OpenBeacon, which runs setup and then starts BeaconActivity the
 * way a host app does. They also build the requests and the host-lookup error passed to the web
 * view client.
 */
package beacon

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.command.BeaconCommand
import app.intent.BeaconIntents
import app.sheet.BeaconBottomSheetFragment
import app.webview.WebViewListener
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.presentation.webview.BeaconWebView
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Records every script that a web view runs, in order (ShadowWebView keeps only the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // It only records, and the script is never run, so tests see exactly what would have been
        // sent.
        scripts += script
    }
}

val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the commands that this web view has sent, built off it, have run. */
internal fun BeaconWebView.settle() {
    idle()
    // commandDispatcher is a private field read by reflection, so renaming it breaks these
    // helpers.
    val scriptBuilder = BeaconWebView::class.java.getDeclaredField("commandDispatcher").apply { isAccessible = true }.get(this)
    // runBlocking returns once the empty block has run on that dispatcher, behind earlier work
    // when it runs tasks in order. The idle that follows runs whatever was posted back to the main
    // looper.
    runBlocking(scriptBuilder as CoroutineDispatcher) {}
    idle()
}

internal val BeaconWebView.scripts: List<String> get() = Shadow.extract<RecordingWebView>(this).scripts

/**
 * pendingCommands is read by reflection and cast without a check.
 */
@Suppress("UNCHECKED_CAST")
internal val BeaconWebView.pending: List<BeaconCommand>
    get() = BeaconWebView::class.java.getDeclaredField("pendingCommands")
        .apply { isAccessible = true }.get(this) as List<BeaconCommand>

/** Calls the web view's `Android` bridge, as the wrapper page would. */
internal fun BeaconWebView.page(method: String, vararg args: String) {
    val bridge = shadowOf(this).getJavascriptInterface("Android")
    // The first declared method with that name is called, so the args must match its parameters in
    // number and type. settle then lets any commands the call caused run.
    bridge.javaClass.declaredMethods.first { it.name == method }
        .apply { isAccessible = true }.invoke(bridge, *args)
    settle()
}

/** A listener that writes down what it hears. */
class Recorder : WebViewListener {
    val heard = mutableListOf<String>()
    override fun onLoaded() { heard += "loaded" }
    override fun onOpened() { heard += "opened" }
    override fun onClosed() { heard += "closed" }
    override fun onOpening(isOpening: Boolean) { heard += "back $isOpening" }
    override fun onEmailSent(eventData: String) { heard += "email $eventData" }
    override fun onChatStarted(eventData: String) { heard += "chat $eventData" }
}

fun js(command: BeaconCommand) = command.toJavaScript()

/** BeaconActivity started as a host app starts it, after the host's setup call. */
internal class OpenBeacon(intent: Intent? = null) {
    // Setup runs before the activity is built, as the host's call would, so the session store is
    // ready when the sheet asks for the token.
    init {
        Beacon.setup(app, "beacon-1")
    }

    // When no intent is given, the chat intent is used.
    val controller = Robolectric.buildActivity(BeaconActivity::class.java, intent ?: BeaconIntents.chatIntent(app)).setup()
    val activity: BeaconActivity = controller.get()

    // Idling runs posted work so that the sheet's view exists before the web view is looked up
    // below.
    init {
        idle()
    }

    // The web view is expected to be the first child of the sheet's container.
    val webView = (view(R.id.webview_container) as ViewGroup).getChildAt(0) as BeaconWebView

    init {
        webView.settle()
    }

    // Null when no sheet is shown; the sheet is found by its fragment tag.
    val sheet: BeaconBottomSheetFragment?
        get() = activity.supportFragmentManager.findFragmentByTag("BeaconBottomSheetDialogFragment") as? BeaconBottomSheetFragment

    fun view(id: Int): View = sheet!!.requireView().findViewById(id)

    /** The page's side of a load that works: script loaded, widget ready and opened. */
    fun loadWidget() {
        webView.page("onBeaconSdkLoaded")
        webView.page("onBeaconReady")
        webView.page("onBeaconOpened")
    }
}

/** A page request, and a failure that the web view can report for it. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    // Only the URL and the main-frame flag vary; the other values are fixed.
    override fun getUrl() = android.net.Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * A host-lookup failure, like the one the web view reports when a name cannot be resolved.
 */
val hostLookup = object : WebResourceError() {
    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}

/** The back key, as the sheet's dialog gets it. */
internal fun OpenBeacon.back() = sheet!!.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
