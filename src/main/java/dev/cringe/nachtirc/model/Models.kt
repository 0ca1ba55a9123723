/*
 * Treats "*" as the server status buffer, shown as "Server", and groups the non-chat message kinds
 * together.
 */
package dev.cringe.nachtirc.model

const val STATUS_CHANNEL = "*"

fun isSystemLikeKind(kind: String): Boolean =
    kind in setOf("system", "join", "part", "quit", "nick", "topic", "kick")

fun channelLabel(name: String): String =
    if (name == STATUS_CHANNEL) "Server" else name
