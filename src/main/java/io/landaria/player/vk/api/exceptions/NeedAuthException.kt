package io.landaria.player.vk.api.exceptions

/**
 * The VK page answered that nobody is logged in, so the request needs a new login.
 */
class NeedAuthException : Exception("need authorization")
