/*
 * Base dialog fragment that shows an AdMob banner in the layout's topAdmobContainer view.
 * showTopAdmob creates the banner through MainActivity the first time and resumes it afterwards,
 * while releaseBanner pauses it. The banner and any pending creation live until onDestroyView,
 * which destroys the banner and clears the subscriptions. A layout without the container turns
 * both calls into no-ops.
 */
package io.landaria.player.Dialogs

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.trello.rxlifecycle2.android.FragmentEvent
import io.reactivex.disposables.CompositeDisposable
import io.landaria.player.Helpers.ad.AdController
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.bindUntil
import io.landaria.player.Utils.logError

abstract class AdmobPullableDialog : BaseDialogFragment() {
    private var topContainer: ViewGroup? = null
    private var adBanner: AdController.AdMobBanner? = null

    protected fun releaseBanner() {
        if (topContainer == null) return
        adBanner?.pause()
    }

    private val disposables = CompositeDisposable()

    protected fun showTopAdmob() {
        if (topContainer == null) return
        // The first call creates the banner and hides the container (INVISIBLE keeps its space);
        // later calls resume the existing banner.
        loadBanner(adBanner) {
            topContainer!!.visibility = View.INVISIBLE
            adBanner = it.AdMobBanner(topContainer!!)
            adBanner!!
        }
    }

    protected fun loadBanner(
        banner: AdController.AdMobBanner?,
        createAdmobBanner: (AdController) -> AdController.AdMobBanner
    ) {
        if (banner == null) {
            // Nothing loads unless the host is a MainActivity.
            val mainActivity = (activity as? MainActivity) ?: return
            val obs = mainActivity.createAdmobBanner(createAdmobBanner)
            // Creation is bound to DESTROY_VIEW and tracked in disposables, so onDestroyView can
            // cancel it.
            disposables.add(obs.bindUntil(bindUntilEvent(FragmentEvent.DESTROY_VIEW)).logError(
                "Error during admob banner creation"))
        } else {
            banner.resume()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        topContainer = view.findViewById(R.id.topAdmobContainer)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adBanner?.destroy()
        // Cleared so a recreated view builds a new banner instead of resuming the destroyed one.
        adBanner = null
        disposables.clear()
    }

}
