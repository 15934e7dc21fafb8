/*
 * Shows the Beacon bottom sheet on a BeaconActivity at most once and forwards retry requests to
 * it. Both paths find the sheet through the same fragment tag.
 */
package app.sheet

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.presentation.extension.requireActivity
import com.melvinia.beacon.ui.BeaconActivity
import app.session.SessionStore

object BeaconSheetHelper {

    private fun findSheet(activity: Activity): BeaconBottomSheetFragment? =
        (activity as? AppCompatActivity)
            ?.supportFragmentManager
            ?.findFragmentByTag("BeaconBottomSheetDialogFragment") as? BeaconBottomSheetFragment

    private fun hasSheet(activity: Activity): Boolean = findSheet(activity) != null

    fun show(context: Context) {
        val activity = context.requireActivity() as? BeaconActivity ?: return
        if (hasSheet(activity)) return

        val fragmentManager = activity.supportFragmentManager
        // Showing a dialog fragment after state is saved throws IllegalStateException, so the
        // request is dropped instead.
        if (fragmentManager.isStateSaved) return
        val fragment = BeaconBottomSheetFragment.newInstance(
            Beacon.beaconId()!!,
            SessionStore.instance().accessToken(),
        )

        fragment.show(fragmentManager, "BeaconBottomSheetDialogFragment")
    }

    fun retrySheet(activity: Activity) {
        // Does nothing when no sheet is showing.
        findSheet(activity)?.onRetry()
    }
}
