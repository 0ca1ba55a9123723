package dev.cringe.nachtirc.ui

import dev.cringe.nachtirc.model.channelLabel

/**
 * A (network, channel) row for the channel picker. The display string is the network name
 * followed by the channel's label.
 */
internal data class ChannelChoice(val networkId: Int, val networkName: String, val channel: String) {
    /**
     * Output is networkName, " / ", then channelLabel(channel); the raw channel string never
     * appears.
     */
    override fun toString(): String = "$networkName / ${channelLabel(channel)}"
}
