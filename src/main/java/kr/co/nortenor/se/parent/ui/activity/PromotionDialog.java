/*
 * Full-screen translucent dialog that loads a promotion page in a WebView and lets the page open
 * http or https links in an external browser through a JavaScript bridge named toapp. onCreate
 * dims the window, inflates the layout, binds the views, configures and loads the WebView, then
 * attaches click handlers, in that order because the later steps use the views bindViews finds.
 * Closing with the close image or the back key stores the checkbox state and the current date in
 * preferences before dismissing.
 */
package kr.co.nortenor.se.parent.ui.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.co.nortenor.se.parent.R;
import kr.co.nortenor.se.parent.prefs.PrefsManager;
import kr.co.nortenor.se.parent.util.AppUtils;
import kr.co.nortenor.se.parent.util.Logger;

// 프로모션 웹페이지를 보여주는 다이얼로그
public class PromotionDialog extends Dialog {

    private WebView webView;

    private String url;
    private LinearLayout checkBoxLayout;
    /**
     * Starts false, so closing without tapping the checkbox stores false.
     */
    private boolean checked = false;
    private ImageView checkBoxImage;
    private ImageView closeImage;

    public PromotionDialog(Context context, int bannerId, String promotionUrl) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        url = promotionUrl;
    }

    // webviewClient
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning the default result lets the WebView load each link itself instead of
            // handing it to another app.
            return super.shouldOverrideUrlLoading(view, url);
        }

    };

    private void initWebView() {

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to call the toapp bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName(getContext().getString(R.string.encoding_and_decoding_charsetName));
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // File URLs may not read other files or cross-origin content; these setters exist from
            // API 16, hence the version check.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        webView.setNetworkAvailable(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An https page may not load http sub-resources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setWebViewClient(webViewClient);
        // Exposes goExBrowser to page scripts as toapp.goExBrowser(url).
        webView.addJavascriptInterface(new ExternalBrowserBridge(), "toapp");
        // Loaded last so the client and the bridge are in place before the page's scripts run.
        webView.loadUrl(url);
    }

    private void bindViews() {
        checkBoxLayout = (LinearLayout) findViewById(R.id.lnaCheckBox);
        checkBoxImage = (ImageView) findViewById(R.id.imgCheckBox);
        closeImage = (ImageView) findViewById(R.id.imgClose);
        webView = (WebView) findViewById(R.id.dialogWebView);
    }

    private void toggleCheckBox() {
        // Each tap flips the state and swaps the checkbox image to match.
        checked = !checked;
        checkBoxImage.setImageResource(checked ? R.drawable.check_check : R.drawable.check_box);
    }

    private void saveAndClose() {
        // 체크 상태와 표시 날짜를 저장한 후 팝업 창을 종료한다.
        PrefsManager prefsMgr = PrefsManager.getInstance(getContext());
        // Both values are written on every close, so an unticked close overwrites an earlier true.
        prefsMgr.setCheckPromotion(checked);
        prefsMgr.setShowPromotionDate(AppUtils.getInstance(getContext()).getCurrentDate());
        dismiss();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 체크박스와 종료 클릭
            switch (v.getId()) {
                // The whole checkbox row, not only the image, toggles the state.
                case R.id.lnaCheckBox:
                    toggleCheckBox();
                    break;
                case R.id.imgClose:
                    saveAndClose();
                    break;
                default:
                    break;

            }
        }
    };

    private void bindClickListeners() {
        checkBoxLayout.setOnClickListener(clickListener);
        closeImage.setOnClickListener(clickListener);
    }

    @Override
    public void onBackPressed() {
        // Back is handled like the close button, so the check state is saved as well.
        saveAndClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Dims what lies behind the dialog by 0.8, while the translucent theme from the
        // constructor keeps the dialog's own background see-through.
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.dialog_promotion_popup);
        // bindViews must come before initWebView and bindClickListeners, which use the views it
        // finds.
        bindViews();
        initWebView();
        bindClickListeners();
    }

    public class ExternalBrowserBridge {

        @JavascriptInterface
        public void goExBrowser(String url) {
            // Called from page JavaScript on a WebView thread, not the UI thread.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // 웹 링크만 외부 브라우저로 연다
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                return;
            // NEW_TASK lets startActivity work even when the dialog's Context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app to handle the link, the error is only logged and the dialog stays
                // open.
                Logger.logError(e);
            }
        }
    }
}
