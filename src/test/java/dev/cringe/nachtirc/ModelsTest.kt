/*
 * Checks how the model layer reads server JSON. ChatMessage and NetworkInfo fill absent optional
 * keys with defaults and throw JSONException when a required key is missing. The label helpers
 * turn channels into spinner text and sort kinds into system-like or not.
 */
package dev.cringe.nachtirc

import dev.cringe.nachtirc.model.ChannelInfo
import dev.cringe.nachtirc.model.ChatMessage
import dev.cringe.nachtirc.model.NetworkInfo
import dev.cringe.nachtirc.model.channelLabel
import dev.cringe.nachtirc.model.isSystemLikeKind
import dev.cringe.nachtirc.ui.ChannelChoice
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {
    @Test
    fun messageDefaults() {
        // Only id is required for a message: the rest falls back to 0, "*", 0.0, "system", a null
        // nick, empty text and false.
        assertEquals(ChatMessage(7, 0, "*", 0.0, "system", null, "", false), ChatMessage.fromJson(JSONObject("{\"id\":7}")))
        // The channel comes from the channel_name key, and a JSON null nick stays null instead of
        // becoming text.
        val m = ChatMessage.fromJson(JSONObject("{\"id\":1,\"channel_name\":\"#k\",\"nick\":null,\"kind\":\"action\"}"))
        assertEquals("#k", m.channel)
        assertNull(m.nick)
        assertEquals("action", m.kind)
        assertThrows(JSONException::class.java) { ChatMessage.fromJson(JSONObject("{\"text\":\"x\"}")) }
    }

    @Test
    fun networkDefaults() {
        // Without tls or status keys a network reads as TLS on and "disconnected", and its label
        // is the name plus a slash; a channel without topic or members gets a null topic and an
        // empty list.
        val n = NetworkInfo.fromJson(JSONObject("{\"id\":2,\"name\":\"libera\",\"host\":\"h\",\"port\":6697," +
            "\"channels\":[{\"name\":\"*\"},{\"name\":\"#k\",\"topic\":\"t\",\"members\":[\"a\",\"b\"]}]}"))
        assertTrue(n.tls)
        assertEquals("disconnected", n.status)
        assertEquals("libera/", n.label)
        assertEquals(ChannelInfo("*", null, emptyList()), n.channels[0])
        assertEquals(ChannelInfo("#k", "t", listOf("a", "b")), n.channels[1])
        assertEquals(emptyList<ChannelInfo>(), NetworkInfo.fromJson(JSONObject("{\"id\":1,\"name\":\"n\",\"host\":\"h\",\"port\":1}")).channels)
        // port is required, unlike channels, whose absence just gives an empty list.
        assertThrows(JSONException::class.java) { NetworkInfo.fromJson(JSONObject("{\"id\":1,\"name\":\"n\",\"host\":\"h\"}")) }
    }

    @Test
    fun channelLabelsAndKinds() {
        // ChannelChoice puts the network name first and shows "*" as Server, other channels
        // unchanged.
        assertEquals("libera / Server", ChannelChoice(1, "libera", "*").toString())
        assertEquals("libera / #kotlin", ChannelChoice(1, "libera", "#kotlin").toString())
        assertEquals("#x", channelLabel("#x"))
        assertTrue(isSystemLikeKind("quit"))
        // The kind check is case sensitive, so "Join" is not system-like.
        assertFalse(isSystemLikeKind("Join"))
        assertFalse(isSystemLikeKind("message"))
    }
}
