/*
 * Shows a marketing dialog built from a MarketingDialogData passed in the intent, using the
 * content entry for the current language code to fill the title, HTML description, button and
 * image. onCreate sizes the dialog for phones or tablets, loads the image from a local file when
 * one exists and reports the show once. Clicking the next button opens the content link or, for
 * the purchase action, returns an open-purchase result, then reports the click and closes. The
 * companion keeps the shown dialog ids in preferences as a comma-separated string.
 */
package io.landaria.player.Activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.reactivex.Completable
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.App
import io.landaria.player.Datas.MarketingDialogContentData
import io.landaria.player.Datas.MarketingDialogData
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.MarketingDialogManager
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.io
import java.io.File
import java.util.HashSet

class MarketingDialogActivity : Activity(), View.OnClickListener {

    /**
     * Set in onCreate before any listener is attached, so onClick can read it without a check.
     */
    private lateinit var data: MarketingDialogData
    /**
     * Looked up once in onCreate and then dereferenced with !! everywhere, so the chosen data must
     * have content for the language.
     */
    private var content: MarketingDialogContentData? = null

    override fun onClick(v: View) {
        when (v.id) {
            R.id.textClose -> finish()
            // An empty action opens the link; a non-empty action only continues when it is the
            // purchase action, and every other action returns without reporting or closing.
            R.id.textNext -> {
                if (TextUtils.isEmpty(data.action)) {

                    if (!TextUtils.isEmpty(content!!.link)) {
                        try {
                            val pageIntent = StoreIntents.createViewIntent(content!!.link)
                            startActivity(pageIntent)
                        } catch (e: ActivityNotFoundException) {
                            ToastHelper.showText(getString(R.string.error) + ": " + getString(R.string.fnct_not_available))
                        }
                    } else {
                        // Returning here skips both the click report and finish, so the dialog
                        // stays open.
                        return
                    }
                } else {
                    if (MarketingDialogData.actionPurchase != data.action) {
                        return
                    } else {
                        // The caller receives RESULT_OK with openPurchaseKey set to true once this
                        // activity finishes below.
                        setResult(Activity.RESULT_OK, Intent().putExtra(openPurchaseKey, true))
                    }
                }

                val observable = Completable.fromCallable {
                    LandariaApi.sendMarketingDialogClick(data.id, content!!.lang)
                }

                // The report runs through the io() extension and both callbacks are empty, so a
                // failed report is ignored and does not stop finish.
                observable.io().subscribe({ }, { })

                finish()
            }
        }
    }

    /**
     * Keeps the image's aspect ratio at the view's width.
     */
    private fun resizeToImage(imageInfo: ImageInfo, view: View) {
        // Multiplying before dividing keeps integer precision: a 600 px wide view showing an
        // 800x400 image gets a height of 600*400/800 = 300.
        ViewUtils.setHeight(view, view.width * imageInfo.height / imageInfo.width)
    }

    companion object {
        /**
         * Extra name read by the caller from the result intent.
         */
        val openPurchaseKey = "open_purchase"


        /**
         * Appends without checking for duplicates, so "3,7" with id 9 becomes "3,7,9" and the same
         * id can appear twice.
         */
        fun addShownId(id: Int) {
            val ids = App.preferences
            val idsString = ids.getString(MarketingDialogManager.shownIdsKey, null)

            if (TextUtils.isEmpty(idsString)) {
                ids.edit().putString(MarketingDialogManager.shownIdsKey, id.toString()).apply()
            } else {
                ids.edit().putString(MarketingDialogManager.shownIdsKey, "$idsString,$id").apply()
            }
        }

        /**
         * Duplicates collapse in the set, and entries that are not integers are skipped, so
         * "3,x,3," gives {3}.
         */
        fun getShownIds(): Set<Int> {
            val l = HashSet<Int>()
            val idsString = App.preferences.getString(MarketingDialogManager.shownIdsKey, null)
            if (!TextUtils.isEmpty(idsString)) {
                // Ids are stored as a comma-separated list
                for (id in idsString!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    try {
                        l.add(id.toInt())
                    } catch (ignored: NumberFormatException) {
                    }

                }
            }
            return l
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_marketing_dialog)

        // The dialog data arrives under the "icon" extra.
        data = intent.getParcelableExtra("icon")
        content = data.getContent(PrefFragment.getLanguageCode())

        val progressCase = findViewById<View>(R.id.caseProgress)

        // Plain tablets get 380 dp, large tablets 400 dp, and phones fill the width with 30 dp
        // side margins.
        if (ResourceUtils.isTablet() && !ResourceUtils.isLargeTablet()) {
            progressCase.layoutParams.width = ResourceUtils.dpToPxInt(380)
        } else if (ResourceUtils.isLargeTablet()) {
            progressCase.layoutParams.width = ResourceUtils.dpToPxInt(400)
        } else {
            (progressCase.layoutParams as ViewGroup.MarginLayoutParams).width = ViewGroup.LayoutParams.MATCH_PARENT
            (progressCase.layoutParams as ViewGroup.MarginLayoutParams).setMargins(ResourceUtils.dpToPxInt(30), 0, ResourceUtils.dpToPxInt(30), 0)
        }
        // Changed layout params only take effect after a new layout pass.
        progressCase.requestLayout()

        val textTitle = findViewById<TextView>(R.id.textTitle)
        val imageView = findViewById<SimpleDraweeView>(R.id.imageView)
        val textDescription = findViewById<TextView>(R.id.textDescription)
        val textNext = findViewById<TextView>(R.id.textNext)

        findViewById<View>(R.id.textClose).setOnClickListener(this)
        // Next only gets a click listener when there is a link or an action, so otherwise tapping
        // it does nothing.
        if (TextUtils.isEmpty(content!!.link)) {
            if (!TextUtils.isEmpty(data.action)) {
                textNext.setOnClickListener(this)
            }
        } else {
            textNext.setOnClickListener(this)
        }

        // Removes the button's icons when there is no button text.
        if (TextUtils.isEmpty(content!!.buttonText)) {
            textNext.setCompoundDrawables(null, null, null, null)
        }
        textNext.text = content!!.buttonText
        textTitle.text = content!!.title
        textDescription.text = Html.fromHtml(content!!.description)

        // Uses the last path segment as the cache name, so ".../promo.png" is looked up as
        // "promo.png" in filesDir.
        val fileName = content!!.img.substringAfterLast('/')

        // Prefer a locally cached copy of the image
        val file = File(filesDir, fileName)
        val uri = if (file.exists())
            UriUtil.getUriForFile(file)
        else
            Uri.parse(content!!.img)

        // Disk cache is disabled for the request, and it runs at high priority.
        val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).disableDiskCache().setRequestPriority(Priority.HIGH).build())
                .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                        if (imageInfo == null)
                            return

                        // The view has no size yet, so wait for layout before resizing
                        if (imageView.width == 0) {
                            imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    // Removing the listener first makes the resize run once, on
                                    // the first layout pass.
                                    imageView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                                    resizeToImage(imageInfo, imageView)
                                }
                            })
                        } else {
                            resizeToImage(imageInfo, imageView)
                        }
                    }
                })
                .build()
        imageView.controller = controller

        // Only a fresh start reports the show, so recreating the activity with saved state does
        // not send it again.
        if (savedInstanceState == null) {
            val observable = Completable.fromCallable {
                LandariaApi.sendMarketingDialogShow(data.id, content!!.lang)
            }

            observable.io().subscribe({ }, { })
        }
    }

}
