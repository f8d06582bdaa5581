/*
 * Holds a user's id, login name, nickname and password, and keeps sign-in credentials in the
 * "userinfo" SharedPreferences file. login asks app.getServer().authorize, adds the submitted name
 * and password to the returned JSON and hands it to from. Register posts a JSON with a checksum
 * and builds the User directly from its inputs. save, read, clearUserInfo and
 * UserInfo.setAutoLogin share the keys "username", "password" (AES-encrypted with KEY) and "auto",
 * so read only makes sense on what save or clearUserInfo wrote.
 */
package com.nd.up91.bus;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nd.up91.exception.ServerException;
import com.nd.up91.tool.AES;
import com.nd.up91.tool.MD5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教育网用户简要信息
 */
public class User {
    /**
     * 用户ID
     */
    private long userID;
    /**
     * 用户名
     */
    private String userName;
    /**
     * 用户昵称
     */
    private String nickName;
    private String password;

    public long getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * Stores the name, the encrypted password and auto=true; the result of commit is ignored, so
     * true only means no exception was thrown, for example by AES.encrypt.
     */
    public boolean save(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("userinfo",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("username", userName);
            editor.putString("password", AES.encrypt(KEY, password));
            editor.putBoolean("auto", true);

            editor.commit();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Needs all four keys UserId, username, password and NickName; getLong and getString throw on
     * any missing key, which is caught and yields null, so one absent field loses the whole user.
     */
    protected static User from(JSONObject jObj) {
        if (jObj != null) {
            try{
                User user = new User();
                user.userID = jObj.getLong("UserId");
                user.userName = jObj.getString("username");
                user.password = jObj.getString("password");
                user.nickName = jObj.getString("NickName");
                return user;
            }catch(JSONException ex){
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 用户登录操作
     */
    public static User login(UPApp app, String userName, String password) {
        try {
            // Returns null when the reply is empty or is not valid JSON.
            String resultStr = app.getServer().authorize(userName, password);
            if (!TextUtils.isEmpty(resultStr)) {
                JSONObject result = new JSONObject(resultStr);
                // The name and password are put into the reply so that from, which demands both
                // keys, can read them from the same object.
                result.put("username", userName);
                result.put("password", password);

                return User.from(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    //用户注册
    public static User Register(UPApp app, String userName, String password, String nickName) throws ServerException {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("username", userName);
            jObj.put("password", password);
            // The user name is sent again as the email.
            jObj.put("email", userName);
            jObj.put("nickname", nickName);
            // The checksum is the MD5 of name, password, name again and a fixed salt, joined in
            // that order.
            jObj.put("checkcode", MD5.toMd5(userName + password + userName + "YOUR_CHECKCODE_SALT"));
            jObj.put("userorigin", app.getConfig().ORIGIN);

            String resultStr = app.getServer().register(jObj);
            if (!TextUtils.isEmpty(resultStr)) {
                JSONObject result = new JSONObject(resultStr);
                // optString gives "" when there is no "error" key, so any reply without one counts
                // as success.
                String err = result.optString("error");
                if (!TextUtils.isEmpty(err)) {
                    throw new ServerException("RegisterError", result);
                } else {
                    User u = new User();
                    // optLong yields 0 if the reply has no UserId.
                    u.userID = result.optLong("UserId");
                    u.userName = userName;
                    u.password = password;
                    u.nickName = nickName;

                    return u;
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Credentials as read back from preferences; the AutoLogin default of true is replaced by the
     * stored flag in read.
     */
    public static class UserInfo {
        public String UserName;
        public String Password;
        private boolean AutoLogin = true;

        /**
         * Updates the field before writing, so the in-memory flag changes even if the write
         * throws; only the "auto" key is touched.
         */
        public void setAutoLogin(Context context, boolean autoLogin) {
            this.AutoLogin = autoLogin;
            try {
                SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("auto", autoLogin);
                editor.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public boolean isAutoLogin() {
            return this.AutoLogin;
        }
    }

    //密钥
    public static final String KEY = "YOUR_AES_KEY";

    /**
     * Returns null when either stored string is empty, which is the state clearUserInfo leaves for
     * the name, or when decryption throws; a missing "auto" key reads as false.
     */
    public static UserInfo read(Context context) {
        try {
            UserInfo upUserInfo = new UserInfo();
            SharedPreferences sp = context.getSharedPreferences("userinfo",
                    Context.MODE_PRIVATE);
            String username = sp.getString("username", "");
            String password = sp.getString("password", "");
            boolean autoLogin = sp.getBoolean("auto", false);
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                return null;
            }
            upUserInfo.UserName = username;
            password = AES.decrypt(KEY, password);
            upUserInfo.Password = password;
            upUserInfo.AutoLogin = autoLogin;
            return upUserInfo;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void clearUserInfo(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("userinfo",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("username", "");
            // The stored password becomes the encryption of "", not an empty string, so it is the
            // empty name that makes read return null afterwards.
            editor.putString("password", AES.encrypt(KEY, ""));
            editor.putBoolean("auto", false);

            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The password is left out of the text.
     */
    @Override
    public String toString() {
        return "User{" +
                "userID=" + userID +
                ", userName='" + userName + '\'' +
                ", nickName='" + nickName + '\'' +
                '}';
    }
}
