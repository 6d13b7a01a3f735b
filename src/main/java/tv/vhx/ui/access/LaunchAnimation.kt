package tv.vhx.ui.access

import androidx.fragment.app.FragmentTransaction
import tv.vhx.R

/**
 * How a gate comes in and goes out: enter, exit, pop enter and pop exit animations.
 */
enum class LaunchAnimation(val animationArray: IntArray) {
    FADE(intArrayOf(R.anim.fade_in, 0, 0, R.anim.fade_out)),
    SLIDE(intArrayOf(R.anim.push_up_in, 0, 0, R.anim.push_down_out));

    fun applyToTransaction(transaction: FragmentTransaction) {
        transaction.setCustomAnimations(animationArray[0], animationArray[1], animationArray[2], animationArray[3])
    }
}
