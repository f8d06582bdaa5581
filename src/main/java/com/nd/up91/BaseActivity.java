/*
 * Shared activity base that plays a switch sound when a window gains focus, reports resume and
 * pause to the analytics agent, and supplies a common options menu. Full-screen mode is kept in
 * the private "sys_config" preferences under FULL_SCREEN. onCreate reads it to set the window
 * flags, onPrepareOptionsMenu uses the in-memory flag to offer only the opposite toggle, and
 * setScreen applies and saves a change. Other menu items open system settings, start an update
 * check, open the about screen, or confirm and end the process.
 */
package com.nd.up91;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.nd.up91.bus.Updater;
import com.nd.up91.p14.R;
import com.nd.up91.tool.SoundPlayer;

/**
 * 基础Activity
 * 
 */
public class BaseActivity extends Activity {
    /**
     * Mirrors the saved FULL_SCREEN preference; it is loaded in onCreate and changed only by the
     * two full-screen menu items before they call setScreen.
     */
    private boolean fullScreen = false;

    /**
     * Read only in onCreateOptionsMenu; when false, the default menu is used instead of top_menu.
     */
    private boolean showMenu = true;
    public static final String FULL_SCREEN = "full_screen";
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {        
            SoundPlayer.getInstance(this).playEffect(R.raw.switch_sound);
        }
    }
    
    /** 友盟在线统计 */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // The preference is read and the window flags are set before super.onCreate, so they are
        // in place before any subclass sets its content view.
        SharedPreferences sp = getSharedPreferences("sys_config", MODE_PRIVATE);
        fullScreen = sp.getBoolean(FULL_SCREEN, false);
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        if (showMenu) {
            getMenuInflater().inflate(R.menu.top_menu, menu);
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two full-screen items is visible: the one that switches away from the
        // current mode. The day and night mode items are always hidden here.
        if (fullScreen) {
            menu.findItem(R.id.item_out_fullscreen).setVisible(true);
            menu.findItem(R.id.item_fullscreen).setVisible(false);
        } else {
            menu.findItem(R.id.item_fullscreen).setVisible(true);
            menu.findItem(R.id.item_out_fullscreen).setVisible(false);
        }
        
        menu.findItem(R.id.item_day_mode_setting).setVisible(false);
        menu.findItem(R.id.item_night_mode_setting).setVisible(false);
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        switch (item_id) {
        case R.id.item_fullscreen:// 进入全屏幕
            fullScreen = true;
            setScreen();
            break;
        case R.id.item_out_fullscreen:// 退出全屏幕
            fullScreen = false;
            setScreen();
            break;
        case R.id.item_brightness:// 屏幕亮度
            changeBright();
            break;
        case R.id.item_network_setting:// 网络设置
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
            break;
        case R.id.item_checkupdate:
            Toast.makeText(this, "正在检查更新，请稍候...", Toast.LENGTH_SHORT).show();
            Updater updater = new Updater();
            // Passing true makes the task show a toast when no newer version is found.
            CheckUpdateTask task = new CheckUpdateTask(this, updater,true);
            task.execute(0);
            break;
        case R.id.item_about:
            showAboutDialog();// 显示关于界面
            break;
        case R.id.item_shutdown://退出程序
            showExitDialog();
            break;
        }
        // Every item, handled or not, still goes to the superclass, and its return value is what
        // this method reports.
        return super.onOptionsItemSelected(item);
    }
    
    /** 启用选项菜单*/
    protected void enableOptionMenu(boolean enable){
        showMenu = enable;
    }

    /**
     * 设置屏幕
     */
    public void setScreen() {
        SharedPreferences sp = getSharedPreferences("sys_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Each branch sets one flag and clears the opposite one, so switching back and forth never
        // leaves both set. It then writes the same state to preferences.
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            editor.putBoolean(FULL_SCREEN, true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            editor.putBoolean(FULL_SCREEN, false);
        }
        // commit writes synchronously, so the value is stored before the next onCreate reads it.
        editor.commit();
    }

    /**
     * 修改手机亮度
     */
    public void changeBright() {
        Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
        startActivityForResult(intent, 0);
    }

    public void showAboutDialog() {
        Intent intent = new Intent();
        intent.setClass(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * 提示退出程序确认对话框
     */
    public void showExitDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("确定要退出程序吗?")
                .setNeutralButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                }).setNegativeButton("取消", null).create();
        dialog.show();
    }

    /**
     * 退出程序
     */
    protected void exit() {
        MobclickAgent.onEvent(this, "5005");
        // The home screen is brought forward in a new task first, leaving the user at the
        // launcher. System.exit(0) then ends the whole process, not just this activity.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        System.exit(0);// 关闭进程
    }
}
