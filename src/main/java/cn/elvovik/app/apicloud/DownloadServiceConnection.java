/*
 * Completes the bind started by M3u8DownloaderModule: on connect it stores the service, applies
 * the configuration from the pending startService call, sets the state to 2 and answers that same
 * pending call. On disconnect it resets the state to 0 and clears the service, so the next
 * startService binds again.
 */
package cn.elvovik.app.apicloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.elvovik.app.android.m3u8.DownloadBinder;
import cn.elvovik.app.android.util.JsonUtil;

import org.json.JSONObject;

/** 启动下载Service */
class DownloadServiceConnection implements ServiceConnection {
	final M3u8DownloaderModule module;

	DownloadServiceConnection(M3u8DownloaderModule module) {
		this.module = module;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// service must be assigned before configure, which calls service.applyConfig on it.
		module.service = ((DownloadBinder) service).getService();
		// 启动时应用配置
		module.configure(module.pendingContext);

		// 反馈bind成功更新状态
		module.serviceState = 2;

		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "status", module.serviceState);
		JsonUtil.put(ret, "msg", "服务启动成功");
		module.pendingContext.success(ret, true);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		module.serviceState = 0;
		module.service = null;
	}
}
