/*
 * Downloads an HLS playlist and joins its segments into one file on external storage.
 * downloadNamed hands the URL to a PlaylistParseTask thread, which calls parsePlaylist, records
 * the playlist in playlists and segmentPlaylists, then calls startDownload to queue the segments
 * with FileDownloader in parallel. mergeSegments later concatenates the segment files in playlist
 * order and deletes them. The errors list is shared by parsing and downloading threads, and
 * onCreate must set up FileDownloader before any task is created.
 */
package cn.elvovik.app.android.m3u8;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import cn.elvovik.app.android.util.NameUtil;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * m3u8下载服务
 * 
 */
public class M3u8DownloaderService extends Service {

	/** 文件下载自动重试的次数 */
	private int autoRetryTimes = 1;

	/** 存储空间根目录下的保存目录 */
	private String root = "m3u8_downloader";

	/** 解析播放列表及下载分段时出现的错误 */
	final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

	/** 任务 */
	Map<String, M3u8Playlist> playlists = new ConcurrentHashMap<String, M3u8Playlist>();
	/**
	 * playlists is keyed by the playlist URL and segmentPlaylists by each segment's full URL; both
	 * are filled on parse threads while getProgress reads them from other threads, and a repeated
	 * URL replaces the earlier entry.
	 */
	Map<String, M3u8Playlist> segmentPlaylists = new ConcurrentHashMap<String, M3u8Playlist>();

	/** 通过Binder实现调用者与Service之间的通信 */
	private final IBinder binder = new DownloadBinder(this);

	/** 创建新的回调 */
	private FileDownloadListener createListener() {
		// Each call builds a fresh listener bound to this service, so every queue set started by
		// startDownload gets its own.
		return new DownloadListener(this);
	}

	/**
	 * 调用fileDownloader框架开始下载文件
	 * 
	 * @param playlist
	 */
	void startDownload(final M3u8Playlist playlist) {
		final FileDownloadQueueSet queueSet = new FileDownloadQueueSet(createListener());
		List<M3u8Segment> segments = playlist.getSegments();
		final List<BaseDownloadTask> tasks = new ArrayList<BaseDownloadTask>();
		// Segments go into a subfolder named from the playlist URL, e.g. <external
		// storage>/m3u8_downloader/<toFileName(url)>/ with the default root; mergeSegments later
		// reads this folder back and removes it.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + playlist.getFolder() + File.separator + NameUtil.toFileName(playlist.getUrl()) + File.separator;
		for (int i = 0; i < segments.size(); i++) {
			M3u8Segment segment = segments.get(i);
			// One segment name that resolves outside the folder, such as "../x.ts", ends the
			// method before any task is started, so nothing of this playlist is downloaded and its
			// state stays unchanged.
			if (!isInsideFolder(path, segment.getName())) {
				errors.add(String.format("文件路径无效(%s)", segment.getName()));
				Log.e("startDownload", errors.toString());
				return;
			}
			// The tag carries the segment's index in playlist order.
			tasks.add(FileDownloader.getImpl().create(segment.getUrl()).setTag(i).setPath(path + segment.getName()));
		}
		queueSet.disableCallbackProgressTimes();
		queueSet.setAutoRetryTimes(autoRetryTimes);
		// downloadTogether runs the tasks in parallel rather than one after another;
		// autoRetryTimes is read here, so applyConfig only affects downloads queued afterwards.
		queueSet.downloadTogether(tasks);
		// The state is set before start() so it is already 1 when the first task callback can
		// arrive.
		playlist.setState(1);
		queueSet.start();
	}

	/**
	 * 判断分段文件是否位于目录之内
	 * 
	 * @param folder
	 * @param name
	 * @return
	 */
	private static boolean isInsideFolder(String folder, String name) {
		try {
			// Canonical paths resolve ".." and symbolic links; requiring base plus a separator as
			// prefix rejects the folder itself and siblings, e.g. "/s/ab" does not match base
			// "/s/a", and any IOException counts as outside.
			String base = new File(folder).getCanonicalPath();
			String target = new File(folder + name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/** 关闭流,忽略关闭时的异常 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// Close failures are only printed, so cleanup on an error path never throws a second
			// exception.
			e.printStackTrace();
		}
	}

	/**
	 * 合并M3u8文件分段并重新创建m3u8文件
	 * 
	 * @param playlist
	 */
	void mergeSegments(M3u8Playlist playlist) {
		// 只看本次合并的错误,并行的其它任务不能添加或清除它们
		List<String> errors = new ArrayList<String>();
		// The merged file sits directly in the root folder, beside the per-playlist segment
		// folder, and is named by saveName.
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + playlist.getFolder() + File.separator;

		File mergedFile = new File(folder + playlist.getSaveName());
		if (!mergedFile.exists()) {
			try {
				mergedFile.createNewFile();
			} catch (IOException e) {
				errors.add(String.format("文件创建失败(%s)", mergedFile.getAbsolutePath()));
				return;
			}
		}

		FileOutputStream fileOutputStream;
		try {
			// Opening without append truncates an existing file of the same name, so a repeated
			// merge starts from empty.
			fileOutputStream = new FileOutputStream(mergedFile);
		} catch (FileNotFoundException e) {
			errors.add(String.format("找不到文件(%s)", mergedFile.getAbsolutePath()));
			return;
		}
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

		List<M3u8Segment> segments = playlist.getSegments();
		String m3u8folder = folder + NameUtil.toFileName(playlist.getUrl()) + File.separator;
		// One 100 KB buffer is reused for every segment; each write copies only count bytes, so a
		// short final read adds no stale data.
		int len = 100 * 1024;
		byte[] buffer = new byte[len];
		// 出错即停止合并
		for (M3u8Segment segment : segments) {
			if (!isInsideFolder(m3u8folder, segment.getName())) {
				errors.add(String.format("文件路径无效(%s)", segment.getName()));
				// break rather than return, so the output stream is still closed below.
				break;
			}
			File ts = new File(m3u8folder + segment.getName());
			FileInputStream fileInputStream;
			try {
				fileInputStream = new FileInputStream(ts);
			} catch (FileNotFoundException e) {
				errors.add(String.format("找不到文件(%s)", ts.getAbsolutePath()));
				break;
			}
			BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
			try {
				int count;
				while ((count = bufferedInputStream.read(buffer)) != -1) {
					bufferedOutputStream.write(buffer, 0, count);
				}
				bufferedOutputStream.flush();
				bufferedInputStream.close();
				fileInputStream.close();
			} catch (IOException e) {
				errors.add("IO异常");
				closeQuietly(bufferedInputStream);
				break;
			}
		}
		try {
			bufferedOutputStream.close();
			fileOutputStream.close();
		} catch (IOException e) {
			errors.add("IO异常");
		} finally {
			// The state becomes 2 and the segment folder is emptied and deleted only when every
			// segment was copied and both streams closed without error; otherwise the segments
			// stay on disk and the errors are logged.
			if (errors.size() == 0) {
				playlist.setState(2);
				File cache = new File(folder + NameUtil.toFileName(playlist.getUrl()));
				for (File file : cache.listFiles()) {
					file.delete();
				}
				cache.delete();
			} else {
				Log.e("mergeM3u8File", errors.toString());
			}
		}
	}

	/**
	 * 通过m3u8文件网址解析播放列表
	 * 
	 * @param url
	 * @return
	 */
	final M3u8Playlist parsePlaylist(String url) {
		URL u = null;
		try {
			u = new URL(url);
		} catch (Exception e) {
			errors.add(String.format("url(%s)格式错误", url));
			e.printStackTrace();
		}
		// A malformed URL is recorded in the shared errors list and gives null, which
		// PlaylistParseTask logs and then clears.
		if (u == null) {
			return null;
		}
		M3u8Playlist playlist = new M3u8Playlist();
		playlist.setUrl(url);

		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		String urlPrefix = url.substring(0, url.lastIndexOf("/") + 1);
		playlist.setUrlPrefix(urlPrefix);
		InputStream is = null;
		try {
			is = u.openConnection().getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Tag lines and blank lines are skipped; every other line becomes one segment,
				// named by its raw text and fetched from its resolved URL.
				if (line.startsWith("#")) {
					continue;
				}
				if (line.length() == 0) {
					continue;
				}
				String full;
				if (line.startsWith("/")) {
					full = new URL(u, line).toString();
				} else if (!line.startsWith("http")) {
					full = urlPrefix + line;
				} else {
					full = line;
				}
				playlist.addSegment(new M3u8Segment(line, full));
			}
		} catch (IOException e) {
			errors.add("网络异常");
			e.printStackTrace();
			// A read failure discards the partly parsed playlist; the finally block still closes
			// the stream.
			return null;
		} finally {
			closeQuietly(is);
		}
		return playlist;
	}

	// /// 开放API

	/**
	 * m3u8文件下载
	 * 
	 * @param url
	 * @return 保存的文件名
	 */
	public String download(String url) {
		// The default name is derived from the URL and given an .mp4 extension.
		String saveName = NameUtil.toFileName(url) + ".mp4";
		this.downloadNamed(url, saveName);
		return saveName;
	}

	/**
	 * m3u8文件下载
	 * 
	 * @param url
	 * @param saveName
	 * @return 保存的文件名
	 */
	public String downloadNamed(String url, String saveName) {
		// Parsing and queueing run on a new thread, so the name returns at once, before the
		// playlist is even fetched; root is captured now, so a later applyConfig does not move
		// this download.
		new Thread(new PlaylistParseTask(this, url, saveName, root)).start();
		return saveName;
	}

	/**
	 * 应用配置(例如存储空间根目录,文件下载自动重试次数)
	 * 
	 * @param map
	 */
	public void applyConfig(Map<String, Object> map) {
		String rootParam = (String) map.get("root");
		if (rootParam != null && rootParam.trim().length() > 0) {
			// One leading and one trailing slash are stripped, e.g. "/videos/hls/" becomes
			// "videos/hls", since the value is joined between separators; a blank value leaves
			// root unchanged.
			if (rootParam.startsWith("/")) {
				rootParam = rootParam.substring(1);
			}
			if (rootParam.endsWith("/")) {
				rootParam = rootParam.substring(0, rootParam.length() - 1);
			}
			root = rootParam;
		}
		Object autoRetryTimesParam = map.get("autoRetryTimes");
		if (autoRetryTimesParam != null) {
			try {
				// Only an Integer is accepted; another type throws ClassCastException, which is
				// printed and ignored, and negative values are skipped.
				Integer times = (Integer) autoRetryTimesParam;
				if (times >= 0) {
					autoRetryTimes = times;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取下载进度
	 * 
	 * @param url
	 * @return 下载进度(0~1),没有该任务时为0
	 */
	public double getProgress(String url) {
		M3u8Playlist playlist = playlists.get(url);
		if (playlist == null) {
			return 0;
		}
		// Example: 3 of 12 segments downloaded gives 0.25; an unknown URL or an empty playlist
		// gives 0, and downloadedCount is advanced outside this method.
		if (playlist.getSegments().size() == 0) {
			return 0;
		} else if (playlist.getSegments().size() == playlist.downloadedCount) {
			return 1;
		} else {
			return (double) playlist.downloadedCount / playlist.getSegments().size();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Setup happens here so that FileDownloader.getImpl() in startDownload works for every
		// later download.
		FileDownloader.setup(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
