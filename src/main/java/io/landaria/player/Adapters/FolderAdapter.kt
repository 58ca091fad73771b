/*
 * Lists folder rows ahead of audio tracks in one list view. Positions below headerCount are
 * folders, and the positions after them are tracks shifted by that count. Folder rows are built
 * and bound here. Each folder's cover path comes from mapCovers, or is looked up off the main
 * thread: first from the stored tracks whose parent is that folder, then beside the folder itself.
 * Track rows go to the parent adapter. Every folder cover passes through one shared
 * FolderPostprocessor, and onDestroy drops pending lookups and releases that postprocessor.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView

import com.facebook.cache.common.CacheKey
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.common.internal.Predicate
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory
import com.facebook.imagepipeline.request.BasePostprocessor

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.landaria.player.App
import io.landaria.player.Datas.AudiosAndFiles
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Fragments.local.LocalFolder
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.Helpers.actioncontroller.SingleActionFolderController
import io.landaria.player.R
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.isPlaceholder
import io.landaria.player.Utils.subscribeOnAndObserveMain

import java.io.File
import java.util.concurrent.Callable

/**
 * mapCovers maps a folder path to a cover path and is filled by this adapter; an empty string
 * marks a folder where no cover was found, so later binds of that folder skip the search.
 */
class FolderAdapter(list: LocalAudios,
                    context: Context,
                    singleActionController: ContextMenuController,
                    var entriesFiles: Array<LocalFolder>,
                    popupFolderController: SingleActionFolderController,
                    val mapCovers: MutableMap<String, String>,
                    listView: AbsListView)
    : AudioFolderAdapter(list, context, singleActionController, popupFolderController, listView) {

    private val placeholderColor = ResourceUtils.resolveAttributeResourceId(2130772093, context)
    /**
     * One postprocessor serves every folder row, so its cache key and bitmaps are shared and
     * released together in onDestroy.
     */
    private val coverProcessor = FolderPostprocessor(context)
    /**
     * Holds the background cover lookups so onDestroy can drop them before their results arrive.
     */
    private val disposables = CompositeDisposable()

    // Returns the first cover of a track in the folder that is not a placeholder
    private fun loadCoverFromDb(path: String): String? {
        val cursor = playlistDB().db.query("alltracks", PlaylistDB.COLUMNS, "parent = ?", arrayOf(path), null, null, null)
        // use closes the cursor also on the early return from inside the loop.
        cursor.use {
            while (cursor.moveToNext()) {
                val audio = LocalAudio.fromCursor(cursor)
                val coverPath = CoverUtils.getCoverPath(audio.artist, audio.fileName, audio.path, null, 1)
                if (!coverPath.isPlaceholder()) {
                    return coverPath
                }
            }
        }
        // Null when the folder has no stored tracks or every track maps to a placeholder; the
        // caller then looks inside the folder.
        return null
    }

    /**
     * Folder rows come first, so this count is also the offset between an adapter position and a
     * track index.
     */
    override val headerCount: Int
        get() = entriesFiles.size

    /**
     * Replaces only the array; mapCovers stays keyed by path, so cached covers survive a refresh.
     */
    fun setEntries(entriesFiles: Array<LocalFolder>) {
        this.entriesFiles = entriesFiles
    }

    fun getActionController(pos: Int): ContextMenuController? {
        return if (isHeaderPosition(pos)) popupFolderController else actionController
    }

    /**
     * The holder must be an AudiosAndFiles, otherwise the cast throws after the parent has already
     * taken it.
     */
    override fun setAudioHolder(audioHolder: ItemProvider<*>, singleActionController: ContextMenuController) {
        super.setAudioHolder(audioHolder, singleActionController)
        setEntries((audioHolder as AudiosAndFiles).files)
    }

    /**
     * Turns the adapter position into a track index by subtracting the folder count, e.g. with 3
     * folders position 5 is track 2.
     */
    override fun bindViewHolder(position: Int, holder: AbsAudiosAdapter.ViewHolder) {
        super.bindViewHolder(position, holder)
        val audioPosition = position - entriesFiles.size
        val audio = audioList.getItemOrNull(audioPosition) ?: return
        // The item view's tag carries the track index, while the cover tag set below carries the
        // adapter position.
        holder.itemView.setTag(R.id.itemPosition, audioPosition)
        bindInfoFields(holder, audio, false, audioList, audioPosition)
        bindHolder(holder, audioPosition, audio)

        holder.coverView?.tag = position
    }

    fun bindEntryViewHolder(position: Int, holder: AbsAudiosAdapter.ViewHolder) {
        // Tagged before the async lookup so its callback can tell whether this holder has since
        // been rebound to another row.
        holder.coverView?.tag = position
        if (isCustomTextColors) resetTextColors(holder)
        // The cover is clickable only while no selection is active.
        if (selectedFlags == null) holder.coverView?.setOnClickListener(this) else {
            holder.coverView?.setClickable(false)
        }
        val entry = entriesFiles[position]
        val path = entry.path
        // A cached empty string also counts as a hit and goes straight to loadSquareImage.
        val coverPath: String? = mapCovers[path]
        if (coverPath == null) {
            val getCoverPathSingle = Observable.fromCallable(Callable<String> {
                var foundPath = loadCoverFromDb(path)
                // isNullOrEmpty treats an empty result from the database search as a miss too.
                if (foundPath.isNullOrEmpty()) {
                    // The provider looks beside the file it is given, here inside the folder.
                    foundPath = CoverUtils.getCoverArtProvider(File(path, "folder").path)()
                }
                // Emits an empty string instead of null, since fromCallable may not produce null
                // and the cache needs a value.
                foundPath ?: ""
            })
            disposables.add(getCoverPathSingle.subscribeOnAndObserveMain().subscribe { foundPath ->
                mapCovers[path] = foundPath
                // Loads only if the holder still shows this row; otherwise the result is only
                // cached. A holder without a cover view always loads.
                if (holder.coverView == null || holder.coverView?.tag == position) {
                    CoverUtils.loadSquareImage(foundPath, holder.imageIcon, getItemBackgroundRes(), coverProcessor)
                }
            })
        } else {
            CoverUtils.loadSquareImage(coverPath, holder.imageIcon, getItemBackgroundRes(), coverProcessor)
        }
        // Subtitle is a string resource, a colon and the folder's track count.
        holder.subTitleView.text = context.getString(2131230812) +
                ": " +
                entriesFiles[position].trackCount
        holder.bitrateView.text = null
        holder.titleView.text = entriesFiles[position].name
        // For folders the adapter position equals the entry index, so it compares directly with
        // selectedPosition.
        if (selectedPosition == position) {
            holder.itemView.setBackgroundResource(selectorRes)
            holder.itemView.isActivated = true
        } else {
            // A zero resource id means no normal background, so the drawable is removed instead of
            // set.
            if (normalBackgroundResId == 0) {
                holder.itemView.setBackgroundDrawable(null)
            } else {
                holder.itemView.setBackgroundResource(normalBackgroundResId)
            }
            holder.itemView.isActivated = false
        }
    }

    /**
     * selectedPosition holds an adapter position, so the track index is shifted by headerCount
     * first: with 2 folders and selectedPosition 5, track 3 matches. Otherwise the track's
     * selection flag decides, and a missing array or an index beyond it yields false.
     */
    override fun createTopEmptyView(audioPosition: Int): Boolean {
        return if (selectedPosition != headerCount + audioPosition) {
            selectedFlags?.let {
                it.size >= audioPosition + 1 && it[audioPosition]
            } ?: false
        } else {
            true
        }
    }

    /**
     * Type 1 for folders and 0 for tracks, matching the two types declared below, so the list view
     * hands folder rows only folder views to reuse.
     */
    override fun getItemViewType(position: Int) =
            if (isHeaderPosition(position)) 1 else 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return if (isHeaderPosition(position)) {
            // New folder rows get a square, centered, unrounded cover with a short fade and the
            // placeholder color; reused views give back their holder through the tag.
            val holder = convertView.let {
                if (it == null) {
                    AbsAudiosAdapter.ViewHolder(inflate(
                            ResourceUtils.resolveAttributeResourceId(2130772412, context),
                            parent), false).apply {
                        imageIcon.hierarchy.setPlaceholderImage(placeholderColor, ScalingUtils.ScaleType.CENTER_INSIDE)
                        imageIcon.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.CENTER_INSIDE
                        imageIcon.hierarchy.fadeDuration = 100
                        imageIcon.hierarchy.setRoundingParams(null)
                        imageIcon.aspectRatio = 1f
                        ViewUtils.setHeight(itemView, getItemBackgroundRes())
                    }
                } else it.tag as AbsAudiosAdapter.ViewHolder
            }
            bindEntryViewHolder(position, holder)
            holder.itemView
        } else {
            super.getView(position, convertView, parent)
        }
    }

    override fun getViewTypeCount() = 2

    /**
     * Positions of track rows fail the bound check and change nothing; a removed folder path is
     * searched again at its next bind.
     */
    fun removeCachedCover(position: Int) {
        val entriesFiles = this.entriesFiles
        if (position < entriesFiles.size) {
            mapCovers.remove(entriesFiles[position].path)
        }
    }

    /**
     * clear disposes the lookups but keeps the container usable; the postprocessor, however, stays
     * released.
     */
    fun onDestroy() {
        disposables.clear()
        coverProcessor.release()
    }

    /**
     * Composes each folder cover into a fixed-size bitmap: an optional background, the cover
     * mapped by the camera rotation, scale and offset, an optional rounded mask, then an optional
     * foreground on top.
     */
    class FolderPostprocessor(context: Context) : BasePostprocessor() {
        /**
         * Joins the theme id with a fixed suffix, so the processed cache key differs per theme.
         */
        private val cacheKey = App.instance.themeId.toString() + "folder"

        /**
         * Read and written only under the instance lock, like the two layer bitmaps.
         */
        private var released = false
        private var backgroundBitmap: Bitmap? = null
        private var foregroundBitmap: Bitmap? = null
        private val camera: Camera
        private val paint: Paint

        private val scaleX: Float
        private val scaleY: Float
        private val offsetX: Float
        private val offsetY: Float
        private val overlayX: Float
        private val overlayY: Float

        private val width: Int
        private val height: Int

        private val cornerRadius: Float

        init {
            val resources = context.resources
            val backgroundId = ResourceUtils.resolveAttributeResourceId(2130772167, context)
            val foregroundId = ResourceUtils.resolveAttributeResourceId(2130772168, context)
            // A zero id leaves that layer null, and process skips it.
            backgroundBitmap = if (backgroundId == 0) null else BitmapFactory.decodeResource(resources, backgroundId)
            foregroundBitmap = if (foregroundId == 0) null else BitmapFactory.decodeResource(resources, foregroundId)

            camera = Camera()
            paint = Paint(Paint.ANTI_ALIAS_FLAG)

            // Rotations are applied once here; process reads the resulting matrix for every cover.
            camera.rotateX(ResourceUtils.resolveFraction(2130772177, context))
            camera.rotateY(ResourceUtils.resolveFraction(2130772178, context))
            camera.rotateZ(ResourceUtils.resolveFraction(2130772179, context))

            // These are the drawn cover size in pixels, not factors: process divides them by the
            // cover's own size.
            scaleX = ResourceUtils.resolveDimen(2130772169, context)
            scaleY = ResourceUtils.resolveDimen(2130772170, context)

            offsetX = ResourceUtils.resolveDimen(2130772171, context)
            offsetY = ResourceUtils.resolveDimen(2130772172, context)

            overlayX = ResourceUtils.resolveDimen(2130772173, context)
            overlayY = ResourceUtils.resolveDimen(2130772174, context)

            height = ResourceUtils.resolveDimenPixelSize(2130772176, context)
            width = ResourceUtils.resolveDimenPixelSize(2130772175, context)

            // Zero turns the round mask off.
            cornerRadius = ResourceUtils.resolveDimen(2130772423, context)
        }

        override fun getPostprocessorCacheKey(): CacheKey = SimpleCacheKey(cacheKey)

        // Draws the cover transformed by the camera between the folder background and foreground
        override fun process(cover: Bitmap, bitmapFactory: PlatformBitmapFactory): CloseableReference<Bitmap> {
            // Created before the lock, so after release a blank bitmap of this size is still
            // returned.
            val output: CloseableReference<Bitmap> = bitmapFactory.createBitmap(width, height, cover.config)
            try {
                synchronized(this) {
                if (!released) {
                    // Points are scaled first, then rotated by the camera, then translated, as
                    // preScale applies before and postTranslate after the camera matrix. E.g. a
                    // 500 pixel wide cover with scaleX 100 gets factor 0.2.
                    val mat = Matrix()
                    camera.getMatrix(mat)

                    val canvas = Canvas(output.get())

                    mat.postTranslate(offsetX, offsetY)
                    mat.preScale(scaleX / cover.width, scaleY / cover.height)

                    backgroundBitmap?.let { canvas.drawBitmap(it, 0f, 0f, paint) }
                    canvas.drawBitmap(cover, mat, paint)

                    // The mask reuses the same matrix so its corners line up with the drawn cover.
                    if (cornerRadius != 0f) applyRoundMask(cover, canvas, mat)

                    foregroundBitmap?.let { canvas.drawBitmap(it, overlayX, overlayY, paint) }
                }
                }

                // clone gives the caller its own reference, and finally closes this one, so the
                // bitmap lives on through the caller's copy.
                return output.clone()
            } finally {
                CloseableReference.closeSafely(output)
            }
        }

        /**
         * Draws a rounded rectangle the size of the cover through the same matrix with DST_IN,
         * which keeps canvas pixels only where the rectangle is opaque; the red color only
         * supplies opacity. Inside the transformed bounds this also clears the background at the
         * corners.
         */
        private fun applyRoundMask(sourceBitmap: Bitmap, canvas: Canvas, mat: Matrix) {
            val localRoundWidth = sourceBitmap.width
            val localRoundHeight = sourceBitmap.height
            // A fresh bitmap per call, sized to the source cover rather than the output.
            val mBitmapWithRoundRect = Bitmap.createBitmap(localRoundWidth,
                    localRoundHeight,
                    Bitmap.Config.ARGB_8888)

            val mBitmapWithRoundRectCanvas = Canvas(mBitmapWithRoundRect)
            val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

            mPaint.color = Color.RED
            val localRectF = RectF(0f, 0f, localRoundWidth.toFloat(), localRoundHeight.toFloat())
            mBitmapWithRoundRectCanvas.drawRoundRect(localRectF, cornerRadius, cornerRadius, mPaint)
            mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

            canvas.drawBitmap(mBitmapWithRoundRect, mat, mPaint)
        }

        fun release() {
            synchronized(this) {
            // Later calls return here, so release is safe to repeat.
            if (released) return
            released = true
            // A layer is nulled only when it is recycled here; process checks released first and
            // draws no layers afterwards.
            backgroundBitmap?.let {
                if (!it.isRecycled) {
                    it.recycle()
                    backgroundBitmap = null
                }
            }
            foregroundBitmap?.let {
                if (!it.isRecycled) {
                    it.recycle()
                    foregroundBitmap = null
                }
            }
            }
            // Runs outside the lock and evicts memory-cache entries whose key contains this key
            // string as a URI.
            Fresco.getImagePipeline().bitmapMemoryCache.removeAll(Predicate<CacheKey> { input ->
                input.containsUri(Uri.parse(getCacheKeyString()))
            })
        }

        fun getCacheKeyString() = cacheKey
    }

}
