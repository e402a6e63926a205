/*
 * Robolectric tests of SplashActivity, started the way the launcher starts it. The update check
 * posts to an UpdateServer that serveReleases starts with the given release lines and points the
 * app at through the origin property. After each test, stopServer closes that server and clears
 * the property. A first start, with no FIRST flag in the "yunying" preferences, shows the
 * agreement dialog. laterStart stores FIRST as false and grants permissions, so the update check
 * runs at once. Each path ends either in the update dialog or in a handover that finishes the
 * splash and starts PandoraEntry.
 */
package com.prilelor.chargeyunying.activity

import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.prilelor.chargeyunying.R
import com.prilelor.chargeyunying.app
import com.prilelor.chargeyunying.grantPermissions
import com.prilelor.chargeyunying.http.XykjHttpPost
import com.prilelor.chargeyunying.idleUntil
import com.prilelor.chargeyunying.serveReleases
import com.prilelor.chargeyunying.showingDialog
import com.prilelor.chargeyunying.widget.Html5Webview
import io.dcloud.PandoraEntry
import org.junit.After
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
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Stays null in tests that need no server; stopServer then only clears the property.
     */
    private var server: UpdateServer? = null

    @After
    fun stopServer() {
        server?.stop()
        System.clearProperty(XykjHttpPost.ORIGIN_PROPERTY)
    }

    private fun launcherIntent() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private fun launch(): SplashActivity =
        Robolectric.buildActivity(SplashActivity::class.java, launcherIntent()).setup().get()

    private fun laterStart(): SplashActivity {
        // commit() writes synchronously, so the flag is in place before the activity reads it
        // during setup.
        app.getSharedPreferences("yunying", Context.MODE_PRIVATE).edit().putBoolean("FIRST", false).commit()
        grantPermissions()
        return launch()
    }

    private fun assertHandedOver(splash: SplashActivity) {
        // The handover waits on an HTTP answer that arrives off the main thread, so the main
        // looper is run until the splash finishes.
        idleUntil { splash.isFinishing }
        assertEquals(PandoraEntry::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun firstStartShowsAgreementAndAgreeGoesOnToTheUpdateCheck() {
        // serveReleases fills in the app id and platform columns. Each argument supplies version,
        // isRequired, pkgUrl and upgrade text, separated by tabs.
        server = serveReleases("1.0.0\t0\thttps://ops.vendor.example/a.apk\t-")
        grantPermissions()
        val splash = launch()
        val dialog = showingDialog()
        val message = dialog.findViewById<TextView>(R.id.txvAgreementMessage).text as Spanned
        val color = splash.resources.getColor(R.color.test_chart_2)
        // Offsets 5 and 12 are where the two six-character bracketed titles start in the message.
        // Each title must carry exactly one colour span of test_chart_2 and one clickable span.
        for ((start, title) in listOf(5 to "《用户协议》", 12 to "《隐私政策》")) {
            assertEquals(title, message.substring(start, start + 6))
            assertEquals(color, message.getSpans(start, start + 6, ForegroundColorSpan::class.java).single().foregroundColor)
            assertEquals(1, message.getSpans(start, start + 6, ClickableSpan::class.java).size)
        }

        // Agreeing must store FIRST as false, dismiss the dialog and go on to the update check.
        dialog.findViewById<View>(R.id.txvAgreement).performClick()

        assertFalse(app.getSharedPreferences("yunying", Context.MODE_PRIVATE).getBoolean("FIRST", true))
        assertFalse(dialog.isShowing)
        assertHandedOver(splash)
    }

    @Test
    fun disagreeClosesTheApp() {
        val splash = launch()
        showingDialog().findViewById<View>(R.id.txvDisagreement).performClick()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun startedAgainFromTheLauncherWhileRunningJustCloses() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java, launcherIntent())
        // Marked as not task root before setup, so creation sees a repeated launcher start. The
        // activity must then finish without showing any dialog.
        shadowOf(controller.get()).setIsTaskRoot(false)
        assertTrue(controller.setup().get().isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun agreementLinksOpenTheirPages() {
        val splash = launch()
        val message = showingDialog().findViewById<TextView>(R.id.txvAgreementMessage)
        val links = (message.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        // Each clickable span is clicked in order, and the activity it starts is read right after
        // that click.
        val opened = links.map {
            it.onClick(message)
            shadowOf(splash).nextStartedActivity
        }
        assertEquals(listOf("用户协议", "隐私政策"), opened.map { it.getStringExtra("title") })
        assertEquals(
            listOf("https://web.vendor.example/userAgreement.html", "https://web.vendor.example/privacyPolicy.html"),
            opened.map { it.getStringExtra("url") })

        // Builds CommonWebActivity from the second started intent to check that the extras are the
        // ones it reads.
        val web = Robolectric.buildActivity(CommonWebActivity::class.java, opened[1]).setup().get()
        assertEquals("隐私政策", web.findViewById<TextView>(R.id.txvToolbarTitle).text.toString())
        assertEquals(
            "https://web.vendor.example/privacyPolicy.html",
            shadowOf(web.findViewById<Html5Webview>(R.id.wbCommonWeb)).lastLoadedUrl)
    }

    @Test
    fun laterStartWithNoNewerVersionHandsOverWithoutDialogs() {
        // The server picks the highest version regardless of isRequired, so 1.0.0 with isRequired
        // 0 is answered and no update dialog appears.
        server = serveReleases("0.9.9\t1\thttps://ops.vendor.example/old.apk\t-", "1.0.0\t0\thttps://ops.vendor.example/a.apk\t-")
        val splash = laterStart()
        assertHandedOver(splash)
        // AndPermission may have shown its own dialog, so only an AlertDialog counts as the app's.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
    }

    @Test
    fun newerOptionalVersionShowsTheDialogAndCancelHandsOver() {
        // 1.0.2 wins over 1.0.1 and is not required, so cancel is visible and its upgrade text
        // fills the feature line.
        server = serveReleases("1.0.2\t0\thttps://ops.vendor.example/b.apk\t修复已知问题", "1.0.1\t1\thttps://ops.vendor.example/a.apk\t-")
        val splash = laterStart()
        val dialog = showingDialog()
        assertEquals("V1.0.2", dialog.findViewById<TextView>(R.id.beta_title).text.toString())
        assertEquals("修复已知问题", dialog.findViewById<TextView>(R.id.beta_upgrade_feature).text.toString())
        val cancel = dialog.findViewById<View>(R.id.beta_cancel_button)
        assertEquals(View.VISIBLE, cancel.visibility)

        cancel.performClick()

        assertFalse(dialog.isShowing)
        assertHandedOver(splash)
    }

    @Test
    fun newerRequiredVersionHasNoCancel() {
        // 1.0.10 beats 1.0.9 only because segments compare as numbers, 10 against 9; compared as
        // strings it would lose. isRequired 1 hides cancel.
        server = serveReleases("1.0.10\t1\thttps://ops.vendor.example/c.apk\t必须更新", "1.0.9\t0\thttps://ops.vendor.example/b.apk\t-")
        laterStart()
        val dialog = showingDialog()
        assertEquals("V1.0.10", dialog.findViewById<TextView>(R.id.beta_title).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.beta_cancel_button).visibility)
    }

    @Test
    fun serverDownHandsOver() {
        // The server is stopped before the app asks, so the post fails and the error path must
        // still hand over.
        server = serveReleases().also { it.stop() }
        assertHandedOver(laterStart())
    }

    @Test
    fun versionCompareComparesSegmentsAsNumbers() {
        // Constructed outside Robolectric's lifecycle; only versionCompare is called on it.
        val splash = SplashActivity()
        assertTrue(splash.versionCompare("1.10", "1.9") > 0)
        // A shorter version sorts first when the shared segments are equal: 1.0 comes before
        // 1.0.1.
        assertTrue(splash.versionCompare("1.0", "1.0.1") < 0)
        assertEquals(0, splash.versionCompare("1.0.0", "1.0.0"))
    }
}
