/*
 * End-to-end Robolectric tests that start BeaconActivity as a host would and play the page's side
 * through the bridge. They cover screen choice, one sheet with the beacon id and token, the
 * wrapper page and load steps, closing, back handling, retries with growing delays, outside links,
 * blob saves, events to every listener, and the sheet's shape on a phone.
 */
package beacon

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import app.command.BeaconCommand
import app.intent.BeaconIntents
import app.session.SessionStore
import app.sheet.BeaconSheetHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.R
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.google.android.material.R as MaterialR

/** One test for each of the library's jobs, through BeaconActivity as a host app starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    @Test
    fun `opens the Beacon on the screen that the host asks for`() {
        // The conversation id goes through the intent and reaches the page inside Navigate.
        val beacon = OpenBeacon(BeaconIntents.previousMessagesIntentFor(app, "conv-7"))
        beacon.loadWidget()
        assertTrue(js(BeaconCommand.Navigate(BeaconScreens.PREVIOUS_MESSAGES, "conv-7")) in beacon.webView.scripts)

        // Later activities reuse the same web view, so their scripts are found on the first one's
        // list.
        OpenBeacon(BeaconIntents.chatIntent(app))
        assertTrue(js(BeaconCommand.Navigate(BeaconScreens.CHAT, null)) in beacon.webView.scripts)
        OpenBeacon(BeaconIntents.previousMessagesIntent(app))
        assertTrue(js(BeaconCommand.Navigate(BeaconScreens.PREVIOUS_MESSAGES, null)) in beacon.webView.scripts)
    }

    @Test
    fun `shows one sheet with the host's beacon id and the install's token`() {
        val beacon = OpenBeacon()
        // A second show on the same activity adds no second fragment.
        BeaconSheetHelper.show(beacon.activity)
        idle()

        assertEquals(1, beacon.activity.supportFragmentManager.fragments.size)
        val token = SessionStore.instance().accessToken()
        // The last queued command is Loading with the host's id and the token. A second init keeps
        // the same stored token.
        assertEquals(BeaconCommand.Loading("beacon-1", token), beacon.webView.pending.last())
        SessionStore.init(app)
        assertEquals(token, SessionStore.instance().accessToken())
    }

    @Test
    fun `loads the wrapper page and opens the widget`() {
        val beacon = OpenBeacon()
        val page = shadowOf(beacon.webView).lastLoadDataWithBaseURL
        // The page is inline data that defines BeaconWrapper itself rather than linking the script
        // file.
        assertTrue("window.BeaconWrapper" in page.data && "src=\"beacon_wrapper.js\"" !in page.data)
        val loading = js(beacon.webView.pending.last())

        beacon.webView.page("onBeaconSdkLoaded")
        // On script load, only the queued Loading has run.
        assertEquals(listOf(loading), beacon.webView.scripts)
        beacon.webView.page("onBeaconReady")
        assertEquals(js(BeaconCommand.Loaded), beacon.webView.scripts[1])
        // After ready, Loaded has been sent but the loading view stays; only the opened event
        // hides it.
        assertEquals(View.VISIBLE, beacon.view(R.id.loading_view).visibility)
        beacon.webView.page("onBeaconOpened")
        assertEquals(View.GONE, beacon.view(R.id.loading_view).visibility)
    }

    @Test
    fun `closes the sheet and its activity when the widget closes`() {
        val beacon = OpenBeacon()
        beacon.loadWidget()
        beacon.webView.page("onBeaconClosed")

        // A close from the widget removes the sheet and finishes the activity.
        assertNull(beacon.sheet)
        assertTrue(beacon.activity.isFinishing)
    }

    @Test
    fun `back aborts a load, and goes to the widget once it is open`() {
        val loading = OpenBeacon()
        loading.back()
        idle()
        assertTrue(loading.activity.isFinishing)

        val open = OpenBeacon()
        open.loadWidget()
        // Once the widget is open, back keeps the activity and sends an Error command.
        open.back()
        open.webView.settle()
        assertFalse(open.activity.isFinishing)
        assertEquals(js(BeaconCommand.Error), open.webView.scripts.last())
        // The widget's back-press result "false" means that it can go back.
        open.webView.page("onBeaconBackPressed", "false")
        // That false result leads to an Opening command.
        assertEquals(js(BeaconCommand.Opening), open.webView.scripts.last())
    }

    @Test
    fun `retries a failed load after 1, 2 and 4 s, then offers Retry and Close`() {
        val beacon = OpenBeacon()
        val webView = beacon.webView
        val looper = shadowOf(Looper.getMainLooper())
        // Each failure arms one reload. One millisecond before its delay no new reload has run,
        // and at the delay exactly one more has.
        for ((retry, delay) in listOf(1000L, 2000L, 4000L).withIndex()) {
            shadowOf(webView).webViewClient.onReceivedError(webView, request("https://example.com/"), hostLookup)
            looper.idleFor(Duration.ofMillis(delay - 1))
            assertEquals(retry, shadowOf(webView).reloadInvocations)
            looper.idleFor(Duration.ofMillis(1))
            assertEquals(retry + 1, shadowOf(webView).reloadInvocations)
        }
        // The fourth failure comes after three retries and shows the error panel instead of the
        // loading view.
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://example.com/"), hostLookup)
        assertEquals(View.VISIBLE, beacon.view(R.id.network_error_view).visibility)
        assertEquals(View.GONE, beacon.view(R.id.loading_view).visibility)

        beacon.view(R.id.network_error_retry).performClick()
        // Retry reloads at once, making the fourth reload, and shows the loading view again.
        assertEquals(4, shadowOf(webView).reloadInvocations)
        assertEquals(View.VISIBLE, beacon.view(R.id.loading_view).visibility)
        assertEquals(View.GONE, beacon.view(R.id.network_error_view).visibility)
        // The host's retry reloads the open sheet too, and keeps it.
        BeaconSheetHelper.retrySheet(beacon.activity)
        assertEquals(5, shadowOf(webView).reloadInvocations)
        assertFalse(beacon.activity.isFinishing)

        // Close on the panel finishes the activity.
        beacon.view(R.id.network_error_close).performClick()
        assertTrue(beacon.activity.isFinishing)
    }

    @Test
    fun `opens other sites outside, in Custom Tabs`() {
        val webView = OpenBeacon().webView
        val client = shadowOf(webView).webViewClient
        // A page on the widget's host stays inside. Another site is taken over and started as a
        // view intent that carries a Custom Tabs session extra.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://sdk.widget.example/help")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://docs.example.org/a")))

        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://docs.example.org/a", opened.dataString)
        assertTrue(opened.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun `saves a blob download to the Downloads folder`() {
        val webView = OpenBeacon().webView
        // A blob download asks the page to read the blob. The page's base64 reply for the text
        // hello is then written as note.txt.
        shadowOf(webView).downloadListener.onDownloadStart("blob:https://sdk.widget.example/f1", "", "", "text/plain", 5)
        idle()
        assertTrue(webView.scripts.last().startsWith("BeaconWrapper.readBlob(\"blob:"))

        webView.page("onBlobDataReady", Base64.encodeToString("hello".toByteArray(), Base64.DEFAULT), "note.txt", "text/plain")
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "note.txt")
        assertEquals("hello", file.readText())
        assertEquals(app.getString(R.string.hs_beacon_download_saved, "note.txt"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `hands widget events to every listener`() {
        val webView = OpenBeacon().webView
        val listeners = listOf(Recorder(), Recorder())
        listeners.forEach(webView::addDispatcher)
        // Each event reaches both listeners in order. The page's true back-press result reaches
        // onOpening as false.
        webView.page("onEmailSent", "{\"id\":1}")
        webView.page("onChatStarted", "{\"id\":2}")
        webView.page("onBeaconBackPressed", "true")

        for (listener in listeners) {
            assertEquals(listOf("email {\"id\":1}", "chat {\"id\":2}", "back false"), listener.heard)
        }
    }

    @Test
    fun `shows the sheet expanded, with only its top corners rounded on a phone`() {
        val beacon = OpenBeacon()
        val bottomSheet = beacon.sheet!!.dialog!!.findViewById<View>(MaterialR.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheet)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
        // A phone keeps maxHeight at -1, unlike the tablet's 600.
        assertEquals(-1, behavior.maxHeight)

        val root = beacon.sheet!!.requireView()
        // The outline is 16 taller than the 800 view, so its bottom corners fall below the view
        // and only the top ones show as round.
        root.layout(0, 0, 400, 800)
        val outline = android.graphics.Outline()
        root.outlineProvider.getOutline(root, outline)
        val bounds = android.graphics.Rect()
        outline.getRect(bounds)
        assertEquals(android.graphics.Rect(0, 0, 400, 816), bounds)
    }
}
