/*
 * Child row showing an icon and a text label, inflated as a new view from the moreitem layout on
 * each init call.
 */
package com.nd.up91.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.up91.p14.R;

public class ListViewItemChildImage extends ListViewItemChild {
	private  int imageId= 0;

	public ListViewItemChildImage(String _content, int _imageId) {
		this.layoutId = R.layout.moreitem_layout;
		this.content = _content;
		this.imageId = _imageId;
	}

	public View init(LayoutInflater mInflater) {
		View convertView = mInflater.inflate(layoutId, null);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewMoreItemHead);
		// imageId is passed to setImageResource, so it must be a drawable resource id.
		imageView.setImageResource(imageId);
		TextView txt = (TextView) convertView.findViewById(R.id.textViewMoreItem);
		txt.setText(content);
		return convertView;
	}

}
