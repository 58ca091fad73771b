/*
 * Lets the user choose a cover image for the audios passed in the arguments: from a search grid,
 * from a gallery pick, or by removing the current cover. onCreate reads the arguments and
 * onViewCreated wires the views and the column setting. onActivityCreated resolves theme values,
 * then either starts a search from text built by initSearchText or restores saved cover groups.
 * onRefresh runs the search, showCoverGroups turns the result into SimpleDraweeView cells and
 * layoutViews places them in the GridLayout. A loaded cover's click goes through loadCover and
 * saveCover, then an EventBus reload event is posted and the dialog closes; coverGroups is shared
 * by the search callbacks and instance-state saving.
 */
package io.landaria.player.Dialogs

import android.app.Activity
import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.GridLayout.spec
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScaleTypeDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.landaria.player.Apis.CoverApi2
import io.landaria.player.Apis.models.CoverGroup
import io.landaria.player.App
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Helpers.CoverDb
import io.landaria.player.Helpers.ImagePathData
import io.landaria.player.Helpers.ad.BannerDialogHelper
import io.landaria.player.Helpers.ad.getDefaultAdSize
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.MediaProviderUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.io
import io.landaria.player.Utils.printDebug
import io.landaria.player.Views.ClickDrawEditText
import io.landaria.player.Utils.toArrayList
import io.landaria.player.vk.api.model.VkAudio

import org.greenrobot.eventbus.EventBus

import java.io.File
import java.util.ArrayList
import java.util.ResourceBundle

/**
 * Dialog for choosing a cover for one or more tracks: search results from LandariaCoversApi, an
 * image from the gallery, or removing the current cover.
 */
class CoversDialog : PullableDialog(), View.OnClickListener {
    private lateinit var audios: List<AbsAudio>
    /**
     * Only forwarded in the reload event posted by notifyCoverChanged; it may be null when the
     * dialog was created for one audio.
     */
    private var positionList: List<Int>? = null

    private lateinit var gridView: GridLayout
    private lateinit var editSearch: ClickDrawEditText
    private lateinit var textColumns: TextView
    private lateinit var buttonFromGallery: View
    private lateinit var checkBox: CheckBox

    /**
     * The check layer of the themed checkbox drawable, tinted in onColorFilterChanged; it stays
     * null when the checkbox is hidden or the drawable is not a LayerDrawable.
     */
    private var checkDrawable: Drawable? = null
    /**
     * These four values are resolved from the theme in onActivityCreated and applied to each cover
     * only after its image arrives; borderColor is resolved only when borderWidth is not zero.
     */
    private var borderWidth: Float = 0f
    private var borderColor: Int = 0
    private var cornerRadius: Float = 0f
    private var backgroundDrawable: Drawable? = null

    private var underlineColumns: Boolean = false
    private var groupByArtist: Boolean = false
    private var isTrack: Boolean = false

    /**
     * Written by the search callbacks and the restore path and read in onSaveInstanceState; null
     * means there is no result to save.
     */
    @Volatile private var coverGroups: ArrayList<CoverGroup>? = null
    /**
     * Starts at 2 but is replaced in onViewCreated by the stored preference, which defaults to 3.
     */
    private var columnCount = 2
    private val bannerHelper = BannerDialogHelper(this)

    /**
     * Adds the default ad height in pixels only when the license is ResolvedLicense.Locked;
     * otherwise the dialog keeps the plain dimension.
     */
    override fun getFixedHeight() = resources.getDimensionPixelSize(R.dimen.dialog_height) + if (App.instance.license == ResolvedLicense.Locked) requireContext().getDefaultAdSize().getHeightInPixels(requireActivity()) else 0

    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_width)

    override val layoutId: Int
        get() = R.layout.dialog_covers

    /**
     * Fresco listener for one cover cell. Until the final image is set, the cell shows the
     * placeholder background and overlay and has no click listener, so only loaded covers can be
     * chosen. index holds the value createCoverView passes as orientation and is handed on to
     * loadCover.
     */
    private inner class CoverImageListener(private val view: SimpleDraweeView, private val url: String, private val index: Int) : BaseControllerListener<ImageInfo>() {

        override fun onFinalImageSet(id: String?, info: ImageInfo?, animatable: Animatable?) {
            // The cell becomes clickable only at this point; a cell whose load fails never gets a
            // listener.
            view.setOnClickListener(CoverClickListener())
            view.hierarchy.setOverlayImage(null)
            view.hierarchy.setBackgroundImage(null)

            // The rounding always uses the themed corner radius; a border is added only when the
            // theme gives a non-zero border width.
            val params: RoundingParams = RoundingParams.fromCornersRadius(cornerRadius)
            if (borderWidth != 0f) {
                params.setBorder(borderColor, borderWidth)
            }
            view.hierarchy.setRoundingParams(params)
            view.background = backgroundDrawable
        }

        /**
         * A failure is only reported as a toast, so the cell keeps its placeholder look.
         */
        override fun onFailure(id: String?, throwable: Throwable?) {
            throwable?.let { Errors.toastErrorHandler(it) }
        }

        private inner class CoverClickListener : View.OnClickListener {

            override fun onClick(view: View) {
                loadCover(url, index)
            }
        }
    }

    /**
     * If CoverDb returns data for this url and its cached file still exists on disk, the cover is
     * applied right away without a network call. Otherwise the refresh indicator is shown and
     * fetchCover downloads the image. The file check stops a record whose file was deleted from
     * being reused.
     */
    private fun loadCover(url: String, index: Int) {
        val coverFileData = CoverDb.getInstance().getImageData(url)
        if (coverFileData != null && File(coverFileData.imageCachedPath).exists()) {
            saveCover(url, coverFileData)
            notifyCoverChanged()
            dismiss()
        } else {
            pullToRefreshAttacher.setRefreshing(true)
            fetchCover(url, index)
        }
    }

    /**
     * For every identifier yielded by processAudios, the cover cache is pointed at the cached
     * path. Only non-wiki identifiers also get the full image data stored under their id, and only
     * their audios receive applyCoverToAudios. An audio is added once for each non-wiki identifier
     * it yields.
     */
    private fun saveCover(url: String, coverFileData: ImagePathData) {
        val audiosForUpdate = mutableListOf<AbsAudio>()
        processAudios { id, audio, isWiki ->
            CoverUtils.updateCoverCache(id, path = coverFileData.imageCachedPath, isWiki = isWiki)

            if (!isWiki) {
                CoverDb.getInstance().saveImageData(id, coverFileData.imageCachedPath, url, coverFileData.imageCachedPlaylistPath, coverFileData.isFromGallery, coverFileData.imageHash, coverFileData.imageCachedPreviewPath)
                audiosForUpdate.add(audio)
            }
        }

        CoverUtils.applyCoverToAudios(audiosForUpdate, coverFileData.imageCachedPath)
    }

    /**
     * Clearing the disposable marks the search as finished. The whole grid is rebuilt from
     * data, and data is kept for instance-state saving.
     */
    private fun showCoverGroups(data: List<CoverGroup>) {
        setDisposable(null)
        hideProgress()
        gridView.removeAllViews()
        coverGroups = ArrayList(data)

        // The error shows only when no group is valid; once one group is valid, the covers of
        // invalid groups are still added below, just without a header.
        if (!data.any { it.isValid }) {
            showErrorResource(R.string.no_similar_covers_title, R.string.no_similar_covers_message)
        } else {
            hideErrorView()
            val views = ArrayList<View>()

            data.forEach { coverGroup ->
                if (coverGroup.isValid && data.size > 1) {
                    // A header is added only when there are at least two groups, so a single-group
                    // result is a plain grid of covers.
                    views.add(TextView(context, null, R.attr.listItemPattern).apply { text = coverGroup.title })
                }
                coverGroup.coverSources.forEach { coverSource ->
                    val orientation = coverSource.source
                    coverSource.imageUrls.forEach { url ->
                        views.add(createCoverView(orientation, url))
                    }
                }
            }

            layoutViews(views.toTypedArray())
        }
    }

    /**
     * The checkbox state is read at the moment of each call, so toggling it before choosing a
     * cover changes which identifiers are updated.
     */
    private fun processAudios(block: (id: String, audio: AbsAudio, isWiki: Boolean) -> Unit) {
        CoverUtils.forEachAudioIdentifier(audios, checkBox.isChecked, groupByArtist, block)
    }

    /**
     * Cells are sized from the grid's current width, which is 0 before the first layout; that is
     * why restoring waits for a layout pass. Example: width 1000, two columns, margin 8 gives 500
     * - 16 = 484 px per side.
     */
    private fun layoutViews(views: Array<out View?>) {
        val margin = resources.getDimension(R.dimen.cover_margin)
        val view = gridView.width.toFloat() / columnCount.toFloat()
        val sideSize = java.lang.Math.round(view - 2 * margin)

        var row = 0
        var column = 0

        for (cover in views) {
            // Elements are nullable because onClick passes an arrayOfNulls that it fills before
            // calling here.
            cover!!
            // Existing params are reused so covers moved by a column change keep their own params;
            // new views get fresh ones.
            val params = (if (cover.layoutParams == null) GridLayout.LayoutParams() else cover.layoutParams) as GridLayout.LayoutParams

            // Headers are TextViews and covers are SimpleDraweeViews. Example with three columns
            // and the sequence header, four covers, header: header at row 0, covers at (1,0),
            // (1,1), (1,2), (2,0), and the second header jumps to row 3.
            if (cover is TextView) {
                // a group header takes a whole row of its own
                if (column != 0) {
                    row++
                    column = 0
                }
                params.rowSpec = spec(row)
                params.columnSpec = spec(0, columnCount)
                row++
            } else if (cover is ImageView) {
                params.height = sideSize
                params.width = sideSize
                params.setMargins(margin.toInt(), margin.toInt(), margin.toInt(), margin.toInt())

                params.rowSpec = spec(row)
                params.columnSpec = spec(column)

                column++
                if (column == columnCount) {
                    column = 0
                    row++
                }
            }

            gridView.addView(cover, params)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // The gallery branch accepts any result except RESULT_CANCELED, while the speech branch
        // requires RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED && requestCode == IMG_REQUEST) {
            if (intent!!.data == null) {
                ToastHelper.showText(getString(R.string.error_loading_data))
            } else {
                handlePickedImage(intent)
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQ_CODE_SPEECH_INPUT) {
            val result = intent!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Only the first recognition result is used, and it starts a new search at once.
            if (result != null && result.size > 0) {
                editSearch.setText(result[0])
                performSearch()
            }
        }
    }

    /**
     * First treats the URI path as a file path. If that is not an existing image file, the path is
     * resolved through the content resolver. Only IllegalArgumentException and
     * IllegalStateException are caught, and their messages are shown as a toast.
     */
    private fun handlePickedImage(intent: Intent) {
        try {
            // Hashes the file bytes with MainActivity.hashOf, builds the preview and playlist
            // variants, and saves everything with isFromGallery true under the url "none".
            val onImageReceived = { imagePath: String ->
                val bmp = MainActivity.hashOf(File(imagePath).readBytes())
                val previewCover = CoverUtils.getPreviewCover(bmp, imagePath, true)
                val playlistCover = CoverUtils.getPlaylistCover(bmp, imagePath, true)
                val coverFileData = ImagePathData(imagePath, previewCover, bmp, true, playlistCover)

                saveCover("none", coverFileData)
                notifyCoverChanged()
                dismiss()
                Unit
            }

            fun isValidImagePath(path: String?): Boolean {
                return !path.isNullOrEmpty() && File(path).exists() && FileUtils.isImageFile(path!!)
            }

            val data = intent.data
            var imagePath = data?.path
            var hasValidPath = isValidImagePath(imagePath)

            if (!hasValidPath) {
                imagePath = MediaProviderUtils.getImageDataPath(activity!!.contentResolver, data!!)
                hasValidPath = isValidImagePath(imagePath)
            }

            if (hasValidPath) {
                onImageReceived(imagePath!!)
            } else {
                ToastHelper.showText(getString(R.string.error_loading_data))
            }
        } catch (e: IllegalArgumentException) {
            ToastHelper.showText(e.message)
        } catch (e: IllegalStateException) {
            ToastHelper.showText(e.message)
        }
    }

    /**
     * The gallery button is tinted only in a colored theme, while the check layer is tinted
     * whenever it exists.
     */
    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        if (coloredTheme) {
            buttonFromGallery.background?.colorFilter = filter
        }
        checkDrawable?.colorFilter = filter
    }

    /**
     * The placeholder background and overlay stay until the image loads, with no fade. The request
     * disables Fresco's disk and memory caches, so every cell fetches its url again. The listener
     * then swaps in the rounded look and enables clicks.
     */
    private fun createCoverView(orientation: Int, url: String): ImageView {
        val view = SimpleDraweeView(activity).apply {
            hierarchy.setFadeDuration(0)
            hierarchy.setBackgroundImage(ResourceUtils.resolveDrawable(R.attr.baseCenterCrop, activity!!))
            hierarchy.setOverlayImage(ScaleTypeDrawable(
                ResourceUtils.resolveDrawable(R.attr.cover_overlay, activity!!)!!,
                ScalingUtils.ScaleType.CENTER_INSIDE
            ))
            background = null
        }

        val requestListener = CoverImageListener(view, url, orientation)
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .disableDiskCache()
                .disableMemoryCache()
                .build()

        view.controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setControllerListener(requestListener)
                .build()

        return view
    }

    override fun onRefresh(v: View?) {
        // Clears the JVM-wide cache of java.util.ResourceBundle before every search.
        ResourceBundle.clearCache()

        val query = editSearch.text.toString().trim()
        // An empty or blank query sends no request; the error is shown and the keyboard is opened
        // instead.
        if (query.isEmpty()) {
            hideProgress()
            val errorMessage = getString(R.string.enter_text_search)
            showErrorMessage(R.string.error, errorMessage)
            LyricsDialog.showKeyboard(context, editSearch)
            return
        }

        // a single track whose own tag equals the query is searched by the track itself
        val observable = if (audios.size == 1 && query.equals(audios[0].artist2, ignoreCase = true)) {
            CoverApi2.getCoverGroupsByAudio(audios[0])
        } else {
            CoverApi2.searchCoverGroups(query)
        }.io()

        // The subscription is stored through setDisposable and bound to ON_DESTROY, so a result
        // arriving after destruction is not delivered.
        setDisposable(observable.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe({ showCoverGroups(it) },
                { e ->
                    setDisposable(null)
                    // Clearing coverGroups keeps a failed search from being saved and restored
                    // later.
                    coverGroups = null
                    hideProgress()
                    gridView.removeAllViews()
                    e?.printDebug()
                    showErrorMessage(R.string.error, Errors.getThrowableMessage(e))
                }))
    }

    /**
     * loadCoverImage yields a URL, which is downloaded with downloadCachedImage and saved inside
     * the stream. Success then hides progress, posts the reload event and dismisses. A null
     * download becomes an error, whose message is toasted, and the dialog stays open.
     */
    private fun fetchCover(url: String, index: Int) {
        val observable = CoverApi2
                .loadCoverImage(index, url)
                .flatMapCompletable(Function<String, CompletableSource> { createdUrl ->
                    val newFileData = CoverUtils.downloadCachedImage(createdUrl)
                    if (newFileData != null) {
                        saveCover(url, newFileData)
                        Completable.complete()
                    } else {
                        Completable.error(IllegalArgumentException("Error during image creation"))
                    }
                })
                .io()

        observable.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe(Action {
            hideProgress()
            notifyCoverChanged()
            dismiss()
        }, Consumer<Throwable> { e ->
            hideProgress()
            ToastHelper.showText(Errors.getThrowableMessage(e))
        })
    }

    private fun hideProgress() {
        // The refresh indicator is completed 100 ms later through a post on editSearch, not at
        // once.
        editSearch.postDelayed({
            pullToRefreshAttacher.setRefreshComplete()
        }, 100)
    }

    /**
     * Listeners receive the action string with positionList as an integer list; a null
     * positionList is sent as null.
     */
    private fun notifyCoverChanged() {
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.reload_image")
            .putIntegerList("positionList", positionList?.toArrayList()))
    }

    /**
     * Every identifier's cache entry is cleared of its path. isWiki is passed as true when the
     * identifier is wiki, or when the audio has both an album and a title cover path. All audios
     * then get a null cover.
     */
    private fun deleteImage() {
        val deletedAudios = ArrayList<AbsAudio>()
        processAudios { id, audio, isWiki ->
            val hasCustomCovers = isWiki || CoverUtils.getAlbumCoverPath(audio) != null && CoverUtils.getTitleCoverPath(audio) != null
            CoverUtils.updateCoverCache(id, isWiki = hasCustomCovers)
            deletedAudios.add(audio)
        }

        CoverUtils.applyCoverToAudios(deletedAudios, null)
    }

    /**
     * Relies on onCreate having set audios; audios[0] throws if the list is empty.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val resolvedContext = context!!
        underlineColumns = ResourceUtils.resolveBooleanAttr(R.attr.underlineColumns, resolvedContext)
        columnCount = App.preferences.getInt("column_count", 3)

        checkBox = view.findViewById(R.id.checkBox)
        val track = audios[0]
        // the checkbox is offered only for a single local track whose album holds other tracks too
        if (track !is VkAudio && isTrack &&
                audios.size <= 1 &&
                !track.album.isNullOrEmpty() &&
                LocalAlbum.countAlbumTracks(track, groupByArtist) != 1) {
            // The box starts checked only when the track has no title cover of its own.
            if (CoverUtils.getTitleCoverPath(track).isNullOrEmpty()) {
                checkBox.isChecked = true
            }
            val drawable = ResourceUtils.resolveDrawable(R.attr.dialog_check_box, resolvedContext)
            checkBox.setButtonDrawable(drawable)
            if (drawable is LayerDrawable) {
                checkDrawable = drawable.findDrawableByLayerId(R.id.checkLayer)
            }
        } else {
            // With the checkbox gone, the request panel is moved above the top separator with the
            // themed extra bottom margin.
            checkBox.visibility = View.GONE

            val frameContent = view.findViewById<View>(R.id.requestPanel)
            val params = frameContent.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin += ResourceUtils.resolveDimenPixelSize(R.attr.red_button_margin, resolvedContext)
            params.addRule(RelativeLayout.ABOVE, R.id.dialogSeparatorTop)
            frameContent.layoutParams = params
        }

        buttonFromGallery = view.findViewById(R.id.buttonFromGallery)
        buttonFromGallery.setOnClickListener(this)

        textColumns = view.findViewById(R.id.textColumns)
        textColumns.setOnClickListener(this)
        updateColumnsText()

        view.findViewById<View>(R.id.deleteImage).setOnClickListener(this)

        gridView = view.findViewById(R.id.grid)
        gridView.columnCount = columnCount
        gridView.setUseDefaultMargins(false)

        editSearch = view.findViewById(R.id.editNewPlaylist)
        editSearch.setDrawableClickListener(object : ClickDrawEditText.DrawableClickListener {
            override fun onDrawableClick(target: ClickDrawEditText.DrawableClickListener.DrawablePosition) {
                if (target === ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
                    try {
                        // Any exception from starting the speech activity is reported as not
                        // supported.
                        startActivityForResult(StoreIntents.createSpeechIntent("Say something..."), REQ_CODE_SPEECH_INPUT)
                    } catch (e: Exception) {
                        ToastHelper.showResource(R.string.not_supported)
                    }
                }
            }
        })
        // Search, done, go and next all start a search; any other action returns false so the
        // default handling runs.
        editSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                performSearch()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        bannerHelper.showTopBannerAdIfNeed(view)
    }

    private fun performSearch() {
        // The running request is cancelled first, so only the newest query can fill the grid.
        cancelRequest()
        startSearch()
    }

    /**
     * Clears the error view, shows the progress header and runs the search for the current text.
     */
    private fun startSearch() {
        completeRefresh()
        pullToRefreshAttacher.setRefreshing(true)
        onRefresh(gridView)
    }

    private fun updateColumnsText() {
        // For example, with three columns this gives the columns label followed by ": 3",
        // underlined only when the theme's underlineColumns attribute is true.
        val av = getString(R.string.gridview_columns) + ": " + columnCount
        val text = SpannableString(av)
        if (underlineColumns) {
            text.setSpan(UnderlineSpan(), 0, text.length, 0)
        }

        textColumns.text = text
    }

    /**
     * Theme values for covers are resolved here, before any search starts. A fresh start fills the
     * query and searches. A restore redraws the saved groups after the next layout, or searches
     * again when nothing was saved.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        backgroundDrawable = ResourceUtils.resolveDrawable(R.attr.roundRectSmall, activity!!)
        cornerRadius = ResourceUtils.resolveDimen(R.attr.rounding_radius_small, activity!!)
        borderWidth = ResourceUtils.resolveDimen(R.attr.focusedElementBorderWidth, activity!!)
        if (borderWidth != 0f) {
            borderColor = ResourceUtils.resolveColor(R.attr.highlightColor, activity!!)
        }

        if (savedInstanceState == null) {
            initSearchText()
            startSearch()
        } else {
            coverGroups = savedInstanceState.getParcelableArrayList<CoverGroup>("listCoverGroup")
            if (coverGroups != null) {
                // the grid needs its width before the restored covers can be sized
                gridView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    private var handled = false
                    override fun onGlobalLayout() {
                        // The flag keeps the groups from being drawn twice if the callback runs
                        // again before the listener is removed.
                        if (!handled) {
                            handled = true
                            showCoverGroups(coverGroups!!)
                        }
                        gridView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                })
            } else {
                startSearch()
            }
        }
    }

    /**
     * Prefers a shared artist, then a shared album, then a shared title; any field that differs
     * between audios is dropped. For example, two tracks of one album by different artists give
     * the album name.
     */
    private fun initSearchText() {
        val track = audios[0]
        var artistName: String? = track.artist2
        var album: String? = track.album
        var title: String? = track.artistName

        for (i in 1 until audios.size) {
            val track2 = audios[i]
            if (artistName != null && artistName != track2.artist2) {
                artistName = null
            }
            if (album != null && album != track2.album) {
                album = null
            }
            if (title != null && title != track2.artistName) {
                title = null
            }
        }

        var text: String
        // TextUtils.isEmpty treats empty strings like null. Example: artists "A" and "A" with
        // albums "X" and "Y" give "A"; if no field survives, the query is empty.
        if (TextUtils.isEmpty(artistName)) {
            text = if (!TextUtils.isEmpty(album)) {
                album ?: ""
            } else if (!TextUtils.isEmpty(title)) {
                title ?: ""
            } else {
                ""
            }
        } else {
            text = artistName ?: ""
        }

        editSearch.setText(text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments and the "tracks" list are required; a missing one throws here.
        val args = arguments!!
        audios = args.getParcelableArrayList<AbsAudio>("tracks")!!
        positionList = args.getIntegerArrayList("positionList")
        isTrack = args.getBoolean("is_track")
        groupByArtist = args.getBoolean("is_group_by_artist")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved when no search result is held, so a restore then starts a new search.
        if (coverGroups != null)
            outState.putParcelableArrayList("listCoverGroup", coverGroups)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonFromGallery -> {
                val intent = StoreIntents.createImagePickIntent()
                if (StoreIntents.isIntentResolvable(activity!!, intent)) {
                    startActivityForResult(intent, IMG_REQUEST)
                } else {
                    ToastHelper.showResource(R.string.not_supported)
                }
            }
            R.id.textColumns -> {
                // Only 2 and 3 switch; any other stored value stays as it is but is written back
                // to preferences anyway.
                if (columnCount == 2) {
                    columnCount = 3
                } else if (columnCount == 3) {
                    columnCount = 2
                }
                App.preferences.edit().putInt("column_count", columnCount).apply()

                // The loop always takes child 0, so views are collected in their original order.
                // Each view must be detached before layoutViews adds it again, because Android
                // refuses to add a view that still has a parent.
                val childCount = gridView.childCount
                val views = arrayOfNulls<View>(childCount)
                var idx = 0
                while (idx < childCount) {
                    val view = gridView.getChildAt(0)
                    views[idx] = view
                    gridView.removeView(view)
                    idx++
                }

                gridView.columnCount = columnCount
                layoutViews(views)

                updateColumnsText()
            }
            R.id.deleteImage -> {
                // The cache is cleared before the reload event is posted, so listeners see the
                // removed cover.
                deleteImage()
                notifyCoverChanged()
                dismiss()
            }
        }
    }

    companion object {
        private const val IMG_REQUEST = 666
        private const val REQ_CODE_SPEECH_INPUT = 183

        /**
         * The single-audio form wraps the audio in a list and passes a null positionList.
         */
        fun newInstance(audio: AbsAudio, isTrack: Boolean, isGroupByArtist: Boolean?) = newInstance(arrayListOf(audio), null, isTrack, isGroupByArtist)

        fun newInstance(audios: ArrayList<AbsAudio>, positionList: ArrayList<Int>?, isTrack: Boolean = false, isGroupByArtist: Boolean? = null): CoversDialog {
            val dialog = CoversDialog()
            val args = Bundle()
            // When isGroupByArtist is null, the stored preference is used, with false as its
            // default.
            args.putBoolean("is_group_by_artist", isGroupByArtist ?: App.preferences.getBoolean("sortAlbums_top_check_add", false))
            args.putBoolean("is_track", isTrack)
            args.putParcelableArrayList("tracks", audios)
            args.putIntegerArrayList("positionList", positionList)
            dialog.arguments = args
            return dialog
        }
    }
}
