package com.elvavo.aod.common;

import android.app.Activity;
import android.view.View;

import java.util.Random;

/**
 * Burn-in protection for the always-on screen: moves a view to a new spot near its place.
 */
public final class SystemUiHelper {

    /**
     * The largest shift, in pixels, from the view's laid-out place on either axis.
     */
    private static final int MAX_SHIFT = 40;
    private static final Random random = new Random();

    private SystemUiHelper() {
    }

    /**
     * Moves view to a random offset within MAX_SHIFT px; with immersive the activity's full-screen
     * flags are applied again, and with animate the move is animated.
     */
    public static void applyImmersive(Activity activity, View view, boolean immersive, boolean animate) {
        if (immersive) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        float x = random.nextInt(2 * MAX_SHIFT + 1) - MAX_SHIFT;
        float y = random.nextInt(2 * MAX_SHIFT + 1) - MAX_SHIFT;
        if (animate) {
            view.animate().translationX(x).translationY(y).setDuration(1000).start();
        } else {
            view.setTranslationX(x);
            view.setTranslationY(y);
        }
    }
}
