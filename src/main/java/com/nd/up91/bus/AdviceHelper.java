/*
 * Sends user feedback to the server: the current user's id and names, the content and contact
 * text, an origin value and an MD5 check code go into one JSON body posted to the suggest action.
 */
package com.nd.up91.bus;

import android.text.TextUtils;

import com.nd.up91.tool.MD5;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Verb;

public class AdviceHelper {
	public static boolean add(UPApp app, String content, String contact){
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("userid", app.getCurrentUser().getUserID());
			jobj.put("content", content);
			jobj.put("contact", contact);
			jobj.put("username", app.getCurrentUser().getUserName());
			jobj.put("nickname", app.getCurrentUser().getNickName());
			// The check code hashes the user name, then the nickname, then a fixed suffix,
			// concatenated in that order.
			jobj.put("checkcode", MD5.toMd5(app.getCurrentUser().getUserName() + app.getCurrentUser().getNickName() + "~ep!#$%!@#"));
			jobj.put("userorigin", app.getConfig().ORIGIN);
			
			String response = app.getServer().doCommand(Verb.POST, "/Handler/PublicHandler.ashx?action=suggest", jobj);
			if(!TextUtils.isEmpty(response)){
				return response.equals("{}");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
