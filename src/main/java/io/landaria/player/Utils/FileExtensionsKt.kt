/*
 * Adds a realPath property to File that returns the path string from FileUtils.
 */
package io.landaria.player.Utils

import java.io.File

val File.realPath: String
    get() = FileUtils.getCanonicalOrAbsolutePath(this)
