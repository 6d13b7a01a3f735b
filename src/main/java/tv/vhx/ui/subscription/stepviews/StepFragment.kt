package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.access.GateFragment

/**
 * One step of signing in, signing up or buying on TV, shown by a gate: a title and a description
 * beside the step's actions ([contentView]). The step tells its gate what the customer asks for
 * with [sendStepEvent].
 */
abstract class StepFragment : Fragment() {

    abstract val screen: Screen?

    /** Adds the step's actions to [container]. */
    abstract fun createContentView(container: ViewGroup)

    val contentView: ViewGroup? get() = findViewById(R.id.subscription_step_content)

    val titleTextView: TextView? get() = findViewById(R.id.subscription_step_title)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tv_step, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contentView?.let { createContentView(it) }
        screen?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)

    fun setTitle(@StringRes title: Int) = setTitle(getString(title))

    fun setTitle(title: CharSequence?) {
        titleTextView?.text = title
    }

    fun setDescription(@StringRes description: Int) = setDescription(getString(description))

    fun setDescription(description: CharSequence?) {
        findViewById<TextView>(R.id.subscription_step_description)?.text = description
    }

    /** Tells the gate showing this step about [event] ("GateFragment.signUpRequested", ...). */
    fun sendStepEvent(event: String, data: Bundle? = null) {
        parentFragmentManager.setFragmentResult(GateFragment.STEP_EVENT, (data ?: Bundle()).apply { putString(GateFragment.STEP_EVENT, event) })
    }

    open fun showActionButtons() {
        contentView?.isVisible = true
    }

    open fun hideActionButtons(animate: Boolean = true, onEndAction: () -> Unit = {}) {
        contentView?.visibility = View.INVISIBLE
        onEndAction()
    }

    fun showLoading() {
        findViewById<View>(R.id.subscription_step_loading)?.isVisible = true
    }

    fun hideLoading() {
        findViewById<View>(R.id.subscription_step_loading)?.isVisible = false
    }
}
