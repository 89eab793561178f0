/*
 * Both show methods go through dismissProgress before building a dialog, so the static field holds
 * only the newest dialog, or null.
 */
package com.belbelio.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time; showing a new one dismisses the previous.
 */
public class ProgressDialogHelper {

    private static ProgressDialog progressDialog;

    public static void showProgress(Context context) {
        showCancelableProgress(context, false);
    }

    public static void showCancelableProgress(Context context, boolean cancelable) {
        dismissProgress();
        // A null context or a finishing activity gets no dialog, yet the earlier one is still
        // dismissed and the field stays null.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared even when the dialog is already hidden, as after a user cancel.
            progressDialog = null;
        }
    }
}
