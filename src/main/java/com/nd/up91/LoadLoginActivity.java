/*
 * Login-in-progress screen that plays a loading animation while LoginTask logs in off the UI
 * thread; onCreate starts the task with the username and password from the intent. On a fresh
 * login the task also opens the configured packet or course. It then restores the current course
 * or flags that one must be chosen, and reports the login when a current course ID exists.
 * onPostExecute shows a course choice dialog, finishes into MainActivity, or returns to
 * LoginActivity with a message. selectCourses is set by the background thread, read in
 * onPostExecute and cleared by choiceCourse.
 */
package com.nd.up91;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.nd.up91.bus.CacheHelper;
import com.nd.up91.bus.Course;
import com.nd.up91.bus.Packet;
import com.nd.up91.bus.UPApp;
import com.nd.up91.bus.User;
import com.nd.up91.p14.R;
import com.nd.up91.widget.ChoiceCourseDialog;

import java.util.List;

/**
 * 登录中界面
 * 
 */
public class LoadLoginActivity extends Activity {
    private ImageView imageLoading;
    private String userName;
    private String password;
    /**
     * When true, the packet or course is not opened during login; only the current course is
     * restored.
     */
    private boolean autoLogin = false;
    /**
     * Set in doInBackground when no saved packet course matches; onPostExecute then shows the
     * choice dialog instead of finishing the login.
     */
    private boolean selectCourses = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_ing_layout);
        imageLoading = (ImageView) findViewById(R.id.imageLoading);
        userName = this.getIntent().getStringExtra("username");
        password = this.getIntent().getStringExtra("password");
        autoLogin = getIntent().getBooleanExtra("autoLogin", false);
        LoginTask task = new LoginTask();
        task.execute(userName, password);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Stopping and then starting restarts the animation on every focus change, whether focus
        // is gained or lost. The imageLoading background must be an AnimationDrawable, or the cast
        // throws.
        AnimationDrawable anim = (AnimationDrawable) imageLoading
                .getBackground();
        if (anim.isRunning()) {
            anim.stop();
        }
        anim.start();

    }

    private void loginSuccess(User user) {
        ((UPApp) getApplication()).setUser(user);
        user.save(this);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("username", userName);
        intent.putExtra("password", password);
        startActivity(intent);

        // RESULT_OK tells the activity that started this screen that the login went through before
        // this screen closes.
        setResult(RESULT_OK);
        finish();
    }

    private void loginFail(String message) {
        Toast.makeText(
                this,
                TextUtils.isEmpty(message) ? "服务器繁忙，请稍后再试" : message,
                        Toast.LENGTH_LONG).show();
        // Any stored user info has its auto-login flag turned off, and the typed credentials are
        // handed back to LoginActivity.
        User.UserInfo userInfo = User.read(this);
        if (userInfo != null) {
            userInfo.setAutoLogin(this, false);
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("username", userName);
        intent.putExtra("password", password);
        startActivity(intent);
        finish();
    }

    /**
     * 登录任务
     */
    class LoginTask extends AsyncTask<String, Integer, User> {

        private String message;

        /**
         * 登录过程中操作
         */
        @Override
        protected User doInBackground(String... params) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            // Without an available active network no login is tried; the task returns null with
            // the network-unavailable message.
            if (networkinfo != null && networkinfo.isAvailable()) {
                String username = params[0];
                String password = params[1];
                // Stays true unless opening a packet or course fails. A false value discards the
                // user at the end, even though it was already set on the application.
                boolean loginSuccess = true;
                User user = User.login((UPApp) getApplication(), username, password);
                if (user != null) {
                    ((UPApp) getApplication()).setUser(user);
                    // 获取是否存在课程包
                    boolean isPacket = Packet
                            .isPacket((UPApp) getApplication());
                    if (!autoLogin) {
                        // 开通课程
                        if (isPacket) {
                            // PACKET_ID is parsed with Integer.valueOf, so a non-numeric value
                            // throws NumberFormatException here.
                            boolean bResult = Packet.open((UPApp) getApplication(),
                                    Integer.valueOf(((UPApp) getApplication()).getConfig()
                                    .PACKET_ID));
                            if (!bResult) {
                                loginSuccess = false;
                                message = "开通课程包失败";
                            }

                        } else {
                            boolean isOpen = Course.isOpen((UPApp) getApplication(),
                                    ((UPApp) getApplication()).getConfig().COURSE_ID);

                            if (!isOpen) {
                                int openResult = Course.open((UPApp) getApplication(),
                                        ((UPApp) getApplication()).getConfig()
                                        .COURSE_ID);
                                // A Course.open result of 1 fails with the wait-for-administrator
                                // message. A result of 2 leaves the login successful. Any other
                                // value fails with the open-course error.
                                if (openResult == 1) {
                                    loginSuccess = false;
                                    message = "请等待管理员为您开通权限。更多课程请访问learning.example网站。";
                                } else if (openResult == 2) {

                                } else {
                                    // 开通课程失败
                                    loginSuccess = false;
                                    message = "开通课程失败";
                                }
                            }

                        }
                    }

                    // This runs even when opening failed; in that case the result is dropped
                    // because the user is returned as null.
                    if (isPacket) {
                        // 是课程包
                        CacheHelper
                        .cacheText(getApplication(),
                                "PacketDetail",
                                "");
                        // 读取上次选择的课程
                        int currentCourseID = CacheHelper.getInteger(
                                getApplication(),
                                "CurrentCourse");
                        Log.i("INIT", "currentCourseID=" + currentCourseID);
                        Course currentCourse = null;

                        List<Course> packetCourses = Packet
                                .load((UPApp) getApplication());
                        if (packetCourses != null) {
                            // Example: if CurrentCourse holds 12 and the loaded packet has course
                            // 12, that course is restored. If the list is null or no course
                            // matches, the cached ID is reset to -1 and the user must choose.
                            for (Course tempCourse : packetCourses) {
                                if (tempCourse.getId() == currentCourseID) {
                                    currentCourse = tempCourse;
                                    break;
                                }
                            }
                        }
                        Log.i("INIT", "currentCourse=" + currentCourse);
                        if (null != currentCourse) {
                            Course.setCurrentCourse(getApplication(),
                                    currentCourse);
                        } else {

                            selectCourses = true;
                            CacheHelper.cacheInteger(getApplication(),
                                    "CurrentCourse", -1);

                        }
                    } else {
                        // A single-course setup always uses the configured course ID and name,
                        // with no choice step.
                        Course.setCurrentCourse(getApplication(), new Course(
                                ((UPApp) getApplication()).getConfig()
                                .COURSE_ID,
                                ((UPApp) getApplication()).getConfig()
                                .COURSE_NAME));

                    }

                    // 上报登录
                    if (Course.getCurrentCourseID() != null) {
                        ((UPApp) getApplication()).getServer().report(
                                Course.getCurrentCourseID(), (UPApp) getApplication());
                    }

                } else {
                    // On a failed login the message comes from the server's last exception only
                    // when it has an error. Otherwise it stays null and loginFail shows the
                    // default text.
                    if (((UPApp) getApplication()).getServer()
                            .getLastException().getError() != null) {
                        message = ((UPApp) getApplication()).getServer()
                                .getLastException().getMessage();
                    }
                }

                if (loginSuccess) {
                    MobclickAgent.onEvent(LoadLoginActivity.this, "1001");
                } else {
                    user = null;
                }
                return user;
            } else {
                message = "当前网络不可用";
            }
            return null;
        }

        /**
         * 登录过程操作之后
         */
        @Override
        protected void onPostExecute(User result) {
            super.onPostExecute(result);
            // A user with selectCourses set still needs a course chosen before loginSuccess; a
            // null user always means failure, whatever the flag.
            if (result != null && selectCourses) {
                choiceCourse();
            } else if (result != null) {
                loginSuccess(result);
            } else {
                loginFail(message);
            }
        }

        private boolean isCourseOpen(List<Course> courses) {
            boolean opened = false;
            for (Course course : courses) {
                if (course.getId() == ((UPApp) getApplication()).getConfig()
                        .COURSE_ID) {
                    opened = true;
                    break;
                }
            }
            return opened;
        }
    }

    private void choiceCourse() {
        // The flag is reset here, then the packet's courses are loaded again; a null or empty list
        // is treated as a login failure.
        selectCourses = false;
        List<Course> courses = Packet.load((UPApp) getApplication());
        if (courses != null && courses.size() > 0) {
            ChoiceCourseDialog ccd = new ChoiceCourseDialog(this, courses,
                    null, callBack, true);
            ccd.show();
        } else {
            loginFail("课程列表获取失败。");
        }
    }

    ChoiceCourseDialog.OnItemClickCallBack callBack = new ChoiceCourseDialog.OnItemClickCallBack() {

        @Override
        public void setCourseCallBack(Course course) {
            // The chosen course becomes current, and the login completes with the user that
            // LoginTask stored on the application.
            Course.setCurrentCourse(getApplication(), course);
            loginSuccess(((UPApp) getApplication()).getCurrentUser());
        }
    };
}
