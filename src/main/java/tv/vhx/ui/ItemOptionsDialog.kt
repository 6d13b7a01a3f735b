/*
 * Shows a bottom-style options dialog for a video, collection or purchase, listing that item as a
 * header row followed by one tappable row per requested option. showFor packs the item id, a type
 * code and the option identifiers into the fragment arguments and shows the dialog on the
 * activity's fragment manager. When the view is created, loadArgs reads those arguments back,
 * fetches the item on the io scheduler, turns it into an ItemOptionsAdapter and installs it on the
 * list on the main thread. The single Rx subscription is kept in a field and disposed in
 * onDestroy.
 */
package tv.vhx.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.Video
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.asActivity
import tv.vhx.extension.inflate
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.util.ui.theme.ThemeManager

class ItemOptionsDialog : DialogFragment() {
    /**
     * Set by showFor after construction and held only in memory, unlike the item id, type and
     * options, which live in the arguments bundle.
     */
    var onOptionSelectedCallback: ((Option<*>) -> Unit)? = null
    /**
     * The in-flight load started by loadArgs; kept so onDestroy can cancel it.
     */
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_item_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after the view exists because the success handler looks up the RecyclerView through
        // view.
        loadArgs()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Requested before the dialog's content is set, which is when window features must be
            // requested.
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels a pending load so its result is not delivered to a destroyed fragment.
        disposable?.dispose()
    }

    private fun loadArgs() {
        // With no arguments nothing is loaded and the list stays without an adapter.
        arguments?.also { bundle ->
            val itemID = bundle.getLong(ITEM_ID_ARG_KEY)
            val itemType = bundle.getInt(ITEM_TYPE_ARG_KEY)
            // The stored values are Option identifiers (100 to 103), not the R.id values held in
            // Option.id.
            val optionIDs = bundle.getIntArray(OPTIONS_ARG_KEY)
            // A missing array becomes an empty list; for example, identifiers [101, 102] become
            // [Download, Share].
            val options = optionIDs?.map { Option.fromIdentifier(it) }.orEmpty()

            // The type code written by showFor picks the source: 0 fetches a video, 1 a
            // collection, and any other code fetches a purchase by the same id.
            val itemAsync = when (itemType) {
                VIDEO_TYPE -> productApiClient.video(itemID).get()
                COLLECTION_TYPE -> productApiClient.collection(itemID).get()
                else -> VimeoOTTApiClient.PurchaseApiClient.getPurchase(itemID)
            }

            // flatMap turns the fetched item into the adapter that onSuccess installs; the fetch
            // runs on the io scheduler and the result arrives on the main thread.
            disposable = itemAsync.flatMap(ItemOptionsDialogAdapterLoader(itemID, options, this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = ItemOptionsDialogLoadErrorLogger(bundle),
                    onSuccess = {
                        view?.findViewById<RecyclerView>(R.id.dialog_item_options_list)?.adapter = it
                    }
                )
        }
    }

    /**
     * Row 0 is always the item header and rows 1..n are availableOptions in order, so option rows
     * read their option at position - 1.
     */
    class ItemOptionsAdapter(
        private val item: Item,
        private val isOnMyList: Boolean,
        private val downloadStatus: DownloadStatus,
        private val availableOptions: List<Option<*>>,
        internal val itemSelectedListener: ((Option<*>) -> Unit)?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View types are layout resource ids, so viewType is inflated directly; only the
            // header layout gets the divider background and a VHXListItemHolder.
            return if (viewType != HEADER) OptionViewHolder(parent.inflate(viewType)) else {
                parent.inflate(viewType).apply {
                    setBackgroundColor(ThemeManager.getAttributeColor(context, R.attr.optionsDialogDividerColor))

                    // Hides the header layout's own options control, so the dialog does not open
                    // another options menu.
                    findViewById<View>(R.id.collection_item_options)?.visibility = View.GONE
                }.let {
                    VHXListItemHolder(it, null, Screen.NONE)
                }
            }
        }

        // The item header takes the first row, followed by one row per option.
        override fun getItemCount(): Int {
            // An empty option list, such as none, shows no header either; three options give four
            // rows.
            return if (availableOptions.isEmpty()) 0 else availableOptions.size + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is VHXListItemHolder -> {
                    holder.bind(item, true)

                    // Hidden again after every bind, not only on creation, so recycled header rows
                    // keep the control hidden.
                    holder.itemView.findViewById<View>(R.id.collection_item_options)?.visibility = View.GONE
                }
                is OptionViewHolder -> {
                    val option = availableOptions[position - 1]
                    // Each option builds its menu entry from the adapter state it depends on: My
                    // List state, download status or the item itself.
                    val menuOption = when (option) {
                        is Option.MyList -> option.getMenuOption(isOnMyList)
                        is Option.Share -> option.getMenuOption()
                        is Option.Download -> option.getMenuOption(downloadStatus)
                        is Option.Remove -> option.getMenuOption(item)
                    }

                    // With three options itemCount is 4, so only the row at position 3 is treated
                    // as last and hides its separator.
                    holder.bind(menuOption, position == itemCount - 1)

                    // The listener gets the row view, a 1000 ms duration, the option, this adapter
                    // and the row position.
                    holder.itemView.setOnClickListener(
                        ItemOptionsDialogOptionClickListener(
                            holder.itemView,
                            TimeUnit.SECONDS.toMillis(1),
                            option,
                            this,
                            position
                        )
                    )
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                // Position 0 is the header and every later position is an option row.
                0 -> HEADER
                else -> OPTION
            }
        }

        companion object {
            private const val HEADER = R.layout.phone_collection_item_layout
            private const val OPTION = R.layout.dialog_item_options_button
        }
    }

    class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconImageView = itemView.findViewById<ImageView>(R.id.dialog_item_options_button_icon)
        private val labelTextView = itemView.findViewById<TextView>(R.id.dialog_item_options_button_label)
        private val separatorView = itemView.findViewById<View>(R.id.dialog_item_options_button_separator)

        /**
         * Each rebind resets the icon, label and separator, so recycled rows show none of the
         * previous option's state.
         */
        fun bind(menuOption: Option.MenuOption, isLastItem: Boolean) = with(itemView) {
            iconImageView?.setImageDrawable(
                ThemeManager.getTintedDrawable(
                    context,
                    menuOption.iconResourceId,
                    ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)
                )
            )
            labelTextView?.text = menuOption.title
            separatorView?.visibility = when {
                // INVISIBLE rather than GONE keeps the last row the same height as the others.
                isLastItem -> View.INVISIBLE
                else -> View.VISIBLE
            }

        }
    }

    /**
     * id is a menu resource id, while identifier is the integer stored in the arguments bundle and
     * read back by fromIdentifier; T is the state that getMenuOption needs.
     */
    sealed class Option<T>(val id: Int, val identifier: Int) {
        object MyList : Option<Boolean>(R.id.options_popup_my_list, 100) {
            override fun getMenuOption(value: Boolean): MenuOption {
                return when {
                    // true means the item is already on My List, so the entry offers removal;
                    // false offers adding.
                    value -> MenuOption(
                            iconResourceId = R.drawable.ic_watchlist_on_light,
                            title = VHXApplication.getString(R.string.general_actions_remove_from_my_list_button)
                    )
                    else -> MenuOption(
                            iconResourceId = R.drawable.ic_watchlist_off_light,
                            title = VHXApplication.getString(R.string.general_actions_add_to_my_list_button)
                    )
                }
            }
        }

        object Download : Option<DownloadStatus>(R.id.options_popup_download, 101) {
            override fun getMenuOption(value: DownloadStatus): MenuOption {
                return when (value) {
                    // Each group of statuses maps to one action: start a download, remove a
                    // finished one, wait for Wi-Fi, or stop one that is queued or running.
                    DownloadStatus.NONE, DownloadStatus.PAUSED, DownloadStatus.FAILED, DownloadStatus.STOPPED -> MenuOption(
                            iconResourceId = R.drawable.ic_sync_down,
                            title = VHXApplication.getString(R.string.general_actions_download_button)
                    )
                    DownloadStatus.COMPLETED -> MenuOption(
                            iconResourceId = R.drawable.ic_sync_remove,
                            title = VHXApplication.getString(R.string.general_remove_button)
                    )
                    DownloadStatus.WAITING_CONNECTION -> MenuOption(
                            iconResourceId = R.drawable.ic_sync_wifi,
                            title = VHXApplication.getString(R.string.library_offline_waiting_wifi_button)
                    )
                    DownloadStatus.QUEUED, DownloadStatus.STARTING, DownloadStatus.IN_PROGRESS -> MenuOption(
                            iconResourceId = R.drawable.ic_sync_stop,
                            title = VHXApplication.getString(R.string.library_offline_stop_download_button)
                    )
                }
            }
        }

        object Share : Option<Any>(R.id.options_popup_share, 102) {
            fun getMenuOption(): MenuOption {
                // Share's entry never changes, so the object passes itself as the unused value.
                return getMenuOption(this)
            }

            override fun getMenuOption(value: Any): MenuOption {
                return MenuOption(
                        iconResourceId = R.drawable.ic_share_small_light,
                        title = VHXApplication.getString(R.string.general_actions_share_button)
                )
            }
        }

        object Remove : Option<Item>(R.id.options_popup_delete, 103) {
            override fun getMenuOption(value: Item): MenuOption {
                return MenuOption(
                        iconResourceId = R.drawable.ic_close,
                        title = VHXApplication.getString(R.string.general_remove_button)
                )
            }
        }

        abstract fun getMenuOption(value: T): MenuOption

        companion object {
            /**
             * Any identifier other than 100, 101 or 102 maps to Remove, including unknown values.
             */
            fun fromIdentifier(identifier: Int): Option<*> = when (identifier) {
                MyList.identifier -> MyList
                Download.identifier -> Download
                Share.identifier -> Share
                else -> Remove
            }
        }

        data class MenuOption(val iconResourceId: Int, val title: String)
    }

    companion object {
        /**
         * Preset option lists, each built on first access by the initializer passed to lazy.
         */
        val onlyDownload: List<Option.Download> by lazy(ItemOptionsDialogOnlyDownloadOptions)
        val onlyRemove: List<Option.Remove> by lazy(ItemOptionsDialogOnlyRemoveOptions)
        val onlyShare: List<Option.Share> by lazy(ItemOptionsDialogOnlyShareOptions)
        val noDownload: List<Option<out Any>> by lazy(ItemOptionsDialogNoDownloadOptions)
        val noWatchList: List<Option<out Any>> by lazy(ItemOptionsDialogNoWatchListOptions)
        val all: List<Option<out Any>> by lazy(ItemOptionsDialogAllOptions)
        /**
         * Passing this empty list gives an adapter with zero rows.
         */
        val none = listOf<Option<*>>()


        private const val ITEM_OPTIONS_DIALOG_KEY = "ItemOptionsDialog"
        /**
         * The keys come out as "ItemOptionsDialog.Item.Id", "ItemOptionsDialog.Item.Type" and
         * "ItemOptionsDialog.Options".
         */
        private const val ITEM_ID_ARG_KEY = "$ITEM_OPTIONS_DIALOG_KEY.Item.Id"
        private const val ITEM_TYPE_ARG_KEY = "$ITEM_OPTIONS_DIALOG_KEY.Item.Type"
        private const val OPTIONS_ARG_KEY = "$ITEM_OPTIONS_DIALOG_KEY.Options"
        private const val VIDEO_TYPE = 0
        private const val COLLECTION_TYPE = 1
        private const val PURCHASE_TYPE = 2

        fun showFor(context: Context, item: Item, withOptions: List<Option<*>>, onOptionSelectedCallback: (Option<*>) -> Unit) =
                ItemOptionsDialog().apply {
                    arguments = Bundle().also { bundle ->
                        bundle.putLong(ITEM_ID_ARG_KEY, item.id)
                        // Video maps to 0 and Collection to 1; any other Item maps to 2, which
                        // loadArgs handles as a purchase.
                        bundle.putInt(ITEM_TYPE_ARG_KEY, when (item) {
                            is Video -> VIDEO_TYPE
                            is Collection -> COLLECTION_TYPE
                            else -> PURCHASE_TYPE
                        })
                        bundle.putIntArray(OPTIONS_ARG_KEY, withOptions.map { it.identifier }.toIntArray())
                    }

                    // Only the callback is stored as a field; everything else travels in the
                    // bundle.
                    this.onOptionSelectedCallback = onOptionSelectedCallback

                    (context?.asActivity as? AppCompatActivity)?.supportFragmentManager?.also {
                        // Shown only if the context resolves to an AppCompatActivity; otherwise a
                        // NullPointerException is logged and the dialog is returned without being
                        // shown.
                        show(it, ITEM_OPTIONS_DIALOG_KEY)
                    } ?: AnalyticsClient.logException(NullPointerException())
                }
    }
}
