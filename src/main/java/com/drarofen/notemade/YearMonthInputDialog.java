/*
 * Lets the user pick a year and a month on two NumberPicker wheels and hands the chosen pair to
 * the activity the fragment is attached to. newInstance puts the initial year and month into the
 * arguments bundle, onCreate copies them into fields, and onCreateDialog builds the AlertDialog
 * and sets the wheels from those fields. onAttach casts the host activity to EventListener, so the
 * host must implement it. OK calls callOkEvent, which reads the wheels at that moment; cancel
 * reports nothing.
 */
package com.drarofen.notemade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * 年月入力ダイアログ
 * A year and a month (1-12) picked on two wheels. OK reports both to the host activity; cancel
 * reports nothing.
 */
public class YearMonthInputDialog extends DialogFragment {

    /**
     * Callback that the host activity implements; it receives the wheel values (month 1-12) when
     * OK is pressed.
     */
    public interface EventListener {
        void onYearMonthChoiceOk(int year, int month);
    }

    private static final String KEY_YEAR = "KEY_YEAR";   // 年
    private static final String KEY_MONTH = "KEY_MONTH"; // 月(1-12)

    /**
     * Set in onAttach to the host activity and used only by callOkEvent.
     */
    EventListener mEventListener;
    /**
     * Copied from the arguments in onCreate; they stay 0 when no arguments were set.
     */
    private int mYear;
    private int mMonth;
    private NumberPicker mPickerYear;
    private NumberPicker mPickerMonth;

    /**
     * インスタンスを作成
     *
     * @param year  初期表示の年
     * @param month 初期表示の月(1-12)
     */
    public static YearMonthInputDialog newInstance(int year, int month) {
        YearMonthInputDialog dialog = new YearMonthInputDialog();

        // The values go into the arguments so that they survive the system recreating the
        // fragment, which a constructor parameter would not.
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_YEAR, year);
        arguments.putInt(KEY_MONTH, month);
        dialog.setArguments(arguments);

        return dialog;
    }

    /**
     * コンテキストをアタッチ
     *
     * @param activity フラグメントがアタッチされているコンテキスト
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // "リスナーとしての機能"を持っているかチェック
        try {
            // If the host does not implement EventListener, the cast fails and the exception is
            // rethrown with a message naming the activity.
            mEventListener = (EventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EventListener");
        }
    }

    /**
     * 作成処理をおこなう
     *
     * @param savedInstanceState 利用可能な場合、Activityが以前保存した状態
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // パラメータを取得
        Bundle arguments = getArguments();
        if (arguments != null) {
            mYear = arguments.getInt(KEY_YEAR);
            mMonth = arguments.getInt(KEY_MONTH);
        }
    }

    /**
     * ダイアログを作成
     *
     * @param savedInstanceState 利用可能な場合、以前に保存された状態
     * @return Dialog ダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // ダイアログのカスタムアラート
        LayoutInflater inflater = LayoutInflater.from(activity);
        // No parent is passed because the view is handed to the AlertDialog through setView, which
        // supplies the container.
        View view = inflater.inflate(R.layout.year_month_input_dialog, null);

        builder.setView(view);
        builder.setTitle(getString(R.string.year_month_title))
                .setPositiveButton(android.R.string.ok,                             // OKボタンを設定
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callOkEvent();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,                         // 取消ボタンを設定
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 取消ボタン
                            }
                        });

        // The year wheel spans a hundred years either side of the given year.
        mPickerYear = (NumberPicker) view.findViewById(R.id.picker_year);
        // Example: year 2024 gives a wheel from 1924 to 2124. The range is set before the value so
        // that the value falls inside it.
        mPickerYear.setMinValue(mYear - 100);
        mPickerYear.setMaxValue(mYear + 100);
        mPickerYear.setValue(mYear);

        mPickerMonth = (NumberPicker) view.findViewById(R.id.picker_month);
        mPickerMonth.setMinValue(1);
        mPickerMonth.setMaxValue(12);
        mPickerMonth.setValue(mMonth);

        return builder.create();
    }

    /**
     * 選択した年月をactivityに引き渡す
     */
    private void callOkEvent() {
        // The wheels are read at click time rather than mYear and mMonth, so the values the user
        // scrolled to are what gets reported.
        mEventListener.onYearMonthChoiceOk(mPickerYear.getValue(), mPickerMonth.getValue());
    }

}
