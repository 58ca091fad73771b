/*
 * Builds and runs a plugin's side menu. A subclass supplies the layout and its own items, and
 * inflateMenu wraps that layout in a ScrollView after adding a column that holds a spacer and the
 * settings, store and equalizer entries. inflateMenu must run before most other methods, because
 * it sets rootView, the lateinit views and the three fixed entries in menuItems. menuItems is the
 * shared list that selection, click wiring and tinting walk. selectItem and applyColorFilter read
 * flags on MenuFragment to decide whether the backgrounds, icons or titles of selected and
 * unselected items get colored.
 */
package io.landaria.player.plugin

import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.MenuFragment
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.resetColorFilter
import io.landaria.player.Views.Compound.CompoundMenuItem

/**
 * Subclasses give the layout, title, sections, item tinting and click handling; this base owns the
 * fixed entries and the scroll container.
 */
abstract class AbsMenuController(
        protected val menuFragment: MenuFragment,
        protected val absPlugin: AbsPlugin<*>) {

    abstract val layoutResId: Int

    abstract fun getTitleResId(): Int

    var rootView: ViewGroup? = null
        private set

    var scrollView: ViewGroup? = null
        private set

    /**
     * Starts with the three fixed entries from inflateMenu, then grows through addMenuItemById;
     * nothing stops the same id being added twice.
     */
    val menuItems: MutableList<CompoundMenuItem> = ArrayList()
    private lateinit var additionalMenuItems: LinearLayout
    private lateinit var space: LinearLayout
    private var extraView: View? = null
    private lateinit var compoundSettings: CompoundMenuItem
    private lateinit var compoundEqualizer: CompoundMenuItem
    private lateinit var compoundStore: CompoundMenuItem
    /**
     * The dot inside the store row's wrapper layout, exposed read-only so callers can show or hide
     * it.
     */
    lateinit var itemShopDot: View
        private set

    /**
     * Filled by reflection on the first pre-Lollipop tint call and reused after that; a non-null
     * glowBottomDrawable is taken to mean all four are cached.
     */
    private var edgeTopDrawable: Drawable? = null
    private var glowTopDrawable: Drawable? = null
    private var edgeBottomDrawable: Drawable? = null
    private var glowBottomDrawable: Drawable? = null

    open fun onDestroyView() {}

    abstract fun initViews()

    abstract fun getSection(position: Int): PluginFragmentItem

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false

    /**
     * Gives the layout id when the state has a modified queue, is the service's current state, or
     * is the state the plugin controller holds for its plugin id; any other state gets null.
     */
    open fun getStateMenuId(state: AbsState<*>): Int? =
            if (state.isQueueModified || state == PlayingService.currentState || state == App.pluginController.getStateFor(state.pluginId))
                layoutResId
            else null

    /**
     * The view must be a ViewGroup with no parent, since it is cast and then added to a new
     * ScrollView. rootView is set before initViews so a subclass can look up its views there.
     */
    fun inflateMenu(view: View, context: Context): ViewGroup {
        rootView = view as ViewGroup
        initViews()

        additionalMenuItems = LinearLayout(context).apply {
            clipChildren = false
            clipToPadding = false
            // The 18 dp bottom margin keeps the last fixed entry off the bottom edge of the scroll
            // area.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { bottomMargin = ResourceUtils.dpToPxInt(18) }
            orientation = LinearLayout.VERTICAL
        }

        view.addView(additionalMenuItems)

        space = LinearLayout(context).apply {
            clipChildren = false
            clipToPadding = false
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP
        }

        compoundSettings = LayoutInflater.from(context)
                .inflate(ResourceUtils.resolveAttributeResourceId(R.attr.iconStyle, context),
                        additionalMenuItems, false) as CompoundMenuItem

        compoundEqualizer = LayoutInflater.from(context)
                .inflate(ResourceUtils.resolveAttributeResourceId(R.attr.iconEqualizerStyle, context),
                        additionalMenuItems, false) as CompoundMenuItem

        val itemShop = LayoutInflater.from(context).inflate(R.layout.li_store, additionalMenuItems, false) as ViewGroup
        compoundStore = itemShop.findViewById(R.id.itemShopMenu)
        itemShopDot = itemShop.findViewById(R.id.itemShopDot)

        // The spacer comes first so any view from addExtraView sits above settings, store and
        // equalizer, in that order.
        additionalMenuItems.let {
            it.addView(space)
            it.addView(compoundSettings)
            it.addView(itemShop)
            it.addView(compoundEqualizer)
        }

        // The inner compoundStore is listed rather than its itemShop wrapper, so clicks, selection
        // and tint reach the menu item itself.
        menuItems += compoundSettings
        menuItems += compoundEqualizer
        menuItems += compoundStore

        // isFillViewport stretches short content to the viewport height, so the fixed column can
        // reach the bottom.
        return ScrollView(context).apply {
            isFillViewport = true
            addView(view)
            setVerticalScrollBarEnabled(false)
        }.also {
            scrollView = it
        }
    }

    /**
     * Needs inflateMenu to have run, because rootView is force-unwrapped, and the id should name a
     * CompoundMenuItem in the subclass layout.
     */
    protected fun addMenuItemById(id: Int) {
        menuItems += rootView!!.findViewById<CompoundMenuItem>(id)
    }

    /**
     * The fixed entries are matched by reference, so a click on them reports R.id.equalizer,
     * settings or store whatever id their inflated view carries.
     */
    private fun getMenuItemId(itemView: View): Int {
        return when {
            itemView == compoundEqualizer -> R.id.equalizer
            itemView == compoundSettings -> R.id.settings
            itemView == compoundStore -> R.id.store
            else -> itemView.id
        }
    }

    /**
     * Inflated with rootView only for layout params, then attached to the spacer. A second call
     * adds another view, and extraView keeps only the latest one.
     */
    fun addExtraView(context: Context) {
        extraView = LayoutInflater.from(context).inflate(R.layout.li_menu_place, rootView, false).also {
            menuFragment.configureLinearTrial(it!!)
            space.addView(it)
        }
    }

    abstract fun setItemColorFilter(itemId: Int, colorFilter: ColorFilter)

    /**
     * Lollipop and later return at once; older versions patch the scroll view's over-scroll
     * drawables directly.
     */
    private fun setEdgeGlowColorFilter(colorFilter: ColorFilter?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return

        if (glowBottomDrawable != null) {
            edgeTopDrawable!!.colorFilter = colorFilter
            glowTopDrawable!!.colorFilter = colorFilter
            edgeBottomDrawable!!.colorFilter = colorFilter
            glowBottomDrawable!!.colorFilter = colorFilter
            return
        }

        // Pre-Lollipop scroll views keep their over-scroll drawables in private fields, reached by reflection
        try {
            val superClass = scrollView!!.javaClass
            val mEdgeGlowTop = superClass.getDeclaredField("mEdgeGlowTop")
            mEdgeGlowTop.isAccessible = true
            val edgeGlowTopObject: Any? = mEdgeGlowTop.get(scrollView)

            if (edgeGlowTopObject != null) {
                val cls = edgeGlowTopObject.javaClass
                val mEdge = cls.getDeclaredField("mEdge")
                mEdge.isAccessible = true
                edgeTopDrawable = mEdge.get(edgeGlowTopObject) as Drawable
                edgeTopDrawable!!.colorFilter = colorFilter
                val mGlow = cls.getDeclaredField("mGlow")
                mGlow.isAccessible = true
                glowTopDrawable = mGlow.get(edgeGlowTopObject) as Drawable
                glowTopDrawable!!.colorFilter = colorFilter
            }
            val mEdgeGlowBottom = superClass.getDeclaredField("mEdgeGlowBottom")
            mEdgeGlowBottom.isAccessible = true
            val edgeGlowBottomObject: Any? = mEdgeGlowBottom.get(scrollView)
            // The bottom glow's fields are looked up on the top glow's class, so the bottom
            // drawables are only cached when the top glow exists too.
            if (edgeGlowBottomObject != null && edgeGlowTopObject != null) {
                val cls = edgeGlowTopObject.javaClass
                val mEdge = cls.getDeclaredField("mEdge")
                mEdge.isAccessible = true
                edgeBottomDrawable = mEdge.get(edgeGlowBottomObject) as Drawable
                edgeBottomDrawable!!.colorFilter = colorFilter
                val mGlow = cls.getDeclaredField("mGlow")
                mGlow.isAccessible = true
                val bottomGlow = mGlow.get(edgeGlowBottomObject)
                glowBottomDrawable = bottomGlow as Drawable
                glowBottomDrawable!!.colorFilter = colorFilter
            }
        } catch (e: Exception) {
        }

    }

    abstract fun setExpanded(isExpand: Boolean)

    abstract fun setRootView(view: ViewGroup)

    abstract fun onItemClicked(itemId: Int)

    /**
     * When backgroundTinted and selectedOnlyTinted are both true, only the selected item's
     * background gets the filter. The icons of unselected ordinary items get the filter and the
     * selected one's icon is cleared, while the three fixed entries' icons are left alone.
     */
    fun applyColorFilter(itemId: Int?, colorFilter: ColorFilter?) {
        if (scrollView != null) {
            setEdgeGlowColorFilter(colorFilter)
        }

        if (menuFragment.backgroundTinted) {
            menuItems.forEach {
                if (!menuFragment.selectedOnlyTinted || it.isSelected) {
                    it.background.colorFilter = colorFilter
                }
            }
        }

        if (menuFragment.selectedOnlyTinted) {
            val usualItems = menuItems.filter {
                it != compoundEqualizer && it != compoundSettings && it != compoundStore
            }

            usualItems.forEach {
                it.setImageItemColor(if (!it.isSelected) colorFilter else null)
            }

        }

        // Runs after the tint passes, so in colored mode the selected item ends up with the
        // fragment's colors and the others are cleared.
        if (menuFragment.itemsColored) {
            menuItems.forEach {
                if (it.isSelected) {
                    menuFragment.applyItemColors(it)
                } else {
                    it.setImageItemColor(null)
                    it.setTitleItemColor(null)
                }
            }
        }
    }

    /**
     * Only items already in menuItems get the listener, so call this after inflateMenu and any
     * addMenuItemById calls.
     */
    fun setOnItemClickListener(onClickListener: (View, Int) -> Unit) {
        menuItems.forEach {
            it.setOnClickListener { v -> onClickListener(v, getMenuItemId(v)) }
        }
    }

    /**
     * Returns null before inflateMenu. The fixed ids map to the stored entries, and any other id
     * is looked up in the subclass layout.
     */
    fun getItemById(id: Int): CompoundMenuItem? {
        return rootView?.let {
            when (id) {
                R.id.settings -> compoundSettings
                R.id.equalizer -> compoundEqualizer
                R.id.store -> compoundStore
                else -> it.findViewById<CompoundMenuItem>(id)
            }
        }
    }

    fun setMenuVisible(itemVisible: Boolean) {
        if (rootView != null) {
            additionalMenuItems.visibility = if (itemVisible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Every item is deselected first, so an unknown id leaves nothing selected. In background-tint
     * mode all backgrounds are reset before AbsMainActivity.colorFilter goes on the selected one.
     */
    fun selectItem(itemId: Int) {
        menuItems.forEach { it.isSelected = false }

        val selectedItem = getItemById(itemId)

        selectedItem?.isSelected = true

        if (menuFragment.itemsColored) {
            menuItems.forEach {
                it.setImageItemColor(null)
                it.setTitleItemColor(null)
            }
            menuFragment.applyItemColors(selectedItem)
        }

        if (menuFragment.selectedOnlyTinted) {
            if (menuFragment.backgroundTinted) {
                menuItems.forEach { it.background.resetColorFilter() }
                selectedItem?.background?.colorFilter = AbsMainActivity.colorFilter
            }
            menuItems.filter {
                it != compoundEqualizer && it != compoundSettings && it != compoundStore
            }.forEach {
                it.setImageItemColor(AbsMainActivity.colorFilter)
            }

            selectedItem?.setImageItemColor(null)
        }
    }

    /**
     * The same padding goes above and below the spacer, e.g. 12 gives 12 px top and bottom.
     */
    fun setSpacePadding(padding: Int) {
        space.setPadding(0, padding, 0, padding)
    }

    val pluginName: String
        get() = absPlugin.name

    /**
     * Removes only the view from the latest addExtraView call.
     */
    fun removeExtraView() {
        space.removeView(extraView)
        extraView = null
    }

    companion object
}
