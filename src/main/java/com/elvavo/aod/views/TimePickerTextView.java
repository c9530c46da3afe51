/*
 * A text view that holds a time as "HH:mm" and opens a TimePickerDialog when tapped. The picker
 * starts from the view's own text: empty text gives midnight, and text that will not parse gives
 * the current time. When the user confirms, the zero-padded time goes into the shared preferences
 * under BLOCK_START_TIME or BLOCK_END_TIME, chosen by whether the view's id is start_time or
 * stop_time, and then becomes the view's text. Views with any other id only update their text.
 */
package com.elvavo.aod.views;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatTextView;

import com.elvavo.aod.R;
import com.elvavo.aod.common.AppSettings;

import java.util.Calendar;

@SuppressLint("NewApi")
public class TimePickerTextView extends AppCompatTextView {

    Context context;
    AppSettings settings;

    public TimePickerTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    /**
     * The AppSettings here is never loaded; only its preferences() editor is used when a time is
     * chosen.
     */
    public void init(Context context) {
        this.context = context;
        setupClickListener();
        settings = new AppSettings(context);
    }

    void setupClickListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String time = TimePickerTextView.this.getText().toString();
                int hour;
                int min;
                if (time == null || time.equals("")){
                    hour = 0;
                    min = 0;
                }
                else {
                    try {
                        // Splits on the colon; for example, "7:05" gives hour 7 and minute 5. Text
                        // without a colon, or with parts that are not numbers, throws and falls to
                        // the current time.
                        hour = Integer.parseInt(time.split(":")[0]);
                        min = Integer.parseInt(time.split(":")[1]);
                    }
                    catch (Exception e){
                        Calendar c = Calendar.getInstance();
                        hour = c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                    }
                }

                // The final false opens the picker in 12-hour mode, while the stored and shown
                // text stays in 24-hour form.
                TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Pads single digits with a zero; for example, 9 and 5 give "09:05", and
                        // 14 and 30 give "14:30".
                        String time = "" + (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                        switch (TimePickerTextView.this.getId()) {
                            case R.id.start_time:
                                settings.preferences()
                                        .edit()
                                        .putString(AppSettings.SettingKey.BLOCK_START_TIME.toString(), time)
                                        .apply();
                                break;
                            case R.id.stop_time:
                                settings.preferences()
                                        .edit()
                                        .putString(AppSettings.SettingKey.BLOCK_END_TIME.toString(), time)
                                        .apply();
                                break;
                        }
                        // The text is updated for any id, so the next tap opens the picker at the
                        // time just chosen.
                        TimePickerTextView.this.setText(time);
                    }
                }, hour, min, false);
                dialog.show();
            }
        });
    }
}
