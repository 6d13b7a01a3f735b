package com.valrebex.player.live

/**
 * An exception that is thrown when a live stream is unable to be played.
 */
class VHXLiveStreamPlaybackFailedException(
    val wrappedPlayerException: Exception? = null,
    val throwable: Throwable? = null
) :
    Exception("Unable to play this live stream.")
