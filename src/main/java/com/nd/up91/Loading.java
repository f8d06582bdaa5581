/*
 * Static helpers that open an AlertDialog filled with the loading layout and optional text, and
 * close it only if it is showing.
 */
package com.nd.up91;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.nd.up91.p14.R;

/**
 * 加载中画面
 * 
 */
public class Loading {

	public static AlertDialog show(Context context) {
		return show(context, "");
	}

	public static AlertDialog show(Context context, String text) {
		AlertDialog loading = new AlertDialog.Builder(context).create();
		try {

			loading.show();
			// The custom layout is set after show(), replacing the alert's own content. Any
			// failure is only printed, and the dialog is still returned.
			loading.getWindow().setContentView(R.layout.loading_layout);
			if (!TextUtils.isEmpty(text)) {
				TextView txtLoading = (TextView) loading
						.findViewById(R.id.txtLoading);
				txtLoading.setText(text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return loading;
	}

	public static void closeLoading(AlertDialog loading) {
		if (loading != null && loading.isShowing()) {
			try {
				loading.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
