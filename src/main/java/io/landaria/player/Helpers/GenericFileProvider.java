/*
 * Subclass of the AndroidX FileProvider that adds no behaviour of its own.
 */
package io.landaria.player.Helpers;

import androidx.core.content.FileProvider;

public final class GenericFileProvider extends FileProvider {
}
