/*
 * Represents one node of the knowledge-catalog tree: built recursively from server JSON,
 * registered by key in a static map, and used as a practice collection. Questions are requested
 * per section with the exercise mode and bank stored through CacheHelper, and the same mode
 * decides how finished practice changes the in-memory counters. Progress is saved as a checkpoint
 * in shared preferences named by CheckPoint, which read turns back into a section, reusing the
 * loaded instance when its key is still in the map.
 */
package com.nd.up91.bus;

import android.content.Context;
import android.content.SharedPreferences;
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
 * 知识目录（章节），可练习的题目集合。
 */
public class Section implements IQuestionCollection {
	/**
	 * Written to the checkpoint's "type" entry; read ignores any checkpoint whose type differs.
	 */
	public static final String SECTION = "Section";

	private String key;
	private String name;
	private int total;
	private int userDone;
	private int right;
	private List<Section> children = new ArrayList<Section>();

	public String getKey() {
		return key;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getTotal() {
		return total;
	}

	public int getUserDone() {
		return userDone;
	}

	public int getRight() {
		return right;
	}

	public List<Section> getChildren() {
		return children;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** 已加载的章节，按Key查找。 */
	private static Map<String, Section> loaded = new HashMap<String, Section>();

	/**
	 * Lookup only, with no request: it returns null until from has registered the key, for example
	 * before the subject's sections have been fetched.
	 */
	public static Section load(UPApp app, String key) {
		return loaded.get(key);
	}

	/**
	 * Parses depth-first, so children are built and registered before their parent is put in the
	 * map; a section without "Children" keeps its empty list. A later parse with the same key
	 * replaces the earlier map entry.
	 */
	protected static List<Section> from(JSONArray arr) throws JSONException {
		List<Section> sections = new ArrayList<Section>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject jObj = arr.getJSONObject(i);
			Section section = new Section();
			section.key = jObj.getString("Code");
			section.name = jObj.getString("Name");
			// The counters default to 0 when the server omits them.
			section.total = jObj.optInt("Total");
			section.userDone = jObj.optInt("UserDone");
			section.right = jObj.optInt("Right");
			JSONArray children = jObj.optJSONArray("Children");
			if (children != null)
				section.children = from(children);
			loaded.put(section.key, section);
			sections.add(section);
		}
		return sections;
	}

	/**
	 * 按当前的练习模式（ExerciseMode：0新题，1错题，2对题）和题库取本章节的题目ID。
	 */
	@Override
	public List<Integer> getQuestionIdList(UPApp app) {
		try {
			JSONObject params = new JSONObject();
			params.put(Fields.COURSE_ID, "" + Course.getCurrentCourseID());
			params.put(Fields.USER_ID, app.getCurrentUser().getUserID());
			params.put(Fields.KNOWLEDGE_CATALOG_CODE, key);
			// The mode falls back to 0, new questions, when nothing is saved; the bank is read
			// with the single-argument getInteger and has no default given here.
			params.put(Fields.EXERCISE_MODE, CacheHelper.getInteger(app, CacheHelper.EXERCISEMODE, 0));
			params.put(Fields.BANK, CacheHelper.getInteger(app, CacheHelper.BANK));
			params.put(Fields.PAGE_SIZE, Fields.DEFAULT_PAGESIZE);
			String result = app.getServer().doCommand(Protocol.Commands.GET_QUESTION_LIST, params);
			if (!TextUtils.isEmpty(result)) {
				JSONArray arr = new JSONObject(result).getJSONArray("list");
				List<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < arr.length(); i++) {
					list.add(arr.getInt(i));
				}
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null covers both an empty reply and a parse error; an empty list means the server
		// returned no IDs.
		return null;
	}

	/** 错题和对题模式显示上次的作答。 */
	@Override
	public boolean needToLoadChoice(Context context) {
		return CacheHelper.getInteger(context, CacheHelper.EXERCISEMODE, 0) != 0;
	}

	/**
	 * 练习结束后更新显示的统计：新题模式增加已做和正确数；错题模式中做对的题转为正确；对题模式中做错的题不再算正确。
	 */
	@Override
	public void increaseRecord(Context context, int doneCount, int rightCount) {
		// Example: in mode 2, finishing 5 questions with 3 right lowers right by 2; in mode 1, 3
		// right out of 5 raises right by 3 and leaves userDone alone, because those questions
		// already counted as done.
		int mode = CacheHelper.getInteger(context, CacheHelper.EXERCISEMODE, 0);
		if (mode == 1) {
			right += rightCount;
		} else if (mode == 2) {
			right -= doneCount - rightCount;
		} else {
			userDone += doneCount;
			right += rightCount;
		}
	}

	/**
	 * 保存章节断点，与错题文件夹的断点共用一处，只保留最后一次。
	 */
	@Override
	public boolean save(Context context, int questionId) {
		// The preferences file name comes from CheckPoint and is shared with folder checkpoints,
		// so saving here overwrites any earlier checkpoint; the commit result is ignored, so this
		// always returns true.
		SharedPreferences sp = context.getSharedPreferences(CheckPoint.getCheckpoint(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("type", SECTION);
		editor.putString("key", key);
		editor.putString("name", name);
		editor.putInt("question", questionId);
		editor.commit();
		return true;
	}

	/**
	 * @return 章节断点；没有保存章节断点时为null。
	 */
	public static CheckPoint read(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CheckPoint.getCheckpoint(), Context.MODE_PRIVATE);
		if (!SECTION.equals(sp.getString("type", "")))
			return null;
		String key = sp.getString("key", "");
		// Reuses the loaded section so its counters and children stay available; otherwise a bare
		// section with only key and name is built, as happens in a fresh process before the
		// catalog is loaded.
		Section section = loaded.get(key);
		if (section == null) {
			section = new Section();
			section.key = key;
			section.name = sp.getString("name", "");
		}
		CheckPoint cp = new CheckPoint();
		cp.setCategory(section);
		// -1 stands for a missing question ID.
		cp.setQuestion(sp.getInt("question", -1));
		return cp;
	}
}
