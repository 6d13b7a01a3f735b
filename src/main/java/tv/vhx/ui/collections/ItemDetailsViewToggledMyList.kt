package tv.vhx.ui.collections

import java.util.concurrent.Callable

/**
 * Callable that returns the opposite of the boolean passed to the constructor.
 */
internal class ItemDetailsViewToggledMyList(private val isOnMyList: Boolean) : Callable<Boolean> {

    /**
     * The value is fixed at construction, so every call returns the same negated value.
     */
    override fun call(): Boolean {
        // Toggle isOnMyList
        return !isOnMyList
    }
}
