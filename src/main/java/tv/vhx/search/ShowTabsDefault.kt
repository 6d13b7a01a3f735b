package tv.vhx.search

/**
 * Nothing to do once the results tabs are shown.
 */
object ShowTabsDefault : () -> Unit {
    override fun invoke() {}
}
