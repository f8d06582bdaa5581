/*
 * Abstract level for header rows that adds nothing to the base and leaves init to subclasses.
 */
package com.nd.up91.widget;

import android.view.LayoutInflater;
import android.view.View;

public abstract class ListViewItemHead extends ListViewItem {

	public abstract  View init(LayoutInflater mInflater);
}
