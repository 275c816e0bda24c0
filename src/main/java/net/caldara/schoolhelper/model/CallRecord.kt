/*
 * Holds one call history entry: the peer, the timestamp, the duration text, and whether the call
 * was video and outgoing.
 */
package net.caldara.schoolhelper.model

data class CallRecord(
        val username: String,
        val ts: Long,
        val duration: String,
        val isVideo: Boolean,
        val isOutgoing: Boolean
)
