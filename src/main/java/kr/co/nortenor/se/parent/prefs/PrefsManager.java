/*
 * Wraps one private SharedPreferences file, parent_prefs, with typed getters and setters for the
 * login identity, push token, push switch, store version code, and the guide and promotion flags.
 * Every instance opens the file through the application context, so instances made from any
 * activity or service read and write the same data. Each write uses its own edit with apply, which
 * updates memory at once and saves to disk in the background.
 */
package kr.co.nortenor.se.parent.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 앱 설정과 로그인 회원 정보를 저장합니다.
 */
public class PrefsManager {
	private static final String KEY_LOGIN_ID = "login_id";
	private static final String KEY_MEMBER_NAME = "member_name";
	private static final String KEY_MEMBER_KEY = "member_key";
	private static final String KEY_AUTO_LOGIN_CODE = "auto_login_code";

	private final SharedPreferences prefs;

	private PrefsManager(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("parent_prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a new wrapper on each call. This stays cheap because the system keeps one
	 * SharedPreferences object per file name in a process.
	 */
	public static PrefsManager getInstance(Context context) {
		return new PrefsManager(context);
	}

	private void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	private void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public void setLoginId(String loginId) {
		putString(KEY_LOGIN_ID, loginId);
	}

	public String getMemberName() {
		return prefs.getString(KEY_MEMBER_NAME, null);
	}

	public void setMemberName(String memberName) {
		putString(KEY_MEMBER_NAME, memberName);
	}

	public String getMemberKey() {
		return prefs.getString(KEY_MEMBER_KEY, null);
	}

	public void setMemberKey(String memberKey) {
		putString(KEY_MEMBER_KEY, memberKey);
	}

	public String getAutoLoginCode() {
		return prefs.getString(KEY_AUTO_LOGIN_CODE, null);
	}

	public void setAutoLoginCode(String autoLoginCode) {
		putString(KEY_AUTO_LOGIN_CODE, autoLoginCode);
	}

	public String getGcmToken() {
		return prefs.getString("gcm_token", null);
	}

	public void setGcmToken(String token) {
		putString("gcm_token", token);
	}

	/**
	 * The default is true, so push counts as on until it is turned off. Unset strings read as
	 * null, the version code reads as 0 and the flags read as false.
	 */
	public boolean getEnablePush() {
		return prefs.getBoolean("enable_push", true);
	}

	public void setEnablePush(boolean enable) {
		putBoolean("enable_push", enable);
	}

	public int getMarketAppVerCode() {
		return prefs.getInt("market_app_ver_code", 0);
	}

	public void setMarketAppVerCode(int verCode) {
		prefs.edit().putInt("market_app_ver_code", verCode).apply();
	}

	public boolean getCheckLteGuide() {
		return prefs.getBoolean("check_lte_guide", false);
	}

	public void setCheckLteGuide(boolean checked) {
		putBoolean("check_lte_guide", checked);
	}

	public boolean getCheckPromotion() {
		return prefs.getBoolean("check_promotion", false);
	}

	public void setCheckPromotion(boolean checked) {
		putBoolean("check_promotion", checked);
	}

	public String getShowPromotionDate() {
		return prefs.getString("show_promotion_date", null);
	}

	public void setShowPromotionDate(String date) {
		putString("show_promotion_date", date);
	}

	/**
	 * 로그인 아이디, 회원 이름, 회원 키, 자동 로그인 코드를 지웁니다.
	 */
	public void clearLoginInfo() {
		// All four removals go into one edit and are saved together. The push token, push switch,
		// version code and flags are kept.
		prefs.edit().remove(KEY_LOGIN_ID).remove(KEY_MEMBER_NAME).remove(KEY_MEMBER_KEY)
				.remove(KEY_AUTO_LOGIN_CODE).apply();
	}
}
