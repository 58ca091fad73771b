package io.landaria.player.Activities

import android.app.Activity
import android.os.Bundle

/**
 * Started by DownloadingService when the app's task is swiped away while tracks are still
 * downloading. It shows nothing and finishes at once; starting it keeps the process, and so the
 * downloads, going.
 */
class DummyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
