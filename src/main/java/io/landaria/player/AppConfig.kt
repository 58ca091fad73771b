package io.landaria.player

/**
 * Build switches the settings screen reads. The Play build takes player updates from the store, so
 * it offers no update check of its own (that check downloads and installs the APK).
 */
object AppConfig {
    val updatesDisabled: Boolean
        get() = BuildConfig.GOOGLE_PLAY_VERSION
}
