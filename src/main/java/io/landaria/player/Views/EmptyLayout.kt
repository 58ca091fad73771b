package io.landaria.player.Views

import android.content.Context
import android.graphics.ColorFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The view a list shows instead of its rows: a loading indicator, or a title with a subtitle. It
 * is put beside the list in the list's parent the first time it is shown, and set as the list's
 * empty view.
 */
class EmptyLayout(context: Context?, private val listView: AbsListView?) {

    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
    }
    private val progress = ProgressBar(context).apply { isIndeterminate = true }
    private val titleView = TextView(context).apply { gravity = Gravity.CENTER }
    private val subtitleView = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        root.addView(progress)
        root.addView(titleView)
        root.addView(subtitleView)
    }

    private fun attach() {
        val parent = listView?.parent as? ViewGroup ?: return
        if (root.parent == null) {
            parent.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            listView.emptyView = root
        }
    }

    fun show() {
        attach()
        progress.visibility = View.GONE
        titleView.visibility = View.VISIBLE
        subtitleView.visibility = View.VISIBLE
        root.visibility = View.VISIBLE
    }

    fun showLoading() {
        attach()
        progress.visibility = View.VISIBLE
        titleView.visibility = View.GONE
        subtitleView.visibility = View.GONE
        root.visibility = View.VISIBLE
    }

    fun hide() {
        root.visibility = View.GONE
    }

    /**
     * Hides the layout and forgets its texts.
     */
    fun clear() {
        titleView.text = null
        subtitleView.text = null
        hide()
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setSubtitle(subtitle: String?) {
        subtitleView.text = subtitle
    }

    fun setColorFilter(filter: ColorFilter?) {
        progress.indeterminateDrawable?.colorFilter = filter
    }
}
