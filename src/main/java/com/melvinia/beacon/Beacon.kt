/*
 * Keeps the host's beacon id for later reads and prepares the session store. setup must come
 * before any call to SessionStore.instance.
 */
package com.melvinia.beacon

import android.content.Context
import app.session.SessionStore

/** The host app's entry point: [setup] once, then start BeaconActivity through BeaconIntents. */
object Beacon {
    private var beaconId: String? = null

    fun setup(context: Context, beaconId: String) {
        this.beaconId = beaconId
        SessionStore.init(context)
    }

    fun beaconId(): String? = beaconId
}
