/*
 * Runs MainActivity against the Stubs chat server with one network that autojoins #kotlin and
 * #other. The screen lists each channel in a spinner, loads the picked channel's backlog into
 * MessageAdapter, marks it read, sends input to it, adds live websocket events for it and
 * reconnects a dropped socket. Backlog and events arrive from background threads, so the helpers
 * wait on counts and let requests settle before asserting. One test swaps the server's dispatcher
 * to hold a backlog reply; teardown restores it and destroys every screen opened.
 */
package dev.cringe.nachtirc.ui

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import dev.cringe.nachtirc.R
import dev.cringe.nachtirc.model.channelLabel
import dev.cringe.nachtirc.net.ApiClient
import dev.cringe.nachtirc.net.TokenStore
import dev.cringe.nachtirc.stubs.Stubs
import dev.cringe.nachtirc.settle
import dev.cringe.nachtirc.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stubs = Stubs.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The token is stored before any screen opens, so MainActivity starts signed in.
     */
    private val token = ApiClient { null }.mobileLogin(stubs.password).also { TokenStore(app).token = it }
    private val api = ApiClient { token }
    /**
     * A name unique per instance keeps this network's spinner labels apart from other networks the
     * server lists.
     */
    private val name = "net" + System.nanoTime()
    private val networkId = api.createNetwork(
        JSONObject().put("name", name).put("host", "irc.test").put("port", 6697).put("nick", "me")
            .put("autojoin", JSONArray(listOf("#kotlin", "#other"))),
    ).getInt("id")
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun closeScreens() {
        // Puts back the chat server's own dispatcher in case a test replaced it.
        stubs.chat.server.dispatcher = stubs.chat
        // Each opened screen goes through pause, stop and destroy in lifecycle order.
        controllers.forEach { it.pause().stop().destroy() }
    }

    private fun open(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()

    /**
     * Spinner rows read as network, slash, channel label, such as "net123 / #kotlin".
     */
    private fun MainActivity.labels(): List<String> {
        val spinner = findViewById<Spinner>(R.id.spinner_channel)
        return (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
    }

    /** Picks the channel as a person would, once earlier loads have landed, and waits for its backlog. */
    private fun MainActivity.pick(channel: String): MessageAdapter {
        // Loads already started must land first, or one could overwrite the pick.
        settle { stubs.chat.server.requestCount }
        // channelLabel gives the spinner's wording for the channel, which must match for the
        // server row "*" too.
        val position = labels().indexOf("$name / ${channelLabel(channel)}")
        findViewById<Spinner>(R.id.spinner_channel).setSelection(position)
        // The expected row count comes straight from the server.
        val count = api.getBacklog(networkId, channel).length()
        // For a nonempty backlog the wait also covers this channel's read marker; an empty one has
        // nothing to mark.
        waitFor { messages().itemCount == count && (count == 0 || stubs.chat.reads["$networkId/$channel"] != null) }
        // The spinner reports a selection twice, so the backlog loads twice: let the second land.
        settle { stubs.chat.server.requestCount }
        return messages()
    }

    /** Opens the main screen and picks [channel] of this test's network once it is listed. */
    private fun openOn(channel: String): Pair<MainActivity, MessageAdapter> {
        val activity = open()
        // The network list loads in the background, so the label appears some time after open.
        waitFor { "$name / $channel" in activity.labels() }
        return activity to activity.pick(channel)
    }

    private fun MainActivity.messages() =
        findViewById<RecyclerView>(R.id.recycler_messages).adapter as MessageAdapter

    private fun MainActivity.rowText(position: Int): String {
        val recycler = findViewById<RecyclerView>(R.id.recycler_messages)
        // A row has a view holder only after layout, which runs on the looper.
        waitFor { recycler.findViewHolderForAdapterPosition(position) != null }
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
            .findViewById<TextView>(R.id.text_body).text.toString()
    }

    @Test
    fun channelsAndBacklog() {
        api.sendInput(networkId, "#kotlin", "first")
        api.sendInput(networkId, "#kotlin", "second")
        val (activity, adapter) = openOn("#kotlin")
        assertTrue(activity.labels().containsAll(listOf("$name / Server", "$name / #kotlin", "$name / #other")))
        // Backlog comes oldest first, so "second" sits at position 1.
        assertEquals("second", activity.rowText(1))
        // Showing the backlog marks the channel read up to its newest message.
        assertEquals(adapter.lastId(), stubs.chat.reads["$networkId/#kotlin"])
    }

    @Test
    fun backlogOfAnEarlierPickLandingLateIsDropped() {
        api.sendInput(networkId, "#kotlin", "first")
        api.sendInput(networkId, "#kotlin", "second")
        api.sendInput(networkId, "#other", "elsewhere")
        val (activity, adapter) = openOn("#kotlin")
        // The stand-in holds #other's backlog until #kotlin has been picked again.
        val release = CountDownLatch(1)
        // held counts #other backlog requests caught; answered counts those later let through.
        val held = AtomicInteger()
        val answered = AtomicInteger()
        stubs.chat.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The hash is percent-encoded in the path, as %23.
                if (request.path!!.contains("/backlog?channel=%23other")) {
                    held.incrementAndGet()
                    // The wait is capped at 10 s so a failing run cannot hang.
                    release.await(10, TimeUnit.SECONDS)
                    return stubs.chat.dispatch(request).also { answered.incrementAndGet() }
                }
                return stubs.chat.dispatch(request)
            }
        }
        activity.findViewById<Spinner>(R.id.spinner_channel).setSelection(activity.labels().indexOf("$name / #other"))
        waitFor { held.get() > 0 }
        // #kotlin is picked again while the #other reply is still held.
        activity.pick("#kotlin")
        release.countDown()
        // Every held reply has been sent before the checks.
        waitFor { answered.get() == held.get() }
        settle { stubs.chat.server.requestCount }
        // The late #other backlog must neither replace #kotlin's two rows nor mark #other read.
        assertEquals(2, adapter.itemCount)
        assertNull(stubs.chat.reads["$networkId/#other"])
    }

    @Test
    fun sendGoesToCurrentChannel() {
        val activity = openOn("#other").first
        val input = activity.findViewById<EditText>(R.id.input_message)
        // Whitespace alone is not sent; the single backlog entry checked below shows it.
        input.setText("   ")
        activity.findViewById<View>(R.id.button_send).performClick()
        input.setText("hello there")
        activity.findViewById<View>(R.id.button_send).performClick()
        // The field clears once a message is sent.
        assertEquals("", input.text.toString())
        waitFor { api.getBacklog(networkId, "#other").length() == 1 }
        assertEquals("hello there", api.getBacklog(networkId, "#other").getJSONObject(0).getString("text"))
    }

    @Test
    fun liveEventsForCurrentChannelOnly() {
        val (activity, adapter) = openOn("#kotlin")
        waitFor { stubs.chat.sockets.isNotEmpty() }
        // A message in #other must not appear in the #kotlin list.
        api.sendInput(networkId, "#other", "elsewhere")
        // A typing event for #kotlin, pushed straight to every open socket, must not add a row
        // either.
        val typing = JSONObject().put("kind", "typing").put("network_id", networkId)
            .put("payload", JSONObject().put("id", 999_999).put("channel", "#kotlin").put("text", "typing"))
        stubs.chat.sockets.forEach { it.send(typing.toString()) }
        api.sendInput(networkId, "#kotlin", "live")
        waitFor { adapter.itemCount > 0 }
        // Only "live" arrives: the other channel's message and the typing event are both left out.
        assertEquals(1, adapter.itemCount)
        assertEquals("live", activity.rowText(0))
        // Live messages move the read marker forward too.
        waitFor { stubs.chat.reads["$networkId/#kotlin"] == adapter.lastId() }

        // Picking "*" shows server messages, where connecting adds the status line.
        val server = activity.pick("*")
        api.connectNetwork(networkId)
        waitFor { server.itemCount == 1 }
        assertEquals("irc.test: connected", activity.rowText(0))
    }

    @Test
    fun failedSocketReconnects() {
        val adapter = openOn("#kotlin").second
        waitFor { stubs.chat.sockets.isNotEmpty() }
        // Restarting drops every socket; the screen must open a new one by itself.
        stubs.chat.restart()
        waitFor { stubs.chat.sockets.isEmpty() }
        waitFor { stubs.chat.sockets.isNotEmpty() }
        api.sendInput(networkId, "#kotlin", "after reconnect")
        // The message reaches the list through the new socket.
        waitFor { adapter.itemCount == 1 }
    }

    @Test
    fun addNetworkFromMenu() {
        val main = open()
        // performIdentifierAction runs the same handler as tapping the menu item.
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_network, 0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(NetworkEditActivity::class.java.name, intent.component?.className)
        val form = Robolectric.buildActivity(NetworkEditActivity::class.java, intent).setup().get()
        fun field(id: Int, text: String) = form.findViewById<EditText>(id).setText(text)
        val before = api.getNetworks().length()

        field(R.id.input_name, "added$name")
        field(R.id.input_host, "irc.added")
        // Without a nick the form refuses with a toast and nothing is saved.
        form.findViewById<View>(R.id.button_save).performClick()
        assertEquals("Name, Server und Nick sind Pflicht", ShadowToast.getTextOfLatestToast())
        assertEquals(before, api.getNetworks().length())

        field(R.id.input_nick, "adder")
        // A port that is not a number falls back to 6697, and autojoin is split on commas with
        // blanks dropped, giving #a and #b.
        field(R.id.input_port, "not a port")
        field(R.id.input_autojoin, "#a, ,#b")
        form.findViewById<View>(R.id.button_save).performClick()
        waitFor { form.isFinishing }
        val saved = stubs.chat.networks.values.last()
        assertEquals(6697, saved.getInt("port"))
        assertEquals("[\"#a\",\"#b\"]", saved.getJSONArray("autojoin").toString())
        // The nick is also saved as the user name.
        assertEquals("adder", saved.getString("user"))

        // Resuming the main screen reloads the network list, which now holds the added network.
        controllers[0].pause().resume()
        waitFor { "added$name / #b" in main.labels() }
    }

    @Test
    fun logoutFromMenu() {
        val activity = open()
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_logout, 0)
        // Logout clears the token and finishes at once, without waiting on the network.
        assertTrue(activity.isFinishing)
        assertNull(TokenStore(app).token)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun unauthorizedNetworkListLogsOut() {
        // A token the server never issued makes the network list answer 401, which logs out.
        TokenStore(app).token = "not-given-out"
        val activity = open()
        waitFor { activity.isFinishing }
        assertNull(TokenStore(app).token)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
