/*
 * Asks for storage and phone-state permissions, then, whether they are granted or denied, reads
 * version, required flag, package URL and release notes from the launching intent and either shows
 * an upgrade dialog or closes. The dialog's confirm button passes the package URL to the updater
 * library, which queues a download over mobile or Wi-Fi. requestHttp fetches the same fields by
 * POST instead. It compares the returned version with the installed versionName through
 * versionCompare and shows the dialog only when the server's version is newer. Paths that show no
 * dialog end in finish().
 */
package com.prilelor.chargeyunying.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.ralmevo.android.updater.Updater
import com.ralmevo.android.updater.UpdaterConfig
import com.prilelor.chargeyunying.R
import com.prilelor.chargeyunying.http.XykjHttpPost
import com.yanzhenjie.permission.AndPermission

import java.util.TreeMap

import org.json.JSONObject

class UpdateActivity : AppCompatActivity() {
    private val URL_UPDATE = "https://operation.example/opapp/version/maxVersion"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //判断权限，升级
        runApp()
    }

    private fun runApp() {
        val permission = AndPermission.with(this).runtime()
            .permission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
            )


        // Both callbacks lead to checkUpdateType, so a refusal never blocks the upgrade prompt;
        // start() runs the request after the callbacks are registered.
        permission
            .onGranted { permissions: List<String?>? ->
                // 存储权限和电话权限获取成功了。
                checkUpdateType()
            }
            .onDenied { permissions: List<String?>? ->
                // 权限被拒绝，同样继续检查更新
                checkUpdateType()
            }
            .start()
    }

    private fun checkUpdateType() {
        // Missing extras fall back to "0.0" and an empty URL. A missing isRequired, or any value
        // other than "0" or "1", makes the when below close the activity without a dialog.
        val appVersion = intent.getStringExtra("appVersion") ?: "0.0"
        val isRequired = intent.getStringExtra("isRequired")
        val pkgUrl = intent.getStringExtra("pkgUrl") ?: ""

        var upgradeInfo = intent.getStringExtra("upgradeInfo") ?: ""
        // Turns each literal backslash-n pair in the text into a real line break, so the notes
        // wrap in the dialog.
        upgradeInfo = upgradeInfo.replace("\\n", "\n")

        when (isRequired) {
            "1" -> showUpdateDialog(true, appVersion, upgradeInfo, pkgUrl)
            "0" -> showUpdateDialog(false, appVersion, upgradeInfo, pkgUrl)
            else -> finish()
        }
    }

    private fun requestHttp(){
        val treeMap = TreeMap<String, String>()
        treeMap["appSystem"] = "android "
        treeMap["appId"] = "com.prilelor.chargeyunying"
        val call = object : XykjHttpPost.XykjHttpCall {
            override fun success(result: String?) {
                if (result == null) {
                    //接口异常，继续
                    finish()
                } else {
                    Log.i("数据", result.toString())

                    // JSONObject throws on a malformed body. optString yields an empty string for
                    // a missing key, and an empty appVersion splits to one empty segment. Against
                    // "1.2" it gives length 0 minus 1 = -1, so no dialog is shown.
                    val json = JSONObject(result)
                    val appVersion = json.optString("appVersion")
                    val isRequired = json.optString("isRequired")
                    val pkgUrl = json.optString("pkgUrl")
                    val upgradeInfo = json.optString("upgradeInfo")

                    // A positive result means the server version is newer. For example, "1.10.0"
                    // against "1.9.2" differs in the second segment by length 2 minus 1, giving 1,
                    // so isUp is true.
                    val compareResult = versionCompare(appVersion, getVersion())
                    val isUp = compareResult > 0

                    when {
                        isUp && isRequired == "1" -> showUpdateDialog(
                            true,
                            appVersion,
                            upgradeInfo,
                            pkgUrl
                        )
                        isUp && isRequired == "0" -> showUpdateDialog(
                            false,
                            appVersion,
                            upgradeInfo,
                            pkgUrl
                        )
                        else -> finish()
                    }
                }
            }

            override fun error(result: String?) {
                Log.i("数据", result.toString())
                finish()
            }
        }

        XykjHttpPost(call, URL_UPDATE, treeMap, this).request()
    }

    @SuppressLint("SetTextI18n")
    private fun showUpdateDialog(forceUpdate: Boolean, version: String, upgradeFeature: String, url: String) {
        // Hides the cancel button for a forced update, leaving confirm as the only exit from the
        // dialog.
        val container = LayoutInflater.from(this).inflate(R.layout.upgrade_dialog, null)
        val betaCancelButton = container.findViewById<TextView>(R.id.beta_cancel_button)
        if (forceUpdate)
            betaCancelButton.visibility = View.GONE

        container.findViewById<TextView>(R.id.beta_title).text = "V$version"
        container.findViewById<TextView>(R.id.beta_upgrade_feature).text = upgradeFeature
        // setCancelable(false) stops the back key and outside taps from closing the dialog, so
        // only its buttons end the flow.
        val dialog = AlertDialog.Builder(this@UpdateActivity, R.style.dialog)
            .setCancelable(false)
            .setView(container)
            .create()
        dialog.show()

        betaCancelButton.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        val betaConfirmButton = container.findViewById<TextView>(R.id.beta_confirm_button)
        betaConfirmButton.setOnClickListener {
            startDownload(url)
            // For a forced update the dialog and activity stay open. Disabling the button keeps a
            // second tap from queuing another download. An optional update dismisses and finishes
            // right after the download starts.
            if (forceUpdate) {
                betaConfirmButton.text = "下载中..."
                betaConfirmButton.isEnabled = false
            } else {
                dialog.dismiss()
                finish()
            }
        }
    }

    private fun startDownload(url: String) {
        val config = UpdaterConfig.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setDescription("下载中...")
            .setFileUrl(url)
            //设置启用它的行为后，文件将可以在系统扫描后进入媒体库
            .setCanMediaScanner(true)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
            .build()

        Updater.get()
            .showLog(true)
            .download(config)
    }

    private fun getVersion(): String {
        // Returns "1.0.0" if the package lookup throws, so the comparison still has a version to
        // work with.
        return try {
            val manager = this.packageManager
            val info = manager.getPackageInfo(this.packageName, 0)
            info.versionName
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /**
     * Returns a positive value when version1 is newer, negative when older, and zero when equal.
     * For "1.2" against "1.2.1" the shared segments match, so the result is 2 minus 3 = -1.
     * Segments are compared as text, so they need not be numeric.
     */
    fun versionCompare(version1: String, version2: String): Int {
        val vals1 = version1.split("\\.".toRegex()).toTypedArray()
        val vals2 = version2.split("\\.".toRegex()).toTypedArray()
        var diff = 0
        // compare segment by segment: a longer segment is larger, equal lengths compare as text
        for (i in 0 until vals1.size.coerceAtMost(vals2.size)) {
            diff = vals1[i].length - vals2[i].length
            if (diff == 0) {
                diff = vals1[i].compareTo(vals2[i])
            }
            if (diff != 0) {
                break
            }
        }
        // all shared segments equal: the version with more segments is larger
        return if (diff == 0) vals1.size - vals2.size else diff
    }
}
