/*
 * Robolectric tests cover push handling and push-token refresh. deliver starts
 * FcmListenerServiceEx with an intent carrying ticker, message and an optional "meta" URL, then
 * returns the newest notification posted. inFront sets the app process's importance so the service
 * sees the app as foreground or cached, and tapTarget reads the intent saved in the notification's
 * content PendingIntent. The tests combine login state from PrefsManager with foreground state and
 * check which screen a tap opens and with which URL extra.
 */
package kr.co.nortenor.se.parent;

import static kr.co.nortenor.se.parent.AppTestSupport.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Collections;
import java.util.List;

import kr.co.nortenor.se.parent.fcm.FcmListenerServiceEx;
import kr.co.nortenor.se.parent.fcm.InstanceIDListenerServiceEx;
import kr.co.nortenor.se.parent.prefs.PrefsManager;
import kr.co.nortenor.se.parent.ui.activity.IntroActivity;
import kr.co.nortenor.se.parent.ui.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * This URL goes into the "meta" extra. It is expected back as webview_url or
	 * webview_after_login_url on the tap intent.
	 */
	private static final String URL = "http://service.example:8615/mobile/parent/board/notice/view.asp?id=9";

	private final Context app = RuntimeEnvironment.getApplication();

	private void inFront(boolean front) {
		// The shadow ActivityManager's process list is replaced by one entry named after this
		// package. Its importance is FOREGROUND when front is true and CACHED otherwise.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app.getPackageName();
		process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	/** Delivers a push as the system does: an intent started at the messaging service. */
	private Notification deliver(String url) {
		Intent push = new Intent(app, FcmListenerServiceEx.class).putExtra("ticker", "ticker").putExtra("message", "New notice");
		if (url != null) {
			push.putExtra("meta", url);
		}
		// startCommand passes flags 0 and start id 1, delivering the push intent given to
		// buildService.
		Robolectric.buildService(FcmListenerServiceEx.class, push).create().startCommand(0, 1);
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The newest notification is the last in the list. An empty list throws here, failing the
		// test.
		return shown.get(shown.size() - 1);
	}

	private Intent tapTarget(Notification notification) {
		// A notification without a contentIntent would throw here, so pushWithoutUrlHasNoTapAction
		// checks contentIntent directly instead.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void pushInFrontWhileLoggedInOpensWebScreenOnItsUrl() {
		// Logged in and in front: the tap goes straight to WebActivity with the URL as
		// webview_url. The notification uses the "message" channel, which must exist.
		PrefsManager.getInstance(app).setMemberKey("M1");
		inFront(true);
		Notification notification = deliver(URL);

		assertEquals(app.getString(R.string.app_title), shadowOf(notification).getContentTitle());
		assertEquals("New notice", shadowOf(notification).getBigText());
		assertEquals("message", notification.getChannelId());
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("message"));
		Intent target = tapTarget(notification);
		assertEquals(WebActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(URL, target.getStringExtra("webview_url"));
	}

	@Test
	public void pushInBackgroundOrLoggedOutGoesThroughStartScreen() {
		PrefsManager.getInstance(app).setMemberKey("M1");
		inFront(false);
		// In the background the tap goes through IntroActivity. The URL is carried as
		// webview_after_login_url and the intent has FLAG_ACTIVITY_NEW_TASK.
		Intent target = tapTarget(deliver(URL));
		assertEquals(IntroActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(URL, target.getStringExtra("webview_after_login_url"));
		assertTrue((target.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Logged out, even in front, the tap also goes to IntroActivity.
		PrefsManager.getInstance(app).clearLoginInfo();
		inFront(true);
		assertEquals(IntroActivity.class.getName(), tapTarget(deliver(URL)).getComponent().getClassName());
	}

	@Test
	public void pushWithoutUrlHasNoTapAction() {
		// A push without "meta" gets no tap action at all.
		assertNull(deliver(null).contentIntent);
	}

	@Test
	public void tokenRefreshStoresTokenAndWakesWaitingStartScreen() throws Exception {
		// With no stored push token, the start screen shows no alert after its posted work runs.
		AppTestSupport.dropPushToken();
		Robolectric.buildActivity(IntroActivity.class).setup();
		ShadowLooper.idleMainLooper();
		assertNull(latestAlert());

		// The token refresh service stores FirebaseInstanceId's token in prefs. The waiting start
		// screen then shows an alert containing a checkbox view.
		Robolectric.buildService(InstanceIDListenerServiceEx.class).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(FirebaseInstanceId.getInstance().getToken(), PrefsManager.getInstance(app).getGcmToken());
		assertNotNull(latestAlert().findViewById(R.id.checkbox));
	}
}
