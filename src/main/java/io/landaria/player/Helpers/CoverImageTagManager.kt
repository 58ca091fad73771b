/*
 * Pairs cover tag writers and tag scanners by list index and orders their work, so a write waits
 * for the same index's scanner and a scan waits for the same index's writer. initialize fills both
 * lateinit lists from the plugin manager and must run before any other method. When an index has
 * no writer or scanner, the waiting helpers run the action at once.
 */
package io.landaria.player.Helpers

import io.marketing.dialogs.DialogUtils
import io.landaria.player.App
import io.landaria.player.plugin.PluginManager

class CoverImageTagManager {
    companion object;

    private lateinit var ciTagWriterList: List<CoverImageTagWriter>

    private lateinit var ciTagScannerList: List<CoverImageTagScanner>

    /**
     * Pending saved covers are queued before any scan starts, and scans start only when
     * DialogUtils.hasFirstOpenTime is true.
     */
    fun initialize(pluginController: PluginManager) {
        this.ciTagWriterList = pluginController.getTagWriters()
        this.ciTagScannerList = pluginController.tagScanners
        tryWriteSavedCoverIfNeed()
        if (DialogUtils.hasFirstOpenTime(App.preferences)) {
            for (index in ciTagScannerList.indices)
                startScan(index)
        }
    }

    private fun findWriter(index: Int) = if (index < ciTagWriterList.size) ciTagWriterList[index] else null

    private fun findScanner(index: Int) = if (index < ciTagScannerList.size) ciTagScannerList[index] else null

    fun doAfterWrite(pluginIndex: Int, replacePendingTasks: Boolean, action: () -> Unit) {
        findWriter(pluginIndex)?.apply {
            if (replacePendingTasks)
                replacePendingAction(action)
            else
                runWhenIdle(action)
        } ?: action()
    }

    /**
     * writePendingIfNeeded waits for the scanner at the same index, or runs at once if that index
     * has no scanner.
     */
    fun tryWriteSavedCoverIfNeed() {
        for (index in ciTagWriterList.indices) {
            findWriter(index)?.apply {
                findScanner(index)?.runWhenIdle {
                    writePendingIfNeeded()
                } ?: writePendingIfNeeded()
            }

        }
    }

    fun doAfterScan(pluginIndex: Int, forceStopScan: Boolean, action: () -> Unit) {
        findScanner(pluginIndex)?.apply {
            if (forceStopScan)
                cancelAndRun(action)
            else
                runWhenIdle(action)
        } ?: action()
    }

    fun tryWriteCover(
        pluginIndex: Int,
        trackPath: String,
        imagePath: String?
    ) = doAfterScan(pluginIndex, false) {
        findWriter(pluginIndex)?.writeCover(trackPath, imagePath)
    }

    fun tryWriteCoverList(
        pluginIndex: Int,
        trackPathList: List<String>,
        imagePath: String?
    ) = doAfterScan(pluginIndex, false) {
        findWriter(pluginIndex)?.writeCovers(trackPathList, imagePath)
    }

    /**
     * Goes through the writer's runWhenIdle, so a pending write for this index comes before the
     * scan.
     */
    fun startScan(
        pluginIndex: Int,
        startNewScan: Boolean = false,
        fullScan: Boolean = false,
        checkTracksBeforeScan: Boolean = false,
        startOnMainThread: Boolean = false
    ) {
        doAfterWrite(pluginIndex, false) {
            findScanner(pluginIndex)?.start(
                startNewScan,
                fullScan,
                checkTracksBeforeScan,
                startOnMainThread
            )
        }
    }

    fun cancelScan(pluginIndex: Int) = findScanner(pluginIndex)?.cancel() ?: Unit

    /**
     * Any busy writer, or any scanner that still needs a scan, counts; with both lists empty the
     * result is false.
     */
    fun hasPendingWork(): Boolean {
        for (writer in ciTagWriterList)
            if (writer.isBusy())
                return true

        for (scanner in ciTagScannerList)
            if (scanner.needsScan())
                return true

        return false
    }

    fun doWhenAllCoverNotRead(forceStopScan: Boolean, action: () -> Unit) {
        // Each step waits for one scanner and then runs the previous step, so the action runs after all scanners
        val actionList = mutableListOf(action)
        // Example with two scanners: invoking the last step waits for scanner 1, then runs the
        // step that waits for scanner 0, which then runs action. With no scanners, action itself
        // is last and runs at once.
        for (index in 0 until ciTagScannerList.size)
            actionList.add { doAfterScan(index, forceStopScan, actionList[index]) }

        actionList.last().invoke()
    }
}
