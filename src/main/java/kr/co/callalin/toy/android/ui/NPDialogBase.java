/*
 * Subclasses get the attached Activity in the activity field from onAttach, and both runOnUiThread
 * and the progress dialog use it. Before attach, runOnUiThread does nothing. The progress dialog
 * is dismissed in onDestroyView, so it does not outlive the fragment's view.
 */
package kr.co.callalin.toy.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

/**
 * The account SDK's dialog base: the dialog takes the theme in its "android:theme" argument, a Back
 * key reaches onBackPressed, and a progress dialog covers requests in flight.
 */
public class NPDialogBase extends DialogFragment {
    private static final String KEY_THEME = "android:theme";

    protected Activity activity;
    private ProgressDialog progressDialog;

    public static int getToyDefaultTheme(Activity activity) {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity.
        activity = (Activity) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments or a missing key give theme 0, which makes Dialog use the context's
        // default dialog theme.
        int theme = getArguments() == null ? 0 : getArguments().getInt(KEY_THEME);
        return new Dialog(getActivity(), theme) {
            @Override
            public void onBackPressed() {
                NPDialogBase.this.onBackPressed();
            }
        };
    }

    /**
     * Back closes the dialog; subclasses decide first.
     */
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onDestroyView() {
        dismissProgressDialog();
        super.onDestroyView();
    }

    public void runOnUiThread(Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    public void showProgressDialog() {
        // It is created lazily and then reused, so repeated calls show the same dialog;
        // setCancelable(false) keeps Back from closing it while a request runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (isShowingProgressDialog()) {
            progressDialog.dismiss();
        }
    }

    public boolean isShowingProgressDialog() {
        return progressDialog != null && progressDialog.isShowing();
    }
}
