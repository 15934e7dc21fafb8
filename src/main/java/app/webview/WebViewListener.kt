/*
 * Declares the callbacks for widget events. The email and chat callbacks have empty bodies, so a
 * listener overrides them only when it needs them.
 */
package app.webview

/**
 * The widget's events, as BeaconWebView dispatches them to each listener given to addDispatcher.
 * [onOpening] gets the widget's back-press result: true when the widget can go back.
 */
interface WebViewListener {
    fun onLoaded()
    fun onOpened()
    fun onClosed()
    fun onOpening(isOpening: Boolean)
    fun onEmailSent(eventData: String) {}
    fun onChatStarted(eventData: String) {}
}
