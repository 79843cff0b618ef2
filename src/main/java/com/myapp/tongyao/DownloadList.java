/*
 * Shows the download service's state: the item being fetched with a progress bar, and below it the
 * names of the queued items. The activity binds to DownloadService at creation, registers itself
 * as a listener once connected, and fills the views from the binder. Start, completion and failure
 * reports arrive on the download thread; each is moved to the UI thread and rebuilds every view,
 * while size reports only move the progress bar. onDestroy unregisters before unbinding, so the
 * service keeps no reference to a finished screen.
 */
package com.myapp.tongyao;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.myapp.tongyao.dm.DownloadListener;
import com.myapp.tongyao.dm.DownloadService;
import com.syrafen.yueyu.R;

/**
 * 下载列表：正在下载的一项和它的进度，下面是等待中的各项。
 */
public class DownloadList extends ListActivity implements DownloadListener {
	/**
	 * Null before the connection and again after disconnect or onDestroy; an update posted earlier
	 * can still run then, which is why updateList returns early on null.
	 */
	private DownloadService.DownloadServiceBinder binder;
	private TextView currentDownloadText;
	private ProgressBar currentDownloadProgress;

	private ServiceConnection serviceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (DownloadService.DownloadServiceBinder) service;
			binder.addDownloadCompleteListener(DownloadList.this);
			updateList();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_list);
		currentDownloadText = (TextView) findViewById(R.id.currentDownloadText);
		currentDownloadProgress = (ProgressBar) findViewById(R.id.currentDownloadProgress);
		bindService(new Intent(this, DownloadService.class), serviceConn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		if (binder != null) {
			binder.removeDownloadCompleteListener(this);
			binder = null;
		}
		unbindService(serviceConn);
		super.onDestroy();
	}

	private void updateList() {
		if (binder == null) {
			return;
		}
		DownloadService.DownloadItem current = binder.getCurrentDownloadItem();
		DownloadService.DownloadItem[] pending = binder.getDownloadPeddingList();
		String[] names = new String[pending.length];
		for (int i = 0; i < pending.length; i++) {
			names[i] = pending[i].name;
		}
		// A new adapter is built on every redraw from a snapshot of the queue; an empty queue
		// gives an empty list.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		// With no current item the progress bar is removed from the layout, not just hidden.
		if (current != null) {
			currentDownloadText.setText(current.name);
			currentDownloadProgress.setVisibility(View.VISIBLE);
		} else {
			currentDownloadText.setText(R.string.text_no_download_task);
			currentDownloadProgress.setVisibility(View.GONE);
		}
	}

	private final Runnable updater = new Runnable() {
		public void run() {
			updateList();
		}
	};

	/**
	 * Listener calls come on the download thread, so view changes are posted to the UI thread; the
	 * three state changes share one Runnable that redraws everything.
	 */
	@Override
	public void onDownloadStart(String title) {
		runOnUiThread(updater);
	}

	@Override
	public void downloadedSize(final int currentSize, final int totalSize) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The max is set first so each progress value is scaled to the current item's
				// total.
				currentDownloadProgress.setMax(totalSize);
				currentDownloadProgress.setProgress(currentSize);
			}
		});
	}

	@Override
	public void onDownloadComplete(String title) {
		runOnUiThread(updater);
	}

	@Override
	public void onDownloadFailed(String title, String reason) {
		runOnUiThread(updater);
	}
}
