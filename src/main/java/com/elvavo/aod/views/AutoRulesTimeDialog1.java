/*
 * Shows a dialog where the user picks either an always-on mode or a start and stop time window,
 * backed by AppSettings. Each time the dialog opens, the settings are reloaded and the two time
 * fields and the checkbox are filled from the saved values. Toggling the checkbox writes
 * BLOCK_ALWAYS_ENABLED to the shared preferences at once, turns the time fields on or off, and
 * then stops and starts StarterService. The time fields save their own edits, so nothing here
 * waits for a dialog button before saving.
 */
package com.elvavo.aod.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.elvavo.aod.R;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.services.StarterService;

import java.util.Objects;

public class AutoRulesTimeDialog1 extends DialogPreference {

    Context context;
    AppSettings settings;
    private AppCompatCheckBox alwaysCheckBox;
    private LinearLayout pickerWrapper;
    private TimePickerTextView stopTimeView;
    private TimePickerTextView startTimeView;
    /**
     * Built once in init from the application context and reused for both stopService and
     * startService, so both calls target the same service.
     */
    private Intent serviceIntent;


    public AutoRulesTimeDialog1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AutoRulesTimeDialog1(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public AutoRulesTimeDialog1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AutoRulesTimeDialog1(Context context){
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        settings = new AppSettings(context);
        // A null negative text leaves the dialog with only its positive button. Every change is
        // already saved as it happens, so there is nothing for a cancel button to undo.
        setNegativeButtonText(null);
        settings.load();
        serviceIntent = new Intent(getContext().getApplicationContext(), StarterService.class);
    }

    /**
     * Stops and then starts the same intent, so a running StarterService is torn down and started
     * fresh after each toggle.
     */
    private void restartService() {
        getContext().stopService(serviceIntent);
        getContext().startService(serviceIntent);
    }

    @Override
    public void setPositiveButtonText(CharSequence text) {
        super.setPositiveButtonText(text);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    @Override
    protected View onCreateDialogView() {
        // Loaded again here, not only in init, because the time fields write the preferences
        // directly. Without this, reopening the dialog would show times from when the preference
        // was built.
        settings.load();

        // inflate the dialog box
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View view = inflater.inflate(R.layout.auto_rules_time_dialog, null);

        // get reference to views
        alwaysCheckBox = view.findViewById(R.id.auto_rules_time_always_cb);
        pickerWrapper = view.findViewById(R.id.auto_rules_picker_wrapper);
        stopTimeView = view.findViewById(R.id.stop_time);
        startTimeView = view.findViewById(R.id.start_time);

        // insert the saved times
        stopTimeView.setText(settings.endTime);
        startTimeView.setText(settings.startTime);

        // check / disable / enable depending on the saved setting
        if (settings.alwaysOn) {
            alwaysCheckBox.setChecked(true);
            startTimeView.setEnabled(false);
            stopTimeView.setEnabled(false);
        } else {
            alwaysCheckBox.setChecked(false);
            startTimeView.setEnabled(true);
            stopTimeView.setEnabled(true);
        }

        alwaysCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means always on, so the start and stop times do not apply and their
                // fields are disabled until the box is cleared.
                if (isChecked) {
                    settings.preferences()
                            .edit()
                            .putBoolean(AppSettings.SettingKey.BLOCK_ALWAYS_ENABLED.toString(), true)
                            .apply();
                    startTimeView.setEnabled(false);
                    stopTimeView.setEnabled(false);

                } else {
                    settings.preferences()
                            .edit()
                            .putBoolean(AppSettings.SettingKey.BLOCK_ALWAYS_ENABLED.toString(), false)
                            .apply();
                    startTimeView.setEnabled(true);
                    stopTimeView.setEnabled(true);
                }
                // Runs for both directions of the toggle, after the new value has been handed to
                // apply.
                restartService();
            }
        });
        return view;
    }
}
