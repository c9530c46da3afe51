// Stands in for the popup-dialog library's BottomDialog (with its Builder and ButtonCallback).
// Written from the app's calls; it builds a plain framework AlertDialog.
package com.github.javiersantos.bottomdialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class BottomDialog {

    /** Runs with the dialog when one of its buttons is clicked. */
    public interface ButtonCallback {
        void onClick(BottomDialog dialog);
    }

    private AlertDialog dialog;

    private BottomDialog() {
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence title;
        private CharSequence content;
        private boolean cancelable = true;
        private boolean autoDismiss = true;
        private int iconRes;
        private View view;
        private CharSequence negativeText;
        private int negativeTextColorRes;
        private ButtonCallback negativeCallback;
        private CharSequence positiveText;
        private int positiveBackgroundColorRes;
        private int positiveTextColorRes;
        private ButtonCallback positiveCallback;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleRes) {
            this.title = activity.getString(titleRes);
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setContent(int contentRes) {
            this.content = activity.getString(contentRes);
            return this;
        }

        /** Whether back and a touch outside close the dialog. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Whether a button click closes the dialog after its callback has run. */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /** Icon drawable resource shown next to the title. */
        public Builder setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /** Custom view shown below the content. */
        public Builder setCustomView(View view) {
            this.view = view;
            return this;
        }

        public Builder setNegativeText(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setNegativeTextColorResource(int colorRes) {
            this.negativeTextColorRes = colorRes;
            return this;
        }

        public Builder onNegative(ButtonCallback callback) {
            this.negativeCallback = callback;
            return this;
        }

        public Builder setPositiveText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setPositiveBackgroundColorResource(int colorRes) {
            this.positiveBackgroundColorRes = colorRes;
            return this;
        }

        public Builder setPositiveTextColorResource(int colorRes) {
            this.positiveTextColorRes = colorRes;
            return this;
        }

        public Builder onPositive(ButtonCallback callback) {
            this.positiveCallback = callback;
            return this;
        }

        /** Builds the dialog, shows it and returns it. */
        public BottomDialog show() {
            final BottomDialog result = new BottomDialog();
            // This is a framework AlertDialog, so the title, message, icon and buttons take its
            // standard layout rather than the library's own dialog view anchored at the bottom of
            // the screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(content)
                    .setCancelable(cancelable);
            if (iconRes != 0) {
                builder.setIcon(iconRes);
            }
            if (view != null) {
                builder.setView(view);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, null);
            }
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, null);
            }
            result.dialog = builder.create();
            result.dialog.setCanceledOnTouchOutside(cancelable);
            result.dialog.show();
            wire(result, DialogInterface.BUTTON_NEGATIVE, negativeCallback, 0, negativeTextColorRes);
            wire(result, DialogInterface.BUTTON_POSITIVE, positiveCallback, positiveBackgroundColorRes,
                    positiveTextColorRes);
            return result;
        }

        @SuppressWarnings("deprecation")
        private void wire(final BottomDialog dialog, int which, final ButtonCallback callback,
                int backgroundColorRes, int textColorRes) {
            Button button = dialog.dialog.getButton(which);
            if (button == null) {
                return;
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onClick(dialog);
                    }
                    if (autoDismiss) {
                        dialog.dialog.dismiss();
                    }
                }
            });
            if (backgroundColorRes != 0) {
                button.setBackgroundColor(activity.getResources().getColor(backgroundColorRes));
            }
            if (textColorRes != 0) {
                button.setTextColor(activity.getResources().getColor(textColorRes));
            }
        }
    }
}
