/*
 * Starts a VK server job on the io scheduler, tied to the fragment's lifetime, and reports the
 * result by toast. A true result also runs the success callback, false shows a failure toast, and
 * errors go to Errors.toastErrorHandler.
 */
package io.landaria.player.vk.helpers

import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.R
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.io
import io.landaria.player.vk.plugin.VkAudios

fun Observable<Boolean>.startVkAction(fragment: BaseFragment, onSuccess: () -> Unit) {
    io()
            .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
            .subscribe({
                if (it) {
                    ToastHelper.showResource(R.string.action_completed)
                    onSuccess()
                } else {
                    ToastHelper.showResource(R.string.action_not_completed)
                }
            }, Errors.toastErrorHandler)
}

fun Observable<Boolean>.startVkDeleteAction(audios: VkAudios, selected: BooleanArray, fragment: BaseFragment) {
    startVkAction(fragment) {
        // A size mismatch means the list has changed since the selection was made, so no rows are
        // removed.
        if (audios.size() == selected.size) audios.removeSelected(selected)
    }
}
