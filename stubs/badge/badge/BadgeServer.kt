// Stand-in for the CIRQ badge, a device that cannot be had here: a small HTTP server on 127.0.0.1
// that keeps files in a folder. GET /name answers the file, PUT or POST stores a plain body as
// /name, POST multipart/form-data stores each file part under its filename, DELETE /name removes it.
package badge

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class BadgeServer(port: Int, private val dir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The port it listens on; port 0 picks a free one. */
    val port: Int get() = server.address.port

    init {
        dir.mkdirs()
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val file = File(dir, exchange.requestURI.path.removePrefix("/"))
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val (status, text) = when (exchange.requestMethod) {
            "GET" -> if (file.isFile) {
                send(exchange, 200, file.readBytes())
                return
            } else 404 to "No file ${file.name}\n"
            "POST", "PUT" -> if (contentType.startsWith("multipart/form-data")) {
                200 to storeParts(exchange.requestBody.readBytes(), contentType.substringAfter("boundary="))
            } else {
                file.writeBytes(exchange.requestBody.readBytes())
                200 to "stored ${file.name} ${file.length()}\n"
            }
            "DELETE" -> if (file.delete()) 200 to "deleted ${file.name}\n" else 404 to "No file ${file.name}\n"
            else -> 405 to "${exchange.requestMethod} not allowed\n"
        }
        send(exchange, status, text.toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** Stores each file part, and answers a line for each field and each file stored. */
    private fun storeParts(body: ByteArray, boundary: String): String {
        // A part counts only when a delimiter follows it. ISO-8859-1 maps every byte to one char, so
        // file contents come back byte for byte.
        val parts = String(body, Charsets.ISO_8859_1).split("--$boundary")
        return buildString {
            for (part in parts.drop(1).dropLast(1).takeWhile { !it.startsWith("--") }) {
                val headers = part.substringBefore("\r\n\r\n")
                val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                val name = Regex("\\bname=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                if (filename == null) {
                    append("field $name=$content\n")
                } else {
                    File(dir, filename).writeBytes(content.toByteArray(Charsets.ISO_8859_1))
                    append("file $name $filename ${content.length}\n")
                }
            }
        }
    }
}
