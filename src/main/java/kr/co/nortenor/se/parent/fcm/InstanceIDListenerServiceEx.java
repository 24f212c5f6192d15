/*
 * Stores each refreshed Firebase token in preferences and then broadcasts the fcmtoken action.
 */
package kr.co.nortenor.se.parent.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import kr.co.nortenor.se.parent.prefs.PrefsManager;

/**
 * 폰별로 고유하게 부여되는 Instance ID의 갱신을 처리한다.
 */
public class InstanceIDListenerServiceEx extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		String token = FirebaseInstanceId.getInstance().getToken();

		PrefsManager.getInstance(this).setGcmToken(token);

		// The action must match the filter IntroActivity registers, whose receiver then resumes
		// startup by showing the LTE guide dialog.
		Intent broadcastIntent = new Intent("kr.co.nortenor.se.parent.fcmtoken");

		sendBroadcast(broadcastIntent);	//broadcast 발생

	}
}
