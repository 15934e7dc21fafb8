/*
 * Shows web-based beacon content inside a Material bottom-sheet dialog, laid out one way for
 * tablets, another for phones in landscape and a third for everything else. onCreate reads the two
 * required ids, onViewCreated builds the WebView with a retry controller that switches the error
 * view, and onCreateDialog wires the show and back-key listeners. When the dialog is shown, window
 * insets set the sheet's margin, padding and translation; onStart expands the sheet, attaches the
 * listener and activity, and sends either a Loaded or a Loading command. onStop detaches them
 * again, onDismiss finishes a hosting BeaconActivity, and onDestroyView cancels the coroutine job
 * and removes the WebView.
 */
package app.sheet

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.R as MaterialR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melvinia.beacon.internal.presentation.network.BeaconNetworkErrorView
import com.melvinia.beacon.internal.presentation.webview.BeaconWebView
import com.melvinia.beacon.internal.presentation.webview.WebViewFactory
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import app.command.BeaconCommand
import app.obvirio.WebViewRetryController
import app.webview.WebViewListener
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class BeaconBottomSheetFragment : BottomSheetDialogFragment() {

    companion object {
        /**
         * Argument keys written by newInstance and read back in onCreate.
         */
        private const val ARG_BEACON_ID = "arg_beacon_id"
        private const val ARG_DEVICE_ID = "arg_device_id"

        /**
         * onCreate throws IllegalArgumentException if either id is missing or blank, so instances
         * should be built through this factory.
         */
        fun newInstance(beaconId: String, deviceId: String) = BeaconBottomSheetFragment().apply {
            arguments = bundleOf(
                ARG_BEACON_ID to beaconId,
                ARG_DEVICE_ID to deviceId,
            )
        }
    }

    /**
     * Assigned in onViewCreated, so handleBack, abortLoading or onStart running before the view
     * exists would throw UninitializedPropertyAccessException.
     */
    private lateinit var webView: BeaconWebView
    private lateinit var loadingView: ProgressBar
    private lateinit var networkErrorView: BeaconNetworkErrorView
    private lateinit var webViewContainer: FrameLayout
    private lateinit var beaconId: String
    private lateinit var deviceId: String

    /**
     * Cleared in onDestroyView, so later inset passes change no translation on a destroyed view.
     */
    private var rootView: View? = null
    /**
     * From API 30 the sheet draws edge to edge and pads itself from insets; below that the window
     * fits system windows and applyInsets uses a bottom inset of 0.
     */
    private val usesInsetsApi: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    private val topMargin: Int by lazy { computeTopMargin() }
    /**
     * Job behind the retry controller's scope; it is replaced on each onViewCreated and cancelled
     * by cancelScope.
     */
    private var scopeJob: Job? = null

    private val decorView: View? get() = dialog?.window?.decorView
    /**
     * Null before the dialog exists or when the dialog is not a BottomSheetDialog, and callers
     * then return early.
     */
    private val sheet: ViewGroup? get() = (dialog as? BottomSheetDialog)?.findViewById(MaterialR.id.design_bottom_sheet)
    private val isTablet: Boolean get() = resources.getBoolean(R.bool.hs_beacon_is_tablet)
    /**
     * True only for non-tablet devices in landscape, which is applyInsets' second layout branch.
     */
    private val isPhoneLandscape: Boolean
        get() = !isTablet && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private fun computeTopMargin(): Int =
        resources.getDimensionPixelSize(R.dimen.hs_beacon_bottom_sheet_margin_top)

    /**
     * The keyboard is hidden while the decor view still exists; allowing state loss lets web
     * callbacks dismiss the sheet even after state has been saved.
     */
    private fun dismissBeacon() {
        hideKeyboard()
        dismissAllowingStateLoss()
    }

    /**
     * Nulling the field makes repeated calls harmless.
     */
    private fun cancelScope() {
        scopeJob?.cancel()
        scopeJob = null
    }

    private fun releaseWebView() {
        webView.clearNetworkErrorHandler()
        cancelScope()
    }

    private fun clearInsetsListener() {
        decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
    }

    private fun hideKeyboard() {
        val view = decorView ?: return
        // Falls back to the dialog's context when the fragment is already detached.
        val ctx = context ?: dialog?.context
        (ctx?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * While the spinner or error view shows, back aborts and dismisses; otherwise it is forwarded
     * to the web content as an Error command and the sheet stays open.
     */
    private fun handleBack() {
        if (loadingView.visibility == View.VISIBLE || networkErrorView.visibility == View.VISIBLE) {
            abortLoading()
        } else {
            webView.sendCommand(BeaconCommand.Error)
        }
    }

    /**
     * The spinner is hidden so only one of the two overlays is visible.
     */
    private fun showNetworkError() {
        loadingView.visibility = View.GONE
        networkErrorView.visibility = View.VISIBLE
    }

    private fun hideNetworkError() {
        networkErrorView.visibility = View.GONE
    }

    /**
     * Wired to the error view's retry button; it shows the spinner again and asks the retry
     * controller, if one is set, to retry.
     */
    internal fun onRetry() {
        loadingView.visibility = View.VISIBLE
        networkErrorView.visibility = View.GONE
        webView.networkErrorHandler?.retry()
    }

    /**
     * Registered in onStart and removed in onStop, so callbacks arrive only while the fragment is
     * started.
     */
    private val webViewListener: WebViewListener = object : WebViewListener {
        override fun onLoaded() {
            webView.sendCommand(BeaconCommand.Loaded)
        }

        override fun onOpened() {
            loadingView.visibility = View.GONE
        }

        override fun onClosed() {
            dismissBeacon()
        }

        // A false value is ignored; only the start of opening is forwarded.
        override fun onOpening(isOpening: Boolean) {
            if (isOpening) {
                webView.sendCommand(BeaconCommand.Opening)
            }
        }
    }

    /**
     * Example with a 48px navigation bar, an 800px keyboard and a 24px topMargin on API 30+: a
     * tablet gets bottom margin 800 and padding 0; a phone in landscape gets margin 0,
     * translationY -800 and padding 24; anything else gets margin 0 and padding 824.
     */
    private fun applyInsets(bottomSheet: ViewGroup, view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val imeVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime())
        val imeInsets = if (usesInsetsApi) windowInsets.getInsets(WindowInsetsCompat.Type.ime()) else Insets.NONE

        // Taking the larger inset keeps content above the keyboard when it is open and above the
        // navigation bar when it is not.
        val bottomInset = if (usesInsetsApi) max(systemInsets.bottom, imeInsets.bottom) else 0

        if (isTablet && usesInsetsApi) {
            rootView?.translationY = 0f
            bottomSheet.setPadding(bottomSheet.paddingLeft, bottomSheet.paddingTop, bottomSheet.paddingRight, 0)

            val params = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
            if (params.bottomMargin != bottomInset) params.bottomMargin = bottomInset
            bottomSheet.layoutParams = params
        } else if (isPhoneLandscape && usesInsetsApi) {
            val params = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
            if (params.bottomMargin != 0) params.bottomMargin = 0
            bottomSheet.layoutParams = params

            val translation = if (imeVisible) -imeInsets.bottom.toFloat() else 0f
            if (rootView?.translationY != translation) rootView?.translationY = translation

            if (bottomSheet.paddingBottom != topMargin) {
                bottomSheet.setPadding(bottomSheet.paddingLeft, bottomSheet.paddingTop, bottomSheet.paddingRight, topMargin)
            }
        } else {
            rootView?.translationY = 0f

            val params = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
            if (params.bottomMargin != 0) params.bottomMargin = 0
            bottomSheet.layoutParams = params

            val targetPadding = bottomInset + topMargin
            if (bottomSheet.paddingBottom != targetPadding) {
                bottomSheet.setPadding(bottomSheet.paddingLeft, bottomSheet.paddingTop, bottomSheet.paddingRight, targetPadding)
            }
        }

        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets
    }

    /**
     * Full height and a transparent background let the rounded outline of the fragment's root view
     * show through the sheet container.
     */
    private fun onShowSheet(dialog: BottomSheetDialog, @Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface) {
        val bottomSheet = sheet ?: return
        bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        bottomSheet.setBackgroundColor(Color.TRANSPARENT)
        dialog.window?.let { window ->
            WindowCompat.setDecorFitsSystemWindows(window, !usesInsetsApi)
        }

        decorView?.let { view ->
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                applyInsets(bottomSheet, v, insets)
            }
            // Requests a first inset pass now instead of waiting for the insets to change.
            ViewCompat.requestApplyInsets(view)
        }
    }

    /**
     * Only the up event is consumed, so for that press the dialog's own back handling does not
     * run; every other key is passed on.
     */
    private fun onKeyBack(@Suppress("UNUSED_PARAMETER") dialog: DialogInterface, keyCode: Int, event: KeyEvent?): Boolean =
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            handleBack()
            true
        } else {
            false
        }

    /**
     * Stops in-progress loading and retries, then dismisses the sheet.
     */
    fun abortLoading() {
        // Stops the page and resets the retry controller's retries before closing.
        webView.stopLoading()
        webView.networkErrorHandler?.resetRetries()
        dismissBeacon()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank id fails fragment creation here, so no later step has to check it.
        beaconId = arguments?.getString(ARG_BEACON_ID)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("beaconId is required")
        deviceId = arguments?.getString(ARG_DEVICE_ID)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("deviceId is required")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.hs_beacon_bottom_sheet_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view
        webViewContainer = view.findViewById(R.id.webview_container)
        loadingView = view.findViewById(R.id.loading_view)
        networkErrorView = view.findViewById(R.id.network_error_view)

        val cornerRadius = resources.getDimensionPixelSize(
            R.dimen.hs_beacon_bottom_sheet_corner_radius,
        ).toFloat()

        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                // Tablets round all four corners. Phones extend the outline below the view by the
                // radius, so with a height of 1000 and a radius of 16 the rect reaches 1016, and
                // clipping leaves only the top corners rounded.
                if (isTablet) {
                    outline.setRoundRect(0, 0, v.width, v.height, cornerRadius)
                } else {
                    outline.setRoundRect(
                        0,
                        0,
                        v.width,
                        (v.height + cornerRadius).toInt(),
                        cornerRadius,
                    )
                }
            }
        }
        view.clipToOutline = true

        // Cancels any job left from an earlier view before a new controller scope is made.
        cancelScope()

        val handler = CoroutineExceptionHandler { _, _ -> }
        val job = SupervisorJob()
        scopeJob = job

        webView = WebViewFactory.create(requireContext())

        // Main.immediate runs the show and hide callbacks on the main thread, and the
        // SupervisorJob ties the scope to scopeJob for cancellation.
        webView.networkErrorHandler = WebViewRetryController(
            webView = webView,
            scope = CoroutineScope(Dispatchers.Main.immediate + job + handler),
            onShowError = ::showNetworkError,
            onHideError = ::hideNetworkError,
        )

        webViewContainer.addView(
            webView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )

        // The error view's buttons route to retry or to dismissal.
        networkErrorView.onRetry = ::onRetry
        networkErrorView.onClose = ::dismissBeacon
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // API 27 and below pan, API 28 and 29 resize, and API 30 and up do nothing because
        // applyInsets handles the keyboard through insets.
        val softInputMode = when {
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 ->
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ->
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            else -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        }
        dialog.window?.setSoftInputMode(softInputMode)
        dialog.setOnShowListener { onShowSheet(dialog, it) }
        dialog.setOnKeyListener { dialogInterface, keyCode, event -> onKeyBack(dialogInterface, keyCode, event) }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        val bottomSheet = sheet ?: return
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        // A positive dimension caps both width and height; zero or less leaves the behavior's
        // defaults.
        val maxSheetSize = resources.getDimensionPixelSize(R.dimen.hs_beacon_bottom_sheet_max_size)
        if (maxSheetSize > 0) {
            bottomSheetBehavior.maxWidth = maxSheetSize
            bottomSheetBehavior.maxHeight = maxSheetSize
        }
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        val layoutParams = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Tablets center the sheet on both axes; phones center it only horizontally.
        layoutParams.gravity = if (isTablet) Gravity.CENTER else Gravity.CENTER_HORIZONTAL
        bottomSheet.layoutParams = layoutParams

        // The listener is added before commands are sent, so their callbacks are received.
        webView.addDispatcher(webViewListener)

        webView.attachActivity(requireActivity())

        // Reloads when an earlier load was attempted but neither the SDK loaded nor the view
        // became ready.
        if (webView.hasAttemptedLoad && !webView.isSdkLoaded && !webView.isReady) {
            webView.reload()
        }

        // A ready view is told it is Loaded; otherwise Loading carries both ids to start the
        // beacon.
        val command = if (webView.isReady) {
            BeaconCommand.Loaded
        } else {
            BeaconCommand.Loading(beaconId, deviceId)
        }
        webView.sendCommand(command)

        // Reflect WebView's current loading state
        loadingView.visibility = if (webView.isReady) View.GONE else View.VISIBLE
        networkErrorView.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    override fun onStop() {
        super.onStop()

        // Mirrors onStart, so no callbacks or activity reference remain while stopped.
        webView.removeDispatcher(webViewListener)

        webView.detachActivity()
    }

    /**
     * The insets listener is cleared before the dismissal, and a hosting BeaconActivity is then
     * finished with the sheet.
     */
    override fun onDismiss(dialog: DialogInterface) {
        hideKeyboard()
        clearInsetsListener()
        super.onDismiss(dialog)
        (activity as? BeaconActivity)?.finish()
    }

    /**
     * The insets listener and coroutine scope are released before the WebView is removed from the
     * destroyed view hierarchy.
     */
    override fun onDestroyView() {
        rootView = null
        clearInsetsListener()
        releaseWebView()
        (webView.parent as? ViewGroup)?.removeView(webView)
        super.onDestroyView()
    }
}
