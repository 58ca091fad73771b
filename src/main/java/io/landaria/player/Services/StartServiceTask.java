/*
 * Runnable that starts a service from the captured Context and Intent, but only when the App
 * reports that background work may start.
 */
package io.landaria.player.Services;

import android.content.Context;
import android.content.Intent;

import io.landaria.player.App;

public final class StartServiceTask implements Runnable {
	final Context context;

	final Intent intent;

	public StartServiceTask(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		// When the check fails, the intent is dropped and nothing in this class tries again.
		if (App.Companion.getInstance().canStartBackgroundWork()) {
			context.startService(intent);
		}
	}
}
