/*
 * Drives downloads from the list grid against the test catalog server. A tap on a row with no file
 * on storage asks whether to download; Yes queues the item on the real DownloadService that Host
 * binds, and results show up as toasts, as the row's right-hand mark and as the title's download
 * count. Each test starts from a launched list that has all twelve rows and has finished its first
 * page load.
 */
package com.myapp.tongyao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.IBinder;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.myapp.tongyao.dm.DownloadListener;
import com.myapp.tongyao.dm.DownloadService;
import com.syrafen.yueyu.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private CatalogServer server;
	private TongYaoList list;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		server = Host.startCatalog();
		list = Host.launch();
		grid = (GridView) list.findViewById(R.id.GridView01);
		// Waits for the twelve rows and for the lead progress bar to disappear, so no page fetch
		// is still running when a test taps.
		Host.waitFor(() -> grid.getChildCount() == 12
				&& list.findViewById(R.id.leadProgressBar).getVisibility() == View.GONE);
	}

	@After
	public void tearDown() throws Exception {
		Host.stop(server, list);
	}

	private TextView label(int position) {
		return (TextView) grid.getChildAt(position).findViewById(R.id.icon_text);
	}

	/** Taps the row and answers the download dialog. */
	private void download(int position, int button) {
		// performItemClick fires the grid's item listener, which for a row without a video opens
		// the dialog read next.
		grid.performItemClick(grid.getChildAt(position), position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling the main looper lets work posted by the click, such as the count update, run
		// before the test checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void yesDownloadsTheVideoAndNoClosesTheDialog() throws Exception {
		// No queues nothing, so the count stays at zero.
		download(1, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("[0]", Host.downloadCount(list));

		String name = label(0).getText().toString();
		download(0, AlertDialog.BUTTON_POSITIVE);
		String done = name + list.getString(R.string.text_download_complete);
		// The toast appears only after the worker finishes and waitFor has run the main looper.
		Host.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		// The stored file must match the served video byte for byte, which also shows that the
		// .tmp file was renamed into place.
		assertArrayEquals(Files.readAllBytes(new File("stubs/catalog/files/v1.mp4").toPath()),
				Files.readAllBytes(Utils.getVedioFile(name).toPath()));
		// Index 2 is the right-hand compound drawable, the downloaded mark.
		assertTrue(label(0).getCompoundDrawables()[2] != null);
		assertFalse(Utils.isVedioExist(label(1).getText().toString()));
		assertEquals("[0]", Host.downloadCount(list));
		// A finished download also adds the rhyme to the local list.
		assertTrue(Utils.isExistLocal(list, name));
	}

	@Test
	public void failedDownloadToastsTheReasonAndLeavesNoFile() throws Exception {
		String name = label(0).getText().toString();
		// With the server stopped, the connection fails before any file is opened, so the worker
		// reports a failure.
		server.stop();
		download(0, AlertDialog.BUTTON_POSITIVE);
		String failed = name + list.getString(R.string.text_download_failed);
		Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed));
		// Longer than the prefix, so the exception's text follows the name and the failure string.
		assertTrue(ShadowToast.getTextOfLatestToast().length() > failed.length());
		String[] left = Utils.getVedioFile(name).getParentFile().list();
		// Null when the folder was never created, empty when only the deleted .tmp file had been
		// in it.
		assertTrue(left == null || left.length == 0);
		assertTrue(label(0).getCompoundDrawables()[2] == null);
	}

	@Test
	public void queuedDownloadsRunOneAfterAnotherAndDownloadListShowsThem() throws Exception {
		// The worker is held at the first start, so the queue can be seen.
		CountDownLatch release = new CountDownLatch(1);
		// Blocks the worker thread in onDownloadStart until the latch opens, so the first item
		// stays current and the second stays queued.
		DownloadListener hold = new DownloadListener() {
			public void onDownloadStart(String title) {
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			public void downloadedSize(int currentSize, int totalSize) {
			}
			public void onDownloadComplete(String title) {
			}
			public void onDownloadFailed(String title, String reason) {
			}
		};
		// The flag is 0 because Host already hands the service's binder to every bind.
		list.bindService(new Intent(list, DownloadService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				((DownloadService.DownloadServiceBinder) service).addDownloadCompleteListener(hold);
			}
			public void onServiceDisconnected(ComponentName name) {
			}
		}, 0);
		String first = label(0).getText().toString();
		String second = label(1).getText().toString();
		download(0, AlertDialog.BUTTON_POSITIVE);
		download(1, AlertDialog.BUTTON_POSITIVE);
		// Both items are counted: one running and one waiting.
		assertEquals("[2]", Host.downloadCount(list));
		ImageView dmButton = (ImageView) list.findViewById(R.id.dmButton);
		// The download button runs an animation while any item is queued or running.
		Host.waitFor(() -> dmButton.getDrawable() instanceof AnimationDrawable);
		assertTrue(((AnimationDrawable) dmButton.getDrawable()).isRunning());

		list.findViewById(R.id.dmLayout).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(DownloadList.class.getName(), started.getComponent().getClassName());
		// Built from the started intent, the download screen binds and reads the binder straight
		// away.
		DownloadList downloads = Robolectric.buildActivity(DownloadList.class, started).setup().get();
		TextView current = (TextView) downloads.findViewById(R.id.currentDownloadText);
		ListView pending = (ListView) downloads.findViewById(android.R.id.list);
		assertEquals(first, current.getText().toString());
		assertEquals(1, pending.getCount());
		assertEquals(second, pending.getItemAtPosition(0));

		// Opening the latch lets both items finish in order; the later toast is waited for, and
		// the earlier one is looked up in the toast history.
		release.countDown();
		String done = second + list.getString(R.string.text_download_complete);
		Host.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.showedToast(first + list.getString(R.string.text_download_complete)));
		assertEquals("[0]", Host.downloadCount(list));
		assertFalse(dmButton.getDrawable() instanceof AnimationDrawable);
		// The download screen redrew through its own listener callbacks.
		assertEquals(list.getString(R.string.text_no_download_task), current.getText().toString());
		assertEquals(0, pending.getCount());
	}
}
