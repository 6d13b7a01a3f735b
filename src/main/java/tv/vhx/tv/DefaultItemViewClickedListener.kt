/*
 * Routes a clicked leanback card to a screen on the TV home activity. Videos, purchases and series
 * or movie collections open a details fragment, other collections and the View All card open a
 * category grid, and extra files show a message dialog. Implementers supply the activity and may
 * map a row id to a parent item, which decides the collection or purchase context passed on. When
 * the activity is null, a click does nothing.
 */
package tv.vhx.tv

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.fragment.app.Fragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.thumbnailTypeOrDefault
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.tv.category.TvCategoryFragment
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.details.TvMessageDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.util.Branded

interface DefaultItemViewClickedListener : OnItemViewClickedListener {

    fun getActivity(): TvHomeActivity?

    fun getParent(rowId: Long): Item? {
        return null
    }

    /**
     * Overridable. At most one of the two ids is non-null, because the parent is either a
     * Collection or a Purchase.
     */
    fun getVideoFragment(video: Video, collectionId: Long?, purchaseId: Long?): Fragment {
        return TvItemDetailsFragment.newInstance(video, collectionId, purchaseId)
    }

    private fun getCollectionFragment(collection: Collection, purchaseId: Long?): Fragment {
        // Only SERIES and MOVIE collections get a details page. Every other type becomes a
        // category grid, flagged as purchase content when a purchase id is given.
        return when (collection.type) {
            CollectionType.SERIES,
            CollectionType.MOVIE -> TvItemDetailsFragment.newInstance(collection, purchaseId = purchaseId)
            else -> TvCategoryFragment.newInstance(collection.id, purchaseId != null, collection.thumbnailTypeOrDefault)
        }
    }

    private fun getPurchaseFragment(purchase: Purchase): Fragment {
        return TvItemDetailsFragment.newInstance(purchase)
    }

    private fun getCategoryFragment(collectionId: Long, thumbnailType: ThumbnailType, isPurchase: Boolean): Fragment {
        return TvCategoryFragment.newInstance(collectionId, isPurchase, thumbnailType)
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder,
                               item: Any?,
                               rowViewHolder: RowPresenter.ViewHolder?,
                               row: Row?) {
        // A null row is looked up as id 0.
        val parent = getParent(row?.id ?: 0L)
        // Collections receive this id only when the parent is a Purchase, and View All uses it as
        // the category id.
        var parentId = parent?.id

        getActivity()?.let { activity ->
            when (item) {
                is Video -> activity.navigateToFragment(getVideoFragment(item, (parent as? Collection)?.id, (parent as? Purchase)?.id))
                is Purchase -> activity.navigateToFragment(getPurchaseFragment(item))
                is Collection -> activity.navigateToFragment(getCollectionFragment(item, parentId.takeIf { parent is Purchase }))
                is CardPresenter.ViewAll -> {
                    // The parent is looked up again, and a missing or non-Collection parent gives
                    // the default thumbnail type through the nullable-receiver extension.
                    val thumbnailType = (getParent(row?.id ?: 0L) as? Collection).thumbnailTypeOrDefault
                    // A parent id of -3 counts as purchase content, just as a Purchase parent
                    // does.
                    val isPurchase = parentId == -3L || parent is Purchase
                    parentId?.let { activity.navigateToFragment(getCategoryFragment(it, thumbnailType, isPurchase)) }
                }
                is ExtraFile -> {
                    val domain = Branded.siteDomain
                            .removePrefix("http://")
                            .removePrefix("https://")
                    val text = String.format(VHXApplication.getString(R.string.item_details_dialog_extras_not_supported_text), domain)
                    val spannableText = SpannableString(text)
                    // The styled range is the first occurrence of the domain in the formatted
                    // text, end exclusive, e.g. a 9-character domain found at index 20 spans 20 to
                    // 29.
                    val start = spannableText.indexOf(domain)
                    val end = start + domain.length
                    // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the span start takes the
                    // style and text inserted at its end does not.
                    spannableText.setSpan(ForegroundColorSpan(Color.WHITE), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    spannableText.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    val dialog = TvMessageDialog.newInstance(spannableText)
                    dialog.show(activity.supportFragmentManager)
                }
            }
        }
    }
}
