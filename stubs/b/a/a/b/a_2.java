// Stands in for the obfuscated popup-dialog library class b.a.a.b.a_2 (with its builder c_2 and
// button listener d_2). Written from the app's calls; it builds a plain framework AlertDialog.
package b.a.a.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class a_2 {

    /** Runs with the dialog when one of its buttons is clicked; the dialog is dismissed after. */
    public interface d_2 {
        void a(a_2 dialog);
    }

    private AlertDialog dialog;

    private a_2() {
    }

    /** The framework dialog that is shown, for code that needs to reach it (e.g. tests). */
    public AlertDialog getDialog() {
        return dialog;
    }

    public static class c_2 {
        private final Activity activity;
        private CharSequence title;
        private CharSequence message;
        private boolean cancelable = true;
        private boolean animated = true;
        private int iconRes;
        private View view;
        private CharSequence negativeText;
        private int negativeColorRes;
        private d_2 negativeListener;
        private CharSequence positiveText;
        private int positiveColorRes;
        private d_2 positiveListener;
        private int buttonTextColorRes;

        public c_2(Activity activity) {
            this.activity = activity;
        }

        /** Title text. */
        public c_2 p(String title) {
            this.title = title;
            return this;
        }

        /** Title string resource. */
        public c_2 o(int titleRes) {
            this.title = activity.getString(titleRes);
            return this;
        }

        /** Message text. */
        public c_2 g(String message) {
            this.message = message;
            return this;
        }

        /** Message string resource. */
        public c_2 f(int messageRes) {
            this.message = activity.getString(messageRes);
            return this;
        }

        /** Whether back and a touch outside close the dialog. */
        public c_2 e(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Whether the dialog window animates in and out. */
        public c_2 a(boolean animated) {
            this.animated = animated;
            return this;
        }

        /** Icon drawable resource shown next to the title. */
        public c_2 i(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /** Custom view shown below the message. */
        public c_2 h(View view) {
            this.view = view;
            return this;
        }

        /** Negative button text. */
        public c_2 j(String text) {
            this.negativeText = text;
            return this;
        }

        /** Negative button background colour resource. */
        public c_2 k(int colorRes) {
            this.negativeColorRes = colorRes;
            return this;
        }

        /** Negative button listener. */
        public c_2 c(d_2 listener) {
            this.negativeListener = listener;
            return this;
        }

        /** Positive button text. */
        public c_2 m(String text) {
            this.positiveText = text;
            return this;
        }

        /** Positive button background colour resource. */
        public c_2 l(int colorRes) {
            this.positiveColorRes = colorRes;
            return this;
        }

        /** Positive button listener. */
        public c_2 d(d_2 listener) {
            this.positiveListener = listener;
            return this;
        }

        /** Text colour resource of both buttons. */
        public c_2 n(int colorRes) {
            this.buttonTextColorRes = colorRes;
            return this;
        }

        /** Builds the dialog, shows it and returns it. */
        public a_2 q() {
            final a_2 result = new a_2();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable);
            if (iconRes != 0) {
                builder.setIcon(iconRes);
            }
            if (view != null) {
                builder.setView(view);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, clickRunning(negativeListener, result));
            }
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, clickRunning(positiveListener, result));
            }
            result.dialog = builder.create();
            result.dialog.setCanceledOnTouchOutside(cancelable);
            if (!animated && result.dialog.getWindow() != null) {
                result.dialog.getWindow().setWindowAnimations(0);
            }
            result.dialog.show();
            style(result.dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeColorRes);
            style(result.dialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveColorRes);
            return result;
        }

        // The framework dismisses the dialog right after this listener returns.
        private static DialogInterface.OnClickListener clickRunning(final d_2 listener, final a_2 dialog) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (listener != null) {
                        listener.a(dialog);
                    }
                }
            };
        }

        @SuppressWarnings("deprecation")
        private void style(Button button, int backgroundColorRes) {
            if (button == null) {
                return;
            }
            if (backgroundColorRes != 0) {
                button.setBackgroundColor(activity.getResources().getColor(backgroundColorRes));
            }
            if (buttonTextColorRes != 0) {
                button.setTextColor(activity.getResources().getColor(buttonTextColorRes));
            }
        }
    }
}
