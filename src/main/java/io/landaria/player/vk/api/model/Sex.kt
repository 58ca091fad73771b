package io.landaria.player.vk.api.model

/**
 * A VK profile's sex flag: 0 unknown, 1 female, 2 male.
 */
enum class Sex {
    UNKNOWN, FEMALE, MALE;

    companion object {
        fun fromInt(flag: Int): Sex = values().getOrElse(flag) { UNKNOWN }
    }
}
