/*
 * Exposes the downloader to JavaScript pages through three jsmethod_ calls. startService binds
 * M3u8DownloaderService and keeps its context in pendingContext until DownloadServiceConnection
 * answers it; downloadM3u8File and getProgress first check that external storage is not removed
 * and that service is set, and reply with code -1 otherwise. Every reply goes through
 * moduleContext.success with a JSON object. serviceState moves from 0 to 1 on bind, to 2 on
 * connect and back to 0 on disconnect.
 */
package cn.elvovik.app.apicloud;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;

import cn.elvovik.app.android.m3u8.M3u8DownloaderService;
import cn.elvovik.app.android.util.JsonUtil;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用程序接口
 * 
 */
public class M3u8DownloaderModule extends UZModule {

	/** m3u8下载服务实时状态 */
	int serviceState = 0;

	/** 在服务准备好之前存它 */
	UZModuleContext pendingContext;

	/** 服务引用 */
	M3u8DownloaderService service;

	public M3u8DownloaderModule(UZWebView webView) {
		super(webView);
	}

	private void bindDownloadService() {
		// 反馈bind是否进行(防止多次bind)更新状态
		serviceState = 1;
		Intent intent = new Intent(getContext(), M3u8DownloaderService.class);
		ServiceConnection connection = new DownloadServiceConnection(this);
		getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/** 检测bind成功与否 */
	private boolean isServiceReady(UZModuleContext moduleContext) {
		if (service == null) {
			JSONObject ret = new JSONObject();
			JsonUtil.put(ret, "code", -1);
			JsonUtil.put(ret, "msg", "服务还没启动或启动失败");
			moduleContext.success(ret, true);
			return false;
		}
		return true;
	}

	/** 检测SD卡是否安装 */
	private boolean isSdcardReady(UZModuleContext moduleContext) {
		String state = Environment.getExternalStorageState();
		// Only the removed state fails; any other storage state, such as unmounted or read-only,
		// passes.
		if (Environment.MEDIA_REMOVED.equals(state)) {
			JSONObject ret = new JSONObject();
			JsonUtil.put(ret, "code", -1);
			JsonUtil.put(ret, "status", 0);
			JsonUtil.put(ret, "msg", "手机没有sdcard,操作失败");
			moduleContext.success(ret, true);
			return false;
		}
		return true;
	}

	/**
	 * Called once on connect with the startService context, so root and autoRetryTimes must be
	 * passed to startService; -1 marks autoRetryTimes as absent, and with neither value set
	 * applyConfig is not called.
	 */
	final void configure(UZModuleContext moduleContext) {
		Map<String, Object> params = new HashMap<String, Object>();
		String root = moduleContext.optString("root");
		if (root != null && root.trim().length() != 0) {
			params.put("root", root);
		}
		int autoRetryTimes = moduleContext.optInt("autoRetryTimes", -1);
		if (autoRetryTimes >= 0) {
			params.put("autoRetryTimes", autoRetryTimes);
		}

		if (params.size() > 0) {
			service.applyConfig(params);
		}
	}

	/**
	 * js函数:后台下载(通过getProgress()方法获取进度)
	 * (1)参数: {url:String, saveName:String}
	 * (2)ca:{code:0成功-1失败,msg:'信息',saveName:'保存的文件名'}
	 * 
	 * @param moduleContext
	 */
	@UzJavascriptMethod
	public void jsmethod_downloadM3u8File(UZModuleContext moduleContext) {
		if (!isSdcardReady(moduleContext)) {
			return;
		}
		if (!isServiceReady(moduleContext)) {
			return;
		}
		JSONObject ret = new JSONObject();
		String url = moduleContext.optString("url");
		if (url == null || url.trim().length() == 0) {
			try {
				ret.put("code", -1);
				ret.put("msg", "url不能为空");
				ret.put("saveName", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, true);
			return;
		}
		String saveNameParam = moduleContext.optString("saveName");
		String saveName;
		// A blank saveName falls back to the URL-derived .mp4 name; code 0 only means the
		// background parse thread was started.
		if (saveNameParam == null || saveNameParam.trim().length() == 0) {
			saveName = service.download(url);
		} else {
			saveName = service.downloadNamed(url, saveNameParam);
		}

		JsonUtil.put(ret, "code", 0);
		JsonUtil.put(ret, "msg", "后台开始下载");
		JsonUtil.put(ret, "saveName", saveName);
		moduleContext.success(ret, true);
	}

	/**
	 * js函数:通过getProgress获取进度
	 * (1)参数: {url:String}
	 * (2)ca:{code:0成功-1失败,msg:'信息', progress:0~1,-1无结果}
	 * 
	 * @param moduleContext
	 */
	@UzJavascriptMethod
	public void jsmethod_getProgress(UZModuleContext moduleContext) {
		if (!isSdcardReady(moduleContext)) {
			return;
		}
		if (!isServiceReady(moduleContext)) {
			return;
		}
		JSONObject ret = new JSONObject();
		String url = moduleContext.optString("url");
		if (url == null || url.trim().length() == 0) {
			try {
				ret.put("code", -1);
				ret.put("msg", "url不能为空");
				ret.put("progress", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, true);
			return;
		}

		// A URL never started, or whose parse failed, reports progress 0 with code 0; -1 appears
		// only for a blank url.
		double p = service.getProgress(url);
		try {
			ret.put("code", 0);
			ret.put("msg", "成功获取进度");
			ret.put("progress", p);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, true);
	}

	/**
	 * js函数:通过该方法启动service,并获得状态:0:尚未启动,1:启动中,2已经启动
	 * js用法示例:m3u8.startService(function (ret) {alert(ret.status);});
	 * 
	 * @param moduleContext
	 */
	@UzJavascriptMethod
	public void jsmethod_startService(UZModuleContext moduleContext) {
		if (!isSdcardReady(moduleContext)) {
			return;
		}
		JSONObject ret = new JSONObject();
		// 未启动,等待service启动后回调
		if (serviceState == 0) {
			// Only this first caller is kept and answered once binding completes; calls made while
			// the state is 1 get an immediate status 1 reply instead.
			pendingContext = moduleContext;
			bindDownloadService();
			return;
		}
		if (serviceState == 1) {
			JsonUtil.put(ret, "msg", "服务启动中");
		}
		if (serviceState == 2) {
			JsonUtil.put(ret, "msg", "服务已启动");
		}
		JsonUtil.put(ret, "status", serviceState);
		moduleContext.success(ret, true);
	}
}
