package tv.vhx.extension

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlin.properties.ReadOnlyProperty
import tv.vhx.tv.TvErrorFragment

/**
 * The view with the [id] in the fragment's current view; read anew after the view is recreated.
 */
fun <T : View> Fragment.lazyBind(@IdRes id: Int): ReadOnlyProperty<Fragment, T?> {
    var boundView: View? = null
    var bound: T? = null
    return ReadOnlyProperty { fragment, _ ->
        val root = fragment.view
        if (root !== boundView || bound == null) {
            boundView = root
            bound = root?.findViewById(id)
        }
        bound
    }
}

/**
 * The name a fragment is added and stacked under.
 */
val Fragment.stackTag: String
    get() = javaClass.name

val Fragment.isInPictureInPictureMode: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity?.isInPictureInPictureMode == true

/**
 * Pops the back stack unless the state was saved (then nothing: no exception); true when an entry
 * is to be popped. The pop runs after the caller, which may be a fragment that it removes.
 */
fun FragmentManager.popBackStackAllowingStateLoss(): Boolean =
    if (isStateSaved || backStackEntryCount == 0) false else true.also { popBackStack() }

/**
 * Starts the fragment's postponed enter transition once the [sharedElement] is about to draw.
 */
fun Fragment.scheduleStartPostponedTransition(sharedElement: View) {
    sharedElement.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            sharedElement.viewTreeObserver.removeOnPreDrawListener(this)
            startPostponedEnterTransition()
            return true
        }
    })
}

/**
 * Shows the TV error screen in the [viewId] container (or, if one is there already, ends its loading
 * and gives it the new retry action).
 */
fun Fragment.showErrorFragment(@IdRes viewId: Int, onRetryListener: () -> Unit) =
    showErrorFragment(viewId, {}, onRetryListener)

fun Fragment.showErrorFragment(@IdRes parentId: Int, onScreenViewed: TvErrorFragment.() -> Unit, onRefresh: () -> Unit) {
    val errorFragment = childFragmentManager.fragments.filterIsInstance<TvErrorFragment>().firstOrNull()
    if (errorFragment != null) {
        errorFragment.stopLoading()
        errorFragment.setRetryAction(onRefresh)
    } else {
        childFragmentManager.beginTransaction()
            .add(parentId, TvErrorFragment.newInstance(onRefresh).apply(onScreenViewed))
            .commitAllowingStateLoss()
    }
}

/**
 * Removes the TV error screen and shows [fragment] again if it was hidden.
 */
fun Fragment.removeErrorFragment(fragment: Fragment?) {
    val errorFragments = childFragmentManager.fragments.filterIsInstance<TvErrorFragment>()
    if (errorFragments.isEmpty() && fragment?.isHidden != true) return
    childFragmentManager.beginTransaction().apply {
        errorFragments.forEach { remove(it) }
        fragment?.takeIf { it.isHidden }?.let { show(it) }
    }.commitAllowingStateLoss()
}
