package com.prilelor.chargeyunying

import android.Manifest
import android.app.Application
import android.app.Dialog
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.prilelor.chargeyunying.http.XykjHttpPost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import updateserver.UpdateServer
import java.nio.file.Files

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds: HTTP and AndPermission answer from other threads. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The app's own dialog once it shows (AndPermission shows a wait dialog of its own meanwhile). */
fun showingDialog(): Dialog {
    idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    return ShadowDialog.getLatestDialog()
}

fun grantPermissions() = shadowOf(app).grantPermissions(
    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
)

/** Starts the update server stand-in on a free port with these releases of the app, and points the app at it. */
fun serveReleases(vararg releases: String): UpdateServer {
    val file = Files.createTempFile("releases", ".tsv")
    Files.write(file, releases.map { "com.prilelor.chargeyunying\tandroid\t$it" })
    return UpdateServer(0, file).also { System.setProperty(XykjHttpPost.ORIGIN_PROPERTY, it.origin()) }
}
