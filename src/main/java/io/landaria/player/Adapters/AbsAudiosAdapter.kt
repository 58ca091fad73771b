/*
 * Binds audio rows in a list. It sets each row's current and selected look, fills three text
 * fields from configurable field codes, and loads a cover image asynchronously. bindAudio is the
 * main entry: it snapshots the theme text colors once, then picks the overlay icon and background
 * from the current and selected flags, sets the placeholder, and starts a cover load. That load
 * only lands if the position tag written by setItemPosition still matches. The field codes live in
 * the companion, so every adapter instance shares them.
 */
package io.landaria.player.Adapters

import io.landaria.player.Utils.getAlbumOrDefault
import io.landaria.player.Utils.getTitleOrDefault
import io.landaria.player.Utils.getArtistOrDefault
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.drawable.ScaleTypeDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.Postprocessor
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.ThreadedObservable
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.ResourceUtils

/**
 * Theme attributes are resolved once, from the constructor's context, into vals. A theme change
 * after construction therefore needs a new adapter.
 */
abstract class AbsAudiosAdapter<VIEWHOLDER : AbsAudiosAdapter.ViewHolder>(context: Context,
                                                                          controller: ContextMenuController?,
                                                                          view: AbsListView?,
                                                                          dragAndDrop: Boolean = false) :
        AbsListViewAdapter<VIEWHOLDER>(context, controller, view, dragAndDrop) {
    private val selectedIconResId = ResourceUtils.resolveAttributeResourceId(R.attr.playingIconDrawable, context)
    private val iconResId = ResourceUtils.resolveAttributeResourceId(R.attr.iconDrawable, context)
    private val playingIconResId = ResourceUtils.resolveAttributeResourceId(R.attr.playingDrawable, context)
    private val stoppedIconResId = ResourceUtils.resolveAttributeResourceId(R.attr.stoppedDrawable, context)
    private val itemBackgroundRes = ResourceUtils.resolveAttributeResourceId(R.attr.background, context)

    private val tintBackground = ResourceUtils.resolveBooleanAttr(R.attr.tint_background, context)

    /**
     * This is forced to false whenever tint_background is set, so the two theme options never act
     * together.
     */
    private val customTextColors = !tintBackground && ResourceUtils.resolveBooleanAttr(R.attr.customTextColors, context)

    private val normalBackgroundRes = ResourceUtils.resolveAttributeResourceId(R.attr.normalBackground, context)

    private val tintSelection = ResourceUtils.resolveBooleanAttr(R.attr.tint_selection, context)

    /**
     * This is true only while runWithImageLoading's action runs and until its posted reset
     * executes. bindAudio passes the negated value as the second ThreadedObservable argument.
     */
    private var imageLoading = false

    /**
     * Null until the first bindAudio with customTextColors copies the first holder's colors.
     * resetTextColors then restores these three to any later holder.
     */
    private var titleTextColors: ColorStateList? = null

    private var subTitleTextColors: ColorStateList? = null

    private var bitrateTextColors: ColorStateList? = null

    private val placeholderDrawable = ResourceUtils.resolveDrawable(R.attr.placeholderDrawable, context)

    protected val isTintSelection: Boolean
        get() = tintSelection

    protected val isCustomTextColors: Boolean
        get() = customTextColors

    protected open val normalBackgroundResId: Int
        get() = normalBackgroundRes

    protected val isTintBackground: Boolean
        get() = tintBackground

    protected val itemBackgroundResId: Int
        get() = itemBackgroundRes

    /**
     * loadImage reads this tag back to drop cover results that arrive after the holder was
     * rebound.
     */
    override fun setItemPosition(i: Int, holder: VIEWHOLDER) {
        holder.itemView.setTag(R.id.item_position, i)
    }

    /**
     * With a view, the flag is cleared by a runnable posted to it, so binds that happen before
     * that runnable runs still see it set. With a null view, it is cleared at once.
     */
    fun runWithImageLoading(view: AbsListView?, actionWithLoadImage: () -> Unit) {
        imageLoading = true
        actionWithLoadImage()
        view?.post {
            imageLoading = false
        } ?: run { imageLoading = false }
    }

    /**
     * Only colors captured by saveTextColors are restored; null entries leave the layout's own
     * colors alone. It also removes the cover tint that applySelectedTextColors adds.
     */
    protected open fun resetTextColors(holder: VIEWHOLDER) {
        if (bitrateTextColors != null) {
            holder.bitrateView.setTextColor(bitrateTextColors)
        }
        if (titleTextColors != null) {
            holder.titleView.setTextColor(titleTextColors)
        }
        if (subTitleTextColors != null) {
            holder.subTitleView.setTextColor(subTitleTextColors)
        }
        holder.coverView?.colorFilter = null
    }

    protected open fun setTextAndIconAlpha(holder: VIEWHOLDER, i: Float) {
        holder.subTitleView.alpha = i
        holder.titleView.alpha = i
        holder.imageIcon.alpha = i
    }

    /**
     * Used for rows that are not the current audio. It clears any overlay icon a previous
     * current-row bind left, then applies the selector or the normal background. mutate() keeps
     * the cachedView filter from reaching other views that share the same drawable state.
     */
    protected fun updateSelectionState(holder: VIEWHOLDER, i: Int) {
        if (customTextColors) {
            resetTextColors(holder)
        }

        holder.imageIcon.hierarchy.setOverlayImage(null)

        if (createTopEmptyView(i)) {
            holder.itemBackgroundView.setBackgroundResource(selectorRes)
            holder.itemBackgroundView.setActivated(true)
            if (tintSelection) {
                holder.cachedView.background?.mutate()?.colorFilter = null
            }
        } else {
            holder.itemBackgroundView.setBackgroundResource(normalBackgroundResId)
            holder.itemBackgroundView.setActivated(false)
            if (tintSelection) {
                holder.cachedView.background?.mutate()?.colorFilter = AbsMainActivity.colorFilter
            }
        }
    }

    /**
     * True when i equals selectedPosition; subclasses may override.
     */
    protected open fun createTopEmptyView(i: Int) = selectedPosition == i

    protected fun bindCurrentAudio(holder: VIEWHOLDER, current: AbsAudio) {
        var alpha = 1f
        // A row that fails isAudioAvailable hides the cached icon; it is dimmed to 0.55 only if
        // the audio reports isUnplayable, otherwise it stays fully opaque.
        if (isAudioAvailable(current, true)) {
            holder.cachedView.visibility = View.VISIBLE
        } else {
            holder.cachedView.visibility = View.INVISIBLE
            if (current.isUnplayable) {
                alpha = 0.55f
            }
        }
        // Alpha is set on every bind so a recycled row never keeps the 0.55 dim from its previous
        // audio.
        setTextAndIconAlpha(holder, alpha)
    }

    /**
     * b marks the row as the current audio; i is its position, used for the selection test, the
     * cover tag and the image guard; imageSize is passed through to CoverUtils.
     */
    protected fun bindAudio(holder: VIEWHOLDER,
                            audio: AbsAudio,
                            b: Boolean,
                            i: Int,
                            imageSize: Int) {
        // Colors are snapshotted only once, from the first holder bound, before any selected
        // colors are applied.
        if (customTextColors && titleTextColors == null) {
            saveTextColors(holder)
        }
        // Clicks on coverView go to the adapter itself, and the tag carries the row position for
        // the click handler.
        holder.coverView?.apply {
            setOnClickListener(this@AbsAudiosAdapter)
            tag = i
        }

        if (b) {
            // The playing or stopped icon is read from PlayingService.isPlaying at bind time, so a
            // later change shows only after a rebind.
            val iconId = if (PlayingService.isPlaying) playingIconResId else stoppedIconResId

            val context = holder.itemView.context
            val drawable = ResourceUtils.getDrawableCompat(iconId, context)
            if (customTextColors) {
                drawable?.colorFilter = AbsMainActivity.colorFilter
            }
            holder.imageIcon.hierarchy.setOverlayImage(ScaleTypeDrawable(drawable, ScalingUtils.ScaleType.CENTER_CROP))

            // A current row that is also selected gets the selector; otherwise it gets the theme
            // item background, tinted with the activity color filter when tint_background is set.
            if (createTopEmptyView(i)) {
                holder.itemBackgroundView.setBackgroundResource(selectorRes)
            } else {
                val backgroundDrawable = context.resources.getDrawable(itemBackgroundRes)
                if (tintBackground) {
                    backgroundDrawable.colorFilter = AbsMainActivity.colorFilter
                }
                holder.itemBackgroundView.setBackgroundDrawable(backgroundDrawable)
            }

            holder.itemBackgroundView.setActivated(true)
            if (customTextColors) {
                applySelectedTextColors(holder)
            }
            if (tintSelection) {
                holder.cachedView.background?.mutate()?.colorFilter = null
            }
        } else {
            updateSelectionState(holder, i)
        }

        // The placeholder stays until the cover arrives: the selected icon for the current row,
        // otherwise the normal icon.
        val iconDrawable = ScaleTypeDrawable(ResourceUtils.getDrawableCompat(if (b) selectedIconResId else iconResId, context),
                ScalingUtils.ScaleType.CENTER_CROP)
        holder.imageIcon.hierarchy.setPlaceholderImage(iconDrawable)

        loadImage(ThreadedObservable(audio.getCoverUrl(false), !imageLoading),
                holder,
                i,
                imageSize,
                null)
    }

    /**
     * Each of the three views shows the field code held in the companion. With the defaults, the
     * subtitle shows code 2 and the title code 1. The bitrate view shows code 3, or code 4 when b
     * marks the current row.
     */
    open fun bindInfoFields(holder: VIEWHOLDER, audio: AbsAudio, b: Boolean, list: AbsAudios<*>, position: Int) {
        setFieldText(bottomFieldPos, audio, holder.subTitleView, count, position, list)
        setFieldText(topFieldPos, audio, holder.titleView, count, position, list)
        setFieldText(if (b) selectedFieldPos else additionalFieldPos, audio, holder.bitrateView, count, position, list)
    }

    protected fun loadImage(coverUrl: ThreadedObservable<String>, holder: VIEWHOLDER,
                            position: Int, imageSize: Int, postprocessor: Postprocessor?) {
        coverUrl.subscribe({ s ->
            val tag = holder.itemView.getTag(R.id.item_position) as Int?
            // The holder may have been rebound to another position meanwhile
            if (tag != null && tag == position) {
                // The setter empties imageIcon's background now and restores the placeholder
                // drawable once the final image is set. It is skipped when the theme has no
                // placeholder.
                val setter = if (placeholderDrawable != null)
                    createBackgroundSetter(holder.imageIcon, ResourceUtils.resolveDrawable(R.attr.placeholderDrawable, context))
                else null
                CoverUtils.loadSquareImage(s, holder.imageIcon, imageSize, postprocessor, setter)
            }
        }, { })
    }

    /**
     * The default ignores checkLocal and asks the audio for isCached(true).
     */
    open fun isAudioAvailable(audio: AbsAudio, checkLocal: Boolean) = audio.isCached(true)

    /**
     * Paints all three text views with the theme color and tints the cover view; resetTextColors
     * undoes both.
     */
    protected open fun applySelectedTextColors(holder: VIEWHOLDER) {
        holder.bitrateView.setTextColor(AbsMainActivity.themeColor)
        holder.titleView.setTextColor(AbsMainActivity.themeColor)
        holder.subTitleView.setTextColor(AbsMainActivity.themeColor)
        holder.coverView?.colorFilter = AbsMainActivity.colorFilter
    }

    protected open fun saveTextColors(holder: VIEWHOLDER) {
        titleTextColors = holder.titleView.textColors
        subTitleTextColors = holder.subTitleView.textColors
        bitrateTextColors = holder.bitrateView.textColors
    }

    /**
     * Gives imageIcon a square aspect ratio, a 100 ms fade and center-crop scaling; call it once
     * per holder.
     */
    protected fun setupImageHierarchy(holder: VIEWHOLDER) {
        holder.imageIcon.setAspectRatio(1.0f)
        holder.imageIcon.hierarchy.setFadeDuration(100)
        holder.imageIcon.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
    }

    /**
     * itemBackgroundView defaults to the row root. coverView is nullable, since a layout may lack
     * imageDots.
     */
    open class ViewHolder(view: View, dragAndDrop: Boolean, itemBackgroundView: View = view) : AbsListViewAdapter.ItemHolder(view, itemBackgroundView) {
        val titleView: TextView = view.findViewById(R.id.textTitle)
        val subTitleView: TextView = view.findViewById(R.id.textSubTitle)
        val bitrateView: TextView = view.findViewById(R.id.textBitrate)
        val imageIcon: SimpleDraweeView = view.findViewById(R.id.imageIcon)
        val coverView: ImageView? = view.findViewById(R.id.imageDots)
        val cachedView: ImageView = view.findViewById(R.id.imageCached)
        /**
         * The drag handle is inserted into itemBackgroundView, so with dragAndDrop that view must
         * be a ViewGroup, or the cast in inflateDragAndDrop throws.
         */
        val dragAndDropView = if (dragAndDrop) inflateDragAndDrop(itemBackgroundView) else null
    }

    companion object {
        /**
         * Field codes shared by every adapter instance. Code 4 is the asynchronous bitrate case in
         * setFieldText.
         */
        private var selectedFieldPos = 4
        private var bitrateSuffix = " kbps"

        /**
         * Read from preferences once, when the companion is initialized. The setters below change
         * them for all adapters, and visible rows pick up the change on their next bind.
         */
        private var topFieldPos = App.preferences.getInt("topfield_pos", 1)
        private var additionalFieldPos = App.preferences.getInt("additionalfield_pos", 3)
        private var bottomFieldPos = App.preferences.getInt("bottomfield_pos", 2)

        /**
         * Inflates without attaching, then adds the view at index 0, so it sits behind the row's
         * other children.
         */
        protected fun inflateDragAndDrop(root: View): View {
            return LayoutInflater
                    .from(root.context)
                    .inflate(R.layout.drag_listview_audio_item, root as ViewGroup, false).also {
                        root.addView(it, 0)
                    }
        }

        /**
         * If the image load fails, the background stays empty, because only onFinalImageSet is
         * overridden.
         */
        fun createBackgroundSetter(image: ImageView, drawable: Drawable?): ControllerListener<ImageInfo> {
            image.background = null
            return object : BaseControllerListener<ImageInfo>() {
                override fun onFinalImageSet(id: String?, info: ImageInfo?, animatable: Animatable?) {
                    image.background = drawable
                }
            }
        }

        fun setAdditionalFieldPos(additionalFieldPos: Int) {
            AbsAudiosAdapter.additionalFieldPos = additionalFieldPos
        }

        /**
         * Maps a field code to text. Code 0 and any unknown code clear the view. For example, code
         * 12 at position 4 shows "5. " followed by artistName.
         */
        fun setFieldText(fieldType: Int, audio: AbsAudio, view: TextView, count: Int, position: Int, list: AbsAudios<*>) {
            when (fieldType) {
                0 -> view.text = null as CharSequence?
                1 -> view.text = audio.artistName
                2 -> view.text = getArtistOrDefault(audio.artist2)
                3 -> {
                    val f0 = audio.size
                    // A size of 0 leaves the field blank instead of formatting a zero.
                    if (f0 == 0) {
                        view.text = null
                    } else {
                        view.text = DeviceUtils.formatSeconds(f0)
                    }
                }
                4 -> {
                    view.text = null
                    // The value arrives asynchronously; the tag guards against recycled views
                    view.tag = position
                    // The bitrate is fetched on Async.bitrateScheduler, and errors are ignored, so
                    // a failed lookup leaves the field blank.
                    list.getBitrate(position)
                            .subscribe({ bitrate ->
                                val tag = view.tag as Int?
                                if (tag != null && tag == position && bitrate != -1) {
                                    bitrateView(view, bitrate!!)
                                }
                            }, { }, Async.bitrateScheduler)
                }
                5 -> view.text = getAlbumOrDefault(audio.album)
                6 -> view.text = getTitleOrDefault(audio.artist)
                7 -> view.text = audio.url
                8 -> view.text = audio.fileName
                9 -> {
                    val s = audio.album
                    if (TextUtils.isEmpty(s)) {
                        view.text = getArtistOrDefault(audio.artist2)
                    } else {
                        view.text = "${getArtistOrDefault(audio.artist2)} - $s"
                    }
                }
                10 -> view.text = "${getArtistOrDefault(audio.artist2)} - ${audio.artistName}"
                // For example, position 0 in a list whose count is 20 gives "1/20".
                11 -> view.text = "${position + 1}/$count"
                12 -> view.text = "${position + 1}. ${audio.artistName}"
                else -> view.text = null as CharSequence?
            }
        }

        fun setBottomFieldPos(bottomFieldPos: Int) {
            AbsAudiosAdapter.bottomFieldPos = bottomFieldPos
        }

        fun setTopFieldPos(topFieldPos: Int) {
            AbsAudiosAdapter.topFieldPos = topFieldPos
        }

        /**
         * Values of zero or below clear the view; 320 gives "320 kbps".
         */
        private fun bitrateView(view: TextView, i: Int) {
            view.text = if (i <= 0) null as CharSequence? else "${i}$bitrateSuffix"
        }
    }
}
