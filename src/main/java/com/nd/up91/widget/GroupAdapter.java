/*
 * Adapts a list of ListViewItem rows for a ListView: each row builds its own view, and heading
 * rows are reported as disabled so they cannot be clicked or selected.
 */
package com.nd.up91.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 分组列表：每行由其ListViewItem生成，标题行不可点击。
 */
public class GroupAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ListViewItem> items;

	public GroupAdapter(Context context, List<ListViewItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return !(items.get(position) instanceof ListViewItemHead);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; every call builds a new view through the item.
		return items.get(position).init(inflater);
	}
}
