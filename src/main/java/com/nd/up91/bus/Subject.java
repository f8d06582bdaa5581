/*
 * Loads the current course's subjects for the selected bank and, for each subject, its section
 * tree with the user's statistics. Each loaded subject is registered by key in a static map, so
 * screens can look one up later without another request; getSections hands the catalog JSON to
 * Section.from, which registers the sections the same way.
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
 * 考点（科目），其下是知识目录（章节）树。
 */
public class Subject {
	private String key;
	private String name;

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	/** 已加载的科目，按Key查找。 */
	private static Map<String, Subject> loaded = new HashMap<String, Subject>();

	/**
	 * @return 当前课程在所选题库（CacheHelper "Bank"）下的科目；请求失败时为null。
	 */
	public static List<Subject> load(UPApp app) {
		try {
			JSONObject params = new JSONObject();
			params.put(Fields.COURSE_ID, "" + Course.getCurrentCourseID());
			params.put(Fields.BANK, CacheHelper.getInteger(app, CacheHelper.BANK));
			String result = app.getServer().doCommand(Protocol.Commands.GET_CATEGORY_LIST, params);
			if (!TextUtils.isEmpty(result)) {
				JSONArray arr = new JSONObject(result).getJSONArray("list");
				List<Subject> subjects = new ArrayList<Subject>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jObj = arr.getJSONObject(i);
					Subject subject = new Subject();
					subject.key = jObj.getString("Code");
					subject.name = jObj.getString("Name");
					subjects.add(subject);
					// Reloading replaces entries with the same key but never removes subjects that
					// are missing from a newer reply.
					loaded.put(subject.key, subject);
				}
				return subjects;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null for any key not seen by an earlier load call in this process.
	 */
	public static Subject load(UPApp app, String key) {
		return loaded.get(key);
	}

	/**
	 * @return 本科目在指定题库下的知识目录树，带用户的做题统计；请求失败时为null。
	 */
	public List<Section> getSections(UPApp app, int bank) {
		try {
			JSONObject params = new JSONObject();
			params.put(Fields.COURSE_ID, "" + Course.getCurrentCourseID());
			// A signed-in user is required: getCurrentUser is dereferenced directly, so with no
			// user set this throws before any request is made.
			params.put(Fields.USER_ID, app.getCurrentUser().getUserID());
			params.put(Fields.SUBJECT_CODE, key);
			// Unlike load, the bank comes from the caller rather than from CacheHelper.
			params.put(Fields.BANK, bank);
			String result = app.getServer().doCommand(Protocol.Commands.GET_KNOWLEDGE_CATALOG, params);
			if (!TextUtils.isEmpty(result)) {
				// A missing "list" key throws JSONException, which is caught below and yields
				// null.
				return Section.from(new JSONObject(result).getJSONArray("list"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
