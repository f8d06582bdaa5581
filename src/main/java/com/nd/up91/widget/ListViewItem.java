/*
 * Base list row: subclasses set layoutId and content, and init builds the view from them.
 */
package com.nd.up91.widget;

import android.view.LayoutInflater;
import android.view.View;

public abstract class ListViewItem {
   protected int layoutId = 0;
   protected String content = null;
   
   abstract public View init(LayoutInflater mInflater);
}
