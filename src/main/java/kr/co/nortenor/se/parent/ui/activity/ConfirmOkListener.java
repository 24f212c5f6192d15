/*
 * Handles the positive button of the dialog that ConfirmDialogRunnable shows: loads the runnable's
 * OK script into the web view unconditionally, then dismisses the dialog.
 */
package kr.co.nortenor.se.parent.ui.activity;

import android.content.DialogInterface;

class ConfirmOkListener implements DialogInterface.OnClickListener {

    ConfirmDialogRunnable runnable;

    ConfirmOkListener(ConfirmDialogRunnable dialogRunnable) {
        runnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.webActivity.webView.loadUrl(runnable.yesFunc);
        dialog.dismiss();
    }
}
