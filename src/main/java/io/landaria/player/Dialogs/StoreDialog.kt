/*
 * Shows a purchase suggestion built from AlertDialog arguments, which cannot be closed by tapping
 * outside or by cancelling. The left button runs dismissAction and the right one reports result 0
 * through resultListener; either way the action is cleared and the dialog closes. A dismissal
 * without a click still runs dismissAction in onDismiss while a context is attached.
 */
package io.landaria.player.Dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import io.landaria.player.Fragments.putArgs
import io.landaria.player.R

class StoreDialog : AlertDialog() {

    var dismissAction: (() -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        view.findViewById<View>(R.id.btnLeft).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnLeft -> dismissAction?.invoke()
            R.id.btnRight -> resultListener?.invoke(0)
        }
        // Cleared before dismiss so that onDismiss does not run the left action a second time.
        dismissAction = null
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        context?.resources?.configuration?.apply {
            dismissAction?.invoke()
        }
        super.onDismiss(dialog)
    }

    companion object {
        /**
         * rightButtonResId labels the right button and subtitle is stored as subtitleText; the
         * layout is fixed and the title hidden.
         */
        fun newInstance(@StringRes rightButtonResId: Int, subtitle: String): StoreDialog {
            return StoreDialog().apply {
                putArgs {
                    putInt("layoutId", R.layout.purchase_suggestion_dialog_layout)
                    putBoolean("showTitle", false)
                    putInt("rightButtonResId", rightButtonResId)
                    putString("subtitleText", subtitle)
                }
            }
        }
    }
}
