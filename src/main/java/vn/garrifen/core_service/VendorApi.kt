package vn.garrifen.core_service

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The vendor's API and CMS server, at [App.apiRootUrl]. */
object VendorApi {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun url(path: String): String = App.apiRootUrl.trimEnd('/') + "/" + path.trimStart('/')

    /** The body of a GET, or an IOException for a failed call or an HTTP error. */
    fun get(path: String): String = call(Request.Builder().url(url(path)).build())

    fun post(path: String, json: String): String =
        call(Request.Builder().url(url(path)).post(json.toRequestBody("application/json".toMediaType())).build())

    private fun call(request: Request): String =
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw HttpError(resp.code, body)
            body
        }

    class HttpError(val code: Int, val body: String) : IOException("HTTP $code $body")
}
