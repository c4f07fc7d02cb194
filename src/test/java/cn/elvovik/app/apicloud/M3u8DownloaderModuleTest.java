/*
 * Tests the download module end to end against a local HTTP server. The server serves a playlist
 * and three segments from an in-memory map and records every requested path. Each test builds a
 * fresh module through the example's createModule. The cases cover the startService answers, a
 * real download and merge, refusals before start or with a blank url or no storage, and failures
 * that only show in the log.
 */
package cn.elvovik.app.apicloud;

import static cn.elvovik.app.apicloud.M3u8DownloaderExample.awaitDownload;
import static cn.elvovik.app.apicloud.M3u8DownloaderExample.call;
import static cn.elvovik.app.apicloud.M3u8DownloaderExample.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.elvovik.app.android.util.NameUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class M3u8DownloaderModuleTest {
	/**
	 * The three segment bodies joined in playlist order, 4 + 6 + 2 = 12 bytes, so a wrong order or
	 * a missing segment changes the result.
	 */
	private static final byte[] MERGED = "AAAABBBBBBCC".getBytes(StandardCharsets.UTF_8);

	/**
	 * These are concurrent collections because the server's handler threads read files and append
	 * to requested while the test thread also uses them.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final List<String> requested = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private M3u8DownloaderModule module;

	@Before
	public void setUp() throws Exception {
		// The playlist mixes tag lines, a blank line and one segment without #EXTINF. The result
		// equals MERGED only if exactly s0, s1 and s2 are taken as segments, in that order.
		files.put("/list.m3u8", "#EXTM3U\n#EXTINF:1,\ns0.ts\n#EXTINF:1,\ns1.ts\n\ns2.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
		files.put("/s0.ts", "AAAA".getBytes(StandardCharsets.UTF_8));
		files.put("/s1.ts", "BBBBBB".getBytes(StandardCharsets.UTF_8));
		files.put("/s2.ts", "CC".getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().getPath());
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// An unknown path gets 404 with no body (length -1); the missing-playlist case relies
			// on this.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		module = M3u8DownloaderExample.createModule();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static File stored(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	@Test
	public void startServiceBindsOnceThenAnswersItsState() throws Exception {
		// A second call answering a different message shows the service is bound only once.
		JSONObject ret = call(module::jsmethod_startService);
		assertEquals(2, ret.getInt("status"));
		assertEquals("服务启动成功", ret.getString("msg"));

		ret = call(module::jsmethod_startService);
		assertEquals(2, ret.getInt("status"));
		assertEquals("服务已启动", ret.getString("msg"));
	}

	/** 只有这个测试真正下载:FileDownloader的Service在Android上运行于另一进程,这里与应用共享一个JVM的静态状态 */
	@Test
	public void downloadMergesSegmentsInPlaylistOrderUnderTheGivenRoot() throws Exception {
		// The root is given with slashes, yet the files are expected under "videos" in external
		// storage; with autoRetryTimes 0, a failed segment is not retried.
		call(module::jsmethod_startService, "root", "/videos/", "autoRetryTimes", 0);
		String url = url("/list.m3u8");
		assertEquals(0, call(module::jsmethod_getProgress, "url", url).getDouble("progress"), 0);

		JSONObject ret = call(module::jsmethod_downloadM3u8File, "url", url);
		assertEquals(0, ret.getInt("code"));
		// Without saveName, the name is the URL's MD5 followed by ".mp4".
		assertEquals(NameUtil.toFileName(url) + ".mp4", ret.getString("saveName"));
		File merged = awaitDownload(module, url, "videos", ret.getString("saveName"));
		assertArrayEquals(MERGED, Files.readAllBytes(merged.toPath()));
		// The segment folder, named by the URL's MD5, is removed after the merge.
		assertFalse(stored("videos/" + NameUtil.toFileName(url)).exists());
		assertEquals(1, call(module::jsmethod_getProgress, "url", url).getDouble("progress"), 0);

		// The query string makes a new URL and so a new MD5 folder. The server still serves the
		// same playlist, because it looks files up by getPath().
		String copy = url("/list.m3u8?copy");
		ret = call(module::jsmethod_downloadM3u8File, "url", copy, "saveName", "copy.mp4");
		assertEquals("copy.mp4", ret.getString("saveName"));
		assertArrayEquals(MERGED, Files.readAllBytes(awaitDownload(module, copy, "videos", "copy.mp4").toPath()));

		// Segment lines starting with "/" resolve against the server root rather than "/hls/", so
		// they reach the same three segments.
		files.put("/hls/rooted.m3u8", "/s0.ts\n/s1.ts\n/s2.ts\n".getBytes(StandardCharsets.UTF_8));
		String rooted = url("/hls/rooted.m3u8");
		call(module::jsmethod_downloadM3u8File, "url", rooted, "saveName", "rooted.mp4");
		assertArrayEquals(MERGED, Files.readAllBytes(awaitDownload(module, rooted, "videos", "rooted.mp4").toPath()));
	}

	@Test
	public void refusesWithoutServiceUrlOrSdcard() throws Exception {
		// Before startService, both downloadM3u8File and getProgress answer code -1.
		JSONObject ret = call(module::jsmethod_downloadM3u8File, "url", url("/list.m3u8"));
		assertEquals(-1, ret.getInt("code"));
		assertEquals("服务还没启动或启动失败", ret.getString("msg"));
		assertEquals(-1, call(module::jsmethod_getProgress, "url", url("/list.m3u8")).getInt("code"));

		call(module::jsmethod_startService);
		// A url of only a space counts as empty, and the answer still carries saveName as an empty
		// string.
		ret = call(module::jsmethod_downloadM3u8File, "url", " ");
		assertEquals(-1, ret.getInt("code"));
		assertEquals("url不能为空", ret.getString("msg"));
		assertEquals("", ret.getString("saveName"));
		ret = call(module::jsmethod_getProgress, "url", "");
		assertEquals(-1, ret.getInt("code"));
		assertEquals(-1, ret.getInt("progress"));

		// With storage removed, downloadM3u8File refuses, and even startService answers status 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ret = call(module::jsmethod_downloadM3u8File, "url", url("/list.m3u8"));
		assertEquals(-1, ret.getInt("code"));
		assertEquals("手机没有sdcard,操作失败", ret.getString("msg"));
		ret = call(module::jsmethod_startService);
		assertEquals(-1, ret.getInt("code"));
		assertEquals(0, ret.getInt("status"));
		// None of the refusals sent a single request to the server.
		assertTrue(requested.isEmpty());
	}

	@Test
	public void logsAndStopsADownloadThatCannotGoOn() throws Exception {
		// "../x.ts" points outside the folder. The whole download is stopped before any segment is
		// requested, so not even s0.ts is fetched.
		files.put("/escape.m3u8", "s0.ts\n../x.ts\n".getBytes(StandardCharsets.UTF_8));
		call(module::jsmethod_startService);

		call(module::jsmethod_downloadM3u8File, "url", url("/escape.m3u8"), "saveName", "escape.mp4");
		assertTrue(awaitLog("startDownload").contains("文件路径无效(../x.ts)"));
		assertFalse(stored("m3u8_downloader/x.ts").exists());
		assertFalse(requested.contains("/s0.ts"));

		// A 404 playlist and an unparsable URL each log their own message under the same tag.
		call(module::jsmethod_downloadM3u8File, "url", url("/missing.m3u8"));
		assertTrue(awaitLog("parseM3u8PlayList失败").contains("网络异常"));
		call(module::jsmethod_downloadM3u8File, "url", "not a url");
		assertTrue(awaitLog("parseM3u8PlayList失败").contains("url(not a url)格式错误"));
	}

	/** 等待该标签最新的日志 */
	private static String awaitLog(String tag) throws Exception {
		// Waits up to 100 idles (about 10 s) for an entry under the tag.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag(tag).isEmpty(); i++) {
			idle();
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		String msg = logs.get(logs.size() - 1).msg;
		// Clearing the logs makes the next wait on the same tag see only a new entry; the two
		// parseM3u8PlayList失败 checks depend on this.
		ShadowLog.clear();
		return msg;
	}
}
