/*
 * Adds typed access to leanback's ArrayObjectAdapter: get casts each stored object to T, and items
 * exposes the contents as a List<T>.
 */
package tv.vhx.tv.utils

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

/**
 * An ArrayObjectAdapter type-aware implementation
 *
 * Provides syntactic sugar so the need for downcasting is reduced.
 *
 */
open class TypedArrayAdapter<T> : ArrayObjectAdapter {

    constructor(presenter: Presenter?) : super(presenter)
    constructor(presenterSelector: PresenterSelector) : super(presenterSelector)

    val items: List<T> get() {
        // The adapter's unmodifiableList backs this view, so callers cannot change the contents
        // through it.
        return unmodifiableList()
    }

    override fun get(index: Int): T {
        // Because of erasure, this cast does no runtime check here.
        return super.get(index) as T
    }

    override fun toString(): String {
        // The printed text lists the size and every item.
        return """
                TypedArrayAdapter = { 
                    size: ${size()},
                    items: ${items},
                }
            """.trimIndent()
    }
}
