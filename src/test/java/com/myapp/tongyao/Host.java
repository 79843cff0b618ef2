/*
 * Test helpers that fill in what Robolectric does not do: serving the catalog on the manifest's
 * port, creating the real DownloadService and making bindService return its binder, starting the
 * launcher activity, and running the main looper while real background threads finish. Tests start
 * the catalog server first and call stop at the end.
 */
package com.myapp.tongyao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.myapp.tongyao.dm.DownloadService;
import com.syrafen.yueyu.R;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import catalog.CatalogServer;

/**
 * The host's part that Robolectric leaves out, for the start and the tests.
 */
public class Host {

	/** Starts the catalog stand-in on the port of the manifest's catalog_url. */
	public static CatalogServer startCatalog() throws Exception {
		// The port comes from the same meta-data the app reads, so the server and the app always
		// agree on it.
		return CatalogServer.start(Uri.parse(Utils.getURLPrefix(RuntimeEnvironment.getApplication())).getPort());
	}

	/**
	 * Robolectric's bindService creates no service: the real DownloadService is created here and its
	 * binder handed to every bind. Then the manifest's launcher activity is started by the launcher intent.
	 */
	public static TongYaoList launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setupService runs the service's onCreate; this one instance then serves every bind in
		// the test.
		DownloadService service = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(null));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is taken from the manifest's launch intent, then built through
		// create, start and resume; the cast fails if it is not TongYaoList.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return (TongYaoList) Robolectric.buildActivity(main, launcher).setup().get();
	}

	/**
	 * The title's download count. Robolectric's ViewAnimator shadow keeps its own displayed child, so there
	 * TextSwitcher.setText always writes the view that getNextView() returns.
	 */
	public static String downloadCount(TongYaoList list) {
		return ((TextView) ((TextSwitcher) list.findViewById(R.id.downloadCount)).getNextView()).getText().toString();
	}

	/** Puts an (empty) video of that name on storage, as a finished download would. */
	public static File putVideoOnStorage(String name) throws IOException {
		File file = Utils.getVedioFile(name);
		// The file is left empty, since the app checks only that it exists.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	/** Lets the page being loaded finish, so that no fetch of this test reaches the next test's stand-in, then stops it. */
	public static void stop(CatalogServer server, TongYaoList list) throws InterruptedException {
		if (list != null) {
			waitFor(() -> list.findViewById(R.id.leadProgressBar).getVisibility() == View.GONE);
		}
		server.stop();
	}

	/** Runs the main looper until the condition holds; the app's fetches run on real threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Allows ten seconds before failing with timed out.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each round runs 10 ms of main-looper time, so posted results and timers execute,
			// then sleeps 10 ms of real time so the worker threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
