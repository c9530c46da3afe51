package com.elvavo.aod.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The music controls' place in the always-on layout; Preview only looks it up.
 */
public class MusicPlayer extends LinearLayout {

    public MusicPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
