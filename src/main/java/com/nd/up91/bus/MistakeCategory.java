/*
 * Represents one of a user's question folders (an ID, a display name and a question count) plus
 * the IDs of its questions, which are fetched from the server on first use. A static map caches
 * each course's folder list. At startup, load(UPApp) fills that map for every course in the
 * packet. load(UPApp, boolean) serves the current course from the map or fetches it, and for the
 * ERROR and FAVOUR folders it also fetches their question IDs. load(UPApp, int, boolean) then
 * picks one folder by ID. save and read keep a single resume point in SharedPreferences.
 */
package com.nd.up91.bus;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nd.up91.bus.Protocol.Fields;

/**
 * 错题文件夹Bean
 * 
 * @see 语义与Protocol.Commands.GET_MISTAKE_CATEGORY_LIST返回值对等。
 * 
 */
@SuppressWarnings("deprecation")
public class MistakeCategory implements IQuestionCollection {
	/**
	 * 错题文件夹默认Key
	 */
	public static final String MISTAKE = "Mistake";
	/**
	 * 未分类文件夹ID
	 */
	public static final int UNCLASSIFIED = 0;
	/**
	 * 错题文件夹ID
	 */
	public static final int ERROR = 20;
	/**
	 * 收藏夹ID
	 */
	public static final int FAVOUR = 50;

	// region properties.
	private int id;
	/**
	 * Taken from the server's "Key" field. It stays null for a folder that load(UPApp, int,
	 * boolean) creates when no folder matches.
	 */
	private String name;
	private int count;
	// endregion

	private List<Integer> questionList;

	/**
	 * @return 文件夹ID。
	 */
	public int getId() {
		return this.id;
	}

	@Override
	public String getName() {
		// The ERROR (20) and FAVOUR (50) folders always show fixed labels, whatever name the
		// server sent. Every other ID shows the stored name.
		if(this.id == ERROR)
			return "我的错题";
		else if(this.id == FAVOUR)
			return "我的收藏";
		else
			return this.name;
	}

	/**
	 * @return 文件夹中的题数。
	 */
	public int getCount() {
		return this.count;
	}

	/**
	 * 判断指定的题目是否在文件夹中。
	 * 
	 * @param qid
	 *            题目ID。
	 * @return boolen.
	 */
	public boolean contains(int qid) {
		// Until getQuestionIdList has filled the list, this returns false for every ID, even when
		// the server's count is above zero.
		return questionList != null ? questionList.contains(qid) : false;
	}

	@Override
	public List<Integer> getQuestionIdList(UPApp app) {
		// Once fetched, the same list object is returned on every call, so add and remove on this
		// folder change what earlier callers hold.
		if (questionList != null)
			return questionList;
		try {
			JSONObject params = new JSONObject();
			params.put(Fields.USER_ID, app.getCurrentUser().getUserID());
			params.put(Fields.COURSE_ID, "" + Course.getCurrentCourseID());
			// The folder ID is sent as the error type. A page size of 9999 asks for every ID in
			// one page.
			params.put(Fields.ERROR_TYPE, id);
			params.put(Fields.PAGE_SIZE, Fields.DEFAULT_PAGESIZE);
			String result = app.getServer().doCommand(
					Protocol.Commands.GET_MISTAKE_QUESTION_LIST, params);
			if (!TextUtils.isEmpty(result)) {
				JSONObject rObj = new JSONObject(result);
				// A missing "list" or a non-integer entry throws JSONException. questionList then
				// stays null, and the next call tries again.
				JSONArray qa = rObj.getJSONArray("list");
				List<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < qa.length(); i++) {
					list.add(qa.getInt(i));
				}
				questionList = list;
				return questionList;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null means an empty response or a parse error. load(UPApp, boolean) treats this as a
		// failed load for the whole course.
		return null;
	}

	@Override
	public void increaseRecord(Context context, int correctCount,
			int questionCount) {
	}

	@Override
	public boolean needToLoadChoice(Context context) {
		return true;// 加载选项
	}

	/**
	 * 保存唯一的错题（文件夹）断点信息，不支持多个错题断点。
	 */
	@Override
	public boolean save(Context context, int qid) {
		// All resume data lives in one preference file, so each save overwrites the keys left by
		// the previous one, whichever folder it came from.
		SharedPreferences sp = context.getSharedPreferences(
				CheckPoint.getCheckpoint(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The "type" marker is what read() checks before it rebuilds a folder from these keys.
		editor.putString("type", MISTAKE);
		editor.putInt("categoryId", id);
		editor.putInt("question", qid);
		// The raw field is stored, not getName(). For ERROR and FAVOUR this is the server's name,
		// and read() restores that same field.
		editor.putString("name", name);
		// The method returns true however commit() turns out.
		editor.commit();
		return true;
	}

	/**
	 * 在前台增加题目。
	 * 
	 * @param qid
	 *            题目ID。
	 */
	public void add(int qid) {
		// Before the question list is fetched, this does nothing. An ID already present is not
		// added twice.
		if (questionList != null && !questionList.contains(qid)) {
			questionList.add(qid);
		}
	}

	/**
	 * 在前台移除题目。
	 * 
	 * @param qid
	 *            题目ID。
	 */
	public void remove(int qid) {
		if (questionList != null && questionList.contains(qid)) {
			// Boxing the ID makes List.remove(Object) run, which removes by value. Passing the int
			// would call remove(int) and remove by position.
			questionList.remove(Integer.valueOf(qid));
		}
	}

	/**
	 * 获取错题（文件夹）断点信息。
	 * 
	 * @param context
	 * @return 断点信息。
	 */
	public static CheckPoint read(Context context) {
		CheckPoint cp = null;
		SharedPreferences sp = context.getSharedPreferences(
				CheckPoint.getCheckpoint(), Context.MODE_PRIVATE);
		// A missing file or key gives "", so with no MISTAKE resume point the method returns null.
		String key = sp.getString("type", "");
		if (key.equals(MISTAKE)) {
			MistakeCategory mc = new MistakeCategory();
			// Missing keys fall back to 0 (UNCLASSIFIED) and question -1. The rebuilt folder has
			// no count and no question list.
			mc.id = sp.getInt("categoryId", 0);
			mc.name = sp.getString("name", "");
			int qid = sp.getInt("question", -1);
			cp = new CheckPoint();
			cp.setCategory(mc);
			cp.setQuestion(qid);
		}
		return cp;
	}

	/**
	 * Maps a course ID to that course's folder list. All three load overloads share it.
	 * load(UPApp, boolean) replaces an entry on each fetch and removes it when a folder's question
	 * list fails to load.
	 */
	private static Map<Integer, List<MistakeCategory>> cache = new HashMap<Integer, List<MistakeCategory>>();

	/**
	 * 在程序启动时一次性加载所有课程的错题文件信息。
	 * 
	 * @param app
	 *            全局对象。
	 */
	public static void load(UPApp app) {
		// In single-course mode nothing is prefilled here, and the lists are fetched later on
		// demand. One try covers the whole loop, so a JSONException for one course skips the
		// courses after it.
		try {
			//考试包
			if (Packet.isPacket(app)) {
				List<Course> courses = Packet.load(app);
				// No packet detail, stored or fetched, leaves nothing to load.
				if (courses != null)
				for (Course c : courses) {
					JSONObject params = new JSONObject();
					params.put(Fields.USER_ID, app.getCurrentUser().getUserID());
					params.put(Fields.COURSE_ID, "" + c.getId());
					String result = app.getServer().doCommand(
							Protocol.Commands.GET_MISTAKE_CATEGORY_LIST, params);
					if (!TextUtils.isEmpty(result)) {
						JSONObject rObj = new JSONObject(result);
						JSONArray qa = rObj.getJSONArray("list");
						List<MistakeCategory> categories = from(qa);
						// An empty "list" parses to an empty list, which is cached too.
						if (categories != null)
							cache.put(c.getId(), categories);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static List<MistakeCategory> load(UPApp app, boolean forceToFetchData) {
		Integer courseId = Course.getCurrentCourseID();
		
		// 请求缓存，如果不强制取网络数据，且缓存中有，则直接返回缓存对应的List<MistakeCategory>
		if (!forceToFetchData && cache != null) {
			// A cached list, even an empty one, is returned with no network call.
			List<MistakeCategory> categories = cache.get(courseId);
			if(categories != null){
				return categories;
			}
				
		}
		
		try {
			JSONObject params = new JSONObject();
			// app.getCurrentUser() is logged with a null check, but the next line dereferences it
			// without one.
			Log.i("SYT", app.getCurrentUser() != null ? app.getCurrentUser().toString() : "null");
			params.put(Fields.USER_ID, app.getCurrentUser().getUserID());
			params.put(Fields.COURSE_ID, "" + courseId);
			String result = app.getServer().doCommand(
					Protocol.Commands.GET_MISTAKE_CATEGORY_LIST, params);
			if (!TextUtils.isEmpty(result)) {
				JSONObject rObj = new JSONObject(result);
				JSONArray qa = rObj.getJSONArray("list");
				List<MistakeCategory> categories = from(qa);
				if (categories != null){
					// The list is cached before its folders' question IDs are fetched. On a failed
					// fetch it is removed again, so the next call retries the whole course.
					cache.put(courseId, categories);
					for(MistakeCategory mc : categories){
						if(mc.getId() == MistakeCategory.ERROR || mc.getId() == MistakeCategory.FAVOUR){
							// 再取详细的数据， 判断当列表为空时(count有值， list为空) 则表示服务器返回失败
							List<Integer> questionIds = mc.getQuestionIdList(app);
							if(questionIds == null){
								cache.remove(courseId);
								return null;
							}
						}
					}
					return categories;					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null after an empty response or a parse error. Nothing new is cached in either case.
		return null;
	}

	/**
	 * 获取指定课程的错题文件夹信息。如果缓存中没有，则发送请求并缓存数据。
	 * 
	 * @param app
	 *            全局对象。
	 * @param id
	 *            错题文件夹ID。
	 * @param fromCacheOnly
	 *            是否仅从缓存中获取（true：如果缓存缺少数据，跳过网络请求，并返回空对象）
	 */
	public static MistakeCategory load(UPApp app, int id,
			boolean fromCacheOnly) {
		MistakeCategory mc = null;
		Integer courseId = Course.getCurrentCourseID();
		List<MistakeCategory> categories = null;
		// A null course ID skips the map lookup and goes straight to the fetch branch, unless
		// fromCacheOnly is set.
		if(courseId != null)
			categories = cache.get(courseId);
		// When the course is cached but no folder has this ID, no request is made even with
		// fromCacheOnly false. For example, if the cache holds only folder 20, asking for 50
		// returns a new empty folder 50.
		if (cache != null && categories != null) {
			for (MistakeCategory category : categories) {
				if (category.id == id) {
					mc = category;
					break;
				}
			}
		} else if (!fromCacheOnly) {
			List<MistakeCategory> loaded = load(app, false);
			if (loaded != null) {
				for (MistakeCategory category : loaded) {
					if (category.id == id) {
						mc = category;
						break;
					}
				}
			}
		}
		// When no folder matches, a new empty folder with only the ID set is returned instead of
		// null. It has no question list, so contains() is false for every ID. Nothing is cached
		// for a course whose folders have not loaded, so a later lookup still fetches them.
		if (mc == null) {
			mc = new MistakeCategory();
			mc.id = id;
		}
		return mc;
	}

	/**
	 * A JSONException from getJSONObject stops the loop, and the entries parsed before it are
	 * still returned.
	 */
	protected static List<MistakeCategory> from(JSONArray arr) {
		List<MistakeCategory> categories = new ArrayList<MistakeCategory>();
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jObj = arr.getJSONObject(i);
				// from(JSONObject) returns null for a bad entry, which is left out of the list.
				MistakeCategory category = from(jObj);
				if (category != null)
					categories.add(category);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return categories;
	}

	protected static MistakeCategory from(JSONObject jObj) {
		MistakeCategory category = null;
		try {
			category = new MistakeCategory();
			// For example, {"Value":50,"Key":"Fav","Count":3} gives ID 50, count 3 and name "Fav",
			// although getName() shows the fixed FAVOUR label. A missing key makes the whole entry
			// null.
			category.id = jObj.getInt("Value");
			category.name = jObj.getString("Key");
			category.count = jObj.getInt("Count");
		} catch (JSONException e) {
			e.printStackTrace();
			category = null;
		}
		return category;
	}
}
