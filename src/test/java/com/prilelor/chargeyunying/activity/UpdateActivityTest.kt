/*
 * Robolectric tests of UpdateActivity, opened with a version, isRequired, a package URL and
 * upgrade text. isRequired "0" shows an optional update and "1" a required one; any other value
 * shows no dialog. Confirming queues a request on the shadow DownloadManager, and its id is read
 * back through UpdaterUtils. The last test sends download-complete broadcasts so that
 * DownloadCompleteReceiver opens the installer.
 */
package com.prilelor.chargeyunying.activity

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import com.prilelor.chargeyunying.R
import com.prilelor.chargeyunying.app
import com.prilelor.chargeyunying.grantPermissions
import com.prilelor.chargeyunying.idleUntil
import com.prilelor.chargeyunying.showingDialog
import com.ralmevo.android.util.UpdaterUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private val pkgUrl = "https://ops.vendor.example/pkg/chargeyunying-1.0.2.apk"

    /**
     * isRequired is nullable so that the unknown-type case can send no value at all.
     */
    private fun open(isRequired: String?): UpdateActivity {
        grantPermissions()
        val intent = Intent(app, UpdateActivity::class.java)
            .putExtra("appVersion", "1.0.2")
            .putExtra("isRequired", isRequired)
            .putExtra("pkgUrl", pkgUrl)
            .putExtra("upgradeInfo", "修复已知问题\\n优化充电流程")
        return Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
    }

    private fun confirmOptionalUpdate(): UpdateActivity {
        val activity = open("0")
        val dialog = showingDialog()
        assertEquals("V1.0.2", dialog.findViewById<TextView>(R.id.beta_title).text.toString())
        assertEquals("修复已知问题\n优化充电流程", dialog.findViewById<TextView>(R.id.beta_upgrade_feature).text.toString())
        dialog.findViewById<TextView>(R.id.beta_confirm_button).performClick()
        return activity
    }

    /**
     * Looked up on each use; the shadow records every request enqueued on the app's
     * DownloadManager.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    @Test
    fun optionalUpdateDownloadsThePackageAndCloses() {
        val activity = confirmOptionalUpdate()

        // There must be exactly one request, found by the id UpdaterUtils saved, so the id has to
        // be stored by the time the dialog is confirmed.
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(UpdaterUtils.getDownloadId(app)))
        assertEquals(pkgUrl, request.uri.toString())
        assertEquals(app.getString(R.string.app_name), request.title.toString())
        assertEquals("下载中...", request.description.toString())
        assertEquals(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI, request.allowedNetworkTypes)
        // The APK is expected as update.apk in the app-specific external Downloads folder.
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        assertEquals(Uri.fromFile(apk), request.destination)
        // An optional update does not keep the screen open; the activity finishes once the
        // download is queued.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun forcedUpdateKeepsTheDialogWhileDownloading() {
        val activity = open("1")
        val dialog = showingDialog()
        val confirm = dialog.findViewById<TextView>(R.id.beta_confirm_button)
        // For a required update, the confirm button becomes a disabled progress label while the
        // dialog and the activity stay.
        confirm.performClick()
        assertEquals("下载中...", confirm.text.toString())
        assertFalse(confirm.isEnabled)
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun unknownUpdateTypeCloses() {
        val activity = open(null)
        // With no recognised type the activity finishes on its own, so the looper is run until it
        // does.
        idleUntil { activity.isFinishing }
        assertFalse(ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog)
    }

    @Test
    fun completedDownloadOpensTheInstaller() {
        confirmOptionalUpdate()
        val id = UpdaterUtils.getDownloadId(app)
        // Marked successful first, because the receiver also checks the status.
        shadowOf(downloads.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

        // id + 1 differs from the saved id, so the receiver must ignore it and start nothing.
        app.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)

        app.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer must get the DownloadManager URI of that same download.
        assertEquals(app.getSystemService(DownloadManager::class.java).getUriForDownloadedFile(id), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The read grant lets the installer open the download's content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
