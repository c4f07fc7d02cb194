/*
 * Holds one playlist's address, save name and folder, and its segments in the order they were
 * added. It also holds a count of finished segments, which DownloadListener raises and compares
 * with the segment count to decide when to merge.
 */
package cn.elvovik.app.android.m3u8;

import java.util.ArrayList;
import java.util.List;

/** m3u8播放列表及其下载状态 */
class M3u8Playlist {
	private String url;
	private String urlPrefix;
	private String saveName;
	/** 存储空间根目录下的保存目录 */
	private String folder;
	/** 0:未开始,1:下载中,2:已合并 */
	private int state;
	/**
	 * This list's size is the total that DownloadListener compares downloadedCount against.
	 */
	private final List<M3u8Segment> segments = new ArrayList<M3u8Segment>();
	/** 已下载的分段数 */
	volatile int downloadedCount;

	String getUrl() {
		return url;
	}

	void setUrl(String url) {
		this.url = url;
	}

	void setUrlPrefix(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	String getSaveName() {
		return saveName;
	}

	void setSaveName(String saveName) {
		this.saveName = saveName;
	}

	String getFolder() {
		return folder;
	}

	void setFolder(String folder) {
		this.folder = folder;
	}

	void setState(int state) {
		this.state = state;
	}

	List<M3u8Segment> getSegments() {
		return segments;
	}

	void addSegment(M3u8Segment segment) {
		segments.add(segment);
	}
}
