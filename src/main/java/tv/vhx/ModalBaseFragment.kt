/*
 * Adds a modal form to the screen base. When useModalLayout is set, inflate wraps the content in a
 * dimmed frame whose taps call onDimBackgroundPressed. After the view is created, a delayed post
 * starts any postponed enter transition. onResume swaps the window's soft input mode for the
 * fragment's own, and onPause puts the saved one back.
 */
package tv.vhx

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * Milliseconds onViewCreated waits before starting a postponed enter transition.
 */
private const val START_ANIMATION_TIMEOUT = 500L

const val MODAL_WIDTH_LANDSCAPE_MULTIPLIER = 0.9f

const val MODAL_WIDTH_PORTRAIT_MULTIPLIER = 1.0f

/**
 * A screen shown over the others: on a tablet ([useModalLayout]) its content stands in the middle,
 * [modalWidth] wide, over a dim background that closes it when tapped.
 */
abstract class ModalBaseFragment : BaseFragment() {

    var useModalLayout = false

    val modalWidth: Int
        get() {
            val metrics = resources.displayMetrics
            // Landscape means wider than tall, so a square screen counts as portrait. Example: a
            // 2000x1200 screen with the modal layout gives 1800 pixels, while portrait keeps the
            // full width.
            val multiplier = if (metrics.widthPixels > metrics.heightPixels) MODAL_WIDTH_LANDSCAPE_MULTIPLIER else MODAL_WIDTH_PORTRAIT_MULTIPLIER
            return if (useModalLayout) (metrics.widthPixels * multiplier).toInt() else metrics.widthPixels
        }

    private var previousSoftInputMode: Int? = null

    override fun inflate(inflater: LayoutInflater, layoutId: Int, container: ViewGroup?): View {
        val content = super.inflate(inflater, layoutId, container)
        // Without the modal layout the content comes back unwrapped, so there is no dim background
        // to tap.
        if (!useModalLayout) return content
        return FrameLayout(inflater.context).apply {
            setBackgroundColor(DIM_BACKGROUND_COLOR)
            setOnClickListener { onDimBackgroundPressed() }
            addView(content, FrameLayout.LayoutParams(modalWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // a postponed enter transition starts anyway when nothing starts it in time
        VHXApplication.uiHandler.postDelayed(ModalBaseFragmentRunnable { startPostponedEnterTransition() }, START_ANIMATION_TIMEOUT)
    }

    override fun onResume() {
        super.onResume()
        activity?.window?.let { window ->
            previousSoftInputMode = window.attributes.softInputMode
            window.setSoftInputMode(overrideWindowSoftInputMode())
        }
    }

    override fun onPause() {
        super.onPause()
        previousSoftInputMode?.let { activity?.window?.setSoftInputMode(it) }
    }

    open fun onDimBackgroundPressed(): Unit? = activity?.onBackPressed()

    open fun overrideWindowSoftInputMode(): Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

    private companion object {
        /**
         * ARGB black at alpha 0x99, about 60% opaque; toInt keeps the bits of the literal, which
         * is too large for an Int.
         */
        const val DIM_BACKGROUND_COLOR = 0x99000000.toInt()
    }
}
