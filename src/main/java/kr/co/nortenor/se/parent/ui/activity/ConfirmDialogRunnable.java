/*
 * Holds the title, body, button labels and both scripts from a page's confirm request. When run on
 * the main thread it shows an alert whose buttons are wired to ConfirmOkListener and
 * ConfirmCancelListener. Both listeners read their script and web view back from this object, so
 * its fields must stay set until a button is pressed.
 */
package kr.co.nortenor.se.parent.ui.activity;

import kr.co.nortenor.se.parent.util.DialogUtils;

class ConfirmDialogRunnable implements Runnable {

    WebActivity webActivity;
    String msgTitle;
    String msgBody;
    String yesText;
    String yesFunc;
    String noText;
    String noFunc;

    ConfirmDialogRunnable(WebActivity activity, String title, String message,
                          String okText, String okFunc, String cancelText, String cancelFunc) {
        webActivity = activity;
        msgTitle = title;
        msgBody = message;
        yesText = okText;
        yesFunc = okFunc;
        noText = cancelText;
        noFunc = cancelFunc;
    }

    @Override
    public void run() {
        DialogUtils.showAlertDialog(webActivity.activity, msgTitle, msgBody,
                yesText, new ConfirmOkListener(this),
                noText, new ConfirmCancelListener(this));
    }
}
