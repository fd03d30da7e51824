/*
 * Serves HTTP on a random free loopback port and passes every request to the handler, which writes
 * the reply. The exchange is closed once the handler returns, and callers close the server when
 * they are done.
 */
package vn.garrifen

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A loopback HTTP server for the tests; [handler] answers every request. */
class Loopback(handler: (HttpExchange) -> Unit) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.use(handler) }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/file"

    override fun close() = server.stop(0)

    companion object {
        fun HttpExchange.reply(code: Int, body: ByteArray, vararg headers: Pair<String, String>) {
            headers.forEach { (k, v) -> responseHeaders.add(k, v) }
            // For this server a length of -1 means no body, so an empty body is sent as no body
            // rather than as a chunked reply.
            sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            responseBody.write(body)
        }
    }
}
