/*
 * Startup screen that gates entry to the web UI: it waits for a Firebase token, shows an LTE guide
 * dialog unless it was dismissed for good, checks the installed version against the server, and
 * then opens the login page in WebActivity. onResume registers a receiver for the fcmtoken
 * broadcast; if a token already exists, it is stored and the flow continues at once, otherwise the
 * broadcast from the token service starts it. A URL passed in the webview_after_login_url extra by
 * the push service is forwarded to WebActivity for use after login.
 */
package kr.co.nortenor.se.parent.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import kr.co.nortenor.se.parent.R;
import kr.co.nortenor.se.parent.prefs.PrefsManager;
import kr.co.nortenor.se.parent.retrofit.ApiClient;
import kr.co.nortenor.se.parent.retrofit.ApiError;
import kr.co.nortenor.se.parent.retrofit.ResultCallback;
import kr.co.nortenor.se.parent.retrofit.model.VersionInfo;
import kr.co.nortenor.se.parent.util.AppUtils;
import kr.co.nortenor.se.parent.util.DialogUtils;

import retrofit.client.Response;

/**
 * 앱의 진입점 인트로 화면
 */
public class IntroActivity extends AppCompatActivity {

	/**
	 * Self-reference used as the Context inside the anonymous listeners; it is set in initialize,
	 * so it is null until onCreate runs.
	 */
	private IntroActivity activity;
	/**
	 * Set only at the first registration and never reset, so later onResume calls on this instance
	 * do nothing.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Target page from a notification, or null on a normal launch; it is passed on to WebActivity.
	 */
	private String afterLoginUrl;
	/**
	 * Non-null only while registered, so unregisterTokenReceiver can be reached twice (early
	 * token, then onDestroy) without unregistering twice.
	 */
	private BroadcastReceiver tokenReceiver;

	private void readLoginUrl() {
		Intent intent = getIntent();

		if (intent != null) {
			// The push service writes this extra when the app is in the background or no member
			// key is stored.
			afterLoginUrl = intent.getStringExtra("webview_after_login_url");
		}
	}

	/**
	 * 멤버변수, 개체를 이 액티비티에서 사용하고 처리하기 위한 부분
	 */
	private void initialize() {
		activity = this;
		readLoginUrl();
	}


	private void openWebLogin() {
		String loginUrl = "https://service.example/mobile/parent/memreg/login/login.asp";

		AppUtils.getInstance(activity).openWebView(activity, WebActivity.class, loginUrl, afterLoginUrl, true);

		finish();	//명시적으로 자기 자신은 종료한다.
	}

	private void showLteGuideDialog() {
		// Once the user has ticked the checkbox and confirmed, the dialog is skipped and the
		// version check starts directly.
		if(PrefsManager.getInstance(activity).getCheckLteGuide()){
			// 무조건 버전 업데이트를 확인
			startVersionCheck();
		}else{
			View checkLteView = AppUtils.getInstance(activity).inflateView(R.layout.dialog_checkbox_view);
			final CheckBox checkBox = (CheckBox) checkLteView.findViewById(R.id.checkbox);

			String ok = getString(R.string.confirm);
			String cancel = getString(R.string.cancel);

			DialogUtils.showCustomDialog(activity,
					getString(R.string.dialog_title_notification),
					checkLteView,
					ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The preference is saved only when ticked; otherwise the dialog
							// appears again on the next launch.
							if (checkBox.isChecked()) {
								PrefsManager.getInstance(activity).setCheckLteGuide(true);
							}

							startVersionCheck();

							dialog.dismiss();
						}
					},
					cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// Declining the guide closes the screen without running the version
							// check.
							activity.finish();
						}
					});
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//화면 처리
		setContentView(R.layout.activity_intro);
		initialize();
	}

	@Override
	protected void onDestroy() {
		// Releases the receiver if the token broadcast never arrived while this activity was
		// alive.
		unregisterTokenReceiver();
		super.onDestroy();
	}

	private void unregisterTokenReceiver() {
		if (tokenReceiver != null) {
			unregisterReceiver(tokenReceiver);
			tokenReceiver = null;
		}
	}

	/**
	 * FCM Token을 획득하면 notification dialog 상태를 보여준다.
	 * 만약 FCM Token을 최초 앱설치 실행시 받지 않는 경우 브로드 캐스트로 받아서 받은 경우에만 화면에 보여준다.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerTokenReceiver();	//등록
	}

	private void checkAppVersion() {
		ApiClient.getInstance(activity).requestGetVersion(new ResultCallback<VersionInfo>() {
			@Override
			public void handleError(ApiError error) {
				showUnavailableDialog();
			}

			private void showUnavailableDialog() {
				DialogUtils.showAlertDialog(activity, null, getString(R.string.service_not_available), getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						},
						null, null);
			}

			private void openStore() {
				AppUtils.getInstance(activity).openAppStore();
			}

			@Override
			public void success(VersionInfo info, Response response) {
				// A null body is handled like a network error: the unavailable dialog, then
				// finish.
				if (info != null) {
					int currentVerCode = AppUtils.getInstance(activity).getVersionCode();
					// The latest code is stored on every successful response, including when no
					// dialog follows.
					PrefsManager.getInstance(activity).setMarketAppVerCode(info.getLatestVersion());

					String title, message, ok, cancel;
					DialogInterface.OnClickListener okListener, cancelListener;

					// With min 10 and latest 12: installed 10 takes this forced branch (<= means
					// equal to the minimum must still update), 11 takes the optional branch, and
					// 12 or more goes straight on.
					if (currentVerCode <= info.getMinVersion()) {	//최소 버전 이하일 때
						title = getString(R.string.update);
						message = getString(R.string.min_guide_update);
						ok = getString(R.string.update);
						cancel = getString(R.string.update_later);
						okListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openStore();		//마켓으로 이동
								dialog.dismiss();
								finish();
							}
						};
						// Forced update: declining also finishes, so this branch never reaches the
						// login page.
						cancelListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						};
					} else if (currentVerCode < info.getLatestVersion()) {	//최신 버전보다 낮을 때
						title = getString(R.string.update);
						message = getString(R.string.guide_update);
						ok = getString(R.string.update);
						cancel = getString(R.string.update_later);
						okListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openStore();		//마켓으로 이동
								dialog.dismiss();
								finish();
							}
						};
						// Optional update: "later" continues to the login page instead of closing.
						cancelListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openLoginOrMain();
							}
						};

					} else {
						// Up to date: no dialog is shown, and the return skips showAlertDialog,
						// whose arguments are unassigned in this branch.
						openLoginOrMain();
						return;
					}

					DialogUtils.showAlertDialog(activity, title, message, ok, okListener, cancel, cancelListener);
				} else {
					showUnavailableDialog();
				}
			}
		});
	}

	private void startVersionCheck() {
		checkAppVersion();
	}

	private void openLoginOrMain() {
		// An empty auto-login code opens the login page with the after-login URL; otherwise
		// openWebLogin opens the same page with an extra true flag; both branches finish this
		// screen.
		String authKey = PrefsManager.getInstance(activity).getAutoLoginCode();
		if (TextUtils.isEmpty(authKey)) {
			AppUtils.getInstance(activity)
					.openWebView(activity, WebActivity.class,
							"https://service.example/mobile/parent/memreg/login/login.asp", afterLoginUrl);
			finish();
		} else {
			openWebLogin();

		}

	}

	/**
	 * FCM Token 수신을 위한 리시버를 등록하고, 토큰이 있으면 바로 처리합니다.
	 */
	public void registerTokenReceiver() {
		// onResume runs on every return to this screen; the flag keeps the receiver and the dialog
		// flow from starting more than once.
		if(receiverRegistered) {
			return;
		}
		receiverRegistered = true;

		tokenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showLteGuideDialog();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("kr.co.nortenor.se.parent.fcmtoken");
		// Registering before the token is read means a refresh broadcast sent after this point
		// still reaches the receiver.
		registerReceiver(tokenReceiver, filter);

		String token = FirebaseInstanceId.getInstance().getToken();	//Token 정보
		if(token != null) {	//토큰 정보가 있으면...
			// Token already available: the receiver is dropped, so a later refresh broadcast
			// cannot show the dialog a second time.
			unregisterTokenReceiver();

			PrefsManager.getInstance(this).setGcmToken(token);	//토큰 저장

			showLteGuideDialog();
		}
	}


}
