package tv.vhx.browse

private const val CELL = 0
private const val FEATURED = 1
private const val SEE_MORE = 2
private const val EXTRA_FILE = 3

const val SEE_MORE_LIMIT = 20
