/*
 * Loads app settings from the config XML resource into public fields, and tracks reminder
 * countdowns in the SharedPreferences file sys_config. load walks the XML events; for each start
 * tag named Config, it copies the value attribute into the field matching the name attribute. Tags
 * of other names, and unknown names, are skipped. The constructor runs load once, and calling load
 * again overwrites only the fields present in the file.
 */
package com.nd.up91.bus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import com.nd.up91.p14.R;

import org.xmlpull.v1.XmlPullParser;

public class Config {
	public static final String SYS_CONFIG = "sys_config";
	public String API_URL;
	public String WEB_SERVICE_URL;
	
	// OAuth的 CONSUMER_KEY和CONSUMER_SECRET
	public String CONSUMER_KEY;
	public String CONSUMER_SECRET;

	public int COURSE_ID;
	public String COURSE_NAME;
	public String UPDATE_URL;
	public String PACKET_ID;
    public boolean IS_PACKET = false;
    public boolean MORE_ENABLE= true;
	
	public String ORIGIN;

	public Config(Context context) {
		load(context);
	}

	public void load(Context context) {
		try {
			XmlResourceParser parser = context.getResources().getXml(
					R.xml.config);

			int eType = parser.getEventType();

			while (eType != XmlPullParser.END_DOCUMENT) {
				if (eType == XmlPullParser.START_TAG) {
					String tagname = parser.getName();
					if (tagname.equals("Config")) {
						String node = parser.getAttributeValue(null, "name");
						if (node.equals("API_URL")) {
							API_URL = parser.getAttributeValue(null, "value");
						} else if (node.equals("WEB_SERVICE_URL")) {
							WEB_SERVICE_URL = parser.getAttributeValue(null,
									"value");
						} else if (node.equals("CONSUMER_KEY")) {
							CONSUMER_KEY = parser.getAttributeValue(null,
									"value");
						} else if (node.equals("CONSUMER_SECRET")) {
							CONSUMER_SECRET = parser.getAttributeValue(null,
									"value");
						} else if (node.equals("COURSE")) {
							// Read as an int, falling back to 0 when the attribute is missing.
							COURSE_ID = parser.getAttributeIntValue(null,
									"value", 0);
						} else if (node.equals("ORIGIN")) {
							ORIGIN = parser.getAttributeValue(null, "value");
                        } else if (node.equals("COURSE_NAME")) {
                            COURSE_NAME = parser.getAttributeValue(null,
                                    "value");
                        } else if (node.equals("UPDATE_URL")) {
                            UPDATE_URL = parser.getAttributeValue(null,
                                    "value");
                        } else if (node.equals("PACKET_ID")) {
                            PACKET_ID = parser.getAttributeValue(null,
                                    "value");
                        } else if (node.equals("IS_PACKET")) {
                            // Only the exact string "1" sets these flags. Any other value,
                            // including a missing one, sets false, overriding MORE_ENABLE's true
                            // default.
                            IS_PACKET = "1".equals(parser.getAttributeValue(null,
                                    "value"));
                        } else if ("MORE_ENABLE".equals(node)) {
                            MORE_ENABLE = "1".equals(parser.getAttributeValue(null,
                                    "value"));
                        }
					}
				}
				eType = parser.next();
			}
			parser.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getRemindCountDown(Context context, String remindName){
		
		SharedPreferences cache = context.getSharedPreferences(
				SYS_CONFIG, Context.MODE_PRIVATE);
		// Reminders that were never stored start at 5.
		return cache.getInt(remindName, 5);
	}
	
	public void subRemindCountDown(Context context, String remindName, int count){
		int countDown = getRemindCountDown(context, remindName);
		// Decrements while the stored value is non-negative: from 5 with count 1 it becomes 4.
		// Once it drops below zero, for example from 0 to -1, later calls leave it unchanged.
		if(countDown >=0){
			SharedPreferences cache = context.getSharedPreferences(
					SYS_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = cache.edit();
			editor.putInt(remindName, countDown - count);
			editor.commit();
		}
	}
}
