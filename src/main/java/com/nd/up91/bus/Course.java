/*
 * Describes a course by id, title and description, and wraps the server calls that list a user's
 * opened courses, open a course and check whether one is open. A static current course is shared
 * by the whole process. setCurrentCourse also caches its id, and getCurrentCourseID supplies the
 * course prefix used by CacheHelper, CheckPoint and the upload code. Equality and hash codes
 * depend on id alone.
 */
package com.nd.up91.bus;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Verb;

public class Course {

	private int id;
	private String title;
	private String description;
	private static Course currentCourse;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Course() {
	}

	public Course(int id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Returns the courses from the reply's list array, reading Id, Title and Description from each
	 * entry; an empty reply or any JSON error returns null rather than an empty list.
	 */
	public static List<Course> load(UPApp app, long userID) {
		try {
			JSONObject postContent = new JSONObject();
			postContent.put("userid", userID);
			String content = app.getServer().doCommand(
					"/Handler/ApiHandler.ashx?action=course-list-myopen",
					postContent);
			if (!TextUtils.isEmpty(content)) {
				JSONObject robj = new JSONObject(content);

				JSONArray result = robj.getJSONArray("list");

				List<Course> courses = new ArrayList<Course>();

				for (int i = 0; i < result.length(); i++) {
					JSONObject obj = result.getJSONObject(i);
					Course course = new Course();
					course.id = obj.getInt("Id");
					course.title = obj.getString("Title");
					course.description = obj.getString("Description");
					courses.add(course);
				}

				return courses;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * 开通课程
     * @return the server's "success" code, 0 on failure
     */
	public static int open(UPApp app, int courseid) {
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("userid", app.getCurrentUser().getUserID());
			jobj.put("courseid", courseid);
			jobj.put("username", app.getCurrentUser().getUserName());
			jobj.put("nickname", app.getCurrentUser().getNickName());
			jobj.put("userorigin", app.getConfig().ORIGIN);

			String response = app.getServer().doCommand(Verb.POST,
					"/Handler/ApiHandler.ashx?action=course-open", jobj);
			if (!TextUtils.isEmpty(response)) {
				JSONObject robj = new JSONObject(response);
				// optInt yields 0 when success is absent or not numeric, the same value returned
				// on an empty reply or a JSON error.
				return robj.optInt("success");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	// 该课程是否开通
	public static boolean isOpen(UPApp app, long courseID) {
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("userid", app.getCurrentUser().getUserID());
			jobj.put("courseid", courseID);
			String response = app.getServer().doCommand(Verb.GET,
					"/Handler/ApiHandler.ashx?action=course-is-opened", jobj);
			if (!TextUtils.isEmpty(response)) {
				JSONObject robj = new JSONObject(response);
				// A reply without an isOpen boolean throws, which is caught and reported as false.
				return robj.getBoolean("isOpen");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static Course getCurrentCourse() {
		return currentCourse;
	}

	public static synchronized void setCurrentCourse(Context context,
			Course course) {
		Course.currentCourse = course;
		// Passing null clears the current course but leaves the last cached id in place.
		if (currentCourse != null) {
			CacheHelper.cacheInteger(context, CacheHelper.CURRENTCOURSE,
					course.getId());
		}
	}
	
	/**
	 * Boxed so that the absence of a current course can be reported as null; callers concatenating
	 * it get the text "null".
	 */
	public static Integer getCurrentCourseID() {
		if (currentCourse != null)
			return currentCourse.getId();
		return null;
	}

	public static String getCurrentCourseName() {
		if (currentCourse != null)
			return currentCourse.getTitle();
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Course course = (Course) o;

		// Courses with the same id are equal even when titles or descriptions differ.
		return id == course.id;

	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "Course{" + "id=" + id + ", title='" + title + '\''
				+ ", description='" + description + '\'' + '}';
	}
}
