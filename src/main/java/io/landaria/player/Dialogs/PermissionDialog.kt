/*
 * Explains why a permission is needed and lets the user allow it or decline, with the request code
 * in the arguments choosing the text and what each button does. The dialog cannot be cancelled by
 * a back press or an outside touch. For storage, when the system would show no rationale, OK opens
 * the app's settings page; on return, if storage access is now granted, onPermitted runs.
 * Otherwise OK fires onConfirmed and asks for the permission directly, with the answer going to
 * the activity. Declining storage finishes the main activity.
 */
package io.landaria.player.Dialogs

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ColorFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.R

class PermissionDialog: BaseColoredDialog(), View.OnClickListener {
	
	/**
	 * Runs only after returning from the settings screen with storage permission granted; set
	 * through the chainable setOnPermitted.
	 */
	private var onPermitted: (() -> Unit)? = null

	var onConfirmed: (() -> Unit)? = null
	
	private var requestCode: Int = 0
	private lateinit var buttonOk: TextView
	private lateinit var buttonNo: TextView
	
	override val layoutId: Int
		get() = R.layout.dialog_permission
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// 547 is the code openAppSettings uses, so this reacts only to the return from app
		// settings and only if the user granted storage there.
		if (requestCode == 547 &&
				ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			AppLogger.warn("permission: on activity result in dialog !")
			dismiss()

			onPermitted?.invoke()
		}
	}
	
	override fun onColorFilterChanged(colorFilter: ColorFilter?) {
		super.onColorFilterChanged(colorFilter)
		if (coloredTheme) {
			var background = buttonNo.background
			background.setColorFilter(colorFilter)
			
			background = buttonOk.background
			background.setColorFilter(colorFilter)
		}
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		dialog?.setCanceledOnTouchOutside(false)
		dialog?.setCancelable(false)
		buttonOk = view.findViewById(R.id.buttonOk)
		buttonOk.setOnClickListener(this)
		
		buttonNo = view.findViewById(R.id.buttonNo)
		buttonNo.setOnClickListener(this)
		
		// Must be one of the two companion codes; any other value leaves the default subtitle and
		// makes both buttons do nothing but what the layout provides.
		requestCode = arguments!!.getInt("requestCode")
		
		val tVTitle = view.findViewById<TextView>(R.id.tvSubTitle)
		
		if (requestCode == storagePermissionRequestCode) {
			// No rationale for storage means the system will not show its prompt, or it has not
			// been asked yet, so the OK button is relabelled to lead to settings.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				tVTitle.setText(R.string.want_to_change_settings)
				buttonOk.setText(R.string.settings)
			} else {
				tVTitle.setText(R.string.permission_need)
			}
		} else if (requestCode == optionalPermissionRequestCode) {
			tVTitle.setText(R.string.choose_theme_content)
		}
	}

	fun setOnPermitted(onPermittedListener: () -> Unit): PermissionDialog {
		this.onPermitted = onPermittedListener
		return this
	}

	override fun onClick(v: View) {
		when (v.id) {
			R.id.buttonNo -> {
				dismiss()
				if (requestCode == storagePermissionRequestCode) {
					// Declining storage closes the main activity rather than continuing without
					// it.
					absMainActivity.finish()
				} else if (requestCode == optionalPermissionRequestCode) {

				}
			}
			
			
			R.id.buttonOk -> {
				if (requestCode == storagePermissionRequestCode) {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						openAppSettings()
					} else {
						dismiss()

						onConfirmed?.invoke()
						// The grant result is delivered to the activity under
						// storagePermissionRequestCode, not to this dismissed dialog.
						ActivityCompat.requestPermissions(activity!!,
								arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
								storagePermissionRequestCode)
					}
				} else if (requestCode == optionalPermissionRequestCode) {
					dismiss()

					onConfirmed?.invoke()
				}
			}
		}
	}
	
	private fun openAppSettings() {
		val context = requireContext()
		val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + context.packageName))
		settingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
		startActivityForResult(settingsIntent, 547)
	}
	
	companion object {
		/** Request codes of the permissions the app asks for: storage, and an optional one (the phone state). */
		const val storagePermissionRequestCode = 101
		const val optionalPermissionRequestCode = 102
		/**
		 * An alias for the optional request code.
		 */
		const val permissionRequestCode = optionalPermissionRequestCode

		fun newInstance(requestCode: Int) = PermissionDialog().also {
			it.arguments = Bundle().apply {
				putInt("requestCode", requestCode)
			}
		}
	}
}
