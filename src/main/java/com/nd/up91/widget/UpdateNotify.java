/*
 * Posts an update notification whose custom layout shows the app icon and the update-notify
 * string, and cancels it later. ShowNotify must run first because it fills the fields that
 * UpdatePercent checks. Both methods use notification id 0, so calling ShowNotify again replaces
 * the earlier notification.
 */
package com.nd.up91.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.nd.up91.p14.R;

public class UpdateNotify {
	private RemoteViews contentView = null;
	private Notification ns = null;
	private NotificationManager mNotificationManager = null;
	private PendingIntent contentIntent = null;
	
	public void ShowNotify(Context context){
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		contentView = new RemoteViews(context.getPackageName(),
				R.layout.notify_update_layout);
		contentView.setImageViewResource(R.id.imageViewNotify, R.drawable.icon);
		contentView.setTextViewText(R.id.textViewotify,context.getString(R.string.update_notify));
        
         
		// The third argument is the notification's timestamp in milliseconds, here zero.
		ns = new Notification(R.drawable.icon, context.getString(R.string.update_notify), 0);

		// The PendingIntent wraps an empty Intent, so no activity is tied to the content intent.
		contentIntent = PendingIntent.getActivity(context, 0, new Intent(),  
				PendingIntent.FLAG_IMMUTABLE);  

		ns.contentView = contentView;
		ns.contentIntent = contentIntent;
		// Id 0 is the same key that UpdatePercent passes to cancel.
		mNotificationManager.notify(0, ns);
		
	}
	
	public void UpdatePercent(int progress,int max){
	    if(contentView != null){
	    	// contentView is non-null only after ShowNotify, which also sets mNotificationManager,
	    	// so cancel is never reached with a null manager.
	    	mNotificationManager.cancel(0);
	    }
	    
	}

}
