/*
 * Rebuilds the notification icon row from scratch on every populateIcons call, using the font,
 * icon size and colour mode currently saved in AppSettings. Entries are visited in the map's
 * iteration order; the first three produce icons, and a fourth entry ends the loop with a "+N"
 * label for the rest. Each icon's click sends its notification's content intent and then runs the
 * caller's onClickClose. After the row is built, the registry's latestNotification is cleared half
 * a second later.
 */
package com.elvavo.aod.views;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvavo.aod.NotificationRegistry;
import com.elvavo.aod.R;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.Logger;
import com.elvavo.aod.services.NotificationListener;

import java.util.Map;

/**
 * A row of icons for the notifications in NotificationRegistry.notificationsByPackage. Tapping an
 * icon fires that notification's content intent.
 */
public class IconsWrapper extends LinearLayout {

    private Context context;
    private AppSettings settings;

    public IconsWrapper(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }

    public void populateIcons(final Runnable onClickClose){
        settings = new AppSettings(getContext());
        settings.load();
        // Clears the previous row so that repeated calls do not stack icons.
        this.removeAllViews();
        Typeface tf = FontLoader.loadTypeface(context, settings.fontName);
        int iconCount = 0;
        for (Map.Entry<String, NotificationListener.NotificationData> entry: NotificationRegistry.notificationsByPackage.entrySet()){
            // The counter is incremented before the test, so entries 1 to 3 are drawn and entry 4
            // adds the label and breaks. For example, five entries give three icons and "+2".
            if (++iconCount > 3){
                String moreIconsCount = "+" + (NotificationRegistry.notificationsByPackage.entrySet().size() - 3);
                TextView moreIconsCountTV = new TextView(getContext());
                moreIconsCountTV.setText(moreIconsCount);
                moreIconsCountTV.setTypeface(tf);
                // The label size follows the icon size; for example, iconSize 96 gives a 30sp
                // label.
                moreIconsCountTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (settings.iconSize / 3.2));
                moreIconsCountTV.setIncludeFontPadding(false);
                moreIconsCountTV.setTextColor(getResources().getColor(R.color.color_default));
                moreIconsCountTV.setGravity(Gravity.CENTER_VERTICAL);
                moreIconsCountTV.setPadding(25, 20, 0, 0);
                this.addView(moreIconsCountTV);
                break;
            }

            // An entry with no icon is skipped but has still used one of the three slots.
            Drawable icon = entry.getValue().getIcon(context);
            if (icon != null) {
                ImageView image = new ImageView(getContext());
                image.setImageDrawable(icon);
                // SRC_ATOP paints the default colour only where the icon is opaque, so the shape
                // is kept and shown in a single colour.
                if (!settings.coloredIcons){
                    image.setColorFilter(getResources().getColor(R.color.color_default), PorterDuff.Mode.SRC_ATOP);
                }
                // Width and height are iconSize plus 70 pixels, with layout weight 17; for
                // example, iconSize 80 gives 150 by 150.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(settings.iconSize + 70, settings.iconSize + 70,
                        17f);
                image.setPadding(25, 0, 25, 0);
                image.setLayoutParams(params);
                image.setOnClickListener(v -> {
                    try {
                        // onClickClose runs only after a successful send. If the intent was
                        // cancelled, the row stays open and only the stack trace is printed.
                        entry.getValue().getContentIntent().send();
                        onClickClose.run();
                        Logger.flush();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                        Logger.flush();
                    }
                });
                IconsWrapper.this.addView(image);
            }
        }
        // The latest notification is cleared 500 ms later. Handler() binds to the calling thread's
        // looper, so this must be called from a looper thread.
        if (NotificationRegistry.latestNotification != null){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationRegistry.latestNotification = null;
                    Logger.debug("IconsWrapper", "Set notification to NULL");
                }
            }, 500);
        }
    }
}
