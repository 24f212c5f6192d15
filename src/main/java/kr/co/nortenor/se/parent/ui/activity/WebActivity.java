/*
 * Hosts the service's pages in one WebView and exposes two JavaScript bridges through which pages
 * report login and logout, change the header, show native dialogs and loading screens, and ask for
 * photos. Bridge methods are called on a WebView background thread, so every UI effect is posted
 * to the main thread through runOnUiThread or mainHandler. A photo request flows from the camera
 * or gallery launcher into the photo editor, then to a background upload thread whose JSON reply
 * is handed back to the page as a javascript: call. The WebViewClient keeps currentUrl in step
 * with navigation, hides the header buttons on each page start and sends payment, store and intent
 * links to other apps. navMode, set by setNavButton, decides what the header button and the back
 * key do.
 */
package kr.co.nortenor.se.parent.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import kr.co.nortenor.se.parent.R;
import kr.co.nortenor.se.parent.prefs.PrefsManager;
import kr.co.nortenor.se.parent.retrofit.ApiClient;
import kr.co.nortenor.se.parent.retrofit.ApiError;
import kr.co.nortenor.se.parent.retrofit.ResultCallback;
import kr.co.nortenor.se.parent.retrofit.model.BannerLink;
import kr.co.nortenor.se.parent.ui.component.FontedTextView;
import kr.co.nortenor.se.parent.ui.component.LoadingDialog;
import kr.co.nortenor.se.parent.ui.photo.EditPhotoActivity;
import kr.co.nortenor.se.parent.util.AppUtils;
import kr.co.nortenor.se.parent.util.BitmapUtils;
import kr.co.nortenor.se.parent.util.DialogUtils;
import kr.co.nortenor.se.parent.util.Logger;
import kr.co.nortenor.se.parent.util.WebUtils;

import org.json.JSONObject;

import retrofit.client.Response;

/**
 * 메인 페이지로 활용되는 액티비티<br/>
 * 각 서비스 별 페이지들을 웹뷰를 통해 로드하여 사용자에게 제공
 */
public class WebActivity extends BaseDrawerActivity {

  /**
   * 웹뷰 인터페이스 - 각 페이지에서 앱으로 사용자 정보등을 전달해주는 인터페이스
   */
  public class AppBridge {

    /**
     * Called from page script on a bridge thread; the intent is built and started on the UI
     * thread. Links that are not http or https are dropped without any message, and
     * FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
     */
    @JavascriptInterface
    public void goExBrowser(String url) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          // 웹 링크만 외부 브라우저로 연다
          if (!url.startsWith("http://") && !url.startsWith("https://"))
            return;
          // 플래그 설정 - 새 액티비티를 생성
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            Logger.logError(e);
          }
        }
      });
    }

    @JavascriptInterface
    public void setBadgeInfo(int count) {
    }

    /**
     * 페이지 자체 설정 변경(상단바 타이틀 변경 및 버튼 설정등)
     *
     * @param headerText "타이틀 | 좌측버튼 | 우측버튼"
     */
    @JavascriptInterface
    public void setPageInfo(String headerText) {
      // Split on a regex-escaped pipe. Example: "Notice|back|reload" gives title Notice, a back
      // button on the left and a reload button on the right, while "Notice" alone hides both
      // buttons. String.split drops trailing empty parts, so "Notice||" yields one part and "|"
      // yields none, which is why the length is checked; parts past the third are ignored.
      if (headerText != null) {
        final String[] parts = headerText.split("\\|");
        if (parts.length > 0) {
          // Header views may only be touched on the UI thread, and the final parts array is
          // captured for the runnable.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // 좌/우측 버튼 정보가 없으면 해당 버튼을 숨김
              if (parts.length == 2) {
                updateHeader(parts[0], parts[1], null);
              } else if (parts.length == 1)
                updateHeader(parts[0], null, null);
              else
                updateHeader(parts[0], parts[1], parts[2]);
            }
          });
        }
      }
    }

    /**
     * 회원 로그인 실패
     *
     * @param loginId 회원아이디
     * @param args    로그아웃 후 이동 링크
     */
    @JavascriptInterface
    public void toLoginFail(String loginId, final String args) {
      // 세션/회원 정보 초기화
      resetSession();

      // 실패 페이지 이동
      try {
        // The redirect link arrives URL-encoded and is decoded with the app's configured charset.
        // If decoding throws, the fixed login page is shown instead; resetSession has already
        // cleared afterLoginUrl, so showUrlOnUiThread loads exactly this target.
        showUrlOnUiThread(URLDecoder.decode(args, getString(R.string.encoding_and_decoding_charsetName)));
      } catch (Exception e) {
        showUrlOnUiThread("https://service.example/mobile/parent/memreg/login/login.asp");
      }
    }

    /**
     * 회원 로그인 성공
     *
     * @param loginId       회원아이디
     * @param memberName    회원이름
     * @param memberKey     회원일련번호
     * @param autoLoginCode 자동 로그인시 필요코드
     * @param args          로그인 이후 이동 링크
     */
    @JavascriptInterface
    public void toLoginSuccess(String loginId, String memberName, String memberKey,
                               String autoLoginCode, final String args) {
      // 이동 링크가 있으면 해당 페이지 이동
      try {
        // openUrlOnUiThread prefers an afterLoginUrl from the launching intent over this decoded
        // link. The navigation runnable is queued before the one below, so the page change is
        // requested before device registration starts.
        openUrlOnUiThread(URLDecoder.decode(args, getString(R.string.encoding_and_decoding_charsetName)));
      } catch (Exception e) {
        openUrlOnUiThread("http://service.example:8615/mobile/parent/main/default.asp");
      }

      // 회원정보 저장
      PrefsManager pref = PrefsManager.getInstance(activity);
      // Stored before the runnable below is posted, because registerDevice reads the member key
      // and push token back from PrefsManager.
      pref.setLoginId(loginId);
      pref.setMemberName(memberName);
      pref.setMemberKey(memberKey);
      pref.setAutoLoginCode(autoLoginCode);

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          updateMemberName();
          // On success registerDevice goes on to fetchBannerLink, so the promotion dialog can only
          // appear after a login.
          registerDevice();
        }
      });
    }

    /**
     * 회원 로그아웃 성공
     *
     * @param args 로그아웃 이후 이동 링크
     */
    @JavascriptInterface
    public void toLogoutSuccess(String args) {
      // 세션 정보 초기화
      resetSession();

      // 로그아웃 페이지 이동
      try {
        // Same decode-or-fallback rule as a failed login; the session is already reset, so the
        // target is loaded as given.
        showUrlOnUiThread(URLDecoder.decode(args, getString(R.string.encoding_and_decoding_charsetName)));
      } catch (Exception e) {
        showUrlOnUiThread("https://service.example/mobile/parent/memreg/login/login.asp");
      }
    }
  }

  /**
   * 웹뷰 인터페이스 - 사진 선택, 로딩 표시, 알림창 등 네이티브 기능을 제공하는 인터페이스
   */
  public class NativeBridge {

    @JavascriptInterface
    public void requestAlbumPhoto() {
      // Without read-storage permission this asks for it with request code 2, and
      // onRequestPermissionsResult calls this method again once granted. With permission, the
      // picker is limited to JPEG and PNG and its result goes to galleryLauncher.
      if (ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
          PackageManager.PERMISSION_GRANTED) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});

        galleryLauncher.launch(intent);
      } else {
        ActivityCompat.requestPermissions(WebActivity.this,
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
      }
    }

    @JavascriptInterface
    public void requestCameraPhoto() {
      // Request code 1 ties the permission result back to this method. The temp file's path is
      // kept in cameraPhotoFile, which CameraCaptureContract.parseResult reads and
      // onSaveInstanceState preserves across recreation.
      if (ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.CAMERA) ==
          PackageManager.PERMISSION_GRANTED) {
        try {
          // The cache directory and the .jpg suffix let deleteCachedJpgs remove this file after
          // the upload or when the activity is destroyed.
          cameraPhotoFile = File.createTempFile("temp_", ".jpg", activity.getCacheDir());

          // 카메라를 실행하는 인텐트 생성
          cameraLauncher.launch(cameraPhotoFile);
        } catch (IOException e) {
          // If the file cannot be created the camera is not launched at all.
          showToastResource(R.string.upload_fail_create_file);
          Logger.logError(e);
        }

      } else {
        ActivityCompat.requestPermissions(WebActivity.this,
            new String[]{Manifest.permission.CAMERA}, 1);
      }
    }

    /**
     * 액티비티 종료를 위한 인터페이스(snwClose)
     */
    @JavascriptInterface
    public void snwClose() {
      // Posted to the main looper because bridge calls arrive on a WebView background thread.
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          finish();
        }
      });
    }

    /**
     * 폰의 DeviceID 반환 인터페이스(snwGetDeviceId)
     */
    @JavascriptInterface
    public String snwGetDeviceId() {
      return AppUtils.getInstance(activity).getDeviceId();
    }

    /**
     * 푸시 ID 반환 인터페이스(snwGetPushId)
     */
    @JavascriptInterface
    public String snwGetPushId() {
      return PrefsManager.getInstance(activity).getGcmToken();
    }

    /**
     * 인트로 액티비티로 이동
     */
    @JavascriptInterface
    public void snwGoToMain() {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {

          // CLEAR_TASK together with NEW_TASK replaces the whole task with a fresh IntroActivity,
          // so no earlier screen stays beneath it.
          Intent intent = new Intent(activity, IntroActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          finish();
        }});
    }

    /**
     * 확인 버튼만 있는 알림창 표시(snwNativeConfirm 호출)
     */
    @JavascriptInterface
    public void snwNativeAlert(String msgTitle, String msgBody, String yesText, String yesFunc) {
      // The cancel label and script are passed as null; if a cancel button still appears,
      // ConfirmCancelListener loads nothing because its script is null.
      snwNativeConfirm(msgTitle, msgBody, yesText, yesFunc, null, null);
    }

    /**
     * 확인/취소 알림창 표시
     */
    @JavascriptInterface
    public void snwNativeConfirm(final String msgTitle, final String msgBody,
                                 final String yesText, final String yesFunc, final String noText, final String noFunc) {
      // The dialog is built later on the main looper by ConfirmDialogRunnable, which keeps the
      // script strings for its button listeners.
      mainHandler.post(new ConfirmDialogRunnable(WebActivity.this, msgTitle, msgBody, yesText, yesFunc, noText, noFunc));
    }

    /**
     * 로딩 스크린을 시작
     */
    @JavascriptInterface
    public void snwStartLoading() {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // showLoading dismisses any loading dialog that is already showing, so repeated start
          // calls leave one dialog.
          showLoading();
        }});
    }

    /**
     * 로딩 스크린을 중지
     */
    @JavascriptInterface
    public void snwStopLoading() {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          hideLoading();
        }});
    }

    /**
     * 인트로 액티비티로 이동
     */
    @JavascriptInterface
    public void updateLoginInfo(String keyId, int autoLogin, String keyPass, boolean isMain) {
      // None of the arguments are read here; the call restarts IntroActivity and closes this
      // screen. Unlike snwGoToMain, no task flags are set, so other activities below this one stay
      // in the task.
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          Intent intent = new Intent(activity, IntroActivity.class);
          startActivity(intent);
          finish();
        }
      });
    }
  }

  // 웹뷰에서 콜 할 수 있는 인터페이스 - 로그인 관련/기기정보 등등
  private AppBridge webBridge;

  // 웹뷰에서 콜 할 수 있는 인터페이스 - native 앱에 대한 인터페이스
  private NativeBridge nativeBridge;

  /**
   * Main-looper handler that NativeBridge uses to move work off the bridge thread.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Time of the last back press that showed the quit warning; handleBackPress finishes the
   * activity when the next press comes within 3000 ms. Starting at 0 makes the first press always
   * warn.
   */
  private long lastBackPressTime = 0;

  /**
   * Set to this in onCreate; used as the Context inside anonymous classes and read by
   * ConfirmDialogRunnable to show its dialog.
   */
  WebActivity activity;

  private ImageView menuButton;
  private FontedTextView titleView;
  private ImageView restoreButton;

  /**
   * Package-private so the confirm dialog listeners can load page scripts into it.
   */
  WebView webView;
  private LoadingDialog loadingDialog;

  // 현재 URL
  private String currentUrl;

  // 모드 - 시작은 none 으로
  private String navMode = "none";

  // 자동 로그인 플래그
  private boolean autoLoginPending;

  // 로그인 후 이동할 페이지 URL (intent 로 넘어온 url과 다를수 있으므로 따로 관리)
  private String afterLoginUrl;

  /**
   * Background looper for image compression and upload; started in onCreate and quit in onDestroy.
   */
  private HandlerThread uploadThread = new HandlerThread("upload", Process.THREAD_PRIORITY_URGENT_DISPLAY);

  /**
   * Created in onCreate, after the thread has started, because getLooper returns null for a thread
   * that was never started.
   */
  private Handler uploadHandler = null;
  /**
   * Receives the upload's raw response on the main thread. The response must be JSON with a "url"
   * field: {"url":"X"} becomes javascript:window.__AppHandler.setUploadedImage({"url":"X"}); which
   * the page handles. A null or unparsable response shows a failure toast, and in every case the
   * cached JPEGs are deleted afterwards.
   */
  private Handler uploadResultHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      try {
        String json = (String) msg.obj;

        JSONObject obj = new JSONObject(json);
        String url = obj.get("url").toString();

        String js = String.format("javascript:window.__AppHandler.setUploadedImage({\"url\":\"%s\"});", url);
        webView.loadUrl(js);
      } catch (Exception e) {
        showToastResource(R.string.fail_to_upload_file);
        Logger.logError(e);
      } finally {
        // 기존 업로드를 위한 파일이 존재하면 삭제 시작
        deleteCachedJpgs();
      }
    }
  };

  // 비율 찾아 압축한 파일
  private File scaledImageFile = null;
  // 카메라 사진 파일
  private File cameraPhotoFile = null;

  // 카메라/앨범 이미지 원하는 URI 형태로 받아오기
  private ActivityResultLauncher<File> cameraLauncher;
  /**
   * Takes a local image path, opens EditPhotoActivity on it and yields the edited file path, or
   * null.
   */
  private ActivityResultLauncher<String> editPhotoLauncher;
  /**
   * Plain start-for-result launcher for the gallery picker; its callback turns the picked content
   * URI into a file path.
   */
  private ActivityResultLauncher<Intent> galleryLauncher;

  /**
   * Order matters: setContentView must come before bindViews looks views up, the upload thread
   * must be started before its looper is taken, and setupWebView reads the intent and creates the
   * bridges before setupWebClients registers them and loads the first page. A saved camera path is
   * restored so a capture result delivered after recreation can still find its file.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);
    activity = this;
    super.initialize();

    // 화면이 다시 만들어지는 동안 카메라가 찍고 있던 사진 파일
    if (savedInstanceState != null && savedInstanceState.getString("camera_photo_path") != null)
      cameraPhotoFile = new File(savedInstanceState.getString("camera_photo_path"));

    uploadThread.start();
    uploadHandler = new Handler(uploadThread.getLooper());

    // The launchers are registered here, during onCreate, as registerForActivityResult must be
    // called before the activity reaches the started state.
    bindViews();
    setupWebView();
    setupWebClients();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so a camera capture that outlives this activity instance, for example through a
    // rotation, still finds its output file.
    if (cameraPhotoFile != null)
      outState.putString("camera_photo_path", cameraPhotoFile.getAbsolutePath());
  }

  @Override
  protected void onDestroy() {
    // Quitting the thread drops any upload not yet run. During a configuration change the files
    // are kept, because the recreated activity restores cameraPhotoFile from saved state and may
    // still receive the capture result.
    super.onDestroy();
    if (uploadThread != null)
      uploadThread.quit();

    // 기존 업로드를 위한 파일이 존재하면 삭제 (다시 만들어지는 화면에는 카메라 사진이 남아야 한다)
    if (!isChangingConfigurations())
      deleteCachedJpgs();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // handleIntent overwrites currentUrl, autoLoginPending and afterLoginUrl from the new intent.
    // With a pending auto-login the page is POSTed with the stored login code; otherwise it is
    // loaded directly.
    handleIntent(intent);

    if (intent != null) {
      if (autoLoginPending) {
        autoLoginPending = false;
        openPage(currentUrl);
      } else {
        webView.loadUrl(currentUrl);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // In back mode the web history is walked first and the activity finishes when none remains;
    // every other mode goes through handleBackPress.
    if (navMode.equals("back")) {
      if (webView.canGoBack())
        webView.goBack();
      else
        finish();
    } else {
      handleBackPress();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] aryPermissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, aryPermissions, grantResults);

    // Codes 1 and 2 match those passed by requestCameraPhoto and requestAlbumPhoto. An empty
    // grantResults, as for an interrupted request, counts as a denial.
    switch (requestCode) {
      // 카메라 권한 요청
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          nativeBridge.requestCameraPhoto();
        else
          showToastResource(R.string.fail_to_grant_permission);
        break;

      // 앨범 권한 요청
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          nativeBridge.requestAlbumPhoto();
        else
          showToastResource(R.string.fail_to_grant_permission);
        break;
    }
  }

  @Override
  protected void onLogout() {
    // Asks first. On yes the logout page is loaded and the local session cleared at once; when
    // that page finishes, onPageFinished matches its path and restarts this activity on the login
    // page.
    DialogUtils.showAlertDialog(activity, getString(R.string.dialog_title_notification),
        getString(R.string.warn_logout),
        getString(R.string.yes),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            currentUrl = "http://service.example:8615/mobile/parent//memreg/login/logout_ex.asp";
            webView.loadUrl(currentUrl);

            resetSession();
            dialog.dismiss();
          }
        },
        getString(R.string.no),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }
    );
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // 변경된 이미지 URI 형태 받아오기 : ActivityResultContract 이용하여 작성
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////

  // 카메라 이미지를 원하는 URI 형태로 얻어오기 위해 [Contract(실행 및 결과 처리 규정)] 구현
  private class CameraCaptureContract extends ActivityResultContract<File, Map<String, String>> {
    /**
     * Set in createIntent and read in parseResult to tell a missing camera apart from a cancelled
     * capture; the same contract instance serves both calls.
     */
    boolean cameraAvailable = false;

    /**
     * When no app handles image capture, the action is removed and cameraAvailable stays false so
     * parseResult reports the camera error. Otherwise the output target is a FileProvider content
     * URI for the given cache file, so the camera app can write into it; getUriForFile throws if
     * no provider with this authority covers that file.
     */
    @Override
    public Intent createIntent(Context context, File input) {
      // 카메라를 실행하는 Intent 생성
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      // 사용가능한 카메라가 있는지 확인
      cameraAvailable = intent.resolveActivity(WebActivity.this.getPackageManager()) != null;
      if (cameraAvailable) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(context, "kr.co.nortenor.se.parent.fileprovider", input));
      } else
        intent.setAction(null);

      return intent;
    }

    @Override
    public Map<String, String> parseResult(int resultCode, Intent intent) {
      // Returns a one-entry map: "path" with the photo file on success, or "message" with toast
      // text on cancel or camera failure. It returns null when the capture succeeded but
      // cameraPhotoFile is null, and the callback then shows the file-creation error.
      Map<String, String> resultObj = new ArrayMap<>();

      String message = null;
      String key = null;
      if (resultCode != RESULT_OK) {
        key = "message";
        message = getResources().getString(R.string.upload_file_cancelled);
        if (!cameraAvailable)
          message = getResources().getString(R.string.fail_to_open_camera);
      }
      else {
        if (cameraPhotoFile == null)
          return null;
        key = "path";
        message = cameraPhotoFile.getAbsolutePath();
      }
      resultObj.put(key, message);
      return resultObj;
    }
  }

  // 포토 편집기를 통해 이미지를 편집할 수 있도록 구현
  private class EditPhotoContract extends ActivityResultContract<String, String> {
    @Override
    public Intent createIntent(Context context, String input) {
      // The path travels under INTENT_PHOTO_PATH; the editor answers with
      // INTENT_RESULT_PHOTO_PATH, read in parseResult.
      Intent intent = new Intent(WebActivity.this, EditPhotoActivity.class);
      intent.putExtra("INTENT_PHOTO_PATH", input);

      return intent;
    }

    @Override
    public String parseResult(int resultCode, Intent intent) {
      // Null means the edit was cancelled or returned no data, and the callback then uploads
      // nothing.
      if (resultCode == RESULT_OK && intent != null)
        return intent.getStringExtra("INTENT_RESULT_PHOTO_PATH");
      return null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // 개인 함수
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void handleIntent(Intent intent) {
    // A missing webview_url shows an invalid-access toast and finishes. finish only schedules the
    // close, so afterLoginUrl is still read and the callers go on to use currentUrl.
    if (intent != null) {
      currentUrl = intent.getStringExtra("webview_url");
      autoLoginPending = intent.getBooleanExtra("is_auto_login", false);

      if (currentUrl == null) {
        showToastResource(R.string.invalid_access);
        finish();
      }
      afterLoginUrl = intent.getStringExtra("webview_after_login_url");
    }
  }

  /**
   * POSTs the page with the form body loginCode=<URL-encoded stored code>; for example a stored
   * code a b&c becomes loginCode=a+b%26c. It is only called when the launching intent asked for
   * auto-login.
   */
  private void openPage(final String pageUrl) {
    String autoLoginCode = null;

    // 자동 로그인 코드
    try {
      autoLoginCode = "loginCode=" + URLEncoder.encode(PrefsManager.getInstance(activity).getAutoLoginCode(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    webView.postUrl(pageUrl, autoLoginCode.getBytes());
  }

  private void openUrlOnUiThread(final String targetUrl) {
    // An afterLoginUrl from the launching intent wins over the page-supplied target. loadUrl then
    // skips the load when the chosen URL equals currentUrl.
    final String url = TextUtils.isEmpty(afterLoginUrl) ? targetUrl : afterLoginUrl;

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        loadUrl(url);
      }
    });
  }

  /**
   * Unlike openUrlOnUiThread, always loads the given URL; it is used after logout or a failed
   * login, when resetSession has just cleared afterLoginUrl.
   */
  private void showUrlOnUiThread(final String targetUrl) {
    // 메인 UI쓰레드에서 러닝
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        loadUrl(targetUrl);
      }
    });
  }

  // 이미지를 업로드 처리(가로/세로 680 크기로 압축)
  private void uploadImage(final String filePath) {
    // Runs on uploadThread: compresses the image with 680 by 680 limits into a new cache file,
    // uploads it with the member key and platform as query parameters, and passes the server's
    // response string to uploadResultHandler. On IOException only a log entry is written and no
    // message is sent, so the page hears nothing and the cache files stay until the next cleanup.
    uploadHandler.post(new Runnable() {
      @Override
      public void run() {

        try {
          // 원본에서 사이즈를 구해 압축한 파일 생성
          scaledImageFile = File.createTempFile("scale_", ".jpg", activity.getCacheDir());
          BitmapUtils.compressImage(filePath, scaledImageFile.getAbsolutePath(),
              680, 680);

          String uploadUrl = String.format("%s?memberId=%s&platform=%s",
              "http://img.service.example:8999/upload/sampleapp/utf8/app_upload.asp",
              PrefsManager.getInstance(activity).getMemberKey(),
              "android");

          String result = WebUtils.getInstance(activity).uploadFile(uploadUrl, scaledImageFile.getAbsolutePath());

          // Message.obtain takes a pooled message, and the main-looper handler receives it on the
          // UI thread.
          Message msg = Message.obtain();
          msg.obj = result;
          uploadResultHandler.sendMessage(msg);
        } catch (IOException e) {
          Logger.logError(e);
        }
      }
    });
  }

  // 현재 실제 로드하는 url 관리
  @Override
  protected void loadUrl(String url) {
    // Skips the load when the URL equals currentUrl, so repeated requests for the same page do
    // nothing. onPageStarted also updates currentUrl, so a page the WebView reached by itself
    // counts as current. currentUrl must be non-null here.
    if (!currentUrl.equals(url)) {
      currentUrl = url;
      webView.loadUrl(currentUrl);
    }
  }

  // 기존 업로드를 위한 파일이 존재하면 삭제
  private void deleteCachedJpgs() {
    // Deletes every cache file whose text after the last dot in its path is jpg, covering both the
    // camera's temp_ files and the compressed scale_ files. Example: scale_123.jpg is deleted,
    // while scale_123.png is kept. Any other jpg in the cache directory is removed as well.
    if (activity.getCacheDir().exists()) {
      File[] files = activity.getCacheDir().listFiles();
      if(files == null)
        return;
      
      for (File tempFile : files) {
        String fileName = tempFile.getAbsolutePath();
        int fileNameLength = fileName.length();
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1, fileNameLength);
        if (fileExt.equals("jpg")) {
          try {
            tempFile.delete();
          } catch (Exception e) {
            Logger.logError(e);
          }
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // 초기 init 함수
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////

  // 회원 인증/인가 정보 재설정 및 초기화
  private void resetSession() {
    // 네비게이션 모드
    navMode = "none";

    // 로그인 이후 이동 페이지 정보 초기화
    afterLoginUrl = null;

    // history 클리어
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // resetSession is also called from bridge threads, and WebView methods must run on the UI
        // thread, so only the history clear is posted; the other fields are changed on the calling
        // thread.
        webView.clearHistory();
      }
    });

    // 메모리 정보 초기화
    AppUtils.getInstance(activity).resetAppData();

    // 저장된 회원 정보 초기화
    PrefsManager.getInstance(activity).clearLoginInfo();
  }

  // WebView 초기화
  private void setupWebView() {
    // Runs first so currentUrl and autoLoginPending are set before setupWebClients loads the first
    // page.
    handleIntent(getIntent());

    WebSettings webSettings = webView.getSettings();
    // JavaScript must be on for the page scripts and the two bridges registered later.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDefaultTextEncodingName(
        getString(R.string.encoding_and_decoding_charsetName));
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setDomStorageEnabled(true);

    // CORS 권한 설정
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // Lets scripts in file: pages read other files and reach any origin.
      webSettings.setAllowFileAccessFromFileURLs(true);
      webSettings.setAllowUniversalAccessFromFileURLs(true);
    }

    // User-Agent 값 설정
    String userAgent = webView.getSettings().getUserAgentString() + " sampleapp-parent/2017/android";
    // Appends an app marker to the default user agent string, so pages can tell they run inside
    // this app.
    webView.getSettings().setUserAgentString(userAgent);
    webView.setNetworkAvailable(true);

    // Default로 혼합 컨텐츠 모드 허가 설정
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

    // 웹뷰 인터페이스 초기화
    webBridge = new AppBridge();
    // Created here so setupWebClients can register them before the first page load.
    nativeBridge = new NativeBridge();
  }

  // 화면 요소 바인딩
  private void bindViews() {
    menuButton = (ImageView) findViewById(R.id.imgMenuOrBack);
    titleView = (FontedTextView) findViewById(R.id.txtTitle);
    restoreButton = (ImageView) findViewById(R.id.imgRestore);
    webView = (WebView) findViewById(R.id.webView);

    //카메라, 갤러리에서 이미지 가져오기
    cameraLauncher = registerForActivityResult(new CameraCaptureContract(), new ActivityResultCallback<Map<String, String>>() {
      @Override
      public void onActivityResult(Map<String, String> resultObject) {
        // Fallback toast text, used when the map is null or holds neither a path nor a message.
        String msg = getString(R.string.upload_fail_create_file);

        if (resultObject == null) {
          showToast(msg);
          return;
        }

        String filePath = resultObject.get("path");
        if (filePath == null || filePath.isEmpty()) {
          if (resultObject.get("message") != null)
            showToast(resultObject.get("message"));
          else
            showToast(msg);

          return;
        }
        // A captured photo goes through the editor before upload. editPhotoLauncher is assigned
        // just below, and this callback only runs after a capture returns.
        editPhotoLauncher.launch(resultObject.get("path"));
      }
    });

    editPhotoLauncher = registerForActivityResult(new EditPhotoContract(), new ActivityResultCallback<String>() {
      @Override
      public void onActivityResult(String result) {
        // Null means the editor was cancelled or returned no path, so nothing is uploaded.
        if (result != null)
          uploadImage(result);
      }
    });

    galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
          @Override
          public void onActivityResult(ActivityResult result) {
            // A cancelled pick returns no intent, and then nothing happens.
            Intent intent = result.getData();
            if (intent != null) {
              Uri contentUri = intent.getData();
              String[] projection = {MediaStore.Images.Media.DATA};
              // The editor needs a file path, so the content URI is resolved through the
              // MediaStore DATA column.
              Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
              // 파일 경로가 없는 항목(커서 없음, 빈 결과, 경로 컬럼이 없는 제공자)은 업로드할 수 없다
              String path = null;
              if (cursor != null) {
                int column_index = cursor.getColumnIndex(projection[0]);
                if (cursor.moveToFirst() && column_index >= 0)
                  path = cursor.getString(column_index);
                cursor.close();
              }
              if (path == null) {
                showToastResource(R.string.fail_to_upload_file);
                // Also dismisses any loading screen the page may have started before asking for
                // the photo.
                hideLoading();
                return;
              }

              editPhotoLauncher.launch(path);
            }
          }
        });
  }

  // 뒤로가기 시 메인 화면으로 이동해야 하는 페이지인지 확인
  private boolean isWhitelistedUrl() {
    // getUrl may be null, which String.valueOf turns into "null" that matches no prefix. The URL
    // is lowercased so differences in case do not matter; all prefixes are lowercase. Example: any
    // page under the attendance section matches, and the back key returns to the main page.
    String currentUrl = String.valueOf(webView.getUrl()).toLowerCase();

    boolean isWhitelisted = false;
    isWhitelisted |= currentUrl.startsWith("http://service.example:8615/mobile/parent/attendance/");      // 출석조회
    isWhitelisted |= currentUrl.startsWith("http://service.example:8615/mobile/parent/learning/");        // 가정학습
    isWhitelisted |= currentUrl.startsWith("http://service.example:8615/mobile/parent/schedule/");        // 스케줄
    isWhitelisted |= currentUrl.startsWith("http://service.example:8615/mobile/parent/exam/");            // 학교 시험
    isWhitelisted |= currentUrl.startsWith("http://service.example:8615/mobile/parent/board/notice/");    // 공지사항
    isWhitelisted |= currentUrl.startsWith("http://service.example:8615/mobile/parent/memreg/sibling/");  // 형제
    isWhitelisted |= currentUrl.startsWith(
        "http://service.example:8615/mobile/parent/promotion/story/default.asp");                         // 프로모션_이야기
    isWhitelisted |= currentUrl.startsWith(
        "http://service.example:8615/mobile/parent/promotion/number1/default.asp");                       // 프로모션_넘버원
    isWhitelisted |= currentUrl.startsWith(
        "http://service.example:8615/mobile/parent/promotion/event/default.asp");                         // 프로모션_이벤트

    return isWhitelisted;
  }

  /**
   * 관리모드에 따라 네비게이션 버튼 클릭시 액션을 처리
   */
  private void handleNavClick() {
    // navMode holds the last of menu, home or back set by setNavButton; "none", set by
    // resetSession, makes the click do nothing.
    switch (navMode) {
      case "menu":
        openDrawer();
        break;
      case "back":
        goBackOrFinish();
        break;
      case "home":
        openLoginOrMainPage();
        break;
    }
  }

  /**
   * Shared by both header buttons and told apart by view id: the left one follows navMode, the
   * right one always reloads, whatever icon it shows.
   */
  private View.OnClickListener navClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.imgMenuOrBack:
          handleNavClick();
          break;
        case R.id.imgRestore:
          webView.reload();
          break;
      }
    }
  };

  // 웹뷰 클라이언트 설정
  private void setupWebClients() {
    // 클릭 이벤트의 listener 설정
    menuButton.setOnClickListener(navClickListener);
    restoreButton.setOnClickListener(navClickListener);

    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        // Matched by path. When the logout page finishes, the local session is cleared and a fresh
        // WebActivity opens on the login page in a cleared task. Reaching the login page by any
        // route also clears the session.
        if (url.contains("/memreg/login/logout_ex.asp")) {
          // 로그아웃 API가 정상적으로 처리 된 경우 클라이언트 인증 정보 초기화 후 로그인 페이지 이동
          resetSession();
          Intent gotoLogin = new Intent(activity, WebActivity.class);
          gotoLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          gotoLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          gotoLogin.putExtra("webview_url",
              "https://service.example/mobile/parent/memreg/login/login.asp");
          startActivity(gotoLogin);
          finish();

        } else if (url.contains("/mobile/parent/memreg/login/login.asp")) {
          resetSession();
        }
        super.onPageFinished(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Every navigation hides both header buttons and locks the drawer closed. They come back
        // only when a page calls setPageInfo, or, for the left button, on a load error. Hiding
        // with "none" leaves navMode unchanged.
        super.onPageStarted(view, url, favicon);

        // 현재 업데이트 된 URL 반영
        currentUrl = url;

        // 기본값을 일단 초기화
        setNavButton(menuButton, "none");
        setNavButton(restoreButton, "none");

        // 네비게이션 드로어 잠금
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Error callback used on older platform levels; it shows the home button so the user can
        // leave a failed page.
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.logInfo("onReceivedError()");

        // 네트워킹 에러 시
        setNavButton(menuButton, "home");
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Newer variant of the callback; it also fires for failed subresources, not only the main
        // page, and each time shows the home button.
        super.onReceivedError(view, request, error);
        Logger.logInfo("onReceivedError()");

        // 네트워킹 에러 시 (Sdk 23 이상시)
        setNavButton(menuButton, "home");
      }

      // Returning true means the WebView does not load the URL; false lets it load. Branches are
      // checked in order and the first match wins: a payment app scheme, store and antivirus
      // downloads, payment and security app schemes, apk downloads, the service's own hosts,
      // intent: links, market: links, and finally anything else goes to an external app.
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // A null URL is swallowed and nothing loads.
        if (url == null)
          return true;

        // ispmobile 스킴: 앱 설치 여부 확인/설치 유도
        if (url.startsWith("ispmobile://")) {
          // If the handling app is installed the link opens in it, tagged with this app's id;
          // otherwise the user is asked before that app's download page is loaded in this web
          // view.
          if (isAppInstalled(getApplicationContext(), "kvp.jjy.MispAndroid320")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            try {
              startActivity(intent);
            } catch (ActivityNotFoundException ex) {
              // With no activity to take the link, the WebView is left to try it itself.
              return false;
            }
            return true;
          } else {
            DialogUtils.showAlertDialog(activity, null,
                "확인버튼을 누르시면 구글플레이로 이동합니다.",
                "확인",
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    view.loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
                  }
                },
                "취소",
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                  }
                }
            );
            return true;
          }
        }

        // 웹뷰 핸들러 설정
        // 마켓/백신 다운로드 링크는 외부 앱으로 연다
        if ((url.startsWith("http://") || url.startsWith("https://")) &&
            (url.contains("market.android.com") || url.contains("m.ahnlab.com/kr/site/download"))) {

          Uri uri = Uri.parse(url);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          try {
            startActivity(intent);
            return true;
          } catch (ActivityNotFoundException e) {
            return false;
          }
          // 결제/보안 앱 호출
        } else if (url.contains("vguard") || url.contains("droidxantivirus") ||
            url.contains("smhyundaiansimclick://") || url.contains("smshinhanansimclick://") ||
            url.contains("smshinhancardusim://") || url.contains("smartwall://") ||
            url.contains("appfree://") || url.contains("v3mobile") ||
            url.endsWith(".apk") || url.contains("market://") ||
            url.contains("ansimclick") || url.contains("market://details?id=com.shcard.smartpay") ||
            url.contains("shinhan-sr-ansimclick://")) {

          Intent intent;
          try {
            // intent: URIs are parsed into the full intent they describe; other URIs give a view
            // intent on the URI.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
          } catch (URISyntaxException ex) {
            Log.e("Browser", "Bad URI " + url + ":" + ex.getMessage());
            return false;
          }
          try {
            if (url.startsWith("intent")) {
              // 처리할 앱이 없으면 마켓에서 검색
              if (getPackageManager().resolveActivity(intent, 0) == null) {
                String packagename = intent.getPackage();
                if (packagename == null)
                  return true;
                Uri uri = Uri.parse("market://search?q=pname:" + packagename);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
              }
              // Component and selector from the page are cleared and BROWSABLE is added, so only
              // activities that accept browser links can be started.
              intent.addCategory(Intent.CATEGORY_BROWSABLE);
              intent.setComponent(null);
              intent.setSelector(null);

              try {
                // startActivityIfNeeded returns false without starting anything when this activity
                // itself would be the handler.
                startActivityIfNeeded(intent, -1);
              } catch (ActivityNotFoundException e) {
                return false;
              }

            } else {
              Uri uri = Uri.parse(url);
              intent = new Intent(Intent.ACTION_VIEW, uri);
              startActivity(intent);
            }
          } catch (ActivityNotFoundException e) {
            Log.e("error ===>", e.getMessage());
            e.printStackTrace();
            return false;
          }
          return true;
          // apk 파일 다운로드
        } else if ((url.startsWith("http://") || url.startsWith("https://")) && url.endsWith(".apk")) {
          // The download runs in the background, and the base class result lets the WebView handle
          // the same URL as well.
          new ApkDownloadTask().execute(url);
          return super.shouldOverrideUrlLoading(view, url);
          // 웹킷(레이아웃 그릴때 사용하는 엔진)이 링크를 처리 - 앱 인터페이스가 열린 웹뷰에는 서비스 페이지만 연다
        } else if ((url.startsWith("http://") || url.startsWith("https://")) && isServiceUrl(url)) {
          // Pages whose host exactly matches one of the service's hosts load inside this WebView
          // and keep the bridges; web pages on other hosts fall through to the external handler at
          // the end.
          view.loadUrl(url);
          return true;
          // 액티비티 표출
        } else if (url.startsWith("intent://")) {
          try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
              // 페이지가 지정한 컴포넌트/셀렉터는 지우고 브라우저에서 열 수 있는 액티비티만 띄운다
              intent.addCategory(Intent.CATEGORY_BROWSABLE);
              intent.setComponent(null);
              intent.setSelector(null);
              startActivity(intent);
              finish();
            } else {
              DialogUtils.showAlertDialog(activity, null,
                  getString(R.string.guide_google_play),
                  getString(R.string.yes),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      Intent intent1 = new Intent(Intent.ACTION_VIEW);
                      // Points the store at the package named by the parsed intent link.
                      intent1.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                      startActivity(intent1);
                      finish();
                    }
                  },
                  getString(R.string.no),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      finish();
                    }
                  });
            }
            return true;

          } catch (Exception e) {
            // 처리할 수 없는 intent 링크는 웹뷰에 로드하지 않는다
            Logger.logError(e);
            // Returning true keeps the WebView from loading an intent: link that could not be
            // handled.
            return true;
          }

          // 구글 플레이스토어 호출
        } else if (url.startsWith("market://")) {
          try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (intent != null) {
              startActivity(intent);
            }
            return true;
          } catch (URISyntaxException ex) {
          }
        }
        // 기본 링크 설정 - 그 밖의 링크(외부 페이지, 전화, 메일 등)는 처리할 수 있는 앱으로 연다
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Everything not matched above, such as external web pages, tel: or mailto: links, goes to
        // whatever app handles it. With no handler the link is only logged, and the WebView never
        // loads it.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Logger.logError(e);
        }
        return true;
      }
    });

    // 웹크롬 클라이언트 설정
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Returning true tells the WebView the alert is handled here. result.confirm must be
        // called when the button is pressed, or the page's script stays blocked waiting.
        DialogUtils.showAlertDialog(
            activity,
            null,
            message,
            getString(R.string.confirm),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                result.confirm();
                dialog.dismiss();
              }
            },
            null,
            null
        );
        return true;
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // The OK button makes the page's confirm() return true and cancel makes it return false;
        // one of the two must be called for the script to go on.
        DialogUtils.showAlertDialog(
            activity,
            null,
            message,
            getString(R.string.confirm),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                result.confirm();
                dialog.dismiss();
              }
            },
            getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                result.cancel();
                dialog.dismiss();
              }
            }
        );
        return true;
      }
    });

    // 양 단말(Native - Web)에서 서로 콜 할 수 있도록 주입
    webView.addJavascriptInterface(webBridge, "toapp");
    webView.addJavascriptInterface(nativeBridge, "SnwNativeBridge");

    // URL 로딩
    if (autoLoginPending) {
      // Cleared so only this first load POSTs the login code.
      autoLoginPending = false;
      openPage(currentUrl);
    } else {
      webView.loadUrl(currentUrl);
    }
  }

  // 저장된 날짜와 확인 여부를 비교하여 프로모션 배너 표시
  private void fetchBannerLink() {
    // Only reached after device registration succeeds. Banner ids 1 and 2 get a dialog, other ids
    // are ignored, and errors are dropped.
    ApiClient.getInstance(activity).requestGetBannerLink(
        new ResultCallback<BannerLink>() {
          @Override
          public void success(BannerLink results, Response response) {
            switch (results.getBannerId()) {
              case 1:
              case 2:
                showBannerDialog(results);
                default:break;
            }
          }

          @Override
          public void handleError(ApiError error) {
          }

          // Shows the promotion unless it was marked today and the check flag is set. Example:
          // stored date equals today and check flag true gives no dialog; stored date is
          // yesterday, so the dialog shows whatever the flag says.
          private void showBannerDialog(final BannerLink bannerLink) {
            String pToday = AppUtils.getInstance(activity).getCurrentDate();
            int isChecked = 0;

            // 값 확인
            PrefsManager pref = PrefsManager.getInstance(activity);
            if(pToday.equals(pref.getShowPromotionDate()))
              isChecked =1;

            if (isChecked == 0 || !pref.getCheckPromotion()) {
              // 구성된 Dialog 보여주기
              PromotionDialog dlg = new PromotionDialog(activity, bannerLink.getBannerId(), bannerLink.getLink());
              dlg.show();
            }
          }
        });
  }

  // 장치 등록 요청 후 프로모션 배너 조회
  private void registerDevice() {
    // Sends the member key, platform "android", OS release, device model, device id and push
    // token; all are read at call time, after toLoginSuccess has stored them.
    PrefsManager pref = PrefsManager.getInstance(activity);
    String memberId = pref.getMemberKey();
    String phoneOs = android.os.Build.VERSION.RELEASE;
    String phoneModel = android.os.Build.MODEL;
    String phoneId = AppUtils.getInstance(activity).getDeviceId();
    String pushId = pref.getGcmToken();

    ApiClient.getInstance(activity).requestRegistDevice(memberId, "android", phoneOs, phoneModel, phoneId, pushId,
        new ResultCallback() {
          @Override
          public void success(Object results, Response response) {
            // 프로모션 배너 보여주기 (Dialog로 생성)
            fetchBannerLink();
          }

          @Override
          public void handleError(ApiError error) {
          }
        });
  }

  // [상단] 좌,우 nav buton show/hide & 액션 설정
  private void setNavButton(ImageView imageButton, String mode) {
    // Only menu, home and back change navMode, and navMode is shared by both buttons, so a right
    // button set to "back" also changes what the left button does. "none" and "reload" leave
    // navMode as it was. An unknown mode makes the button visible and keeps its current icon.
    if (TextUtils.isEmpty(mode) || mode.equals("none")) {
      imageButton.setVisibility(View.GONE);
    } else {
      imageButton.setVisibility(View.VISIBLE);
      int resIcon = -1;

      switch (mode) {
        case "menu":
          navMode = mode;
          resIcon = R.drawable.icon_list;
          break;

        case "home":
          navMode = mode;
          resIcon = R.drawable.icon_home;
          break;

        case "back":
          navMode = mode;
          resIcon = R.drawable.icon_back;
          break;

        case "reload":
          resIcon = R.drawable.icon_restore;
          break;
      }

      if (resIcon != -1) {
        imageButton.setImageResource(resIcon);
      }
    }
  }

  /**
   * The title is rendered as HTML, and an empty title keeps the previous one. The left button is
   * set before the right, so when both carry a navMode value the right one's wins; the drawer
   * unlocks only if navMode ends as menu.
   */
  private void updateHeader(String title, String leftButton, String rightButton) {
    if (!TextUtils.isEmpty(title)) {
      titleView.setText(Html.fromHtml(title));
    }

    setNavButton(menuButton, leftButton);
    setNavButton(restoreButton, rightButton);

    // 메뉴 모드이면 드로어 잠금 해제
    if (navMode.equals("menu"))
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  }

  // 서비스 페이지인지 확인 (앱 인터페이스를 열어 둘 페이지)
  private boolean isServiceUrl(String url) {
    // The host must match exactly, so a subdomain of a listed host is not treated as a service
    // page.
    String host = Uri.parse(url).getHost();
    return "service.example".equals(host) || "img.service.example".equals(host) || "portal.example".equals(host);
  }

  // App 설치 여부 확인
  private boolean isAppInstalled(Context context, String pkgname) {
    // A package lookup that throws NameNotFoundException counts as not installed.
    try {
      context.getPackageManager().getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Downloads the URL one byte at a time into a file with a fixed name and, on success, opens the
   * package installer on that file under external storage. It returns the file name, or an empty
   * string after an I/O error.
   */
  private class ApkDownloadTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... args) {
      URL url = null;
      try {
        url = new URL(args[0]);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }

      try {
        String fileName = "";
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.connect();

        InputStream is = conn.getInputStream();

        File file = new File("sdcard/v3mobile.apk");
        fileName = "v3mobile.apk";

        // createNewFile returns false when the file already exists; then nothing is written and
        // the name is still returned.
        if (file.createNewFile()) {
          FileOutputStream fos = new FileOutputStream("sdcard/v3mobile.apk");

          int ch = 0;
          while ((ch = is.read()) != -1) {
            fos.write(ch);
          }
          fos.close();
        }
        return fileName;

      } catch (IOException e) {
        e.printStackTrace();
      }

      return "";
    }

    @Override
    protected void onPostExecute(String args) {
      // An empty string marks a failed download, and no installer is opened.
      if (!"".equals(args)) {
        showToast("download complete");
        File file = new File(Environment.getExternalStorageDirectory() + "/" + args);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // 액티비티 종료 액션 처리
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  public void goBackOrFinish() {
    // Used for the back nav mode: walks the web history and finishes once there is none.
    if (webView.canGoBack())
      webView.goBack();
    else
      finish();
  }

  public void openLoginOrMainPage() {
    // 회원 키를 가져온다.
    PrefsManager pref = PrefsManager.getInstance(activity);
    String registId = pref.getMemberKey();

    // registId 가 존재하면 로그인이 되었다고 판단하고, main으로 이동. 아니면 login으로 이동
    webView.loadUrl((TextUtils.isEmpty(registId))
        ? "https://service.example/mobile/parent/memreg/login/login.asp"
        : "http://service.example:8615/mobile/parent/main/default.asp");
  }

  public void handleBackPress() {
    // Order matters: an open drawer closes first, then the listed section pages return to the main
    // page, and only otherwise does the double-press quit apply.
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      closeDrawer();
      return;
    }
    // 지정된 페이지에서는 메인 화면으로 이동
    if (isWhitelistedUrl()) {
      loadUrl("http://service.example:8615/mobile/parent/main/default.asp");
      return;
    }

    // Example: presses at 0 and 2500 ms quit, since the gap is not over 3000; presses at 0 and
    // 3500 ms only show the warning again and reset the timer. Session cookies are cleared before
    // finishing.
    long currentTime = System.currentTimeMillis();
    if ((currentTime - lastBackPressTime) > 3000L) {
      lastBackPressTime = currentTime;
      showToastResource(R.string.warn_quit_app);
    } else {
      WebUtils.getInstance(activity).clearSessionCookies();
      finish();
    }
  }

  public void openDrawer() {
    drawerLayout.openDrawer(GravityCompat.START);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // PUBLIC - 로딩 시작/종료
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  public void showLoading() {
    // A dialog that is showing is dismissed before a new one replaces the reference, so repeated
    // start calls leave one dialog on screen.
    if(loadingDialog != null && loadingDialog.isShowing())
      hideLoading();

    loadingDialog = new LoadingDialog(WebActivity.this);
    loadingDialog.show();
  }

  public void hideLoading() {
    // Keeps the reference; the next showLoading replaces it.
    DialogUtils.dismissDialog(loadingDialog);
  }
}
