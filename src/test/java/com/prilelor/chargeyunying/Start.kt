package com.prilelor.chargeyunying

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prilelor.chargeyunying.http.XykjHttpPost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import updateserver.UpdateServer
import java.nio.file.Paths

/**
 * The README's start (`mvn -B test -Dtest=Start`), with Robolectric doing the launcher's part: starts the
 * manifest's launcher activity as a freshly installed app, with the update server stand-in running on
 * stubs/updateserver/releases.tsv and the app pointed at it, lets it settle, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = UpdateServer(0, Paths.get("stubs/updateserver/releases.tsv"))
        System.setProperty(XykjHttpPost.ORIGIN_PROPERTY, server.origin())
        try {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val launcherActivity = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(launcherActivity, launch).setup().get()
            repeat(100) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            val next = shadowOf(activity).peekNextStartedActivity()?.component?.className
            println("Activity on top: " + (next ?: activity.javaClass.name))
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog.isShowing) {
                println("Dialog:")
                texts(dialog.window!!.decorView).forEach { println("  $it") }
            }
        } finally {
            server.stop()
            System.clearProperty(XykjHttpPost.ORIGIN_PROPERTY)
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
