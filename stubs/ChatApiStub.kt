// Stand-in for the chat API (a bouncer's web API) and its sign-in page: the calls that ApiClient
// and LoginActivity make, and the WebSocket at /ws. It keeps its state in memory (tokens and codes
// it gave out, networks it was sent, messages it stored) and does not talk IRC.
package dev.cringe.nachtirc.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Answers each request in dispatch, which is synchronized, so the in-memory maps and counters are
 * changed by one request at a time. The three sign-in paths work without a token: the code that
 * /oauth/login puts in its redirect can be exchanged only once, because exchange removes it. Every
 * other path needs a bearer token from login or exchange. /ws upgrades to a WebSocket that the
 * listener adds to sockets, and connect, disconnect and input store a message and broadcast an
 * event to those sockets. restart keeps this dispatcher, so tokens, networks and messages outlive
 * it.
 */
class ChatApiStub(private val password: String) : Dispatcher() {
    var server = MockWebServer().apply { dispatcher = this@ChatApiStub }
        private set
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val codes: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val networks = LinkedHashMap<Int, JSONObject>()
    val messages = ArrayList<JSONObject>()
    /** The last_id marked read, by "networkId/channel". */
    val reads = HashMap<String, Long>()
    val sockets = CopyOnWriteArrayList<WebSocket>()
    private var nextNetworkId = 1
    private var nextMessageId = 1L

    /** Drops every connection, as a restarting server does, and listens again on the same port. */
    fun restart() {
        val address = InetAddress.getByName(server.hostName)
        val port = server.port
        server.shutdown()
        server = MockWebServer().apply { dispatcher = this@ChatApiStub }
        server.start(address, port)
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        when (path) {
            "/oauth/login" -> {
                val code = UUID.randomUUID().toString()
                codes += code
                return MockResponse().setResponseCode(302).setHeader("Location", "nachtirc://auth?code=$code")
            }
            "/api/mobile/login" ->
                return if (body.optString("password") == password) newToken() else status(401, "wrong password")
            "/api/mobile/exchange" ->
                return if (codes.remove(body.optString("code"))) newToken() else status(401, "unknown code")
        }
        val auth = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (auth == null || auth !in tokens) return status(401, "unauthorized")
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(socketListener)

        val parts = path.removePrefix("/api/networks").split('/').filter { it.isNotEmpty() }
        if (!path.startsWith("/api/networks")) return status(404, "no such call")
        if (parts.isEmpty()) return when (request.method) {
            "GET" -> json(JSONArray(networks.values.map { networkJson(it) }))
            "POST" -> {
                val id = nextNetworkId++
                networks[id] = body.put("id", id).put("status", "disconnected")
                json(networkJson(networks[id]!!))
            }
            else -> status(405, "method not allowed")
        }
        val id = parts[0].toIntOrNull()
        val network = networks[id] ?: return MockResponse().setResponseCode(404)
        val channel = url.queryParameter("channel") ?: body.optString("channel")
        return when (parts.getOrNull(1) ?: request.method) {
            "PUT" -> {
                for (key in body.keys()) if (key != "id" && key != "status") network.put(key, body.get(key))
                json(networkJson(network))
            }
            "DELETE" -> {
                networks.remove(id)
                messages.removeAll { it.getInt("network_id") == id }
                ok()
            }
            "connect", "disconnect" -> {
                val state = if (parts[1] == "connect") "connected" else "disconnected"
                network.put("status", state)
                val msg = store(network, "*", "system", null, "${network.getString("host")}: $state")
                broadcast(JSONObject().put("kind", "status").put("network_id", id)
                    .put("payload", JSONObject().put("status", state).put("message", msg)))
                ok()
            }
            "backlog" -> {
                val before = url.queryParameter("before")?.toLong() ?: Long.MAX_VALUE
                val limit = url.queryParameter("limit")?.toInt() ?: 50
                json(JSONArray(inChannel(id!!, channel).filter { it.getLong("id") < before }.takeLast(limit)))
            }
            "members" -> json(JSONArray(members(network, channel)))
            "read" -> {
                reads["$id/$channel"] = body.getLong("last_id")
                ok()
            }
            "input" -> {
                val msg = store(network, channel, "message", network.getString("nick"), body.getString("text"))
                broadcast(JSONObject().put("kind", "message").put("network_id", id).put("payload", msg))
                ok()
            }
            else -> status(404, "no such call")
        }
    }

    private fun networkJson(n: JSONObject): JSONObject {
        val names = listOf("*") + n.optJSONArray("autojoin").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getString(it) } }
        val channels = names.map { JSONObject().put("name", it).put("topic", JSONObject.NULL).put("members", JSONArray(members(n, it))) }
        return JSONObject().put("id", n.getInt("id")).put("name", n.getString("name")).put("host", n.getString("host"))
            .put("port", n.getInt("port")).put("tls", n.optBoolean("tls", true)).put("nick", n.getString("nick"))
            .put("status", n.getString("status")).put("channels", JSONArray(channels))
    }

    /** The network's own nick in its channels (not in "*"), and every nick that spoke there. */
    private fun members(n: JSONObject, channel: String): List<String> =
        if (channel == "*") emptyList()
        else (listOf(n.getString("nick")) + inChannel(n.getInt("id"), channel).mapNotNull { it.optString("nick").ifEmpty { null } }).distinct()

    private fun inChannel(id: Int, channel: String) =
        messages.filter { it.getInt("network_id") == id && it.getString("channel") == channel }

    private fun store(n: JSONObject, channel: String, kind: String, nick: String?, text: String): JSONObject {
        val msg = JSONObject().put("id", nextMessageId++).put("network_id", n.getInt("id")).put("channel", channel)
            .put("ts", System.currentTimeMillis() / 1000.0).put("kind", kind).put("nick", nick ?: JSONObject.NULL)
            .put("text", text).put("highlight", false)
        messages += msg
        return msg
    }

    private fun broadcast(event: JSONObject) = sockets.forEach { it.send(event.toString()) }

    private fun newToken(): MockResponse {
        val token = UUID.randomUUID().toString()
        tokens += token
        return json(JSONObject().put("token", token))
    }

    private fun ok() = json(JSONObject().put("ok", true))
    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun status(code: Int, message: String) = MockResponse().setResponseCode(code).setBody(message)

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
            webSocket.close(code, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }
}
