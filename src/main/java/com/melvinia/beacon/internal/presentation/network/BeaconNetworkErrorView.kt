/*
 * Builds the error panel from its layout and sends the two buttons' clicks to callbacks that can
 * be replaced.
 */
package com.melvinia.beacon.internal.presentation.network

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.melvinia.beacon.ui.R

/** Shown when the widget could not be loaded: a message, a Retry and a Close button. */
internal class BeaconNetworkErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Both callbacks do nothing by default. They are read when a click happens, so an owner may
     * set them after the view is built.
     */
    var onRetry: () -> Unit = {}
    var onClose: () -> Unit = {}

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        inflate(context, R.layout.hs_beacon_network_error_view, this)
        findViewById<View>(R.id.network_error_retry).setOnClickListener { onRetry() }
        findViewById<View>(R.id.network_error_close).setOnClickListener { onClose() }
    }
}
