package tv.vhx.video

/**
 * Whether the screen's postponed enter transition has started (the thumbnail has loaded), so that its content
 * may be used.
 */
internal val VideoDetailFragment.hasStartedPostponedTransition: Boolean
    get() = !postponedEnterAnimation
