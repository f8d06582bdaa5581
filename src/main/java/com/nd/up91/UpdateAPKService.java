/*
 * Downloads an APK into the Download folder of external storage, shows progress in a custom
 * notification, then opens the package installer. onStart takes the URL from the apkPath extra or
 * the configured update URL and derives the target file name. It then starts a thread that calls
 * getDataSource until endFlag is set. getDataSource streams the response to the file and posts a
 * percentage through mainHandler at most once a second. showNotification redraws the progress bar
 * on the main thread and starts the install at 100 percent.
 */
package com.nd.up91;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.nd.up91.bus.UPApp;
import com.nd.up91.p14.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateAPKService extends Service {
	private String TAG = this.getClass().getName();
	private String fileDirectory = "";
	private String strURL = "";
	private String fileExtension = "";
	private String fileBaseName = "";
	private String fileName = "";
	private RemoteViews mRemoteViews = null;
	private Notification mNotification = new Notification();
	private NotificationManager mNotificationManager = null;
	private Intent mIntent = null;
	private PendingIntent mPendingIntent = null;
	/**
	 * Set only on a non-network URL or at end of stream, so an exception leaves it false and the
	 * thread's loop downloads again.
	 */
	boolean endFlag;
	/**
	 * Last percentage drawn, floored to a whole number.
	 */
	int value;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent,startId);
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mRemoteViews = new RemoteViews(getPackageName(), R.layout.download_layout);
		mNotification.icon = R.drawable.icon;
		mRemoteViews.setImageViewResource(R.id.image, R.drawable.icon); 
		endFlag = false;
		String apkPath = intent.getStringExtra("apkPath");
		// A null, empty or blank extra falls back to the configured update URL.
		if(apkPath == null || apkPath.trim().equals(""))
			strURL = ((UPApp)this.getApplication()).getConfig().UPDATE_URL;
		else
			strURL = apkPath;

		// A last path segment without a dot gives the whole segment as the name and no extension.
		int dot = strURL.lastIndexOf(".") > strURL.lastIndexOf("/") ? strURL.lastIndexOf(".") : strURL.length();
		fileExtension=strURL.substring(Math.min(dot+1, strURL.length()),strURL.length()).toLowerCase();
		fileBaseName=strURL.substring(strURL.lastIndexOf("/")+1,dot);
		// The directory must be set before createFile, which creates it.
		fileDirectory = getSdCardPath();
		fileName = fileDirectory +"/"+ fileBaseName+"."+fileExtension;				
		createFile();
		// Without mounted storage no download thread starts.
		if(checkSDCard()){
			new Thread(){
				public void run(){
					// Each exception is logged and the download restarts from the first byte,
					// because the file is reopened for writing on every call.
					while(!endFlag){
						try{
							getDataSource(strURL);
						}catch(Exception e){
							Log.e(TAG + " getDataSource:", String.valueOf(e.getMessage()));
						}
					}
				};
			}.start();
		}
	}
	
	public String getSdCardPath(){
		File file= Environment.getExternalStorageDirectory();
		//获取sd卡的路径 并加入我们自己的文件目录
		String dir=file.getParent()+ "/" + file.getName();
		dir=dir + File.separator + "Download" ;
		return dir;
	}
	
	public void createFile(){ 
		try{
			if(checkSDCard()){ 
				File path=new File(fileDirectory);
				if(!path.exists()){
					// mkdir creates only the last level, so the storage root must already exist.
					path.mkdir();
				}
			}
		}catch(Exception e){ 
			Log.e(TAG + " createFile:", e.getStackTrace().toString());
		} 
	}
	
	private boolean checkSDCard(){
		boolean flag = false;
		//判断SD卡是否存在
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){ 
			flag = true;
		}
		return flag;
	}
	
	private void getDataSource(String strPath) throws Exception{
		// A URL that is not a network URL sets endFlag, and the stopSelf below ends the service
		// without downloading.
		if(!URLUtil.isNetworkUrl(strPath)) {
			Log.w(TAG, "URL error");
			endFlag = true;
    	} else {
    		mIntent = new Intent(Intent.ACTION_VIEW);
			mIntent.addCategory(Intent.CATEGORY_DEFAULT);
			mIntent.setComponent(new ComponentName("com.android.packageinstaller","com.android.packageinstaller.PackageInstallerActivity"));
			mIntent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The notification's tap target, pointing the package installer at the target file. It
			// is built first so the 0 percent notification already carries it.
			mPendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
			showNotification(0);
			URL myURL = new URL(strPath);        		
			URLConnection conn = myURL.openConnection();
    			conn.connect();
    			InputStream is = conn.getInputStream();        			
    			// Returns -1 when the server sends no content length.
    			int totalSize = conn.getContentLength();
    			if (is == null) {
    				throw new RuntimeException("Stream is NULL");
    			}
    			
    			Log.i("version3",fileDirectory+fileBaseName+"."+fileExtension);
    			File mFile = new File(fileDirectory,fileBaseName+"."+fileExtension);
    			FileOutputStream fos = null;
    			try {
    			fos = new FileOutputStream(mFile);
    			int size=0;
    			byte buf[] = new byte[1024];
    			long lastTime = System.currentTimeMillis();
    			while(true){
    				int numread = is.read(buf);
    				Message msg = new Message();
    				Bundle data = new Bundle();
    				// A read of zero or less counts as the end. 100 percent is sent even when the
    				// length was unknown, which triggers the install.
    				if(numread <=0){
    					endFlag = true;
        				data.putInt("Percent", 100);
        				msg.setData(data);
    					mainHandler.sendMessage(msg);
    					break;
    				}
    				size+=numread;
    				fos.write(buf,0,numread);

    				// For example, 512 of 2048 bytes gives 25.0, posted as 25.
    				Double percent = 
    					(Double.parseDouble(String.valueOf(size)) /
    						Double.parseDouble(String.valueOf(totalSize))) * 100;
    				// With no content length the percentage is unknown until the end.
    				if(totalSize > 0 && lastTime + 1000 < System.currentTimeMillis()){
    					lastTime = System.currentTimeMillis();
    					data.putInt("Percent", (int)Math.floor(percent));
    					msg.setData(data);
    					mainHandler.sendMessage(msg);
    				}
    			}
    			} finally {
    			// Both streams are closed after a read or write error too, before the next try.
    			try{
    				if(fos != null) fos.close();
    				is.close();
    			} catch(Exception ex){
    				Log.e(TAG, "error: " + ex.getMessage(), ex);
    			}
    			}
    		}
		// The service stops itself only after a finished download or a bad URL; after an exception
		// the thread's loop calls again.
		if(endFlag){
			this.stopSelf();
		}
	}
	/**
	 * Bound to the looper of the thread that builds the service, so progress messages from the
	 * download thread are handled there.
	 */
	private final Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int percent = data.getInt("Percent");
			showNotification(percent);
		}
	};
	
	private void showNotification(double percent){
		value = (int)Math.floor(percent);
		mRemoteViews.setProgressBar(R.id.pb, 100, value, false);			
		mRemoteViews.setTextViewText(R.id.tv, value+"%");
		
		// 0 shows the start text, 1 to 99 the in-progress text, and 100 the done text together
		// with the install.
		if(value == 0)
			mRemoteViews.setTextViewText(R.id.text, "开始下载");         			
		else if(value != 100)
			mRemoteViews.setTextViewText(R.id.text, "正在下载...");
		else if(value == 100){
			mRemoteViews.setTextViewText(R.id.text, "下载完成，请点击安装");         			
			autoInstall();
		}
		
		// Tapping removes the notification, and the fixed id 0 makes each update replace the
		// previous one.
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;       		
		mNotification.contentView = mRemoteViews; 
		mNotification.contentIntent = mPendingIntent;
		mNotificationManager.notify(0, mNotification);
		
	}
	
	private void autoInstall(){
		// Uses the fileName built in onStart. FLAG_ACTIVITY_NEW_TASK is needed because a service
		// has no task of its own to start the activity in.
		File file = new File(fileName);

    	Intent intent = new Intent();
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setAction(Intent.ACTION_VIEW);
    	String type = "application/vnd.android.package-archive";
    	intent.setDataAndType(Uri.fromFile(file), type);

    	startActivity(intent);
	} 
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
