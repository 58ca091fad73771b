/*
 * Sells the all-inclusive product: the screen shows its store price, starts the purchase on tap,
 * and unlocks premium once the product is found owned or just bought. GooglePlayPurchaseChecker
 * does the store work. onCreate builds it with purchaseListener and a product listener, and
 * onActivityResult must forward results to it so purchase flows can finish. Both ownership paths
 * call trackSku with true before onPremiumPurchasedAction.
 */
package io.landaria.player.Activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import io.landaria.player.App
import io.landaria.player.Apis.models.displayPrice
import io.landaria.player.Apis.models.getPriceAndAddSaleIfNeed
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.R
import io.landaria.player.Utils.Errors
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Purchase

class AllInclusiveActivity : BaseActivity() {
    lateinit var textPrice: TextView
    lateinit var googlePlayPurchaseChecker: GooglePlayPurchaseChecker

    override fun onCreate(savedInstanceBundle: Bundle?) {
        super.onCreate(savedInstanceBundle)
        setContentView(R.layout.marketplace_all_inclusive)
        findViewById<TextView>(R.id.answerInTwentyFourHours).text = Html.fromHtml(getString(R.string.theme_that_came_along))
        textPrice = findViewById(R.id.priceTextView)
        // The click handler reads googlePlayPurchaseChecker only when tapped, so assigning it a
        // few lines later works: a tap cannot be handled before onCreate returns on the main
        // thread.
        findViewById<View>(R.id.buy_button).setOnClickListener {
            App.analyticManager.logActivated(AnalyticsEvents.allInclusive)
            googlePlayPurchaseChecker.purchase("landaria_all_inclusive")
        }
        // purchaseListener is usable here even though it is declared below, because property
        // initializers run when the activity is constructed, before onCreate.
        googlePlayPurchaseChecker = GooglePlayPurchaseChecker(this, purchaseListener, mapOf("landaria_all_inclusive" to false))
        val productsListener = { products: GooglePlayPurchaseChecker.PurchaseSnapshot ->
            AppLogger.warn("all_incl: products are loaded, amount = ${products["landaria_all_inclusive"]?.amount}")
            if (products.isOwned("landaria_all_inclusive")) {
                // If the product is already owned, the checker records it and the screen unlocks
                // at once, so the price label is never filled in.
                googlePlayPurchaseChecker.trackSku("landaria_all_inclusive", true)
                onPremiumPurchasedAction()
            } else {
                googlePlayPurchaseChecker.trackSku("landaria_all_inclusive", false)
                val detail = products["landaria_all_inclusive"]
                // Missing store details for the product leave the price label unchanged.
                if (detail != null) {
                    textPrice.text = detail.getPriceAndAddSaleIfNeed(null).displayPrice()
                }
            }
        }
        googlePlayPurchaseChecker.checkProduct("landaria_premium", productsListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        googlePlayPurchaseChecker.onActivityResult(requestCode, resultCode, data)
    }

    private val purchaseListener = object : EmptyRequestListener<Purchase>() {
        override fun onSuccess(result: Purchase) {
            // Only the all-inclusive SKU is acted on; a successful purchase of any other SKU is
            // ignored here.
            when (result.sku) {
                "landaria_all_inclusive" -> {
                    googlePlayPurchaseChecker.trackSku(result.sku, true)
                    onPremiumPurchasedAction()
                }
            }
        }

        // Purchase failures are only shown as a toast, and no ownership is recorded for them.
        override fun onError(response: Int, e: Exception) {
            Errors.toastErrorHandler(e)
        }
    }
}
