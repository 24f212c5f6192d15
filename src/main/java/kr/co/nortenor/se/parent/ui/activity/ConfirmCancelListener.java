/*
 * Handles the negative button of the dialog that ConfirmDialogRunnable shows: loads the runnable's
 * cancel script into the web view only when one was given, then dismisses the dialog.
 */
package kr.co.nortenor.se.parent.ui.activity;

import android.content.DialogInterface;

class ConfirmCancelListener implements DialogInterface.OnClickListener {

    ConfirmDialogRunnable runnable;

    ConfirmCancelListener(ConfirmDialogRunnable dialogRunnable) {
        runnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (runnable.noFunc != null)
            runnable.webActivity.webView.loadUrl(runnable.noFunc);
        dialog.dismiss();
    }
}
