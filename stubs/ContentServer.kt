// Stand-in for the book site (library.example): an HTTP server on 127.0.0.1, port 80, that answers a GET
// with the file at that path under the folder it is given, and 404 where there is none. stubs/hosts
// points the site's names at this machine for the test JVM.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ContentServer(folder: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)

    init {
        server.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { file.inputStream().copyTo(it) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)
}
