/*
 * Hosts the explore rows inside a leanback browse screen. It supplies the main fragment adapter
 * the browse screen asks for, inflates a layout with a browse_content container and places a
 * TvBrowseRowsFragment there. The view model comes from the activity, and its adapter's network
 * state drives the error screen: success removes it, and failure shows one whose retry refreshes
 * the model.
 */
package tv.vhx.tv.home.explore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import tv.vhx.R
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.home.NoScaleMainFragmentAdapter
import tv.vhx.util.NetworkState

class TvBrowseFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {
    private val fragmentAdapter by lazy { NoScaleMainFragmentAdapter(this) }
    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return fragmentAdapter
    }

    // region Global data
    private lateinit var model: TvBrowseViewModel
    // endregion

    // region Fragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so the view model and its adapter outlive this fragment's view.
        // model must be set here before onViewCreated reads it.
        activity?.let { model = ViewModelProviders.of(it).get(TvBrowseViewModel::class.java) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tv_browse, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so the observer is dropped when the view is destroyed.
        // Statuses other than success and failure leave the screen unchanged.
        model.adapter.networkState.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                NetworkState.Status.SUCCESS -> {
                    removeErrorFragment(browseRowsFragment)
                }
                NetworkState.Status.FAILED -> {
                    showErrorFragment(
                        viewId = R.id.browse_content,
                        onRetryListener = {
                            model.refresh()
                        }
                    )
                }
                else -> {
                }
            }
        })
        // The child fragment manager restores its fragments when the fragment is recreated, so the
        // rows fragment is added only when the container is empty.
        if (childFragmentManager.findFragmentById(R.id.browse_content) == null) childFragmentManager.beginTransaction()
            .add(R.id.browse_content, browseRowsFragment)
            .setReorderingAllowed(true)
            .commit()
    }
    // endregion

    internal val browseRowsFragment by lazy {
        TvBrowseRowsFragment()
    }
}
