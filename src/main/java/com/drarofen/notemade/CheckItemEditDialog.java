/*
 * Edits an ordered list of choice labels, each with a checked flag, inside a dialog fragment, and
 * returns the final lists through EventListener when OK is pressed. newInstance packs a title, a
 * label array and a flag array into the arguments. onCreate unpacks them into mItemList, a list of
 * maps keyed by KEY_ITEM and KEY_CHECKED_ITEM. The adapter, the drag and swipe listeners and the
 * value-input sub-dialog all read and change that same list in place. onCreateDialog must run
 * after onCreate because it binds the adapter to that list and inflates mDialogView, which
 * inputValue later uses for its context. Cancel sends no callback, and OK sends the list as it
 * stands.
 */
package com.drarofen.notemade;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 選択肢編集ダイアログクラス.
 */
public class CheckItemEditDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    //---------------------------------------------------------------------------------------------------
    // パラメータキー
    //---------------------------------------------------------------------------------------------------
    private static final String KEY_TITLE =         "KEY_TITLE";
    /**
     * KEY_ITEMS and KEY_CHECKED_ITEMS hold parallel arrays, so flag i belongs to label i.
     */
    private static final String KEY_ITEMS =         "KEY_ITEMS";
    private static final String KEY_CHECKED_ITEMS = "KEY_CHECKED_ITEMS";

    /**
     * Per-row map keys: KEY_ITEM holds the String label bound to txt_value, and KEY_CHECKED_ITEM
     * holds a Boolean that callOkEvent unboxes.
     */
    private static final String KEY_ITEM =          "KEY_ITEM";  // リストに設定する時のkey値
    private static final String KEY_CHECKED_ITEM =  "KEY_CHECKED_ITEM";

    //---------------------------------------------------------------------------------------------------
    // オブジェクト配置関連
    //---------------------------------------------------------------------------------------------------
    private String mTitle;

    private View mDialogView;                   // ダイアログのView

    private DragSortListView mListView;         // リスト
    private SimpleAdapter mListAdp;             // リストアダプター
    /**
     * This list backs the adapter and every edit path, and its row order is the order handed to
     * the listener.
     */
    private ArrayList<HashMap<String, Object>> mItemList; // リストアイテム

    /**
     * Must be set through setOnEventListener before OK is pressed, because callOkEvent calls it
     * directly.
     */
    EventListener mEventListener;               // イベントリスナー

    /**
     * イベントリスナーを設定
     */
    public void setOnEventListener(EventListener listener) {
        this.mEventListener = listener;
    }

    /**
     * Only the OK result reaches the caller; cancel produces no call.
     */
    public interface EventListener {
        // ＯＫボタン押下イベントリスナー
        void onCheckItemEditOk(String[] items, boolean[] checkedItems);
    }

    /**
     * インスタンスの生成
     */
    public static CheckItemEditDialog newInstance(String title, String[] items, boolean[] checkedItems) {
        CheckItemEditDialog f = new CheckItemEditDialog();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putStringArray(KEY_ITEMS, items);
        args.putBooleanArray(KEY_CHECKED_ITEMS, checkedItems);
        // The values travel in the fragment's argument Bundle, so they are still available when
        // the framework recreates the fragment, and onCreate reads them back from there.
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // オプションメニューを表示する
        setHasOptionsMenu(true);

        // アイテムリスト作成
        mItemList = new ArrayList<HashMap<String, Object>>();

        // 呼び出し元から受け取ったパラメータを格納
        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString(KEY_TITLE);
            String[] items = args.getStringArray(KEY_ITEMS);
            boolean[] checkedItems = args.getBooleanArray(KEY_CHECKED_ITEMS);
            if (items != null) {
                // The flag array is read by the same index as the labels, so it must be at least
                // as long; if it is absent, every row starts unchecked.
                for (int i = 0; i < items.length; i++) {
                    HashMap<String,Object> listItem = new HashMap<String,Object>();
                    listItem.put(KEY_ITEM, items[i]);
                    // Example: items {"A","B"} with flags {true,false} become two maps, A→true and
                    // B→false, in that order.
                    listItem.put(KEY_CHECKED_ITEM, checkedItems != null ? checkedItems[i] : false);
                    mItemList.add(listItem);
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ActivityからLayoutInflaterを使って入力フォーム用のViewを作成
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);

        // Viewを作成
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // A null parent is used because the AlertDialog supplies the container through setView.
        mDialogView = layoutInflater.inflate(R.layout.check_item_edit_form, null);

        // リストアイテムに設定
        mListAdp = new SimpleAdapter(getActivity(),
                mItemList,
                R.layout.row_choice_item,
                new String[] { KEY_ITEM },
                new int[] { R.id.txt_value });

        // ダイアログを作成
        builder.setView(mDialogView)
                .setTitle(mTitle)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 呼び出し元にはOKイベントのみ連携(キャンセルは連携不要)
                        callOkEvent();
                     }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // リストビュー表示
        mListView = mDialogView.findViewById(R.id.list_main);
        // A click opens the edit sub-dialog for that row, a drop reorders rows, and a swipe
        // deletes one; each change mutates mItemList and then refreshes the adapter.
        mListView.setOnItemClickListener(this);
        mListView.setDropListener(onDrop);
        mListView.setRemoveListener(onRemove);
        // The txt_empty view is shown in place of the list whenever mItemList has zero rows.
        mListView.setEmptyView(mDialogView.findViewById(R.id.txt_empty));
        mListView.setAdapter(mListAdp);

        // 新規ボタン
        mDialogView.findViewById(R.id.new_value).setOnClickListener(new View.OnClickListener() {
            // The current size is passed as the position, but CREATE mode ignores listPos and
            // appends the new row at the end.
            @Override
            public void onClick(View v) {
                // 新規追加
                inputValue(Defines.EditMode.CREATE, mItemList.size());
            }
        });

        return builder.create();
    }

    /**
     * 呼び出し元へ選択肢編集ダイアログのOKイベントを発行
     */
    private void callOkEvent() {
        // Both arrays are built in the current list order, so drags and removals already applied
        // are included. For example, dragging C to the top of [A,B,C] yields {C,A,B}, with each
        // flag moving along with its label.
        String[] items = new String[mItemList.size()];
        boolean[] checkedItems = new boolean[mItemList.size()];
        for (int i = 0; i < mItemList.size(); i++) {
            HashMap<String,Object> listItem = mItemList.get(i);
            items[i] = (String)listItem.get(KEY_ITEM);
            // Every row stores a Boolean under this key (from onCreate or from a CREATE edit), so
            // the cast and unboxing hold for each row.
            checkedItems[i] = (Boolean)listItem.get(KEY_CHECKED_ITEM);
        }
        mEventListener.onCheckItemEditOk(items, checkedItems);
    }

    /**
     * リスト項目クリック処理
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from the main list open the editor.
        if (parent.getId() == R.id.list_main) {
            // 更新
            inputValue(Defines.EditMode.UPDATE, position);
        }
    }

    /**
     * 値入力ダイアログ表示
     */
    private void inputValue(Defines.EditMode fEditMode, final int listPos) {

        // ViewのContext取得
        Context context = mDialogView.getContext();
        // レイアウトを作成
        LayoutInflater inflater = LayoutInflater.from(context);
        // The form is inflated with the context of mDialogView, so it requires onCreateDialog to
        // have run first.
        View valueForm = inflater.inflate(R.layout.input_value_dialog, null);
        final EditText editValue = (EditText)valueForm.findViewById(R.id.edit_value);

        // In UPDATE mode the field is prefilled with the row's current label; in CREATE mode it
        // starts empty.
        if (fEditMode == Defines.EditMode.UPDATE) {
            // 更新時は該当項目の値を設定
            HashMap<String, Object> listItem = mItemList.get(listPos);
            editValue.setText((String)listItem.get(KEY_ITEM));
        }

        // 値のクリアボタン
        ImageButton btn_clear = (ImageButton)valueForm.findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editValue.setText("");
            }
        });

        // ダイアログ生成
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_list_value)
                .setView(valueForm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered text goes through Utils.convertSafeText before it is stored,
                        // and no emptiness check is made here.
                        String value = Utils.convertSafeText(editValue.getText().toString());
                        HashMap<String,Object> listItem;
                        if (fEditMode == Defines.EditMode.CREATE) {
                            // リストアイテムを追加
                            listItem = new HashMap<>();
                            listItem.put(KEY_ITEM, value);
                            // New rows always start unchecked.
                            listItem.put(KEY_CHECKED_ITEM, false);
                            mItemList.add(listItem);
                        } else {
                            // 既存リストアイテムの変更
                            listItem = mItemList.get(listPos);
                            listItem.put(KEY_ITEM, value);
                            mItemList.set(listPos, listItem);
                        }
                        // リスト表示更新
                        mListAdp.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                })
                .create()
                .show();
    }

    /**
     * リスト離しイベント
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        // The row is removed first and then reinserted at index to. For example, drop(0,2) on
        // [A,B,C] gives [B,C] and then [B,C,A].
        @Override
        public void drop(int from, int to) {
            HashMap<String,Object> item = mItemList.get(from);
            mItemList.remove(from);
            mItemList.add(to, item);
            mListAdp.notifyDataSetChanged();
        }
    };

    /**
     * リストスワイプイベント(削除)
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // The swipe removes the row at index which, and later rows shift up by one.
            mItemList.remove(which);
            mListAdp.notifyDataSetChanged();
        }
    };

}
