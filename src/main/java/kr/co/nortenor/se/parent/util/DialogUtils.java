/*
 * Builds and shows AlertDialogs that hold either a message or a custom view. Both use one helper
 * that adds the optional title, the confirm button and the optional cancel button, turns off
 * cancelling and returns the dialog it shows.
 */
package kr.co.nortenor.se.parent.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * 알림창 생성/표시. 제목이 null 이면 제목 없이, 취소 문구가 null 이면 확인 버튼만 표시합니다.
 */
public class DialogUtils {

	public static AlertDialog showAlertDialog(Context context, String title, String message,
											  String okText, DialogInterface.OnClickListener okListener,
											  String cancelText, DialogInterface.OnClickListener cancelListener) {
		return show(new AlertDialog.Builder(context).setMessage(message), title, okText, okListener, cancelText, cancelListener);
	}

	public static AlertDialog showCustomDialog(Context context, String title, View view,
											   String okText, DialogInterface.OnClickListener okListener,
											   String cancelText, DialogInterface.OnClickListener cancelListener) {
		return show(new AlertDialog.Builder(context).setView(view), title, okText, okListener, cancelText, cancelListener);
	}

	private static AlertDialog show(AlertDialog.Builder builder, String title,
									String okText, DialogInterface.OnClickListener okListener,
									String cancelText, DialogInterface.OnClickListener cancelListener) {
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setPositiveButton(okText, okListener);
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, cancelListener);
		}
		// The back key and outside touches cannot close the dialog, so one of its buttons must be
		// pressed.
		builder.setCancelable(false);
		return builder.show();
	}

	public static void dismissDialog(Dialog dialog) {
		// Does nothing for a null dialog or one that is already hidden.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
