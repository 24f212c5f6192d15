/*
 * Stand-in for the Android device that runs the app; the host here is Robolectric, with its native
 * graphics so that pictures are really drawn. It starts the launcher activity, IntroActivity, as a
 * device would on a first start: the Firebase stand-in issues a push token just after the launcher
 * is open, and the backend stand-in (backend.BackendServer) answers the app's calls. It draws the
 * shown window every frame, plays the web engine's part (page start and finish, back history,
 * links, alerts, errors) and the system's permission screen, keeps the launch modes, and prints
 * each screen, toast and notification as text. Typed input plays the user, the page and the
 * outside apps: a number taps that control, "back" is the back key, a page call such as
 * toapp.setPageInfo("Home|menu") goes to the page; help() lists the other commands, and the README
 * tells them. An empty line or the end of input quits.
 *
 * Arguments: [MIN_VERSION LATEST_VERSION [BANNER_ID BANNER_LINK]] for the backend stand-in.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.nortenor.se.parent.fcm.FcmListenerServiceEx;
import kr.co.nortenor.se.parent.fcm.InstanceIDListenerServiceEx;
import kr.co.nortenor.se.parent.ui.activity.IntroActivity;
import kr.co.nortenor.se.parent.ui.component.CropView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public class StartApp {
	public static void main(String[] args) {
		// The device runs in Robolectric's own class loader: the arguments go over as a property.
		System.setProperty("host.args", String.join(" ", args));
		Result result = JUnitCore.runClasses(Device.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Gives the device its own id, as a device always has one: 16 hex digits, new each time. */
	public static void giveDeviceId(Context context) {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new Random().nextLong()));
	}

	/**
	 * The web engine's part for the app's WebViews: each page load (an http(s) load, a post, a
	 * reload, a step back) runs the client's page start and then page finish for that URL, as the
	 * engine does once the page has come; each new http(s) page is kept in the back/forward list, so
	 * that the view can go back through it. A javascript: load is shown as what the page is told.
	 */
	@Implements(WebView.class)
	public static class PageEngine extends PostingWebView {
		@RealObject
		private WebView view;

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> headers) {
			if (url.startsWith("javascript:")) {
				System.out.println("page told: " + url.substring(11));
				return;
			}
			super.loadUrl(url, headers);
			postedUrl = null;
			load(url, true);
		}

		@Implementation
		@Override
		protected void postUrl(String url, byte[] data) {
			super.loadUrl(url, null);
			super.postUrl(url, data);
			load(url, true);
		}

		@Implementation
		@Override
		protected void reload() {
			super.reload();
			load(getUrl(), false);
		}

		@Implementation
		@Override
		protected void goBack() {
			if (canGoBack()) {
				super.goBack();
				postedUrl = null;
				load(getUrl(), false);
			}
		}

		/** Leaves only the current page in the back/forward list. */
		@Implementation
		@Override
		protected void clearHistory() {
			super.clearHistory();
			if (getUrl() != null) {
				pushEntryToHistory(getUrl());
			}
		}

		/** Runs the page's start and finish; a new page (not a reload or a step back) is a new history entry. */
		private void load(String url, boolean newEntry) {
			if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
				if (newEntry) {
					pushEntryToHistory(url);
				}
				new Handler(Looper.getMainLooper()).post(() -> {
					WebViewClient client = getWebViewClient();
					if (client != null) {
						client.onPageStarted(view, url, null);
						client.onPageFinished(view, url);
					}
				});
			}
		}
	}

	/** A surface view whose surface can be drawn on, as a device's: lockCanvas gives a canvas. */
	@Implements(SurfaceView.class)
	public static class DeviceSurfaceView extends ShadowSurfaceView {
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return lockCanvas(null);
			}

			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(Bitmap.createBitmap(Math.max(realView.getWidth(), 1), Math.max(realView.getHeight(), 1),
						Bitmap.Config.ARGB_8888));
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	/** The answer to a page's alert or confirm: a cancel reaches the page too (Robolectric's only keeps it). */
	@Implements(JsResult.class)
	public static class PageAnswer extends ShadowJsResult {
		@Implementation
		@Override
		protected void cancel() {
			super.cancel();
			System.out.println("page gets: false");
		}
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(shadows = {PageEngine.class, DeviceSurfaceView.class, PageAnswer.class})
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Device {
		private static final Pattern PAGE_CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
		private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		private final Application app = RuntimeEnvironment.getApplication();
		/** The open screens, the top first, each with the intent that started it. */
		private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
		private final Set<Notification> notified = new HashSet<>();
		private Notification latestNotification;
		private int toastsShown;
		/** The system's permission screen, while it asks: its answer goes back to the screen that asked. */
		private Intent permission;
		private Intent outside;

		public Device() throws Exception {
		}

		@Test
		public void run() throws Exception {
			BackendServer backend = new BackendServer(0);
			String[] args = System.getProperty("host.args", "").trim().split("\\s+");
			backend.setVersion(args.length >= 2 ? BackendServer.version(args[0]) : Integer.valueOf(0),
					args.length >= 2 ? BackendServer.version(args[1]) : Integer.valueOf(1));
			if (args.length >= 4) {
				backend.setBanner(Integer.parseInt(args[2]), args[3]);
			}
			backend.useAsProxy();

			ResolveInfo camera = new ResolveInfo();
			camera.activityInfo = new ActivityInfo();
			camera.activityInfo.packageName = "com.android.camera";
			camera.activityInfo.name = "Camera";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
			Robolectric.buildContentProvider(Gallery.class).create("media");
			giveDeviceId(app);
			open(new Intent(app, IntroActivity.class));
			issueToken();
			while (true) {
				boolean running = settle();
				if (!running) {
					System.out.println("(the app is closed: start opens it again)");
				}
				List<View> controls = running ? show() : Collections.<View>emptyList();
				String line = input.readLine();
				if (line == null || line.trim().isEmpty()) {
					break;
				}
				act(line.trim(), controls);
			}
			backend.stop();
		}

		private Activity top() {
			return screens.peek().get();
		}

		private void issueToken() {
			Robolectric.buildService(InstanceIDListenerServiceEx.class).create().startCommand(0, 1);
			System.out.println("(push token issued: " + FirebaseInstanceId.getInstance().getToken() + ")");
		}

		/**
		 * Starts a screen as the device does: FLAG_ACTIVITY_CLEAR_TASK closes the open screens
		 * first; an open single-task screen (or a single-top one on top) gets the intent through
		 * onNewIntent, the screens above it closed.
		 */
		private void open(Intent intent) throws Exception {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				closeAll();
			} else {
				int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
				for (ActivityController<? extends Activity> screen : screens) {
					if (type.isInstance(screen.get()) && !screen.get().isFinishing() && (mode == ActivityInfo.LAUNCH_SINGLE_TASK
							|| mode == ActivityInfo.LAUNCH_SINGLE_TOP && screen == screens.peek())) {
						while (screens.peek() != screen) {
							close(screens.pop());
						}
						screen.newIntent(intent);
						return;
					}
				}
			}
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
			screens.push(screen);
			Frames.createSurfaces(screen.get());
		}

		private void close(ActivityController<? extends Activity> screen) {
			screen.get().finish();
			screen.pause().stop().destroy();
		}

		private void closeAll() {
			while (!screens.isEmpty()) {
				close(screens.pop());
			}
		}

		/** Lets answers and started screens arrive, a frame at a time; false once the app has closed. */
		private boolean settle() throws Exception {
			for (int i = 0; i < 40; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					open(next);
				} else if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
					permission = next;
				} else if (next != null) {
					System.out.println("-> outside app: " + next);
					if (Intent.ACTION_PICK.equals(next.getAction()) || MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
						outside = next;
						System.out.println("   answer: picture /path/to/photo.jpg, or cancel");
					}
				}
				for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
					ActivityController<? extends Activity> screen = it.next();
					if (screen.get().isFinishing()) {
						boolean wasTop = screen == screens.peek();
						it.remove();
						screen.pause().stop().destroy();
						if (wasTop && !screens.isEmpty()) {
							ShadowActivity done = shadowOf(screen.get());
							shadowOf(top()).receiveResult(screen.getIntent(), done.getResultCode(), done.getResultIntent());
						}
					}
				}
				ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
				process.processName = app.getPackageName();
				process.importance = screens.isEmpty() ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
						: ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
				if (!screens.isEmpty()) {
					Frames.draw(window());
				}
				report();
			}
			return !screens.isEmpty();
		}

		/** Prints each new toast and each notification posted. */
		private void report() {
			List<Toast> toasts = shadowOf(app).getShownToasts();
			for (; toastsShown < toasts.size(); toastsShown++) {
				System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
			}
			for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				if (notified.add(notification)) {
					latestNotification = notification;
					Intent tap = notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
					System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
							+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
							+ (tap == null ? " (a tap opens nothing)" : " (a tap opens " + tap.getComponent().getClassName().replaceAll(".*\\.", "")
							+ " on " + (tap.hasExtra("webview_url") ? tap.getStringExtra("webview_url")
							: tap.getStringExtra("webview_after_login_url") + " after login") + ")"));
				}
			}
		}

		/** The top screen's dialog that shows last, if any. */
		private Dialog dialog() {
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int i = dialogs.size() - 1; i >= 0; i--) {
				Context owner = dialogs.get(i).getContext();
				while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
					owner = ((ContextWrapper) owner).getBaseContext();
				}
				if (dialogs.get(i).isShowing() && owner == top()) {
					return dialogs.get(i);
				}
			}
			return null;
		}

		private View window() {
			Dialog dialog = dialog();
			return (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
		}

		/** The page of the top screen's dialog, if it has one. */
		private WebView dialogPage() {
			Dialog dialog = dialog();
			return dialog == null ? null : find(dialog.getWindow().getDecorView(), WebView.class);
		}

		/** The page that page calls, links, alerts and errors go to: the dialog's, else the screen's. */
		private WebView page() {
			WebView page = dialogPage();
			return page != null ? page : find(top().getWindow().getDecorView(), WebView.class);
		}

		private static String pageText(WebView webView) {
			PostingWebView page = Shadow.extract(webView);
			return webView.getUrl() + (page.postedUrl == null ? ""
					: " (posted: " + new String(page.postedData, StandardCharsets.UTF_8) + ")");
		}

		private List<View> show() {
			Activity activity = top();
			System.out.println("== " + activity.getClass().getSimpleName() + (dialog() != null ? " (dialog)" : ""));
			WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
			if (webView != null) {
				System.out.println("page: " + pageText(webView));
			}
			WebView dialogPage = dialogPage();
			if (dialogPage != null) {
				System.out.println("dialog page: " + pageText(dialogPage));
			}
			CropView crop = find(window(), CropView.class);
			if (crop != null && crop.isShown()) {
				int[] at = new int[2];
				crop.getLocationInWindow(at);
				System.out.println("crop selection: x " + crop.getCroppedX() + ", y " + crop.getCroppedY() + ", "
						+ crop.getCroppedWidth() + " x " + crop.getCroppedHeight() + " (crop view " + crop.getWidth() + " x "
						+ crop.getHeight() + " at " + at[0] + "," + at[1] + " in a window " + window().getWidth() + " x " + window().getHeight() + ")");
			}
			if (permission != null) {
				System.out.println("permission asked: " + String.join(", ",
						permission.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (allow or deny)");
			}
			List<View> controls = new ArrayList<>();
			list(window(), controls);
			return controls;
		}

		private void list(View view, List<View> controls) {
			if (!view.isShown()) {
				return;
			}
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
			if (view instanceof TextView && ((TextView) view).getText().length() > 0 && !view.isClickable()) {
				System.out.println("   " + ((TextView) view).getText());
			} else if (!view.isClickable() && view.getId() > 0 && !art(view).isEmpty()) {
				System.out.println("   " + name + art(view));
			}
			if (view.isClickable()) {
				controls.add(view);
				String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
				System.out.println(" " + controls.size() + ") " + name + text + art(view)
						+ (view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : ""));
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					list(((ViewGroup) view).getChildAt(i), controls);
				}
			}
		}

		/** The app's picture a view shows (its image, else its background), by its resource name. */
		private static String art(View view) {
			Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
			int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
			return id > 0 && view.getResources().getResourcePackageName(id).equals(view.getContext().getPackageName())
					? " [" + view.getResources().getResourceEntryName(id) + "]" : "";
		}

		private static <T> T find(View view, Class<T> type) {
			if (type.isInstance(view)) {
				return type.cast(view);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					T found = find(((ViewGroup) view).getChildAt(i), type);
					if (found != null) {
						return found;
					}
				}
			}
			return null;
		}

		private static String quoted(String text) {
			return text.replaceAll("^\"|\"$", "");
		}

		private void act(String line, List<View> controls) throws Exception {
			String[] words = line.split("\\s+");
			if (line.equals("start") || line.equals("restart")) {
				closeAll();
				open(new Intent(app, IntroActivity.class));
			} else if (line.startsWith("push ")) {
				String[] parts = line.substring(5).split("\\|", -1);
				Intent push = new Intent(app, FcmListenerServiceEx.class).putExtra("ticker", parts[0])
						.putExtra("message", parts.length > 1 ? parts[1] : "");
				if (parts.length > 2 && !parts[2].isEmpty()) {
					push.putExtra("meta", parts[2]);
				}
				Robolectric.buildService(FcmListenerServiceEx.class, push).create().startCommand(0, 1);
			} else if (line.equals("token")) {
				issueToken();
			} else if (line.equals("tap notification")) {
				if (latestNotification == null || latestNotification.contentIntent == null) {
					System.out.println("no notification with a tap action");
				} else {
					latestNotification.contentIntent.send();
				}
			} else if (screens.isEmpty()) {
				help();
			} else if (line.matches("\\d+") && Integer.parseInt(line) >= 1 && Integer.parseInt(line) <= controls.size()) {
				controls.get(Integer.parseInt(line) - 1).performClick();
			} else if (line.equals("back")) {
				Dialog dialog = dialog();
				if (dialog != null) {
					dialog.onBackPressed();
				} else {
					top().onBackPressed();
				}
			} else if (words[0].equals("drag") && words.length == 5) {
				drag(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]), Float.parseFloat(words[4]));
			} else if (permission != null && (line.equals("allow") || line.equals("deny"))) {
				String[] names = permission.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
				int[] results = new int[names.length];
				Arrays.fill(results, line.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				if (line.equals("allow")) {
					shadowOf(app).grantPermissions(names);
				}
				shadowOf(top()).receiveResult(permission, Activity.RESULT_OK, new Intent()
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
				permission = null;
			} else if (outside != null && (line.equals("cancel") || line.startsWith("picture "))) {
				answerOutside(line);
			} else if (page() != null && (words[0].equals("link") || words[0].equals("alert")
					|| words[0].equals("confirm") || line.equals("offline") || PAGE_CALL.matcher(line).matches())) {
				playPage(page(), line);
			} else {
				help();
			}
		}

		private void help() {
			System.out.println("type a listed number, back, a page call, link URL, alert \"text\", confirm \"text\", offline,"
					+ " drag X1 Y1 X2 Y2, push TICKER|MESSAGE|URL, token, tap notification, start, restart,"
					+ " or an answer that is asked for");
		}

		/** Down, a few moves and up through the shown window, in window pixels. */
		private void drag(float x1, float y1, float x2, float y2) {
			long down = SystemClock.uptimeMillis();
			touch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
			for (int i = 1; i <= 5; i++) {
				touch(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
			}
			touch(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x2, y2, 0));
		}

		private void touch(MotionEvent event) {
			Dialog dialog = dialog();
			if (dialog != null) {
				dialog.dispatchTouchEvent(event);
			} else {
				top().dispatchTouchEvent(event);
			}
			event.recycle();
		}

		private void answerOutside(String line) throws Exception {
			Intent data = null;
			int result = line.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
			if (result == Activity.RESULT_OK && Intent.ACTION_PICK.equals(outside.getAction())) {
				Gallery.path = line.substring(8).trim();
				data = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
			} else if (result == Activity.RESULT_OK) {
				Uri output = outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				try (OutputStream out = top().getContentResolver().openOutputStream(output)) {
					Files.copy(Paths.get(line.substring(8).trim()), out);
				}
			}
			shadowOf(top()).receiveResult(outside, result, data);
			outside = null;
		}

		/** The page's part: a tapped link, an alert or confirm, a failed load, or a call to a bridge. */
		private void playPage(WebView page, String line) throws Exception {
			String url = page.getUrl();
			if (line.startsWith("link ")) {
				WebViewClient client = shadowOf(page).getWebViewClient();
				String link = line.substring(5).trim();
				if (client == null || !client.shouldOverrideUrlLoading(page, link)) {
					page.loadUrl(link);
				}
			} else if (line.startsWith("alert ") || line.startsWith("confirm ")) {
				WebChromeClient chrome = shadowOf(page).getWebChromeClient();
				String message = quoted(line.substring(line.indexOf(' ') + 1).trim());
				JsResult result = new JsResult(done -> System.out.println("page gets: " + done.getResult()));
				boolean handled = chrome != null && (line.startsWith("alert ") ? chrome.onJsAlert(page, url, message, result)
						: chrome.onJsConfirm(page, url, message, result));
				if (!handled) {
					System.out.println("(not handled by the app: the engine shows its own dialog)");
				}
			} else if (line.equals("offline")) {
				WebViewClient client = shadowOf(page).getWebViewClient();
				if (client != null) {
					client.onReceivedError(page, new MainFrameRequest(url), new WebResourceError() {
						@Override
						public int getErrorCode() {
							return WebViewClient.ERROR_HOST_LOOKUP;
						}

						@Override
						public CharSequence getDescription() {
							return "net::ERR_INTERNET_DISCONNECTED";
						}
					});
				}
			} else {
				Matcher call = PAGE_CALL.matcher(line);
				call.matches();
				Object bridge = shadowOf(page).getJavascriptInterface(call.group(1));
				List<String> values = new ArrayList<>();
				Matcher arg = Pattern.compile("\"([^\"]*)\"|([^,\\s]+)").matcher(call.group(3));
				while (arg.find()) {
					values.add(arg.group(1) != null ? arg.group(1) : arg.group(2).equals("null") ? null : arg.group(2));
				}
				for (Method method : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
					if (method.getName().equals(call.group(2)) && method.getParameterCount() == values.size()) {
						Object[] params = new Object[values.size()];
						for (int i = 0; i < params.length; i++) {
							Class<?> type = method.getParameterTypes()[i];
							params[i] = type == int.class ? Integer.valueOf(values.get(i))
									: type == boolean.class ? Boolean.valueOf(values.get(i)) : values.get(i);
						}
						System.out.println("<- " + method.invoke(bridge, params));
						return;
					}
				}
				System.out.println("no such page call");
			}
		}
	}

	/** The engine's request for a page's main frame, as a failed load reports it. */
	private static class MainFrameRequest implements WebResourceRequest {
		private final String url;

		MainFrameRequest(String url) {
			this.url = url;
		}

		@Override
		public Uri getUrl() {
			return Uri.parse(url);
		}

		@Override
		public boolean isForMainFrame() {
			return true;
		}

		@Override
		public boolean isRedirect() {
			return false;
		}

		@Override
		public boolean hasGesture() {
			return false;
		}

		@Override
		public String getMethod() {
			return "GET";
		}

		@Override
		public Map<String, String> getRequestHeaders() {
			return Collections.emptyMap();
		}
	}
}
