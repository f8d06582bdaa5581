/*
 * Fetches the current course's question types from the server and keeps one list per course ID in
 * a static map, so a later call for the same course returns the same list object without a
 * request. Because load is synchronized, concurrent callers wait for each other rather than issue
 * duplicate requests.
 */
package com.nd.up91.bus;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nd.up91.bus.Protocol.Fields;

/**
 * 课程的题型（题库）。
 */
public class QuestionType {
	private int code;
	private String name;
	private String description;

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * 每门课程的题型只从服务器取一次，之后由内存提供。
	 */
	private static Map<Integer, List<QuestionType>> cache = new HashMap<Integer, List<QuestionType>>();

	/**
	 * @return 当前课程的题型；请求失败时为null。
	 */
	public static synchronized List<QuestionType> load(UPApp app) {
		Integer courseId = Course.getCurrentCourseID();
		List<QuestionType> types = cache.get(courseId);
		if (types != null)
			return types;
		try {
			JSONObject params = new JSONObject();
			// The course ID is sent as a string, made by concatenating it with an empty string.
			params.put(Fields.COURSE_ID, "" + courseId);
			String result = app.getServer().doCommand(Protocol.Commands.GET_QUESTION_TYPE, params);
			if (!TextUtils.isEmpty(result)) {
				JSONArray arr = new JSONObject(result).getJSONArray("list");
				types = new ArrayList<QuestionType>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jObj = arr.getJSONObject(i);
					QuestionType qt = new QuestionType();
					qt.code = jObj.getInt("Code");
					qt.name = jObj.getString("Name");
					qt.description = jObj.optString("Description");
					types.add(qt);
				}
				// Only a fully parsed list is cached: the put comes after the loop, so an empty
				// reply or a JSON error partway through returns null, leaves the cache untouched
				// and lets the next call retry.
				cache.put(courseId, types);
				return types;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
