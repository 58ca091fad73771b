/*
 * Keeps an in-memory map from a user-and-audio key to a VK title and an artist id, and mirrors it
 * in a comma-separated text file named tabVkInfo inside the VK tracks folder. Instances come from
 * create(), whose init first reopens the file path saved in preferences and then calls setFolder
 * with the current tracks folder. A missing or unreadable file triggers a fill from the cached
 * keys in VkDB. Each change made through putInfo, clear or the remove methods rewrites the file
 * from infoMap, so the map holds the data and the file is its saved copy.
 */
package io.landaria.player.vk.helpers

import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.FileUtils
import java.io.File
import java.nio.charset.Charset
import java.util.regex.Pattern

class TabVkInfoCache private constructor(customFolderPath: String) {
    private var customFolder: NeoFile? = null

    // Key: userId_audioId, value: name-id
    private val infoMap = mutableMapOf<String, Pair<String, Long>>()

    /**
     * Found lazily by getInfoFile; it stays null until openInfoFile has loaded an existing file.
     */
    private var infoFile: NeoFile? = null
    private fun buildInfoPath(customFolderPath: String): String {
        return FileUtils.combinePath(customFolderPath, "tabVkInfo")
    }

    /**
     * openInfoFile runs before setFolder, so customFolder is still null during any reimport here.
     * getInfoFile then yields null, and the imported entries stay in memory until a later save.
     */
    init {
        val preferences = App.preferences
        val savedPath = preferences.getString("tab_vk_info_file_path", null)
        infoFile = openInfoFile(savedPath)
        setFolder(customFolderPath, savedPath)
    }

    /**
     * Adds entries to infoMap without clearing it, so loading several files merges them. It
     * returns false on a null file or on any exception, which makes openInfoFile delete the file
     * and reimport.
     */
    private fun loadInfo(file: File?): Boolean {
        file ?: return false
        try {
            // The middle group is greedy, so a name containing commas still parses: "5_7,Foo,
            // Bar,12" gives key "5_7", name "Foo, Bar" and id 12. Lines that do not match are
            // skipped.
            val pattern = Pattern.compile("([-\\d_]*),(.*),(-?\\d*)")
            file.bufferedReader().use {
                var line: String? = it.readLine()
                while (line != null) {
                    val matcher = pattern.matcher(line)
                    if (matcher.find()) {
                        val trackId = matcher.group(1)
                        val authorName = matcher.group(2)
                        // An empty third group makes toLong throw, and that aborts the whole load
                        // through the catch below.
                        val authorId = matcher.group(3).toLong()
                        infoMap[trackId] = Pair(authorName, authorId)
                    }
                    line = it.readLine()
                }
            }
            return true
        } catch (e: Exception) {
            AppLogger.error("Error during read data from info vk tab file", e)
            return false
        }
    }

    private fun getInfoFile(): NeoFile? {
        // Falls back to the tabVkInfo child of the current folder when no file was opened or the
        // opened one was removed.
        if (infoFile == null || !infoFile!!.exists()) {
            infoFile = customFolder?.getChild("tabVkInfo")
        }
        return infoFile
    }

    /**
     * Returns the file only when it existed and parsed. In every other case it returns null and
     * refills the map from VkDB instead.
     */
    private fun openInfoFile(savedPath: String?): NeoFile? {
        var isNeedReimport = false
        var file: NeoFile? = null
        if (savedPath != null) {
            val temp = NeoFile.newInstanceCheckSdcard(savedPath)
            if (temp.exists()) {
                if (loadInfo(temp.file)) {
                    file = temp
                } else {
                    temp.delete()
                    isNeedReimport = true
                }
            } else {
                isNeedReimport = true
            }
        } else {
            isNeedReimport = true
        }
        if (isNeedReimport) {
            importCachedTracks()
        }
        return file
    }

    /**
     * userId 12 and audioId 345 give "12_345", and userId -5 gives "-5_345". Both forms match the
     * first group of the load pattern.
     */
    private fun makeKey(userId: Long, audioId: Long): String {
        return userId.toString() + "_" + audioId
    }

    fun clear() {
        infoMap.clear()
        saveInfo()
    }

    fun putInfo(userId: Long, audioId: Long, titleVk: String, artistId: Long) {
        infoMap[makeKey(userId, audioId)] = Pair(titleVk, artistId)
        saveInfo()
    }

    /**
     * Writes one line per map entry and catches any error, so a failed save leaves the map changed
     * but the file stale.
     */
    private fun saveInfo() {
        try {
            val file = getInfoFile() ?: return
            file.openOutputStream(false)?.use {
                val saveData = StringBuilder()
                for ((key, value) in infoMap) {
                    // Uses the same key,name,id layout that loadInfo parses back.
                    saveData.appendLine(String.format("%s,%s,%d", key, value.first, value.second))
                }
                it.write(saveData.toString().toByteArray(Charset.forName("UTF-8")))
            }
        } catch (e: Exception) {
            AppLogger.error("Error during save info vk tab data", e)
        }
    }

    /**
     * Only fills keys not already in the map, so entries loaded from the file take precedence over
     * VkDB data. The file is saved only when the cursor returned rows.
     */
    private fun importCachedTracks() {
        VkDB.instance.getCachedKeys().use {
            if (it.moveToFirst()) {
                do {
                    val userId = it.getLong(0)
                    val audioId = it.getLong(1)
                    val titleVk = it.getString(2)
                    val artistId = it.getLong(3)
                    val key = makeKey(userId, audioId)
                    if (!infoMap.containsKey(key)) {
                        infoMap[key] = Pair(titleVk, artistId)
                    }
                } while (it.moveToNext())
                saveInfo()
            }
        }
    }

    fun getInfo(userId: Long, audioId: Long): Pair<String, Long>? {
        val key = makeKey(userId, audioId)
        return infoMap[key]
    }

    /**
     * The file is reopened and the preference updated only when the combined path differs from the
     * saved one. Calling this again with the same folder only replaces customFolder.
     */
    fun setFolder(newFolderPath: String, savedPath: String? = App.preferences.getString("tab_vk_info_file_path", null)) {
        customFolder = NeoFile.newInstanceCheckSdcard(newFolderPath, true)
        val newPathWithName = buildInfoPath(newFolderPath)
        if (savedPath != newPathWithName) {
            infoFile = openInfoFile(buildInfoPath(newFolderPath))
            App.preferences.edit().putString("tab_vk_info_file_path", newPathWithName).apply()
        }
    }

    fun removeTracks(list: List<Pair<Long, Long>>) {
        var isNeedSave = false
        list.forEach {
            if (infoMap.remove(makeKey(it.first, it.second)) != null) {
                isNeedSave = true
            }
        }
        if (isNeedSave) {
            saveInfo()
        }
    }

    fun removeTrack(userId: Long, audioId: Long) {
        if (infoMap.remove(makeKey(userId, audioId)) != null) {
            saveInfo()
        }
    }

    companion object CacheFactory {
        fun create(): TabVkInfoCache {
            return TabVkInfoCache(VkDownloadPaths.getTracksFolder(true))
        }
    }
}
