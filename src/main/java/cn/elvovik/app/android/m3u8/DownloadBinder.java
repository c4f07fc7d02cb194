/*
 * Hands whoever binds the service the M3u8DownloaderService instance, so its methods can be called
 * directly.
 */
package cn.elvovik.app.android.m3u8;

import android.os.Binder;

/** 调用者通过它取得Service */
public class DownloadBinder extends Binder {
	private final M3u8DownloaderService service;

	DownloadBinder(M3u8DownloaderService service) {
		this.service = service;
	}

	public M3u8DownloaderService getService() {
		return service;
	}
}
