/*
 * Adds confirmation and rename dialogs to the single-action local controller in a way that
 * survives recreation. showSureDialog either shows SureDialog or, when the preference named by
 * sureKey is already true, runs the callback at once. showEditDialog records the name being
 * renamed and opens NewPlaylistDialog with this controller as its callbacks. Dialogs recreated by
 * the FragmentManager lose their callbacks, so onRestoreInstanceState finds them by tag and
 * reattaches them, and also restores toRename from the Bundle.
 */
package io.landaria.player.Helpers.actioncontroller

import android.os.Bundle
import io.landaria.player.App
import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Fragments.BaseFragment

abstract class LocalDialogActionController<DATA : LocalTrackItem>(
        fragment: BaseFragment,
        originalState: LocalState,
        list: List<DATA>
) : SingleActionLocalController<DATA>(fragment, originalState, list), NewPlaylistDialog.NewPlaylistCallbacks, ContextMenuController.BundleStateListener {

    companion object {
        private val KEY_FILE_TO_RENAME = "fileToRename"
    }

    /*
     * Эта фигня сохраняет имя при повороте экрана и смерти
     */
    protected var toRename: String? = null
        /**
         * Only showEditDialog and state restoration change this value.
         */
        private set

    /**
     * A null result means the confirmation leads to no action.
     */
    protected abstract fun getSureCallback(sureKey: String): ((Int) -> Unit)?

    protected fun showSureDialog(position: Int, sureKey: String, title: String) {
        val sureCallback = getSureCallback(sureKey)

        // The preference key is sureKey itself and defaults to false, so the dialog is shown until
        // that preference is stored as true.
        if (!App.preferences.getBoolean(sureKey, false)) {
            SureDialog.FACTORY
                    .create(sureKey, title, position)
                    .also {
                        it.setCallback(getSureCallback(sureKey))
                        // The "SureDialog" tag must match the lookup in onRestoreInstanceState, or
                        // the restored dialog keeps no callback.
                        it.show(supportFragmentManager, "SureDialog")
                    }
        } else
            sureCallback?.invoke(position)
    }

    protected fun showEditDialog(position: Int, name: String?, toRename: String, listId: Int?) {
        this.toRename = toRename
        // A null listId is passed to the dialog as 0.
        NewPlaylistDialog.newInstance(position, name, listId ?: 0)
                .also {
                    it.setNewPlaylistCallbacks(this)
                    // The "editDialog" tag is the one onRestoreInstanceState searches for.
                    it.show(supportFragmentManager, "editDialog")
                }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null name is simply not written; on restore, getString returns null for the missing
        // key.
        if (this.toRename != null) {
            outState.putString(KEY_FILE_TO_RENAME, this.toRename)
        }
    }

    override fun onRestoreInstanceState(state: Bundle) {
        this.toRename = state.getString(KEY_FILE_TO_RENAME)

        val fragmentManager = supportFragmentManager
        val sureDlg = fragmentManager.findFragmentByTag("SureDialog") as SureDialog?
        if (sureDlg != null) {
            // A restored dialog without a key gets a null callback.
            sureDlg.setCallback(sureDlg.key?.let { getSureCallback(it) })
        }
        val newPlst = fragmentManager.findFragmentByTag("editDialog") as NewPlaylistDialog?
        newPlst?.setNewPlaylistCallbacks(this)
    }
}
