/*
 * Shows a themed dialog that lists VK profiles under a live search box and reports the chosen
 * profile's id and avatar URL through a callback before it dismisses itself. The list comes from
 * loadFriendsObservable, which subclasses override. By default that list is the account owner
 * followed by the friends. Each text change reloads that source, filters it by the query, stores
 * the result in a ViewModel and passes it to an adapter that is created once and afterwards only
 * receives new data. The right-hand icon of the search field starts speech input when the field is
 * empty and clears the text otherwise.
 */
package io.landaria.player.vk.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.landaria.player.R
import io.landaria.player.Dialogs.AbsThemedDialog
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.io
import io.landaria.player.Utils.setTextOrHide
import io.landaria.player.Views.ClickDrawEditText
import io.landaria.player.Views.DividerItemDecoration
import io.landaria.player.vk.api.filterProfiles
import io.landaria.player.vk.api.model.Profile
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.fragments.getFriendsVkObservable

open class FriendsChooserVkDialog : AbsThemedDialog(), ClickDrawEditText.DrawableClickListener {

    /**
     * Keeps the last shown list so a recreated view can show it without reloading. Null means
     * nothing has loaded yet, so onViewCreated starts a search instead.
     */
    class FriendsListViewModel : ViewModel() {
        var profiles: List<Profile>? = null
    }

    /**
     * Holds the subscription of the latest search. It is disposed before each new search so that
     * an older result cannot replace the list after a newer one arrives.
     */
    private var searchDisposable: Disposable? = null

    private lateinit var recyclerView: RecyclerView
    private var adapter: FriendsAdapter? = null
    private lateinit var editSearch: ClickDrawEditText

    protected open val titleRes = R.string.my_friends
    protected open val hintRes = R.string.search_friend

    /**
     * Example: friends [A, B] become [owner, A, B]. The owner entry is built from the stored
     * account's avatar, id and display name, with the my_page string as its second argument.
     */
    protected open fun loadFriendsObservable(): Observable<List<Profile>> =
            getFriendsVkObservable().map { repostableProfiles ->
                val account = VkAccount.load()
                val ownerAvatarUrl = account.avatarUrl
                val ownerId = account.userId
                val ownetName = account.displayName
                val imageSize = getString(R.string.my_page)
                listOf(Profile(ownerAvatarUrl, imageSize, id = ownerId, name = ownetName)) + repostableProfiles
            }

    private var resultListener: ((Long, String?) -> Unit)? = null

    protected val onClickItemListener: (Long, String?) -> Unit

    /**
     * Set in init so that createAdapter overrides get a listener that already exists. If no
     * resultListener is set, the click only runs dismiss().
     */
    init {
        this.onClickItemListener = { id, imageUrl ->
            resultListener?.invoke(id, imageUrl)
            dismiss()
        }
    }

    /**
     * Every call reloads the whole source instead of filtering the cached list. A blank or
     * whitespace-only query skips the filter, so the full list is shown.
     */
    private fun searchFriends() {
        var ownerObservable: Observable<List<Profile>> = loadFriendsObservable()
        val query = editSearch.text!!.toString()
        if (query.isNotBlank()) {
            ownerObservable = ownerObservable.filterProfiles(query)
        }
        ownerObservable = ownerObservable.io()
        searchDisposable?.dispose()
        // The subscription is bound to ON_DESTROY. An error is only logged, so the previous list
        // stays on screen.
        searchDisposable = ownerObservable
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ profiles ->

                    ViewModelProviders.of(this).get(FriendsListViewModel::class.java).profiles = profiles

                    showProfiles(profiles)
                }, { error ->
                    AppLogger.info("Error during search of friends")
                })


    }

    override fun getFixedHeight() = resources.getDimensionPixelSize(R.dimen.dialog_height_fixed)
    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_width_fixed)

    override val layoutId: Int
        get() = R.layout.dialog_options_vk

    /**
     * The right icon mirrors the branches in onDrawableClick: a voice icon while the field is
     * empty and a clear icon once it has text.
     */
    private fun updateSearchDrawables() {
        val searchDrawable = ResourceUtils.resolveAttributeResourceId(R.attr.search_icon, activity!!)
        val searchControlDrawable =
                if (editSearch.text!!.toString().isEmpty())
                    ResourceUtils.resolveAttributeResourceId(R.attr.voice_icon, activity!!)
                else
                    ResourceUtils.resolveAttributeResourceId(R.attr.clear_icon, activity!!)

        editSearch.setCompoundDrawablesWithIntrinsicBounds(searchDrawable, 0, searchControlDrawable, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textViewTitle = view.findViewById<TextView>(R.id.textTitle)
        textViewTitle.text = getText(titleRes)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val bg = ResourceUtils.getDrawableCompat(R.attr.alert_divider, context!!)
        if (bg != null) {
            recyclerView.addItemDecoration(DividerItemDecoration(bg))
        }

        editSearch = view.findViewById(R.id.editSearch)
        editSearch.hint = getString(hintRes)
        editSearch.setDrawableClickListener(this)

        // Every keystroke starts a new search through onTextChanged. The icons are refreshed
        // afterwards, once the edit has been applied.
        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchFriends()
            }

            override fun afterTextChanged(s: Editable?) {
                updateSearchDrawables()
            }
        })

        updateSearchDrawables()

        // Uses the cached list if there is one; otherwise it loads from the source.
        val cachedData = ViewModelProviders.of(this).get(FriendsListViewModel::class.java).profiles

        if (cachedData != null) {
            showProfiles(cachedData)
        } else {
            searchFriends()
        }
    }

    /**
     * The first call builds the adapter with stable ids, which come from Profile.id through
     * getItemId. Later calls only swap the data, and the data setter redraws the whole list.
     */
    private fun showProfiles(profiles: List<Profile>) {
        if (adapter == null) {
            adapter = createAdapter(profiles).apply {
                setHasStableIds(true)
            }
            recyclerView.adapter = adapter!!
        } else {
            adapter!!.data = profiles
        }
    }

    /**
     * Subclasses override this to supply their own adapter type. They receive onClickItemListener,
     * which is already set in init.
     */
    protected open fun createAdapter(data: List<Profile>) = FriendsAdapter(context!!, data, onClickItemListener)

    /**
     * Only the first recognition match is used. setText fires the TextWatcher, so the search runs
     * and the icons update without any further call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RECOGNIZER_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.isNotEmpty()) {
                editSearch.setText(matches[0])
            }
        }
    }

    /**
     * Only the right-hand drawable reacts. If no activity can handle the speech intent, the
     * exception is caught and a toast is shown instead.
     */
    override fun onDrawableClick(target: ClickDrawEditText.DrawableClickListener.DrawablePosition?) {
        if (target == ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
            if (TextUtils.isEmpty(editSearch.text)) {
                try {
                    val intent = StoreIntents.createSpeechIntent("Say something")
                    startActivityForResult(intent, RECOGNIZER_CODE)
                } catch (activityNotFoundException: Exception) {
                    ToastHelper.showResource(R.string.speech_not_supported)
                }

            } else {
                editSearch.text!!.clear()
            }
        }
    }

    fun setResultListener(resultListener: (Long, String?) -> Unit) {
        this.resultListener = resultListener
    }

    /**
     * clearImageCache empties Fresco's whole bitmap memory cache, not only the avatars shown here.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchDisposable?.dispose()
        adapter?.clearImageCache()
    }

    open class FriendsAdapter(private val context: Context,
                              data: List<Profile>,
                              val onClickItemListener: (Long, String?) -> Unit)
        : RecyclerView.Adapter<FriendsAdapter.ProfileViewHolder>() {

        /**
         * Assigning a new list calls notifyDataSetChanged, so every row is rebound.
         */
        var data: List<Profile> = data
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        private val inflater = LayoutInflater.from(context)

        class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val titleView = itemView.findViewById<TextView>(R.id.textTitle)
            val subtitleView = itemView.findViewById<TextView>(R.id.textSubTitle)
            val iconView = itemView.findViewById<SimpleDraweeView>(R.id.icon)
        }

        /**
         * A theme attribute that is resolved to the placeholder drawable when each row is created;
         * subclasses override it.
         */
        protected open val itemLayoutRes = R.attr.friend_placeholder

        override fun getItemCount(): Int = data.size

        override fun getItemId(i: Int) = data[i].id

        override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
            val profile = data[position]
            holder.titleView.setTextOrHide(profile.name)
            holder.subtitleView.setTextOrHide(profile.description)
            CoverUtils.loadSquareImage(profile.avatarUrl, holder.iconView, imageSize, null, null)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
            val itemView = inflater.inflate(R.layout.friends_chooser_item, parent, false)
            val holder: ProfileViewHolder = ProfileViewHolder(itemView).apply {
                iconView.hierarchy.setPlaceholderImage(ResourceUtils.resolveAttributeResourceId(itemLayoutRes, context), ScalingUtils.ScaleType.FIT_CENTER)
                iconView.aspectRatio = 1f
                // adapterPosition is -1 while the holder has no valid position. Checking for it
                // keeps data[position] from being read with that index.
                itemView.setOnClickListener {
                    val position = adapterPosition
                    if (position != -1) {
                        onClickItemListener(data[position].id, data[position].avatarUrl)
                    }
                }
            }
            return holder
        }

        /**
         * Avatars are loaded as 40 dp squares, converted to pixels on first use.
         */
        private val imageSize by lazy {
            ResourceUtils.dpToPxInt(40)
        }

        /**
         * Очищаем кэш всех картинок
         */
        fun clearImageCache() {
            val imagePipeline = Fresco.getImagePipeline()
            // The predicate accepts every key, so all cached bitmaps are removed.
            imagePipeline.bitmapMemoryCache.removeAll { true }
        }
    }

    companion object {
        private const val RECOGNIZER_CODE = 174
    }
}
