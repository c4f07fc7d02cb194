/*
 * Lets callers fill a JSONObject without handling JSONException; a failed put only prints the
 * stack trace.
 */
package cn.elvovik.app.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON工具 */
public class JsonUtil {

	/** 放入值,忽略JSONException */
	public static void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
