/*
 * Shows a fixed list of FAQ entries in an expandable list, with each title as a group and its
 * answer text as the single child, where links can be tapped. newInstance stores a flag under key
 * in the arguments. compact reads that flag, defaults to true when it is absent, and affects only
 * the dialog height. The third entry is added only when BuildConfig.PAID is false.
 */
package io.landaria.player.Dialogs

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.annotation.StringRes
import io.landaria.player.BuildConfig
import io.landaria.player.R

class FAQDialog : AbsThemedDialog() {
    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_width)

    private val compact: Boolean
        get() = arguments?.getBoolean(key, true) ?: true
    /**
     * Compact mode divides the base height by 1.8; for example, 900 px becomes 500 px.
     */
    override fun getFixedHeight(): Int {
        val baseHeight = resources.getDimensionPixelSize(R.dimen.dialog_height)
        return if (compact) {
            (baseHeight / 1.8f).toInt()
        } else {
            baseHeight
        }
    }

    override val layoutId: Int
        get() = R.layout.dialog_faq


    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)

        val listView = root.findViewById<View>(R.id.entriesList) as ExpandableListView

        val faqItems = FaqItem.items
        listView.setAdapter(FaqAdapter(faqItems))
        listView.setGroupIndicator(null)
        listView.setChildIndicator(null)
    }

    class FaqItem private constructor(@StringRes val titleResId: Int, @StringRes val detailResId: Int) {
        companion object FaqItemCompanion {
            /**
             * Builds a new list in a fixed order on every access.
             */
            val items: List<FaqItem>
                get() {
                    val spans = arrayListOf<FaqItem>()
                    spans.add(FaqItem(R.string.faq_item_title1, R.string.faq_item_detail1))
                    spans.add(FaqItem(R.string.faq_item_title2, R.string.faq_item_detail2))
                    if (!BuildConfig.PAID) {
                        spans.add(FaqItem(R.string.faq_item_title3, R.string.faq_item_detail3))
                    }
                    return spans
                }
        }
    }

    private inner class FaqAdapter(private val items: List<FaqItem>) : BaseExpandableListAdapter() {
        override fun getGroupCount(): Int {
            return items.size
        }

        /**
         * Each group has exactly one child, which holds its detail text.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            return 1
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return 0
        }

        override fun getChildView(groupPosition: Int, childPosition: Int,
                                  isLastChild: Boolean, convertView: View?,
                                  parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                // Link handling is set only when the view is inflated; recycled views keep it.
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_faq_content, parent, false) as TextView
                convertView.setLinksClickable(true)
                convertView.setMovementMethod(LinkMovementMethod.getInstance())
            }
            (convertView as TextView).text = getString(items[groupPosition].detailResId)
            return convertView
        }

        /**
         * Returns null; the views read items directly instead of going through the group or child
         * objects.
         */
        override fun getGroup(groupPosition: Int): Any? {
            return null
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            return null
        }

        override fun getGroupId(groupPosition: Int): Long {
            // Ids come from each FaqItem object's hashCode. The adapter holds one list, so the ids
            // stay fixed for its lifetime, which hasStableIds promises.
            return items[groupPosition].hashCode().toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean,
                                  convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_faq_group, parent, false)
            }
            (convertView as TextView).setText(items[groupPosition].titleResId)
            return convertView
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }

        override fun hasStableIds(): Boolean {
            return true
        }
    }

    companion object FaqDialogCompanion {
        /**
         * The argument key under which newInstance stores the flag that compact reads.
         */
        val key = "onlyAboutPurchase"

        fun newInstance(onlyAboutPurchase: Boolean): FAQDialog {
            val frg = FAQDialog()
            val bundle = Bundle()
                bundle.putBoolean(key, onlyAboutPurchase)
            frg.arguments = bundle
            return frg
        }
    }

}
