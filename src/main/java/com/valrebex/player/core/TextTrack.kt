package com.valrebex.player.core

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.util.MimeTypes

/**
 * A text track of the video being played: a side-loaded subtitle or closed captions of the stream.
 */
data class TextTrack(val id: String, val name: String, val format: Format) {

    val isClosedCaption: Boolean
        get() = format.sampleMimeType == MimeTypes.APPLICATION_CEA608 || format.sampleMimeType == MimeTypes.APPLICATION_CEA708
}
