/*
 * Builds NetworkInfo records from JSON, one object or an array, and parses each nested channel
 * through ChannelInfo.fromJson. A missing id, name, host or port throws JSONException; tls
 * defaults to true, nick to an empty string and status to "disconnected".
 */
package dev.cringe.nachtirc.model

import org.json.JSONArray
import org.json.JSONObject

data class NetworkInfo(
    val id: Int,
    val name: String,
    val host: String,
    val port: Int,
    val tls: Boolean,
    val nick: String,
    val status: String,
    val channels: List<ChannelInfo>,
) {
    /**
     * Joins name and nick, so name "libera" with nick "nacht" gives "libera/nacht"; an empty nick
     * leaves a trailing slash.
     */
    val label: String
        get() = "$name/$nick"

    companion object {
        fun fromJson(o: JSONObject): NetworkInfo {
            val channels = mutableListOf<ChannelInfo>()
            o.optJSONArray("channels")?.let { arr ->
                for (i in 0 until arr.length()) channels.add(ChannelInfo.fromJson(arr.getJSONObject(i)))
            }
            return NetworkInfo(
                id = o.getInt("id"),
                name = o.getString("name"),
                host = o.getString("host"),
                port = o.getInt("port"),
                tls = o.optBoolean("tls", true),
                nick = o.optString("nick", ""),
                status = o.optString("status", "disconnected"),
                channels = channels,
            )
        }

        fun listFromJson(arr: JSONArray): List<NetworkInfo> =
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    }
}
