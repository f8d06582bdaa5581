/*
 * Child row with an icon, a checkbox and a text label, built from values captured by the
 * constructor.
 */
package com.nd.up91.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.up91.p14.R;

public class ListViewItemChildChk extends ListViewItemChild {

	protected  int imageId = 0;
	protected boolean isChk = false;
	protected  CompoundButton.OnCheckedChangeListener onChkChangedListener = null;
	
	public ListViewItemChildChk(String _content,int _imageId,boolean _isChk,CompoundButton.OnCheckedChangeListener _onChkChangedListener){
		layoutId = R.layout.moreitem_checkbox_layout;
		imageId = _imageId;
		content = _content;
		isChk = _isChk;
		onChkChangedListener = _onChkChangedListener;
	}
	
	public View init(LayoutInflater mInflater) {
		// Inflating with a null parent creates a new, unattached view on each call, and nothing is
		// reused.
		View convertView = mInflater.inflate(layoutId, null);
		ImageView imageView = (ImageView)convertView.findViewById(R.id.imageViewListItem);
		imageView.setImageResource(imageId);
		CheckBox chk = (CheckBox)convertView.findViewById(R.id.chkListViewItem);
		// The checked state is set before the listener is attached, so setting the initial state
		// does not fire the caller's listener.
		chk.setChecked(isChk);
		chk.setOnCheckedChangeListener(onChkChangedListener);
		
		TextView txt = (TextView)convertView.findViewById(R.id.textViewListViewItem);
		txt.setText(content);
		return convertView;
	}

	public boolean isChk() {
		return isChk;
	}

	/**
	 * Changes only the stored flag. A view already returned by init keeps its old checkbox state
	 * until init runs again.
	 */
	public void setChk(boolean isChk) {
		this.isChk = isChk;
	}
	
}
