/*
 * Fetches the current notice for the configured app origin from the server and wraps its message
 * text.
 */
package com.nd.up91.bus;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.nd.up91.bus.Protocol.Fields;

/**
 * 通知类。
 * 
 */
public class Notification {

	// region properties.
	private String message;

	/**
	 * @return 通知消息。
	 */
	public String getMessage() {
		return message;
	}

	// endregion

	/**
	 * 从服务器上加载通知。
	 * 
	 * @param app
	 *            全局对象。
	 */
	public static Notification load(UPApp app) {
		Notification notification = null;
		try {
			JSONObject params = new JSONObject();
			// Only the configured origin is sent, with no user ID, so every user of the same
			// origin gets the same notice.
			params.put(Fields.USER_ORIGIN, app.getConfig().ORIGIN);
			String result = app.getServer().doCommand(
					Protocol.Commands.GET_NOTIFICATION, params);
			if (!TextUtils.isEmpty(result)) {
				JSONObject rObj = new JSONObject(result);
				notification = new Notification();
				// A missing "message" key gives "", not null. The method returns null only when
				// the response is empty or is not a JSON object.
				notification.message = rObj.optString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notification;
	}

}
