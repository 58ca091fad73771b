/*
 * Shows local artists in a grid where each cell fans out album covers across five overlapping
 * image slots. createDataObservable builds a lazily queried CursorList filtered by the current
 * LocalState, bindData wraps it in an ArtistAdapter, and clicking a cell opens TracksLocalFragment
 * narrowed to that artist. The adapter fetches each artist's cover URL list asynchronously and
 * caches it in a map keyed by getDateAdded(). bindCovers then lays the covers out using the square
 * size computed in createViewHolder. Pending fetches share coverDisposables, which onDestroyView
 * clears, and removing a single row evicts its cached covers in onNeedToRefresh.
 */
package io.landaria.player.Fragments.local

import io.landaria.player.Utils.getArtistOrDefault
import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScaleTypeDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.landaria.player.R
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.Adapters.LocalListAdapter
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.LocalArtist
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.putArgs
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.plugin.DataSource

class ArtistFragment : AbsAlbumArtistFragment<ArtistFragment.ArtistAdapter, LocalArtist>() {

    /**
     * Item layout resolved from the theme in onViewCreated; 0 means the theme supplies none, and
     * the grid is then not set up.
     */
    private var layoutRes = 0

    /**
     * Column count read from resources; it stays 0 when layoutRes is 0.
     */
    private var columnCount = 0
    /**
     * Cell width in pixels returned by setupGridView. It is passed into every ArtistAdapter and is
     * the base for the cover size computed in createViewHolder.
     */
    private var itemWidth = 0

    /**
     * Drawn as the background behind every cover slot after the first, once its image has loaded
     * or failed. When it is null, no background is set.
     */
    private var coverBackground: Drawable? = null

    /**
     * Holds every pending cover-list subscription started in bindViewHolder, so that all of them
     * can be cancelled together when the view is destroyed.
     */
    private val coverDisposables = CompositeDisposable()

    /**
     * fromCallable defers building the CursorList until subscription. The list gets one lambda
     * that runs the artist query with the current LocalState filter and another that turns a
     * cursor row into a LocalArtist.
     */
    override fun createDataObservable(): Observable<CursorList<LocalArtist>> {
        return Observable.fromCallable {
            CursorList<LocalArtist>({
                LocalArtist.queryArtistRows((state as LocalState).filter, 0)
            }, { cursor ->
                LocalArtist.readArtist(cursor, 5)
            })
        }
    }

    /**
     * Each bind creates a new, empty cover map, so cover lists cached for the previous data are
     * not reused. The action controller is cast to the single-action local type that ArtistAdapter
     * requires.
     */
    override fun bindData(data_items: CursorList<LocalArtist>) {
        adapter = ArtistAdapter(activity!!, data_items, createActionController(data_items) as SingleActionLocalController<LocalArtist>, HashMap(), layoutRes, itemWidth)
    }

    /**
     * Handles only the case where exactly one row is removed. The item is looked up before super
     * refreshes, while the adapter still holds the list the position refers to, and its cached
     * cover list is dropped so the key is not left holding stale covers.
     */
    override fun onNeedToRefresh(fromStart: Boolean, removed: Boolean, itemId: Int?, positions: ArrayList<Int>?) {
        if (removed && positions != null && positions.size == 1 && adapter != null) {
            adapter!!.getItemAt(positions[0]).let { item ->
                adapter!!.covers.remove(item.getDateAdded())
            }
        }
        super.onNeedToRefresh(fromStart, removed, itemId, positions)
    }

    /**
     * layoutRes is resolved before super.onViewCreated runs. The grid columns and cell width are
     * set up only afterwards, and only when the theme supplies an item layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        coverBackground = ResourceUtils.resolveDrawable(2130772614, context!!)
        layoutRes = ResourceUtils.resolveAttributeResourceId(R.attr.item_list_albums, activity!!)
        super.onViewCreated(view, savedInstanceState)

        if (layoutRes != 0) {
            columnCount = context!!.resources.getInteger(R.integer.albums_column_count)
            itemWidth = setupGridView(columnCount, 0, 0)
        }
        mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
    }

    /**
     * Clearing first cancels cover fetches still in flight, so their callbacks cannot write into
     * holders after the view is gone.
     */
    override fun onDestroyView() {
        coverDisposables.clear()
        super.onDestroyView()
    }

    /**
     * Opens the track list for the tapped artist by narrowing the current LocalState to ARTIST
     * with the item's title. The scroll position data is put into the new fragment's arguments
     * before it is switched in.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
        val artistName = adapter!!.getItemAt(i).title
        TracksLocalFragment()
                .setState((state as LocalState).withState(DataSource.ItemType.ARTIST, artistName))
                .also {
                    it.putArgs {
                        transferScrollPositionData(this)
                    }
                }.let {
                    switchContent(it, true)
                }
    }

    override val listType: Int
        get() = DataSource.ItemType.ARTISTS

    /**
     * Binds the five overlapping cover slots and the text views of one grid cell. clickTarget is
     * nullable because the inflated layout may not contain a touchTarget view.
     */
    class CoverHolder(root: View): AbsListViewAdapter.ItemHolder(root) {
        val imageIcon: SimpleDraweeView = root.findViewById(R.id.imageIcon)
        val imageIcon1: SimpleDraweeView = root.findViewById(R.id.imageIcon1)
        val imageIcon2: SimpleDraweeView = root.findViewById(R.id.imageIcon2)
        val imageIcon3: SimpleDraweeView = root.findViewById(R.id.imageIcon3)
        val imageIcon4: SimpleDraweeView = root.findViewById(R.id.imageIcon4)
        val textTitle: TextView = root.findViewById(R.id.textTitle)
        val textSubTitle: TextView = root.findViewById(R.id.textSubTitle)
        val imageDots: ImageView = root.findViewById(R.id.imageDots)
        val clickTarget: View? = root.findViewById(R.id.touchTarget)
    }

    /**
     * The icon is set once at construction from resId and is not changed later by this code.
     */
    class HeaderHolder(root: View, resId: Int) : AbsListViewAdapter.ItemHolder(root) {
        val textTitle: TextView = root.findViewById(R.id.textTitle)
        val textCount: TextView = root.findViewById(R.id.textCount)
        val imageIcon: ImageView = root.findViewById(R.id.imageIcon)
        val imageDots: ImageView = root.findViewById(R.id.imageDots)

        init {
            imageIcon.setImageResource(resId)
        }
    }

    /**
     * Grid adapter whose covers map, keyed by each artist's getDateAdded(), caches fetched cover
     * URL lists across binds. layoutId and itemWidth fix the inflated cell and its width.
     */
    inner class ArtistAdapter(context: Context, list: List<LocalArtist>,
                             controller: SingleActionLocalController<LocalArtist>?,
                             mapCovers: MutableMap<Long, List<String>>,
                             private val layoutId: Int, private val itemWidth: Int)
        : LocalListAdapter<LocalArtist, CoverHolder>(context, list, controller, null, mapCovers) {

        private var selectorDrawable: Drawable? = null
        private var topCornerRadius = 0f
        private var bottomCornerRadius = 0f
        /**
         * Square side of one cover slot in pixels. createViewHolder writes it and bindViewHolder
         * passes it to bindCovers, so a holder must be created before any row is bound.
         */
        private var coverSize = 0
        /**
         * A value of 0 means the theme has no artist placeholder, so the empty and failed cover
         * paths clear the placeholder instead of setting one.
         */
        val placeholderRes = ResourceUtils.resolveAttributeResourceId(R.attr.ic_placeholder_artist_2, context)

        init {
            topCornerRadius = ResourceUtils.resolveDimenPixelSize(R.attr.album_header_cover_radius, context).toFloat()
            bottomCornerRadius = ResourceUtils.resolveDimenPixelSize(R.attr.album_header_cover_bottom_radius, context).toFloat()
        }

        override fun getSelectorDrawable(): Drawable? {
            return selectorDrawable
        }

        /**
         * All five slots are first hidden and their rounding cleared, so only the slots bindCovers
         * fills become visible. The row position is stored as a view tag, which later async
         * callbacks compare against to detect recycling.
         */
        override fun bindViewHolder(position: Int, holder: CoverHolder) {
            bindItemView(holder.itemView, position, holder.imageDots)
            val item = getItemAt(position)
            val holderImages = arrayOf<SimpleDraweeView>(holder.imageIcon, holder.imageIcon1, holder.imageIcon2, holder.imageIcon3, holder.imageIcon4)
            resetImages(holderImages)
            holder.textTitle.text = getArtistOrDefault(item.name)
            // An artist's iconRes holds its track count (LocalArtist.readArtist).
            holder.textSubTitle.text = "${this@ArtistFragment.resources.getString(R.string.albums)}: ${item.getAlbumCount()}    ${this@ArtistFragment.resources.getString(R.string.tracks)}: ${item.iconRes}"
            holder.itemView.setTag(R.id.keyImagePosition, position)
            // On a cache miss the URL list is fetched off the main thread and observed on it. On a
            // hit the covers are drawn at once, without a new subscription.
            if (covers[item.getDateAdded()] == null) {
                coverDisposables.add(item.getCoverUrls().subscribeOnAndObserveMain().subscribe {
                    // The view may have been recycled for another row while the cover list loaded,
                    // so the result is always cached but drawn only if the tag still holds this position.
                    covers[item.getDateAdded()] = it
                    if (holder.itemView.getTag(R.id.keyImagePosition) == position) {
                        bindCovers(it, holder, holderImages, coverSize)
                    }
                })
            } else {
                bindCovers(covers[item.getDateAdded()]!!, holder, holderImages, coverSize)
            }
            // The position stored here is what the click listener attached in createViewHolder
            // reads back.
            if (holder.clickTarget != null) {
                holder.clickTarget.tag = position
            }
        }

        // Marks the view that sits directly inside the GridView as activated.
        override fun setActivatedItem(view: View) {
            // Walks up the parents until it reaches the view whose parent is the GridView. If no
            // ancestor is a GridView, current ends as null and nothing is activated.
            var current: View? = view
            while (current != null && current.parent !is GridView) {
                val parent = current.parent
                current = if (parent is ViewGroup) parent else null
            }
            current?.isActivated = true
        }

        /**
         * Returns the cell's right padding, or, when that padding is 0, the right margin of the
         * last cover slot. createViewHolder uses it as the inset on each side of the cell.
         */
        fun rightMarginOf(holder: CoverHolder): Int =
                if (holder.itemView.paddingRight == 0)
                    (holder.imageIcon4.layoutParams as RelativeLayout.LayoutParams).rightMargin
                else
                    holder.itemView.paddingRight

        /**
         * Each URL fills the slot with the same index, and each slot is shifted half a cover width
         * further right. With itemWidth 330 and a margin of 15, width is 100, so slot 0 gets left
         * 15 and right 215, and slot 2 gets left 115.
         */
        fun bindCovers(coversList: List<String>, holder: CoverHolder,
                       holderImages: Array<SimpleDraweeView>, width: Int) {
            coversList.forEachIndexed { index, coverUrl ->
                val image = holderImages[index]
                val layoutParams = image.layoutParams as RelativeLayout.LayoutParams
                // Passing 0 clears any ALIGN_RIGHT rule the layout set, so the slot's position
                // comes only from the margins set below.
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 0)
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

                val padding = (holder.imageIcon4.layoutParams as RelativeLayout.LayoutParams).rightMargin

                layoutParams.leftMargin = padding + index * (width / 2)
                // The last cover of a list shorter than five stretches to the cell's right inset.
                // With the numbers above, three covers give slot 2 a width of 330 − 115 − 15 =
                // 200.
                if (index == coversList.size - 1 && coversList.size < 5) {

                    layoutParams.rightMargin = (holder.imageIcon4.layoutParams as RelativeLayout.LayoutParams).rightMargin
                    image.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    // The "#empty_track" entry stands for a slot with no image. It is shown at
                    // full alpha with the theme placeholder, its URI is cleared, and any
                    // background is removed except on slot 0.
                    if (coverUrl == "#empty_track") {
                        image.visibility = View.VISIBLE
                        image.alpha = 1.0f
                        if (placeholderRes == 0) {
                            image.hierarchy.setPlaceholderImage(null)
                        } else {
                            image.hierarchy.setPlaceholderImage(placeholderRes, ScalingUtils.ScaleType.FIT_CENTER)
                        }
                        image.setImageURI(null as String?)
                        if (index != 0) {
                            image.hierarchy.setBackgroundImage(null)
                        }
                    } else {
                        // Decoding size scales with how few covers there are. Three covers give (4
                        // − 3) × 0.5 + 1 = 1.5, so a width of 100 requests a 150-pixel square; one
                        // cover gives 2.5, or 250.
                        val offset = (4 - coversList.size) * .5 + 1
                        image.hierarchy.setPlaceholderImage(null)
                        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(coverUrl))
                                .setResizeOptions(ResizeOptions.forSquareSize((offset * width).toInt()))
                                .build()
                        image.visibility = View.VISIBLE
                        // The slot stays invisible in effect until the listener below sets alpha
                        // to 1 on success or failure.
                        image.alpha = 0.0f
                        // Captures the position this load is for. Callbacks only touch the view if
                        // the tag still matches, because the holder may have been rebound to
                        // another row by then.
                        val boundPosition = holder.itemView.getTag(R.id.keyImagePosition) as Int
                        image.controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(imageRequest)
                                .setOldController(image.controller)
                                .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                                    override fun onFailure(id: String, throwable: Throwable?) {
                                        super.onFailure(id, throwable)
                                        if (holder.itemView.getTag(R.id.keyImagePosition) as Int == boundPosition) {
                                            image.alpha = 1.0f
                                            if (placeholderRes == 0) {
                                                image.hierarchy.setPlaceholderImage(null)
                                            } else {
                                                image.hierarchy.setPlaceholderImage(placeholderRes, ScalingUtils.ScaleType.FIT_CENTER)
                                            }
                                            if (coverBackground != null && index != 0) {
                                                image.hierarchy.setBackgroundImage(ScaleTypeDrawable(coverBackground!!, ScalingUtils.ScaleType.FIT_START))
                                            }
                                        }
                                    }

                                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                                        if (holder.itemView.getTag(R.id.keyImagePosition) as Int == boundPosition) {
                                            image.alpha = 1.0f
                                            if (coverBackground != null && index != 0) {
                                                image.hierarchy.setBackgroundImage(ScaleTypeDrawable(coverBackground!!, ScalingUtils.ScaleType.FIT_START))
                                            }
                                        }
                                    }
                                }).build()
                    }
                } else {
                    // Slots 0 to 3 get a fixed width, and their right margin fills the rest of the
                    // cell. With the numbers above, slot 1 gets right 15 + 3 × 50 = 165, and 15 +
                    // 50 + 100 + 165 = 330. Slot 4 keeps MATCH_PARENT, and its own margins bound
                    // it.
                    if (index != 4) {
                        layoutParams.width = width
                        layoutParams.rightMargin = padding + (4 - index) * (width / 2)
                    }
                    if (coverUrl == "#empty_track") {
                        image.visibility = View.VISIBLE
                        image.alpha = 1.0f
                        if (placeholderRes == 0) {
                            image.hierarchy.setPlaceholderImage(null)
                        } else {
                            image.hierarchy.setPlaceholderImage(placeholderRes, ScalingUtils.ScaleType.FIT_CENTER)
                        }
                        image.setImageURI(null as String?)
                        if (index != 0) {
                            image.hierarchy.setBackgroundImage(null)
                        }
                    } else {
                        image.hierarchy.setPlaceholderImage(null)
                        // Slots that do not stretch are decoded at exactly the cover size.
                        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(coverUrl))
                                .setResizeOptions(ResizeOptions.forSquareSize(width))
                                .build()
                        image.visibility = View.VISIBLE
                        image.alpha = 0.0f
                        val boundPosition = holder.itemView.getTag(R.id.keyImagePosition) as Int
                        image.controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(imageRequest)
                                .setOldController(image.controller)
                                .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                                        if (holder.itemView.getTag(R.id.keyImagePosition) as Int == boundPosition) {
                                            image.alpha = 1.0f
                                            if (coverBackground != null && index != 0) {
                                                image.hierarchy.setBackgroundImage(ScaleTypeDrawable(coverBackground!!, ScalingUtils.ScaleType.FIT_START))
                                            }
                                        }
                                    }

                                    // On failure the slot still becomes visible, showing the
                                    // placeholder and, after slot 0, the background, as long as
                                    // the holder has not been rebound.
                                    override fun onFailure(id: String, throwable: Throwable?) {
                                        if (holder.itemView.getTag(R.id.keyImagePosition) as Int == boundPosition) {
                                            image.alpha = 1.0f
                                            if (placeholderRes == 0) {
                                                image.hierarchy.setPlaceholderImage(null)
                                            } else {
                                                image.hierarchy.setPlaceholderImage(placeholderRes, ScalingUtils.ScaleType.FIT_CENTER)
                                            }
                                            if (coverBackground != null && index != 0) {
                                                image.hierarchy.setBackgroundImage(ScaleTypeDrawable(coverBackground!!, ScalingUtils.ScaleType.FIT_START))
                                            }
                                        }
                                    }
                                }).build()
                    }
                }
                image.requestLayout()
            }
            // Arguments run top-left, top-right, bottom-right, bottom-left. A single cover is
            // rounded on all four corners. Otherwise the first slot is rounded on its left corners
            // and the last filled slot on its right corners, while the slots between keep the
            // square corners set by resetImages.
            val roundingParams = RoundingParams()
            if (coversList.size <= 1) {
                roundingParams.setCornersRadii(topCornerRadius,
                        topCornerRadius,
                        bottomCornerRadius,
                        bottomCornerRadius)
            } else {
                roundingParams.setCornersRadii(topCornerRadius,
                        0f,
                        0f,
                        bottomCornerRadius)
                RoundingParams().apply {
                    setCornersRadii(0f,
                            topCornerRadius,
                            bottomCornerRadius,
                            0f)
                }.let {
                    holderImages[coversList.size - 1].hierarchy.roundingParams = it
                }
            }
            holderImages[0].hierarchy.roundingParams = roundingParams
        }

        /**
         * All five slots share one zero-radius RoundingParams object. Hiding them means slots left
         * unfilled by a shorter cover list stay invisible.
         */
        fun resetImages(images: Array<SimpleDraweeView>) {

            val roundingParams = RoundingParams.fromCornersRadius(0f)

            for (simpleDraweeView in images) {
                simpleDraweeView.visibility = View.INVISIBLE
                simpleDraweeView.hierarchy.roundingParams = roundingParams
            }
        }

        /**
         * Sets the cell to itemWidth and makes all five slots squares one third of the width left
         * after the insets on both sides. For example, (330 − 15 × 2) / 3 = 100. Each slot's right
         * margin starts as half that width, and the same result is stored in coverSize for
         * bindCovers.
         */
        override fun createViewHolder(viewType: Int, parent: ViewGroup): CoverHolder {
            val view = inflateView(layoutId, parent)
            val holder = CoverHolder(view)
            view.layoutParams?.let {
                it.width = itemWidth
            }
            val drawableParamsAlbum = holder.imageIcon.layoutParams as MarginLayoutParams
            val drawableParamsAlbum1 = holder.imageIcon1.layoutParams as MarginLayoutParams
            val drawableParamsAlbum2 = holder.imageIcon2.layoutParams as MarginLayoutParams
            val drawableParamsAlbum3 = holder.imageIcon3.layoutParams as MarginLayoutParams
            val drawableParamsAlbum4 = holder.imageIcon4.layoutParams as MarginLayoutParams
            val width = (itemWidth - rightMarginOf(holder) * 2) / 3
            coverSize = width
            drawableParamsAlbum.width = width
            drawableParamsAlbum.height = width
            drawableParamsAlbum.rightMargin = width / 2
            drawableParamsAlbum.leftMargin = (holder.imageIcon4.layoutParams as RelativeLayout.LayoutParams).rightMargin
            drawableParamsAlbum1.width = width
            drawableParamsAlbum1.height = width
            drawableParamsAlbum1.leftMargin = (holder.imageIcon4.layoutParams as RelativeLayout.LayoutParams).rightMargin
            drawableParamsAlbum1.rightMargin = width / 2
            drawableParamsAlbum2.width = width
            drawableParamsAlbum2.height = width
            drawableParamsAlbum2.leftMargin = (holder.imageIcon4.layoutParams as RelativeLayout.LayoutParams).rightMargin
            drawableParamsAlbum2.rightMargin = width / 2
            drawableParamsAlbum3.width = width
            drawableParamsAlbum3.height = width
            drawableParamsAlbum3.leftMargin = (holder.imageIcon4.layoutParams as RelativeLayout.LayoutParams).rightMargin
            drawableParamsAlbum3.rightMargin = width / 2
            drawableParamsAlbum4.width = width
            drawableParamsAlbum4.height = width
            drawableParamsAlbum4.leftMargin = (holder.imageIcon4.layoutParams as RelativeLayout.LayoutParams).rightMargin
            holder.imageIcon.hierarchy.fadeDuration = 150
            holder.imageIcon1.hierarchy.fadeDuration = 150
            holder.imageIcon2.hierarchy.fadeDuration = 150
            holder.imageIcon3.hierarchy.fadeDuration = 150
            holder.imageIcon4.hierarchy.fadeDuration = 150
            // The listener reads the position stored in the tag at bind time, so one listener per
            // holder serves whichever row it currently shows.
            if (holder.clickTarget != null) {
                holder.clickTarget.setOnClickListener { v ->
                    actionController!!
                            .handleMenuItem(R.id.menu_artist, holder.clickTarget.tag as Int)
                }
            }
            return holder
        }

        /**
         * Uses the same getDateAdded() key as the covers map.
         */
        override fun getCoverId(position: Int): Long? = getItemAt(position).getDateAdded()
    }
}
