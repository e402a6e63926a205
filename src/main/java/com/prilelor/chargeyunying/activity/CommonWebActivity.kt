/*
 * Shows a web page, named by the title and url intent extras, in an Html5Webview below a toolbar
 * with back, close and share buttons. The web view reports its history state, page titles,
 * file-chooser requests and close requests through one listener, which initListener attaches. When
 * the page asks to upload an image, the request is held in uploadMessageAboveL until the system
 * picker, launched with REQUEST_SELECT_FILE, returns to onActivityResult.
 */
package com.prilelor.chargeyunying.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.prilelor.chargeyunying.R
import com.prilelor.chargeyunying.widget.Html5Webview

class CommonWebActivity : AppCompatActivity() {
    private lateinit var title: String
    private lateinit var url: String
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending multi-file callback from the page. It is kept until the picker returns and is set
     * back to null once answered, so it is never answered twice.
     */
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    private val REQUEST_SELECT_FILE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_web)
        // A missing extra becomes the text "null" here, since toString is called on a nullable
        // String; url is read the same way.
        title = intent.getStringExtra("title").toString()
        url = intent.getStringExtra("url").toString()

        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)    // 状态栏颜色
            .statusBarDarkFont(true)    // 状态栏字体是深色
            .navigationBarColor(android.R.color.white) // 导航栏颜色
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR) // 隐藏导航栏
            .init()
        findViewById<TextView>(R.id.txvToolbarTitle).text = title
        findViewById<Html5Webview>(R.id.wbCommonWeb).loadUrl(url)
        initListener()
    }


    private fun initListener() {
        findViewById<Html5Webview>(R.id.wbCommonWeb).setOnWebViewListener(
            object : Html5Webview.OnWebViewListener {
                // INVISIBLE rather than GONE keeps the close icon's space, so the toolbar title
                // does not shift as page history changes.
                override fun canBack(isCanBack: Boolean, title: String) {
                    if (isCanBack) {
                        findViewById<ImageView>(R.id.imvCloseWeb).visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.imvCloseWeb).visibility = View.INVISIBLE
                    }
                    findViewById<TextView>(R.id.txvToolbarTitle).text = title

                }

                override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>) {
                    uploadMessageAboveL = filePathCallback
                    openImageChooserActivity()
                }

                override fun onFinish() {
                    finish()
                }
            })
        findViewById<ImageView>(R.id.imvCloseWeb).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }

        })
        findViewById<ImageView>(R.id.imvBack).setOnClickListener {
            // Back steps through page history first and closes the activity only when no earlier
            // page remains.
            if (findViewById<Html5Webview>(R.id.wbCommonWeb).canGoBack()) {
                findViewById<Html5Webview>(R.id.wbCommonWeb).goBack()
            } else {
                finish()
            }
        }
        findViewById<ImageView>(R.id.imvShareWeb).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                val pageTitle = findViewById<TextView>(R.id.txvToolbarTitle).text
                // The web view's current URL can be null before a page loads, so the url extra is
                // the fallback.
                val pageUrl = findViewById<Html5Webview>(R.id.wbCommonWeb).url ?: url
                val share = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, pageTitle)
                    .putExtra(Intent.EXTRA_TEXT, "$pageTitle $pageUrl")
                startActivity(Intent.createChooser(share, pageTitle))
            }

        })
    }


    override fun onPause() {
        super.onPause()
        hideInput()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null && uploadMessageAboveL == null) return
            val result = if (data == null || resultCode != RESULT_OK) null else data.data
            // The multi-Uri callback takes precedence and reads the intent itself, including
            // multiple selections.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data)
            } else if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(result)
                uploadMessage = null
            }
        }
    }


    /**
     * Builds the Uri array for the page. clipData, which holds multiple selections, is read first,
     * then dataString for a single one. For example, picking three images gives a clipData count
     * of 3 and a three-element array.
     */
    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != REQUEST_SELECT_FILE || uploadMessageAboveL == null)
            return
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                if (clipData != null) {
                    val results = arrayOfNulls<Uri>(clipData.getItemCount())
                    for (i in 0..clipData.getItemCount() - 1) {
                        val item = clipData.getItemAt(i)
                        val uri = item.getUri()
                        results[i] = uri
                    }
                    uploadMessageAboveL!!.onReceiveValue(results as Array<Uri>)
                    uploadMessageAboveL = null
                } else if (dataString != null) {
                    val results =
                        arrayOf(Uri.parse(dataString))
                    uploadMessageAboveL!!.onReceiveValue(results)
                    uploadMessageAboveL = null
                }
            }
        }
        // Any case that delivered nothing (cancel, no intent, no data) answers with null, so the
        // page's request is closed. After a successful delivery the field is already null and this
        // call does nothing.
        uploadMessageAboveL?.onReceiveValue(null)
        uploadMessageAboveL = null
    }

    private fun hideInput() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null before the window has a decor view, and then there is no
        // window token to hide the keyboard from.
        val v = window.peekDecorView()
        if (null != v) {
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    //处理web调用系统相册
    private fun openImageChooserActivity() {
        val mimeTypes = arrayOf(
            "image/jpeg",  // JPG
            "image/png"    //PNG
        )
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        startActivityForResult(Intent.createChooser(i, "选择图片"), REQUEST_SELECT_FILE)
    }

}
