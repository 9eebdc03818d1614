// Stand-in for the e-signature cert server: a JDK HttpServer on 127.0.0.1 that keeps the transactions it is told of and answers their status.
package certserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class CertServer : AutoCloseable {
    private class Transaction(val requestedAt: Long, val expiresAt: Long, @Volatile var signedAt: Long? = null)

    private val transactions = ConcurrentHashMap<String, Transaction>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL for the setting `cert.server.url`. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/sign/status") { exchange -> answerStatus(exchange) }
        server.start()
    }

    fun request(txId: String, requestedAt: Long, expiresAt: Long) {
        transactions[txId] = Transaction(requestedAt, expiresAt)
    }

    fun sign(txId: String, signedAt: Long) {
        transactions.getValue(txId).signedAt = signedAt
    }

    private fun answerStatus(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
            val pair = it.split("=", limit = 2)
            pair[0] to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        val txId = query["tx_id"].orEmpty()
        val tx = transactions[txId]
        val (code, body) = if (tx == null) {
            404 to """{"code":-404,"msg":"no such transaction"}"""
        } else {
            200 to """{"tx_id":"${txId}","requested_at":${tx.requestedAt},""" +
                """"request_expired_at":${tx.expiresAt},"signed_at":${tx.signedAt}}"""
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
