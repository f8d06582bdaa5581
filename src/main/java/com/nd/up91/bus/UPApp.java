/*
 * Holds app-wide state: the config and the server are created once in onCreate, the server built
 * from the config, and the signed-in user stays null until setUser is called.
 */
package com.nd.up91.bus;

import android.app.Application;

import com.nd.up91.web.UPServer;

/**
 * 全局对象：配置、服务器和当前登录的用户。
 */
public class UPApp extends Application {
	private Config config;
	private UPServer server;
	private User user;

	@Override
	public void onCreate() {
		super.onCreate();
		config = new Config(this);
		server = new UPServer(config);
	}

	public Config getConfig() {
		return config;
	}

	public UPServer getServer() {
		return server;
	}

	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
