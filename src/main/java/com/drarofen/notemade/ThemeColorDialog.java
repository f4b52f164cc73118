/*
 * Lets the user pick a theme number from a grid of colour swatches and reports the choice to the
 * host activity. newInstance stores the current number in the arguments. onAttach takes the
 * activity as the listener, and onCreate reads that number and the colour array into fields.
 * onCreateDialog then builds the grid: ColorAdapter draws from those two fields, and a tap sends
 * the cell position to the listener.
 */
package com.drarofen.notemade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * テーマカラー選択ダイアログ
 * Shows every theme colour as an oval swatch, the current one with a check mark. A tap reports
 * the tapped theme number (its index in Utils.getThemeColorArray) and closes the dialog.
 */
public class ThemeColorDialog extends DialogFragment {

    /**
     * The host activity must implement this, or onAttach throws. The argument is a grid position,
     * which equals an index into Utils.getThemeColorArray.
     */
    public interface EventListener {
        void onThemeColorNoChoiceOk(int themeColorNo);
    }

    /**
     * Argument key. Arguments are kept when the system recreates the fragment, so the current
     * number survives.
     */
    private static final String KEY_THEME_COLOR_NO = "KEY_THEME_COLOR_NO"; // テーマカラー番号

    /**
     * Set in onAttach from the host activity and called when a cell is tapped.
     */
    EventListener mEventListener;
    /**
     * Stays 0 when no arguments were set, so swatch 0 then shows the check mark.
     */
    private int mThemeColorNo;
    /**
     * Filled in onCreate, which the fragment lifecycle runs before onCreateDialog asks the adapter
     * for cells.
     */
    private int[] mThemeColors;

    /**
     * インスタンスを作成
     */
    public static ThemeColorDialog newInstance(int themeColorNo) {
        ThemeColorDialog dialog = new ThemeColorDialog();

        Bundle arguments = new Bundle();
        // Passed through arguments, not a constructor, because the system recreates fragments with
        // the no-argument constructor.
        arguments.putInt(KEY_THEME_COLOR_NO, themeColorNo);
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
            // The cast is the check; a mismatch is rethrown with a message naming the activity.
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

        // 引数から現在のテーマカラー番号をメンバに
        Bundle arguments = getArguments();
        if (arguments != null)
            mThemeColorNo = arguments.getInt(KEY_THEME_COLOR_NO);

        mThemeColors = Utils.getThemeColorArray(getActivity());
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
        // No parent is given because the AlertDialog supplies the container for its custom view.
        View view = inflater.inflate(R.layout.theme_color_dialog, null);

        builder.setView(view);
        builder.setTitle(getString(R.string.theme_color_title))
                .setIcon(R.drawable.ic_color_lens_black_24dp)
                .setNegativeButton(android.R.string.cancel,                         // 取消ボタンを設定
                        new DialogInterface.OnClickListener() {
                            // Empty on purpose: the button closes the dialog by itself and nothing
                            // is reported.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 取消ボタン
                            }
                        });

        GridView gridView = (GridView) view.findViewById(R.id.grid_main);
        gridView.setAdapter(new ColorAdapter(inflater));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A single tap reports the theme number and closes the dialog, so there is no OK
                // button.
                mEventListener.onThemeColorNoChoiceOk(i);
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * One cell per theme colour: the swatch, and the check mark on the current theme number.
     */
    public class ColorAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        public ColorAdapter(LayoutInflater inflater) {
            mLayoutInflater = inflater;
        }

        @Override
        public int getCount() {
            // One cell per colour, so cell positions run from 0 to length - 1, matching theme
            // numbers.
            return mThemeColors.length;
        }

        @Override
        public Object getItem(int position) {
            return mThemeColors[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, the same value reported to the listener.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Inflated only when no recycled cell is offered; a reused cell keeps its old
                // swatch and check until reset below.
                convertView = mLayoutInflater.inflate(R.layout.grid_item_theme_color, parent, false);
            }
            convertView.findViewById(R.id.view_theme_color)
                    .setBackgroundDrawable(Utils.getShapeOvalDrawable(mThemeColors[position]));

            // Cells are recycled, so both visibility branches are set.
            View imgChecked = convertView.findViewById(R.id.img_checked);
            // With mThemeColorNo 3, only the cell at position 3 shows the check; every other cell
            // hides it, which clears the mark left on a recycled cell.
            if (position == mThemeColorNo) {
                imgChecked.setVisibility(View.VISIBLE);
            } else {
                imgChecked.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

}
