/*
 * Runs queued video downloads one after another on a single worker thread. addDownload appends to
 * the pending queue and submits one task; each task takes the head of the queue as the current
 * item, streams it to a .tmp file beside its target, renames it into place and sets status 5 on
 * every table row with that name. Listeners hear start, byte counts, then completion or failure,
 * all on the worker thread, while the binder exposes the queue and the current item to screens.
 */
package com.myapp.tongyao.dm;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.myapp.tongyao.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 一次下载一个视频，在自己的线程上；视频完整后才放到 Utils.getVedioFile(name)，
 * 因为这个文件在不在决定了是播放还是下载。
 */
public class DownloadService extends Service {

	public static class DownloadItem {
		public final String url;
		public final String name;

		DownloadItem(String url, String name) {
			this.url = url;
			this.name = name;
		}
	}

	/**
	 * Copy-on-write, so the worker iterates over a snapshot while screens add or remove themselves
	 * on the UI thread.
	 */
	private final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
	/**
	 * Guarded by its own monitor, because binder callers and the worker use it from different
	 * threads.
	 */
	private final LinkedList<DownloadItem> pending = new LinkedList<DownloadItem>();
	/**
	 * Volatile because screens read it on the UI thread while the worker sets and clears it.
	 */
	private volatile DownloadItem current;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final IBinder binder = new DownloadServiceBinder();

	public class DownloadServiceBinder extends Binder {
		public void addDownloadCompleteListener(DownloadListener listener) {
			listeners.add(listener);
		}

		public void removeDownloadCompleteListener(DownloadListener listener) {
			listeners.remove(listener);
		}

		public void addDownload(String url, String name) {
			synchronized (pending) {
				pending.add(new DownloadItem(url, name));
			}
			// One task per added item, and the single-thread executor runs them in submission
			// order, so each task polls the item that was added for it.
			worker.execute(new Runnable() {
				public void run() {
					downloadNext();
				}
			});
		}

		public DownloadItem[] getDownloadPeddingList() {
			synchronized (pending) {
				// Returns a copy, so callers read it without holding the lock.
				return pending.toArray(new DownloadItem[pending.size()]);
			}
		}

		public DownloadItem getCurrentDownloadItem() {
			return current;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	private void downloadNext() {
		synchronized (pending) {
			current = pending.poll();
		}
		String name = current.name;
		// Start is reported before anything is fetched, so a listener that blocks here stalls the
		// whole queue.
		for (DownloadListener l : listeners) {
			l.onDownloadStart(name);
		}
		File file = Utils.getVedioFile(name);
		// Writing to name.mp4.tmp keeps the real file absent until every byte is there; other code
		// treats the file's existence as downloaded.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			download(current.url, tmp);
			if (!tmp.renameTo(file)) {
				throw new IOException(file.getPath());
			}
			ContentValues values = new ContentValues();
			values.put("status", 5);
			getContentResolver().update(Utils.getContentUrl(this), values, "name=?", new String[]{name});
			// Cleared before the callbacks, so a listener that asks the binder sees no current
			// item.
			current = null;
			for (DownloadListener l : listeners) {
				l.onDownloadComplete(name);
			}
		} catch (IOException e) {
			// The partial file is removed, and the reason passed on is the exception's text.
			tmp.delete();
			current = null;
			for (DownloadListener l : listeners) {
				l.onDownloadFailed(name, e.toString());
			}
		}
	}

	private void download(String url, File tmp) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any answer other than 200 fails the item before a file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());
			}
			// getContentLength gives -1 when the server sends no length; listeners receive that
			// value unchanged.
			int total = conn.getContentLength();
			// Creates the storage folder on the first download.
			tmp.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int size = 0;
				// read returns -1 at the end of the stream; after each chunk the running total is
				// reported, for example 8192 and then 16384.
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					size += n;
					for (DownloadListener l : listeners) {
						l.downloadedSize(size, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
