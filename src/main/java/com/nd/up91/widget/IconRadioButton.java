/*
 * Lets code set a drawable resource as the top compound drawable, sized to its intrinsic bounds;
 * passing 0 removes it.
 */
package com.nd.up91.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 带图标的单选按钮，图标显示在文字上方。
 */
public class IconRadioButton extends RadioButton {

	public IconRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIcon(int resId) {
		setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
	}
}
