/*
 * Turns each widget command into one call on the wrapper page's script. A command is a name plus
 * string arguments: the objects carry none, Loading carries the two ids, and Navigate carries the
 * screen name and an optional conversation id.
 */
package app.command

import com.melvinia.beacon.model.BeaconScreens
import org.json.JSONObject

/**
 * A command for the widget. [toJavaScript] gives the script that the wrapper page
 * (beacon_wrapper.js) runs for it: `BeaconWrapper.run("name", "arg", ...)`, each value quoted as a
 * JSON string.
 */
sealed class BeaconCommand(private val name: String, private vararg val args: String) {
    data object Error : BeaconCommand("error")
    data object Loaded : BeaconCommand("loaded")
    data object Opening : BeaconCommand("opening")
    data class Loading(val beaconId: String, val deviceId: String) : BeaconCommand("loading", beaconId, deviceId)

    /** Opens [screen] in the widget; [conversationId] is only given for one conversation. */
    data class Navigate(val screen: BeaconScreens, val conversationId: String?) :
        BeaconCommand("navigate", screen.name, *listOfNotNull(conversationId).toTypedArray())

    /**
     * The name always comes first. JSONObject.quote escapes each value, so Loading("a\"b", …)
     * still passes one string argument.
     */
    fun toJavaScript(): String =
        "BeaconWrapper.run(${(listOf(name) + args).joinToString(", ") { JSONObject.quote(it) }});"
}
