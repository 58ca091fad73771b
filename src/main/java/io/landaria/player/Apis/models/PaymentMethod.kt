/*
 * Declares an enum with exactly two payment method constants.
 */
package io.landaria.player.Apis.models

enum class PaymentMethod {
    /**
     * name() returns these lowercase spellings, and valueOf() accepts only them.
     */
    in_app, unlocker
}
