package com.prilelor.chargeyunying.http

import android.content.Context
import android.os.Handler
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Posts the params form-encoded (UTF-8) off the main thread, and answers on the main thread:
 * success with the body of a 2xx answer (null when it is empty), error with the reason otherwise.
 */
class XykjHttpPost(
    private val call: XykjHttpCall,
    private val url: String,
    private val params: Map<String, String?>,
    context: Context
) {
    companion object {
        /** System property: an origin such as http://127.0.0.1:8089 that gets the request instead of the URL's own. */
        const val ORIGIN_PROPERTY = "xykj.http.origin"
    }

    interface XykjHttpCall {
        fun success(response: String?)
        fun error(errorMessage: String?)
    }

    private val mainHandler = Handler(context.mainLooper)

    fun request() {
        thread {
            try {
                val body = post()
                mainHandler.post { call.success(body) }
            } catch (e: Exception) {
                mainHandler.post { call.error(e.toString()) }
            }
        }
    }

    private fun post(): String? {
        val origin = System.getProperty(ORIGIN_PROPERTY)
        val target = if (origin == null) URL(url) else URL(origin.trimEnd('/') + URL(url).file)
        val connection = target.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            val form = params.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value ?: "", "UTF-8")
            }
            connection.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }.ifEmpty { null }
        } finally {
            connection.disconnect()
        }
    }
}
