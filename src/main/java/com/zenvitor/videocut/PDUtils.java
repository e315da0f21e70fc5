/*
 * Keeps at most one progress dialog in a static field; showing a new one closes the old one first.
 */
package com.zenvitor.videocut;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One modal "please wait" dialog for the cutting screens.
 */
public class PDUtils {

    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context, String message) {
        closeProgressDialog();
        progressDialog = new ProgressDialog(context);
        // The dialog is not cancelable, so the back key cannot dismiss it; only
        // closeProgressDialog does.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public static void closeProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window of its activity is already gone
            }
            // The field is cleared even when dismiss failed, so the next call starts fresh.
            progressDialog = null;
        }
    }
}
