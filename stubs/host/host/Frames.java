/*
 * Part of the device stand-in: the frames a device draws. A device redraws the shown window every
 * frame, and drawing is what runs a view's scrolling (a drawer's slide) and its onDraw (a crop
 * view's selection); Robolectric draws nothing by itself. Used by the start command and the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

public final class Frames {
	private Frames() {
	}

	/** Draws a window (or one view of it) into a bitmap of its size, as one frame. */
	public static void draw(View window) {
		if (window.getWidth() > 0 && window.getHeight() > 0) {
			window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** Runs frames of the drawer's window until its slide has ended. */
	public static void slide(DrawerLayout drawer) {
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			draw(drawer.getRootView());
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Creates the drawing surfaces of a screen's surface views, as its shown window does; a screen
	 * that closed as it opened shows no window, so it gets none.
	 */
	public static void createSurfaces(Activity activity) {
		if (!activity.isFinishing()) {
			createSurfaces(activity.getWindow().getDecorView());
		}
	}

	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
