/*
 * Callbacks for one download at a time: start, the bytes received so far against the total, then
 * either completion or failure with a reason text.
 */
package com.myapp.tongyao.dm;

/**
 * DownloadService 在下载线程上调用这些方法。
 */
public interface DownloadListener {
	void onDownloadStart(String title);

	void downloadedSize(int currentSize, int totalSize);

	void onDownloadComplete(String title);

	void onDownloadFailed(String title, String reason);
}
