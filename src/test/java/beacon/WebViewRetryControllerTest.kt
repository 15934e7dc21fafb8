/*
 * Tests WebViewRetryController under Robolectric. A real WebView's shadow counts reload calls, and
 * the two lambdas count how often the error view is shown or hidden. The main looper is advanced
 * by hand, so delayed retries run only when a test passes time. JUnit builds a fresh instance per
 * test, so the lazy controller and its counters start at zero each time.
 */
package beacon

import android.os.Looper
import android.webkit.WebView
import app.obvirio.WebViewRetryController
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewRetryControllerTest {
    private val webView by lazy { WebView(app) }
    private var shown = 0
    private var hidden = 0
    private val controller by lazy {
        WebViewRetryController(webView, CoroutineScope(Dispatchers.Main), { shown++ }, { hidden++ })
    }
    private val reloads get() = shadowOf(webView).reloadInvocations

    /**
     * idleFor runs main-looper tasks due within the given span, which is how a scheduled retry
     * gets to fire.
     */
    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun `failures while a retry waits schedule nothing more`() {
        controller.onLoadFailed("script")
        controller.onReceivedHttpError(500, "error", null)
        controller.onReceivedError(hostLookup, null)
        // Ten seconds covers the one waiting retry, so a count of one shows that the later
        // failures were dropped.
        pass(10_000)
        assertEquals(1, reloads)
    }

    @Test
    fun `retry reloads at once and starts the count again`() {
        // Each failure plus four seconds yields one reload, giving three before retry() adds the
        // fourth at once.
        repeat(3) {
            controller.onLoadFailed("script")
            pass(4_000)
        }
        controller.retry()
        assertEquals(4, reloads)
        controller.onLoadFailed("script")
        // A fresh failure reloads within one second, which shows that the count restarted, and the
        // error view never appears.
        pass(1_000)
        assertEquals(5, reloads)
        assertEquals(0, shown)
    }

    @Test
    fun `dismissError hides the error view only after an error`() {
        controller.dismissError()
        assertEquals(0, hidden)
        controller.onLoadFailed("script")
        controller.dismissError()
        assertEquals(1, hidden)
    }

    @Test
    fun `a reset during the wait skips the reload`() {
        controller.onLoadFailed("script")
        controller.resetRetries()
        // Even after ten seconds no reload runs, so the reset cancelled the pending retry.
        pass(10_000)
        assertEquals(0, reloads)
    }
}
