/*
 * Wraps AlertDialog behind a Builder that stores the title, message, cancelability and up to two
 * buttons, then applies them all in create. Button listeners are View.OnClickListener rather than
 * DialogInterface ones. clickOf adapts each one by looking up the tapped Button with
 * getButton(which). AlertDialog closes itself after a button click, so a listener runs while the
 * dialog is going away.
 */
package kr.co.callalin.toy.android.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The account SDK's alert: a message with up to two buttons whose click listeners get the button.
 */
public class NXPAlertDialog extends AlertDialog {

    protected NXPAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        /**
         * The alert is cancelable by default, so Back closes it unless setCancelable(false) is
         * called.
         */
        private boolean cancelable = true;
        private String positiveText;
        private View.OnClickListener positiveListener;
        private String negativeText;
        private View.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public NXPAlertDialog create() {
            NXPAlertDialog dialog = new NXPAlertDialog(context);
            // The title is set only when given, so a null title leaves the alert without one; the
            // message is always set, even when null.
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            // A button is added only when its text is given. A null listener still gives a button
            // that just closes the alert, as with showTermsDetail's confirm button.
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, clickOf(dialog, positiveListener));
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, clickOf(dialog, negativeListener));
            }
            return dialog;
        }

        private DialogInterface.OnClickListener clickOf(final NXPAlertDialog dialog, final View.OnClickListener listener) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so getButton returns the tapped
                    // Button.
                    if (listener != null) {
                        listener.onClick(dialog.getButton(which));
                    }
                }
            };
        }
    }
}
