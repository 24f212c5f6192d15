/*
 * Shows short toasts from a string, or from a string resource resolved through the given context.
 */
package kr.co.nortenor.se.parent.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showToastResource(Context context, int resId) {
		showToast(context, context.getString(resId));
	}
}
