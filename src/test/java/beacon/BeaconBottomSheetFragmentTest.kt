/*
 * Robolectric tests for the sheet fragment and its helper. They cover argument checks, when show
 * adds a sheet, reuse of the shared web view across sheets, the reload after a script that never
 * loaded, and how the sheet fits a nav bar and keyboard on phones, landscape phones and tablets.
 */
package beacon

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Outline
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.command.BeaconCommand
import app.sheet.BeaconBottomSheetFragment
import app.sheet.BeaconSheetHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
class BeaconBottomSheetFragmentTest {

    @Test
    fun `a blank beacon or device id fails in onCreate`() {
        val activity = OpenBeacon().activity
        // One beacon id is blank but not empty, and one device id is empty. Each commit must
        // throw, so both ids are checked.
        for ((beaconId, deviceId) in listOf(" " to "device", "beacon" to "")) {
            assertThrows(IllegalArgumentException::class.java) {
                activity.supportFragmentManager.beginTransaction()
                    .add(BeaconBottomSheetFragment.newInstance(beaconId, deviceId), null).commitNow()
            }
        }
    }

    @Test
    fun `show finds the BeaconActivity behind a context, and ignores other activities and a saved state`() {
        val beacon = OpenBeacon()
        // Aborting the first sheet clears it, so the checks below show whether show adds a new
        // one.
        beacon.sheet!!.abortLoading()
        idle()
        assertNull(beacon.sheet)

        // A plain Activity gets no sheet. A ContextWrapper around the BeaconActivity does, so show
        // unwraps the context.
        BeaconSheetHelper.show(Robolectric.buildActivity(Activity::class.java).setup().get())
        BeaconSheetHelper.show(ContextWrapper(beacon.activity))
        idle()
        assertNotNull(beacon.sheet)

        beacon.sheet!!.abortLoading()
        // Once stopped, the activity has saved its state, and show adds no sheet.
        beacon.controller.pause().stop()
        BeaconSheetHelper.show(beacon.activity)
        idle()
        assertNull(beacon.sheet)
    }

    @Test
    fun `a sheet shown again over a ready web view sends only Loaded`() {
        val first = OpenBeacon()
        first.loadWidget()
        first.webView.page("onBeaconClosed")
        // Counts the first sheet's scripts so that only the second sheet's are compared.
        val sent = first.webView.scripts.size

        val second = OpenBeacon()
        assertSame(first.webView, second.webView)
        // With the widget already ready, the second sheet sends Navigate and Loaded with no new
        // Loading, and it hides the loading view at once.
        assertEquals(listOf(BeaconCommand.Navigate(BeaconScreens.CHAT, null), BeaconCommand.Loaded).map(::js), second.webView.scripts.drop(sent))
        assertEquals(View.GONE, second.view(R.id.loading_view).visibility)
    }

    @Test
    fun `a load that never brought the widget's script up is reloaded by the next sheet`() {
        val first = OpenBeacon()
        // A page that finishes with no script-loaded call leaves the load unfinished; the back key
        // then ends this sheet.
        shadowOf(first.webView).webViewClient.onPageFinished(first.webView, "https://example.com/")
        first.back()
        idle()

        OpenBeacon()
        // The next sheet reloads the kept web view exactly once.
        assertEquals(1, shadowOf(first.webView).reloadInvocations)
    }

    /** Sends a nav bar of 48 and a shown keyboard of 300 to the sheet's window; gives the sheet. */
    private fun OpenBeacon.applyInsets(): ViewGroup {
        val decor = sheet!!.dialog!!.window!!.decorView
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .setVisible(WindowInsetsCompat.Type.ime(), true)
            .build()
        ViewCompat.dispatchApplyWindowInsets(decor, insets)
        // Returns Material's bottom sheet container, whose padding, margin and behavior the tests
        // read.
        return decor.findViewById(MaterialR.id.design_bottom_sheet)
    }

    private val ViewGroup.bottomMargin get() = (layoutParams as CoordinatorLayout.LayoutParams).bottomMargin

    @Test
    fun `a phone pads the sheet by the keyboard and the top margin`() {
        val sheet = OpenBeacon().applyInsets()
        // The expected padding is the keyboard's 300 plus 24. The nav bar's 48 is not added while
        // the keyboard shows.
        assertEquals(300 + 24, sheet.paddingBottom)
        assertEquals(0, sheet.bottomMargin)
    }

    @Test
    @Config(qualifiers = "land")
    fun `a landscape phone lifts the content by the keyboard`() {
        val beacon = OpenBeacon()
        val sheet = beacon.applyInsets()
        // In landscape the whole content moves up by the keyboard's 300, and the padding keeps
        // only the 24.
        assertEquals(-300f, beacon.sheet!!.requireView().translationY)
        assertEquals(24, sheet.paddingBottom)
        assertEquals(0, sheet.bottomMargin)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun `a tablet centres a sheet of at most 600dp with four round corners, lifted by a margin`() {
        val beacon = OpenBeacon()
        val sheet = beacon.applyInsets()
        // On a tablet the keyboard's 300 becomes a bottom margin under the centered sheet, not
        // padding.
        assertEquals(300, sheet.bottomMargin)
        assertEquals(0, sheet.paddingBottom)

        val behavior = BottomSheetBehavior.from(sheet)
        assertEquals(600, behavior.maxWidth)
        assertEquals(600, behavior.maxHeight)
        assertEquals(Gravity.CENTER, (sheet.layoutParams as CoordinatorLayout.LayoutParams).gravity)

        val root = beacon.sheet!!.requireView()
        // The root is laid out at 400 by 800 so that its outline can be read. The bounds match the
        // view exactly, unlike the phone, whose outline runs past the bottom.
        root.layout(0, 0, 400, 800)
        val outline = Outline()
        root.outlineProvider.getOutline(root, outline)
        val bounds = Rect()
        outline.getRect(bounds)
        assertEquals(Rect(0, 0, 400, 800), bounds)
    }
}
