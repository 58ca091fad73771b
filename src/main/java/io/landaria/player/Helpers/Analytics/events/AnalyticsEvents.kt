package io.landaria.player.Helpers.Analytics.events

/**
 * Names of the analytics events and of the "source" values the purchase screens report.
 */
object AnalyticsEvents {
    /** Sources: where a purchase screen was opened from. */
    val STORE = StoreEvent.store
    const val THEME_FOR_PAID = "theme_for_paid"

    fun defaultSource() = "link"

    /** Ways a licence was activated (AnalyticManager.logActivated). */
    const val allInclusive = "all_inclusive"

    fun buyAllInclusive() = "buy_all_inclusive"

    /** Event names. */
    const val OPEN_DIALOG = "open_dialog"
    val DEFAULT_BANNER_SHOW = Event.defaultBannerShow

    fun activationCodeOpened() = "activation_code_opened"

    fun buyScreenOpened() = "buy_screen_opened"

    fun promoCodeCheck() = "promo_code_check"

    fun purchaseSiteOpened() = "purchase_site_opened"

    fun purchaseStarted() = "purchase_started"

    enum class Event(private val eventName: String) {
        bannerTap("banner_tap"),
        defaultBannerShow("default_banner_show");

        fun eventName() = eventName
    }
}
