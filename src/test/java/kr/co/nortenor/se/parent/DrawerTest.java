/*
 * Robolectric tests for the side drawer of WebActivity, run with the PostingWebView shadow against
 * the shared test backend. Each test seeds a member key and name, opens the web screen on the main
 * page and drives the drawer through its buttons. The tests cover the member and version display,
 * menu items that load pages or open links, the update icon, the logout confirmation and page, and
 * the push switch, whose state is sent to the backend and read back. The drawer state is asserted
 * only after slide has run following a click.
 */
package kr.co.nortenor.se.parent;

import static host.Frames.slide;
import static kr.co.nortenor.se.parent.AppTestSupport.await;
import static kr.co.nortenor.se.parent.AppTestSupport.backend;
import static kr.co.nortenor.se.parent.AppTestSupport.clickAlert;
import static kr.co.nortenor.se.parent.AppTestSupport.latestAlert;
import static kr.co.nortenor.se.parent.WebActivityTest.LOGIN_URL;
import static kr.co.nortenor.se.parent.WebActivityTest.MAIN_URL;
import static kr.co.nortenor.se.parent.WebActivityTest.loaded;
import static kr.co.nortenor.se.parent.WebActivityTest.open;
import static kr.co.nortenor.se.parent.WebActivityTest.page;
import static kr.co.nortenor.se.parent.WebActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import backend.BackendServer;

import host.PostingWebView;

import kr.co.nortenor.se.parent.prefs.PrefsManager;
import kr.co.nortenor.se.parent.ui.activity.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class DrawerTest {
	/**
	 * This is the shared backend under another name. It records each member's push state, which
	 * getPushState reads back.
	 */
	private final BackendServer pushStates = backend;
	private PrefsManager prefs;

	@Before
	public void setUp() {
		prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication());
		// The push tests look up the state under this key, and the logout test checks that it gets
		// removed.
		prefs.setMemberKey("M7");
		prefs.setMemberName("Kim Parent");
	}

	/** Opens the web screen on a page in menu mode and slides the drawer open with the menu button. */
	private WebActivity openDrawer() {
		WebActivity activity = open(MAIN_URL);
		// Puts the page in menu mode so the top-left button opens the drawer.
		page(activity).setPageInfo("Main|menu");
		activity.findViewById(R.id.imgMenuOrBack).performClick();
		slide(drawer(activity));
		assertTrue(drawer(activity).isDrawerOpen(GravityCompat.START));
		return activity;
	}

	private static DrawerLayout drawer(WebActivity activity) {
		return activity.findViewById(R.id.drawer_layout);
	}

	private static int background(WebActivity activity) {
		// Gives the drawable resource the push switch background was created from, for comparison
		// with btn_on and btn_off.
		return shadowOf(activity.findViewById(R.id.lnaPushOnOff).getBackground()).getCreatedFromResId();
	}

	@Test
	public void drawerShowsMemberAndVersionAndItemsOpenPages() {
		WebActivity activity = openDrawer();
		assertEquals("Kim Parent", ((TextView) activity.findViewById(R.id.txtMemberName)).getText().toString());
		// The version line is the app_ver_name label, a space and the version name, here 1.0.
		assertEquals(activity.getString(R.string.app_ver_name) + " 1.0",
				((TextView) activity.findViewById(R.id.txtVersionName)).getText().toString());

		activity.findViewById(R.id.lnaNotice).performClick();
		slide(drawer(activity));
		// Choosing a menu item closes the drawer and loads that item's page in the web view.
		assertFalse(drawer(activity).isDrawerOpen(GravityCompat.START));
		assertEquals("http://portal.example:8615/mobile/parent/board/notice/notice.asp", loaded(activity));

		activity.findViewById(R.id.imgMenuOrBack).performClick();
		slide(drawer(activity));
		activity.findViewById(R.id.lnaKakaoStoryLayout).performClick();
		// This item leaves the app by starting an ACTION_VIEW intent for its link.
		Intent story = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, story.getAction());
		assertEquals("http://portal.example/common/link/insta.asp", story.getDataString());
		activity.findViewById(R.id.lnaTransparentLayout).performClick();
		slide(drawer(activity));
		assertFalse(drawer(activity).isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void updateIconOnlyWhenStoreVersionIsNewer() {
		prefs.setMarketAppVerCode(1);
		// A stored store code of 1 keeps the icon hidden and a code of 2 shows it, so the icon
		// depends on the stored code being newer.
		assertEquals(View.GONE, open(MAIN_URL).findViewById(R.id.imgUpdate).getVisibility());

		prefs.setMarketAppVerCode(2);
		WebActivity activity = open(MAIN_URL);
		View update = activity.findViewById(R.id.imgUpdate);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		assertEquals("market://details?id=kr.co.nortenor.se.parent", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void logoutAsksThenLogoutPageClearsSessionAndOpensLogin() {
		WebActivity activity = openDrawer();
		activity.findViewById(R.id.imgLogout).performClick();
		assertEquals(activity.getString(R.string.warn_logout),
				((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
		// Cancelling leaves the login data in place.
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("M7", prefs.getMemberKey());

		activity.findViewById(R.id.imgLogout).performClick();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		String logoutUrl = loaded(activity);
		// Confirming loads the logout page and clears the member key right away.
		assertTrue(logoutUrl.endsWith("/memreg/login/logout_ex.asp"));
		assertNull(prefs.getMemberKey());

		// The key is stored again, so the next assertion shows that finishing the logout page
		// clears it by itself.
		prefs.setMemberKey("M7");
		shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), logoutUrl);
		assertNull(prefs.getMemberKey());
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(LOGIN_URL, login.getStringExtra("webview_url"));
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pushSwitchAsksSendsAndShowsServerState() {
		WebActivity activity = openDrawer();
		// Push starts on because the preference defaults to true.
		assertEquals(R.drawable.btn_on, background(activity));
		activity.findViewById(R.id.btnPushOn).performClick();
		// Pressing the side that is already active shows no dialog.
		assertNull(latestAlert());

		activity.findViewById(R.id.btnPushOff).performClick();
		assertEquals(activity.getString(R.string.set_push_off),
				((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(prefs.getEnablePush());

		activity.findViewById(R.id.btnPushOff).performClick();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		// The change completes asynchronously, so the test waits for the preference to follow. The
		// server then holds 0, the PUSH_OFF value.
		await(() -> !prefs.getEnablePush());
		assertEquals(Integer.valueOf(0), pushStates.getPushState("M7"));
		assertEquals(R.drawable.btn_off, background(activity));

		activity.findViewById(R.id.btnPushOn).performClick();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		await(() -> prefs.getEnablePush());
		// Turning push back on stores 1, the PUSH_ON value, and restores the on background.
		assertEquals(Integer.valueOf(1), pushStates.getPushState("M7"));
		assertEquals(R.drawable.btn_on, background(activity));
	}

	@Test
	public void pushChangeFailureAlertsAndKeepsState() throws Exception {
		WebActivity activity = openDrawer();
		// The click and the wait both run inside the block, so the request is made while the proxy
		// points at a closed port.
		AppTestSupport.withBackendDown(() -> {
			activity.findViewById(R.id.btnPushOff).performClick();
			clickAlert(DialogInterface.BUTTON_POSITIVE);
			await(() -> latestAlert() != null);
		});
		assertEquals(activity.getString(R.string.fail_change_setting),
				((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
		// After the failure alert, the preference and the switch background are both unchanged.
		assertTrue(prefs.getEnablePush());
		assertEquals(R.drawable.btn_on, background(activity));
	}
}
