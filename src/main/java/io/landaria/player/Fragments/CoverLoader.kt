/*
 * Downloads a track's cover in the background through CoverLoadTask. When the task yields a
 * non-empty cached image path, it broadcasts reload_image on EventBus, and AlbumCoverFragment
 * pages answer by calling loadCover again. Errors reach ErrorConsumer, whose body is empty.
 */
package io.landaria.player.Fragments

import android.annotation.SuppressLint

import io.reactivex.functions.Consumer
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Helpers.ImagePathData
import io.landaria.player.Tasks.CoverLoadTask
import io.landaria.player.Utils.Async

import org.greenrobot.eventbus.EventBus

object CoverLoader {
    @JvmStatic
    fun reloadCover(audio: AbsAudio) {
        fetchCover(audio)
    }

    @SuppressLint("CheckResult")
    private fun fetchCover(audio: AbsAudio) {
        Async
                .fromCallable(CoverLoadTask(audio))
                .subscribe(ReloadConsumer, ErrorConsumer)
    }

    private object ReloadConsumer : Consumer<ImagePathData?> {
        override fun accept(k: ImagePathData?) {
            // A null result or a null cached path ends here without posting anything.
            val cached = k?.imageCachedPath ?: return
            if (cached.isNotEmpty()) {
                EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.reload_image"))
            }
        }
    }

    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
        }
    }
}
