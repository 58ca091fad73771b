/*
 * The part the replacement servers of this folder share (stand-ins for outside services that can't be had): an HTTP
 * server on this machine at a base address, whose path prefix it serves; a request whose handling fails is answered
 * 500 with the error.
 */
package io.landaria.replacement

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

abstract class ReplacementServer(baseUrl: String) : Closeable {
    protected val base = URI(baseUrl)
    private val server = HttpServer.create(InetSocketAddress(base.host, base.port), 0)

    /**
     * Starts serving: a subclass calls it once its own state is set up.
     */
    protected fun start() {
        server.createContext(base.path) { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, e.toString().toByteArray(), "text/plain")
            }
        }
        server.start()
    }

    protected abstract fun handle(exchange: HttpExchange)

    protected fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

    protected fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
