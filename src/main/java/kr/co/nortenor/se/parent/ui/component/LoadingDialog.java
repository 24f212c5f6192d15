/*
 * Shows a dialog that cannot be cancelled and whose only content is an indeterminate progress bar
 * with a custom drawable, built fresh on each show().
 */
package kr.co.nortenor.se.parent.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import kr.co.nortenor.se.parent.R;

public class LoadingDialog extends Dialog {
	private Context context;

	public LoadingDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		// The application context is kept instead of the one passed in, so the layout is inflated
		// and the drawable is themed from the application.
		this.context = context.getApplicationContext();
	}

	private ProgressBar createProgressBar() {
		ProgressBar progressBar = (ProgressBar) View.inflate(context,
				R.layout.ui_progress, null);
		Resources resources = context.getResources();
		Drawable drawable;
		// The getDrawable overload that takes a theme exists only from Lollipop on, so older
		// releases use the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			drawable = resources.getDrawable(R.drawable.custom_progress,
					context.getTheme());
		} else {
			drawable = resources.getDrawable(R.drawable.custom_progress);
		}

		progressBar.setIndeterminateDrawable(drawable);
		return progressBar;
	}

	@Override
	public void show() {
		// Neither the back key nor a touch outside closes the dialog, so the calling code must
		// dismiss it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Each call builds a new progress bar, and that bar replaces any content set by an earlier
		// show().
		setContentView(createProgressBar(), layoutParams);
		super.show();
	}
}
