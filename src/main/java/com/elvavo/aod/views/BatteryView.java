/*
 * A LinearLayout that inflates the battery layout and, once registerBatteryReceiver is called,
 * styles the percentage text and icon and hands both to a BatteryReceiver listening for
 * ACTION_BATTERY_CHANGED. unregisterBatteryReceiver uses the context and receiver stored by the
 * last register call, so calls must come in register-then-unregister pairs.
 */
package com.elvavo.aod.views;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvavo.aod.R;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.Logger;
import com.elvavo.aod.receivers.BatteryReceiver;

import java.util.Objects;

public class BatteryView extends LinearLayout {
    private BatteryReceiver batteryReceiver;
    private Context context;

    public BatteryView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflated with no root and then added as the single child of this layout.
        View contentView = inflater.inflate(R.layout.battery, null);
        addView(contentView);
    }

    public void unregisterBatteryReceiver(){
        Logger.debug("BatteryView", "unRegister Battery Receiver");
        context.unregisterReceiver(batteryReceiver);
    }

    public void registerBatteryReceiver(Context context){
        // Replaces the constructor's context so a later unregister targets the context the
        // receiver was registered on.
        this.context = context;
        AppSettings settings = new AppSettings(context);
        settings.load();
        Typeface tf = FontLoader.loadTypeface(context, settings.fontName);

        LinearLayout wrapper = this.findViewById(R.id.battery_wrapper);
        ImageView batteryIcon = wrapper.findViewById(R.id.battery_percentage_icon);
        TextView batteryTv = wrapper.findViewById(R.id.battery_percentage_tv);

        batteryTv.setTypeface(tf);
        // The size is a fixed 15sp and the colour is the default colour; only the typeface comes
        // from settings.
        batteryTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        batteryTv.setTextColor(getResources().getColor(R.color.color_default));

        batteryIcon.setColorFilter(getResources().getColor(R.color.color_default));

        batteryReceiver = new BatteryReceiver(batteryTv, batteryIcon);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after registering rather than waiting for the next change.
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
