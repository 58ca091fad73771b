/*
 * Pairs a theme's package name with its path as two read-only strings.
 */
package io.landaria.player

class ThemeLocation(val themePackage: String, val themePath: String)
