/*
 * A details block for a collection or purchase item. It shows a collapsible description and
 * watch/resume, purchase, My List and Share buttons. Assigning `item` picks a collection API
 * client when the item is a Collection and then calls setupViews, which resets the buttons and
 * loads the description. Rx requests on the main thread decide whether the watch button shows and
 * fill watchPlaylist, and the watch button hands that list to onActionListener. Every subscription
 * goes into one CompositeDisposable, which only dispose() clears, and on tablets a one-time
 * pre-draw pass sizes the buttons from the measured width.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.core.view.marginEnd
import androidx.core.view.marginStart
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.getDescriptionHtml
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.extension.debugLog
import tv.vhx.extension.hide
import tv.vhx.extension.lazyBind
import tv.vhx.extension.orZero
import tv.vhx.extension.setPadding
import tv.vhx.extension.show
import tv.vhx.extension.asActivity
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.download.enforceProgressIsVisible
import tv.vhx.util.share.ShareIntentBuilder
import tv.vhx.util.ui.ExpandableTextView
import tv.vhx.util.ui.theme.ThemeManager

class ItemDetailsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Actions reported through onActionListener; of these, the methods written in this class send
     * only StartWatching (watch button) and PermissionRequired (My List while logged out).
     */
    sealed class ActionType {
        /**
         * watchList is the watchPlaylist filled by setupButtonsForContinueWatching or
         * setupButtonsForStartWatching at the time of the click.
         */
        class StartWatching(val watchList: List<Item>): ActionType()
        object Purchase: ActionType()
        object WatchTrailer: ActionType()
        object ResumeRegistration: ActionType()
        object PurchasePending: ActionType()
        object PermissionRequired: ActionType()
    }

    companion object {
        /**
         * Fractions of the available width set in setupTabletLayoutConstraints: 0.28 for each of
         * My List and Share, 0.36 for the main button layout, so with both small buttons present
         * the three take 0.28*2+0.36 = 0.92 of it.
         */
        const val TABLET_SMALL_BUTTONS_WIDTH_RATIO = .28f
        const val TABLET_BIG_BUTTONS_WIDTH_RATIO = .36f
    }

    /**
     * Non-null only while item is a Collection; when it is null, setupButtonsForStartWatching
     * falls back to the purchase items request, and setupButtonsForContinueWatching does nothing.
     */
    private var collectionApiClient: VimeoOTTApiClient.CollectionApiClient? = null
    var item: Item? = null
        set(value) {
            // The client is cleared before the type check so a non-collection item never keeps the
            // previous collection's client; any assignment, null included, ends in setupViews,
            // which does nothing for null.
            field = value
            collectionApiClient = null
            if (field is Collection) {
                val product = VimeoOTTApiClient.product(BrandedManager.brandedProduct)
                collectionApiClient = product.collection(field as Collection)
            }
            setupViews()
        }

    var onActionListener: ((ActionType) -> Unit)? = null


    /**
     * True only after setupButtonsForProduct has shown the purchase button; setUpDynamicButtons
     * resets it and getPurchaseButtonText depends on it.
     */
    private var purchaseAvailable = false

    /**
     * Remembers the last listener added in onConfigurationChanged so a later change can remove it
     * before adding its own.
     */
    private var widthChangeListener: OnLayoutChangeListener? = null

    // Properties

    private val aboutTextView: ExpandableTextView? by lazyBind(R.id.expandable_about)

    private val showLessText: TextView? by lazyBind(R.id.view_less_textview)

    private val mainButtonLayout: ConstraintLayout? by lazyBind(R.id.main_button_layout)

    private val watchButtonGroup: Group? by lazyBind(R.id.watch_button_group)

    private val watchButton: TextView? by lazyBind(R.id.watch_button)

    private val purchaseButtonGroup: Group? by lazyBind(R.id.purchase_button_group)

    private val purchaseButton: TextView? by lazyBind(R.id.purchase_button)

    private val progressBar: ProgressBar? by lazyBind(R.id.watch_button_progress)

    private val myListButton: TextView? by lazyBind(R.id.my_list_button)

    private val myListButtonIcon: ImageView? by lazyBind(R.id.my_list_button_icon)

    private val myListButtonGroup: Group? by lazyBind(R.id.my_list_button_group)

    private val shareButton: TextView? by lazyBind(R.id.share_button)

    private val shareButtonIcon: ImageView? by lazyBind(R.id.share_button_icon)

    private val shareButtonGroup: Group? by lazyBind(R.id.share_button_group)

    private val myListManager: MyListManager = VimeoOTTApiClient.getBrandedProductApiClient().myListManager

    // Fields

    private val disposables = CompositeDisposable()

    /**
     * Videos the watch button starts; it stays null until a resume or items request delivers a
     * list, and onWatchButtonClick does nothing while it is null.
     */
    private var watchPlaylist: List<Video>? = null

    // Initializers

    init {
        // Inflates the layout as children of this view; the bound views and the buttons_flow id
        // are looked up among those children.
        inflate(context, R.layout.collection_detail_view, this)
        val brandedFocusColor = Branded.getFocusColor()

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // 16dp in pixels, used on all four sides; at density 2.0 that is 32px.
        val horizontalPadding = with(resources.displayMetrics) {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, this).toInt()
        }
        val verticalPadding = horizontalPadding
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        setBackgroundResource(ThemeManager.getAttributeDrawable(context, R.attr.itemDetailBackgroundColor))

        // Set Watch button text color
        watchButton?.setTextColor(ThemeManager.getTextColor(brandedFocusColor))

        // Setup progress bar
        progressBar?.enforceProgressIsVisible(brandedFocusColor)

        // Tablet layout attributes
        if (Device.Type.TABLET == Device.type) {
            // Deferred to the first pre-draw because the view's width is not known before it is
            // measured.
            setupTabletLayoutConstraints()
        }
        else {
            // Reset internal padding for Watch and Purchase buttons
            watchButton?.setPadding(0)
            purchaseButton?.setPadding(0)
        }

        // Kids' builds never show Share; on phones My List then loses its inner padding.
        if (Branded.madeForKids) {
            shareButtonGroup?.visibility = View.GONE
            if (Device.Type.PHONE == Device.type) {
                myListButton?.setPadding(0)
            }
        }
    }

    /**
     * Returns the label only while a purchase is offered, so stale button text from an earlier
     * item yields null.
     */
    fun getPurchaseButtonText(): String? {
        if (purchaseAvailable) {
            return purchaseButton?.text?.toString()
        }
        return null
    }

    // Listeners

    /*
        Once the view has been measured, sets the widths of the My List and Share buttons and of
        the main button layout to a fraction of the width left after padding, margins and gaps.
     */
    private fun setupTabletLayoutConstraints() {
        val listener = object: ViewTreeObserver.OnPreDrawListener {
            
            override fun onPreDraw(): Boolean {

                // Removed before anything else so the sizing runs once; applyTo below triggers a
                // new layout, and a listener left in place would reapply the constraints on every
                // draw.
                viewTreeObserver.removeOnPreDrawListener(this)

                // Unbound buttons are dropped so the margins, gaps and Flow row size count only
                // buttons that exist.
                val availableViews = listOfNotNull(myListButton, shareButton)
                val totalAvailableViewsMargins = availableViews.fold(0) { acc: Int, view: View ->
                    acc + view.marginStart + view.marginEnd
                }

                val extraViewMargins = mainButtonLayout?.run { marginStart + marginEnd }.orZero()
                val extraMargins =
                    (totalAvailableViewsMargins + extraViewMargins)

                val buttonsGap = availableViews.size * context.resources.getDimensionPixelSize(R.dimen.collection_buttons_gap)
                // Example: width 1000px, padding 32+32, all margins zero, two buttons and a 16px
                // gap give 1000-(64+0+32) = 904, so small buttons get 253px and the main layout
                // 325px after toInt truncation.
                val availableWidth = width - (paddingStart + paddingEnd + extraMargins + buttonsGap)

                val smallButtonWidth = TABLET_SMALL_BUTTONS_WIDTH_RATIO * availableWidth
                val bigButtonWidth = TABLET_BIG_BUTTONS_WIDTH_RATIO * availableWidth

                with(ConstraintSet()) {

                    clone(this@ItemDetailsView)
                    availableViews.forEach { view ->
                        constrainWidth(view.id, smallButtonWidth.toInt())
                    }

                    mainButtonLayout?.let { constrainWidth(it.id, bigButtonWidth.toInt()) }

                    // One row holds the small buttons plus the main button layout, so the Flow
                    // keeps all of them on a single line.
                    findViewById<Flow>(R.id.buttons_flow).let { buttonsFlow ->
                        buttonsFlow?.setMaxElementsWrap(availableViews.size + 1)
                    }

                    // Writes the cloned-and-edited constraints back onto this layout, replacing
                    // its current ones.
                    applyTo(this@ItemDetailsView)
                }

                return true
            }
        }

        viewTreeObserver.addOnPreDrawListener(listener)
    }

    /**
     * The new width is only known after the next layout, so the description is set up again from
     * inside a layout-change callback rather than here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Sets up the description again on the first layout whose width has changed,
        // then stops listening; a later change replaces the listener of an earlier one.
        removeOnLayoutChangeListener(widthChangeListener)
        addOnLayoutChangeListener(object: OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Only a change of the right edge counts as a width change; other layouts leave
                // the listener registered.
                if (right != oldRight) {
                    item?.let { currentItem ->
                        setupDescription(currentItem)
                    }
                    v.removeOnLayoutChangeListener(this)
                }
            }
        }.also { widthChangeListener = it })
    }

    /**
     * A null item leaves the views and their click listeners as they were.
     */
    private fun setupViews() {
        item?.let {
            setUpDynamicButtons()

            setupDescription(it)

            // View Less collapses the description
            showLessText?.setOnClickListener {
                aboutTextView?.resetDescriptionView()
            }

            // MyList button
            myListButtonIcon?.isSelected = myListManager.isOnMyList(it)
            // Each click handler receives its button, one second in milliseconds (1000) and this
            // view.
            myListButton?.setOnClickListener(ItemDetailsViewMyListClick(myListButton!!, TimeUnit.SECONDS.toMillis(1), this))

            // Share button
            shareButton?.setOnClickListener(ItemDetailsViewShareClick(shareButton!!, TimeUnit.SECONDS.toMillis(1), this))

            // Watch button
            watchButton?.setOnClickListener(ItemDetailsViewWatchClick(watchButton!!, TimeUnit.SECONDS.toMillis(1), this))
        }
    }

    /**
     * Blankness is judged on the plain text, so a description containing only markup hides the
     * text view; the state listener is replaced on each call and shows View Less only while the
     * text is expanded and non-blank.
     */
    private fun setupDescription(item: Item) {
        val isDescriptionBlank = item.getDescriptionPlainText().isEmpty()

        // Description
        if (!isDescriptionBlank) {
            aboutTextView?.visibility = View.VISIBLE
            aboutTextView?.setDescriptionHtml(item.getDescriptionHtml())
        } else {
            aboutTextView?.visibility = View.GONE
        }

        // setOnStateListener so we know when the text is expanded
        aboutTextView?.setOnViewStateChange { expanded ->
            showLessText?.visibility = if (expanded && !isDescriptionBlank) View.VISIBLE else View.GONE

        }
    }

    /**
     * With access, the watch flow starts; without it, the spinner and watch button are hidden and
     * the purchase button shows tvodAccessInfo's label. The return value is always Unit.
     */
    fun setupButtonsForProduct(tvodAccessInfo: TvodAccessInfo, reload: () -> Unit): Unit? {
        if (tvodAccessInfo.hasAccess) {
            setupButtonsForStartWatching()
        } else {
            progressBar?.hide(true)
            watchButtonGroup?.hide(false)
            purchaseButtonGroup?.show(true)
            purchaseAvailable = true

            purchaseButton?.let {
                it.text = tvodAccessInfo.getLabel()
                it.setOnClickListener(ItemDetailsViewSetupButtonsForProductInlinedRunLambda1(it, TimeUnit.SECONDS.toMillis(1), it, tvodAccessInfo, this, reload))
            }
        }
        return Unit
    }

    private fun setupButtonsForCollection() {
        // Logged-in users are offered resume first; that path falls back to start watching on
        // error or an empty list.
        if (VHXApplication.preferences.isLoggedIn) {
            setupButtonsForContinueWatching()
        } else {
            setupButtonsForStartWatching()
        }
    }

    private fun setupButtonsForContinueWatching() {

        // Shows "Resume" only when the mapped resume list is non-empty; that list becomes
        // watchPlaylist.
        collectionApiClient?.resume()
            ?.map(ItemDetailsViewLastWatchedFirst)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeBy(onError = {
                debugLog(this, "Error loading continue watching for collection: ${item?.id}", it)
                setupButtonsForStartWatching()
            },
            onSuccess = { videos ->
                if (videos.isNotEmpty()) {
                    watchPlaylist = videos
                    progressBar?.hide()
                    watchButton?.setText(R.string.general_actions_resume_button)
                    watchButtonGroup?.show()
                } else {
                    setupButtonsForStartWatching()
                }
            })
            ?.addTo(disposables)
    }

    private fun setupButtonsForStartWatching() {

        // The source is the collection's items when a collection client exists, otherwise a
        // Purchase item's items request; for any other item it is null and nothing is subscribed.
        val flowable = collectionApiClient?.items()
            ?: (item as? Purchase)?.let { VimeoOTTApiClient.PurchaseApiClient.items(it.id, 1).toFlowable() }

        // Each emission that passes the map, filter, distinct and flatMap replaces watchPlaylist
        // with its Video elements, so the last one wins. The watch button appears on completion
        // only if that list is non-empty, and an error hides both the spinner and the button.
        flowable?.map(ItemDetailsViewWithoutExtraFiles)
            ?.filter(ItemDetailsViewNotEmpty)
            ?.distinct()
            ?.flatMap(ItemDetailsViewCollectionItems)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeBy(onError = {
                debugLog(this, "Error setting up for start watching", it)
                progressBar?.hide()
                watchButtonGroup?.hide()
            },
            onComplete = {
                progressBar?.hide()
                if (!watchPlaylist.isNullOrEmpty()) {
                    watchButtonGroup?.show()
                } else {
                    // On tablets the whole main button area is hidden when there is nothing to
                    // watch; setUpDynamicButtons makes it visible again for the next item.
                    if (Device.type == Device.Type.TABLET) {
                        mainButtonLayout?.isVisible = false
                    }

                    watchButtonGroup?.hide()
                }
            },
            onNext = {
                watchPlaylist = it.filterIsInstance<Video>()
            })?.addTo(disposables)
    }

    /**
     * Logged-out users are not toggled but asked for permission through the listener.
     */
    internal fun onMyListButtonClick(view: View) {
        if (VHXApplication.preferences.isLoggedIn) {
            item?.toggleWatchlist()
        } else {
            onActionListener?.invoke(ActionType.PermissionRequired)
        }
    }

    /**
     * Only Collection and Purchase items are shared, and only when the context resolves to an
     * activity; otherwise nothing happens.
     */
    internal fun onShareButtonClick(view: View) {
        context.asActivity?.let {
            when (val item = item) {
                is Collection -> ShareIntentBuilder().buildForCollection(it, item).show()
                is Purchase -> ShareIntentBuilder().buildForPurchase(it, item).show()
                else -> {}
            }
        }
    }

    internal fun onWatchButtonClick(view: View) {
        watchPlaylist?.let { items ->
            onActionListener?.invoke(ActionType.StartWatching(items))
        }
    }

    /**
     * The direction is decided by current membership, and the toast texts are chosen to match. On
     * success, the value from ItemDetailsViewToggledMyList(onMyList) becomes the icon's selected
     * state; on failure the icon is left unchanged.
     */
    private fun Item.toggleWatchlist() {

        val toggleMessage: Int
        val failMessage: Int

        val onMyList = myListManager.isOnMyList(this)

        val completable = if (onMyList) {
            toggleMessage = R.string.general_my_list_removed_message_text
            failMessage = R.string.general_actions_my_list_remove_error
            myListManager.removeFromWatchlist(this, null, Screen.COLLECTION_DETAIL)
        }
        else {
            toggleMessage = R.string.general_my_list_added_message_text
            failMessage = R.string.general_actions_my_list_add_error
            myListManager.addToWatchlist(this, null, Screen.COLLECTION_DETAIL)
        }

        completable.toSingle(ItemDetailsViewToggledMyList(onMyList))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {
                ToastHelper.showToast(context, failMessage)
            },
            onSuccess = {
                ToastHelper.showToast(context, toggleMessage)
                myListButtonIcon?.isSelected = it
            })
            .addTo(disposables)
    }

    /**
     * Resets the button area before each load: no purchase offered, main layout and spinner
     * visible, watch and purchase groups hidden. Only Collection items start a load here; other
     * items hide My List, and their buttons are set by setupButtonsForProduct.
     */
    fun setUpDynamicButtons() {
        purchaseAvailable = false

        mainButtonLayout?.isVisible = true
        progressBar?.show(true)
        watchButtonGroup?.hide(false)
        purchaseButtonGroup?.hide(false)
        if (item is Collection) {
            setupButtonsForCollection()
        } else {
            // Hide myList button and reset the share button padding on phones
            myListButtonGroup?.visibility = View.GONE
            if (Device.Type.PHONE == Device.type) {
                shareButton?.setPadding(0)
            }
        }
    }

    /**
     * clear disposes every pending subscription but leaves the container usable, so later loads
     * can still add to it.
     */
    fun dispose() {
        disposables.clear()
    }

    /**
     * Fires the purchase button's own click listener, the one set in setupButtonsForProduct, so
     * the dialog goes through the same path as a tap.
     */
    fun triggerPurchaseDialog() {
        purchaseButton?.callOnClick()
    }
}
