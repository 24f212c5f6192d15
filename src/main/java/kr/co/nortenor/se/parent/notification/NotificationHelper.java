/*
 * Shows status-bar notifications through the system NotificationManager. Both public methods pass
 * their text and optional tap intent to createBuilder, which sets the icon, title, text and
 * auto-cancel, and adds a PendingIntent when an intent is given. The big-text path first creates
 * its channel on Android O and later if it is missing, then adds the expanded style. The shared
 * instance holds no state.
 */
package kr.co.nortenor.se.parent.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import kr.co.nortenor.se.parent.R;

/**
 * 상태바 알림을 표시합니다. intent 가 null 이면 눌러도 아무 동작이 없는 알림이 됩니다.
 */
public class NotificationHelper {
	private static final NotificationHelper instance = new NotificationHelper();

	public static NotificationHelper getInstance() {
		return instance;
	}

	/**
	 * Android O 이상: 채널이 없으면 만든 뒤 긴 문장 스타일로 표시합니다.
	 */
	public void showBigTextNotification(Context context, int id, int requestCode, String channelId,
										String title, String message, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The SDK check runs first, so getNotificationChannel is only called on versions that have
		// it. The channel id is also used as the channel's visible name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
			manager.createNotificationChannel(
					new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = createBuilder(context, channelId, requestCode, title, message, intent)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		// Posting again with the same id replaces the earlier notification instead of adding a
		// second one.
		manager.notify(id, builder.build());
	}

	public void showNotification(Context context, int id, int requestCode, String title, String message, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, createBuilder(context, null, requestCode, title, message, intent).build());
	}

	private NotificationCompat.Builder createBuilder(Context context, String channelId, int requestCode,
													 String title, String message, Intent intent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true);
		if (intent != null) {
			// The request code keeps PendingIntents apart. With the same code and an equal intent,
			// FLAG_UPDATE_CURRENT reuses the existing one and replaces its extras.
			builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder;
	}
}
