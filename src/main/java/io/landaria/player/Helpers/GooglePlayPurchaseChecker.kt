package io.landaria.player.Helpers

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import io.landaria.player.App
import io.landaria.player.BuildConfig
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Dialogs.StoreDialog
import io.landaria.player.R
import io.reactivex.Observable
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.ProductTypes
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener
import org.solovyev.android.checkout.Sku

/**
 * Google Play in-app billing through Checkout. Ownership comes only from the inventory Checkout
 * loads (purchases verified with BuildConfig.PLAY_PUBLIC_KEY) or from a completed purchase flow;
 * when Play billing cannot be reached, Checkout reports the products as unsupported and nothing is
 * owned. The SKUs seen owned are remembered in the secure preferences.
 *
 * trackedSkus gives the owned state this screen starts from for some SKUs; the others are reported
 * on their first check (a paid theme's screen shows its price when its SKU is first found not owned).
 */
class GooglePlayPurchaseChecker(
        private val activity: Activity,
        private val listener: RequestListener<Purchase>,
        trackedSkus: Map<String, Boolean> = emptyMap()
) {
    private val checkout = Checkout.forActivity(activity, billing).apply { start() }
    private val tracked = HashMap(trackedSkus)
    private val prices = HashMap<String, Sku.Price>()

    /** SKUs that became owned while this screen watched them. */
    val unactivatedSkus = MutableLiveData<List<String>>()

    /** SKUs that turned out not to be owned, with their Play price when known. */
    val pendingPurchases = MutableLiveData<List<Pair<String, Sku.Price?>>>()

    /** The player licence came from Play purchases and was applied. */
    val licenseResetEvent = MutableLiveData<Unit>()

    /** A player SKU turned out not to be owned. */
    val purchaseEvent = MutableLiveData<Unit>()

    /**
     * Loads the purchases and the details of skus; emits once on the main thread.
     */
    fun queryProducts(skus: List<String>): Observable<PurchaseSnapshot> =
            Observable.create { emitter -> load(skus) { emitter.onNext(it); emitter.onComplete() } }

    /**
     * Like queryProducts, for sku and the all-inclusive SKU.
     */
    fun checkProduct(sku: String, callback: (PurchaseSnapshot) -> Unit) {
        load(listOf(sku, ALL_INCLUSIVE), callback)
    }

    private fun load(skus: List<String>, callback: (PurchaseSnapshot) -> Unit) {
        val request = Inventory.Request.create().loadAllPurchases().loadSkus(ProductTypes.IN_APP, skus)
        checkout.loadInventory(request) { products ->
            val snapshot = PurchaseSnapshot(products.get(ProductTypes.IN_APP))
            skus.forEach { sku -> snapshot.getPurchaseDetails(sku)?.let { prices[sku] = it } }
            callback(snapshot)
        }
    }

    fun purchase(sku: String) {
        checkout.startPurchaseFlow(ProductTypes.IN_APP, sku, null, listener)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        checkout.onActivityResult(requestCode, resultCode, data)
    }

    fun destroy() {
        checkout.stop()
    }

    /**
     * Remembers the state; a change is reported through unactivatedSkus or pendingPurchases (and
     * purchaseEvent for a player SKU).
     */
    fun trackSku(sku: String, owned: Boolean) {
        val wasOwned = tracked.put(sku, owned)
        markSkuPurchased(sku, owned)
        if (wasOwned == owned) return
        if (owned) {
            unactivated.add(sku)
            unactivatedSkus.value = listOf(sku)
        } else {
            unactivated.remove(sku)
            pendingPurchases.value = listOf(sku to prices[sku])
            if (sku in playerSkus) purchaseEvent.value = Unit
        }
    }

    /**
     * Applies SKUs bought on this screen; the premium SKU stands for both player SKUs. A player
     * licence that results is announced through licenseResetEvent.
     */
    fun activateSku(sku: String) {
        val skus = if (sku == PREMIUM) playerSkus else listOf(sku)
        if (unactivated.removeAll(skus) && skus.any { it in playerSkus } && playerLicense != ResolvedLicense.Locked) {
            clearLicenseCode()
            licenseResetEvent.value = Unit
        }
    }

    fun markSkuPurchased(sku: String, purchased: Boolean) {
        securePreferences().putString(skuKey(sku), if (purchased) "ok" else null)
    }

    fun clearSku(sku: String) {
        tracked.remove(sku)
        unactivated.remove(sku)
        securePreferences().remove(skuKey(sku))
    }

    /**
     * Records why a licence lapsed: 0 the player, 1 the applied theme.
     */
    fun setLicenseCode(code: Int) {
        securePreferences().putString(licenseCodeKey, code.toString())
    }

    /**
     * Tells that the purchase behind the player (0) or the applied theme (1) is not owned; the
     * button buys it again.
     */
    fun showStoreDialog(code: Int) {
        val sku = if (code == 1) themeSku ?: return else PREMIUM
        val subtitle = activity.getString(if (code == 1) R.string.theme_purchase_not_found else R.string.player_purchase_not_found)
        val dialog = StoreDialog.newInstance(R.string.buy, subtitle)
        dialog.resultListener = { purchase(sku) }
        dialog.show((activity as FragmentActivity).supportFragmentManager, StoreDialog::class.java.simpleName)
    }

    /**
     * What Play said about the loaded SKUs.
     */
    class PurchaseSnapshot(private val product: Inventory.Product) {
        fun isOwned(sku: String) = product.isPurchased(sku)

        fun getPurchaseDetails(sku: String): Sku.Price? = product.getSku(sku)?.detailedPrice

        operator fun get(sku: String) = getPurchaseDetails(sku)
    }

    companion object {
        const val PREMIUM = "landaria_premium"
        const val ALL_INCLUSIVE = "landaria_all_inclusive"
        private val playerSkus = listOf(PREMIUM, ALL_INCLUSIVE)
        private const val licenseCodeKey = "gp_license_code"
        private const val themeSkuKey = "gp_theme_sku"

        private val billing by lazy {
            Billing(App.instance, object : Billing.DefaultConfiguration() {
                override fun getPublicKey() = BuildConfig.PLAY_PUBLIC_KEY
            })
        }

        private val unactivated = LinkedHashSet<String>()

        var lastPackageName: String? = null

        private fun skuKey(sku: String) = "gp_sku_$sku"

        private fun isSkuOwned(sku: String) = securePreferences().getString(skuKey(sku)) == "ok"

        /** The player licence the remembered Play purchases give. */
        val playerLicense: ResolvedLicense
            get() = when {
                isSkuOwned(ALL_INCLUSIVE) -> ResolvedLicense.AllInclusive
                isSkuOwned(PREMIUM) -> ResolvedLicense.Unlocked
                else -> ResolvedLicense.Locked
            }

        val skus get() = playerLicense

        /** A player SKU was bought and not yet applied. */
        val unactivatedSkus get() = unactivated.any { it in playerSkus }

        /** The SKU the applied theme was bought with, if any. */
        val themeSku: String? get() = securePreferences().getString(themeSkuKey)

        fun saveThemeSku(sku: String?) {
            securePreferences().putString(themeSkuKey, sku)
        }

        /** Same as saveThemeSku: the theme being applied was bought with sku (null: not bought). */
        fun purchase(sku: String?) = saveThemeSku(sku)

        fun hasLicenseCode() = securePreferences().getString(licenseCodeKey) != null

        private fun clearLicenseCode() = securePreferences().remove(licenseCodeKey)

        fun getSkinPackage(): String? = App.preferences.getString("cur_theme_package_1", null)

        fun create(activity: Activity) = createInstance(activity, EmptyRequestListener())

        fun createInstance(activity: Activity, listener: RequestListener<Purchase>) =
                GooglePlayPurchaseChecker(activity, listener)
    }
}
