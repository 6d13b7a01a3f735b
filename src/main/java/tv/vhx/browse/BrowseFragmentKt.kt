package tv.vhx.browse

private const val SWIPE_REFRESH_TRIGGER_DISTANCE = 300
