/*
 * Reloads a WebView after load errors, waiting 1 s, then 2 s, then 4 s, and calls onShowError once
 * those three retries are used up. Every error callback goes through scheduleRetry, which keeps at
 * most one delayed reload pending. retryIndex carries over between reloads and returns to zero
 * only through resetRetries, which retry, dismissError and stop also call. Without a reset, a
 * later error continues with the next delay instead of starting again at 1 s.
 */
package app.obvirio

import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WebViewRetryController(
    private val webView: WebView,
    private val scope: CoroutineScope,
    private val onShowError: () -> Unit,
    private val onHideError: () -> Unit,
) {
    companion object {
        private val retryDelays = listOf(1_000L, 2_000L, 4_000L)
    }

    private var retryJob: Job? = null
    private var retryIndex = 0
    /**
     * True while a failure is pending; a scheduled reload is skipped if this was cleared during
     * the wait.
     */
    private var errored = false

    // ── Error callbacks ──

    fun onReceivedError(error: WebResourceError?, url: String?) {
        // Resource errors are only handled from API 23 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (error != null) {
                // Errors that arrive while a retry is pending are ignored, so a burst of failures
                // uses only one retry step.
                if (retryJob?.isActive == true) return
                errored = true
                scheduleRetry()
            }
        }
    }

    fun onReceivedHttpError(statusCode: Int, reason: String?, url: String?) {
        if (retryJob?.isActive == true) return
        errored = true
        scheduleRetry()
    }

    fun onLoadFailed(error: String) {
        if (retryJob?.isActive == true) return
        errored = true
        scheduleRetry()
    }

    // ── Public actions ──

    fun retry() {
        resetRetries()
        // Set after the reset so dismissError still hides the error view while this manual reload
        // runs.
        errored = true
        webView.reload()
    }

    fun dismissError() {
        if (!errored) return
        onHideError()
        resetRetries()
    }

    fun resetRetries() {
        retryJob?.cancel()
        retryJob = null
        retryIndex = 0
        errored = false
    }

    fun stop() {
        resetRetries()
    }

    // ── Private ──

    private fun scheduleRetry() {
        // Example: a fourth error without a reset finds retryIndex at 3, equal to the list size,
        // so it shows the error instead of reloading.
        if (retryIndex >= retryDelays.size) {
            onShowError()  // all retries exhausted — show error screen
            retryJob = null
            return
        }
        val delayMs = retryDelays[retryIndex]
        retryIndex++
        retryJob = scope.launch {
            try {
                delay(delayMs)
                if (!errored) return@launch
                webView.reload()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling from resetRetries ends the coroutine rather than
                // being handled as a reload failure.
                throw e
            } catch (error: Throwable) {
                try {
                    onShowError()
                } catch (ignored: Throwable) {
                    // a failing error callback must not escape the retry job
                }
            } finally {
                // Clearing the job lets the next error schedule the following step.
                retryJob = null
            }
        }
    }
}
