/*
 * Robolectric tests drive the photo editor and the web screen's album and camera upload flows from
 * start to finish. The photo helper writes a solid blue JPEG, and editor opens EditPhotoActivity
 * on it with a drawing surface. The tests then click the editor's tools, send touches to the crop
 * view, and read the written picture back through confirm and result. The web-screen tests call
 * the page-facing NativeBridge and feed results back to the activity with receiveResult. uploaded
 * then waits for the page callback and returns the file name, which is used to read the bytes and
 * uploader stored by the shared backend.
 */
package kr.co.nortenor.se.parent;

import static kr.co.nortenor.se.parent.AppTestSupport.await;
import static kr.co.nortenor.se.parent.AppTestSupport.backend;
import static kr.co.nortenor.se.parent.WebActivityTest.MAIN_URL;
import static kr.co.nortenor.se.parent.WebActivityTest.loaded;
import static kr.co.nortenor.se.parent.WebActivityTest.open;
import static kr.co.nortenor.se.parent.WebActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import backend.BackendServer;

import host.Frames;
import host.Gallery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.core.content.FileProvider;

import kr.co.nortenor.se.parent.prefs.PrefsManager;
import kr.co.nortenor.se.parent.ui.activity.WebActivity;
import kr.co.nortenor.se.parent.ui.component.CropView;
import kr.co.nortenor.se.parent.ui.photo.EditPhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The mdpi qualifier makes one dp one pixel. The crop tests' arithmetic assumes a 1000 by 600
 * photo is shown at its own pixel size, centred in the canvas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h2000dp-mdpi")
public class PhotoTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same backend server object the other tests use. The upload tests look up stored
	 * bytes and the uploader by the name the page callback carries.
	 */
	private final BackendServer uploads = backend;

	/**
	 * The stream is closed here, so callers pass a fresh stream and must not use it afterwards. It
	 * serves both plain files and content-resolver output streams, such as a camera's output URI.
	 */
	private static void writeJpeg(OutputStream out, int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/**
	 * Every call writes the same photo.jpg in the app's files directory, so a later call
	 * overwrites the earlier picture. The returned path is what the editor expects under
	 * INTENT_PHOTO_PATH.
	 */
	private String photo(int width, int height) throws IOException {
		File file = new File(app.getFilesDir(), "photo.jpg");
		writeJpeg(new FileOutputStream(file), width, height);
		return file.getPath();
	}

	/** Opens the editor and creates its drawing surface, as the window would. */
	private EditPhotoActivity editor(Intent intent) {
		EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, intent).setup().get();
		Frames.createSurfaces(editor);
		return editor;
	}

	private EditPhotoActivity editor(String path) {
		// INTENT_PHOTO_PATH is also the extra the web screen puts on its own edit intent, which
		// the album test compares against Gallery.path.
		return editor(new Intent(app, EditPhotoActivity.class).putExtra("INTENT_PHOTO_PATH", path));
	}

	/**
	 * The test fails right here if the editor did not set RESULT_OK. The returned intent carries
	 * INTENT_RESULT_PHOTO_PATH, which result decodes.
	 */
	private static Intent confirm(EditPhotoActivity editor) {
		editor.findViewById(R.id.confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		return shadowOf(editor).getResultIntent();
	}

	/**
	 * BitmapFactory.decodeFile returns null when the path cannot be decoded, so a missing result
	 * file shows up as a NullPointerException at the size checks.
	 */
	private static Bitmap result(Intent data) {
		return BitmapFactory.decodeFile(data.getStringExtra("INTENT_RESULT_PHOTO_PATH"));
	}

	private static void touch(View view, int action, float x, float y) {
		// The event goes straight to onTouchEvent with equal down and event times and no meta
		// state, so no parent view can intercept it.
		view.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A finger pressed at one point, moved to another and lifted there. */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		// Only one ACTION_MOVE is sent, so the view sees the finger jump from the start point to
		// the end point in one step.
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	/** Lays out the shown crop view and draws it once, as the next frame would. */
	private static void drawCropView(EditPhotoActivity editor) {
		// The main looper is run forward by 100 ms first, so anything posted within that time has
		// run before the crop view is drawn.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Frames.draw(editor.findViewById(R.id.crop_tool));
	}

	@Test
	public void editorRotatesCropsAndReturnsNewJpeg() throws Exception {
		// One clockwise turn and two counterclockwise turns net one quarter turn. The 1000 by 600
		// picture therefore comes back as 600 by 1000.
		String source = photo(1000, 600);
		EditPhotoActivity editor = editor(source);
		editor.findViewById(R.id.cw).performClick();
		editor.findViewById(R.id.ccw).performClick();
		editor.findViewById(R.id.ccw).performClick();
		Bitmap rotated = result(confirm(editor));
		assertEquals(600, rotated.getWidth());
		assertEquals(1000, rotated.getHeight());

		// This is a fresh editor on the same untouched source. Applying the crop without dragging
		// keeps the default selection.
		editor = editor(source);
		editor.findViewById(R.id.crop).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.crop_tools_container).getVisibility());
		drawCropView(editor);
		CropView cropView = editor.findViewById(R.id.crop_tool);
		editor.findViewById(R.id.crop_apply).performClick();
		assertEquals(View.GONE, editor.findViewById(R.id.crop_tools_container).getVisibility());
		Bitmap cropped = result(confirm(editor));
		assertEquals(cropView.getCroppedWidth(), cropped.getWidth());
		assertEquals(cropView.getCroppedHeight(), cropped.getHeight());
		// 400 is 0.4 of 1000 and 240 is 0.4 of 600, and the delta of 1 allows for rounding.
		// Together with the drags below, this puts the default corners at (300, 180) and (700,
		// 420) in photo pixels.
		assertEquals(400, cropped.getWidth(), 1);
		assertEquals(240, cropped.getHeight(), 1);
		// The source file still decodes at 1000 wide, so the crop result was written somewhere
		// else.
		assertEquals(1000, BitmapFactory.decodeFile(source).getWidth());

		// Corners let go past every edge take in the whole shown photo.
		editor = editor(source);
		View canvas = editor.findViewById(R.id.canvas);
		// These are the photo's offsets inside the canvas when it is centred at 1:1. For example,
		// a canvas 1200 px wide gives left = 100.
		float left = (canvas.getWidth() - 1000) / 2f;
		float top = (canvas.getHeight() - 600) / 2f;
		editor.findViewById(R.id.crop).performClick();
		drawCropView(editor);
		cropView = editor.findViewById(R.id.crop_tool);
		// The top-left corner is grabbed at its default spot and let go 50 px above and left of
		// the canvas. The bottom-right corner is let go 50 px past the canvas. The result is the
		// full 1000 by 600 photo, so the selection is held to the photo's bounds.
		drag(cropView, left + 300, top + 180, -50, -50);
		drag(cropView, left + 700, top + 420, canvas.getWidth() + 50, canvas.getHeight() + 50);
		drawCropView(editor);
		editor.findViewById(R.id.crop_apply).performClick();
		cropped = result(confirm(editor));
		assertEquals(1000, cropped.getWidth());
		assertEquals(600, cropped.getHeight());
	}

	@Test
	public void cropCornerTakenWhereShownOffThePictureToastsAndCancelHidesTool() throws Exception {
		EditPhotoActivity editor = editor(photo(1000, 600));
		View canvas = editor.findViewById(R.id.canvas);
		float left = (canvas.getWidth() - 1000) / 2f;
		float top = (canvas.getHeight() - 600) / 2f;
		editor.findViewById(R.id.crop).performClick();
		CropView cropView = editor.findViewById(R.id.crop_tool);
		// A corner let go past the picture is grabbed again where it is shown.
		drawCropView(editor);
		// The default bottom-right corner (700, 420) is let go far right of the canvas and at y =
		// 450 in the photo. The reported width is 1000 − 300 = 700, the right edge held at the
		// photo's edge.
		drag(cropView, left + 700, top + 420, canvas.getWidth() + 500, top + 450);
		drawCropView(editor);
		assertEquals(700, cropView.getCroppedWidth());
		// The corner is grabbed at the photo's right edge, (1000, 450), and moved 100 px left.
		// This leaves x at 300 and width at 900 − 300 = 600.
		drag(cropView, left + 1000, top + 450, left + 900, top + 450);
		drawCropView(editor);
		assertEquals(300, cropView.getCroppedX());
		assertEquals(600, cropView.getCroppedWidth());

		// Shown again, the selection starts over; one corner dragged past the other is no area.
		editor.findViewById(R.id.crop).performClick();
		editor.findViewById(R.id.crop).performClick();
		// No ACTION_UP is sent between the two gestures. The second ACTION_DOWN grabs the default
		// top-left corner and pushes it past the canvas as well.
		touch(cropView, MotionEvent.ACTION_DOWN, left + 700, top + 420);
		touch(cropView, MotionEvent.ACTION_MOVE, canvas.getWidth() + 500, canvas.getHeight() + 500);
		touch(cropView, MotionEvent.ACTION_DOWN, left + 300, top + 180);
		touch(cropView, MotionEvent.ACTION_MOVE, canvas.getWidth() + 400, canvas.getHeight() + 400);
		drawCropView(editor);
		editor.findViewById(R.id.crop_apply).performClick();
		// The invalid_area toast comes up and the crop tools stay visible, so an empty selection
		// is not applied.
		assertEquals(editor.getString(R.string.invalid_area), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.crop_tools_container).getVisibility());

		// crop_cancel hides only the crop view. The editor's own cancel then finishes with
		// RESULT_CANCELED.
		editor.findViewById(R.id.crop_cancel).performClick();
		assertEquals(View.GONE, cropView.getVisibility());
		editor.findViewById(R.id.cancel).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}

	@Test
	public void penSwatchesShowTheirOwnColoursAndSetThePen() throws Exception {
		EditPhotoActivity editor = editor(photo(200, 100));
		editor.findViewById(R.id.pen).performClick();
		View tools = editor.findViewById(R.id.pen_tools_container);
		assertEquals(View.VISIBLE, tools.getVisibility());
		editor.findViewById(R.id.pen_color).performClick();
		ViewGroup colours = editor.findViewById(R.id.pen_color_container);
		// The swatches must match R.array.pen_colors in count and in order. Each swatch is checked
		// through its GradientDrawable background colour.
		int[] expected = editor.getResources().getIntArray(R.array.pen_colors);
		assertEquals(expected.length, colours.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((GradientDrawable) colours.getChildAt(i).getBackground()).getColor().getDefaultColor());
		}
		// Picking a colour, here the third swatch, closes the whole pen tool container.
		colours.getChildAt(2).performClick();
		assertEquals(View.GONE, tools.getVisibility());

		editor.findViewById(R.id.pen).performClick();
		// Opening the size list hides the colour list, so only one of the two shows at a time.
		editor.findViewById(R.id.pen_size).performClick();
		ViewGroup sizes = editor.findViewById(R.id.pen_size_container);
		assertEquals(View.VISIBLE, sizes.getVisibility());
		assertEquals(View.GONE, colours.getVisibility());
		// Clicking child 5 needs at least six size entries. Picking a size also closes the pen
		// tools.
		sizes.getChildAt(5).performClick();
		assertEquals(View.GONE, tools.getVisibility());
	}

	/** Native graphics: only there does a missing file decode to no picture. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editorWithoutPhotoToastsAndCloses() throws Exception {
		// The activity is built with no intent extras, so INTENT_PHOTO_PATH is absent.
		EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class).setup().get();
		assertEquals(editor.getString(R.string.invalid_access), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());

		// The toast is cleared so the next assertion cannot pass on the first case's toast.
		ShadowToast.reset();
		// This path names a file that was never written.
		editor = editor(new File(app.getFilesDir(), "gone.jpg").getPath());
		assertEquals(editor.getString(R.string.invalid_access), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void confirmWithoutRoomForTheFileToastsAndStays() throws Exception {
		EditPhotoActivity editor = editor(photo(200, 100));
		File cache = app.getCacheDir();
		// The cache directory is emptied first because File.delete does not remove a non-empty
		// directory. A plain file then takes its place, so nothing can be created inside it.
		for (File file : cache.listFiles()) {
			file.delete();
		}
		cache.delete();
		cache.createNewFile();
		try {
			editor.findViewById(R.id.confirm).performClick();
			assertEquals(editor.getString(R.string.upload_fail_create_file), ShadowToast.getTextOfLatestToast());
			// The editor stays open after the upload_fail_create_file toast, so the user can try
			// again.
			assertFalse(editor.isFinishing());
		} finally {
			// Restoring a real cache directory in finally keeps later tests working even when an
			// assertion above fails.
			cache.delete();
			cache.mkdir();
		}
	}

	private static WebActivity.NativeBridge nativeBridge(WebActivity activity) {
		// The page reaches this bridge under the JavaScript name SnwNativeBridge. The shadow
		// WebView returns the object that was registered under that name.
		return (WebActivity.NativeBridge) shadowOf(webView(activity)).getJavascriptInterface("SnwNativeBridge");
	}

	/** Hands the editor's result back to the web screen and waits for the page's callback. */
	private String uploaded(WebActivity activity, ShadowActivity.IntentForResult edit, Intent edited) {
		// The edited intent is delivered as the result of the screen's own edit launch.
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, edited);
		// await keeps checking until the last loaded URL is the setUploadedImage call.
		await(() -> loaded(activity).startsWith("javascript:window.__AppHandler.setUploadedImage("));
		String js = loaded(activity);
		// The name is the text after the last '/' up to the first `"}`. For example, …/x/a1.jpg"})
		// gives a1.jpg.
		return js.substring(js.lastIndexOf('/') + 1, js.indexOf("\"}"));
	}

	@Test
	public void albumPhotoIsPermittedPickedEditedCompressedAndUploaded() throws Exception {
		// The member key is checked later as the recorded uploader.
		PrefsManager.getInstance(app).setMemberKey("M5");
		WebActivity activity = open(MAIN_URL);
		String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
		nativeBridge(activity).requestAlbumPhoto();
		// Asking for an album photo first requests READ_EXTERNAL_STORAGE.
		assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Request code 2 is the code the test expects the activity to use for this permission. A
		// denial ends in the fail_to_grant_permission toast.
		activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.fail_to_grant_permission), ShadowToast.getTextOfLatestToast());

		// The permission is granted in the shadow application as well as in the callback, so the
		// activity's own permission check agrees with the grant it receives.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
		activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// The Gallery provider is registered under the authority "media" with its path set to a
		// real 1000 by 600 JPEG. The picked content URI resolves to that path, which the edit
		// intent then carries.
		Gallery.path = photo(1000, 600);
		Robolectric.buildContentProvider(Gallery.class).create("media");
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/12")));
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Gallery.path, edit.intent.getStringExtra("INTENT_PHOTO_PATH"));

		// The editor is opened with the web screen's own edit intent, confirmed unchanged, and its
		// result handed back.
		String name = uploaded(activity, edit, confirm(editor(edit.intent)));
		Bitmap stored = BitmapFactory.decodeByteArray(uploads.getUpload(name), 0, uploads.getUpload(name).length);
		// The 1000 by 600 photo is stored at 680 by 408, the same 0.68 scale on both sides,
		// keeping 5:3.
		assertEquals(680, stored.getWidth());
		assertEquals(408, stored.getHeight());
		assertEquals("M5", uploads.getUploader(name));
		// No .jpg files may be left in the cache directory after the upload.
		assertEquals(0, app.getCacheDir().listFiles((dir, file) -> file.endsWith(".jpg")).length);

		// An item from a provider that gives no file path (here a shared file) can't be uploaded.
		nativeBridge(activity).requestAlbumPhoto();
		pick = shadowOf(activity).getNextStartedActivityForResult();
		dropFileProviderRoots();
		// The URI comes from the app's own FileProvider authority for a cache file. No file path
		// can be found for it, so the fail_to_upload_file toast comes up.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
				FileProvider.getUriForFile(app, "kr.co.nortenor.se.parent.fileprovider", new File(app.getCacheDir(), "shared.jpg"))));
		assertEquals(activity.getString(R.string.fail_to_upload_file), ShadowToast.getTextOfLatestToast());
	}

	/** FileProvider's root cache is dropped, as each test is a fresh install. */
	private static void dropFileProviderRoots() throws Exception {
		// Reflection reads FileProvider's private static sCache map; null is passed as the
		// receiver because the field is static. The map is cleared in place.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** A camera app on the device. */
	private void installCamera() throws Exception {
		// The FileProvider roots are dropped here too, so the camera output URI is built afresh
		// for this test's application.
		dropFileProviderRoots();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Registering a resolve info for ACTION_IMAGE_CAPTURE makes a camera activity show up in
		// queries. The package and class names are only labels.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	@Test
	public void cameraPhotoGoesThroughFileProviderAndIsUploaded() throws Exception {
		PrefsManager.getInstance(app).setMemberKey("M6");
		// CAMERA is granted up front, so requestCameraPhoto goes straight to the capture intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		installCamera();
		ActivityController<WebActivity> screen = WebActivityTest.controller(MAIN_URL);
		WebActivity activity = screen.get();

		nativeBridge(activity).requestCameraPhoto();
		ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
		// The capture target is a content URI under the app's FileProvider authority. The test
		// writes an 800 by 800 JPEG through it, as a camera app would.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("kr.co.nortenor.se.parent.fileprovider", output.getAuthority());
		writeJpeg(app.getContentResolver().openOutputStream(output), 800, 800);
		// The screen is made again (as on a rotation) while the camera app is in front.
		activity = screen.recreate().get();
		// The result comes back with null data, so the recreated screen must still find the photo
		// it asked the camera to write.
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);

		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		// The edit result just returns the editor's input path, skipping the editor.
		String name = uploaded(activity, edit, new Intent().putExtra("INTENT_RESULT_PHOTO_PATH",
				edit.intent.getStringExtra("INTENT_PHOTO_PATH")));
		// The 800 by 800 shot comes back 680 high, matching the 680 seen for the album photo's
		// longer side.
		assertEquals(680, BitmapFactory.decodeByteArray(uploads.getUpload(name), 0, uploads.getUpload(name).length).getHeight());

		nativeBridge(activity).requestCameraPhoto();
		// Cancelling the camera when a camera app exists gives the upload_file_cancelled toast.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.upload_file_cancelled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noCameraOrRefusedUploadToasts() throws Exception {
		// CAMERA is granted but no camera activity is registered yet. Cancelling the capture then
		// gives fail_to_open_camera instead of upload_file_cancelled.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		WebActivity activity = open(MAIN_URL);
		nativeBridge(activity).requestCameraPhoto();
		ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.fail_to_open_camera), ShadowToast.getTextOfLatestToast());

		// Not logged in: the upload is refused and the page gets nothing.
		installCamera();
		nativeBridge(activity).requestCameraPhoto();
		shot = shadowOf(activity).getNextStartedActivityForResult();
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(app.getContentResolver().openOutputStream(output), 100, 100);
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK,
				new Intent().putExtra("INTENT_RESULT_PHOTO_PATH", edit.intent.getStringExtra("INTENT_PHOTO_PATH")));
		String failed = activity.getString(R.string.fail_to_upload_file);
		// await keeps checking until the failure toast appears, instead of checking just once.
		await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// The last loaded URL is still MAIN_URL, so no setUploadedImage call reached the page.
		assertEquals(MAIN_URL, loaded(activity));
	}
}
