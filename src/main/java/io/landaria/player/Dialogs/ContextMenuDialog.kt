/*
 * Shows an Android menu as a themed dialog: an optional header describing a search item, a list of
 * menu items, and a bottom row of icon buttons for items whose order is at or above a fixed
 * threshold. Callers go through newInstance, which stores the menu, listener and header data on a
 * new instance and then shows it. createContentView runs later and reads that state. It resolves
 * theme attributes, sorts and splits the items, and builds the view tree from rounded ripple
 * drawables made by the companion helpers. The host activity pushes colour filter changes through
 * onColorFilterChanged, which re-tints the header background and the icons.
 */
package io.landaria.player.Dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.facebook.drawee.view.SimpleDraweeView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.functions.Consumer
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.AbsAudiosAdapter
import io.landaria.player.Adapters.SimpleListAdapter
import io.landaria.player.Datas.SearchItem
import io.landaria.player.R
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.roundDrawable
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.setTextOrHide
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.Utils.toArrayList

class ContextMenuDialog : BaseDialog(), AdapterView.OnItemClickListener, AbsMainActivity.ColorFilterListener {
    // == VALUES ==
    private var itemDividerSize = 0

    /**
     * Stays null when no topPanelData was given; onColorFilterChanged and the panel background
     * choice both check this.
     */
    private var topPanelView: View? = null
    private var additionalPanelView: View? = null
    /**
     * Items shown in the bottom icon row. Assigned in createContentView before that method calls
     * onColorFilterChanged, which reads it.
     */
    private lateinit var additionalMenuItemData: List<MenuItem>
    /**
     * Returned as outerPadding to BaseDialog.
     */
    private val maxDialogWidth = 10

    private var menu: Menu? = null
    private var topPanelData: SearchItem? = null
    var topPanelClickAction: (() -> Unit)? = null
    private var onMenuItemClickListener: PopupMenu.OnMenuItemClickListener? = null
    /**
     * Built in createContentView; onItemClick and onColorFilterChanged reach the list items
     * through it.
     */
    private var menuAdapter: ContextMenuAdapter? = null
    private var onDismissListener: BaseDialog.DismissListener? = null

    /**
     * Set only by newInstance. It selects the 270dp width, top-right gravity and margins.
     */
    private var wideLayout: Boolean = false
    /**
     * Theme flags, colours and radius below are resolved again on every createContentView call, so
     * they follow the current theme.
     */
    private var hasTopPanelIcon: Boolean = false
    private var hasIconTint: Boolean = false
    private var backgroundColor: Int = 0
    private var itemBackgroundColor: Int = 0

    // == INIT ==
    private fun createAdditionalPanel(inflater: LayoutInflater,
                                      context: Context,
                                      items:List<MenuItem>): View {
        // Every button in the row gets the same height as a popup item and an equal share of the
        // width (width 0, weight 1).
        val panelHeight = ResourceUtils.resolveDimenPixelSize(R.attr.popup_menu_item_height, context)
        val divider = ResourceUtils.resolveDrawable(R.attr.popup_menu_additional_divider, context)

        val panel =  LinearLayout(context)
        divider?.let {
            panel.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            panel.dividerDrawable = divider
        }

        val panelBackgroundColor = ResourceUtils.resolveColor(R.attr.popup_menu_item_background_color, context)
        val panelBackgroundRippleColor = ResourceUtils.resolveColor(R.attr.popup_menu_item_background_ripple_color, context)

        run {
            items.forEachIndexed { i, menuItem ->
                val itemView = inflater.inflate(R.layout.context_menu_item_icon, panel, false)
                val layoutParams = LinearLayout.LayoutParams(0, panelHeight).apply {
                    weight = 1f
                }
                itemView.layoutParams = layoutParams

                // Only the outer bottom corners are rounded so the row fits the dialog's rounded
                // bottom. With 3 items, index 0 rounds bottomRight, index 2 rounds bottomLeft and
                // index 1 rounds none; a single item rounds both.
                val menuBackground = if (items.size == 1) {
                    // one and only one
                    createRippleDrawable(panelBackgroundColor, panelBackgroundRippleColor, bottomLeft = itemDividerSize, bottomRight = itemDividerSize)
                } else if (i == 0) {
                    createRippleDrawable(panelBackgroundColor, panelBackgroundRippleColor, bottomRight = itemDividerSize)
                } else if (i == items.size - 1) {
                    createRippleDrawable(panelBackgroundColor, panelBackgroundRippleColor, bottomLeft = itemDividerSize)
                } else {
                    createRippleDrawable(panelBackgroundColor, panelBackgroundRippleColor)
                }
                itemView.background = menuBackground

                val textView: TextView = itemView.findViewById(R.id.text)
                textView.text = menuItem.title

                val imageView: ImageView = itemView.findViewById(R.id.icon)
                imageView.setImageDrawable(menuItem.icon)

                itemView.setOnClickListener {
                    onMenuItemSelected(menuItem)
                }

                panel.addView(itemView)
            }

            // This return sits inside run but leaves createAdditionalPanel itself, because run is
            // inline.
            return panel
        }
    }

    /**
     * Shared by list clicks and icon-row clicks. The dialog is dismissed before the listener runs,
     * and the listener must already be set, which newInstance does.
     */
    private fun onMenuItemSelected(menuItem: MenuItem) {
        dismiss()
        onMenuItemClickListener!!.onMenuItemClick(menuItem)
    }

    private fun createTopPanel(inflater: LayoutInflater, container: ViewGroup): View {
        val topPanelView = inflater.inflate(R.layout.context_menu_top_panel, container, false)
        val coverSize = ResourceUtils.resolveDimenPixelSize(R.attr.playlist_dialog_image_size, container.context)

        val coverView: SimpleDraweeView = topPanelView.findViewById(R.id.imageCover)
        // count is passed to the resolver as an attribute id. A result of 0 means nothing
        // resolved, and the default placeholder is kept.
        val count = topPanelData!!.count
        val coverDrawableId = ResourceUtils.resolveAttributeResourceId(count, container.context)
        if (coverDrawableId != 0) {
            coverView.hierarchy.setPlaceholderImage(coverDrawableId, com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_CROP)
        }
        // Each URL emitted by titleStream reloads the cover. The subscription is disposed when
        // this dialog reaches ON_DESTROY, so a late emission cannot touch a destroyed view.
        topPanelData!!.titleStream.subscribeOnAndObserveMain()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(CoverLoadCallback(coverView, coverSize))

        // description
        val descriptionView = topPanelView.findViewById<TextView>(R.id.textFirstLine)
        // setTextOrHide applies to each of the three text lines, so a missing field hides its line
        // instead of leaving a blank row.
        descriptionView.setTextOrHide(topPanelData!!.description)

        // name
        val nameView = topPanelView.findViewById<TextView>(R.id.textSecondLine)
        nameView.setTextOrHide(topPanelData!!.name)

        // subtitle
        val subtitleView = topPanelView.findViewById<TextView>(R.id.textThirdLine)
        subtitleView.setTextOrHide(topPanelData!!.subtitle)

        return topPanelView
    }

    /**
     * Adds the divider only if the theme attribute resolves to a resource. The FrameLayout is
     * created with attr as its default style attribute, so its look comes from that style.
     */
    private fun addSizedDividerLayout(container: ViewGroup, @AttrRes attr: Int) {
        val topDividerResId = ResourceUtils.resolveAttributeResourceId(attr, activity!!)
        if (topDividerResId != 0) {
            val topDividerLayout = FrameLayout(activity!!, null, attr)
            topDividerLayout.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            container.addView(topDividerLayout)
        }
    }

    /**
     * Fills the edge where no header or icon row exists with a separatorHeight strip in the dialog
     * background colour. Its outer corners are rounded: the bottom ones when roundBottom is true,
     * the top ones otherwise.
     */
    private fun addEmptyPanel(container: ViewGroup, roundBottom: Boolean) {
        val emptySpaceView = FrameLayout(activity!!)
        emptySpaceView.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, separatorHeight)
        val emptySpaceBackground = if (roundBottom) {
            createRoundRect(backgroundColor, bottomLeft = itemDividerSize, bottomRight = itemDividerSize)
        } else {
            createRoundRect(backgroundColor, topLeft = itemDividerSize, topRight = itemDividerSize)
        }
        emptySpaceView.background = emptySpaceBackground
        container.addView(emptySpaceView)
    }

    /**
     * Picks the separator drawables drawn over the list. Both flags true gives a LayerDrawable of
     * the two. Only one flag with a resolved drawable gives that drawable alone. Neither gives
     * null, and the caller then adds the list directly.
     */
    private fun createPanelBackground(roundTop: Boolean, roundBottom:Boolean): Drawable? {
        val topElevationDrawable = if (roundTop) ResourceUtils.resolveDrawable(R.attr.popup_menu_panel_separator_top, activity!!) else null
        val bottomElevationDrawable = if (roundBottom) ResourceUtils.resolveDrawable(R.attr.popup_menu_panel_separator_bottom, activity!!) else null

        return when {
            topElevationDrawable != null && bottomElevationDrawable != null ->
                LayerDrawable(arrayOf(topElevationDrawable, bottomElevationDrawable))
            topElevationDrawable == null -> bottomElevationDrawable
            else -> topElevationDrawable
        }
    }

    // == OVERRIDE ==
    override val outerPadding: Int
        get() = maxDialogWidth

    override fun getWidthRatio(): Float = .8f

    override fun getFixedHeight(): Int = 0

    /**
     * Wide layout gets 270dp. Otherwise landscape or tablet gets 400dp, and any other case returns
     * Integer.MAX_VALUE so this method imposes no width limit.
     */
    override fun getFixedWidth(): Int {
        return if (wideLayout) {
            ResourceUtils.dpToPxInt(270)
        } else if (ResourceUtils.isLandscape() || ResourceUtils.isTablet()){
            ResourceUtils.dpToPxInt(400)
        } else {
            Integer.MAX_VALUE
        }
    }

    /**
     * Called once from createContentView with the current filter, and again whenever the activity
     * reports a change. Each part is tinted only if its theme flag is set.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        if (hasTopPanelIcon) {
            topPanelView?.let {
                val background = it.background;
                background?.colorFilter = colorFilter
            }
        }
        if (hasIconTint) {
            additionalMenuItemData.forEach { it.icon?.colorFilter = colorFilter }
            // List icons are tinted in getView, so a redraw makes the adapter apply the new
            // AbsMainActivity.colorFilter.
            menuAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Registering here is paired with removeColorFilterListener in onDestroy().
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? AbsMainActivity)?.setOnColorFilterListener(this)
    }

    /**
     * Called after the factory has set the dialog's state. A null menu dismisses the dialog and
     * yields no content.
     */
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (menu == null) {
            dismiss()
            return null
        }

        // Must come before the window's content is set, or the window feature request is refused.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        hasTopPanelIcon = ResourceUtils.resolveBooleanAttr(R.attr.context_menu_top_panel_icon, activity!!)
        hasIconTint = ResourceUtils.resolveBooleanAttr(R.attr.context_menu_item_icon_tint, activity!!)
        backgroundColor = ResourceUtils.resolveColor(R.attr.context_menu_background, activity!!)
        itemBackgroundColor = ResourceUtils.resolveColor(R.attr.context_menu_item_ripple_background, activity!!)
        itemDividerSize = ResourceUtils.resolveDimenPixelSize(R.attr.context_menu_divider_size, activity!!)

        // reads menu
        val menuSize = menu!!.size()
        // Copies the items out of the Menu so they can be sorted without changing the caller's
        // menu.
        val menuItems = ArrayList<MenuItem>(menuSize)
        for (i in 0 until menuSize) {
            menuItems.add(menu!!.getItem(i))
        }
        // sort menu items
        menuItems.sortWith(Comparator { lhs, rhs ->
            lhs.order.compareOrder(rhs.order)
        })

        // create root view
        val rootView = LinearLayout(activity)
        // The vertical order of children is: header or empty strip, divider, list, divider, and
        // icon row or empty strip.
        rootView.orientation = LinearLayout.VERTICAL
        val rootBackground = ResourceUtils.resolveDrawable(R.attr.context_menu_root_background, activity!!)
        rootView.background = rootBackground.roundDrawable(itemDividerSize, resources)

        // panel with title
        if (topPanelData != null) {
            topPanelView = createTopPanel(inflater!!, rootView)
            rootView.addView(topPanelView)

            // add divider between top panel and list
            addSizedDividerLayout(rootView, R.attr.context_menu_top_divider)

            // With no click action the header arrow is hidden and the header gets no click
            // listener. With an action, a click dismisses first and then invokes it.
            if (topPanelClickAction == null) {
                topPanelView!!.findViewById<View>(R.id.imageArrow).visibility = View.GONE
            } else {
                topPanelView!!.setOnClickListener {
                    dismiss()
                    topPanelClickAction?.invoke()
                }
            }
        } else {
            addEmptyPanel(rootView, false)
        }

        // create list view
        val listView = ListView(activity, null, R.attr.context_menu_list_style)

        // items with an order from 262144 on go to the additional panel
        additionalMenuItemData = menuItems.filter { it.order >= 262144 }
        // roundTop follows whether a header exists, and roundBottom follows whether the icon row
        // has items.
        val withAdditionalPanel = topPanelView != null
        val panelBackground = createPanelBackground(withAdditionalPanel, !additionalMenuItemData.isEmpty())
        if (panelBackground != null) {
            val panelLayout = FrameLayout(activity!!)
            // The wrapper takes the weighted space between the top and bottom parts, and the list
            // wraps its content inside it. The separators are set as the wrapper's foreground so
            // they draw over the list.
            val layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0).apply {
                weight = 1f
            }
            panelLayout.layoutParams = layoutParams
            panelLayout.foreground = panelBackground

            listView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

            panelLayout.addView(listView)
            rootView.addView(panelLayout)
        } else {
            // With no separators the list itself takes the weighted remaining height.
            val layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0).apply {
                weight = 1f
            }
            listView.layoutParams = layoutParams
            rootView.addView(listView)
        }

        // A transparent selector leaves press feedback to each item's ripple background from the
        // adapter.
        listView.selector = ColorDrawable(Color.TRANSPARENT)
        listView.onItemClickListener = this
        val divider = ResourceUtils.resolveDrawable(R.attr.context_menu_divider, activity!!)
        listView.divider = divider
        listView.dividerHeight = ResourceUtils.resolveDimenPixelSize(R.attr.context_menu_divider_height, activity!!)
        listView.setPadding(0, 0, 0, 0)

        if (!additionalMenuItemData.isEmpty()) {
            additionalPanelView = createAdditionalPanel(inflater!!, rootView.context, additionalMenuItemData)
            addSizedDividerLayout(rootView, R.attr.context_menu_additional_top_divider)
            rootView.addView(additionalPanelView)
        } else {
            addEmptyPanel(rootView, true)
        }


        // The condition is the complement of the filter above, so each item appears either in the
        // list or in the icon row, never in both.
        val menuItemsMinusAdditionalItems = ArrayList<MenuItem>()
        for (menuItem in menuItems) {
            if (menuItem.order < 262144) {
                menuItemsMinusAdditionalItems.add(menuItem)
            }
        }

        // adapter
        val menuItemArrayList = menuItemsMinusAdditionalItems.toArrayList()
        menuAdapter = ContextMenuAdapter(menuItemArrayList)
        listView.adapter = menuAdapter

        // set color filter
        onColorFilterChanged(AbsMainActivity.colorFilter)

        // wide-layout
        if (wideLayout) {
            // The wide layout drops the window to the top right with the popup animation, like an
            // overflow popup.
            val window = dialog!!.window
            val layoutParams = window!!.attributes
            layoutParams.gravity = Gravity.TOP or Gravity.RIGHT
            layoutParams.windowAnimations = R.style.PopupWindowAnimStyle

            dialog?.window?.attributes = layoutParams

            // marginTop and marginRight are dp values, 5 each, so both become 5dp in pixels.
            val marginTopScaled = ResourceUtils.dpToPxInt(marginTop)
            val marginRightScaled = ResourceUtils.dpToPxInt(marginRight)

            // margins
            val rootLayoutParams = ViewGroup.MarginLayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            rootLayoutParams.topMargin = marginTopScaled
            rootLayoutParams.rightMargin = marginRightScaled
            rootView.layoutParams = rootLayoutParams

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // below api 21 the margins are applied as padding of a wrapping layout
                val rootViewWithMargins = FrameLayout(activity!!)
                rootViewWithMargins.setPadding(0, marginTopScaled, marginRightScaled, 0)
                rootViewWithMargins.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                rootViewWithMargins.addView(rootView)
                return rootViewWithMargins
            }
        }


        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance across configuration changes, so the menu, listeners and header data
        // survive; they are only held in fields, not saved to the Bundle.
        setRetainInstance(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the listener set up in onActivityCreated, so the activity drops its
        // reference to this destroyed dialog.
        val activity = activity

        if (activity is AbsMainActivity) {
            activity.removeColorFilterListener(this)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismissed()
    }

    // == INTERFACES ==
    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // position indexes the adapter's list, which holds only the items below the order
        // threshold, in sorted order.
        onMenuItemSelected(menuAdapter!!.getItemAt(position))
    }

    // == PUBLIC ==
    fun setOnMenuItemClickListener(onMenuItemClickListener: PopupMenu.OnMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener
    }

    fun setTopPanelData(topPanelData: SearchItem?) {
        this.topPanelData = topPanelData
    }

    fun setOnDismissListener(listener: BaseDialog.DismissListener) {
        onDismissListener = listener
    }

    fun setMenu(menu: Menu?) {
        this.menu = menu
    }

    // == INNER CLASSES ==
    private class CoverLoadCallback(private val cover: SimpleDraweeView, private val size: Int) : Consumer<String> {
        /**
         * Loads the emitted URL as a square image of size pixels. The view's current background is
         * passed to the background setter.
         */
        override fun accept(coverUrl: String) {
            CoverUtils.loadSquareImage(coverUrl, cover, size, null, AbsAudiosAdapter.createBackgroundSetter(cover, cover.background))
        }
    }

    private inner class ContextMenuAdapter(data: ArrayList<MenuItem>) : SimpleListAdapter<MenuItem>(activity!!, data) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycles convertView but builds a new ripple background on each call.
            val view = convertView ?: inflateView(R.layout.context_menu_item, parent)

            // menu item background
            val menuBackground = createRippleDrawable(backgroundColor, itemBackgroundColor)
            view.background = menuBackground

            val menuItem = getItemAt(position)

            // action text
            val textView = view.findViewById<TextView>(R.id.text)
            textView.text = menuItem.title

            // action icon
            val imageView: ImageView = view.findViewById(R.id.icon)
            if (hasIconTint) {
                // The tint goes on the ImageView, not the shared icon drawable, so recycled rows
                // pick up the latest filter on each bind.
                imageView.setColorFilter(AbsMainActivity.colorFilter)
            }
            imageView.setImageDrawable(menuItem.icon)

            return view
        }
    }

    // == companion ==
    companion object {
        /**
         * Computed once when the companion is first used.
         */
        private var separatorHeight = ResourceUtils.dpToPxInt(10)
        private var marginTop = 5
        private var marginRight = 5

        /**
         * Orders two Ints in the same way as Integer.compare, for example 3 against 7 gives -1 and
         * 7 against 7 gives 0. Sorting with sortWith is stable, so items of equal order keep their
         * menu index order.
         */
        fun Int.compareOrder(other: Int) = if (this < other) -1 else if (this == other) 0 else 1

        fun createRoundRect(backgroundColor: Int,
                          topLeft: Int = 0, topRight: Int = 0, bottomLeft: Int = 0, bottomRight: Int = 0): Drawable {
            // Each corner radius is given twice, as x and y, so corners are circular. With no
            // inset or inner radii the shape is a filled rounded rectangle.
            val shape = RoundRectShape(
                    floatArrayOf(topLeft.toFloat(), topLeft.toFloat(),
                            topRight.toFloat(), topRight.toFloat(),
                            bottomLeft.toFloat(), bottomLeft.toFloat(),
                            bottomRight.toFloat(), bottomRight.toFloat()),
                    null,
                    null)
            val shapeDrawable = ShapeDrawable(shape)
            shapeDrawable.paint.color = backgroundColor

            return shapeDrawable
        }

        fun createRippleDrawable(backgroundColor: Int, rippleColor: Int,
                                         topLeft: Int = 0, topRight: Int = 0, bottomLeft: Int = 0, bottomRight: Int = 0): Drawable {
            val backgroundDrawable = createRoundRect(backgroundColor, topLeft, topRight, bottomLeft, bottomRight)

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The black round rect is the ripple mask, and only its shape matters there, so
                // the ripple stays inside the same rounded corners as the background.
                val rippleDrawable = RippleDrawable(ColorStateList.valueOf(rippleColor),
                        backgroundDrawable, createRoundRect(Color.BLACK, topLeft, topRight, bottomLeft, bottomRight))

                rippleDrawable
            } else {
                val stateDrawable = StateListDrawable()
                // The pressed state is added first because StateListDrawable uses the first
                // matching state. The empty state set that follows matches every other state.
                stateDrawable.addState(intArrayOf(android.R.attr.state_pressed),
                        createRoundRect(rippleColor, topLeft, topRight, bottomLeft, bottomRight))
                stateDrawable.addState(intArrayOf(), backgroundDrawable)

                stateDrawable
            }
        }

        /**
         * Returns a new menu with the items of [menu] that are hidden or unavailable, except the playlist item
         */
        fun copyVisibleMenu(menu: Menu, context: Context): Menu {
            // PopupMenu is used only to obtain an empty menu instance
            val emptyMenu = PopupMenu(context, null).menu

            // The copy keeps group, id, order, title and icon only; other item properties are not
            // carried over.
            val count = menu.size()
            for (i in 0 until count) {
                val menuItem = menu.getItem(i)
                // take only hidden or unavailable items
                if ((!menuItem.isVisible || !isActionAvailable(menuItem)) && menuItem.itemId != R.id.playlist) {
                    val addedItem = emptyMenu.add(menuItem.groupId, menuItem.itemId, menuItem.order, menuItem.title)
                    addedItem.icon = menuItem.icon
                }
            }

            return emptyMenu
        }

        @SuppressLint("RestrictedApi")
        private fun isActionAvailable(menuItem: MenuItem): Boolean {
            try {
                // Items that are not MenuItemImpl count as available. If the check throws, the
                // item also counts as available and is copied only if it is hidden.
                return menuItem !is MenuItemImpl || menuItem.isActionButton()
            } catch (e: Exception) {
                return true
            }

        }

        fun newInstance(context: Context, onMenuItemClickListener: PopupMenu.OnMenuItemClickListener,
                                   menu: Menu, topPanelData: SearchItem? = null, topPanelClickAction: (() -> Unit)? = null, wideLayout: Boolean = false): ContextMenuDialog {
            // context must be a FragmentActivity, or the cast throws ClassCastException.
            val fm = (context as FragmentActivity).supportFragmentManager
            return newInstance(fm, onMenuItemClickListener, menu, topPanelData, topPanelClickAction, wideLayout)
        }

        fun newInstance(fm: FragmentManager, onMenuItemClickListener: PopupMenu.OnMenuItemClickListener,
                                   menu: Menu, topPanelData: SearchItem? = null, topPanelClickAction: (() -> Unit)? = null, wideLayout: Boolean = false): ContextMenuDialog {
            // All state is set before showDialog, because createContentView reads it when the
            // dialog builds its view.
            val contextMenuDialog = ContextMenuDialog()
            contextMenuDialog.setOnMenuItemClickListener(onMenuItemClickListener)
            contextMenuDialog.wideLayout = wideLayout
            contextMenuDialog.setMenu(menu)
            contextMenuDialog.setTopPanelData(topPanelData)
            contextMenuDialog.topPanelClickAction = topPanelClickAction
            contextMenuDialog.showDialog(fm, ContextMenuDialog::class.java.simpleName)
            return contextMenuDialog
        }
    }
}
