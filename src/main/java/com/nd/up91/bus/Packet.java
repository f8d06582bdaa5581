/*
 * Provides the list of courses in the configured course packet. It looks in a static field first,
 * then in a text copy stored on the device, then asks the server and stores the raw reply. It also
 * opens a packet for the current user and reports from config whether the app runs in packet mode.
 * The instance fields carry a packet's ID, title and code.
 */
package com.nd.up91.bus;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Verb;

import com.nd.up91.bus.Protocol.Fields;

/**
 * 课程包业务对象。
 * 
 */
public class Packet {

	/**
	 * @category 属性。
	 */

	private int id;
	private String title;
	private String code;

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getCode() {
		return code;
	}

	/**
	 * 获取缓存必用的静态成员。
	 */
	private static List<Course> cache;

	/**
	 * 加载指定课程包下的所拥有的课程列表。
	 * 
	 * @param app
	 *            全局对象。
	 * @return 课程列表。
	 */
	public static List<Course> load(UPApp app) {
		// The courses are looked up first in this field, then in the stored copy, then on the
		// server. The first non-null result is kept for the rest of the process.
		if (cache != null)
			return cache;
		// After one successful fetch, later starts read the stored copy and make no request until
		// that copy is gone or unreadable.
		cache = loadFromCache(app.getApplicationContext());
		if (cache != null)
			return cache;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put(Fields.PACKET_ID, app.getConfig().PACKET_ID);
			jObj.put(Fields.USER_ORIGIN, app.getConfig().ORIGIN);
			String result = app.getServer().doCommand(
					Protocol.Commands.GET_PACKET_DETAIL, jObj);
			if (!TextUtils.isEmpty(result)) {
				// 将拉取数据存储下来
				CacheHelper.cacheText(app.getApplicationContext(),
						"PacketDetail", result);
				JSONObject robj = new JSONObject(result);
				JSONArray arr = robj.getJSONArray("list");
				cache = from(arr);
				Log.i("INIT", "courseCache=" + cache);
				return cache;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null after an empty reply or a JSON error. cache stays null, so the next call tries
		// again.
		return null;
	}
	
	/**
	 * 从本地缓存获取数据
	 * @param context
	 *            上下文。
	 * @return 课程列表。
	 */
	public static List<Course> loadFromCache(Context context) {
		// 先尝试从缓存取数据
		String str = CacheHelper.getString(context, "PacketDetail");
		// An empty or missing stored text, or one without a "list" array, gives null, and the
		// caller falls back to the server.
		if(!TextUtils.isEmpty(str)){
			JSONObject robj;
			try {
				robj = new JSONObject(str);
				JSONArray arr = robj.getJSONArray("list");
				return from(arr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static List<Course> from(JSONArray jObjs) {
		List<Course> courseList = new ArrayList<Course>();
		try {
			for (int i = 0; i < jObjs.length(); i++) {
				JSONObject jObj = jObjs.getJSONObject(i);
				Course course = from(jObj);
				// Entries are added in array order. A JSONException ends the loop and keeps the
				// courses read so far.
				courseList.add(course);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return courseList;
	}

	private static Course from(JSONObject jObj) {
		Course course = new Course();
		// Id is read as text and then parsed, so "12" and 12 both give 12. Non-numeric text throws
		// NumberFormatException, which the JSONException handlers above do not catch.
		course.setId(Integer.valueOf(jObj.optString("Id")));
		course.setTitle(jObj.optString("Title"));
		course.setDescription(jObj.optString("Description"));
		return course;
	}

	/**
	 * 根据指定的课程包ID开通该课程包。
	 * 
	 * @param app
	 *            全局对象。
	 * @param packetid
	 *            课程包ID。
	 * @return 是否成功。
	 */
	public static boolean open(UPApp app, int packetid) {
		try {
			JSONObject params = new JSONObject();
			params.put(Fields.USER_ID, app.getCurrentUser().getUserID());
			params.put(Fields.PACKET_ID, packetid);
			params.put(Fields.USER_ORIGIN, app.getConfig().ORIGIN);
			// This is a POST. Success means the reply body is exactly "{}". Any other body, an
			// empty reply or a JSON error gives false.
			String result = app.getServer().doCommand(Verb.POST,
					Protocol.Commands.OPEN_PACKET, params);
			if (!TextUtils.isEmpty(result)) {
				return result.equals("{}");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 使用课程包的方式，打开程序（true：使用课程包，false：使用单个课程）。
	 * 
	 * @param app
	 *            全局对象。
	 * @return true：使用课程包，false：使用单个课程。
	 */
	public static boolean isPacket(UPApp app) {
		// The value comes from the app config, so it is fixed for the life of the process.
		return app.getConfig().IS_PACKET;
	}
}
