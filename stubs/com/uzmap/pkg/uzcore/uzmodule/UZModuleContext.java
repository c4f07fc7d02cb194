/* Stand-in for the APICloud engine, which no registry serves: only what the module calls. */
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.Consumer;

import org.json.JSONObject;

/** 一次js调用:参数及回调 */
public class UZModuleContext {
	private final JSONObject params;
	private final Consumer<JSONObject> callback;

	public UZModuleContext(JSONObject params, Consumer<JSONObject> callback) {
		this.params = params;
		this.callback = callback;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public int optInt(String name, int defaultValue) {
		return params.optInt(name, defaultValue);
	}

	/** 把结果交回调用者 */
	public void success(JSONObject ret, boolean delete) {
		callback.accept(ret);
	}
}
