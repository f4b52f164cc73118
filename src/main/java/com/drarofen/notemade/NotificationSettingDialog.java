/*
 * Shows a dialog for turning a notification on or off and setting when it fires, then reports the
 * edited values to the host activity. newInstance packs the four starting values into the fragment
 * arguments, and onCreate unpacks them into fields. onCreateDialog inflates the form, fills it
 * from those fields and wires the listeners. changeNotifSw and changeTimingTime recolour and
 * enable rows as the switch and unit change, and the time picker writes a two-digit time string
 * such as "09:05" into mTimingTime. Only the OK button calls callOkEvent, which reads the number
 * field and switch and passes all four values to the activity through EventListener.
 */
package com.drarofen.notemade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class NotificationSettingDialog extends DialogFragment {

    /**
     * Stored as the string "1" for on and "0" for off. onCreateDialog treats any value other than
     * "0" as on and calls equals on it, so it must not be null.
     */
    private String mSwFlg;
    private int mTimingValue;
    /**
     * Spinner position in timing_unit_array; position 2 is the only one that enables the time row.
     */
    private int mTimingUnitIdx;

    /**
     * Holds null, an empty string, or a time with two-digit hour and minute separated by a colon;
     * null and empty both display as unset.
     */
    private String mTimingTime;

    private SwitchCompat mSwNotif;
    private EditText mEditTimingValue;
    private Spinner mSpnTimingUnit;

    private TextView mLblTiming;
    private TextView mLblTime;
    private TextView mTxtTimingTime;

    /**
     * The values are carried in the fragment arguments, which onCreate reads back into the fields.
     */
    public static NotificationSettingDialog newInstance(String swFlg, int timingValue, int timingUnitIdx, String timingTime) {

        NotificationSettingDialog fragment = new NotificationSettingDialog();
        Bundle args = new Bundle();

        args.putString("C_NOTIFICATION_SW_FLG", swFlg);
        args.putInt("KEY_TIMING_VALUE", timingValue);
        args.putInt("KEY_TIMING_UNIT_IDX", timingUnitIdx);
        args.putString("KEY_TIMING_TIME", timingTime);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ダイアログでOKが押された時の処理
     */
    public interface EventListener {
        public void onNotificationSettingOk(String swFlg, int timingValue, int timingUnitIdx, String timingTime);
    }

    /**
     * Set in onAttach to the host activity and used by callOkEvent.
     */
    EventListener mEventListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement EventListener; otherwise attaching fails with a
            // ClassCastException naming the activity.
            mEventListener = (EventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // パラメータを取得
        Bundle args = getArguments();
        // Missing keys read as 0 for the ints and null for the strings.
        if (args != null) {
            mSwFlg = args.getString("C_NOTIFICATION_SW_FLG");
            mTimingValue = args.getInt("KEY_TIMING_VALUE");
            mTimingUnitIdx = args.getInt("KEY_TIMING_UNIT_IDX");
            mTimingTime = args.getString("KEY_TIMING_TIME");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.input_notification_setting_dialog, null);
        // Only the positive button forwards values. Cancel has an empty listener, so the dialog
        // closes and nothing is reported.
        builder.setView(view)
                .setTitle(R.string.label_notification_setting)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 入力したEditTextの情報をactivityに引き渡す
                        callOkEvent();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // 画面の項目に対する処理
        mSwNotif = view.findViewById(R.id.sw_notification);
        mEditTimingValue = view.findViewById(R.id.edit_timing_value);
        mSpnTimingUnit = view.findViewById(R.id.spn_timing_unit);

        mLblTiming = view.findViewById(R.id.lbl_timing);
        mLblTime = view.findViewById(R.id.lbl_time);
        mTxtTimingTime = view.findViewById(R.id.txt_timing_time);

        mSwNotif.setChecked(!mSwFlg.equals("0"));
        LinearLayout prefNotif = view.findViewById(R.id.pref_notification_sw);
        // Tapping the whole row flips the switch by hand and then recomputes the enabled and
        // colour state; changeNotifSw must run after the flip because it reads isChecked.
        prefNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwNotif.setChecked(!mSwNotif.isChecked());
                changeNotifSw();
            }
        });

        mEditTimingValue.setText(Integer.toString(mTimingValue));

        Resources res = getResources();
        String[] timingUnitArray = res.getStringArray(R.array.timing_unit_array);
        ArrayList<String> itemList;
        // The resource array is copied into a list that backs the spinner adapter.
        itemList = new ArrayList(Arrays.asList(timingUnitArray));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, itemList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnTimingUnit.setAdapter(adapter);

        mSpnTimingUnit.setSelection(mTimingUnitIdx);

        // アイテムが選択された時のリスナ呼出し
        mSpnTimingUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A callback for the already-selected position is ignored, so the stored time is
                // not wiped by it. A real change clears mTimingTime, so moving away from position
                // 2 and back shows unset again.
                if(mTimingUnitIdx != position) {
                    mTimingUnitIdx = position;
                    mTimingTime = "";
                    changeTimingTime();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mTxtTimingTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });

        // Applies the initial enabled and colour state once all views and the spinner selection
        // are in place.
        changeNotifSw();
        return builder.create();
    }

    private void callOkEvent() {

        // An empty field, or one that is not a whole number, keeps the value the dialog opened
        // with.
        try {
            mTimingValue = Integer.parseInt(mEditTimingValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        // The switch is converted back into the "1"/"0" string form the dialog was opened with.
        mSwFlg = (mSwNotif.isChecked()) ? "1" : "0";

        // mTimingUnitIdx and mTimingTime were already updated by the spinner and time picker
        // listeners, so they are passed as they stand.
        mEventListener.onNotificationSettingOk(mSwFlg, mTimingValue, mTimingUnitIdx, mTimingTime);
    }

    private void changeNotifSw() {

        int color;
        // When on, the value and unit are enabled, and changeTimingTime decides the time row from
        // the unit.
        if(mSwNotif.isChecked()) {
            color = getResources().getColor(R.color.black);

            mLblTiming.setTextColor(Utils.getColorAccent(getActivity()));
            mEditTimingValue.setEnabled(true);
            mEditTimingValue.setTextColor(color);
            mSpnTimingUnit.setEnabled(true);
            changeTimingTime();
        }
        else {
            // Shows the stored time or the "unset" text; the lines below then grey the row out.
            changeTimingTime();
            color = getResources().getColor(R.color.gray);
            mLblTiming.setTextColor(color);

            mEditTimingValue.setEnabled(false);
            mEditTimingValue.setTextColor(color);
            mSpnTimingUnit.setEnabled(false);

            mLblTime.setTextColor(color);
            mTxtTimingTime.setTextColor(color);
            mTxtTimingTime.setEnabled(false);
        }
    }

    private void changeTimingTime() {

        int color;
        // Only unit position 2 makes the time row black and clickable; every other position greys
        // it out.
        if(mTimingUnitIdx == 2) {
            color = getResources().getColor(R.color.black);
            mLblTime.setTextColor(color);

            mTxtTimingTime.setTextColor(color);
            mTxtTimingTime.setEnabled(true);
        }
        else {
            color = getResources().getColor(R.color.gray);
            mLblTime.setTextColor(color);

            mTxtTimingTime.setTextColor(color);
            mTxtTimingTime.setEnabled(false);
        }

        // Null and empty both show the unset text, as happens right after the unit changes and
        // mTimingTime is cleared.
        String displayText = (mTimingTime == null || mTimingTime.equals(""))
                ? getString(R.string.unset) :
                mTimingTime;

        mTxtTimingTime.setText(displayText);
    }

    //　通知時刻　TimePickerDialog選択後のコールバック
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    // Pads each part to two digits, so hour 9 and minute 5 give "09:05", which is
                    // the layout showTimeDialog parses back.
                    DecimalFormat df = new DecimalFormat("00");
                    @SuppressLint("DefaultLocale") String hm = df.format(hour) + ":" + df.format(minute);
                    mTimingTime = hm;
                    mTxtTimingTime.setText(mTimingTime);
                }
            };

    //　通知時刻　TimePickerDialogの表示
    private void showTimeDialog() {
        // Starts from the current time, so an unset time opens the picker at the present hour and
        // minute.
        Calendar calendar = Calendar.getInstance();

        // 未設定以外は変数をセット
        if(mTimingTime != null && !mTimingTime.equals("")) {
            // Reads characters 0-1 as the hour and 3-4 as the minutes, so "14:30" gives 14 and 30.
            // This relies on the two-digit format written by mTimeSetListener.
            int hour = Integer.parseInt(mTimingTime.substring(0,2));
            int min = Integer.parseInt(mTimingTime.substring(3,5));
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
        }

        // The last argument false shows the picker in 12-hour mode, while the stored string uses
        // the 0-23 hour passed to onTimeSet.
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                getActivity(),
                mTimeSetListener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
        );
        timePickerDialog.show();
    }
}
