/*
 * Drives a host app through Beacon setup and the chat intent, then builds the activity from the
 * recorded intent and idles the main looper so the sheet and web view settle. After that it
 * reaches down from activity to sheet, from the sheet's container to the web view, and from the
 * web view's shadow to the last page and the queued commands, and prints each.
 */
package example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.intent.BeaconIntents
import app.sheet.BeaconBottomSheetFragment
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.presentation.webview.BeaconWebView
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A host app, played under Robolectric: it sets the Beacon up, opens the chat as an app would,
 * and prints what the screen then holds. Run: mvn -B -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun openChat() {
        val app = RuntimeEnvironment.getApplication()
        Beacon.setup(app, "example-beacon-id")
        app.startActivity(BeaconIntents.chatIntent(app))

        // Android would now start the activity that the host asked for.
        val started = shadowOf(app).nextStartedActivity
        // setup() takes the activity through create, start and resume, so its views exist before
        // the looper idles.
        val activity = Robolectric.buildActivity(BeaconActivity::class.java, started).setup().get()
        // Idling runs work posted to the main thread, such as queued fragment transactions, before
        // the sheet is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        // The tag must match the one the activity uses when it adds the sheet, or the lookup
        // yields null and the cast throws.
        val sheet = activity.supportFragmentManager
            .findFragmentByTag("BeaconBottomSheetDialogFragment") as BeaconBottomSheetFragment
        val root = sheet.requireView()
        // Takes the web view to be the container's first child.
        val webView = root.findViewById<ViewGroup>(R.id.webview_container).getChildAt(0) as BeaconWebView
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        // pendingCommands is read by reflection, and getDeclaredField throws if the class has no
        // field of that name.
        val pending = BeaconWebView::class.java.getDeclaredField("pendingCommands")
            .apply { isAccessible = true }.get(webView)

        println("Activity: ${activity.javaClass.simpleName}, started with ${started.component?.shortClassName}")
        println("Sheet: ${sheet.javaClass.simpleName}, dialog showing: ${sheet.dialog?.isShowing}")
        println("Spinner visible: ${root.findViewById<View>(R.id.loading_view).visibility == View.VISIBLE}")
        println("Error view visible: ${root.findViewById<View>(R.id.network_error_view).visibility == View.VISIBLE}")
        // The presence of the text BeaconWrapper in the loaded data is the sign that the script
        // was inlined rather than fetched.
        println("Web view page: ${page.baseUrl} (${page.mimeType}, ${page.data.length} chars, wrapper script inlined: ${"BeaconWrapper" in page.data})")
        println("Commands waiting for the widget: $pending")
    }
}
