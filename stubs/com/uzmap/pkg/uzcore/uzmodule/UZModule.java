/* Stand-in for the APICloud engine, which no registry serves: only what the module calls. */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

/** 模块基类,引擎以页面的UZWebView创建模块 */
public class UZModule {
	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public Context getContext() {
		return webView.getContext();
	}
}
