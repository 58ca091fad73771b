/*
 * Draws a playlist's cover mosaic into the five image views of a CoverImagesHolder.
 * loadPlaylistCovers first calls resizeHolderViews, which makes the four tiles square and sizes
 * the single big view. It then uses the number of URLs to pick the visible views, stretch some
 * tiles into full-height columns, set bottom corner radii and hand the URLs to loadCoversInto.
 * Layout params are changed in place, so the root is asked to lay out again at the end.
 * clearCovers and setFadeDurations act on the same five views and are called separately.
 */
@file:JvmName("AbsPlaylistFragmentKt")

package io.landaria.player.Fragments

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import io.landaria.player.R
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.ResourceUtils

/**
 * Lays out a square of coverAreaSize pixels in one of five ways: no covers (placeholder), one big
 * cover, two halves, three covers, or four quarters.
 */
fun loadPlaylistCovers(
        coverAreaSize: Int,
        coverUrls: List<String>,
        holder: AbsPlaylistFragment.CoverImagesHolder,
        context: Context,
        backRes: Int = R.attr.mediumBack,
        topCorner: Float? = null,
        rightCorner: Float? = null
) {
    // A null radius leaves that view's corner as it is. The three-cover and four-cover cases pass
    // 0f, which resets any rounding left on the same views by an earlier two-cover bind.
    val applyCornerRadius = { leftRadius: Float?, rightRadius: Float? ->
        if (leftRadius != null) {
            ColorUtils.setCornerRadii(holder.imageSongPicture1, bottomLeft = leftRadius)
        }
        if (rightRadius != null) {
            ColorUtils.setCornerRadii(holder.imageSongPicture2, bottomRight = rightRadius)
        }
    }
    val coverHolder1 = holder.imageSongPicture1.layoutParams as ViewGroup.MarginLayoutParams
    val coverHolder2 = holder.imageSongPicture2.layoutParams as ViewGroup.MarginLayoutParams
    val coverHolder4 = holder.imageSongPicture4.layoutParams as ViewGroup.MarginLayoutParams
    // Runs first so that every tile starts square at imgSize; the cases below only override
    // heights.
    val bigCoverSize = resizeHolderViews(coverAreaSize, holder)

    // Example: coverAreaSize = 200 with both margins 4 gives imgSize = (200 - 4 - 8) / 2 = 94 and
    // img8Size = 94 * 2 + 4 = 192. That is a full-height column equal to bigCoverSize.
    val imgSize = (coverAreaSize - coverHolder2.leftMargin - coverHolder2.rightMargin*2)/2
    val img8Size = imgSize*2 + coverHolder2.leftMargin

    val holdersImgList = arrayOf(
            holder.imageSongPicture1,
            holder.imageSongPicture2,
            holder.imageSongPicture3,
            holder.imageSongPicture4,
            holder.defaultPicture)

    // Five or more URLs fall into the else branch, and loadCoversInto then uses only the first
    // four.
    when(coverUrls.size) {
        0 -> {
            setVisibilities(holdersImgList, arrayOf(View.INVISIBLE,
                    View.INVISIBLE,
                    View.INVISIBLE,
                    View.INVISIBLE,
                    View.VISIBLE))

            // A backRes of 0 skips the placeholder, leaving whatever the big view showed before.
            if (backRes != 0) {
                holder.defaultPicture.setImageURI(null as String?)
                holder.defaultPicture.hierarchy.setPlaceholderImage(
                            ResourceUtils.resolveAttributeResourceId(backRes, context),
                            ScalingUtils.ScaleType.FIT_CENTER)
            }
        }
        1 -> {
            setVisibilities(holdersImgList, arrayOf(View.INVISIBLE,
                    View.INVISIBLE,
                    View.INVISIBLE,
                    View.INVISIBLE,
                    View.VISIBLE))
            // A single cover fills the big view and is loaded at bigCoverSize.
            loadCoversInto(coverUrls, bigCoverSize, arrayOf(holder.defaultPicture))
        }
        2 -> {
            setVisibilities(holdersImgList, arrayOf(View.VISIBLE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.INVISIBLE))
            // Two covers become two side-by-side columns, each imgSize wide and img8Size high.
            coverHolder1.height = img8Size
            coverHolder2.height = img8Size
            applyCornerRadius(topCorner, rightCorner)
            loadCoversInto(coverUrls, bigCoverSize, arrayOf(holder.imageSongPicture1, holder.imageSongPicture2))
        }
        3 -> {
            setVisibilities(holdersImgList, arrayOf(View.VISIBLE,
                    View.VISIBLE,
                    View.GONE,
                    View.VISIBLE,
                    View.INVISIBLE))
            // Three covers give a full-height column on the left (picture 1) and two stacked tiles
            // on the right (pictures 2 and 4), with picture 3 gone.
            coverHolder1.height = img8Size
            coverHolder2.height = imgSize
            coverHolder4.height = imgSize
            applyCornerRadius(topCorner, 0f)
            loadCoversInto(coverUrls, bigCoverSize, arrayOf(
                    holder.imageSongPicture1,
                    holder.imageSongPicture2,
                    holder.imageSongPicture4))
        }
        else -> {
            setVisibilities(holdersImgList, arrayOf(View.VISIBLE,
                    View.VISIBLE,
                    View.VISIBLE,
                    View.VISIBLE,
                    View.INVISIBLE))
            coverHolder1.height = imgSize
            coverHolder2.height = imgSize
            coverHolder4.height = imgSize
            applyCornerRadius(0f, 0f)
            loadCoversInto(coverUrls, bigCoverSize, arrayOf(
                    holder.imageSongPicture1,
                    holder.imageSongPicture2,
                    holder.imageSongPicture3,
                    holder.imageSongPicture4))
        }
    }
    // The layout params were mutated in place rather than set again, so a new layout pass is
    // needed for the sizes to apply.
    holder.root.requestLayout()
}

/**
 * Example: intentIcon = 200 with picture 2 margins of 4 left and 4 right gives tiles of 94 by 94
 * and a big view of 192 by 192, and 192 is returned. Only picture 2's margins feed the sums. No
 * layout is requested here, so the caller must request it.
 */
fun resizeHolderViews(intentIcon: Int, holder: AbsPlaylistFragment.CoverImagesHolder): Int {
    val coverHolder1 = holder.imageSongPicture1.layoutParams as ViewGroup.MarginLayoutParams
    val coverHolder2 = holder.imageSongPicture2.layoutParams as ViewGroup.MarginLayoutParams
    val coverHolder3 = holder.imageSongPicture3.layoutParams as ViewGroup.MarginLayoutParams
    val coverHolder4 = holder.imageSongPicture4.layoutParams as ViewGroup.MarginLayoutParams
    val bigCover = holder.defaultPicture.layoutParams as ViewGroup.MarginLayoutParams
    val imgSize = (intentIcon - coverHolder2.leftMargin - coverHolder2.rightMargin * 2) / 2
    val bigCoverSize = intentIcon - coverHolder2.rightMargin*2

    coverHolder1.width = imgSize
    coverHolder1.height = imgSize
    coverHolder2.width = imgSize
    coverHolder2.height = imgSize
    coverHolder3.width = imgSize
    coverHolder3.height = imgSize
    coverHolder4.width = imgSize
    coverHolder4.height = imgSize
    bigCover.width = bigCoverSize
    bigCover.height = bigCoverSize
    return bigCoverSize
}

fun loadCoversInto(
        albumsUrlsSet: List<String>,
        bigCoverSize: Int,
        holdersImgList: Array<SimpleDraweeView>) {
    // Views and URLs are matched by index: extra URLs are skipped, and views with no URL are left
    // untouched. Every image is requested at bigCoverSize, even the small tiles.
    albumsUrlsSet.forEachIndexed { index, albumUrl ->
        if (index < holdersImgList.size)
            CoverUtils.loadSquareImage(albumUrl, holdersImgList[index], bigCoverSize)
    }
}

fun clearCovers(holder: AbsPlaylistFragment.CoverImagesHolder) {
    // Clears the shown image of all five views, the big one included.
    holder.imageSongPicture1.setActualImageResource(0)
    holder.imageSongPicture2.setActualImageResource(0)
    holder.imageSongPicture3.setActualImageResource(0)
    holder.imageSongPicture4.setActualImageResource(0)
    holder.defaultPicture.setActualImageResource(0)
}

/**
 * Pairs views and values by index, so vis must be at least as long as imgsArr. Each caller in this
 * file passes five of each.
 */
fun setVisibilities(imgsArr: Array<SimpleDraweeView>, vis: Array<Int>) {
    for (i in imgsArr.indices) {
        imgsArr[i].visibility = vis[i]
    }
}

fun setFadeDurations(holder: AbsPlaylistFragment.CoverImagesHolder) {
    // The four tiles fade in over 150 ms and the big view over 300 ms.
    holder.imageSongPicture1.hierarchy.setFadeDuration(150)
    holder.imageSongPicture2.hierarchy.setFadeDuration(150)
    holder.imageSongPicture3.hierarchy.setFadeDuration(150)
    holder.imageSongPicture4.hierarchy.setFadeDuration(150)
    holder.defaultPicture.hierarchy.setFadeDuration(300)
}
