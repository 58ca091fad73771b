/*
 * Builds a vertical header-plus-body view whose body container is either animated or snapped
 * between zero height and its measured natural height. Construction inflates the subclass layout,
 * makes the header row toggle the body, and registers a one-shot global layout listener that
 * records the body height before collapsing it. That recorded height is what expand and
 * expandInstantly restore, so they depend on the first non-zero layout pass having run. The
 * expanded flag always goes through setExpandedValue, which subclasses may override, and it
 * survives recreation through SavedState.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.graphics.ColorFilter
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.landaria.player.R
import io.landaria.player.Utils.ViewUtils

abstract class CompoundExpandable @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    protected val imageIcon: ImageView
    protected val textTitle: TextView
    protected val imageArrow: ImageView
    /**
     * Natural height of linearContainer in pixels; stays 0 until the first layout pass that gives
     * the container a non-zero height.
     */
    protected var heightContainer = 0
    protected val linearContainer: LinearLayout
    protected val linearItem: LinearLayout
    private var clickListener: OnCompoundClickListener? = null
    var isExpanded: Boolean = false
        protected set
    /**
     * Optional hook run once, right after the height is recorded and the initial expanded or
     * collapsed look has been applied.
     */
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    // Measures the container once, then keeps it collapsed unless it is expanded
    private fun getGlobalLayoutListener(): ViewTreeObserver.OnGlobalLayoutListener {
        return object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val height = linearContainer.height
                // The listener removes itself once a height is recorded, so a non-zero value here
                // means a second measurement, which is rejected.
                if (heightContainer != 0) {
                    throw IllegalStateException()
                }
                when (height) {
                    // A zero-height pass is ignored and the listener stays registered, waiting for
                    // a pass that yields a real height.
                    0 -> {
                    }
                    else -> {
                        heightContainer = height
                        linearContainer.viewTreeObserver.removeGlobalOnLayoutListener(this)
                        if (isExpanded) {
                            imageArrow.rotation = 180f
                        } else {
                            // Collapsing only after measuring lets heightContainer hold the full
                            // height instead of 0.
                            linearContainer.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0)
                        }
                        layoutListener?.onGlobalLayout()
                    }
                }
            }
        }

    }

    init {
        orientation = VERTICAL
        val layoutInflater = LayoutInflater.from(context)
        // layoutId is an abstract property read during this base-class init, so a subclass
        // override that returns one of its own fields sees that field before it is initialised.
        layoutInflater.inflate(layoutId, this, true)
        imageIcon = findViewById(R.id.imageIcon)!!
        textTitle = findViewById(R.id.textTitle)!!
        imageArrow = findViewById(R.id.imageArrow)!!
        linearContainer = findViewById(R.id.linearContainer)!!
        linearItem = findViewById(R.id.linearItem)!!
        linearItem.setOnClickListener{
            toggle()
        }

        linearContainer.viewTreeObserver.addOnGlobalLayoutListener(getGlobalLayoutListener())
    }

    fun expand() {
        setExpandedValue(true)
        // Animates toward heightContainer, so before the first measurement the target height is 0.
        ViewUtils.expandWithRotation(linearContainer, imageArrow, heightContainer)
    }

    fun collapseInstantly() {
        setExpandedValue(false)

        linearContainer.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0)
        imageArrow.rotation = 0f
    }


    fun collapse() {
        setExpandedValue(false)
        ViewUtils.collapseWithRotation(linearContainer, imageArrow)
    }

    protected open fun toggle() {
        // A listener that returns true consumes the click and leaves the state unchanged; a
        // missing listener or a false result falls through to the toggle.
        if (clickListener?.onClick(this) == true) {
            return
        }
        when (isExpanded) {
            true -> collapse()
            false -> expand()
        }
    }

    fun expandInstantly() {
        setExpandedValue(true)
        linearContainer.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, heightContainer)
        imageArrow.rotation = 180f
    }

    val containerChildCount: Int
        get() = linearContainer.childCount

    protected abstract val layoutId: Int

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Children declared in XML after the inflated header and container are moved into the container
        while (childCount > 2) {
            // Always taking index 2 keeps the XML order: with children C and D after the two
            // inflated views, C moves first and D then becomes index 2.
            val child = getChildAt(2)
            removeViewAt(2)
            linearContainer.addView(child)
        }
    }

    public override fun onRestoreInstanceState(state: Parcelable) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(state.superState)
        // Only the flag is restored; the layout listener reads isExpanded when it first measures,
        // so a restore before that pass decides the initial arrow and height.
        isExpanded = state.isExpanded
    }

    public override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()

        val ss = SavedState(superState!!)
        ss.setExpanded2(isExpanded)
        return ss
    }

    class SavedState : BaseSavedState {
        var isExpanded = false
            private set

        private constructor(source: Parcel) : super(source) {
            // The flag is stored as an int, 1 for expanded and 0 otherwise, matching
            // writeToParcel.
            isExpanded = source.readInt() == 1
        }

        constructor(superState: Parcelable) : super(superState) {}

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(if (isExpanded) 1 else 0)
        }

        fun setExpanded2(expanded: Boolean) {
            isExpanded = expanded
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    fun setArrowVisibility(visibility: Int) {
        imageArrow.visibility = visibility
    }

    open fun setColorFilter(colorFilter: ColorFilter?) {
        val background = linearItem.background
        // Assumes linearItem has a background drawable; the filter tints that drawable and the
        // invalidate redraws it.
        background.colorFilter = colorFilter
        linearItem.invalidate()
    }

    fun setExpandedAndPerformInstantly(newExpandedVal: Boolean) {
        // Passing the current value does nothing, so the layout params and the arrow are left as
        // they are.
        if (newExpandedVal == isExpanded) {
            return
        }
        when (newExpandedVal) {
            true -> expandInstantly()
            else -> collapseInstantly()
        }
    }

    protected open fun setExpandedValue(newExpandedVal: Boolean) {
        isExpanded = newExpandedVal
    }

    fun setInitialExpandedValue(expanded: Boolean) {
        // Must be called before the first measurement, because after it the listener has already
        // applied the initial look and a new value would not change it.
        if (heightContainer != 0) {
            throw IllegalStateException()
        }
        isExpanded = expanded
    }

    fun setOnClickCompoundExpandableClickListener(listener: OnCompoundClickListener) {
        clickListener = listener
    }

    fun setTitle(title: String) {
        textTitle.text = title
    }
}
