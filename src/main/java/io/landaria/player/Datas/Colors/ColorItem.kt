package io.landaria.player.Datas.Colors

import android.graphics.ColorFilter

/**
 * A colour of the palette, with an optional name and filter.
 */
class ColorItem(val name: String?, val color: Int, val filter: ColorFilter?)
