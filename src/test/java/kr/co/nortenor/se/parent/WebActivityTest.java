/*
 * Robolectric tests drive the web screen: its header, JavaScript bridges, login and logout
 * handling, promotion banner, back key and link routing. The helpers open WebActivity with a
 * webview_url extra and read the last loaded URL from the shadow WebView. They also fetch the
 * registered JavaScript interfaces "toapp" and "SnwNativeBridge" and call them as the page would.
 * Bridge calls post their work, so tests idle the main looper before asserting. The shared backend
 * records registered devices and banner requests, and the PostingWebView shadow records posted
 * URLs and bodies. PhotoTest reuses controller, open, webView, loaded and MAIN_URL.
 */
package kr.co.nortenor.se.parent;

import static kr.co.nortenor.se.parent.AppTestSupport.await;
import static kr.co.nortenor.se.parent.AppTestSupport.backend;
import static kr.co.nortenor.se.parent.AppTestSupport.clickAlert;
import static kr.co.nortenor.se.parent.AppTestSupport.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import host.Frames;
import host.PostingWebView;
import host.StartApp;

import java.net.URLEncoder;
import java.util.Map;

import kr.co.nortenor.se.parent.prefs.PrefsManager;
import kr.co.nortenor.se.parent.ui.activity.IntroActivity;
import kr.co.nortenor.se.parent.ui.activity.PromotionDialog;
import kr.co.nortenor.se.parent.ui.activity.WebActivity;
import kr.co.nortenor.se.parent.ui.component.LoadingDialog;
import kr.co.nortenor.se.parent.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class WebActivityTest {
	/**
	 * The assertions compare against these addresses, so they must equal the login and main pages
	 * the activity itself loads.
	 */
	static final String LOGIN_URL = "https://service.example/mobile/parent/memreg/login/login.asp";
	static final String MAIN_URL = "http://service.example:8615/mobile/parent/main/default.asp";
	static final String NOTICE_URL = "http://service.example:8615/mobile/parent/board/notice/notice.asp";

	private PrefsManager prefs;

	@Before
	public void setUp() {
		prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication());
		// Banner id 0 with an empty link is set before each test, so no promotion shows unless a
		// test sets its own banner.
		backend.setBanner(0, "");
		StartApp.giveDeviceId(RuntimeEnvironment.getApplication());
	}

	static ActivityController<WebActivity> controller(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("webview_url", url);
		// setup() takes the activity through create, start and resume. The controller is returned
		// so tests can send new intents or recreate the screen.
		return Robolectric.buildActivity(WebActivity.class, intent).setup();
	}

	static WebActivity open(String url) {
		return controller(url).get();
	}

	static WebView webView(WebActivity activity) {
		return activity.findViewById(R.id.webView);
	}

	static String loaded(WebActivity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	static WebActivity.AppBridge page(WebActivity activity) {
		WebActivity.AppBridge bridge = (WebActivity.AppBridge) shadowOf(webView(activity)).getJavascriptInterface("toapp");
		// The looper is idled after fetching the bridge, so work posted by earlier steps runs
		// before the next bridge call. Work posted by that call itself needs another idle, which
		// the tests do.
		ShadowLooper.idleMainLooper();
		return bridge;
	}

	private static WebActivity.NativeBridge nativeBridge(WebActivity activity) {
		return (WebActivity.NativeBridge) shadowOf(webView(activity)).getJavascriptInterface("SnwNativeBridge");
	}

	private static String encode(String url) throws Exception {
		return URLEncoder.encode(url, "UTF-8");
	}

	private static int iconOf(ImageView view) {
		// The drawable's source resource id lets tests compare header and checkbox icons with
		// R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void headerFollowsPageAndItsButtonsAct() {
		WebActivity activity = open(MAIN_URL);
		WebView webView = webView(activity);
		ImageView left = activity.findViewById(R.id.imgMenuOrBack);
		ImageView right = activity.findViewById(R.id.imgRestore);
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// Page info is pipe-separated: title, left button, right button. "<b>Notice</b>" is shown
		// as plain "Notice".
		page(activity).setPageInfo("<b>Notice</b>|menu|reload");
		ShadowLooper.idleMainLooper();
		assertEquals("Notice", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(R.drawable.icon_list, iconOf(left));
		assertEquals(R.drawable.icon_restore, iconOf(right));
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
		left.performClick();
		Frames.slide(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		right.performClick();
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// Starting a new page hides both header buttons and locks the drawer closed until the page
		// sends its info again.
		client.onPageStarted(webView, NOTICE_URL, null);
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

		// With only two fields and "back", the left button calls goBack and the right button stays
		// hidden.
		page(activity).setPageInfo("Detail|back");
		ShadowLooper.idleMainLooper();
		shadowOf(webView).setCanGoBack(true);
		left.performClick();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals(View.GONE, right.getVisibility());

		// After a load error the left button becomes home. It loads LOGIN_URL while logged out and
		// MAIN_URL once a member key is stored.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", NOTICE_URL);
		assertEquals(R.drawable.icon_home, iconOf(left));
		left.performClick();
		assertEquals(LOGIN_URL, loaded(activity));
		prefs.setMemberKey("M1");
		left.performClick();
		assertEquals(MAIN_URL, loaded(activity));
	}

	@Test
	public void missingUrlToastsAndCloses() {
		// With no webview_url extra, the screen shows the invalid_access toast and finishes.
		WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		assertEquals(activity.getString(R.string.invalid_access), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void jsAlertAndConfirmAnswerThePage() {
		WebActivity activity = open(MAIN_URL);
		WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
		boolean[] confirmed = new boolean[1];

		// The JsResult receiver copies the result into confirmed[0], so pressing the alert's
		// positive button must confirm it.
		chrome.onJsAlert(webView(activity), MAIN_URL, "saved", new JsResult(r -> confirmed[0] = r.getResult()));
		assertEquals("saved", ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertTrue(confirmed[0]);

		// This receiver fails the test if it is ever called. The negative button's effect is read
		// from the shadow's cancelled flag.
		JsResult confirm = new JsResult(r -> fail());
		chrome.onJsConfirm(webView(activity), MAIN_URL, "delete?", confirm);
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm).wasCancelled());
	}

	@Test
	public void loginSuccessStoresMemberRegistersDeviceAndOpensNextPage() throws Exception {
		prefs.setGcmToken("token-1");
		int before = backend.getDevices().size();
		WebActivity activity = open(LOGIN_URL);
		// The last argument is the URL-encoded next page. It is decoded back to NOTICE_URL and
		// loaded.
		page(activity).toLoginSuccess("kim", "Kim Parent", "M1", "CODE1", encode(NOTICE_URL));
		ShadowLooper.idleMainLooper();

		assertEquals(NOTICE_URL, loaded(activity));
		assertEquals("M1", prefs.getMemberKey());
		assertEquals("CODE1", prefs.getAutoLoginCode());
		assertEquals("Kim Parent", ((TextView) activity.findViewById(R.id.txtMemberName)).getText().toString());
		// Device registration finishes after the looper is idled, so the test waits for a new
		// device entry. The entry at index before is the new one.
		await(() -> backend.getDevices().size() > before);
		Map<String, String> device = backend.getDevices().get(before);
		assertEquals("M1", device.get("memberId"));
		assertEquals("android", device.get("os"));
		assertEquals("token-1", device.get("pushId"));
		assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), device.get("deviceId"));
	}

	@Test
	public void loginSuccessPrefersAfterLoginUrlElseMain() {
		String pushUrl = "http://service.example:8615/mobile/parent/schedule/default.asp?id=3";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
				.putExtra("webview_url", LOGIN_URL).putExtra("webview_after_login_url", pushUrl);
		WebActivity fromPush = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		// The webview_after_login_url from the intent wins over the page's own next URL.
		page(fromPush).toLoginSuccess("kim", "Kim", "M1", "C", "%2Fignored");
		ShadowLooper.idleMainLooper();
		assertEquals(pushUrl, loaded(fromPush));

		WebActivity plain = open(LOGIN_URL);
		// "%zz" is not valid percent-encoding; with it the screen falls back to MAIN_URL.
		page(plain).toLoginSuccess("kim", "Kim", "M1", "C", "%zz");
		ShadowLooper.idleMainLooper();
		assertEquals(MAIN_URL, loaded(plain));
	}

	@Test
	public void loginFailAndLogoutClearSessionAndOpenPage() throws Exception {
		WebActivity activity = open(MAIN_URL);
		prefs.setMemberKey("M1");
		prefs.setMemberName("Kim");
		prefs.setAutoLoginCode("C");
		// A failed login clears the member key and auto-login code and clears the WebView history,
		// then loads the decoded URL.
		page(activity).toLoginFail("kim", encode(LOGIN_URL + "?error=1"));
		ShadowLooper.idleMainLooper();
		assertNull(prefs.getMemberKey());
		assertNull(prefs.getAutoLoginCode());
		assertTrue(shadowOf(webView(activity)).wasClearHistoryCalled());
		assertEquals(LOGIN_URL + "?error=1", loaded(activity));

		prefs.setMemberKey("M1");
		// With an undecodable URL, logout falls back to LOGIN_URL.
		page(activity).toLogoutSuccess("%zz");
		ShadowLooper.idleMainLooper();
		assertNull(prefs.getMemberKey());
		assertEquals(LOGIN_URL, loaded(activity));
	}

	private PromotionDialog awaitBanner(WebActivity activity) {
		// The banner request count and latest dialog are taken before the login. This way only a
		// new PromotionDialog counts, and null means none was shown.
		int banners = backend.getBannerRequests();
		Dialog before = ShadowDialog.getLatestDialog();
		// "%zz" makes the login go to MAIN_URL.
		page(activity).toLoginSuccess("kim", "Kim", "M1", "C", "%zz");
		await(() -> backend.getBannerRequests() > banners);
		// settle(300) gives the banner time to show after the backend answers.
		AppTestSupport.settle(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != before && dialog instanceof PromotionDialog ? (PromotionDialog) dialog : null;
	}

	@Test
	public void promotionBannerShowsAfterLoginUntilTickedToday() {
		String link = "http://service.example:8615/mobile/parent/promotion/banner.asp";
		backend.setBanner(2, link);
		WebActivity activity = open(LOGIN_URL);
		PromotionDialog banner = awaitBanner(activity);
		WebView bannerPage = banner.findViewById(R.id.dialogWebView);
		assertEquals(link, shadowOf(bannerPage).getLastLoadedUrl());
		// The banner WebView loads the banner link and never allows mixed content.
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, bannerPage.getSettings().getMixedContentMode());

		PromotionDialog.ExternalBrowserBridge bannerBridge = (PromotionDialog.ExternalBrowserBridge) shadowOf(bannerPage).getJavascriptInterface("toapp");
		bannerBridge.goExBrowser("http://ad.example/");
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ad.example/", browser.getDataString());
		// A file URL passed to goExBrowser starts no activity.
		bannerBridge.goExBrowser("file:///data/data/kr.co.nortenor.se.parent/shared_prefs/app.xml");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// With checkActivities on, starting an activity that nothing resolves throws. The test
		// passes only if goExBrowser handles that.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		bannerBridge.goExBrowser("http://ad.example/");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		ImageView check = banner.findViewById(R.id.imgCheckBox);
		// The first click ticks the box and the second unticks it. The third click ticks it again
		// before close.
		banner.findViewById(R.id.lnaCheckBox).performClick();
		assertEquals(R.drawable.check_check, iconOf(check));
		banner.findViewById(R.id.lnaCheckBox).performClick();
		assertEquals(R.drawable.check_box, iconOf(check));
		banner.findViewById(R.id.lnaCheckBox).performClick();
		banner.findViewById(R.id.imgClose).performClick();
		assertFalse(banner.isShowing());
		assertTrue(prefs.getCheckPromotion());
		// Closing while ticked stores the tick and today's date from AppUtils.
		assertEquals(AppUtils.getInstance(activity).getCurrentDate(), prefs.getShowPromotionDate());

		// The banner does not show again on the same day. An earlier stored date brings it back.
		assertNull(awaitBanner(open(LOGIN_URL)));
		prefs.setShowPromotionDate("20000101");
		assertTrue(awaitBanner(open(LOGIN_URL)) != null);
	}

	@Test
	public void promotionBannerBackStoresUntickedAndOtherIdsShowNothing() {
		backend.setBanner(1, "http://service.example:8615/banner.asp");
		PromotionDialog banner = awaitBanner(open(LOGIN_URL));
		// Back closes the banner and stores it as unticked, so the next login shows it again.
		banner.onBackPressed();
		assertFalse(banner.isShowing());
		assertFalse(prefs.getCheckPromotion());
		assertTrue(awaitBanner(open(LOGIN_URL)) != null);

		// Among the ids these tests use, 1 and 2 show a banner and 0 and 3 do not.
		backend.setBanner(3, "http://service.example:8615/banner.asp");
		assertNull(awaitBanner(open(LOGIN_URL)));
	}

	@Test
	public void nativeBridgeDialogsLoadingAndLoginInfo() {
		WebActivity activity = open(MAIN_URL);
		WebActivity.NativeBridge bridge = nativeBridge(activity);

		// The arguments are title, message, then a label and a javascript URL for each of the
		// positive and negative buttons. The chosen button's URL is loaded into the page.
		bridge.snwNativeConfirm("Title", "Really?", "Yes", "javascript:yes()", "No", "javascript:no()");
		ShadowLooper.idleMainLooper();
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("javascript:no()", loaded(activity));
		bridge.snwNativeConfirm("Title", "Really?", "Yes", "javascript:yes()", "No", "javascript:no()");
		ShadowLooper.idleMainLooper();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:yes()", loaded(activity));

		bridge.snwNativeAlert("Title", "Done", "OK", "javascript:ok()");
		ShadowLooper.idleMainLooper();
		// The alert form shows only the positive button.
		assertEquals(View.GONE, latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:ok()", loaded(activity));

		bridge.snwStartLoading();
		ShadowLooper.idleMainLooper();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog && loading.isShowing());
		bridge.snwStopLoading();
		ShadowLooper.idleMainLooper();
		assertFalse(loading.isShowing());

		prefs.setGcmToken("token-9");
		// The push id is the stored GCM token, and the device id is Settings.Secure ANDROID_ID.
		assertEquals("token-9", bridge.snwGetPushId());
		assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), bridge.snwGetDeviceId());

		// Updating login info starts IntroActivity and finishes this screen.
		bridge.updateLoginInfo("kim", 1, "pw", true);
		ShadowLooper.idleMainLooper();
		assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nativeBridgeCloseAndGoToMain() {
		WebActivity closing = open(MAIN_URL);
		nativeBridge(closing).snwClose();
		ShadowLooper.idleMainLooper();
		assertTrue(closing.isFinishing());

		WebActivity activity = open(MAIN_URL);
		nativeBridge(activity).snwGoToMain();
		ShadowLooper.idleMainLooper();
		Intent intro = shadowOf(activity).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		// snwGoToMain starts IntroActivity with FLAG_ACTIVITY_CLEAR_TASK and finishes this screen.
		assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyFollowsModeDrawerSectionThenAsksTwice() {
		WebActivity back = open(MAIN_URL);
		// In back mode, the back key goes back in the WebView while it can. Otherwise it finishes
		// the screen.
		page(back).setPageInfo("Detail|back");
		ShadowLooper.idleMainLooper();
		shadowOf(webView(back)).setCanGoBack(true);
		back.onBackPressed();
		assertEquals(1, shadowOf(webView(back)).getGoBackInvocations());
		shadowOf(webView(back)).setCanGoBack(false);
		back.onBackPressed();
		assertTrue(back.isFinishing());

		WebActivity menu = open(MAIN_URL);
		DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
		menu.openDrawer();
		Frames.slide(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// With the drawer open, the back key closes the drawer first.
		menu.onBackPressed();
		Frames.slide(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));

		WebActivity section = open("http://service.example:8615/mobile/parent/attendance/default.asp");
		// On a section page other than main, back loads MAIN_URL. On main, the first back shows
		// the warn_quit_app toast and the second finishes.
		section.onBackPressed();
		assertEquals(MAIN_URL, loaded(section));
		section.onBackPressed();
		assertEquals(section.getString(R.string.warn_quit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(section.isFinishing());
		section.onBackPressed();
		assertTrue(section.isFinishing());
	}

	@Test
	public void linksGoToStoreAppsOrStayInView() {
		WebActivity activity = open(MAIN_URL);
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// Store links and the payment app scheme are handed to an outside activity, and the method
		// returns true.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://market.android.com/details?id=com.pay"));
		assertEquals("https://market.android.com/details?id=com.pay", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "smshinhanansimclick://pay?x=1"));
		assertEquals("smshinhanansimclick://pay?x=1", shadowOf(activity).getNextStartedActivity().getDataString());

		// A page on the service host is loaded inside the view and starts nothing.
		assertTrue(client.shouldOverrideUrlLoading(webView, NOTICE_URL));
		assertEquals(NOTICE_URL, loaded(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A page on another host opens outside, and the view stays on its last URL.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example/story"));
		assertEquals("https://news.example/story", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(NOTICE_URL, loaded(activity));

		page(activity).goExBrowser("file:///data/data/kr.co.nortenor.se.parent/shared_prefs/app.xml");
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		page(activity).goExBrowser("http://ad.example/");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// The intent URL names a package that no activity resolves. After the alert's positive
		// button, the store details page for that package opens and the screen finishes.
		assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.example.scan", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());

		ResolveInfo reader = new ResolveInfo();
		reader.activityInfo = new ActivityInfo();
		reader.activityInfo.packageName = "com.example.reader";
		reader.activityInfo.name = "Main";
		// A launcher activity is registered for com.example.reader, so the intent URL below opens
		// directly instead of going to the store.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.reader"), reader);
		assertTrue(client.shouldOverrideUrlLoading(webView,
				"intent://read/#Intent;scheme=reader;package=com.example.reader;component=com.example.reader/.Hidden;SEL;component=com.example.reader/.Inner;end"));
		Intent read = shadowOf(activity).getNextStartedActivity();
		assertEquals("reader://read/", read.getDataString());
		assertNull(read.getComponent());
		assertNull(read.getSelector());
		assertTrue(read.hasCategory(Intent.CATEGORY_BROWSABLE));

		WebActivity isp = open(MAIN_URL);
		// This payment scheme has no app behind it. The alert's positive button loads a download
		// page inside the view.
		assertTrue(shadowOf(webView(isp)).getWebViewClient().shouldOverrideUrlLoading(webView(isp), "ispmobile://pay"));
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp", loaded(isp));
	}

	@Test
	public void newIntentLoadsItsUrlWithAutoLogin() {
		ActivityController<WebActivity> controller = controller(MAIN_URL);
		// A new intent on the running screen loads its webview_url.
		controller.newIntent(new Intent().putExtra("webview_url", NOTICE_URL));
		assertEquals(NOTICE_URL, loaded(controller.get()));

		prefs.setAutoLoginCode("CODE");
		// With is_auto_login and a stored auto-login code, LOGIN_URL is posted with the body
		// loginCode=CODE. The PostingWebView shadow records the URL and body.
		controller.newIntent(new Intent().putExtra("webview_url", LOGIN_URL).putExtra("is_auto_login", true));
		PostingWebView page = Shadow.extract(webView(controller.get()));
		assertEquals(LOGIN_URL, page.postedUrl);
		assertEquals("loginCode=CODE", new String(page.postedData));
	}
}
