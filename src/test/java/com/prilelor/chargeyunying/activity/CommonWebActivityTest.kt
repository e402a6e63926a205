/*
 * Robolectric tests of CommonWebActivity, opened with a title extra and a url extra. The tests
 * call the Html5Webview's own WebViewClient and WebChromeClient through its shadow, the way a
 * loaded page would. They check the toolbar title, the close and back buttons, the image picker
 * round trip, and sharing.
 */
package com.prilelor.chargeyunying.activity

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.widget.TextView
import com.prilelor.chargeyunying.R
import com.prilelor.chargeyunying.app
import com.prilelor.chargeyunying.widget.Html5Webview
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonWebActivityTest {
    private val url = "https://web.vendor.example/userAgreement.html"

    /**
     * Each call builds a fresh activity through create, start and resume, so tests that need
     * several screens call it again.
     */
    private fun open(): CommonWebActivity = Robolectric.buildActivity(
        CommonWebActivity::class.java,
        Intent(app, CommonWebActivity::class.java).putExtra("title", "用户协议").putExtra("url", url)
    ).setup().get()

    private val Activity.web get() = findViewById<Html5Webview>(R.id.wbCommonWeb)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun finishedPageWithHistoryShowsCloseAndThePageTitleAndBackGoesBack() {
        val activity = open()
        val close = activity.findViewById<View>(R.id.imvCloseWeb)
        assertEquals(View.INVISIBLE, close.visibility)
        // Without this, the shadow reports no history and onPageFinished would pass canBack as
        // false.
        shadowOf(activity.web).setCanGoBack(true)

        // Calls the client that Html5Webview installed in init, which forwards the history flag
        // and the title to the activity's listener.
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, url)

        assertEquals(View.VISIBLE, close.visibility)
        assertEquals(activity.web.title, activity.findViewById<TextView>(R.id.txvToolbarTitle).text.toString())
        activity.click(R.id.imvBack)
        // With history present, back must call goBack exactly once and leave the activity running.
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backWithoutHistoryCloseAndThePageClosingItsWindowEachCloseTheScreen() {
        // Three fresh activities, one per path: back with no history, the close button, and
        // onCloseWindow, which Html5Webview turns into onFinish.
        open().also { it.click(R.id.imvBack) }.let { assertTrue(it.isFinishing) }
        open().also { it.click(R.id.imvCloseWeb) }.let { assertTrue(it.isFinishing) }
        open().also { shadowOf(it.web).webChromeClient.onCloseWindow(it.web) }.let { assertTrue(it.isFinishing) }
    }

    @Test
    fun fileInputGetsThePickedImagesOrNothing() {
        val activity = open()
        val images = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        // Starts as a non-null empty array, so the final null check proves that the cancel path
        // really answered the callback.
        var received: Array<Uri>? = arrayOf()
        fun pick(resultCode: Int, data: Intent?) {
            // Once the request is claimed, the activity is expected to start a chooser for result
            // that wraps a GET_CONTENT picker limited to JPEG and PNG.
            assertTrue(shadowOf(activity.web).webChromeClient.onShowFileChooser(
                activity.web, ValueCallback { received = it }, null))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            assertArrayEquals(arrayOf("image/jpeg", "image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            // Feeds the result back against the same chooser intent so the activity can answer the
            // callback.
            shadowOf(activity).receiveResult(chooser, resultCode, data)
        }

        // A single image comes back as the intent's data and must reach the callback as a
        // one-element array.
        pick(Activity.RESULT_OK, Intent().setData(images[0]))
        assertEquals(images.take(1), received!!.toList())
        // Two images come back as clipData items and must arrive in the same order.
        pick(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri(null, images[0]).apply { addItem(ClipData.Item(images[1])) }
        })
        assertEquals(images, received!!.toList())
        // A cancel that carries no intent must still answer, with null.
        pick(Activity.RESULT_CANCELED, null)
        assertNull(received)
    }

    @Test
    fun shareSendsThePageTitleAndUrl() {
        val activity = open()
        activity.click(R.id.imvShareWeb)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the title extra, a space, then the url.
        assertEquals("用户协议 $url", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
