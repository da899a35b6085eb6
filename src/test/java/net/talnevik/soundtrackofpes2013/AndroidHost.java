/*
 * Drives Robolectric's simulated Android until idle. Each pass waits for queued AsyncTasks, idles
 * all loopers, then starts the next service that a started intent names, and run returns once no
 * such intent is left.
 */
package net.talnevik.soundtrackofpes2013;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.FutureTask;

/**
 * Android's part under Robolectric: starts the service that each started intent names, and
 * runs the services' worker threads, tasks and broadcasts until all is done.
 */
final class AndroidHost {
	static void run() throws Exception {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		while (true) {
			// Tasks run one after another, so this marker ends after those started before it.
			FutureTask<Void> marker = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(marker);
			marker.get();
			// Loopers are idled after the tasks end so that callbacks the tasks posted run in this
			// same pass.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = application.getNextStartedService();
			if (intent == null) {
				return;
			}
			// getNextStartedService removes the intent it returns, so each is started once; a
			// started service may queue more work, hence the loop.
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}
}
