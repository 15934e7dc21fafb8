/*
 * Names the widget screens a host can ask for; Navigate sends the enum name.
 */
package com.melvinia.beacon.model

/** The widget screens that a host app can open the Beacon on. */
enum class BeaconScreens {
    CHAT,
    PREVIOUS_MESSAGES,
}
