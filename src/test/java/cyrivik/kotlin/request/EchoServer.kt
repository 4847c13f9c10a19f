package cyrivik.kotlin.request

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.jdeferred.Promise
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * A local HTTP server on 127.0.0.1 for the tests and the example. It answers with what it
 * received (method, path and query, body), or with answer when that is set.
 */
class EchoServer {
    var status = 200
    var contentType = "application/json"
    var answer: ByteArray? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = String(exchange.requestBody.readBytes())
            val bytes = answer ?: JSONObject().put("method", exchange.requestMethod)
                    .put("uri", exchange.requestURI.toString()).put("body", body).toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", contentType)
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

/**
 * Volley delivers answers through the main looper, so idle it until done() or 15 seconds pass.
 */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * What the promise resolved with, or the exception that it was rejected with.
 */
fun settle(promise: Promise<JSONObject, Exception, Void?>): Any? {
    idleUntil { !promise.isPending }
    var result: Any? = null
    promise.done { result = it }.fail { result = it }
    return result
}
