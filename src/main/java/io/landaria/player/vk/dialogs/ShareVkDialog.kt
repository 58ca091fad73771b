/*
 * A dialog that reposts the item named by a repost id to the user's own VK wall, to a chosen
 * group, or to a friend by message. onCreate reads the arguments from newInstance and any saved
 * target id and avatar URL, which onSaveInstanceState writes back. Clicking the group or message
 * radio opens a chooser dialog whose callback stores the target id and shows its avatar, and any
 * later change of the checked radio clears them. The share button reads the selected target, calls
 * VkApi.repost off the main thread, hands the result to the listener and dismisses the dialog.
 */
package io.landaria.player.vk.dialogs

import android.annotation.SuppressLint
import android.graphics.ColorFilter
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.lifecycle.Lifecycle
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Dialogs.BaseColoredDialog
import io.landaria.player.Fragments.putArgs
import io.landaria.player.R
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.io
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.fragments.LikeRepostInfo

class ShareVkDialog : BaseColoredDialog(), View.OnClickListener {

    companion object {

        /**
         * With isMyWall true, the wall option is disabled and not pre-checked, and playlistHash is
         * passed through to VkApi.repost unchanged, null included.
         */
        fun newInstance(repostId: String, isMyWall: Boolean = false, playlistHash: String? = null): ShareVkDialog {
            return ShareVkDialog().putArgs {
                putString("repost_id", repostId)
                putBoolean("is_my_wall", isMyWall)
                putString("playlist_hash", playlistHash)
            }
        }
    }

    /**
     * Used only as the value returned by outerPadding.
     */
    private val itemLimit = 10
    private lateinit var respostId: String
    /**
     * Id of the repost target: set by a chooser callback or, for the wall, from the logged-in
     * account at share time; null means no target is chosen yet.
     */
    private var objectId: Long? = null
    private var avatarUrl: String? = null
    private var isMyWall = false
    private var playlistHash: String? = null
    private var resultListener: ((LikeRepostInfo) -> Unit)? = null
    private val imageSize by lazy {
        ResourceUtils.dpToPxInt(80)
    }

    // Views
    private lateinit var repostComment: EditText
    private lateinit var buttonShare: View
    private lateinit var radioButtonWall: RadioButton
    private lateinit var radioButtonGroup: RadioButton
    private lateinit var radioButtonMessage: RadioButton
    private lateinit var radioGroup: RadioGroup
    private lateinit var avatarIcon: SimpleDraweeView

    // 0 wall, 1 group, 2 friend
    private val selectedTarget: Int
        get() {
            return when (radioGroup.checkedRadioButtonId) {
                R.id.radioButtonWall -> 0
                R.id.radioButtonGroup -> 1
                else -> 2
            }
        }

    override val outerPadding: Int
        get() = itemLimit

    override fun getFixedWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.default_dialog_width)
    }

    override fun getFixedHeight(): Int {
        return ResourceUtils.dpToPxInt(350)
    }

    override val layoutId: Int
        get() = R.layout.d_share_vk

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        if (coloredTheme) {
            buttonShare.background?.colorFilter = colorFilter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        repostComment = view.findViewById(R.id.repostComment)
        buttonShare = view.findViewById(R.id.buttonShare)
        radioGroup = view.findViewById(R.id.radioGroup)
        radioButtonWall = view.findViewById(R.id.radioButtonWall)
        radioButtonGroup = view.findViewById(R.id.radioButtonGroup)
        radioButtonMessage = view.findViewById(R.id.radioButtonMessage)
        avatarIcon = view.findViewById(R.id.avatarIcon)

        // The own wall cannot be a target, so nothing is pre-checked there and the user must pick
        // a group or friend.
        if (isMyWall) {
            radioButtonWall.alpha = 0.5f
            radioButtonWall.isEnabled = false
        } else {
            radioGroup.check(R.id.radioButtonWall)
        }
        buttonShare.setOnClickListener(this)
        radioButtonMessage.setOnClickListener(this)
        radioButtonGroup.setOnClickListener(this)
        // Shows the avatar restored in onCreate before the clearing listener below is attached.
        avatarUrl?.let { loadAvatar(it) }
        // Attaching the listener after a post keeps checks made during setup, such as the wall
        // pre-check above, from clearing the restored target and avatar.
        radioGroup.post {
            // Clicking a radio checks it first and fires this; the chooser's callback then sets
            // the new target afterwards.
            radioGroup.setOnCheckedChangeListener { _, _ ->
                avatarIcon.visibility = View.GONE
                objectId = null
                avatarUrl = null
            }
        }

        tintRadioButton(radioButtonGroup)
        tintRadioButton(radioButtonMessage)
        tintRadioButton(radioButtonWall)
    }

    fun setResultListener(resultListener: (LikeRepostInfo) -> Unit) {
        this.resultListener = resultListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a repost id the dialog dismisses itself at once.
        val id: String? = arguments?.getString("repost_id")
        isMyWall = arguments?.getBoolean("is_my_wall") ?: false
        playlistHash = arguments?.getString("playlist_hash", null)
        if (id != null) {
            respostId = id
            // object_id is only saved when it was set
            objectId = savedInstanceState?.takeIf { it.containsKey("object_id") }?.getLong("object_id")
            avatarUrl = savedInstanceState?.getString("avatar_url")
        } else {
            dismiss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A Bundle cannot hold a null long, so the key is written only when set and onCreate tests
        // containsKey before reading it.
        objectId?.let {
            outState.putLong("object_id", it)
        }
        outState.putString("avatar_url", avatarUrl)
    }

    @SuppressLint("CheckResult")
    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonShare -> {
                val target = selectedTarget
                // The wall target always uses the account's own user id, replacing any id left
                // from a chooser.
                if (target == 0) {
                    objectId = VkAccount.load().userId
                }
                // A group or friend target with no chooser result closes the dialog without
                // reposting.
                if (objectId != null) {
                    val text = repostComment.text.toString()
                    // The fourth argument is true for wall and group (targets 0 and 1) and false
                    // for a message to a friend (target 2).
                    VkApi.repost(respostId, objectId!!, text, target != 2, playlistHash)
                            .io()
                            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                            .doFinally {
                                dismiss()
                            }
                            .subscribe({
                                resultListener?.invoke(it)
                            }, Errors.toastErrorHandler)
                    // The analytics event is sent when share is clicked, before the repost result
                    // arrives.
                    App.analyticManager.sendEvent("share_vk") {
                        it.putInt("target", target)
                        it.putLong("objectId", objectId ?: 0)
                    }
                } else {
                    dismiss()
                }
            }
            R.id.radioButtonGroup -> {
                // The chooser reports the picked group's id and image URL, which become the target
                // and the shown avatar.
                GroupsChooserVkDialog()
                        .apply {
                            setResultListener { id, imageUrl ->
                                objectId = id
                                loadAvatar(imageUrl)
                            }
                        }
                        .show(fragmentManager!!, GroupsChooserVkDialog::class.java.simpleName)
            }
            R.id.radioButtonMessage -> {
                // The chooser reports the picked friend's id and image URL, which become the
                // target and the shown avatar.
                FriendsChooserVkDialog()
                        .apply {
                            setResultListener { id, imageUrl ->
                                objectId = id
                                loadAvatar(imageUrl)
                            }
                        }
                        .show(fragmentManager!!, FriendsChooserVkDialog::class.java.simpleName)
            }
        }
    }

    private fun tintRadioButton(radioButton: RadioButton) {
        // The button drawable comes from the theme attribute; only when it is a LayerDrawable is
        // its content layer tinted with the activity's shared color filter.
        val buttonState = ResourceUtils.resolveDrawable(R.attr.musicIconRadioButtonState, context!!)
        radioButton.setButtonDrawable(buttonState)
        if (buttonState is LayerDrawable) {
            buttonState.findDrawableByLayerId(android.R.id.content).colorFilter =
                    AbsMainActivity.colorFilter
        }
    }

    /**
     * The placeholder is the user icon for target 2 and the group icon otherwise, and the image is
     * loaded as an 80dp square; the URL is kept so it survives recreation.
     */
    private fun loadAvatar(imageUrl: String?) {
        avatarUrl = imageUrl
        avatarIcon.hierarchy.setPlaceholderImage(ResourceUtils.resolveAttributeResourceId(
                if (selectedTarget == 2)
                    R.attr.iconAvatarUserPlaceholder
                else
                    R.attr.iconAvatarGroupPlaceholder, context!!), ScalingUtils.ScaleType.FIT_CENTER)
        avatarIcon.visibility = View.VISIBLE
        avatarIcon.aspectRatio = 1f
        CoverUtils.loadSquareImage(imageUrl, avatarIcon, imageSize, null, null)
    }

}
