/*
 * Pairs a segment's playlist line with its full URL; both are fixed once the segment is
 * constructed.
 */
package cn.elvovik.app.android.m3u8;

/** m3u8播放列表中的分段 */
class M3u8Segment {
	/** 播放列表中的行 */
	private final String name;
	/** 完整网址 */
	private final String url;

	M3u8Segment(String name, String url) {
		this.name = name;
		this.url = url;
	}

	String getName() {
		return name;
	}

	String getUrl() {
		return url;
	}
}
