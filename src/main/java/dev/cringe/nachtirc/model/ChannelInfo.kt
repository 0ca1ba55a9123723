/*
 * Parses a channel JSON object into a name, an optional topic and a list of member nicks;
 * NetworkInfo.fromJson calls it for each entry in a network's channels array.
 */
package dev.cringe.nachtirc.model

import org.json.JSONObject

data class ChannelInfo(
    val name: String,
    val topic: String?,
    val members: List<String>,
) {
    companion object {
        fun fromJson(o: JSONObject): ChannelInfo {
            val members = mutableListOf<String>()
            // A missing or non-array members value leaves the list empty instead of failing.
            o.optJSONArray("members")?.let { arr ->
                for (i in 0 until arr.length()) members.add(arr.getString(i))
            }
            // The topic is null both when the key is absent and when it holds JSON null.
            return ChannelInfo(
                name = o.getString("name"),
                topic = if (o.has("topic") && !o.isNull("topic")) o.getString("topic") else null,
                members = members,
            )
        }
    }
}
