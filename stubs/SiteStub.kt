// Stand-in for the site's server, https://app.example, which can't be had here: the two calls that
// the background services make, for the tests of trip sharing and notifications. HTTPS on
// 127.0.0.1:443 with the self-signed certificate that src/build/resources.sh makes; the test JVM
// maps app.example to 127.0.0.1 (-Djdk.net.hosts.file) and trusts that certificate
// (-Djavax.net.ssl.trustStore).
package ir.cydaria.hamsafar.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object SiteStub {
    /** Each trip's latest position, as the JSON body that was posted for it. */
    val tripPositions = mutableMapOf<Int, String>()
    /** Each session's undelivered notifications, by the value of its auth cookie. */
    private val pending = mutableMapOf<String, MutableList<JSONObject>>()

    private val server by lazy {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(managers.keyManagers, null, null)
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
            start()
        }
    }

    fun start() {
        server
    }

    /** The site's side of notifications: queues one for the session whose auth cookie has this value. */
    @JvmStatic
    @Synchronized
    fun queueNotification(session: String, title: String, text: String, url: String) {
        start()
        pending.getOrPut(session) { mutableListOf() }.add(JSONObject().put("title", title).put("text", text).put("url", url))
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val session = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.substringBefore('=').startsWith("Hamsafar_Auth_Cookie") }?.substringAfter('=')
        val path = exchange.requestURI.path
        val trip = Regex("/Trip/Live/(\\d+)/Location").matchEntire(path)
        val (status, body) = when {
            session == null -> 401 to ""
            trip != null && exchange.requestMethod == "POST" -> {
                tripPositions[trip.groupValues[1].toInt()] = exchange.requestBody.readBytes().decodeToString()
                204 to ""
            }
            path == "/Notification/Pending" && exchange.requestMethod == "GET" ->
                200 to (pending.remove(session)?.joinToString(",", "[", "]") ?: "[]")
            else -> 404 to ""
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
