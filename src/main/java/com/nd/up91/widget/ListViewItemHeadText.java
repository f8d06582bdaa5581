/*
 * Header row that shows only its text in the title view of the moreitem_head layout. init inflates
 * a new view on each call.
 */
package com.nd.up91.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.up91.p14.R;

public class ListViewItemHeadText extends ListViewItemHead{

	public ListViewItemHeadText(String _content){
		this.layoutId = R.layout.moreitem_head;
		this.content = _content;
	}
	
	public View init(LayoutInflater mInflater){
		View convertView = mInflater.inflate(layoutId, null);
		TextView txt = (TextView)convertView.findViewById(R.id.moreitem_title);
		txt.setText(content);
		return convertView;
	}
}
