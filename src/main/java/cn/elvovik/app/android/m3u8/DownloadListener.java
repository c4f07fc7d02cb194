/*
 * Counts finished segment downloads per playlist. When every segment of a playlist has completed,
 * it starts the merge on a new thread. A failed download is added to the service's error list, and
 * that list is logged.
 */
package cn.elvovik.app.android.m3u8;

import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

/** 分段下载回调:全部分段下载完成后合并 */
class DownloadListener extends FileDownloadListener {
	final M3u8DownloaderService service;

	DownloadListener(M3u8DownloaderService service) {
		this.service = service;
	}

	@Override
	protected void completed(BaseDownloadTask task) {
		M3u8Playlist playlist = service.segmentPlaylists.get(task.getUrl());
		// The playlist is found by the segment's URL, so service.segmentPlaylists must map each
		// segment URL to its playlist before the task runs.
		playlist.downloadedCount++;
		// Equality makes the merge start once, on the last completion: with 3 segments it starts
		// when the count reaches 3.
		if (playlist.downloadedCount == playlist.getSegments().size()) {
			new Thread(new MergeTask(this, playlist)).start();
		}
	}

	@Override
	protected void error(BaseDownloadTask task, Throwable e) {
		service.errors.add(String.format("下载失败(%s)", task.getUrl()));
		Log.e("downloadSegment", service.errors.toString());
	}

	@Override
	protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
	}

	@Override
	protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
	}

	@Override
	protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
	}

	@Override
	protected void warn(BaseDownloadTask task) {
	}
}
