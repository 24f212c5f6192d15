/*
 * Robolectric tests for the launch screen, IntroActivity, against the shared test backend. Before
 * each test the version answer is reset and the token listener service runs once. Each test then
 * starts the activity and follows its dialogs: the LTE guide notice, whose checkbox skips it on
 * later launches once ticked, then the version check with a required or optional update. A failed
 * or empty answer brings up the unavailable-service alert. The flow ends by handing off to
 * WebActivity at the login page, with auto-login when a code is stored.
 */
package kr.co.nortenor.se.parent;

import static kr.co.nortenor.se.parent.AppTestSupport.await;
import static kr.co.nortenor.se.parent.AppTestSupport.backend;
import static kr.co.nortenor.se.parent.AppTestSupport.clickAlert;
import static kr.co.nortenor.se.parent.AppTestSupport.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import host.PostingWebView;

import kr.co.nortenor.se.parent.fcm.InstanceIDListenerServiceEx;
import kr.co.nortenor.se.parent.prefs.PrefsManager;
import kr.co.nortenor.se.parent.ui.activity.IntroActivity;
import kr.co.nortenor.se.parent.ui.activity.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class IntroActivityTest {
	private static final String LOGIN_URL = "https://service.example/mobile/parent/memreg/login/login.asp";

	private PrefsManager prefs;

	@Before
	public void setUp() {
		prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication());
		// As the tests show, setVersion(0, 1) goes on with no update dialog, (0, 2) offers an
		// optional update and (1, 3) requires one. The second number is what gets stored as the
		// market version code.
		backend.setVersion(1, 1);
		Robolectric.buildService(InstanceIDListenerServiceEx.class).create().startCommand(0, 1);
	}

	private IntroActivity start(Intent intent) {
		return Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
	}

	private IntroActivity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class));
	}

	private String message() {
		return ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Peeking lets the wait see the intent without taking it. getNextStartedActivity then removes
	 * it, so later checks start empty.
	 */
	private Intent awaitStarted(IntroActivity activity) {
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void noticeOkGoesOnAndOnceTickedIsSkipped() {
		backend.setVersion(0, 1);
		IntroActivity activity = start();

		// By the time the screen is up, the push token issued to the app has been saved to
		// preferences.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getGcmToken());
		CheckBox checkBox = latestAlert().findViewById(R.id.checkbox);
		checkBox.performClick();
		clickAlert(DialogInterface.BUTTON_POSITIVE);

		Intent web = awaitStarted(activity);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(LOGIN_URL, web.getStringExtra("webview_url"));
		// The default here is true, so the assertion holds only if the flag was put as false.
		assertFalse(web.getBooleanExtra("is_auto_login", true));
		assertTrue(activity.isFinishing());
		// The store version from the answer is saved even when no update is offered.
		assertEquals(1, prefs.getMarketAppVerCode());
		assertTrue(backend.cameOverTls("/mobile/parent/interface/getVersion.asp"));

		IntroActivity again = start();
		// With the box ticked, the second launch shows no notice and goes straight on.
		assertNull(latestAlert());
		assertNotNull(awaitStarted(again));
	}

	@Test
	public void noticeUntickedShowsAgainAndCancelCloses() {
		backend.setVersion(0, 1);
		IntroActivity first = start();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(awaitStarted(first));
		// Confirming without ticking still goes on, but the flag stays false, so the notice comes
		// back.
		assertFalse(prefs.getCheckLteGuide());

		IntroActivity activity = start();
		assertNotNull(latestAlert().findViewById(R.id.checkbox));
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		// Cancelling the notice finishes the screen without starting anything.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void forcedUpdateOpensStoreOrCloses() {
		// Marking the guide as seen skips the notice, so the first dialog is the update one.
		prefs.setCheckLteGuide(true);
		backend.setVersion(1, 3);
		IntroActivity later = start();
		await(() -> latestAlert() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.min_guide_update), message());
		// The store code is saved before the dialog is answered.
		assertEquals(3, prefs.getMarketAppVerCode());
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(later.isFinishing());
		assertNull(shadowOf(later).getNextStartedActivity());

		IntroActivity update = start();
		await(() -> latestAlert() != null);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(update).getNextStartedActivity();
		assertEquals("market://details?id=kr.co.nortenor.se.parent", store.getDataString());
		assertTrue(update.isFinishing());
	}

	@Test
	public void optionalUpdateLaterGoesOn() {
		prefs.setCheckLteGuide(true);
		backend.setVersion(0, 2);
		IntroActivity activity = start();
		await(() -> latestAlert() != null);
		// Declining an optional update still leads on to the web screen.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.guide_update), message());
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(WebActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
	}

	@Test
	public void failedOrEmptyVersionAnswerCloses() throws Exception {
		prefs.setCheckLteGuide(true);
		String unavailable = RuntimeEnvironment.getApplication().getString(R.string.service_not_available);
		// The wait runs inside the block, so the version request fails against the closed proxy
		// port.
		AppTestSupport.withBackendDown(() -> {
			IntroActivity activity = start();
			await(() -> latestAlert() != null);
			assertEquals(unavailable, message());
			clickAlert(DialogInterface.BUTTON_POSITIVE);
			assertTrue(activity.isFinishing());
		});

		// An answer with no version values is handled like a failed request.
		backend.setVersion(null, null);
		IntroActivity activity = start();
		await(() -> latestAlert() != null);
		assertEquals(unavailable, message());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void autoLoginPostsCodeAndHandsOnAfterLoginUrl() {
		prefs.setCheckLteGuide(true);
		// The code holds a space and an ampersand to show form encoding: the space becomes + and &
		// becomes %26, giving loginCode=A+B%26C.
		prefs.setAutoLoginCode("A B&C");
		backend.setVersion(0, 1);
		String pushUrl = "http://service.example:8615/mobile/parent/board/notice/view.asp?id=7";
		IntroActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class)
				.putExtra("webview_after_login_url", pushUrl));

		Intent web = awaitStarted(activity);
		assertTrue(web.getBooleanExtra("is_auto_login", false));
		// The URL given to the intro is passed on unchanged for use after login.
		assertEquals(pushUrl, web.getStringExtra("webview_after_login_url"));

		// Starting the web screen with the passed-on intent makes it post the code to the login
		// page, which the PostingWebView shadow captures.
		WebActivity webActivity = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		PostingWebView page = (PostingWebView) org.robolectric.shadow.api.Shadow
				.extract(webActivity.findViewById(R.id.webView));
		assertEquals(LOGIN_URL, page.postedUrl);
		assertEquals("loginCode=A+B%26C", new String(page.postedData));
	}
}
