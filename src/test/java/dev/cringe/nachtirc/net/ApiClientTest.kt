/*
 * Drives ApiClient end to end against the Stubs servers. Each test instance logs in with the
 * password and creates a network that autojoins #c. The tests then manage that network over REST
 * and the websocket, page its backlog into MessageAdapter, and check that error statuses become
 * ApiException with a code and message.
 */
package dev.cringe.nachtirc.net

import android.widget.FrameLayout
import android.widget.TextView
import dev.cringe.nachtirc.R
import dev.cringe.nachtirc.model.ChatMessage
import dev.cringe.nachtirc.model.NetworkInfo
import dev.cringe.nachtirc.stubs.Stubs
import dev.cringe.nachtirc.ui.MessageAdapter
import dev.cringe.nachtirc.waitFor
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * JUnit builds one instance per test method, so these initializers log in and create a fresh
     * network before every test.
     */
    private val stubs = Stubs.start()
    /**
     * The login call sends no token, since the provider returns null; the client built next hands
     * back the token it was given.
     */
    private val token = ApiClient { null }.mobileLogin(stubs.password)
    private val api = ApiClient { token }
    private val id = api.createNetwork(
        JSONObject().put("name", "n").put("host", "irc.test").put("port", 6697).put("nick", "me")
            .put("autojoin", JSONArray(listOf("#c"))),
    ).getInt("id")

    private fun network() = NetworkInfo.listFromJson(api.getNetworks()).find { it.id == id }

    @Test
    fun networkManagement() {
        val changed = api.updateNetwork(id, JSONObject().put("name", "renamed").put("autojoin", JSONArray(listOf("#d"))))
        assertEquals("renamed", changed.getString("name"))
        // Replacing autojoin replaces the channel list, with the server channel "*" kept first.
        assertEquals(listOf("*", "#d"), network()!!.channels.map { it.name })

        val events = LinkedBlockingQueue<String>()
        // Counting sockets first lets the wait notice this one even if others are already open.
        val open = stubs.chat.sockets.size
        val socket = api.openWebSocket(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                events += text
            }
        })
        try {
            waitFor { stubs.chat.sockets.size > open }
            // Connecting only after the socket is registered means its status event reaches this
            // listener.
            api.connectNetwork(id)
            assertEquals("connected", network()!!.status)
            // The poll returns null when no event came within 5 s, and the !! then fails the test.
            val event = JSONObject(events.poll(5, TimeUnit.SECONDS)!!)
            assertEquals("status", event.getString("kind"))
            assertEquals(id, event.getInt("network_id"))
            assertEquals("*", ChatMessage.fromJson(event.getJSONObject("payload").getJSONObject("message")).channel)
            api.disconnectNetwork(id)
            assertEquals("disconnected", network()!!.status)
        } finally {
            // Closing in finally keeps a failed assertion from leaving the socket open; 1000 is
            // the normal close code.
            socket.close(1000, null)
        }

        api.deleteNetwork(id)
        assertEquals(null, network())
    }

    @Test
    fun membersAndOlderHistory() {
        api.sendInput(id, "#c", "one")
        api.sendInput(id, "#c", "two")
        api.sendInput(id, "#c", "three")
        assertEquals("[\"me\"]", api.getMembers(id, "#c").toString())

        // With limit 2 the backlog returns the newest two, oldest first, so "one" is left out.
        val latest = ChatMessage.listFromJson(api.getBacklog(id, "#c", limit = 2))
        assertEquals(listOf("two", "three"), latest.map { it.text })
        // beforeId pages back from the oldest loaded message, giving only "one".
        val older = ChatMessage.listFromJson(api.getBacklog(id, "#c", beforeId = latest[0].id))
        assertEquals(listOf("one"), older.map { it.text })

        val adapter = MessageAdapter()
        adapter.submit(latest)
        adapter.prepend(older)
        // One holder is rebound for every position, as a recycled row would be.
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        val rows = (0 until adapter.itemCount).map {
            adapter.onBindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(R.id.text_body).text.toString()
        }
        assertEquals(listOf("one", "two", "three"), rows)
        // Prepending older rows leaves lastId on the newest message, "three".
        assertEquals(latest[1].id, adapter.lastId())
    }

    @Test
    fun errorStatusBecomesApiException() {
        // A token the server never issued fails with 401 rather than giving an empty list.
        val unauthorized = runCatching { ApiClient { "not-given-out" }.getNetworks() }.exceptionOrNull() as ApiException
        assertEquals(401, unauthorized.code)
        assertEquals("unauthorized", unauthorized.message)

        api.deleteNetwork(id)
        // The second delete of the same id finds nothing and gives 404.
        val gone = runCatching { api.deleteNetwork(id) }.exceptionOrNull() as ApiException
        assertEquals(404, gone.code)
        assertEquals("Client Error", gone.message)
    }
}
