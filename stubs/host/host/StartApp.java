/*
 * Stand-in for the Android device that runs the app; the host here is Robolectric. It starts the
 * launcher activity, IntroActivity, as a device would on a first start: the Firebase stand-in
 * issues a push token and the backend stand-in (backend.BackendServer) answers the app's calls.
 * Each screen is shown as text. Type a number to tap that control, "back" for the back key, or a
 * page call such as toapp.setPageInfo("Home|menu") to play the web page's part. A permission the
 * app asks for is answered with "allow" or "deny"; the gallery and the camera (Gallery and a
 * camera entry here) are answered with "picture /path/to/photo.jpg" or "cancel". Other outside
 * apps (store, browser) are only listed. An empty line or the end of input quits.
 *
 * Arguments: [MIN_VERSION LATEST_VERSION [BANNER_ID BANNER_LINK]] for the backend stand-in.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import backend.BackendServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.nortenor.se.parent.fcm.InstanceIDListenerServiceEx;
import kr.co.nortenor.se.parent.ui.activity.IntroActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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

	@RunWith(RobolectricTestRunner.class)
	public static class Device {
		private static final Pattern PAGE_CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
		private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		private final Deque<Activity> activities = new ArrayDeque<>();
		private final Deque<Intent> startIntents = new ArrayDeque<>();
		private ShadowActivity.PermissionsRequest permissionRequest;
		private boolean permissionAsked;
		private Intent outside;

		public Device() throws Exception {
		}

		@Test
		public void run() throws Exception {
			BackendServer backend = new BackendServer(0);
			String[] args = System.getProperty("host.args", "").trim().split("\\s+");
			backend.setVersion(args.length >= 2 ? Integer.parseInt(args[0]) : 0, args.length >= 2 ? Integer.parseInt(args[1]) : 1);
			if (args.length >= 4) {
				backend.setBanner(Integer.parseInt(args[2]), args[3]);
			}
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));

			ResolveInfo camera = new ResolveInfo();
			camera.activityInfo = new ActivityInfo();
			camera.activityInfo.packageName = "com.android.camera";
			camera.activityInfo.name = "Camera";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
			Robolectric.buildContentProvider(Gallery.class).create("media");
			Robolectric.buildService(InstanceIDListenerServiceEx.class).create().startCommand(0, 1);
			open(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class));
			while (settle()) {
				List<View> controls = show();
				String line = input.readLine();
				if (line == null || line.trim().isEmpty()) {
					break;
				}
				act(line.trim(), controls);
			}
			backend.stop();
		}

		private void open(Intent intent) throws ClassNotFoundException {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			activities.push(activity);
			startIntents.push(intent);
			SurfaceView surface = find(activity.getWindow().getDecorView(), SurfaceView.class);
			if (surface != null) {
				for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceCreated(surface.getHolder());
				}
			}
		}

		/** Lets answers and started screens arrive; false once the app has closed. */
		private boolean settle() throws Exception {
			for (int i = 0; i < 40; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null && next.getComponent() != null
						&& next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
					open(next);
				} else if (next != null) {
					System.out.println("-> outside app: " + next);
					if (Intent.ACTION_PICK.equals(next.getAction()) || MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
						outside = next;
						System.out.println("   answer: picture /path/to/photo.jpg, or cancel");
					}
				}
				while (!activities.isEmpty() && activities.peek().isFinishing()) {
					Activity done = activities.pop();
					Intent started = startIntents.pop();
					if (!activities.isEmpty()) {
						shadowOf(activities.peek()).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
					}
				}
				if (activities.isEmpty()) {
					System.out.println("(the app has closed)");
					return false;
				}
			}
			return true;
		}

		private View window() {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activities.peek().getWindow().getDecorView();
		}

		private List<View> show() {
			Activity activity = activities.peek();
			System.out.println("== " + activity.getClass().getSimpleName()
					+ (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? " (dialog)" : ""));
			WebView webView = find(activities.peek().getWindow().getDecorView(), WebView.class);
			if (webView != null) {
				System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
			}
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			if (request != null && request != permissionRequest) {
				permissionRequest = request;
				permissionAsked = true;
			}
			if (permissionAsked) {
				System.out.println("permission asked: " + String.join(", ", permissionRequest.requestedPermissions) + " (allow or deny)");
			}
			List<View> controls = new ArrayList<>();
			list(window(), controls);
			return controls;
		}

		private void list(View view, List<View> controls) {
			if (!view.isShown()) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0 && !view.isClickable()) {
				System.out.println("   " + ((TextView) view).getText());
			}
			if (view.isClickable()) {
				controls.add(view);
				String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
				String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
				System.out.println(" " + controls.size() + ") " + name + text
						+ (view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : ""));
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					list(((ViewGroup) view).getChildAt(i), controls);
				}
			}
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

		private void act(String line, List<View> controls) throws Exception {
			Matcher call = PAGE_CALL.matcher(line);
			if (line.matches("\\d+") && Integer.parseInt(line) >= 1 && Integer.parseInt(line) <= controls.size()) {
				controls.get(Integer.parseInt(line) - 1).performClick();
			} else if (line.equals("back")) {
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing()) {
					dialog.onBackPressed();
				} else {
					activities.peek().onBackPressed();
				}
			} else if (permissionAsked && (line.equals("allow") || line.equals("deny"))) {
				permissionAsked = false;
				int[] results = new int[permissionRequest.requestedPermissions.length];
				Arrays.fill(results, line.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				if (line.equals("allow")) {
					shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissionRequest.requestedPermissions);
				}
				activities.peek().onRequestPermissionsResult(permissionRequest.requestCode, permissionRequest.requestedPermissions, results);
			} else if (outside != null && (line.equals("cancel") || line.startsWith("picture "))) {
				Intent data = null;
				int result = line.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
				if (result == Activity.RESULT_OK && Intent.ACTION_PICK.equals(outside.getAction())) {
					Gallery.path = line.substring(8).trim();
					data = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
				} else if (result == Activity.RESULT_OK) {
					Uri output = outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
					try (OutputStream out = activities.peek().getContentResolver().openOutputStream(output)) {
						Files.copy(Paths.get(line.substring(8).trim()), out);
					}
				}
				shadowOf(activities.peek()).receiveResult(outside, result, data);
				outside = null;
			} else if (call.matches() && find(window(), WebView.class) != null) {
				Object bridge = shadowOf(find(window(), WebView.class)).getJavascriptInterface(call.group(1));
				List<String> values = new ArrayList<>();
				Matcher arg = Pattern.compile("\"([^\"]*)\"|([^,\\s]+)").matcher(call.group(3));
				while (arg.find()) {
					values.add(arg.group(1) != null ? arg.group(1) : arg.group(2));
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
			} else {
				System.out.println("type a listed number, back, a page call, or an answer that is asked for");
			}
		}
	}
}
