package jp.co.mirodor.yukiyama

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** An HTTP server for a test on 127.0.0.1: answers each path with [answer] (status and body), keeping the requests. */
class TestServer(val answer: (String) -> Pair<Int, ByteArray> = { 200 to "ok".toByteArray() }) : AutoCloseable {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    val requests = ArrayList<Request>()
    // Port 0 lets the system choose a free port, which url reads back.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // The raw URI with its query, such as /a?b=1, is what answer sees.
            val path = exchange.requestURI.toString()
            synchronized(requests) {
                // Only the first value of each header is kept.
                requests.add(Request(exchange.requestMethod, path, exchange.requestHeaders.mapValues { it.value.first() }, body))
            }
            val (status, bytes) = answer(path)
            // For an empty body, -1 announces that none follows, and writing the empty array after
            // it writes nothing.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    // Delay 0 stops at once, without waiting for exchanges in progress.
    override fun close() = server.stop(0)
}
