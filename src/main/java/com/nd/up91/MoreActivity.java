/*
 * Builds a grouped settings menu and acts on each tap according to its position in the list.
 * initViews puts header and child rows into one GroupAdapter. moreItemClick maps positions to
 * actions: sharing, adding a home-screen shortcut, checking for updates in a CheckUpdateTask,
 * showing this app's traffic totals, opening the about screen, or logging out after a
 * confirmation. The sound row's checkbox writes its state straight to shared preferences. The
 * Return and Home buttons both just finish the activity.
 */
package com.nd.up91;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.nd.up91.bus.MoreType;
import com.nd.up91.bus.ShortCutCreater;
import com.nd.up91.bus.UPApp;
import com.nd.up91.bus.Updater;
import com.nd.up91.bus.User;
import com.nd.up91.common.Util;
import com.nd.up91.p14.R;
import com.nd.up91.tool.SoundPlayer;
import com.nd.up91.widget.GroupAdapter;
import com.nd.up91.widget.ListViewItem;
import com.nd.up91.widget.ListViewItemChildChk;
import com.nd.up91.widget.ListViewItemChildImage;
import com.nd.up91.widget.ListViewItemHeadText;

import java.util.ArrayList;
import java.util.List;

public class MoreActivity extends Activity {
	private String moreCoursesURL = "http://api.courses.example/app.aspx?p=android&c={courseid}";
	private ListView moreListView;
	private GroupAdapter moreListViewAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_layout);
		init();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			SoundPlayer.getInstance(this).playEffect(R.raw.switch_sound);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private void init(){
		initViews();
	}
	
	/**
	 * Saves the new checkbox state under "sound_on" in the private "sys_config" preferences.
	 * commit writes synchronously before returning.
	 */
	CompoundButton.OnCheckedChangeListener onChkChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			
			SharedPreferences sp = getSharedPreferences("sys_config", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("sound_on", isChecked);
			editor.commit();
		}	
	};
	private void initViews(){
		// Nine rows in this order: a header, six system items, a header, then logout. Each entry's
		// index here is the position that moreItemClick switches on.
		List<ListViewItem> listData = new ArrayList<ListViewItem>();
		listData.add(new ListViewItemHeadText("系统设置"));
		listData.add(new ListViewItemChildImage("推荐给好友", R.drawable.share));
		listData.add(new ListViewItemChildImage("添加快捷方式", R.drawable.shortcut));
		listData.add(new ListViewItemChildImage("检查更新", R.drawable.chkupdate));
		listData.add(new ListViewItemChildImage("流量统计", R.drawable.statistics));
		// The checkbox starts from SoundPlayer's current state, and later changes go to
		// preferences through onChkChangedListener.
		listData.add(new ListViewItemChildChk("音效设置", R.drawable.sound, SoundPlayer.getInstance(this).isSoundOn() ,onChkChangedListener));
		listData.add(new ListViewItemChildImage("关于", R.drawable.about));
		
		listData.add(new ListViewItemHeadText("帐号设置"));
		listData.add(new ListViewItemChildImage("注销", R.drawable.loginout));
		
		moreListView = (ListView)this.findViewById(R.id.moreListView);
		Button btnReturn = (Button)this.findViewById(R.id.btnReturn);
		Button btnHome = (Button)this.findViewById(R.id.btnHome);
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		moreListViewAdapter = new GroupAdapter(this, listData);
		moreListView.setAdapter(moreListViewAdapter);
		moreListView.setOnItemClickListener(moreItemClick);
	}
	AdapterView.OnItemClickListener moreItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View view, int position,
                long id) {
            // The MoreType values are raw list positions, header rows included. Positions 0 and 7
            // are headers and fall to default. Inserting or reordering items in initViews shifts
            // every case.
            switch (position) {
            case MoreType.SHARE:
            	share();
            	break;
            case MoreType.SHORCUT:
            	createShorcut();
            	break;
            case MoreType.CHECKUPDATE:{
        		// The toast appears at once because the check itself runs asynchronously in
        		// CheckUpdateTask.
        		Toast.makeText(MoreActivity.this, "正在检查更新，请稍候...", Toast.LENGTH_SHORT).show();
            	Updater updater = new Updater();
            	CheckUpdateTask task = new CheckUpdateTask(MoreActivity.this,updater,true);
        		task.execute(0);
        		break;
            }
            case MoreType.TRAFFICSTATISTICS:
            	// Build.VERSION.SDK is a string, hence the parse. TrafficStats needs API level 8
            	// or higher, so older devices only get a toast.
            	if(Integer.parseInt(Build.VERSION.SDK) >= 8){
            		trafficStatistics();
            	}else{
            		Toast.makeText(MoreActivity.this, "该设备不支持流量统计",Toast.LENGTH_SHORT).show();
            	}
            	break;
            case MoreType.ABOUT:
            	about();
            	break;
            case MoreType.LOGOUT:
            	logout();
                break;
            default:
            	break;
            }
        }

		private void logout() {
			// The work happens only on the positive button; the cancel button just closes the
			// dialog.
			new AlertDialog.Builder(MoreActivity.this).setMessage("是否注销？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	((UPApp)getApplication()).getServer().logout(((UPApp)getApplication()).getCurrentUser().getUserName());
             
                	MobclickAgent.onEvent(MoreActivity.this, "5004");
                	User.clearUserInfo(MoreActivity.this);
                	// Result code 99 is set on the parent activity, so this screen must run
                	// embedded in one for getParent() to be non-null.
                	getParent().setResult(99);
                	MoreActivity.this.finish();
                }
            })
            .setNegativeButton("取消", null)
            .show();
		}

		private void about() {
			Intent intent = new Intent();
			intent.setClass(MoreActivity.this, AboutActivity.class);
			startActivity(intent);
		}

		private void trafficStatistics() {
			// Counts bytes sent and received under this app's uid since device boot.
			long sendBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        	// Only the sent count is compared with UNSUPPORTED; when it matches, the long toast is
        	// shown instead of the dialog.
        	if(sendBytes != TrafficStats.UNSUPPORTED){
        		long getBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(MoreActivity.this); 
        		// Util.FormatFileSize turns each raw byte count into display text.
        		builder.setMessage("发送流量:"+Util.FormatFileSize(sendBytes)+
        				"\n接收流量:"+Util.FormatFileSize(getBytes));
        		builder.setTitle("流量统计"); 
        		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss(); 
        			}
        		}); 
        		builder.create().show(); 
        	}else{
        		Toast.makeText(MoreActivity.this, "该设备不支持流量统计。",Toast.LENGTH_LONG).show();
        	}
		}

		private void createShorcut() {
			ShortCutCreater creater = new ShortCutCreater();
			creater.setAppName(getString(R.string.app_name));
			// The shortcut uses this package's app_name string and icon drawable.
			creater.setIcon(Intent.ShortcutIconResource.fromContext(MoreActivity.this,R.drawable.icon));
			creater.createShortCut(MoreActivity.this);
			// Shown whenever createShortCut returns normally.
			Toast.makeText(MoreActivity.this, "添加快捷方式成功", Toast.LENGTH_SHORT).show();
		}

		private void share() {
			Intent intent = new Intent();
			intent.setClass(MoreActivity.this, ShareActivity.class);
			startActivity(intent);
		}
	};
}
