/*
 * Gathers helpers that need a Context: checking whether the app is in the foreground, opening the
 * store page, reading the package version, inflating layouts, launching the web screen, formatting
 * today's date, reading the Android id, wiping WebView cookies and converting sizes. Each
 * getInstance call wraps the given context in a new object that keeps no other state.
 */
package kr.co.nortenor.se.parent.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 앱 정보, 화면 이동 등 공통 기능
 */
public class AppUtils {
	private final Context context;

	private AppUtils(Context context) {
		this.context = context;
	}

	public static AppUtils getInstance(Context context) {
		return new AppUtils(context);
	}

	/**
	 * 이 앱의 프로세스가 화면 앞에 있는지 확인합니다.
	 */
	public boolean isAppInForeground() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Only the first process whose name equals the package name is judged. If the list
				// is null or has no match, the result is false.
				if (process.processName.equals(context.getPackageName())) {
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/**
	 * 마켓의 이 앱 상세 페이지를 엽니다.
	 */
	public void openAppStore() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		// NEW_TASK lets the store open even when the context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logError(e);
			// An empty PackageInfo keeps the version getters working after a failed lookup. The
			// code then reads 0 and the name reads null.
			return new PackageInfo();
		}
	}

	public int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	public String getVersionName() {
		return getPackageInfo().versionName;
	}

	public View inflateView(int layoutId) {
		return LayoutInflater.from(context).inflate(layoutId, null);
	}

	public void openWebView(Activity activity, Class<?> activityClass, String url, String afterLoginUrl) {
		openWebView(activity, activityClass, url, afterLoginUrl, false);
	}

	/**
	 * Puts the page URL, the URL to open after login and the auto-login flag under fixed keys. The
	 * shorter overload sends false for the flag.
	 */
	public void openWebView(Activity activity, Class<?> activityClass, String url, String afterLoginUrl, boolean autoLogin) {
		Intent intent = new Intent(activity, activityClass);
		intent.putExtra("webview_url", url);
		intent.putExtra("webview_after_login_url", afterLoginUrl);
		intent.putExtra("is_auto_login", autoLogin);
		activity.startActivity(intent);
	}

	/**
	 * 오늘 날짜 (yyyyMMdd)
	 */
	public String getCurrentDate() {
		// Locale.US keeps the eight digits ASCII, with no separators, whatever the device
		// language.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 웹뷰가 가진 세션 정보(쿠키)를 지웁니다.
	 */
	public void resetAppData() {
		CookieManager cookieManager = CookieManager.getInstance();
		// All cookies are removed, not only session ones. The flush then writes the emptied store
		// to disk.
		cookieManager.removeAllCookies(null);
		cookieManager.flush();
	}

	public int dpToPx(int dp) {
		// The result is rounded to the nearest pixel. At density 1.5, 3 dp is 4.5 and becomes 5;
		// at density 2.0, 24 dp becomes 48.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public int getSmallestWidthDp() {
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}
}
