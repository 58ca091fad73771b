/*
 * Small string helpers for counting, lenient and strict integer parsing, comma joining and
 * splitting, hex encoding and fixed-size chunking.
 */
package io.landaria.player.Utils

import java.math.BigInteger

object StringUtils {
    fun countChar(string: String, char: Char): Int {
        var count = 0
        string.forEach { if (it == char) ++count }
        return count
    }

    fun parseIntOrDefault(audio: String, default: Int): Int {
        try {
            return audio.toInt()
        } catch (e: Exception) {

        }

        return default
    }

    fun joinWithComma(list: Collection<*>?): String? {
        return if (list == null || list.isEmpty()) {
            null
        } else {
            list.joinToString(",")
        }
    }

    fun bytesToHex(bytes: ByteArray): String {
        val bigInt = BigInteger(1, bytes)
        // Two hex digits per byte keep leading zeros: bytes 0x0A, 0x0B give "%04X" and "0A0B".
        val fmt = "%0" + (bytes.size shl 1) + "X"
        return String.format(fmt, bigInt)
    }

    fun splitToIntList(str: String?): ArrayList<Int> {
        val list = arrayListOf<Int>()
        // Null or empty input gives an empty list; any part that is not an integer makes toInt
        // throw.
        str?.split(",")?.dropLastWhile { it.isEmpty() }?.forEach { num ->
            list.add(num.toInt())
        }
        return list
    }

    fun splitIntoChunks(hash: String, chunkSize: Int): Array<String> {
        return hash.chunked(chunkSize).toTypedArray()
    }
}
