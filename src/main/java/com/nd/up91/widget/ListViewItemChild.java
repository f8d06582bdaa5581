/*
 * Abstract level for child rows that adds no state and leaves init to subclasses.
 */
package com.nd.up91.widget;

import android.view.LayoutInflater;
import android.view.View;

public abstract class ListViewItemChild extends ListViewItem {
  
	public abstract  View init(LayoutInflater mInflater);
}
