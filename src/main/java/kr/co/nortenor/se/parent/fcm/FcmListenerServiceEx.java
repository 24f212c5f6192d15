package kr.co.nortenor.se.parent.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.co.nortenor.se.parent.R;
import kr.co.nortenor.se.parent.notification.NotificationHelper;
import kr.co.nortenor.se.parent.prefs.PrefsManager;
import kr.co.nortenor.se.parent.util.AppUtils;
import kr.co.nortenor.se.parent.ui.activity.IntroActivity;
import kr.co.nortenor.se.parent.ui.activity.WebActivity;

/**
 * FCM 메시지를 수신합니다.
 */
public class FcmListenerServiceEx extends FirebaseMessagingService {

	/**
	 * 푸시 메시지를 수신하였을 때 호출되며 상태바 푸시 알림을 발생시킵니다.
	 *
	 * @param remoteMessage 수신된 메시지
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();	//데이터 받음
		showNotification(data.get("ticker"), data.get("message"), data.get("meta"));
	}

	private void showNotification(String title, String message, String url) {

		Intent intent = null;

        /*
        * 저장된 이동 URL 이 없으면 기본(아무 동작 없이) 푸시 메시지가 된다.
        * */
		if (!TextUtils.isEmpty(url)) {

			Context context = getApplicationContext();

			//실행 중일 때
			if (AppUtils.getInstance(context).isAppInForeground() && !TextUtils.isEmpty(PrefsManager.getInstance(context).getMemberKey())) {
				intent = new Intent(this, WebActivity.class);
				intent.putExtra("webview_url", url);
			} else {
				intent = new Intent(this, IntroActivity.class);	//로그인이 필요할 수 있음 => 인트로로 이동해서 로그인 체크
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("webview_after_login_url", url);
			}

		}

		NotificationHelper notificationHelper = NotificationHelper.getInstance();

		String appTitle = getString(R.string.app_title);

		//Android O(API 26) 이상
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationHelper.showBigTextNotification(this, 0, 0, "message", appTitle, message, intent);
		} else {
			notificationHelper.showNotification(this, 0, 0, appTitle, message, intent);
		}
	}
}
