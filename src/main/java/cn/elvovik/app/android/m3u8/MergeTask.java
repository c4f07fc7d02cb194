/*
 * Wraps a mergeSegments call for one playlist, using the service reachable through the given
 * listener, so it can run on another thread.
 */
package cn.elvovik.app.android.m3u8;

class MergeTask implements Runnable {
	final DownloadListener listener;
	final M3u8Playlist playlist;

	MergeTask(DownloadListener listener, M3u8Playlist playlist) {
		this.listener = listener;
		this.playlist = playlist;
	}

	@Override
	public void run() {
		listener.service.mergeSegments(playlist);
	}
}
