/*
 * Opens the sheet on a requested screen. onCreate reads the screen and an optional conversation id
 * from the intent, queues a Navigate command on the shared web view, and then shows the sheet.
 */
package com.melvinia.beacon.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.command.BeaconCommand
import app.sheet.BeaconSheetHelper
import com.melvinia.beacon.internal.presentation.webview.WebViewFactory
import com.melvinia.beacon.model.BeaconScreens

/**
 * The translucent screen that hosts the Beacon's sheet. BeaconIntents starts it with the screen
 * to open; the widget gets that screen through the web view, and the sheet shows it.
 */
class BeaconActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its sheet, and the widget keeps its screen.
        if (savedInstanceState != null) return

        // A missing screen extra, or one of another type, makes this cast throw, so the extra is
        // required.
        @Suppress("DEPRECATION")
        val screen = intent.getSerializableExtra(EXTRA_SCREEN) as BeaconScreens
        // Only the first string of the list is used. An absent or empty list gives a null
        // conversation id, which Navigate leaves out.
        val conversationId = intent.getStringArrayListExtra(EXTRA_SCREEN_ARGS)?.firstOrNull()
        WebViewFactory.create(this).sendCommand(BeaconCommand.Navigate(screen, conversationId))
        BeaconSheetHelper.show(this)
    }

    internal companion object {
        // The extras that BeaconIntents writes and onCreate reads.
        const val EXTRA_SCREEN = "com.melvinia.beacon.uiBeaconScreenKey"
        const val EXTRA_SCREEN_ARGS = "com.melvinia.beacon.uiBeaconScreenArgsKey"
    }
}
