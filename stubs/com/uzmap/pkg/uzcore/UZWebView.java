/* Stand-in for the APICloud engine, which no registry serves: only what the module calls. */
package com.uzmap.pkg.uzcore;

import android.content.Context;

/** 页面所在的Context */
public class UZWebView {
	private final Context context;

	public UZWebView(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
