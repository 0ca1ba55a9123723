/*
 * Wraps a JSON-over-HTTP chat API in blocking calls, and can also open a WebSocket to it. Each
 * request method builds a path and passes it to builder, which prefixes BASE_URL and adds a bearer
 * header. execute then runs the call on the shared client. Any unsuccessful status raises
 * ApiException. Successful bodies come back as strings, which the public methods parse into
 * JSONObject or JSONArray. The token is fetched again for every request, so a changed token
 * applies from the next call on.
 */
package dev.cringe.nachtirc.net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * The system property can override the default base URL.
 */
val BASE_URL: String = System.getProperty("nachtirc.api.url", "https://chat-api.example")

private val JSON_MEDIA_TYPE = "application/json".toMediaType()

class ApiClient(private val tokenProvider: () -> String?) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun builder(path: String): Request.Builder {
        val b = Request.Builder().url("$BASE_URL$path")
        // A null token sends the request with no Authorization header.
        tokenProvider()?.let { b.addHeader("Authorization", "Bearer $it") }
        return b
    }

    private fun execute(request: Request): String =
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A blank error body falls back to the HTTP reason phrase.
            if (!resp.isSuccessful) throw ApiException(body.ifBlank { resp.message }, resp.code)
            body
        }

    private fun get(path: String): String = execute(builder(path).get().build())

    private fun postJson(path: String, body: JSONObject): String =
        execute(builder(path).post(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build())

    private fun putJson(path: String, body: JSONObject): String =
        execute(builder(path).put(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build())

    private fun delete(path: String): String = execute(builder(path).delete().build())

    // ── Auth ────────────────────────────────────────────────────────────────

    fun mobileLogin(password: String): String {
        val resp = postJson("/api/mobile/login", JSONObject().put("password", password))
        // getString throws JSONException if the reply has no "token" key.
        return JSONObject(resp).getString("token")
    }

    fun exchangeCode(code: String): String {
        val resp = postJson("/api/mobile/exchange", JSONObject().put("code", code))
        return JSONObject(resp).getString("token")
    }

    // ── Networks ────────────────────────────────────────────────────────────

    fun getNetworks(): JSONArray = JSONArray(get("/api/networks"))

    fun createNetwork(data: JSONObject): JSONObject =
        JSONObject(postJson("/api/networks", data))

    fun updateNetwork(id: Int, data: JSONObject): JSONObject =
        JSONObject(putJson("/api/networks/$id", data))

    fun deleteNetwork(id: Int) {
        delete("/api/networks/$id")
    }

    fun connectNetwork(id: Int) {
        postJson("/api/networks/$id/connect", JSONObject())
    }

    fun disconnectNetwork(id: Int) {
        postJson("/api/networks/$id/disconnect", JSONObject())
    }

    // ── History / channel data ───────────────────────────────────────────────

    fun getBacklog(networkId: Int, channel: String, beforeId: Long? = null, limit: Int = 50): JSONArray {
        // The channel is encoded because a name like "#kotlin" would otherwise start a URL
        // fragment; it is sent as "%23kotlin".
        var path = "/api/networks/$networkId/backlog?channel=${urlEncode(channel)}&limit=$limit"
        if (beforeId != null) path += "&before=$beforeId"
        return JSONArray(get(path))
    }

    fun getMembers(networkId: Int, channel: String): JSONArray =
        JSONArray(get("/api/networks/$networkId/members?channel=${urlEncode(channel)}"))

    fun markRead(networkId: Int, channel: String, lastId: Long) {
        postJson("/api/networks/$networkId/read",
            JSONObject().put("channel", channel).put("last_id", lastId))
    }

    fun sendInput(networkId: Int, channel: String, text: String) {
        postJson("/api/networks/$networkId/input",
            JSONObject().put("channel", channel).put("text", text))
    }

    // ── WebSocket ────────────────────────────────────────────────────────────

    fun openWebSocket(listener: WebSocketListener): WebSocket {
        val wsUrl = BASE_URL.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/ws"
        val req = Request.Builder().url(wsUrl).apply {
            tokenProvider()?.let { addHeader("Authorization", "Bearer $it") }
        }.build()
        return client.newWebSocket(req, listener)
    }

    // This is form encoding, so spaces become '+' rather than "%20".
    private fun urlEncode(s: String): String =
        URLEncoder.encode(s, "UTF-8")
}
