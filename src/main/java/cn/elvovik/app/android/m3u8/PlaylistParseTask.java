/*
 * Runs on its own thread for each download request: parses the playlist URL, stamps it with the
 * save name and the folder captured at request time, registers it in the service's playlists and
 * segmentPlaylists maps, and only then calls startDownload. On parse failure it logs and clears
 * the service's shared errors and registers nothing.
 */
package cn.elvovik.app.android.m3u8;

import android.util.Log;

class PlaylistParseTask implements Runnable {
	final M3u8DownloaderService service;
	final String url;
	final String saveName;
	final String folder;

	PlaylistParseTask(M3u8DownloaderService service, String url, String saveName, String folder) {
		this.service = service;
		this.url = url;
		this.saveName = saveName;
		this.folder = folder;
	}

	@Override
	public void run() {
		M3u8Playlist playlist = service.parsePlaylist(url);
		// m3u8文件解析失败
		if (playlist == null) {
			Log.e("parseM3u8PlayList失败", service.errors.toString());
			service.errors.clear();
			return;
		}

		playlist.setSaveName(saveName);
		playlist.setFolder(folder);

		service.playlists.put(url, playlist);
		for (M3u8Segment segment : playlist.getSegments()) {
			service.segmentPlaylists.put(segment.getUrl(), playlist);
		}

		service.startDownload(playlist);
	}
}
