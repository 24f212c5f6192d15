/*
 * Base for activities whose layout holds a navigation drawer with menu rows, a push toggle, an
 * update icon, a version label, the member's name and a logout icon. A subclass sets its content
 * view and then calls initialize, which binds the views, fills them from PrefsManager and attaches
 * one shared click listener. Menu rows close the drawer and pass an absolute page address to the
 * subclass's loadUrl, and the logout icon goes to the subclass's onLogout. The push toggle asks
 * for confirmation and sends the choice through ApiClient; on success it stores the server's
 * answer in PrefsManager and then repaints the button.
 */
package kr.co.nortenor.se.parent.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import kr.co.nortenor.se.parent.R;
import kr.co.nortenor.se.parent.config.AppConfig;
import kr.co.nortenor.se.parent.prefs.PrefsManager;
import kr.co.nortenor.se.parent.retrofit.ApiClient;
import kr.co.nortenor.se.parent.retrofit.ApiError;
import kr.co.nortenor.se.parent.retrofit.ResultCallback;
import kr.co.nortenor.se.parent.retrofit.model.PushState;
import kr.co.nortenor.se.parent.ui.component.FontedTextView;
import kr.co.nortenor.se.parent.util.AppUtils;
import kr.co.nortenor.se.parent.util.DialogUtils;
import kr.co.nortenor.se.parent.util.ToastUtil;

import retrofit.client.Response;

public abstract class BaseDrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Set to this by initialize; the listeners, dialogs and singleton lookups that use it need
     * initialize to have run first.
     */
    private BaseDrawerActivity activity;
    private LinearLayout pushOnOffLayout;
    private ImageView updateImage;
    private FontedTextView memberNameText;

    /**
     * Protected so subclasses can reach the drawer; closeDrawer needs it bound by initialize.
     */
    protected DrawerLayout drawerLayout;

    /**
     * One listener serves every clickable drawer view and dispatches on the view id; an id with no
     * case is ignored. It reads the activity field, so it works only after initialize has set it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int resId = v.getId();
            switch (resId){
                case R.id.lnaTransparentLayout:
                    closeDrawer();
                    break;

                case R.id.lnaLectureInfo:
                    openPage("/mobile/parent/main/default.asp");
                    break;

                case R.id.lnaAbsence:
                    openPage("/mobile/parent/attendance/default.asp");
                    break;

                case R.id.lnaStudy:
                    openPage("/mobile/parent/learning/default.asp");
                    break;

                case R.id.lnaSchedule:
                    openPage("/mobile/parent/schedule/default.asp");
                    break;

                case R.id.lnaTestResult:
                    openPage("/mobile/parent/exam/default.asp");
                    break;

                case R.id.lnaNotice:
                    openPage("/mobile/parent/board/notice/notice.asp");
                    break;

                case R.id.lnaChildrenManagement:
                    openPage("/mobile/parent/memreg/sibling/default.asp");
                    break;

                case R.id.lnaMiddleStory:
                    openPage("/mobile/parent/promotion/story/default.asp");
                    break;

                case R.id.lnaMiddleNo1mbest:
                    openPage("/mobile/parent/promotion/number1/default.asp");
                    break;

                case R.id.lnaMiddleEvent:
                    openPage("/mobile/parent/promotion/event/default.asp");
                    break;

                case R.id.lnaKakaoStoryLayout:
                    openKakaoStory();
                    break;

                case R.id.btnPushOn:
                    confirmPushChange(true);
                    break;

                case R.id.btnPushOff:
                    confirmPushChange(false);
                    break;

                case R.id.imgUpdate:
                    AppUtils.getInstance(activity).openAppStore();
                    break;

                case R.id.imgLogout:
                    onLogout();
                    break;
            }
        }
    };

    /**
     * Receives the full address built by openPage, after the drawer has been asked to close.
     */
    protected abstract void loadUrl(String url);
    /**
     * Called when the logout icon is tapped; the base class clears nothing itself.
     */
    protected abstract void onLogout();

    /**
     * Shows the on or off background for the toggle; it changes no stored state.
     */
    private void updatePushButton(boolean isPushEnabled)
    {
        if(isPushEnabled){
            pushOnOffLayout.setBackgroundResource(R.drawable.btn_on);
        }
        else{
            pushOnOffLayout.setBackgroundResource(R.drawable.btn_off);
        }
    }

    /**
     * Sends the requested push state with the stored member key. The preference and the button
     * change only when the server replies with success, and then only to the state it returns.
     */
    private void requestPushState(final boolean isPushEnabled)
    {
        final String memberKey = PrefsManager.getInstance(activity).getMemberKey();
        // On sends AppConfig.PUSH_ON and off sends AppConfig.PUSH_OFF, both as decimal
        // strings.
        final int pushValue = isPushEnabled ? AppConfig.PUSH_ON : AppConfig.PUSH_OFF;

        ApiClient.getInstance(activity).requestSetPushState(memberKey, Integer.toString(pushValue), new ResultCallback<PushState>()
        {
            @Override
            public void success(PushState state, Response response)
            {
                // Only a returned state equal to AppConfig.PUSH_OFF counts as off. Any other value,
                // even one matching neither constant, is stored as on.
                boolean pushState = true;

                if(state.getState() != AppConfig.PUSH_ON){
                    if(state.getState() == AppConfig.PUSH_OFF){
                        pushState = false;
                    }
                }

                PrefsManager.getInstance(activity).setEnablePush(pushState);
                updatePushButton(pushState);
            }

            // On failure nothing is stored and the button keeps its old look, so it still shows
            // the saved preference.
            @Override
            public void handleError(ApiError error)
            {
                DialogUtils.showAlertDialog(activity, getString(R.string.dialog_title_notification),
                    getString(R.string.fail_change_setting), getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null);
            }
        });
    }

    /**
     * Closes the drawer, then puts a fixed host and port in front of the path. A path such as
     * /mobile/parent/exam/default.asp reaches loadUrl as that base address followed by the path.
     */
    private void openPage(String uri)
    {
        closeDrawer();
        final String loadUrl = "http://portal.example:8615" + uri;
        loadUrl(loadUrl);
    }

    /**
     * Tapping the button that matches the saved state does nothing, and no dialog or request is
     * made. For example, with push saved as on, tapping the on button returns at once, while
     * tapping off asks for confirmation.
     */
    private void confirmPushChange(final boolean isPushEnabled)
    {
        final boolean enable = PrefsManager.getInstance(this).getEnablePush();

        if(enable == isPushEnabled){
            return;
        }
        else {
            String msg;

            if(isPushEnabled){
                msg = getString(R.string.set_push_on);
            }
            else{
                msg = getString(R.string.set_push_off);
            }

            DialogUtils.showAlertDialog(activity, getString(R.string.dialog_title_notification),
                msg, getString(R.string.confirm),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The request starts only on confirm; cancel just closes the dialog and
                        // leaves everything unchanged.
                        requestPushState(isPushEnabled);
                        dialog.dismiss();
                    }
                }, getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        }
    }

    /**
     * The update icon shows only when the market version code saved in preferences is strictly
     * greater than the installed one. Installed 12 with market 13 shows it, while 13 with 13, or
     * 14 with 13, hides it.
     */
    private void refreshUpdateIcon()
    {
        final PrefsManager prefsMng = PrefsManager.getInstance(activity);
        final int marketAppVerCode = prefsMng.getMarketAppVerCode();
        final int installedAppVerCode = AppUtils.getInstance(activity).getVersionCode();

        int show = View.GONE;

        if(installedAppVerCode < marketAppVerCode){
            show = View.VISIBLE;
        }

        updateImage.setVisibility(show);
    }

    private void showVersionName()
    {
        final FontedTextView versionText = (FontedTextView)findViewById(R.id.txtVersionName);

        final String appVerName = AppUtils.getInstance(BaseDrawerActivity.this).getVersionName();
        // Joins the label string and the installed version name with one space between them.
        final String verName = String.format("%s %s", getString(R.string.app_ver_name), appVerName);
        versionText.setText(verName);
    }

    /**
     * The content view must hold every id looked up here. The toggle's first look comes from the
     * saved preference, not from the server.
     */
    private void initViews()
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        pushOnOffLayout = (LinearLayout)findViewById(R.id.lnaPushOnOff);
        updateImage = (ImageView)findViewById(R.id.imgUpdate);
        memberNameText = (FontedTextView)findViewById(R.id.txtMemberName);

        updatePushButton(PrefsManager.getInstance(this).getEnablePush());
        showVersionName();
        refreshUpdateIcon();
        updateMemberName();
    }

    /**
     * Opens a fixed web address in whatever app handles ACTION_VIEW; NEW_TASK starts it outside
     * this activity's task.
     */
    private void openKakaoStory()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/common/link/insta.asp"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Each listed view must exist in the layout, because a missing one makes findViewById return
     * null and this call throw.
     */
    private void setClickListeners()
    {
        findViewById(R.id.lnaTransparentLayout).setOnClickListener(clickListener);
        findViewById(R.id.lnaLectureInfo).setOnClickListener(clickListener);
        findViewById(R.id.lnaAbsence).setOnClickListener(clickListener);
        findViewById(R.id.lnaStudy).setOnClickListener(clickListener);
        findViewById(R.id.lnaSchedule).setOnClickListener(clickListener);
        findViewById(R.id.lnaTestResult).setOnClickListener(clickListener);
        findViewById(R.id.lnaNotice).setOnClickListener(clickListener);
        findViewById(R.id.lnaChildrenManagement).setOnClickListener(clickListener);
        findViewById(R.id.lnaMiddleStory).setOnClickListener(clickListener);
        findViewById(R.id.lnaMiddleNo1mbest).setOnClickListener(clickListener);
        findViewById(R.id.lnaMiddleEvent).setOnClickListener(clickListener);
        findViewById(R.id.lnaKakaoStoryLayout).setOnClickListener(clickListener);
        findViewById(R.id.btnPushOn).setOnClickListener(clickListener);
        findViewById(R.id.btnPushOff).setOnClickListener(clickListener);
        findViewById(R.id.imgUpdate).setOnClickListener(clickListener);
        findViewById(R.id.imgLogout).setOnClickListener(clickListener);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Returning false leaves the chosen menu item unmarked; drawer navigation goes through the
        // click listener instead.
        return false;
    }

    public void showToast(String message)
    {
        ToastUtil.showToast(this, message);
    }

    public void showToastResource(int id)
    {
        ToastUtil.showToastResource(this, id);
    }

    protected void closeDrawer()
    {
        // close the drawer on the start side
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Reads the member name from preferences on every call, so calling it again after the stored
     * name changes shows the new name.
     */
    protected void updateMemberName()
    {
        memberNameText.setText(PrefsManager.getInstance(activity).getMemberName());
    }

    /**
     * Must run after the content view is set. The activity reference is assigned first because
     * initViews and the click listener depend on it.
     */
    protected void initialize()
    {
        activity = this;

        initViews();
        setClickListeners();
    }
}
