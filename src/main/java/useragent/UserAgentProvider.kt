/*
 * Builds the web view's user agent by adding a fixed marker to the system default.
 */
package useragent

import android.content.Context
import android.webkit.WebSettings

object UserAgentProvider {
    /** The system WebView's user agent, marked as this library's. */
    fun userAgent(context: Context): String = "${WebSettings.getDefaultUserAgent(context)} BeaconAndroid"
}
