package com.elvavo.aod.views;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ArrayAdapter;

import java.util.Locale;

/**
 * The font list for the font dialog, and the typeface for a stored "font" index. The labels come
 * from R.array.fonts in the order of SettingsFragment's switch; the system entries map to system
 * faces, every other label to assets/fonts/<label in lower case, spaces as '_'>.ttf.
 */
public class FontLoader extends ArrayAdapter<String> {

    public FontLoader(Context context, int labelsArray) {
        super(context, android.R.layout.select_dialog_item,
                context.getResources().getStringArray(labelsArray));
    }

    /**
     * name is the stored index as text, e.g. "4" for Roboto Light. An unknown index or a missing
     * asset gives the default face.
     */
    public static Typeface loadTypeface(Context context, String name) {
        try {
            int index = Integer.parseInt(name);
            switch (index) {
                case 0:
                    return Typeface.DEFAULT;
                case 1:
                    return Typeface.DEFAULT_BOLD;
                case 2:
                    return Typeface.defaultFromStyle(Typeface.ITALIC);
                case 3:
                    return Typeface.create("sans-serif", Typeface.NORMAL);
                case 4:
                    return Typeface.create("sans-serif-light", Typeface.NORMAL);
                case 5:
                    return Typeface.create("sans-serif-thin", Typeface.NORMAL);
                case 18:
                    return Typeface.SERIF;
                case 19:
                    return Typeface.SANS_SERIF;
                case 20:
                    return Typeface.MONOSPACE;
                default:
                    String label = context.getResources()
                            .getStringArray(com.elvavo.aod.R.array.fonts)[index];
                    return Typeface.createFromAsset(context.getAssets(), "fonts/"
                            + label.toLowerCase(Locale.ROOT).replace(' ', '_') + ".ttf");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return Typeface.DEFAULT;
        }
    }
}
