/*
 * Runs the first screen of the app. On a task-root launch it shows an agreement dialog until the
 * user accepts, then requests storage and phone-state permissions, then asks the update endpoint
 * for the latest version. Acceptance is recorded as FIRST=false in the "yunying" preferences, so
 * later launches go straight to the permission step. The update check opens PandoraEntry and
 * finishes unless versionCompare finds the server's version newer than the installed versionName.
 * In that case the update dialog decides, and a required update keeps the user in that dialog.
 */
package com.prilelor.chargeyunying.activity

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ralmevo.android.updater.Updater
import com.ralmevo.android.updater.UpdaterConfig
import com.gyf.immersionbar.ImmersionBar
import com.prilelor.chargeyunying.R
import com.prilelor.chargeyunying.http.XykjHttpPost
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import io.dcloud.PandoraEntry
import java.util.TreeMap
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    private val URL_AGREEMENT =
        "https://web.vendor.example/userAgreement.html"//服务条款,用户协议
    private val URL_POLICY = "https://web.vendor.example/privacyPolicy.html"//隐私政策
    private val URL_UPDATE =
        "https://ops.vendor.example/opapp/version/maxVersion"//更新地址

    override fun onCreate(savedInstanceState: Bundle?) {
        ImmersionBar.with(this)
            .transparentBar()
            .init()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Only a task-root instance runs the startup flow. A second launcher start into an
        // existing task simply closes this extra splash.
        if (!isTaskRoot) {
            // 已有任务栈时从桌面图标再次启动，直接关闭
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN == action
            ) {
                finish()
                return
            }
        } else {
            launchApp()
        }

    }

    private fun launchApp() {
        val sp =
            getSharedPreferences("yunying", Context.MODE_PRIVATE)
        // FIRST defaults to true, so the agreement dialog appears on every launch until the user
        // taps agree.
        val firstLaunch = sp.getBoolean("FIRST", true)
        when (firstLaunch) {
            true -> {//第一次启动显示协议弹窗
                showAgreementDialog()
            }
            false -> {//直接跳转
                runApp()
            }
        }
    }

    private fun runApp() {
        // Both the granted and the denied callbacks call requestHttp, so refusing permissions does
        // not stop the update check.
        AndPermission.with(this)
            .runtime()
            .permission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
            )
            .onGranted(object :
                Action<List<String>> {
                override fun onAction(permissions: List<String>) {
                    //获取权限成功
                    requestHttp()
                }
            })
            .onDenied(object :
                Action<List<String>> {
                override fun onAction(permissions: List<String>) {
                    //获取权限失败
                    requestHttp()
                }
            })
            .start()
    }

    private fun requestHttp() {
        // Request parameters for the update endpoint, held in a TreeMap so the keys stay in sorted
        // order.
        val params = TreeMap<String, String?>()
        params["appSystem"] = "android "
        params["appId"] = "com.prilelor.chargeyunying"
        //请求更新
        XykjHttpPost(
            object : XykjHttpPost.XykjHttpCall {
                override fun success(response: String?) {
                    if (response != null) {
                        Log.i("数据", response)
                        // optString returns an empty string for an absent key. A missing
                        // appVersion therefore splits into one empty segment and compares as older
                        // than an installed 1.0.0.
                        val jsonObject = JSONObject(response)
                        val appVersion: String = jsonObject.optString("appVersion")
                        val isRequired = jsonObject.optString("isRequired")
                        val appUrl = jsonObject.optString("pkgUrl")
                        val updateContent = jsonObject.optString("upgradeInfo")
                        val compareResult =
                            versionCompare(appVersion, getVersion())
                        // isRequired "1" forces the update and "0" offers it. A newer version with
                        // any other value, or no newer version, goes straight to PandoraEntry.
                        if (compareResult > 0 && isRequired == "1") {
                            showUpdateDialog(true, appVersion, updateContent, appUrl)
                        } else if (compareResult > 0 && isRequired == "0") {
                            showUpdateDialog(false, appVersion, updateContent, appUrl)
                        } else {
                            val intent = Intent(this@SplashActivity, PandoraEntry::class.java)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        val intent = Intent(this@SplashActivity, PandoraEntry::class.java)
                        startActivity(intent)
                        finish()
                    }

                }

                // A failed request does not block startup; the app opens as if no update existed.
                override fun error(errorMessage: String?) {
                    Log.i("数据", errorMessage.toString())
                    val intent = Intent(this@SplashActivity, PandoraEntry::class.java)
                    startActivity(intent)
                    finish()
                }
            },
            URL_UPDATE,
            params,
            this@SplashActivity
        ).request()
    }

    //版本比较
    fun versionCompare(version1: String, version2: String): Int {
        // The versions are split on dots and compared segment by segment. A longer segment wins,
        // and segments of equal length compare as strings, so numbers without leading zeros order
        // numerically. For example, 1.10.0 vs 1.9.2 gives 1 because "10" is longer than "9". 1.2
        // vs 1.2.1 ties on the shared segments and returns 2 - 3 = -1. A positive result means
        // version1 is newer.
        val versionArr1 = version1.split("\\.".toRegex()).toTypedArray()
        val versionArr2 = version2.split("\\.".toRegex()).toTypedArray()
        var diff: Int
        var i = 0
        val length =
            versionArr1.size.coerceAtMost(versionArr2.size)
        while (i < length) {
            diff = versionArr1[i].length - versionArr2[i].length
            if (diff == 0) diff = versionArr1[i].compareTo(versionArr2[i])
            if (diff != 0) return diff
            ++i
        }
        return versionArr1.size - versionArr2.size
    }

    private fun showUpdateDialog(
        forceUpdate: Boolean,
        version: String,
        info: String,
        url: String
    ) {
        val ctx = this@SplashActivity
        val updateDialogView: View =
            LayoutInflater.from(ctx).inflate(R.layout.upgrade_dialog, null)
        val cancel = updateDialogView.findViewById<TextView>(R.id.beta_cancel_button)

        // A forced update hides cancel. Together with setCancelable(false), this leaves confirm as
        // the only way out of the dialog.
        if (forceUpdate) {
            cancel.visibility = View.GONE
        }

        val title = updateDialogView.findViewById<TextView>(R.id.beta_title)
        title.text = "V$version"

        val content = updateDialogView.findViewById<TextView>(R.id.beta_upgrade_feature)
        content.text = info

        val dialog: AlertDialog = AlertDialog.Builder(ctx, R.style.dialog)
            .setCancelable(false)
            .setView(updateDialogView)
            .create()
        dialog.show()

        cancel.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this@SplashActivity, PandoraEntry::class.java)
            startActivity(intent)
            finish()
        }


        val confirm = updateDialogView.findViewById<TextView>(R.id.beta_confirm_button)
        confirm.setOnClickListener {
            startDownload(url)
            // In a forced update the dialog stays open and the button is disabled, so the download
            // cannot be started twice. An optional update starts the download and continues into
            // the app at once.
            if (forceUpdate) {
                confirm.text = "下载中..."
                confirm.isEnabled = false
            } else {
                dialog.dismiss()
                val intent = Intent(this@SplashActivity, PandoraEntry::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    //下载apk并更新
    private fun startDownload(url: String) {
        // The download may use mobile or Wi-Fi networks, the two DownloadManager flags combined
        // with bitwise or. Media scanning is enabled for the downloaded file.
        val updaterConfig = UpdaterConfig.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setDescription("下载中...")
            .setFileUrl(url)
            .setCanMediaScanner(true)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
            .build()
        Updater.get().showLog(true).download(updaterConfig)
    }

    private fun getVersion(): String {
        // Falls back to 1.0.0 when the package lookup throws, so versionCompare still gets a
        // version to compare.
        var version = "1.0.0"
        try {
            val manager: PackageManager = this.packageManager
            val info = manager.getPackageInfo(this.packageName, 0)
            version = info.versionName
            return version
        } catch (e: Exception) {
            return version
        }
    }


    private fun showAgreementDialog() {
        val ctx = this@SplashActivity
        // The dialog is not cancelable, so the user must choose agree or disagree. Disagree closes
        // the activity without saving anything, so the dialog returns on the next launch.
        val mBuilder = AlertDialog.Builder(ctx).setCancelable(false)

        val mDialogLayout =
            LayoutInflater.from(ctx).inflate(R.layout.dialog_agreement_tips, null)

        val disagreement =
            mDialogLayout.findViewById<TextView>(R.id.txvDisagreement)
        disagreement.setOnClickListener {
            this@SplashActivity.finish()
        }


        val message: TextView = mDialogLayout.findViewById(R.id.txvAgreementMessage)
        val spannableString =
            SpannableString(getString(R.string.dialog_message_agreement))

        // Offsets 5 to 11 and 12 to 18 must match where the two document titles sit in
        // dialog_message_agreement. Each range is six characters with an exclusive end, and the
        // colour spans and click spans use the same ranges, so editing that string means updating
        // all four calls.
        spannableString.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.test_chart_2)),
            5,
            11,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.test_chart_2)),
            12,
            18,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // Tapping the first range opens the user agreement page in CommonWebActivity.
        // updateDrawState turns off the default link underline, so only the colour marks the link.
        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(textView: View) {
                    toWebView("用户协议", URL_AGREEMENT)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            },
            5, 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE

        )
        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(textView: View) {
                    toWebView("隐私政策", URL_POLICY)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            },
            12, 18, Spanned.SPAN_INCLUSIVE_EXCLUSIVE

        )

        // LinkMovementMethod is needed for taps on a ClickableSpan to reach its onClick.
        message.movementMethod = LinkMovementMethod.getInstance()
        message.text = spannableString

        val agreementDialog =
            mBuilder.setView(mDialogLayout).create()

        val txvAgreement = mDialogLayout.findViewById<TextView>(R.id.txvAgreement)
        // Acceptance is stored before runApp, so the dialog is skipped on later launches; apply
        // writes the change asynchronously.
        txvAgreement.setOnClickListener {
            getSharedPreferences("yunying", Context.MODE_PRIVATE).edit().putBoolean(
                "FIRST", false
            ).apply()
            agreementDialog.dismiss()
            runApp()
        }

        agreementDialog.show()
    }

    private fun toWebView(title: String, url: String) {
        val intent =
            Intent(this@SplashActivity, CommonWebActivity::class.java)
        // The extra keys title and url must match the ones CommonWebActivity.onCreate reads.
        intent.putExtra("title", title)
        intent.putExtra("url", url)
        startActivity(intent)
    }

}
