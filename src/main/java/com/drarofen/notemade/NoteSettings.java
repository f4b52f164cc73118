/*
 * Loads one note's settings row by its key into the map mNoteInfo, drops stored references to
 * fields that are no longer in the note's field list, and shows each setting as a summary row.
 * Settings are edited through inline AlertDialogs, dialog fragments whose callbacks this class
 * implements, and two option screens started for a result. Edits land in mNoteInfo, and most then
 * call setPrefView with the changed key so that only the matching summaries redraw. The calendar
 * and notification sections also recompute enable flags that later clicks check. Nothing reaches
 * the database while editing: the back key or the toolbar home button calls updateSettings to
 * write the whole map to T_NOTE_INFO, then returns the key, title and design to the caller.
 */
package com.drarofen.notemade;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ノート設定画面
 */
public class NoteSettings extends AppCompatActivity
        implements OrderChoiceDialog.EventListener, SortFieldChoiceDialog.EventListener,
        NoteDesignDialog.EventListener, NotificationSettingDialog.EventListener, ThemeColorDialog.EventListener
{
    // リクエストコード
    private static final int NOTE_SETTINGS_OPTION1_INTENT = 1;
    /**
     * Request codes for the two option screens. onActivityResult switches on them to decide which
     * nested map in mNoteInfo the returned extras update.
     */
    private static final int NOTE_SETTINGS_OPTION2_INTENT = 2;

    // ダイアログのフラグメントタグ
    private static final String TAG_ORDER_CHOICE_DIALOG = "TAG_ORDER_CHOICE_DIALOG";
    /**
     * Tags passed to show() for the dialog fragments. The notification dialog is shown with its
     * own literal tag in showNotificationSettingDialog.
     */
    private static final String TAG_SORT_FIELD_CHOICE_DIALOG = "TAG_SORT_FIELD_CHOICE_DIALOG";
    private static final String TAG_DESIGN_CHOICE_DIALOG = "TAG_DESIGN_CHOICE_DIALOG";
    private static final String TAG_THEME_COLOR_CHOICE_DIALOG = "TAG_THEME_COLOR_CHOICE_DIALOG";

    /**
     * Row key of the note being edited, read from the starting intent. It stays 0 when the extra
     * is absent, and it is the key used by both the load query and the update's where clause.
     */
    private int mNoteKey = 0;
    /**
     * In-memory copy of the note's settings. Plain entries hold strings or Integer values.
     * C_LIST_SHOW_FIELD1, C_LIST_SHOW_FIELD2, C_LIST_THUMBNAIL and C_NOTIFICATION_TIMING hold
     * nested HashMaps. Every dialog writes here, and updateSettings reads it back when saving.
     */
    HashMap<String,Object> mNoteInfo;
    /**
     * One String[] per field of the note. Index 0 is the key matched against stored settings,
     * index 1 is a type compared with names such as DATE, PHOTO or NUMBER, and index 2 is the
     * label shown to the user.
     */
    ArrayList<String[]> mFieldInfoList;

    /**
     * Set by the calendar and notification sections of setPrefView. They are fields rather than
     * locals because a later partial refresh, or a click in onPrefItemClick, reads the values left
     * by the last full or field refresh.
     */
    boolean isCalendarFieldEnabled;
    boolean isCalendarTimeFieldEnabled;
    boolean isNotificationFieldEnabled;
    boolean isNotificationTimeFieldEnabled;

    /**
     * Design and theme colour captured once in onCreate. The toolbar and both option screens use
     * these, so choosing a new design or colour changes only mNoteInfo and the preview swatches
     * until the screen is opened again.
     */
    private String mNoteDesign;
    private int mThemeColorNo;

    // 画面作成
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // インテントからデータを読み込む
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves the key at 0.
            mNoteKey = intent.getIntExtra(("C_NOTE_KEY"), 0);
        } else {
            finish();
        }

        // 設定リストを読み込む
        loadNoteSettings();

        // 画面構成を設定
        mNoteDesign = (String) mNoteInfo.get("C_NOTE_DESIGN");
        // The cast unboxes the stored value, so C_THEME_COLOR_NO must hold a non-null Integer; the
        // same holds wherever this key is read with an int cast.
        mThemeColorNo = (int) mNoteInfo.get("C_THEME_COLOR_NO");
        Utils.setScreenTheme(NoteSettings.this, mThemeColorNo);
        setContentView(R.layout.note_setting_form);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar background comes from the design read at creation. onDesignChoiceOk later
        // updates only the view_design preview, not this toolbar.
        toolbar.setBackgroundResource(Utils.getDesignId(NoteSettings.this, mNoteDesign));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // タイトル設定
        getSupportActionBar().setTitle((String) mNoteInfo.get(("C_NOTE_TITLE")));
        getSupportActionBar().setSubtitle(getString(R.string.title_note_setting));
        Utils.adjustScreenSize(NoteSettings.this, (LinearLayout) findViewById(R.id.layout_screen));

        // 画面に表示
        setPrefView(null);
    }

    // オプションメニューの選択イベント
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through the toolbar arrow saves first, then returns the result, the same order
        // as the back key.
        if (item.getItemId() == android.R.id.home) {
            updateSettings();
            returnDataFinish();
            return true;
        }
        return false;
    }

    // 戻るボタン
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of the back key triggers the save, so the matching key-up does not
        // write a second time.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    updateSettings();
                    // ユーザーデータを渡して終了
                    returnDataFinish();
                    break;
            }
        }
        // The event is still passed to the superclass after finish() has been requested.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Title and design are read from mNoteInfo rather than the creation-time fields, so the caller
     * receives any values edited on this screen.
     */
    private void returnDataFinish() {
        Intent intent = new Intent();
        intent.putExtra("C_NOTE_KEY", mNoteKey);
        intent.putExtra("C_NOTE_TITLE", (String) mNoteInfo.get("C_NOTE_TITLE"));
        intent.putExtra("C_NOTE_DESIGN", (String) mNoteInfo.get("C_NOTE_DESIGN"));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 設定データを読み込む
    private void loadNoteSettings()
    {
        // Opens a readable database only for the load. mNoteInfo and mFieldInfoList must both be
        // filled before checkPrefSetting runs, which is why it is called inside this try.
        SQLiteDatabase db = null;
        DbHelper helper = null;

        try {
            helper = new DbHelper(this);
            db = helper.getReadableDatabase();

            // The nested maps and strings that every later method casts come from this call; the
            // rest of the class assumes the keys it reads are present.
            mNoteInfo = NoteUtils.getNoteInfo(db, mNoteKey);
            // フィールド情報リストの作成
            mFieldInfoList = NoteUtils.getFieldInfoList(NoteSettings.this, db, mNoteKey, true);

            // 設定フィールドの存在チェック
            checkPrefSetting();

        } catch (Exception e) {
            // An exception here is reported through Utils.exceptionShowMessage, and onCreate then
            // carries on with whatever the fields hold.
            Utils.exceptionShowMessage(e, NoteSettings.this);
        } finally {
            // The database is closed before its helper, in finally, so both are released whether
            // the load succeeded or threw.
            if (db != null) db.close();
            if (helper != null) helper.close();
        }
   }

   // 設定済みのフィールドが存在するかチェックし、存在しないものを除く
    private void checkPrefSetting()
    {
        // Each stored setting is passed through getCheckedValue, and the map is written only when
        // the result differs. The cleaned values stay in memory and reach the database only when
        // updateSettings runs on exit.
        String checked_value;
        String pref_value;

        // 上段の表示設定
        HashMap hValue = (HashMap) mNoteInfo.get("C_LIST_SHOW_FIELD1");
        // List and thumbnail settings keep their field keys inside a nested map, so the check
        // reads and writes KEY_LIST_FIELD or KEY_THUMBNAIL_FIELD inside it.
        pref_value = (String) hValue.get("KEY_LIST_FIELD");
        checked_value = getCheckedValue(pref_value);
        // Example: a stored "c1;c9" where c9 is no longer in mFieldInfoList comes back as "c1",
        // which differs from the stored value, so the nested map is updated.
        if (!checked_value.equals(pref_value)) {
            // 最新化
            hValue.put("KEY_LIST_FIELD", checked_value);
            mNoteInfo.put("C_LIST_SHOW_FIELD1", hValue);
        }

        // 下段の表示設定
        hValue = (HashMap) mNoteInfo.get("C_LIST_SHOW_FIELD2");
        pref_value = (String) hValue.get("KEY_LIST_FIELD");
        checked_value = getCheckedValue(pref_value);
        if (!checked_value.equals(pref_value)) {
            // 最新化
            hValue.put("KEY_LIST_FIELD", checked_value);
            mNoteInfo.put("C_LIST_SHOW_FIELD2", hValue);
        }

        // サムネイル画像の設定
        hValue = (HashMap) mNoteInfo.get("C_LIST_THUMBNAIL");
        pref_value = (String) hValue.get("KEY_THUMBNAIL_FIELD");
        checked_value = getCheckedValue(pref_value);
        if (!checked_value.equals(pref_value)) {
            // 最新化
            hValue.put("KEY_THUMBNAIL_FIELD", checked_value);
            mNoteInfo.put("C_LIST_THUMBNAIL", hValue);
        }

        // 集計項目
        pref_value = (String) mNoteInfo.get("C_SUMMARY_FIELD");
        checked_value = getCheckedValue(pref_value);
        if (!checked_value.equals(pref_value)) {
            // 最新化
            mNoteInfo.put("C_SUMMARY_FIELD", checked_value);
        }

        // グルーピング項目
        pref_value = (String) mNoteInfo.get("C_GROUPING_FIELD");
        checked_value = getCheckedValue(pref_value);
        if (!checked_value.equals(pref_value)) {
            // 最新化
            mNoteInfo.put("C_GROUPING_FIELD", checked_value);
        }

        // カレンダー
        pref_value = (String) mNoteInfo.get("C_CALENDAR_FIELD");
        checked_value = getCheckedValue(pref_value);
        if (!checked_value.equals(pref_value)) {
            // 最新化
            mNoteInfo.put("C_CALENDAR_FIELD", checked_value);
            // When the calendar field changed, the calendar switch is forced off so that the
            // display is not left pointing at a pruned field.
            mNoteInfo.put("C_CALENDAR_SW_FLG", "0");
        }

        // カレンダー時間
        pref_value = (String) mNoteInfo.get("C_CALENDAR_TIME_FIELD");
        checked_value = getCheckedValue(pref_value);
        if (!checked_value.equals(pref_value)) {
            // 最新化
            mNoteInfo.put("C_CALENDAR_TIME_FIELD", checked_value);
        }

        // 通知
        pref_value = (String) mNoteInfo.get("C_NOTIFICATION_FIELD");
        checked_value = getCheckedValue(pref_value);
        if (!checked_value.equals(pref_value)) {
            // 最新化
            mNoteInfo.put("C_NOTIFICATION_FIELD", checked_value);
            // Losing the notification field turns the notification switch off.
            mNoteInfo.put("C_NOTIFICATION_SW_FLG", "0");
        }

        // 通知時間設定
        pref_value = (String) mNoteInfo.get("C_NOTIFICATION_TIME_FIELD");
        checked_value = getCheckedValue(pref_value);
        if (!checked_value.equals(pref_value)) {
            // 最新化
            mNoteInfo.put("C_NOTIFICATION_TIME_FIELD", checked_value);
            // Losing the notification time field also turns the notification switch off, even when
            // the date field is still valid.
            mNoteInfo.put("C_NOTIFICATION_SW_FLG", "0");
        }

        // Sort fields: "f1;f2\t0;1" keeps each remaining field with its order, and no field left
        // gives "", no sort, as the sort dialog writes it.
        pref_value = (String) mNoteInfo.get("C_LIST_SORT_FIELD");
        // Only a value containing a tab is rebuilt; a value without one, such as "", is left as
        // stored.
        if (pref_value.indexOf("\t") >= 0) {
            String[] sortParts = pref_value.split("\t", -1);
            String[] sortFields = sortParts[0].split(";", 0);
            // The orders list is indexed in step with the fields, so position i of both halves
            // describes the same sort key.
            String[] sortOrders = sortParts[1].split(";", 0);
            String fields = "";
            String orders = "";
            for (int i = 0; i < sortFields.length; i++) {
                if (!getCheckedValue(sortFields[i]).equals("")) {
                    // Orders are appended before fields because both tests read fields.equals("").
                    // Appending fields first would put a leading ";" before the first order.
                    // Trace: "c1;c2;c3\t0;1;0" with c2 pruned gives fields "c1;c3" and orders
                    // "0;0".
                    orders += fields.equals("") ? sortOrders[i] : ";" + sortOrders[i];
                    fields += fields.equals("") ? sortFields[i] : ";" + sortFields[i];
                }
            }
            // When every sort field was pruned, the whole value becomes "" rather than a lone tab.
            mNoteInfo.put("C_LIST_SORT_FIELD", fields.equals("") ? "" : fields + "\t" + orders);
        }
    }

    // フィールドの最新化
    private String getCheckedValue(String pref_value)
    {
        // Keeps the semicolon-separated keys that match an index-0 key in mFieldInfoList, in their
        // stored order. Unmatched keys are dropped, a key repeated in the input stays repeated,
        // and a value with no match at all becomes "".
        String[] bufs;
        String col_val;
        String checked_value = "";

        if (pref_value != null && !pref_value.equals("")) {
            // フィールドを分割
            bufs = pref_value.split(";", 0);

            for (int i = 0; i < bufs.length; i++) {
                for (int j = 0; j < mFieldInfoList.size(); j++) {
                    col_val = mFieldInfoList.get(j)[0];
                    // The break stops at the first matching entry, so each input key is appended
                    // at most once per occurrence.
                    if (bufs[i].equals(col_val)) {
                        checked_value += checked_value.equals("") ? "" : ";";
                        checked_value += bufs[i];
                        break;
                    }
                }
            }
        } else {
            // null and "" are returned unchanged, so callers comparing against the input see no
            // change for them.
            checked_value = pref_value;
        }

        return checked_value;
    }

    // プリファレンスの設定内容を画面表示
    private void setPrefView(String target_key)
    {
        // Redraws the summary rows for target_key, or every row when it is null. Some sections
        // also write back to mNoteInfo, clearing the calendar time, the calendar switch and the
        // notification time when they are not enabled. Sections run in order, so the calendar and
        // notification field sections must stay ahead of the sections that read their flags.
        HashMap hValue;
        String summary_value = "";
        String col_val;

        // タイトル
        if (target_key == null || target_key.equals("C_NOTE_TITLE")) {
            col_val = (String) mNoteInfo.get("C_NOTE_TITLE");
            summary_value = col_val;
            if (summary_value == null || summary_value.equals("")) {
                summary_value = this.getString(R.string.unset);
            }
            TextView t = (TextView) findViewById(R.id.txt_note_title);
            t.setText(summary_value);
            // The action bar title tracks the edited title, showing the unset label when it is
            // empty.
            getSupportActionBar().setTitle((summary_value));
        }

        // デザイン
        if (target_key == null || target_key.equals("C_NOTE_DESIGN")) {
            col_val = (String) mNoteInfo.get("C_NOTE_DESIGN");
            View v = findViewById(R.id.view_design);
            // Only the preview swatch changes; the toolbar keeps the design loaded in onCreate.
            v.setBackgroundResource(Utils.getDesignId(NoteSettings.this, col_val));
       }

        // テーマカラーNo
        if (target_key == null || target_key.equals("C_THEME_COLOR_NO")) {
            int col_no = (int) mNoteInfo.get("C_THEME_COLOR_NO");
            View v = findViewById(R.id.view_theme_color);
            // The stored number is used as an index into Utils.getThemeColorArray, so it must be
            // within that array's bounds.
            Drawable sd = Utils.getShapeOvalDrawable(Utils.getThemeColorArray(NoteSettings.this)[col_no]);
            v.setBackgroundDrawable(sd);
        }

        // リスト上段のフィールド
        if (target_key == null || target_key.equals("C_LIST_SHOW_FIELD1")) {
            hValue = (HashMap) mNoteInfo.get("C_LIST_SHOW_FIELD1");
            summary_value = (String) hValue.get("KEY_LIST_FIELD");
            summary_value = this.getFieldText(summary_value);
            TextView t = (TextView) findViewById(R.id.txt_list_upper_items);
            t.setText(summary_value);
        }

        // リスト下段のフィールド
        if (target_key == null || target_key.equals("C_LIST_SHOW_FIELD2")) {
            hValue = (HashMap) mNoteInfo.get("C_LIST_SHOW_FIELD2");
            summary_value = (String) hValue.get("KEY_LIST_FIELD");
            summary_value = this.getFieldText(summary_value);
            TextView t = (TextView) findViewById(R.id.txt_list_lower_items);
            t.setText(summary_value);
        }

        // リストのソートフィールド
        if (target_key == null || target_key.equals("C_LIST_SORT_FIELD")) {
            String sort_value = (String) mNoteInfo.get("C_LIST_SORT_FIELD");
            // Only the part before the tab, the field keys, is summarised. The order flags after
            // it are not shown, and a value without a tab shows the unset label.
            int pos = sort_value.indexOf("\t");
            String field_key = "";
            if (pos >= 0) {
                field_key = sort_value.split("\t", 0)[0];
            }
            summary_value = this.getFieldText(field_key);
            TextView t = (TextView) findViewById(R.id.txt_list_sort);
            t.setText(summary_value);
        }


        // リストの画像表示
        if (target_key == null || target_key.equals("C_LIST_THUMBNAIL")) {
            hValue =  (HashMap) mNoteInfo.get("C_LIST_THUMBNAIL");
            summary_value = (String) hValue.get("KEY_THUMBNAIL_FIELD");
            summary_value = this.getFieldText(summary_value);
            TextView t = (TextView) findViewById(R.id.txt_list_thumbnail);
            t.setText(summary_value);
        }

        // 日付情報
        if (target_key == null || target_key.equals("C_DATE_INFO")) {
            // C_DATE_INFO holds keys such as C_CREATE_DT, yet it goes through getFieldText like
            // the others. Labels appear only for keys that also exist as index-0 entries of
            // mFieldInfoList.
            summary_value = (String) mNoteInfo.get("C_DATE_INFO");
            summary_value = this.getFieldText(summary_value);
            TextView t = (TextView) findViewById(R.id.txt_date_info);
            t.setText(summary_value);
        }

        // 集計項目
        if (target_key == null || target_key.equals("C_SUMMARY_FIELD")) {
            summary_value = (String) mNoteInfo.get("C_SUMMARY_FIELD");
            summary_value = this.getFieldText(summary_value);
            TextView t = (TextView) findViewById(R.id.txt_summary_item);
            t.setText(summary_value);
        }

        // グルーピング項目
        if (target_key == null || target_key.equals("C_GROUPING_FIELD")) {
            summary_value = (String) mNoteInfo.get("C_GROUPING_FIELD");
            summary_value = this.getFieldText(summary_value);
            TextView t = (TextView) findViewById(R.id.txt_grouping_item);
            t.setText(summary_value);
        }

        // カレンダー
        if (target_key == null || target_key.equals("C_CALENDAR_FIELD")) {
            col_val = (String) mNoteInfo.get("C_CALENDAR_FIELD");
            summary_value = this.getFieldText(col_val);
            TextView t = (TextView) findViewById(R.id.txt_calendar_item);
            t.setText(summary_value);
            // 選択状態により時間項目の有効・無効を決める
            if (col_val == null || col_val.equals("")) {
                // An empty calendar field disables both the calendar type, switch and time rows
                // and the clicks on them in onPrefItemClick.
                isCalendarFieldEnabled = false;
                isCalendarTimeFieldEnabled = false;
            } else {
                isCalendarFieldEnabled = true;
                // The time row is enabled only when the type found for the chosen field through
                // NoteUtils.getFieldInfoValue with index 1 is exactly "DATE"; a DATE_TIME field
                // leaves it disabled.
                col_val = NoteUtils.getFieldInfoValue(col_val, mFieldInfoList, 1);
                if (!col_val.equals("DATE"))  {
                    isCalendarTimeFieldEnabled = false;
                } else {
                    isCalendarTimeFieldEnabled = true;
                }
            }
        }

        // カレンダー時間
        if (target_key == null || target_key.equals("C_CALENDAR_TIME_FIELD") || target_key.equals("C_CALENDAR_FIELD")) {
            // Also runs when C_CALENDAR_FIELD changes, so that a new calendar field immediately
            // enables or clears the time row using the flag set just above.
            TextView t1 = (TextView) findViewById(R.id.lbl_calendar_time_item);
            TextView t2 = (TextView) findViewById(R.id.txt_calendar_time_item);
            if (isCalendarTimeFieldEnabled) {
                t1.setTextColor(getResources().getColor(R.color.black));
                t2.setTextColor(getResources().getColor(R.color.darkGray));
            } else {
                // 値をクリア
                mNoteInfo.put("C_CALENDAR_TIME_FIELD", "");
                // The time setting was blanked on the line above, so the summary below shows the
                // unset label.
                t1.setTextColor(getResources().getColor(R.color.gray));
                t2.setTextColor(getResources().getColor(R.color.gray));
            }
            summary_value = (String) mNoteInfo.get("C_CALENDAR_TIME_FIELD");
            summary_value = this.getFieldText(summary_value);
            t2.setText(summary_value);
        }

        // カレンダーの設定
        if (target_key == null || target_key.equals("C_CALENDAR_TYPE") || target_key.equals("C_CALENDAR_FIELD")) {
            TextView t1 = (TextView) findViewById(R.id.lbl_calendar_type);
            TextView t2 = (TextView) findViewById(R.id.txt_calendar_type);
            if (isCalendarFieldEnabled) {
                t1.setTextColor(getResources().getColor(R.color.black));
                t2.setTextColor(getResources().getColor(R.color.darkGray));
            } else {
                t1.setTextColor(getResources().getColor(R.color.gray));
                t2.setTextColor(getResources().getColor(R.color.gray));
            }
            col_val = (String) mNoteInfo.get("C_CALENDAR_TYPE");
            // C_CALENDAR_TYPE is a numeric string used as an index. onPrefItemClick builds that
            // choice list with keys "0", "1" and so on from the same calendar_type_array, which
            // keeps the two in step.
            summary_value = getResources().getStringArray(R.array.calendar_type_array)[Integer.parseInt(col_val)];
            t2.setText(summary_value);
        }

        // カレンダー表示スイッチ
        if (target_key == null || target_key.equals("C_CALENDAR_SW_FLG") || target_key.equals("C_CALENDAR_FIELD")) {
            // With the calendar disabled, the switch is forced to "0" in mNoteInfo before its
            // checked state is drawn, so it always shows off.
            SwitchCompat sw = (SwitchCompat) findViewById(R.id.sw_show_calendar);
            if (isCalendarFieldEnabled) {
                sw.setTextColor(getResources().getColor(R.color.black));
            } else {
                // 値をクリア
                mNoteInfo.put("C_CALENDAR_SW_FLG", "0");
                sw.setTextColor(getResources().getColor(R.color.gray));
            }
            // The switch shows checked only for "1"; every other value shows unchecked.
            sw.setChecked(((String) mNoteInfo.get("C_CALENDAR_SW_FLG")).equals("1"));
        }

        // 通知項目
        if (target_key == null || target_key.equals("C_NOTIFICATION_FIELD")) {
            col_val = (String) mNoteInfo.get("C_NOTIFICATION_FIELD");
            summary_value = this.getFieldText(col_val);
            TextView t = (TextView) findViewById(R.id.txt_notification_item);
            t.setText(summary_value);
            // 選択状態により時間項目の有効・無効を決める
            if (col_val == null || col_val.equals("")) {
                isNotificationFieldEnabled = false;
                isNotificationTimeFieldEnabled = false;
            } else {
                isNotificationFieldEnabled = true;
                // Same rule as the calendar: only a chosen field of type "DATE" enables the
                // notification time row.
                col_val = NoteUtils.getFieldInfoValue(col_val, mFieldInfoList, 1);
                if (!col_val.equals("DATE"))  {
                    isNotificationTimeFieldEnabled = false;
                } else {
                    isNotificationTimeFieldEnabled = true;
                }
            }
        }

        // 通知時間
        if (target_key == null || target_key.equals("C_NOTIFICATION_TIME_FIELD") || target_key.equals("C_NOTIFICATION_FIELD")) {
            // Runs for time-field and notification-field changes. When disabled it clears
            // C_NOTIFICATION_TIME_FIELD in mNoteInfo, and updateSettings then saves that empty
            // value.
            TextView t1 = (TextView) findViewById(R.id.lbl_notification_time_item);
            TextView t2 = (TextView) findViewById(R.id.txt_notification_time_item);
            if (isNotificationTimeFieldEnabled) {
                t1.setTextColor(getResources().getColor(R.color.black));
                t2.setTextColor(getResources().getColor(R.color.darkGray));
            } else {
                // 値をクリア
                mNoteInfo.put("C_NOTIFICATION_TIME_FIELD", "");
                t1.setTextColor(getResources().getColor(R.color.gray));
                t2.setTextColor(getResources().getColor(R.color.gray));
            }
            summary_value = (String) mNoteInfo.get("C_NOTIFICATION_TIME_FIELD");
            summary_value = this.getFieldText(summary_value);
            t2.setText(summary_value);
        }

        // 通知設定
        if (target_key == null
                || target_key.equals("C_NOTIFICATION_TIMING")
                || target_key.equals("C_NOTIFICATION_SW_FLG")
                || target_key.equals("C_NOTIFICATION_FIELD")) {
            // Refreshed by C_NOTIFICATION_TIMING, which onNotificationSettingOk passes, as well as
            // by the switch and field keys.
            TextView t1 = (TextView) findViewById(R.id.lbl_notification_setting);
            TextView t2 = (TextView) findViewById(R.id.txt_notification_setting);
            if (isNotificationFieldEnabled) {
                t1.setTextColor(getResources().getColor(R.color.black));
                t2.setTextColor(getResources().getColor(R.color.darkGray));
            } else {
                t1.setTextColor(getResources().getColor(R.color.gray));
                t2.setTextColor(getResources().getColor(R.color.gray));
            }

            // The timing map is read only when the switch is "1"; otherwise the row shows the
            // unset label.
            if (((String) mNoteInfo.get("C_NOTIFICATION_SW_FLG")).equals("1")) {
                HashMap hTiming = (HashMap) mNoteInfo.get("C_NOTIFICATION_TIMING");
                int timing_value = (int) hTiming.get("KEY_TIMING_VALUE");
                int timing_unit_index = (int) hTiming.get("KEY_TIMING_UNIT_IDX");
                String timing_time = (String) hTiming.get("KEY_TIMING_TIME");
                // Example: timing value 3 with unit index 1 gives "3", a space, entry 1 of
                // timing_unit_array, two spaces, and then the stored time text.
                summary_value = timing_value + " "
                        + getResources().getStringArray(R.array.timing_unit_array)[timing_unit_index]
                        + "  " + timing_time;
                t2.setText(summary_value);
            } else {
                // OFFの場合は画面に「未設定」と表示
                summary_value = getString(R.string.unset);
                t2.setText(summary_value);
            }
        }
    }

    // フィールドリストをテキストパックする
    private String getFieldText(String field_key)
    {
        // Turns semicolon-separated field keys into their index-2 labels joined by label_comma, in
        // stored order. Keys with no matching entry are skipped silently.
        String summary_value = "";
        String[] bufs;

        if (field_key != null && !field_key.equals("")) {
            // フィールドを分割
            bufs = field_key.split(";", 0);

            for (int i = 0; i < bufs.length; i++) {
                for (int j = 0; j < mFieldInfoList.size(); j++) {
                    String[] field_data = mFieldInfoList.get(j);
                    // The first matching entry wins, so duplicate keys in mFieldInfoList show the
                    // label of the earlier one.
                    if (bufs[i].equals(field_data[0])) {
                        summary_value += summary_value.equals("") ? "" : getString(R.string.label_comma);
                        summary_value += field_data[2];
                        break;
                    }
                }
            }
        }
        // Empty input, null input, or input with no matching keys all show the unset label, so a
        // row is never blank.
        if (summary_value.equals("")) {
            summary_value = this.getString(R.string.unset);
        }

        return summary_value;
    }

    // プリファレンスが選択された
    public void onPrefItemClick(View v)
    {
        // Dispatches a tapped settings row by view id. Each case builds parallel label and key
        // lists from mFieldInfoList filtered by field type, then opens the matching dialog; rows
        // that setPrefView drew in gray ignore the tap.
        ArrayList<String> values;
        ArrayList<String> keys;

        switch (v.getId()) {

            case R.id.pref_note_title:
                showInputDialog(getString(R.string.label_title), "C_NOTE_TITLE");
                break;

            case R.id.pref_theme_color:
                showThemeColorDialog();
                break;

            case R.id.pref_design:
                showDesignChoiceDialog();
                break;

            case R.id.pref_list_upper_items:
                values = new ArrayList<String>();
                keys = new ArrayList<String>();
                HashMap hValue1 = (HashMap) mNoteInfo.get("C_LIST_SHOW_FIELD1");
                // KEY_MULTIPLE_FLG, set on the option screen, chooses between the ordered
                // multi-pick dialog and a single choice with an unset entry. Both offer the same
                // filtered fields.
                if ((boolean) hValue1.get("KEY_MULTIPLE_FLG")) {
                    // The loop leaves out the last three entries of mFieldInfoList and skips PHOTO
                    // and CHECK fields, so only the remaining types can be shown as list text.
                    for (int i = 0; i < mFieldInfoList.size() - 3; i++) {
                        if (!mFieldInfoList.get(i)[1].equals("PHOTO")
                                && !mFieldInfoList.get(i)[1].equals("CHECK")) {
                            values.add(mFieldInfoList.get(i)[2]);
                            keys.add(mFieldInfoList.get(i)[0]);
                        }
                    }
                    showOrderChoiceDialog(getString(R.string.label_upper_row_items),
                            "C_LIST_SHOW_FIELD1", "KEY_LIST_FIELD", values, keys);
                } else {
                    for (int i = 0; i < mFieldInfoList.size() - 3; i++) {
                        if (!mFieldInfoList.get(i)[1].equals("PHOTO")
                                && !mFieldInfoList.get(i)[1].equals("CHECK")) {
                            values.add(mFieldInfoList.get(i)[2]);
                            keys.add(mFieldInfoList.get(i)[0]);
                        }
                    }
                    showSingleChoiceDialog(getString(R.string.label_upper_row_items),
                            "C_LIST_SHOW_FIELD1", "KEY_LIST_FIELD", values, keys, true);
                }
                break;

            case R.id.pref_list_lower_items:
                values = new ArrayList<String>();
                keys = new ArrayList<String>();
                HashMap hValue2 = (HashMap) mNoteInfo.get("C_LIST_SHOW_FIELD2");
                if ((boolean) hValue2.get("KEY_MULTIPLE_FLG")) {
                    for (int i = 0; i < mFieldInfoList.size() - 3; i++) {
                        if (!mFieldInfoList.get(i)[1].equals("PHOTO")
                                && !mFieldInfoList.get(i)[1].equals("CHECK")) {
                            values.add(mFieldInfoList.get(i)[2]);
                            keys.add(mFieldInfoList.get(i)[0]);
                        }
                    }
                    showOrderChoiceDialog(getString(R.string.label_lower_row_items),
                            "C_LIST_SHOW_FIELD2", "KEY_LIST_FIELD", values, keys);
                } else {
                    for (int i = 0; i < mFieldInfoList.size() - 3; i++) {
                        if (!mFieldInfoList.get(i)[1].equals("PHOTO")
                                && !mFieldInfoList.get(i)[1].equals("CHECK")) {
                            values.add(mFieldInfoList.get(i)[2]);
                            keys.add(mFieldInfoList.get(i)[0]);
                        }
                    }
                    showSingleChoiceDialog(getString(R.string.label_lower_row_items),
                            "C_LIST_SHOW_FIELD2", "KEY_LIST_FIELD", values, keys, true);
                }
                break;

            case R.id.pref_list_sort:
                values = new ArrayList<String>();
                keys = new ArrayList<String>();
                // The sort, calendar and time lists stop one entry short of the end, unlike the
                // three-entry cut used for most other rows.
                for (int i = 0; i < mFieldInfoList.size() - 1; i++) {
                    if (!mFieldInfoList.get(i)[1].equals("PHOTO")
                            && !mFieldInfoList.get(i)[1].equals("CHECK")) {
                        values.add(mFieldInfoList.get(i)[2]);
                        keys.add(mFieldInfoList.get(i)[0]);
                    }
                }
                showSortFieldChoiceDialog(values, keys);
                break;

            case R.id.pref_list_thumbnail:
                values = new ArrayList<String>();
                keys = new ArrayList<String>();
                for (int i = 0; i < mFieldInfoList.size() - 3; i++) {
                    // Only PHOTO fields can be thumbnail sources.
                    if (mFieldInfoList.get(i)[1].equals("PHOTO")) {
                        values.add(mFieldInfoList.get(i)[2]);
                        keys.add(mFieldInfoList.get(i)[0]);
                    }
                }
                showSingleChoiceDialog(getString(R.string.label_thumbnail), "C_LIST_THUMBNAIL",
                        "KEY_THUMBNAIL_FIELD", values, keys, true);
                break;

            case R.id.pref_date_info:
                values = new ArrayList<String>();
                keys = new ArrayList<String>();
                values.add(getString(R.string.label_create_dt));
                keys.add("C_CREATE_DT");
                values.add(getString(R.string.label_update_dt));
                keys.add("C_UPDATE_DT");
                values.add(getString(R.string.label_alarm_dt));
                keys.add("C_ALARM_DT");
                // The choices here are fixed keys rather than fields, and the multi-choice dialog
                // joins the checked ones with ";".
                showMultiChoiceDialog(getString(R.string.label_date_info), "C_DATE_INFO", null, values, keys);
                break;

            case R.id.pref_summary_item:
                values = new ArrayList<String>();
                keys = new ArrayList<String>();
                String field_type = "";
                // Only NUMBER fields are offered for the summary value.
                for (int i = 0; i < mFieldInfoList.size() - 3; i++) {
                    field_type = mFieldInfoList.get(i)[1];
                    // NUMBERデータ
                    if (field_type.equals("NUMBER")) {
                        values.add(mFieldInfoList.get(i)[2]);
                        keys.add(mFieldInfoList.get(i)[0]);
                    }
                }
                showMultiChoiceDialog(getString(R.string.label_summary_item), "C_SUMMARY_FIELD", null, values, keys);
                break;

            case R.id.pref_grouping_item:
                values = new ArrayList<String>();
                keys = new ArrayList<String>();
                for (int i = 0; i < mFieldInfoList.size() - 3; i++) {
                    // Only CHOICE fields can group the list, and a single choice with an unset
                    // entry means at most one is stored.
                    if (mFieldInfoList.get(i)[1].equals("CHOICE")) {
                        values.add(mFieldInfoList.get(i)[2]);
                        keys.add(mFieldInfoList.get(i)[0]);
                    }
                }
                showSingleChoiceDialog(getString(R.string.label_grouping_item), "C_GROUPING_FIELD", null, values, keys, true);
                break;

            case R.id.pref_calendar_item:
                values = new ArrayList<String>();
                keys = new ArrayList<String>();
                field_type = "";
                // DATE and DATE_TIME fields are both offered here, though setPrefView enables the
                // time row only for DATE.
                for (int i = 0; i < mFieldInfoList.size() - 1; i++) {
                    field_type = mFieldInfoList.get(i)[1];
                    // DATEデータ
                    if (field_type.equals("DATE") || field_type.equals("DATE_TIME")) {
                        values.add(mFieldInfoList.get(i)[2]);
                        keys.add(mFieldInfoList.get(i)[0]);
                    }
                }
                showSingleChoiceDialog(getString(R.string.label_calendar_item), "C_CALENDAR_FIELD", null, values, keys, true);
                break;

            case R.id.pref_calendar_time_item:
                // Ignored while the calendar field is not of type DATE.
                if (isCalendarTimeFieldEnabled) {
                    values = new ArrayList<String>();
                    keys = new ArrayList<String>();
                    field_type = "";
                    for (int i = 0; i < mFieldInfoList.size() - 1; i++) {
                        field_type = mFieldInfoList.get(i)[1];
                        // TIMEデータ
                        if (field_type.equals("TIME")) {
                            values.add(mFieldInfoList.get(i)[2]);
                            keys.add(mFieldInfoList.get(i)[0]);
                        }
                    }
                    showSingleChoiceDialog(getString(R.string.label_calendar_time_item), "C_CALENDAR_TIME_FIELD", null, values, keys, true);
                }
                break;

            case R.id.pref_calendar_type:
                if (isCalendarFieldEnabled) {
                    values = new ArrayList<String>();
                    keys = new ArrayList<String>();
                    // Keys are the array positions as strings, which is the form setPrefView
                    // parses back with Integer.parseInt.
                    String[] bufs = getResources().getStringArray(R.array.calendar_type_array);
                    for (int i = 0; i < bufs.length; i++) {
                        values.add(bufs[i]);
                        keys.add(Integer.toString(i));
                    }
                    // isUnset is false, so a calendar type is always selected and never set to "".
                    showSingleChoiceDialog(getString(R.string.label_calendar_type), "C_CALENDAR_TYPE", null, values, keys, false);
                }
                break;

            case R.id.pref_calendar_sw:
                if (isCalendarFieldEnabled) {
                    // A tap on the row toggles the flag through changeSwitch, which also redraws
                    // the switch.
                    changeSwitch("C_CALENDAR_SW_FLG", null);
                }
                break;

            case R.id.pref_notification_item:
                values = new ArrayList<String>();
                keys = new ArrayList<String>();
                field_type = "";
                for (int i = 0; i < mFieldInfoList.size() - 3; i++) {
                    field_type = mFieldInfoList.get(i)[1];
                    // DATEデータ
                    if (field_type.equals("DATE") || field_type.equals("DATE_TIME")) {
                        values.add(mFieldInfoList.get(i)[2]);
                        keys.add(mFieldInfoList.get(i)[0]);
                    }
                }
                showSingleChoiceDialog(getString(R.string.label_notification_item), "C_NOTIFICATION_FIELD", null, values, keys, true);
                break;

            case R.id.pref_notification_time_item:
                // Enabled only for a notification field of type DATE, matching the calendar time
                // rule.
                if (isNotificationTimeFieldEnabled) {
                    values = new ArrayList<String>();
                    keys = new ArrayList<String>();
                    field_type = "";
                    for (int i = 0; i < mFieldInfoList.size() - 1; i++) {
                        field_type = mFieldInfoList.get(i)[1];
                        // TIMEデータ
                        if (field_type.equals("TIME")) {
                            values.add(mFieldInfoList.get(i)[2]);
                            keys.add(mFieldInfoList.get(i)[0]);
                        }
                    }
                    showSingleChoiceDialog(getString(R.string.label_notification_time_item), "C_NOTIFICATION_TIME_FIELD", null, values, keys, true);
                }
                break;

            case R.id.pref_notification_setting:
                // The timing dialog opens only once a notification field is chosen.
                if (isNotificationFieldEnabled) {
                    showNotificationSettingDialog();
                }
                break;

            default:
        }
    }

    // プリファレンスオプションが選択された
    public void onPrefOptionClick(View v)
    {
        // Opens a detail screen for a row's display options; the result comes back through
        // onActivityResult.
        switch (v.getId()) {

            case R.id.pref_list_upper_items_option:
                goSettingsOption1("C_LIST_SHOW_FIELD1");
                break;

            case R.id.pref_list_lower_items_option:
                goSettingsOption1("C_LIST_SHOW_FIELD2");
                break;

            case R.id.pref_list_thumbnail_option:
                goSettingsOption2();
                break;

            default:
        }
    }

    // プリファレンスオプション設定１へ
    private void goSettingsOption1(String target_key)
    {
        // Only two keys reach here, and anything other than C_LIST_SHOW_FIELD1 gets the lower-row
        // title.
        String title = getString(target_key.equals("C_LIST_SHOW_FIELD1")
                ? R.string.label_upper_row_items
                : R.string.label_lower_row_items);

        HashMap hValue = (HashMap) mNoteInfo.get(target_key);
        Intent intent = new Intent(NoteSettings.this, NoteSettingsOption1.class);
        intent.putExtra("KEY_RESULT_KEY", target_key);
        intent.putExtra("KEY_TITLE", title);
        intent.putExtra("C_NOTE_TITLE", (String) mNoteInfo.get("C_NOTE_TITLE"));
        // Each cast unboxes a value from the nested map, so these option keys must already be
        // present with Boolean or Integer values.
        intent.putExtra("KEY_MULTIPLE_FLG", (boolean) hValue.get("KEY_MULTIPLE_FLG"));
        intent.putExtra("KEY_TEXT_MAX_LINES", (int) hValue.get("KEY_TEXT_MAX_LINES"));
        intent.putExtra("KEY_FONT_SIZE_IDX", (int) hValue.get("KEY_FONT_SIZE_IDX"));
        intent.putExtra("KEY_SHOW_LABEL_FLG", (boolean) hValue.get("KEY_SHOW_LABEL_FLG"));
        intent.putExtra("KEY_FIELD_DELIMITER_IDX", (int) hValue.get("KEY_FIELD_DELIMITER_IDX"));
        intent.putExtra("C_NOTE_DESIGN", mNoteDesign);
        intent.putExtra("C_THEME_COLOR_NO", mThemeColorNo);
        // KEY_RESULT_KEY travels with the request so the result can say which of the two row maps
        // to update.
        startActivityForResult(intent, NOTE_SETTINGS_OPTION1_INTENT);
    }

    // プリファレンスオプション設定２へ
    private void goSettingsOption2()
    {
        HashMap hValue = (HashMap) mNoteInfo.get("C_LIST_THUMBNAIL");
        Intent intent = new Intent(NoteSettings.this, NoteSettingsOption2.class);
        intent.putExtra("C_NOTE_TITLE", (String) mNoteInfo.get("C_NOTE_TITLE"));
        intent.putExtra("KEY_THUMBNAIL_SIZE_IDX", (int) hValue.get("KEY_THUMBNAIL_SIZE_IDX"));
        intent.putExtra("KEY_THUMBNAIL_POSITION", (int) hValue.get("KEY_THUMBNAIL_POSITION"));
        intent.putExtra("C_NOTE_DESIGN", mNoteDesign);
        intent.putExtra("C_THEME_COLOR_NO", mThemeColorNo);
        startActivityForResult(intent, NOTE_SETTINGS_OPTION2_INTENT);
    }

    // オプション設定から戻る
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not checked; any returned intent is applied, and a null one is ignored.
        super.onActivityResult(requestCode, resultCode, intent);

        String target_key;
        boolean bval;
        int ival;

        switch (requestCode){
            case NOTE_SETTINGS_OPTION1_INTENT:
                // A null intent leaves the row settings unchanged.
                if (intent != null) {
                    target_key = intent.getStringExtra("KEY_RESULT_KEY");
                    HashMap hValue = (HashMap) mNoteInfo.get(target_key);
                    bval = intent.getBooleanExtra("KEY_MULTIPLE_FLG", false);
                    // Switching to single selection trims the stored keys to the first one. For
                    // example "c2;c5;c1" becomes "c2", so the row matches what the single-choice
                    // dialog can hold.
                    if (!bval)  {
                        // 複数選択OFFの場合は1項目に
                        String col_val = (String) hValue.get("KEY_LIST_FIELD");
                        if (col_val.indexOf(";") >= 0) {
                            hValue.put("KEY_LIST_FIELD", col_val.substring(0, col_val.indexOf(";")));
                        }
                    }
                    hValue.put("KEY_MULTIPLE_FLG", bval);
                    // The second argument of each getExtra call is the value used when the extra
                    // is missing: 1 line, font index 2, no label, delimiter 0.
                    ival = intent.getIntExtra("KEY_TEXT_MAX_LINES", 1);
                    hValue.put("KEY_TEXT_MAX_LINES", ival);
                    ival = intent.getIntExtra("KEY_FONT_SIZE_IDX", 2);
                    hValue.put("KEY_FONT_SIZE_IDX", ival);
                    bval = intent.getBooleanExtra("KEY_SHOW_LABEL_FLG", false);
                    hValue.put("KEY_SHOW_LABEL_FLG", bval);
                    ival = intent.getIntExtra("KEY_FIELD_DELIMITER_IDX", 0);
                    hValue.put("KEY_FIELD_DELIMITER_IDX", ival);
                    mNoteInfo.put(target_key, hValue);
                    // プリファレンスの表示更新
                    setPrefView(target_key);
                }
                break;

            case NOTE_SETTINGS_OPTION2_INTENT:
                if (intent != null) {
                    // Size and position are stored without a redraw; setPrefView has no row
                    // showing them.
                    HashMap hValue = (HashMap) mNoteInfo.get("C_LIST_THUMBNAIL");
                    ival = intent.getIntExtra("KEY_THUMBNAIL_SIZE_IDX", 0);
                    hValue.put("KEY_THUMBNAIL_SIZE_IDX", ival);
                    ival = intent.getIntExtra("KEY_THUMBNAIL_POSITION", 0);
                    hValue.put("KEY_THUMBNAIL_POSITION", ival);
                    mNoteInfo.put("C_LIST_THUMBNAIL", hValue);
                }
                break;
        }
    }

    /**
     * With no content_key, toggles a "0"/"1" string: "1" or null becomes "0", and any other value,
     * "0" included, becomes "1". With a content_key, it inverts a Boolean inside the nested map.
     */
    private void changeSwitch(String target_key, String content_key) {
        String col_val;
        boolean bval;

        if (content_key == null) {
            col_val = (String) (mNoteInfo.get(target_key));
            // Treating null as "on" means a missing flag becomes "0" on the first tap.
            if (col_val == null || col_val.equals("1")) {
                col_val = "0";
            } else {
                col_val = "1";
            }
            mNoteInfo.put(target_key, col_val);
        } else {
            HashMap hValue = (HashMap) mNoteInfo.get(target_key);
            // The unboxing requires the nested entry to exist as a Boolean.
            bval = !((boolean) hValue.get(content_key));
            hValue.put(content_key, bval);
            mNoteInfo.put(target_key, hValue);
        }
        // プリファレンスの表示更新
        setPrefView(target_key);
    }

    // 入力ダイアログを表示する
    private void showInputDialog(String title, final String target_key) {
        // Prefills the editor with the stored value. The text is stored only when OK is pressed;
        // cancel leaves mNoteInfo unchanged.
        final String summary_value = (String) mNoteInfo.get(target_key);
        View dialog_view = LayoutInflater.from(NoteSettings.this).inflate(R.layout.input_value_dialog, null);
        final EditText editValue = (EditText) dialog_view.findViewById(R.id.edit_value);
        editValue.setText(summary_value);

        // クリアボタン
        ImageButton btnClear = (ImageButton) dialog_view.findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editValue.setText("");
            }
        });

        new AlertDialog.Builder(NoteSettings.this)
                .setTitle(title)
                .setView(dialog_view)
                .setPositiveButton(android.R.string.ok , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text passes through Utils.convertSafeText before it is stored
                        // and shown.
                        String text_value = Utils.convertSafeText(editValue.getText().toString());
                        mNoteInfo.put(target_key, text_value);
                        setPrefView(target_key);
                    }
                })
                .setNegativeButton(android.R.string.cancel , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    // 単一シングルリストダイアログを表示する
    private void showSingleChoiceDialog(String title, final String target_key, final String content_key,
                                        ArrayList<String> values, ArrayList<String> keys, boolean isUnset)
    {
        // Reads the current value either directly from mNoteInfo or from the nested map under
        // content_key, the same two shapes the click handler writes back.
        final String col_val;
        if (content_key == null) {
            col_val = (String) mNoteInfo.get(target_key);
        } else {
            HashMap hValue = (HashMap) mNoteInfo.get(target_key);
            col_val = (String) hValue.get(content_key);
        }
        // The unset row is inserted into the caller's lists with key "". Choosing it stores "",
        // which every reader here treats as not set.
        if (isUnset) {
            // 「未設定」の選択肢を先頭に追加
            values.add(0, getString(R.string.unset));
            keys.add(0, "");
        }
        final String[] items = values.toArray(new String[0]);
        final String[] values_array = keys.toArray(new String[0]);
        // position stays 0 when nothing matches, which is the unset row when isUnset is true. When
        // keys repeat, the last match is the one selected.
        int position = 0;
        for (int i = 0; i < values_array.length; i++) {
            if (col_val.equals(values_array[i])) {
                position = i;
            }
        }
        // Item Click Listener
        DialogInterface.OnClickListener listener =	new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (content_key == null) {
                    // A tap applies at once and closes the dialog; there is no OK button, and
                    // cancel leaves the value as it was.
                    mNoteInfo.put(target_key, values_array[whichButton]);
                } else {
                    HashMap hValue = (HashMap) mNoteInfo.get(target_key);
                    hValue.put(content_key, values_array[whichButton]);
                    mNoteInfo.put(target_key, hValue);
                }
                // プリファレンスの表示更新
                setPrefView(target_key);
                // ダイアログを閉じる
                dialog.dismiss();
            }

        };
        new AlertDialog.Builder(NoteSettings.this)
                .setTitle(title)
                .setSingleChoiceItems(items, position, listener)
                .setNegativeButton(android.R.string.cancel , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    // 複数選択シングルリストダイアログを表示する
    private void showMultiChoiceDialog(String title, final String target_key,
                                       final String content_key, ArrayList<String> values, ArrayList<String> keys) {
        // Lets the user tick several keys and stores them as a ";"-joined string on OK; cancel
        // discards the ticks because checked_items is local to this call.
        final String[] items = values.toArray(new String[0]);
        final String[] values_array = keys.toArray(new String[0]);
        final String col_val;
        if (content_key == null) {
            col_val = (String) mNoteInfo.get(target_key);
        } else {
            HashMap hValue = (HashMap) mNoteInfo.get(target_key);
            col_val = (String) hValue.get(content_key);
        }
        // Boxes start ticked for stored keys found among the choices. Stored keys that are no
        // longer offered are dropped on the next OK.
        final boolean[] checked_items = new boolean[values_array.length];
        if (col_val != null && !col_val.equals("")) {
            String[] bufs = col_val.split(";", 0);
            for (int i = 0; i < values_array.length; i++) {
                for (int j = 0; j < bufs.length; j++) {
                    if (values_array[i].equals(bufs[j])) {
                        checked_items[i] = true;
                    }
                }
            }
        }
        // Item Click Listener
        DialogInterface.OnMultiChoiceClickListener listener =	new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Clicks only update the local array; mNoteInfo changes only when OK is pressed.
                checked_items[which] = isChecked;
            }

        };
        new AlertDialog.Builder(NoteSettings.this)
                .setTitle(title)
                .setMultiChoiceItems(items, checked_items, listener)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result follows the order of the choices, not the order of ticking.
                        // With keys C_CREATE_DT, C_UPDATE_DT, C_ALARM_DT and the first and third
                        // ticked, it gives "C_CREATE_DT;C_ALARM_DT".
                        String chk_val = "";
                        for (int i = 0; i < checked_items.length; i++) {
                            if (checked_items[i]) {
                                chk_val += chk_val.equals("") ? "" : ";";
                                chk_val += values_array[i];
                            }
                        }
                        if (content_key == null) {
                            mNoteInfo.put(target_key, chk_val);
                        } else {
                            HashMap hValue = (HashMap) mNoteInfo.get(target_key);
                            hValue.put(content_key, chk_val);
                            mNoteInfo.put(target_key, hValue);
                        }
                        setPrefView(target_key);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    // 順位選択リストダイアログを表示する
    private void showOrderChoiceDialog(String title, String target_key,
                            String content_key, ArrayList<String> values, ArrayList<String> keys) {
        // The current selection is passed to OrderChoiceDialog as an array, or as null when
        // nothing is stored. The chosen order comes back through onOrderChoiceOk with the same
        // target and content keys.
        final String[] items = values.toArray(new String[0]);
        final String[] values_array = keys.toArray(new String[0]);
        String target_val;
        if (content_key == null) {
            target_val = (String) mNoteInfo.get(target_key);
        } else {
            HashMap hValue = (HashMap) mNoteInfo.get(target_key);
            target_val = (String) hValue.get(content_key);
        }
        String[] bufs = null;
        // An empty stored value passes null rather than an array holding one empty string.
        if (target_val != null && !target_val.equals("")) {
            bufs = target_val.split(";", 0);
        }
        OrderChoiceDialog.newInstance(title, target_key, content_key, items, values_array, bufs)
                .show(getSupportFragmentManager(), TAG_ORDER_CHOICE_DIALOG);
    }

    // ダイアログイベント
    @Override
    public void onOrderChoiceOk(String target_key, String content_key, String[] values) {
        // Joins the returned keys with ";" in the order given. A null or empty array stores "",
        // which clears the row.
        String col_val = "";
        if (values != null && values.length > 0) {
            col_val = "";
            for (int i = 0; i < values.length; i++) {
                col_val += i == 0 ? "" : ";";
                col_val += values[i];
            }
        }
        if (content_key == null) {
            mNoteInfo.put(target_key, col_val);
        } else {
            HashMap hValue = (HashMap) mNoteInfo.get(target_key);
            hValue.put(content_key, col_val);
            mNoteInfo.put(target_key, hValue);
        }
        // プリファレンスの表示更新
        setPrefView(target_key);
    }

    // ソートフィールド選択リストダイアログを表示する
    private void showSortFieldChoiceDialog(ArrayList<String> values, ArrayList<String> keys) {
        final String[] items = values.toArray(new String[0]);
        final String[] values_array = keys.toArray(new String[0]);
        // The raw "fields\torders" string goes to the dialog unchanged, and its reply is stored as
        // is, which is the form checkPrefSetting and setPrefView parse.
        String target_val = (String) mNoteInfo.get("C_LIST_SORT_FIELD");
        SortFieldChoiceDialog.newInstance(items, values_array, target_val)
                .show(getSupportFragmentManager(), TAG_SORT_FIELD_CHOICE_DIALOG);
    }

    // ダイアログイベント
    @Override
    public void onSortFieldChoiceOk(String value) {
        // The string is stored exactly as the dialog returns it.
        mNoteInfo.put("C_LIST_SORT_FIELD", value);
        // プリファレンスの表示更新
        setPrefView("C_LIST_SORT_FIELD");
    }

    // デザインリストダイアログを表示する
    private void showDesignChoiceDialog() {
        String col_val = (String) (mNoteInfo.get("C_NOTE_DESIGN"));
        NoteDesignDialog.newInstance(col_val)
                .show(getSupportFragmentManager(), TAG_DESIGN_CHOICE_DIALOG);
    }

    // ダイアログイベント
    @Override
    public void onDesignChoiceOk(String value) {
        // Only mNoteInfo and the preview change; mNoteDesign, used for the toolbar and option
        // screens, keeps its creation-time value.
        mNoteInfo.put("C_NOTE_DESIGN", value);
        // プリファレンスの表示更新
        setPrefView("C_NOTE_DESIGN");
    }

    // テーマカラーリストダイアログを表示する
    private void showThemeColorDialog() {
        int col_no = (int) (mNoteInfo.get("C_THEME_COLOR_NO"));
        ThemeColorDialog.newInstance(col_no)
                .show(getSupportFragmentManager(), TAG_THEME_COLOR_CHOICE_DIALOG);
    }

    // ダイアログイベント
    @Override
    public void onThemeColorNoChoiceOk(int theme_color_no) {
        // As with design, mThemeColorNo and the screen theme are not changed; only the colour
        // swatch redraws.
        mNoteInfo.put("C_THEME_COLOR_NO", theme_color_no);
        // プリファレンスの表示更新
        setPrefView("C_THEME_COLOR_NO");
    }

    // 通知設定ダイアログを表示する
    private void showNotificationSettingDialog() {
        // The switch flag and the three timing values come from mNoteInfo. The timing casts need
        // KEY_TIMING_VALUE and KEY_TIMING_UNIT_IDX as Integers in the nested map.
        String col_val = (String) mNoteInfo.get("C_NOTIFICATION_SW_FLG");
        HashMap hTiming = (HashMap) mNoteInfo.get("C_NOTIFICATION_TIMING");
        NotificationSettingDialog.newInstance(
                col_val,
                (int) hTiming.get("KEY_TIMING_VALUE"),
                (int) hTiming.get("KEY_TIMING_UNIT_IDX"),
                (String) hTiming.get("KEY_TIMING_TIME"))
                .show(getSupportFragmentManager(), "TAG_NOTIFICATION_SETTING_DIALOG");
    }

    // ダイアログイベント
    @Override
    public void onNotificationSettingOk(String switch_flg, int timing_value, int timing_unit_idx, String timing_time) {
        // The switch flag and timing are both taken from the dialog; the redraw key
        // C_NOTIFICATION_TIMING selects the notification setting row.
        mNoteInfo.put("C_NOTIFICATION_SW_FLG", switch_flg);
        HashMap hTiming = (HashMap) mNoteInfo.get("C_NOTIFICATION_TIMING");
        hTiming.put("KEY_TIMING_VALUE", timing_value);
        hTiming.put("KEY_TIMING_UNIT_IDX", timing_unit_idx);
        hTiming.put("KEY_TIMING_TIME", timing_time);
        mNoteInfo.put("C_NOTIFICATION_TIMING", hTiming);
        setPrefView("C_NOTIFICATION_TIMING");
    }

    // 設定内容をデータベースに更新する
    private void updateSettings() {

        // Writes every setting in mNoteInfo to the T_NOTE_INFO row for mNoteKey in a single
        // update. Called from both exit paths before the result is returned, so an exception here
        // is shown and the screen still closes.
        SQLiteDatabase db = null;
        DbHelper helper = null;

        try {
            helper = new DbHelper(this);
            db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("C_NOTE_TITLE", (String) mNoteInfo.get("C_NOTE_TITLE"));
            values.put("C_NOTE_DESIGN", (String) mNoteInfo.get("C_NOTE_DESIGN"));
            values.put("C_THEME_COLOR_NO", (int) mNoteInfo.get("C_THEME_COLOR_NO"));
            // Nested maps are turned into column values by NoteUtils helpers, the counterparts of
            // the map shapes NoteUtils.getNoteInfo provides.
            values.put("C_LIST_SHOW_FIELD1", NoteUtils.getListFieldValue((HashMap) mNoteInfo.get("C_LIST_SHOW_FIELD1")));
            values.put("C_LIST_SHOW_FIELD2", NoteUtils.getListFieldValue((HashMap) mNoteInfo.get("C_LIST_SHOW_FIELD2")));
            values.put("C_LIST_SORT_FIELD", (String) mNoteInfo.get("C_LIST_SORT_FIELD"));
            values.put("C_LIST_THUMBNAIL", NoteUtils.getListThumbnailValue((HashMap) mNoteInfo.get("C_LIST_THUMBNAIL")));
            values.put("C_DATE_INFO", (String) mNoteInfo.get("C_DATE_INFO"));
            values.put("C_SUMMARY_FIELD", (String) mNoteInfo.get("C_SUMMARY_FIELD"));
            values.put("C_GROUPING_FIELD", (String) mNoteInfo.get("C_GROUPING_FIELD"));
            values.put("C_CALENDAR_FIELD", (String) mNoteInfo.get("C_CALENDAR_FIELD"));
            values.put("C_CALENDAR_TIME_FIELD", (String) mNoteInfo.get("C_CALENDAR_TIME_FIELD"));
            values.put("C_CALENDAR_TYPE", (String) mNoteInfo.get("C_CALENDAR_TYPE"));
            values.put("C_CALENDAR_SW_FLG", (String) mNoteInfo.get("C_CALENDAR_SW_FLG"));
            values.put("C_NOTIFICATION_FIELD", (String) mNoteInfo.get("C_NOTIFICATION_FIELD"));
            values.put("C_NOTIFICATION_TIME_FIELD", (String) mNoteInfo.get("C_NOTIFICATION_TIME_FIELD"));
            values.put("C_NOTIFICATION_TIMING", NoteUtils.getNotificationTimingValue((HashMap) mNoteInfo.get("C_NOTIFICATION_TIMING")));
            values.put("C_NOTIFICATION_SW_FLG", (String) mNoteInfo.get("C_NOTIFICATION_SW_FLG"));

            // The update matches on mNoteKey only. If no row has that key, nothing is written and
            // no error is raised.
            db.update("T_NOTE_INFO", values, "C_NOTE_KEY=?", new String[] {Integer.toString(mNoteKey)});

        } catch (Exception e) {
            Utils.exceptionShowMessage(e, this);
        } finally {
            if (db != null) db.close();
            if (helper != null) helper.close();
        }
    }

}
