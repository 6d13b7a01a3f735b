package tv.vhx.tv.details.adapter

import tv.vhx.api.models.video.Video

// Orders videos by play state timestamp, most recent first
class ContinueWatchingComparator<T> : Comparator<T> {
    /**
     * Negated timestamps give newest-first order. A non-Video element throws ClassCastException.
     */
    override fun compare(a: T, b: T) = compareValues(
        -(a as Video).playState.timestamp,
        -(b as Video).playState.timestamp
    )
}
