package vn.garrifen.core_service.ragen

import android.content.Context
import javax.net.ssl.SSLSocketFactory

object RagenTls {
    /** The project ships no trust material of its own: null keeps the platform's TLS. */
    @Suppress("UNUSED_PARAMETER")
    fun httpsSocketFactory(ctx: Context): SSLSocketFactory? = null
}
