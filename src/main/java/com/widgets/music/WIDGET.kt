package com.widgets.music

/**
 * Metadata values of the media session read by music widgets.
 */
object WIDGET {
    /**
     * Value of the "com.widgets.music.cover_default" metadata key when the album art is the
     * default picture.
     */
    const val METADATA_VALUE_COVER_DEFAULT = 1L
}
