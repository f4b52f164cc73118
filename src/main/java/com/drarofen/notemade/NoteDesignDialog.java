/*
 * Shows a grid of note design choices taken from a string array resource, drawing each cell with
 * the drawable whose resource name equals the item and marking the design passed to newInstance
 * with a check view. Tapping a cell reports that design's name to the hosting activity through
 * EventListener and closes the dialog, while cancel closes without reporting. onCreate must run
 * before onCreateDialog because it builds the adapter that the grid uses.
 */
package com.drarofen.notemade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * ノート・書類のデザインを選択ダイアログ
 */
public class NoteDesignDialog extends DialogFragment {

    /**
     * Implemented by the hosting activity; it receives the name of the tapped design.
     */
    public interface EventListener {
        void onDesignChoiceOk(String designName);
    }

    private static final String KEY_DESIGN = "KEY_DESIGN"; // デザイン

    EventListener mEventListener;
    private GridView mGridView = null;
    private CustomAdapter mGridAdp;
    private ArrayList<String> mDesignList;
    /**
     * Design currently in use, compared against each item in getView to place the check mark; it
     * stays null when no arguments were set, so no cell is marked.
     */
    private String mDesign;

    /**
     * インスタンスを作成
     */
    public static NoteDesignDialog newInstance(String design) {
        NoteDesignDialog dialog = new NoteDesignDialog();

        Bundle arguments = new Bundle();
        arguments.putString(KEY_DESIGN, design);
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

        setHasOptionsMenu(true);

        // 引数からデザイン名をメンバに
        Bundle arguments = getArguments();
        if (arguments != null)
            mDesign = arguments.getString(KEY_DESIGN);

        // Copied in resource order, so grid position i shows array element i.
        String[] arrayDesign = getResources().getStringArray(R.array.select_note_design);
        mDesignList = new ArrayList<>();
        for (int i = 0; i < arrayDesign.length; i++) {
            mDesignList.add(arrayDesign[i]);
        }
        mGridAdp = new CustomAdapter(getActivity(), mDesignList);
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
        View view = inflater.inflate(R.layout.design_choice_dialog, null);

        builder.setView(view);
        builder.setTitle(getString(R.string.label_design))
                .setIcon(R.drawable.ic_color_lens_black_24dp)
                .setNegativeButton(android.R.string.cancel,                         // 取消ボタンを設定
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 取消ボタン
                            }
                        });

        mGridView = (GridView) view.findViewById(R.id.grid_main);
        mGridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mGridView.setLongClickable(false);
        mGridView.setAdapter(mGridAdp);
        mGridView.setItemChecked(2, true);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Selection happens on tap, without an OK button; the reported name is the adapter
                // item at the tapped position.
                mEventListener.onDesignChoiceOk((String) mGridView.getAdapter().getItem(i));
                getDialog().dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Declared as an inner class so getView can reach the fragment's resources, activity and
     * mDesign.
     */
    public class CustomAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private Context mContext;
        private ArrayList<String> mItems;

        public CustomAdapter(Context context, ArrayList<String> items) {
            mContext = context;
            mItems = items;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // リストビューに表示する要素数を返す
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // 指定した位置のアイテムを取得
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // 指定された位置のコントロールのID
            return position;
        }

        /**
         * Reuses convertView when given and resolves the cell's background drawable by name at run
         * time; getIdentifier returns 0 for an unknown name, and a resource id of 0 leaves the
         * cell without a background.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String item = mItems.get(position);
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.grid_item_desigh, parent, false);
            }
            convertView.findViewById(R.id.view_design)
                    .setBackgroundResource(
                            getResources().getIdentifier(item,
                                    "drawable", getActivity().getPackageName()));

            View viewChecked = convertView.findViewById(R.id.view_checked);
            // Visibility is set in both branches because a recycled view may still carry the check
            // mark from another position.
            if (item.equals(mDesign)) {
                viewChecked.setVisibility(View.VISIBLE);
            } else {
                viewChecked.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

}
