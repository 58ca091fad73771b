/*
 * A fluent wrapper that fills one Android Bundle through chained put calls, each of which returns
 * the builder, and keeps a message string alongside it.
 */
package io.landaria.player.Datas.v

import android.os.Bundle

class BundleBuilder(val message: String) {
    private var bundleInstance: Bundle? = null
    fun putInt(key: String, value: Int): BundleBuilder {
        bundle.putInt(key, value)
        return this
    }
    fun putIntegerList(key: String, value: ArrayList<Int>?): BundleBuilder {
        bundle.putIntegerArrayList(key, value)
        return this
    }
    fun putBoolean(key: String, value: Boolean): BundleBuilder {
        bundle.putBoolean(key, value)
        return this
    }

    // Created lazily on first access
    val bundle: Bundle
        get() {
            // Every put goes through bundle, so all of them write into the one instance made on
            // first access.
            if (bundleInstance == null) bundleInstance = Bundle()
            return bundleInstance!!
        }
}
