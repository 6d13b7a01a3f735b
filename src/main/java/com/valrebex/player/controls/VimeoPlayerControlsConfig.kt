package com.valrebex.player.controls

import android.widget.SeekBar

/**
 * What the [VimeoPlayerControls] do beyond the defaults: play the next media when a video ends, mirror
 * the progress on a seek bar outside the player, and the messages of a live event that has not
 * started or has finished.
 */
class VimeoPlayerControlsConfig(
    val continuousPlayback: Boolean = false,
    val outerSeekBar: SeekBar? = null,
    val liveEventNotStartedMessage: String = "",
    val liveEventFinishedMessage: String = ""
)
