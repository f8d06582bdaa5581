/*
 * Handles notes on a question: post sends the current user's note, loadOthers fetches other users'
 * notes, and loadMyNote fetches the user's own. All three scope the request by
 * Course.getCurrentCourseID() and app.getCurrentUser(), so a user must be logged in first. Replies
 * become objects through from, which convertOthers applies to each element of the "list" array.
 */
package com.nd.up91.bus;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Verb;

/**
 * 问题相关笔记
 */
public class UserNote {
    public static String NOTE_QUESTION = "NoteQuestion";
    /**
     * 笔记ID
     */
    private int id;
    /**
     * 用户昵称
     */
    private String userNickName;
    /**
     * 笔记发布时间
     */
    private Date postDate;
    /**
     * 笔记内容
     */
    private String content;

    public int getId() {
        return id;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public Date getPostDate() {
        return postDate;
    }

    public String getContent() {
        return content;
    }    

    public static boolean post(UPApp app, int questionId, String content) {
        try {
            JSONObject params = new JSONObject();
            // The course id is sent as a string through the "" concatenation, while questionid
            // goes as a number.
            params.put("courseid", "" + Course.getCurrentCourseID());
            params.put("questionid", questionId);
            params.put("note", content);
            params.put("userid", app.getCurrentUser().getUserID());
            params.put("username", app.getCurrentUser().getUserName());
            params.put("nickname", app.getCurrentUser().getNickName());

            // Falls back to UNCLASSIFIED when the question cannot be loaded.
            int errorType = MistakeCategory.UNCLASSIFIED;
            Question question = Question.load(app, questionId);
            if(question != null){
                errorType = question.getMistakeCategory();
            }
            params.put("errortype", errorType);

            String resultStr = app.getServer().doCommand(Verb.POST, "/Handler/ApiHandler.ashx?action=note-save", params);
            if(!TextUtils.isEmpty(resultStr)){
                // Only a reply of exactly "{}" means success; any other text, including an error
                // object, and an empty reply both give false.
                return resultStr.equals("{}");
            }
        }catch(JSONException ex){
            ex.printStackTrace();
        }

        return false;
    }

    public static List<UserNote> loadOthers(UPApp app, int questionId) {
        try {
            JSONObject params = new JSONObject();
            params.put("courseid", "" + Course.getCurrentCourseID());
            params.put("questionid", questionId);
            params.put("excludeuserid", app.getCurrentUser().getUserID());

            String resultStr = app.getServer().doCommand("/Handler/ApiHandler.ashx?action=note-get", params);
            if(!TextUtils.isEmpty(resultStr)){
                JSONObject result = new JSONObject(resultStr);
                // getJSONArray throws if "list" is missing, which ends in null; so null signals
                // failure while an empty list means no notes.
                JSONArray array = result.getJSONArray("list");
                return UserNote.convertOthers(array);
            }
        }catch(JSONException ex){
            ex.printStackTrace();
        }

        return null;
    }

    public static UserNote loadMyNote(UPApp app, int questionId) {
        try {
            JSONObject params = new JSONObject();
            params.put("userid", app.getCurrentUser().getUserID());
            params.put("courseid", "" + Course.getCurrentCourseID());
            params.put("questionid", questionId);

            String resultStr = app.getServer().doCommand("/Handler/ApiHandler.ashx?action=note-get-mine", params);
            if(!TextUtils.isEmpty(resultStr)){
                JSONObject rObj = new JSONObject(resultStr);
                // from never returns null for a parsed object, so a reply of "{}" yields a note
                // with id 0, empty content and a date at the epoch.
                return UserNote.from(rObj);
           }
        }catch(JSONException ex){
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * A single element that is not an object makes the whole result null rather than a shorter
     * list.
     */
    protected static List<UserNote> convertOthers(JSONArray array) {
        if (array == null) {
            return null;
        } else {
            List<UserNote> notes = new ArrayList<UserNote>();
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jObj = array.getJSONObject(i);
                    UserNote note = UserNote.from(jObj);
                    notes.add(note);
                }
                return notes;
            }catch(JSONException ex){
                ex.printStackTrace();
            }
        }
        return null;
    }

    protected static UserNote from(JSONObject jObj) {
        if(jObj == null){
            return null;
        }
        else{
            UserNote note = new UserNote();
            note.id = jObj.optInt("Id");
            note.content = jObj.optString("Content");
            String dateMS = jObj.optString("CreateTime");
            // Takes the milliseconds from text such as "/Date(1400000000000+0800)/", giving
            // 1400000000000 and ignoring the offset; text without a "+" after the digits does not
            // match.
            Pattern pattern = Pattern.compile("^/Date\\((\\d+)\\+.+");
            Matcher m = pattern.matcher(dateMS);
            long date = 0L;
            if(m.find()){
                date = Long.parseLong(m.group(1));
            }
            // With no match the date stays 0, the epoch.
            note.postDate = new Date(date);
            note.userNickName = jObj.optString("NickName");

            return note;
        }
    }
}
