package io.landaria.player.vk.fragments

/**
 * Returns the smallest index at or after startIndex of any of the given chars in text,
 * or defaultValue if none of them occurs.
 */
internal class IndexOfAnyChar(val text: String): (Int, CharArray, Int) -> Int {
    override fun invoke(startIndex: Int, chars: CharArray, defaultValue: Int): Int {
        // -1 means no match yet. For text "a,b;c" with ',' and ';' from 0, this gives 1. Empty
        // chars returns defaultValue.
        var index = -1

        chars.forEach { char ->
            val charIndex = text.indexOf(char, startIndex)
            if (charIndex != -1) {
                if (index == -1 || charIndex < index) {
                    index = charIndex
                }
            }
        }
        return if (index != -1)
            index
        else
            defaultValue
    }
}
