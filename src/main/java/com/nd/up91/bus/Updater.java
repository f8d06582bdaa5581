/*
 * Decides whether a newer build exists by fetching an XML version list, parsing it with
 * XMLContentHandler and comparing the first entry's version code with the installed package's
 * code; update then shows a notification and starts UpdateAPKService for the download.
 */
package com.nd.up91.bus;

import android.content.Intent;
import android.text.TextUtils;

import com.nd.up91.UpdateAPKService;
import com.nd.up91.widget.UpdateNotify;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 版本更新：检查服务器上的版本列表，下载新版本。
 */
public class Updater {

	/**
	 * @return 服务器上的版本号是否高于已安装的版本号；无法获取时为false。
	 */
	public boolean checkUpdate(UPApp app) {
		try {
			String xml = app.getServer().doGet(app.getConfig().WEB_SERVICE_URL, null);
			if (TextUtils.isEmpty(xml))
				return false;
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			XMLContentHandler handler = new XMLContentHandler();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
			List<Version> versions = handler.getVersions();
			if (versions == null || versions.isEmpty())
				return false;
			// Only the first listed version is compared. Example: a server code of " 12 " trims to
			// 12 and beats an installed 11; a non-numeric code throws, and like any network or
			// parse failure it is caught and reported as no update.
			int serverCode = Integer.parseInt(versions.get(0).getVersionCode().trim());
			int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
			return serverCode > installed;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 通知栏提示更新，并启动下载服务，下载Config.UPDATE_URL。
	 */
	public void update(UPApp app) {
		new UpdateNotify().ShowNotify(app);
		app.startService(new Intent(app, UpdateAPKService.class));
	}
}
