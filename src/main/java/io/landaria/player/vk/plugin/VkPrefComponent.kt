/*
 * Builds the VK section of the preference screen. bindView finds the rows and routes their clicks
 * to one PrefClickListener. It also reattaches callbacks to dialogs restored after recreation, and
 * loads the broadcast state into isVkBroadcastEnabled, which the playback listener reads. Log-in
 * messages reach onMessageReceived only between bindView's EventBus registration and onDestroy's
 * unregistration.
 */
package io.landaria.player.vk.plugin

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.landaria.player.App
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.R
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.Views.Compound.CompoundCheckboxPref
import io.landaria.player.Views.Compound.CompoundItemPref
import io.landaria.player.Views.Compound.CompoundMainPref
import io.landaria.player.plugin.AbsPlugin
import io.landaria.player.plugin.PrefPlugin
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.helpers.RemoteSizeHelper
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.helpers.VkDownloadPaths
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class VkPrefComponent(prefFragment: PrefFragment, absPlugin: AbsPlugin<*>) : PrefPlugin(prefFragment, absPlugin) {
    lateinit var prefVkCachedFolder: CompoundItemPref
    lateinit var prefVkLogout: CompoundItemPref
    lateinit var prefBroadcast: CompoundCheckboxPref

    /**
     * A single listener serves every clickable row and dispatches on the view id.
     */
    private val clickListener = PrefClickListener(prefFragment)

    override val layoutRes: Int
        get() = R.layout.pr_vk

    override fun bindView(compoundMainPref: CompoundMainPref, savedInstanceState: Bundle?) {
        prefVkCachedFolder = compoundMainPref.findViewById(R.id.prefVkFolder)
        prefVkCachedFolder.setOnClickListener(clickListener)
        prefVkCachedFolder.setSubTitle(VkDownloadPaths.getTracksFolder(false))

        prefVkLogout = compoundMainPref.findViewById(R.id.prefVkLogout)

        prefBroadcast = compoundMainPref.findViewById(R.id.prefBroadcast)

        compoundMainPref.findViewById<View>(R.id.deleteCachePref).setOnClickListener(clickListener)
        compoundMainPref.findViewById<View>(R.id.refreshProfilePref).setOnClickListener(clickListener)

        // The log-out row doubles as the log-in row, so its title and subtitle show which action a
        // click will take.
        if (VkAccount.load().isAuthorized) {
            val dispayName = VkAccount.load().displayName
            prefVkLogout.setTitle(mPrefFragment.getString(R.string.logout))
            prefVkLogout.setSubTitle(dispayName)
        } else {
            prefVkLogout.setTitle(mPrefFragment.getString(R.string.log_in))
            prefVkLogout.setSubTitle(mPrefFragment.getString(R.string.logout_subtitle))
        }

        prefVkLogout.setOnClickListener(clickListener)

        EventBus.getDefault().register(this)

        if (savedInstanceState != null) {
            // After recreation, this reattaches the selection callback to a chooser that the
            // fragment manager restored under the same tag the click handler shows it with.
            val dialog = mPrefFragment.fragmentManager!!.findFragmentByTag("FoldersChooserDialog_vk") as FoldersChooserDialog?
            dialog?.setOnSelected { folders, key ->
                if (key == folderRequestCode) {
                    setCachedFolder(folders.elementAt(0))
                }
            }

            val sureDialog = mPrefFragment.fragmentManager!!.findFragmentByTag("SureDialog_vk") as SureDialog?
            if (sureDialog?.key != null) {
                // Only the key vkDeleteNoAsk gets a callback; a restored dialog with any other key
                // is left without one.
                when (sureDialog.key) {
                    "vkDeleteNoAsk" -> sureDialog.setCallback { clearVkCache() }
                }
            }
        }

        // статус ретрансляции узнается через апи. Поэтому нужно загрузить состояние
        loadBroadcastState()

        prefBroadcast.setOnClickCompoundPref { key, newValue ->
            if (VkAccount.load().isAuthorized) {
                // Sends the toggled value to the API, ignores success and passes errors to
                // Errors.toastErrorHandler; isVkBroadcastEnabled is set only in
                // loadBroadcastState, not here.
                VkApi.setBroadcast(newValue).subscribeOnAndObserveMain().subscribe(Consumer{}, Errors.toastErrorHandler)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    fun loadBroadcastState() {
        if (VkAccount.load().isAuthorized) {
            VkApi
                    .isBroadcast()
                    .subscribeOnAndObserveMain()
                    .subscribe(Consumer { b ->
                        isVkBroadcastEnabled = b
                        // This runs only for an authorized account, and the result sets both the
                        // shared flag read by the playback listener and the checkbox.
                        prefBroadcast.setChecked(b)
                    }, Errors.toastErrorHandler)
        }
    }

    private fun setCachedFolder(cachedFolder: String) {
        // The path is saved under folderPrefKey, then shown as the subtitle and handed to the file
        // manager, so all three hold the same folder.
        App.preferences.edit().putString(VkPrefComponent.folderPrefKey, cachedFolder).apply()
        prefVkCachedFolder.setSubTitle(cachedFolder)
        VkDB.instance.tabVkInfoFileManager.setFolder(cachedFolder)
    }

    /**
     * Returns the menu component whose pluginName equals VkPlugin.pluginId, or null if none
     * matches, in which case callers skip the action.
     */
    private fun findMenuComponent(): VkMenuComponent? {
        AppLogger.warn("menu components = ${mPrefFragment.absActivity!!.menuFragment.menuComponents}")
        for (component in mPrefFragment.absActivity!!.menuFragment.menuComponents) {
            if (component.pluginName == VkPlugin.pluginId) {
                return component as VkMenuComponent
            }
        }

        return null
    }

    @SuppressLint("CheckResult")
    private fun clearVkCache() {
        // Clears the database cache and the file manager's records, scheduled with
        // RemoteSizeHelper.scheduler and tied to the fragment's ON_DESTROY event; the returned
        // Disposable is not kept, hence the CheckResult suppression.
        Completable
                .fromAction(Action {
                    VkDB.instance.clearCache()
                    VkDB.instance.tabVkInfoFileManager.clear()
                })
                .subscribeOnAndObserveMain(RemoteSizeHelper.scheduler)
                .bindUntilEvent(mPrefFragment, Lifecycle.Event.ON_DESTROY)
                .subscribe(Action {
                    ToastHelper.showResource(R.string.cache_cleared)
                })
    }

    @Subscribe
    fun onMessageReceived(messageEvent: BundleBuilder) {
        // Only the log-in action is handled, switching the row to log-out with the account name;
        // log-out updates the row directly in the click handler.
        if (messageEvent.message == "io.landaria.player.action.vk_log_in") {
            prefVkLogout.setTitle(mPrefFragment.getString(R.string.logout))
            prefVkLogout.setSubTitle(VkAccount.load().displayName)
        }
    }

    inner class PrefClickListener internal constructor(private val fragment: PrefFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.deleteCachePref -> {
                    // When the stored vkDeleteNoAsk flag is true the cache is cleared without
                    // asking; otherwise a SureDialog keyed vkDeleteNoAsk asks first, which is the
                    // key bindView matches when restoring it.
                    return if (App.preferences.getBoolean("vkDeleteNoAsk", false)) {
                        clearVkCache()
                    } else {
                        val dialog = SureDialog.FACTORY.create("vkDeleteNoAsk", fragment.getString(R.string.are_you_sure), 0)
                        dialog.setCallback { clearVkCache() }
                        dialog.showDialog(fragment.fragmentManager!!, "SureDialog_vk")
                    }
                }
                R.id.prefVkFolder -> {
                    // The chooser opens at the current tracks folder, only results carrying
                    // folderRequestCode set the folder, and the first selected folder is used.
                    val chooser = FoldersChooserDialog.newInstance(folderRequestCode, VkDownloadPaths.getTracksFolder(false), true)
                    chooser.setOnSelected { folders, key ->
                        if (key == folderRequestCode) {
                            setCachedFolder(folders.elementAt(0))
                        }
                    }
                    chooser.showDialog(fragment.fragmentManager!!, "FoldersChooserDialog_vk")
                }
                R.id.refreshProfilePref -> findMenuComponent()?.refreshProfile()
                R.id.prefVkLogout -> {
                    // When logged in, the row is reset to the log-in texts before logOut runs;
                    // when logged out, log-in goes through the menu component, and
                    // onMessageReceived updates the row when the log-in message arrives.
                    if (VkAccount.load().isAuthorized) {
                        prefVkLogout.setTitle(fragment.getString(R.string.log_in))
                        prefVkLogout.setSubTitle(fragment.getString(R.string.logout_subtitle))
                        VkMenuComponent.logOut()
                    } else {
                        findMenuComponent()?.logIn()
                    }
                }
            }
        }
    }

    companion object {
        val folderPrefKey = "foldertracks"
        /**
         * Request code given to the chooser and checked in both selection callbacks, including the
         * one reattached after recreation.
         */
        val folderRequestCode = 893
    }
}
