/*
 * A DialogPreference that edits one integer with a SeekBar built in code. The bar runs from 0 to
 * max, and the number shown, stored and reported is the bar's progress plus offset. The dialog
 * message, suffix, default and max are read from android-namespace XML attributes in the
 * constructor. showDialog replaces the positive button's handler with onClick(View), which saves
 * the value, notifies the change listener and closes the dialog itself.
 */
package com.elvavo.aod.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener{

    private SeekBar seekBar;
    private TextView valueText;
    private Context context;

    private String dialogMessage, suffix;
    private int defaultValue, maxValue, value = 0;
    /**
     * Added to the bar's progress to give the real value; for example, offset 10 and progress 5
     * mean 15.
     */
    private int offset = 0;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        //Get string value for dialog message
        int dialogMessageId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
        if(dialogMessageId == 0) dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        else dialogMessage = context.getString(dialogMessageId);

        //Get string value for suffix (text attribute in xml)
        int suffixId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if(suffixId == 0) suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        else suffix = context.getString(suffixId);

        //Get default and max seekbar values
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);

    }

    public void setOffset(int offset){
        this.offset = offset;
    }

    /**
     * DialogPreference calls this after onCreateDialogView, so this setProgress overrides the one
     * made while building the view.
     */
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        seekBar.setMax(maxValue);
        seekBar.setProgress(value - offset);
    }

    @Override
    public void onClick(View v) {

        // When the preference does not persist, the dialog closes without saving or calling the
        // change listener. For example, offset 10 and progress 5 store and report 15.
        if(shouldPersist()){
            value = seekBar.getProgress();
            persistInt(seekBar.getProgress() + offset);
            callChangeListener(seekBar.getProgress() + offset);
        }
        // The button's default handler was replaced in showDialog, so the dialog would stay open
        // without this dismiss.
        getDialog().dismiss();
    }

    @Override
    protected View onCreateDialogView() {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, 0, 0, 0);

        // This label is filled only by onProgressChanged, which runs whenever the bar's progress
        // changes.
        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        valueText.setTextSize(28);
        valueText.setPadding(0, 20, 0, 0);
        layout.addView(valueText);

        //This is displayed above the slider
        TextView textAfterSbSm = new TextView(context);
        textAfterSbSm.setGravity(Gravity.CENTER);
        textAfterSbSm.setTextSize(28);
        textAfterSbSm.setPadding(0, 20, 0, 0);
        layout.addView(textAfterSbSm);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        // a negative index appends the view at the end
        layout.addView(seekBar, -2);

        if (shouldPersist())
            value = getPersistedInt(defaultValue);
        seekBar.setMax(maxValue);
        seekBar.setProgress(value);

        //Hint + 70
        TextView tvHint = new TextView(context);
        // Tapping the hint moves the bar back to the XML default; for example, default 50 and
        // offset 10 give progress 40, which shows as 50.
        tvHint.setPadding(70 + 13, 15, 0, -25);
        if(dialogMessage != null) tvHint.setText(dialogMessage);
        tvHint.setTextSize(15);
        layout.addView(tvHint);
        tvHint.setClickable(true);
        tvHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgress(defaultValue - offset);
            }
        });
        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
        // The suffix follows after a space; for example, progress 40, offset 10 and suffix "%"
        // show "50 %".
        String label = String.valueOf(progress + offset);
        valueText.setText(suffix == null ? label : label.concat(" " + suffix));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {}

    @Override
    public void onStopTrackingTouch(SeekBar seek) {}

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
        // AlertDialog creates its buttons only when shown, so this lookup must come after
        // super.showDialog.
        Button positiveButton = ((AlertDialog) getDialog()).getButton
                (DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // On restore, the persisted int is used, falling back to the XML default, or 0 when
        // nothing is persisted. Otherwise the default passed in is unboxed as an Integer.
        if (restore)
            value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        else
            value = (Integer) defaultValue;
    }
}
