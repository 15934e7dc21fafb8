/*
 * Builds launch intents for BeaconActivity that name the screen to open and can carry string
 * arguments. Every public factory delegates to one builder, which sets the screen extra and the
 * shared task flags.
 */
package app.intent

import android.content.Context
import android.content.Intent
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity

object BeaconIntents {

    /**
     * Passes the conversation id as the only screen argument.
     */
    fun previousMessagesIntentFor(context: Context, conversationId: String): Intent =
        buildIntent(context, BeaconScreens.PREVIOUS_MESSAGES, arrayListOf(conversationId))

    fun chatIntent(context: Context): Intent =
        buildIntent(context, BeaconScreens.CHAT)

    fun previousMessagesIntent(context: Context): Intent =
        buildIntent(context, BeaconScreens.PREVIOUS_MESSAGES)

    private fun buildIntent(
        context: Context,
        screen: BeaconScreens,
        screenArgs: ArrayList<String> = arrayListOf()
    ): Intent {
        return Intent(context, BeaconActivity::class.java).apply {
            // NEW_TASK lets a non-activity context start the activity. CLEAR_TOP closes activities
            // above an existing BeaconActivity in the task instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(BeaconActivity.EXTRA_SCREEN, screen)
            // An empty argument list leaves out EXTRA_SCREEN_ARGS entirely, so the activity never
            // receives an empty list.
            if (screenArgs.isNotEmpty()) {
                putStringArrayListExtra(BeaconActivity.EXTRA_SCREEN_ARGS, screenArgs)
            }
        }
    }
}
