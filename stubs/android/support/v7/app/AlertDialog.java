// Stand-in for the support library's android.support.v7.app.AlertDialog: a framework android.app.AlertDialog, with the builder's obfuscated method names that the callers use.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        protected final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** Lets the dialog be cancelled (back key, touch outside); the cancel listener then hears it. */
        public Builder a() {
            cancelable = true;
            return this;
        }

        /** The dialog's content view. */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** The message shown above the buttons. */
        public Builder b(String message) {
            this.message = message;
            return this;
        }

        /** Adds the positive (OK) button; the listener hears which == BUTTON_POSITIVE. */
        public Builder a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** Adds the negative (Cancel) button; the listener hears which == BUTTON_NEGATIVE. */
        public Builder b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog; show() shows it. */
        public AlertDialog b() {
            return apply(new AlertDialog(context));
        }

        protected <D extends AlertDialog> D apply(D dialog) {
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
