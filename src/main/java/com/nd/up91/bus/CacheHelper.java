/*
 * Stores strings and ints in the private SharedPreferences file named by CACHEFILE, passing every
 * key through getKey first. Keys in the course list are stored once per course, so switching the
 * current course gives a separate set of values for them. Other keys, such as CURRENTCOURSE, are
 * shared by all courses. Each write commits synchronously before returning.
 */
package com.nd.up91.bus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class CacheHelper {
	public static final String CACHEFILE = "Cache";

	public static final String SUBJECT = "Subject";
	public static final String EXERCISEMODE = "ExerciseMode";
	public static final String QUESTIONTYPE = "QuestionType";
	public static final String CURRENTSUBJECT = "CurrentSubject";
	public static final String CURRENTCOURSE = "CurrentCourse";
	public static final String BANK = "Bank";
	public static final String PACKETDETAIL = "PacketDetail";
	
	// keys stored per course: prefixed with the current course id
	private static List<String> couserList =  new ArrayList<String>();
	
	static{
		couserList.add(SUBJECT);
		couserList.add(QUESTIONTYPE);
		couserList.add(CURRENTSUBJECT);
		couserList.add(EXERCISEMODE);
		couserList.add(BANK);
		couserList.add(EXERCISEMODE);
	}
	
	/**
	 * With current course 12, SUBJECT becomes "12Subject"; with no current course the id is null
	 * and string concatenation gives "nullSubject".
	 */
	public static String getKey(String key){
		if(couserList.contains(key)){
			return Course.getCurrentCourseID()+key;
		}
		return key;
	}
	
	public static String getString(Context context, String info){
		SharedPreferences cache = context.getSharedPreferences(
				CACHEFILE, Context.MODE_PRIVATE);
		// A missing key yields the empty string, not null.
		return cache.getString(getKey(info), "");
	}
	
	public static int getInteger(Context context, String info){
		// Absent keys read as -1 through this overload.
		return getInteger(context, info, -1);
	}
	
	public static int getInteger(Context context, String info, int defVal){
		SharedPreferences cache = context.getSharedPreferences(
				CACHEFILE, Context.MODE_PRIVATE);
		return cache.getInt(getKey(info), defVal);
	}
	

	public static void cacheText(Context context, String key, String text) {
		SharedPreferences cache = context.getSharedPreferences(
				CACHEFILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cache.edit();
		editor.putString(getKey(key), text);
		editor.commit();
	}
	
	public static void cacheInteger(Context context, String key, int id) {
		SharedPreferences cache = context.getSharedPreferences(
				CACHEFILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cache.edit();
		editor.putInt(getKey(key), id);
		editor.commit();
	}
}
