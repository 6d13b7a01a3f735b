/*
 * Reacts to each new details adapter by installing it on the fragment, setting it up by its
 * concrete type, and starting the entrance transition once its first content arrives. A one-shot
 * ObjectAdapter.DataObserver waits for the adapter's first data change, and for collection
 * adapters it also waits until the overview row's actions-loaded flag turns true. The page fetch
 * starts only after this observer is registered, so a change raised by the fetch reaches it.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.ObjectAdapter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.lang.ref.WeakReference
import tv.vhx.EspressoIdlingResource
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.tv.details.adapter.TvCollectionDetailAdapter
import tv.vhx.tv.details.adapter.TvItemDetailsAdapter
import tv.vhx.tv.details.adapter.TvVideoDetailAdapter
import tv.vhx.tv.home.TvHomeActivity

internal class TvItemDetailsFragmentAdapterObserver(private val fragment: TvItemDetailsFragment) : Observer<TvItemDetailsAdapter> {

    override fun onChanged(adapter: TvItemDetailsAdapter) {
        fragment.setAdapter(adapter)

        // Stays null unless the adapter is a collection adapter, so only collections take the
        // wait-for-actions path below.
        var actionsLoadedLiveData: MutableLiveData<Boolean>? = null

        if (adapter is TvVideoDetailAdapter) {
            adapter.purchaseButtonText = fragment.arguments?.getString(TvItemDetailsFragment.ARG_PURCHASE_BUTTON_TEXT)
        } else if (adapter is TvCollectionDetailAdapter) {
            // The weak reference keeps the adapter from holding the activity alive; the safe cast
            // yields null when the host is not a TvHomeActivity.
            adapter.tvHomeActivityRef = WeakReference(fragment.activity as? TvHomeActivity)
            actionsLoadedLiveData = adapter.detailsOverviewRow.actionsLoadedLiveData
        }

        adapter.registerObserver(object : ObjectAdapter.DataObserver() {
            override fun onChanged() {
                fun onContentLoaded() {
                    super.onChanged()

                    fragment.startEntranceTransition()

                    // Unregistering makes the observer fire once; runCatching stops a failing
                    // unregistration, such as for an observer already removed, from propagating.
                    runCatching { adapter.unregisterObserver(this) }

                    // The Espresso idling counter is decremented only for Collection or Purchase
                    // items; other item types leave it unchanged.
                    if (fragment.model.item.value is Collection || fragment.model.item.value is Purchase) {
                        EspressoIdlingResource.decrement()
                    }
                }

                // Waits only when the flag is explicitly false: a null value or true goes straight
                // to onContentLoaded. Synchronizing on the LiveData serializes concurrent changes
                // that replace its observers.
                if (actionsLoadedLiveData != null && actionsLoadedLiveData.value == false) synchronized(actionsLoadedLiveData) {
                    // Wait until the actions are loaded, replacing any observer registered before.
                    actionsLoadedLiveData.removeObservers(fragment.viewLifecycleOwner)
                    actionsLoadedLiveData.observe(fragment.viewLifecycleOwner, object : Observer<Boolean> {
                        override fun onChanged(loaded: Boolean) {
                            if (loaded) {
                                actionsLoadedLiveData.removeObservers(fragment.viewLifecycleOwner)
                                // Posting runs onContentLoaded in a later main-thread message,
                                // outside this LiveData callback.
                                VHXApplication.uiHandler.post { onContentLoaded() }
                            }
                        }
                    })
                } else {
                    onContentLoaded()
                }
            }
        })

        adapter.fetchNextPage()
    }

}
