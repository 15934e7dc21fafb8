/*
 * Saves files the widget offers. Network URLs are queued with the system download manager. Blob
 * URLs are read by the page, whose data comes back as base64 through saveBlob or reportBlobError,
 * and every blob outcome ends in a toast.
 */
package download

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import com.melvinia.beacon.ui.R
import java.io.File
import logging.Logger
import org.json.JSONObject

/** Saves what the widget offers for download. */
object DownloadHandler {
    private const val LOG_TAG = "DownloadHandler"

    /**
     * An http(s) file goes to the system's download manager. A blob: URL only lives in the page,
     * so the page reads it and hands the data back through onBlobDataReady or onBlobDataError.
     */
    fun download(activity: Activity, webView: WebView, url: String) {
        when {
            // The page is asked to read the blob. The script gets only the quoted URL, and its
            // return value is not used.
            url.startsWith("blob:") ->
                webView.evaluateJavascript("BeaconWrapper.readBlob(${JSONObject.quote(url)});", null)
            // isNetworkUrl accepts http and https; any other scheme is only logged.
            URLUtil.isNetworkUrl(url) -> {
                // The file name is guessed from the URL alone, with no content disposition or mime
                // type. The file goes to the public Downloads folder, and a notice shows when it
                // completes.
                val request = DownloadManager.Request(Uri.parse(url))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null))
                (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            }
            else -> Logger.info(LOG_TAG, "Download not supported: $url")
        }
    }

    /** Writes the page's base64 data to the Downloads folder and tells the user. */
    fun saveBlob(base64Data: String, filename: String, mimetype: String, context: Context) {
        // Any failure in decoding, writing or scanning lands in the catch. The catch logs it and
        // shows the failure toast instead of the saved one.
        try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            val file = File(dir, filename)
            file.writeBytes(Base64.decode(base64Data, Base64.DEFAULT))
            // The scan adds the new file to the media store under the mime type the page gave.
            MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf(mimetype), null)
            Toast.makeText(context, context.getString(R.string.hs_beacon_download_saved, filename), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Logger.error(LOG_TAG, e, "Failed to save $filename")
            Toast.makeText(context, R.string.hs_beacon_download_failed, Toast.LENGTH_LONG).show()
        }
    }

    fun reportBlobError(error: String, context: Context) {
        Logger.error(LOG_TAG, null, "Blob download failed: $error")
        Toast.makeText(context, R.string.hs_beacon_download_failed, Toast.LENGTH_LONG).show()
    }
}
