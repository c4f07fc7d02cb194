/*
 * Runs the download module under Robolectric while doing the page engine's part. createModule
 * mounts storage and makes both services bindable, then builds the module. call passes js
 * parameters as name/value pairs and pumps the main looper until the callback answers. run() reads
 * url, root, saveName and autoRetryTimes from system properties. It starts the service and
 * requests the download. When the answer's code is 0, it waits for the merged file and prints its
 * path and size. The helpers are static, so the module test reuses them.
 */
package cn.elvovik.app.apicloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import cn.elvovik.app.android.m3u8.M3u8DownloaderService;
import cn.elvovik.app.android.util.NameUtil;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.time.Duration;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * 示例:做APICloud引擎的部分(创建模块,调用其js方法),Android的部分由Robolectric做。
 * mvn test -Dtest=M3u8DownloaderExample -Durl=m3u8网址 [-DsaveName=...] [-Droot=...] [-DautoRetryTimes=...]
 */
@RunWith(RobolectricTestRunner.class)
public class M3u8DownloaderExample {

	@Test
	public void run() throws Exception {
		String url = System.getProperty("url", "");
		String root = System.getProperty("root", "m3u8_downloader");
		M3u8DownloaderModule module = createModule();
		// startService must come first; the module test shows downloadM3u8File answers code -1
		// until the service has been started.
		System.out.println(call(module::jsmethod_startService, "root", root, "autoRetryTimes", Integer.getInteger("autoRetryTimes", 1)));
		JSONObject ret = call(module::jsmethod_downloadM3u8File, "url", url, "saveName", System.getProperty("saveName", ""));
		System.out.println(ret);
		if (ret.getInt("code") == 0) {
			File merged = awaitDownload(module, url, root, ret.getString("saveName"));
			System.out.println(merged + " " + merged.length());
		}
	}

	/** 如Android依清单所做:挂载存储,bindService连到真正的Service;再如引擎所做,以页面创建模块 */
	static M3u8DownloaderModule createModule() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		serveBinding(app, M3u8DownloaderService.class);
		// The download library's service gets a binding too, so a bind request for it is also
		// answered with a real binder.
		serveBinding(app, FileDownloadService.SeparateProcessService.class);
		return new M3u8DownloaderModule(new UZWebView(app));
	}

	private static void serveBinding(Application app, Class<? extends Service> cls) {
		Intent intent = new Intent(app, cls);
		// The service is actually created through Robolectric, and the binder returned by its
		// onBind is registered for this intent. A bindService call with an equal intent then
		// connects to that instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
				Robolectric.buildService(cls, intent).create().get().onBind(intent));
	}

	/** 如引擎所做:以js参数(名,值,...)调用js方法,运行主线程直到回调 */
	static JSONObject call(Consumer<UZModuleContext> method, Object... args) throws Exception {
		JSONObject params = new JSONObject();
		for (int i = 0; i < args.length; i += 2) {
			// Arguments alternate name and value, so args must have an even length; each name must
			// be a String.
			params.put((String) args[i], args[i + 1]);
		}
		// A one-element array lets the lambda store the answer, because a captured local must be
		// effectively final.
		JSONObject[] ret = new JSONObject[1];
		method.accept(new UZModuleContext(params, answer -> ret[0] = answer));
		// Gives up after 100 idles (about 10 s of real time) and then returns null.
		for (int i = 0; ret[0] == null && i < 100; i++) {
			idle();
		}
		return ret[0];
	}

	/** 每次getProgress直到进度为1且分段已合并(至多一分钟),返回合并的文件 */
	static File awaitDownload(M3u8DownloaderModule module, String url, String root, String saveName) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), root);
		File merged = new File(folder, saveName);
		File segments = new File(folder, NameUtil.toFileName(url));
		// 600 rounds with a 100 ms sleep each come to roughly a minute.
		for (int i = 0; i < 600; i++) {
			JSONObject ret = call(module::jsmethod_getProgress, "url", url);
			System.out.println(ret);
			// Progress 1 alone is not enough. The merged file must exist, and the segment folder,
			// named by the URL's MD5, must be gone, which shows the merge finished and cleaned up.
			if (ret.getDouble("progress") == 1 && merged.exists() && !segments.exists()) {
				break;
			}
			idle();
		}
		// Returned even when the loop ran out, so the caller must check the file's contents.
		return merged;
	}

	/** 后台线程工作100ms,主线程同时运行;FileDownloader的回调延迟10ms发出,idle()不足以送达 */
	static void idle() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
