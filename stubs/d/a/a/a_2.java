// Stands in for the obfuscated app-rating prompt library class d.a.a.a_2 (with its listener g_2).
// Written from the app's calls; it shows a plain framework AlertDialog with a RatingBar, at most
// once, remembered in its own preferences file, "rating_prompt".
package d.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

public class a_2 {

    /** a(rating) for 4 or 5 stars (the prompt closes itself); b(rating, prompt) for fewer. */
    public interface g_2 {
        void a(int rating);

        void b(int rating, a_2 dialog);
    }

    private static final String PREFS = "rating_prompt";
    private static final String KEY_SHOWN = "shown";
    private static final int HIGH_RATING = 4;

    private final Activity activity;
    private boolean cancelable;
    private g_2 listener;
    private AlertDialog dialog;

    private a_2(Activity activity) {
        this.activity = activity;
    }

    /** Makes a prompt for the activity. */
    public static a_2 z(Activity activity) {
        return new a_2(activity);
    }

    /** Whether back and a touch outside close the prompt. */
    public a_2 x(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** Sets the listener. */
    public a_2 v(g_2 listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the prompt, unless it was shown before. */
    public void l() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_SHOWN, false) || activity.isFinishing()) {
            return;
        }
        prefs.edit().putBoolean(KEY_SHOWN, true).apply();
        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float value, boolean fromUser) {
                onRated(Math.round(value));
            }
        });
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy " + appName + ", please take a moment to rate it.")
                .setView(frame)
                .setNegativeButton("NOT NOW", null)
                .setCancelable(cancelable)
                .create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    /** Dismisses the prompt. */
    public void q() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void onRated(int rating) {
        if (rating <= 0) {
            return;
        }
        if (rating >= HIGH_RATING) {
            if (listener != null) {
                listener.a(rating);
            }
            q();
        } else if (listener != null) {
            listener.b(rating, this);
        } else {
            q();
        }
    }
}
