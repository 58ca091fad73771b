/*
 * Shows one marketing dialog built from Parcelable arguments, choosing content through
 * getContentForLang with the lang argument, loading the image in the background and reporting
 * views and clicks through DialogApi. onViewCreated fills the views, starts the image load and
 * posts a view on first creation only. onStart sets the window width, falling back to 90% of the
 * screen when the fixed width would not fit. The next button dismisses the dialog, then hands
 * buttonEvents to the link handler or opens buttonUrl before posting a click.
 */
package io.marketing.dialogs

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.makeramen.roundedimageview.RoundedImageView
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Callable

class MarketingDialogFragment : DialogFragment(), View.OnClickListener {
  private lateinit var dialogData: MarketingDialogData
  private var content: MarketingDialogContentData? = null
  internal lateinit var api: DialogApi
  private var dialogBitmap: Bitmap? = null
  /**
   * Kept so onDestroyView can cancel the image load before its callback touches views that are
   * gone.
   */
  private var imageLoad: Disposable? = null
  /**
   * Returns true when it acted on the buttonEvents string; only then is a click recorded.
   */
  private var linkHandler: ((String) -> Boolean)? = null

  private fun getWidthScale(): Float {
    return 0.9f
  }

  fun getDialogWidth(): Int {
    return resources.getDimensionPixelSize(R.dimen.marketing_dialog_width)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // requestFeature has to run before the window content is set, so it is done here rather than
    // after the view exists.
    dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
    dialog?.window?.setBackgroundDrawableResource(R.drawable.marketing_dialog_bg)
    dialog?.setCanceledOnTouchOutside(false)

    return inflater.inflate(R.layout.marketing_dialog, container, false)
  }

  fun setBitmap(bitmap: Bitmap?) {
    dialogBitmap = bitmap
  }

  fun fitViewHeight(bitmap: Bitmap, view: View) {
    val width = view.width
    val bitmapWidth = bitmap.width
    val bitmapHeight = bitmap.height
    // Integer math that keeps the bitmap's aspect ratio: a 900 px wide view with a 600x400 bitmap
    // gets 900*400/600 = 600 px.
    val height = (width * bitmapHeight / bitmapWidth)
    view.layoutParams.height = height
    view.requestLayout()
  }

  @SuppressLint("CheckResult")
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    dialogData = arguments!!.getParcelable("item")
    content = dialogData.getContentForLang(arguments!!.getString("lang"))
    api = DialogApi(arguments!!.getInt("app_id"))
    val titleText = view.findViewById<TextView>(R.id.textTitle)
    val imageView = view.findViewById<RoundedImageView>(R.id.imageView)
    val descriptionText = view.findViewById<TextView>(R.id.textDescription)
    val nextButton = view.findViewById<TextView>(R.id.textNext)

    val radius = resources.getDimension(R.dimen.marketing_dialog_corner_radius)
    imageView.setCornerRadius(radius, radius, 0f, 0f)

    val imageCloseButton = view.findViewById<View>(R.id.imageClose)
    imageCloseButton.setOnClickListener(this)

    // Without a URL or events the button gets no listener, so tapping it does nothing.
    if (!TextUtils.isEmpty(content!!.buttonUrl) || !TextUtils.isEmpty(dialogData.buttonEvents)) {
      nextButton.setOnClickListener(this)
    }

    if (TextUtils.isEmpty(content!!.buttonText)) {
      nextButton.setCompoundDrawables(null, null, null, null)
    }

    nextButton.text = content!!.buttonText

    titleText.text = content!!.title
    descriptionText.text = Html.fromHtml(content!!.text)

    // A stored copy in filesDir is looked up by the last path segment of img; if there is none,
    // img itself is parsed as a URI.
    val fileName = fileName(content!!.img)
    val file = File(requireActivity().filesDir, fileName)
    val imageUri = if (file.exists()) {
      Uri.fromFile(file)
    } else {
      Uri.parse(content!!.img)
    }


    // Only the URI's path is decoded as a local file. A null from decodeFile makes fromCallable
    // emit an error, which IgnoreLoadError drops, leaving the image empty.
    imageLoad = Observable.fromCallable(BitmapLoader(File(imageUri.path))).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        setBitmap(it)
        imageView.setImageBitmap(it)
        // Before the first layout the view's width is 0, so sizing waits for the next global
        // layout, and the listener removes itself so it runs once.
        if (imageView.width == 0) {
          imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
              imageView.viewTreeObserver.removeGlobalOnLayoutListener(this)
              this@MarketingDialogFragment.fitViewHeight(it, imageView)
            }
          })
        } else {
          fitViewHeight(it, imageView)
        }
      }, IgnoreLoadError)

    // Skipped when restoring state, so recreation after a configuration change does not count a
    // second view.
    if (savedInstanceState == null) {
      Completable.fromCallable {
        api.registerView(dialogData.id, content!!.lang)
      }.subscribeOn(Schedulers.io()).subscribe(NoOpActionOnCreate, IgnoreViewError)
    }
  }

  fun setLinkHandler(handler: ((String) -> Boolean)?) {
    linkHandler = handler
  }

  override fun onDestroyView() {
    super.onDestroyView()
    imageLoad?.dispose()
    imageLoad = null
    dialogBitmap?.recycle()
  }

  fun fileName(path: String): String {
    val pos = path.lastIndexOf(File.separatorChar)
    // "a/b/c.png" gives "c.png"; a path without a separator is returned unchanged.
    return if (pos >= 0) path.substring(pos + 1, path.length) else path
  }

  override fun onStart() {
    super.onStart()
    val width = getDialogWidth()

    if (width > 0) {
      val window = dialog?.window!!
      val layoutParams = window.attributes
      val point = Point()
      activity!!.windowManager.defaultDisplay.getSize(point)
      if (width > 0) {
        // Never wider than the screen: fall back to a fraction of the screen width
        if (width >= point.x) {
          // For a 1080 px screen and a 1200 px dimension this yields 972 px.
          layoutParams.width = (point.x * getWidthScale()).toInt()
        } else {
          layoutParams.width = width
        }
      }
      window.attributes = layoutParams
    }

  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.imageClose -> {
        dismiss()
      }
      R.id.textNext -> {
        dismiss()
        val dialogData = dialogData
        // buttonEvents win over buttonUrl when both are set; each early return below skips the
        // click report.
        when {
          TextUtils.isEmpty(dialogData.buttonEvents) == false -> {
            val res = linkHandler?.invoke(dialogData.buttonEvents) ?: false
            if (!res) {
              return
            }
          }
          else -> {
            if (!TextUtils.isEmpty(content!!.buttonUrl)) {
              try {
                // A missing activity is ignored, but execution still falls through and records the
                // click.
                startActivity(DialogUtils.instance.createViewIntent(content!!.buttonUrl))
              } catch (e: ActivityNotFoundException) {
                // ignore
              }
            } else {
              return
            }
          }
        }

        // Runs on the io scheduler and the subscription is not kept, so it is not cancelled when
        // the fragment goes away.
        Completable
          .fromCallable { api.registerClick(dialogData.id, content!!.lang) }
          .subscribeOn(Schedulers.io())
          .subscribe(NoOpActionOnClick, IgnoreClickError)
      }
    }
  }

  private class BitmapLoader(private val file: File) : Callable<Bitmap> {
    override fun call(): Bitmap? {
      val options = BitmapFactory.Options().apply {
        inPreferredConfig = Bitmap.Config.ARGB_8888
        inDither = true
      }
      return BitmapFactory.decodeFile(file.absolutePath, options)
    }

  }

  /**
   * Supplying an error consumer keeps RxJava from routing the failure to its global handler, which
   * by default crashes the app.
   */
  private object IgnoreLoadError : Consumer<Throwable> {
    override fun accept(ignore: Throwable) {
    }
  }

  private object NoOpActionOnCreate : Action {
    override fun run() {}
  }

  private object IgnoreViewError : Consumer<Throwable> {
    override fun accept(ignore: Throwable) {
    }
  }

  private object NoOpActionOnClick : Action {
    override fun run() {}
  }

  private object IgnoreClickError : Consumer<Throwable> {
    override fun accept(ignore: Throwable) {
    }
  }
}
