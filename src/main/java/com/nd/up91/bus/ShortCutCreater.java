/*
 * Broadcasts a launcher request to add a home-screen shortcut that opens SplashActivity, using the
 * name and icon set beforehand; if a setter was not called, its extra is sent as null.
 */
package com.nd.up91.bus;

import android.content.Context;
import android.content.Intent;

import com.nd.up91.SplashActivity;

/**
 * 在桌面创建打开启动页的快捷方式。
 */
public class ShortCutCreater {
	public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	private String appName;
	private Intent.ShortcutIconResource icon;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setIcon(Intent.ShortcutIconResource icon) {
		this.icon = icon;
	}

	public void createShortCut(Context context) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(context, SplashActivity.class);

		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		// Setting "duplicate" to false asks the launcher not to add a second shortcut with the
		// same name.
		shortcut.putExtra("duplicate", false);
		context.sendBroadcast(shortcut);
	}
}
