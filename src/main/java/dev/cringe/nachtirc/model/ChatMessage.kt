/*
 * Turns server JSON into ChatMessage records, one object or a whole array; only id is required,
 * and each other field falls back to a default when absent.
 */
package dev.cringe.nachtirc.model

import org.json.JSONArray
import org.json.JSONObject

data class ChatMessage(
    val id: Long,
    val networkId: Int,
    val channel: String,
    val ts: Double,
    val kind: String,
    val nick: String?,
    val text: String,
    val highlight: Boolean,
) {
    companion object {
        fun fromJson(o: JSONObject): ChatMessage {
            // The channel comes from the channel key if present, else from channel_name, else "*"
            // (the status channel); nick is null for an absent key or JSON null.
            return ChatMessage(
                id = o.getLong("id"),
                networkId = o.optInt("network_id"),
                channel = if (o.has("channel")) o.getString("channel") else o.optString("channel_name", "*"),
                ts = o.optDouble("ts", 0.0),
                kind = o.optString("kind", "system"),
                nick = if (o.has("nick") && !o.isNull("nick")) o.getString("nick") else null,
                text = o.optString("text", ""),
                highlight = o.optBoolean("highlight", false),
            )
        }

        fun listFromJson(arr: JSONArray): List<ChatMessage> =
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    }
}
