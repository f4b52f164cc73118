/*
 * Edits one record of a note. It builds input controls for the note's fields and fills them from
 * the stored row or from defaults, then writes the values back to the note's data table.
 * mFieldValue holds each field as a string and mFieldObject holds the views and lists behind each
 * field. mOpeFieldPos tells the date, time, list, check, photo and camera callbacks which field
 * they act on. The toolbar's home icon saves the row and sets the notification alarm again. Back
 * and the cancel menu compare against a snapshot taken at creation and ask before discarding.
 */
package com.drarofen.notemade;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.common.util.IOUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * データ編集画面
 */
public class NotePageEdit extends AppCompatActivity implements
        View.OnClickListener, NotificationSettingDialog.EventListener {

    // 定数
    private static final int REQUEST_PICK_IMAGE = 1;        // 写真選択要求
    /**
     * Request code for the camera app; onActivityResult registers the captured file only when this
     * code comes back with RESULT_OK, and otherwise deletes the empty document that
     * callImageCapture created in a tree-URI folder.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 2;     // 写真撮影要求
    private static final int REQUEST_RECEIVE_BOOT = 3;      // ブートレシーバー処理要求
    /**
     * Fragment tag under which showCheckItemEditDialog shows the check item editor.
     */
    private static final String TAG_CHECK_ITEM_EDIT_DIALOG = "TAG_CHECK_ITEM_EDIT_DIALOG";

    // 写真撮影用
    private final int REQUEST_IMAGE_CAPTURE_CONTENT = 1;
    /**
     * Destination the camera writes to, either a document created in the tree folder or a
     * MediaStore row; it is written to the saved state so the capture result can still be handled
     * after the activity is recreated while the camera is open.
     */
    private Uri mImageUri;
    /**
     * Path or URI string of the capture target; onActivityResult converts it with
     * realPathToSavePath and appends it to the photo field's list.
     */
    private String mImagePath;
    /**
     * Image folder from the preferences; a value containing "://" is treated as a document tree
     * URI, anything else as a file system path.
     */
    private String mImageSaveFolder;
    /**
     * Folder kind from the preferences; the value "PRIVATE_FOLDER" decides whether a capture is
     * sent to the media scanner and whether a copied image gets a MediaStore row.
     */
    private String mImageSaveFolderType;
    private boolean mIsImageSaveFolderPrivate;

    // 画面部品
    private LinearLayout mLayoutMain;
    /**
     * Accent colour resolved from the current theme in createFieldLayout; used for field labels
     * and to tint the camera, library and check edit buttons.
     */
    private int mColorAccent;
    /**
     * Photo area height in pixels, derived from 260 dp; passed with the width below as the decode
     * size to Utils.getImageDrawable.
     */
    private int mImageViewHeight;
    private int mImageViewWidth;

    // 設定
    SharedPreferences mPrefs;

    // データ保持項目
    private Defines.EditMode mEditMode;
    /**
     * Key of the note; its records live in the table named T_NOTE_DATA_ followed by this key.
     */
    private int mNoteKey;
    /**
     * Record key; -1 from the intent means a new record, and in CREATE mode updateDataTable
     * replaces it with NoteUtils.getNextDataKey before inserting.
     */
    private int mDataKey;
    /**
     * Note settings map from NoteUtils; the notification flag and the timing map inside it are
     * changed in place by the notification dialog and read again when saving.
     */
    private HashMap<String, Object> mNoteInfo;
    /**
     * One String[] per field in screen order; by its use here index 0 is the column name, 1 the
     * type, 2 the label, 3 the unit, 4 the default, 5 the tab-separated choices, 6 the multiple
     * flag, 7 the common option text and 8 the size code.
     */
    private ArrayList<String[]> mFieldInfoList;
    /**
     * Two slots per field: [0] is the main view (EditText, TextView, check container or
     * ImageSwitcher), [1] is the time TextView for DATE_TIME or an ArrayList<String> of entries
     * for CHECK and PHOTO; other types leave [1] null.
     */
    private Object[][] mFieldObject;
    /**
     * Value of every field in its stored form: tab-joined lists for CHOICE, CHECK and PHOTO, date
     * and time joined by one space for DATE_TIME. Date, time and choice dialogs write here
     * directly, while text, check and photo values are copied in from the views by
     * updateFieldValue.
     */
    private String[] mFieldValue;
    /**
     * Set by getFieldValue in UPDATE mode when a notification row exists for this record, so
     * updateDataTable cancels that alarm before setting a new one.
     */
    private boolean mIsAlarmFound;
    /**
     * Index of the field the current dialog, picker or camera request acts on; set in onClick and
     * kept in the saved state because a result can arrive after recreation.
     */
    private int mOpeFieldPos;
    /**
     * Set by the Clear button of the date and time dialogs so their set listeners leave the
     * cleared value alone; reset to false each time one of those dialogs is shown.
     */
    private boolean mIsClear;
    /**
     * Copy of mFieldValue taken after createFieldLayout has run, so defaults it wrote for date,
     * time and choice fields count as unchanged when confirmCancel compares.
     */
    private String[] mEditBeforeFieldValue;

    // 画面回転対応
    private final String SAVE_IMAGE_URI = "SAVE_IMAGE_URI";
    /**
     * Bundle keys for the state that must survive recreation: capture target, operated field,
     * current values and the snapshot for the cancel check.
     */
    private final String SAVE_IMAGE_PATH = "SAVE_IMAGE_PATH";
    private final String SAVE_OPE_FIELD_POS = "SAVE_OPE_FIELD_POS";
    private final String SAVE_FIELD_VALUE = "SAVE_FIELD_VALUE";
    private final String SAVE_BEFORE_FIELD_VALUE = "SAVE_BEFORE_FIELD_VALUE";

    /**
     * オーバーライドメソッド(生成)
     * @param savedInstanceState        インスタンス状態
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 保存データの取得
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // インテントパラメーターを取得する
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // Edit mode from the caller; updateDataTable inserts a new row for CREATE, while
            // getFieldValue reads the notification row and updateDataTable cancels an alarm only
            // for UPDATE.
            mEditMode = (Defines.EditMode)incomingIntent.getSerializableExtra("KEY_EDIT_MODE");
            mNoteKey = incomingIntent.getIntExtra("C_NOTE_KEY", 0);
            // Fills mNoteInfo and mFieldInfoList; it has to run before the next line, which sizes
            // mFieldValue by the field count.
            getNoteInfo();
            // Starts with one null per field; null tells createFieldLayout to fall back to the
            // field's default.
            mFieldValue = new String[mFieldInfoList.size()];
            // データキーをチェックし、値がある場合は編集、値がない場合は新規とする
            mDataKey = incomingIntent.getIntExtra("C_DATA_KEY", -1);
            // A key of 0 or more selects an existing row to load; the -1 default marks a new
            // record.
            if (mDataKey >= 0) {
                getFieldValue(mNoteKey, mDataKey);
            } else {
                // Optional starting values for a new record, indexed by field position like
                // mFieldValue; they replace the whole array, so their length has to match the
                // field count.
                String[] defaultValue = incomingIntent.getStringArrayExtra("KEY_DEFAULT_VALUE");
                if (defaultValue != null) {
                    mFieldValue = defaultValue;
                }
            }
        } else {
            // 念のため戻る
            finish();
        }

        // 写真フォルダ
        mImageSaveFolder = Utils.getImageSaveFolder(this, mPrefs);
        // Both folder settings are read here because callImageCapture and copyPickImage choose
        // between a tree URI and a file path, and between MediaStore registration or not, from
        // them.
        mImageSaveFolderType = Utils.getImageSaveFolderType(this, mPrefs);

        // 状態を復元
        if (savedInstanceState != null) {
            // 撮影した写真
            if (savedInstanceState.getString(SAVE_IMAGE_URI) != null) {
                mImageUri = Uri.parse(savedInstanceState.getString(SAVE_IMAGE_URI));
            }
            // Restored values replace those loaded above, so edits made before recreation survive,
            // and the restored mOpeFieldPos lets a pending picker or camera result reach the same
            // field.
            mImagePath = savedInstanceState.getString(SAVE_IMAGE_PATH);
            // 操作フィールド番号
            mOpeFieldPos = savedInstanceState.getInt(SAVE_OPE_FIELD_POS);
            // フィールド値
            mFieldValue = savedInstanceState.getStringArray(SAVE_FIELD_VALUE);
            // 編集前フィールド
            mEditBeforeFieldValue = savedInstanceState.getStringArray(SAVE_BEFORE_FIELD_VALUE);
        }

        // テーマの設定
        Utils.setScreenTheme(this, (int)mNoteInfo.get("C_THEME_COLOR_NO"));
        // Hides the soft keyboard whenever the window gains focus, including when the form first
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // レイアウトを設定する
        setContentView(R.layout.note_page_edit_form);

        // ツールバーの設定
        Toolbar pageToolBar = (Toolbar) findViewById(R.id.toolbar);
        // Title is the note's name, the subtitle marks the edit screen, and the toolbar background
        // follows the note's design setting.
        pageToolBar.setTitle((String)mNoteInfo.get("C_NOTE_TITLE"));
        pageToolBar.setSubtitle(R.string.label_edit);
        // The navigation icon is a done mark: pressing it arrives in onOptionsItemSelected as
        // android.R.id.home and saves instead of discarding.
        pageToolBar.setNavigationIcon(R.drawable.ic_done_black_24dp);
        pageToolBar.setBackgroundResource(Utils.getDesignId(this,
                (String)mNoteInfo.get("C_NOTE_DESIGN")));
        setSupportActionBar(pageToolBar);

        // 画面サイズ調整
        Utils.adjustScreenSize(this, (LinearLayout) findViewById(R.id.layout_screen));

        // レイアウトを作る
        createFieldLayout();

        // 編集前の値を保持する(キャンセル確認用)
        // After recreation the snapshot restored from the saved state is kept.
        if (savedInstanceState == null) mEditBeforeFieldValue = mFieldValue.clone();

    }

    /**
     * オーバーライドメソッド(状態保存)
     * @param bundle                バンドル情報
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        // 撮影した写真
        if (mImageUri != null) {
            // Stored only when a capture target exists; onCreate parses it back with Uri.parse.
            bundle.putString(SAVE_IMAGE_URI, mImageUri.toString());
        }
        bundle.putString(SAVE_IMAGE_PATH, mImagePath);
        // 操作フィールド番号
        bundle.putInt(SAVE_OPE_FIELD_POS, mOpeFieldPos);
        // フィールド値
        updateFieldValue();
        // updateFieldValue first copies text, check and photo values out of the views into
        // mFieldValue, so the rebuilt form shows them again after recreation.
        bundle.putStringArray(SAVE_FIELD_VALUE, mFieldValue);
        // 編集前フィールド
        bundle.putStringArray(SAVE_BEFORE_FIELD_VALUE, mEditBeforeFieldValue);

        super.onSaveInstanceState(bundle);

    }

    /**
     * オーバーライドメソッド(オプションメニュー作成)
     * @param menu          オプションメニュー
     * @return　bool        true:表示する
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // Column chosen as the notification base for this note; null or empty means notifications
        // are not configured for it.
        String notificationField = (String)mNoteInfo.get("C_NOTIFICATION_FIELD");

        inflater.inflate(R.menu.page_edit_menu, menu);

        // 通知を設定しない場合はオプションメニューのアイコンを非表示
        MenuItem menuItem = menu.findItem(R.id.menu_notification);
        // The notification menu item is shown only when the note has a base field; otherwise it is
        // hidden.
        if (notificationField != null && !notificationField.equals("")) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }

        return true;

    }

    /**
     * オーバーライドメソッド(メニュー選択)
     * @param item              メニューアイテム
     * return bool              true:処理済み
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        boolean ret = true;

        // Returning false for items not listed lets the framework handle them.
        switch (itemId) {
            // [ 画面戻り ] アイコン選択時のアクション
            case android.R.id.home:
                // Home saves and closes; when the save fails the page stays open.
                pageSaveEnd();
                break;
            // オプションメニュー：[ キャンセル ] 選択時のアクション
            case R.id.menu_cancel:
                confirmCancel();
                break;
            // オプションメニュー：[ 通知 ] 選択時のアクション
            case R.id.menu_notification:
                showNotificationSettingDialog();
                break;
            default:
                ret = false;
        }

        return ret;

    }

    /**
     * 画面終了処理
     */
    private void pageSaveEnd() {

        // データ更新
        // A failed save has shown its error; the page stays open with the entered values.
        if (!updateDataTable()) return;

        // 結果返却
        Intent resultIntent = new Intent();
        // The toast wording depends on whether the row was inserted or updated.
        if (mEditMode == Defines.EditMode.CREATE) {
            Toast.makeText(this, getString(R.string.msg_data_created), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.msg_updated, getString(R.string.label_data)),
                    Toast.LENGTH_SHORT).show();
        }
        // Returns the mode and the key so the caller can locate the record; in CREATE mode the key
        // is the one updateDataTable has just assigned.
        resultIntent.putExtra("KEY_EDIT_MODE", mEditMode);
        resultIntent.putExtra("C_DATA_KEY", mDataKey);
        setResult(RESULT_OK, resultIntent);
        finish();

    }

    /**
     * オーバーライドメソッド(戻る)
     */
    @Override
    public void onBackPressed() {

        // Back goes through the same change check as the cancel menu, so unsaved edits are not
        // dropped without a prompt.
        confirmCancel();

    }

    /**
     * 変更キャンセルの確認
     */
    private void confirmCancel() {

        // Copies the views into mFieldValue first so typed text, toggled checkboxes and photo
        // changes count as differences.
        updateFieldValue();
        boolean isChanged = false;
        int l;
        for (l = 0; l < mFieldValue.length; l++) {
            // null and "" are treated alike, so a field that never had a value and one cleared to
            // empty compare equal; the loop stops at the first difference.
            String currentValue = (mFieldValue[l] == null) ? "" : mFieldValue[l];
            String originalValue = (mEditBeforeFieldValue[l] == null) ? "" : mEditBeforeFieldValue[l];
            if (!currentValue.equals(originalValue)) {
                isChanged = true;
                break;
            }
        }

        // Only when something differs does the user have to confirm; OK finishes with
        // RESULT_CANCELED and nothing written, Cancel keeps the form open. Notification settings
        // changed from the menu are not part of this comparison.
        if (isChanged) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.msg_edit_cancel)
                    .setPositiveButton(
                            android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // データ更新せずに完了
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            })
                    .setNegativeButton(
                            android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 何もしない
                                }
                            })
                    .create().show();
        } else {
            // No differences: closes at once without touching the database.
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    /**
     * ノート情報取得
     */
    private void getNoteInfo() {

        // Helper and database are opened and closed within this method; the finally block closes
        // both even when a query throws.
        DbHelper mHelper = null;
        SQLiteDatabase mDb = null;

        try {
            // ヘルパーインスタンスの作成
            mHelper = new DbHelper(this);
            // データベースインスタンスの作成
            mDb = mHelper.getReadableDatabase();

            // ノート情報
            mNoteInfo = NoteUtils.getNoteInfo(mDb, mNoteKey);

            // フィールド情報
            mFieldInfoList = NoteUtils.getFieldInfoList(this, mDb, mNoteKey, false);

        } catch (Exception e) {
            // Errors are shown to the user and not rethrown, so mNoteInfo and mFieldInfoList keep
            // whatever they held before.
            Utils.exceptionShowMessage(e, this);
        } finally {
            if (mDb != null) {
                mDb.close();
            }
            if (mHelper != null) {
                mHelper.close();
            }
        }
    }

    /**
     * 通知設定ダイアログ表示
     */
    private void showNotificationSettingDialog() {

        // Current flag and timing from mNoteInfo seed the dialog; in UPDATE mode the timing may be
        // the record's own one that getFieldValue put into the map.
        String notificationSwFlg = (String)mNoteInfo.get("C_NOTIFICATION_SW_FLG");
        HashMap<String, Object> notificationTiming =
                (HashMap<String, Object>)mNoteInfo.get("C_NOTIFICATION_TIMING");
        // The timing map supplies value, unit index and time separately; the casts require those
        // keys to hold an Integer, an Integer and a String.
        NotificationSettingDialog notificationSettingDialog =
                NotificationSettingDialog.newInstance(
                        notificationSwFlg, (int)notificationTiming.get("KEY_TIMING_VALUE"),
                        (int)notificationTiming.get("KEY_TIMING_UNIT_IDX"),
                        (String)notificationTiming.get("KEY_TIMING_TIME")
                );
        // The result comes back through onNotificationSettingOk, which this activity implements
        // for the dialog's EventListener.
        notificationSettingDialog.show(getSupportFragmentManager(), "TAG_NOTIFICATION_SETTING_DIALOG");

    }

    /**
     * 通知設定OKボタン押下時のメソッド
     * @param notificationSwFlg     通知処理フラグ
     * @param timingValue           日時数値
     * @param timingUnitIdx         日時単位インデックス
     * @param timingTime            時刻
     */
    @Override
    public void onNotificationSettingOk(String notificationSwFlg, int timingValue, int timingUnitIdx, String timingTime) {

        // 指定データをノート(設定エリア)にコピー
        mNoteInfo.put("C_NOTIFICATION_SW_FLG", notificationSwFlg);
        // The settings only change the in-memory note map; they take effect when updateDataTable
        // sets the alarm on save and are lost if the edit is cancelled.
        HashMap<String, Object> notificationTiming =
                (HashMap<String, Object>) mNoteInfo.get("C_NOTIFICATION_TIMING");
        notificationTiming.put("KEY_TIMING_VALUE", timingValue);
        notificationTiming.put("KEY_TIMING_UNIT_IDX", timingUnitIdx);
        notificationTiming.put("KEY_TIMING_TIME", timingTime);
        // The timing map was changed in place; putting it back leaves the key pointing at the same
        // object.
        mNoteInfo.put("C_NOTIFICATION_TIMING", notificationTiming);

    }

    /**
     * フィールド値取得
     * @param noteKey       ノートキー
     * @param dataKey       データキー
     */
    private void getFieldValue(int noteKey, int dataKey) {

        // フィールド値
        String value;

        // Reads the stored row into mFieldValue and, for updates, the record's own notification
        // timing into mNoteInfo.
        DbHelper mHelper = null;
        SQLiteDatabase mDb = null;
        Cursor dataCursor = null;
        Cursor notifyCursor = null;

        try {
            // ヘルパーインスタンスの作成
            mHelper = new DbHelper(this);
            // データベースインスタンスの作成
            mDb = mHelper.getReadableDatabase();

            // データ一覧を取得する
            String sql;
            // Each note has its own table named with the note key; the row is selected by its data
            // key.
            sql = "SELECT * FROM T_NOTE_DATA_" + noteKey +
                    " WHERE C_DATA_KEY = " + dataKey + ";";
            dataCursor = mDb.rawQuery(sql, null);
            // When no row matches, mFieldValue keeps its nulls and the form shows the field
            // defaults.
            if (dataCursor != null && dataCursor.moveToFirst()) {
                for (int i = 0; i < mFieldInfoList.size(); i++) {
                    // Columns are looked up by each field's column name, so the field list and the
                    // table columns must agree.
                    value = dataCursor.getString(dataCursor.getColumnIndex(mFieldInfoList.get(i)[0]));
                    // Non-empty NUMBER values are reformatted with Defines.nonFmt from the
                    // column's double, so the edit box shows the same form that defaults and
                    // entered numbers use rather than the raw string read from the column.
                    if (mFieldInfoList.get(i)[1].equals("NUMBER") &&
                            value != null && !value.equals("")) {
                        value = Defines.nonFmt.format(dataCursor.getDouble(
                                dataCursor.getColumnIndex(mFieldInfoList.get(i)[0])));
                    }
                    mFieldValue[i] = value;
                }
            }
            // 閉じる
            dataCursor.close();


            // 編集モードで更新の場合は通知を取得する
            if (mEditMode == Defines.EditMode.UPDATE) {
                // A notification row for this record, if any, replaces the note's default timing
                // in mNoteInfo for this edit.
                sql = "SELECT C_NOTIFICATION_TIMING FROM T_NOTIFICATION_SET" +
                        " WHERE C_NOTE_KEY = " + mNoteKey +
                        " AND C_DATA_KEY = " + mDataKey + ";";
                notifyCursor = mDb.rawQuery(sql, null);
                if (notifyCursor != null && notifyCursor.moveToFirst()) {
                    String notificationTiming = notifyCursor.getString(
                            notifyCursor.getColumnIndex("C_NOTIFICATION_TIMING"));
                    mNoteInfo.put("C_NOTIFICATION_TIMING",
                            NoteUtils.getNotificationTimingMap(notificationTiming));
                    // Remembered so updateDataTable cancels the existing alarm before setting a
                    // new one.
                    mIsAlarmFound = true;
                } else {
                    // アラームが見つからなかった場合
                    mIsAlarmFound = false;
                }
            }

        } catch (Exception e) {
            Utils.exceptionShowMessage(e, this);
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
            if (notifyCursor != null) {
                notifyCursor.close();
            }
            if (mDb != null) {
                mDb.close();
            }
            if (mHelper != null) {
                mHelper.close();
            }
        }

    }

    /**
     * フィールドレイアウト作成
     */
    private void createFieldLayout() {

        // 変数定義
        String mFieldType;
        int mFieldSize;
        boolean mHideLabelFlg = false;
        HashMap<String, Object> mCommonOptionMap;

        // 部品のインスタンス作成
        TextView mText;             // テキスト

        // 部品の設定用パラメーター
        LinearLayout.LayoutParams mFullParam;   // レイアウトサイズ(フル)
        LinearLayout.LayoutParams mWCParam;     // レイアウトサイズ(部品の包括サイズ)
        LinearLayout.LayoutParams mWeightParam; // レイアウトサイズ(重量指定)
        mLayoutMain = (LinearLayout) findViewById(R.id.layout_main);
        // Two slots per field, filled below according to the field type.
        mFieldObject = new Object[mFieldInfoList.size()][2];

        // 画像
        ContextThemeWrapper wrappedContext;
        LinearLayout.LayoutParams mImageParam;

        // フィールド回り編集用（左右並び対応）
        LinearLayout rightSideLayout;
        LinearLayout fieldLayout;
        boolean isTopField = true;             // フィールド(領域)の先頭
        int nextRightSideFlag;
        int nowRightSideFlag;
        String[] fieldInfo;

        // dp values below become pixels as dp * density + 0.5 truncated to int, which rounds to
        // the nearest pixel.
        float dens = getResources().getDisplayMetrics().density;
        mFullParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        mWCParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWeightParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        // 画像の大きさは画面密度に応じて変わる
        mImageViewHeight = (int)(260 * dens + 0.5f);  //画像高さ
        // With density 2.0 the photo area is 260 * 2 + 0.5 = 520 px high and 400 * 2 + 0.5 = 800
        // px wide; with 1.5 it is 390 by 600.
        mImageViewWidth = (int)(400 * dens + 0.5f) ; //画像幅

        // スピナーのスタイルを作成
        wrappedContext = new ContextThemeWrapper(this, R.style.SpinnerStyle);

        // 左右並び用の行レイアウトの作成
        rightSideLayout = new LinearLayout(this);
        // Row that collects side-by-side fields; it is added to mLayoutMain when its right-most
        // field is placed and then replaced by a fresh row.
        rightSideLayout.setLayoutParams(mFullParam);
        rightSideLayout.setOrientation(LinearLayout.HORIZONTAL);

        // 色属性の取得
        TypedValue typedValue = new TypedValue();
        // Resolves colorAccent from the theme that Utils.setScreenTheme set in onCreate, so labels
        // and button tints follow the note's colour.
        getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        mColorAccent = typedValue.data;

        // 現在日時を取得する
        Calendar calendar = Calendar.getInstance();

        // Side-by-side layout: a field whose KEY_RIGHT_SIDE_FLG is set sits right of the field
        // before it. For fields A, B (flagged), C: A sees next=1 and goes into the row, B has
        // now=1 and next=0 so it closes the row, which is added to the screen, and C is added
        // alone at full width. A flagged C would join the same row instead.
        for (int i = 0; i <= mFieldInfoList.size() - 1; i++) {

            // フィールド情報を取得
            fieldInfo = mFieldInfoList.get(i);

            // 面積用のレイアウトを作成
            fieldLayout = new LinearLayout(this);
            fieldLayout.setOrientation(LinearLayout.VERTICAL);

            // 左右並びをチェック
            // 次のフィールドも左右並びの場合(左側)
            if (i < mFieldInfoList.size() - 1 && (boolean)NoteUtils.getCommonOptionMap(
                    (mFieldInfoList.get(i + 1))[7])
                    .get("KEY_RIGHT_SIDE_FLG")) {
                // Looks ahead: this field opens or continues a row when the following field
                // carries the right-side flag; the last field has nothing to look ahead to.
                nextRightSideFlag = 1;
            } else {
                nextRightSideFlag = 0;
            }
            // 前のフィールドも左右並びの場合(右側)
            mCommonOptionMap = NoteUtils.getCommonOptionMap(fieldInfo[7]);
            // The flag on the first field is ignored because no field precedes it.
            if (i > 0 && (boolean)mCommonOptionMap.get("KEY_RIGHT_SIDE_FLG")) {
                nowRightSideFlag = 1;
            } else {
                nowRightSideFlag = 0;
            }

            // 左右並びの場合は面積用のレイアウトの幅をWeightで計算
            // それ以外の場合はいっぱいに設定する
            if (nextRightSideFlag == 1 || nowRightSideFlag == 1) {
                // 左右並びの場合は各々1/2で設定
                fieldLayout.setLayoutParams(mWeightParam);
                // 左側の場合はラベル非表示フラグを保持する
                if (nowRightSideFlag == 0) {
                    // Only the first field of a row records its hide-label option, so later fields
                    // in the row can match the label space it uses.
                    mHideLabelFlg = (boolean)mCommonOptionMap.get("KEY_HIDE_LABEL_FLG");
                }
            } else {
                // 通常時は面積をいっぱいで設定する
                fieldLayout.setLayoutParams(mFullParam);
            }

            // タイプ
            mFieldType = fieldInfo[1];
            // サイズ
            mFieldSize = Integer.parseInt(fieldInfo[8]);


            // ラベル非表示の場合は逆にダミー幅のラベルを設定する
            if ((boolean)mCommonOptionMap.get("KEY_HIDE_LABEL_FLG") &&
                    (nowRightSideFlag == 0 || (nowRightSideFlag == 1 && mHideLabelFlg))) {
                // Hidden label on a standalone or left field, or on a right field whose left
                // partner also hides its label: an empty spacer as tall as the label top margin
                // keeps the gap between fields without a caption.
                mText = new TextView(this);
                // Fields in the first line get no top margin so the form starts flush with the
                // top.
                int labelTopMargin = isTopField ? 0 :
                        (int)getResources().getDimension(R.dimen.label_margin_top);
                mText.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                labelTopMargin));
                fieldLayout.addView(mText);
            } else {
                // フィールド名を表示
                mText = new TextView(this);
                mText.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.font_size_S));
                mText.setTextColor(mColorAccent);
                // A field that hides its label while its left partner shows one gets a single
                // space as text, so it takes the same label height and both controls line up.
                if ((boolean)mCommonOptionMap.get("KEY_HIDE_LABEL_FLG")) {
                    mText.setText(" ");
                } else {
                    mText.setText(fieldInfo[2]);
                }
                mText.setLayoutParams(mWCParam);
                int labelTopMargin = isTopField ? 0 :
                        (int)getResources().getDimension(R.dimen.label_margin_top);
                mText.setPadding(0, labelTopMargin,
                        0, (int)getResources().getDimension(R.dimen.label_margin_bottom));
                fieldLayout.addView(mText);
            }

            // フィールド種別
            if (mFieldType.equals("TEXT") || mFieldType.equals("NUMBER") ||
                    mFieldType.equals("MAIL") || mFieldType.equals("PHONE") ||
                    mFieldType.equals("LOCATION") || mFieldType.equals("URL")) {

                // テキスト、テキストボックスコントロール作成
                mFieldObject[i][0] = new EditText(this);
                ((EditText)mFieldObject[i][0]).setTag("txt_" + i);
                ((EditText)mFieldObject[i][0]).setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, NoteUtils.getFontSize(this, mFieldSize));
                ((EditText)mFieldObject[i][0]).setLayoutParams(mFullParam);
                ((EditText)mFieldObject[i][0]).setInputType(NoteUtils.getInputType(mFieldType));

                // 数値フィールドの場合は、数値のみ入力するようロックを入れる
                if (mFieldType.equals("NUMBER")) {
                    // NUMBER fields get an extra input restriction from NoteUtils on top of the
                    // input type set above.
                    NoteUtils.setControlNumberEditText((EditText)mFieldObject[i][0]);
                }

                // 値を設定
                // データがある場合はそのデータ
                if (mFieldValue != null && mFieldValue[i] != null) {
                    ((EditText)mFieldObject[i][0]).setText(mFieldValue[i]);
                } else {
                    // データがない場合でも、既定値があった場合は既定値
                    if (fieldInfo[4] != null &&
                            !fieldInfo[4].equals("")) {
                        // A NUMBER default is parsed as a double and formatted like loaded
                        // numbers, so a default and a stored value look alike.
                        if (mFieldType.equals("NUMBER")) {
                            ((EditText)mFieldObject[i][0]).setText(
                                    Defines.nonFmt.format(Double.parseDouble(fieldInfo[4])));
                        } else {
                            ((EditText)mFieldObject[i][0]).setText(fieldInfo[4]);
                        }
                    }
                }

                // 数値フィールドでの単位指定の場合はレイアウト作成
                if (mFieldType.equals("NUMBER") && fieldInfo[3] != null &&
                        !fieldInfo[3].trim().equals("")) {
                    String mUnit;
                    int unitPosition = 1;
                    // 単位指定では単位と位置がタブ区切りの場合と、単位のみの場合がある
                    if (fieldInfo[3].indexOf("\t") >= 0) {
                        // Unit text may carry its position after a tab: "kg\t0" puts the unit
                        // before the box, "kg\t1" after it; plain "kg" keeps the default position
                        // 1, after the box.
                        String[] unit = fieldInfo[3].split("\t", -1);
                        mUnit = unit[0];
                        unitPosition = Integer.parseInt(unit[1]);
                    } else {
                        mUnit = fieldInfo[3];
                    }

                    // 単位用のレイアウト作成
                    LinearLayout unitLayout = new LinearLayout(this);
                    unitLayout.setLayoutParams(mFullParam);
                    unitLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // テキストコントロールの拡大
                    ((EditText)mFieldObject[i][0]).setLayoutParams(mWeightParam);
                    // テキスト単位作成
                    mText = new TextView(this);
                    mText.setText(mUnit);
                    mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, NoteUtils.getFontSize(this, mFieldSize));
                    mText.setLayoutParams(mWCParam);
                    // 単位の位置が前の場合
                    if (unitPosition == 0) {
                        // Position 0 places the unit label first; any other number places it after
                        // the weighted edit box, which takes the remaining width.
                        unitLayout.addView(mText);
                        unitLayout.addView(((EditText)mFieldObject[i][0]));
                    } else {
                        unitLayout.addView(((EditText)mFieldObject[i][0]));
                        unitLayout.addView(mText);
                    }
                    fieldLayout.addView(unitLayout);
                } else {
                    // Without a unit the edit box is added directly at full width.
                    fieldLayout.addView(((EditText)mFieldObject[i][0]));
                }
            } else if (mFieldType.equals("DATE")) {
                float mFontSize = NoteUtils.getFontSize(this, mFieldSize);
                // Stays empty unless a stored value or a default applies.
                String dateValue = "";

                // データがある場合はそのデータ
                if (mFieldValue != null && mFieldValue[i] != null) {
                    dateValue = mFieldValue[i];
                } else {
                    // データがない場合でも、既定値があった場合は既定値
                    String[] defaultDate = fieldInfo[4].split("\t", -1);
                    // The default text is tab-separated: part 0 is the mode, 1 for today and 2 for
                    // the fixed date in part 1; any other mode leaves the field empty.
                    if (defaultDate[0].equals("1")) {  // 1:本日
                        dateValue = Defines.dateFmt.format(calendar.getTime());
                    } else if (defaultDate[0].equals("2")) {  // 2:日付
                        // The chosen default is then written to mFieldValue, so it is saved even
                        // if the picker is never opened and it is part of the cancel snapshot.
                        dateValue = defaultDate[1];
                    }
                    // フィールド値に設定
                    mFieldValue[i] = dateValue;
                }

                // 日付コントロール作成
                mFieldObject[i][0] = createDateObject(i, dateValue, mFontSize);
                ((TextView)mFieldObject[i][0]).setLayoutParams(mFullParam);
                fieldLayout.addView((TextView)mFieldObject[i][0]);
            } else if (mFieldType.equals("TIME")) {
                float mFontSize = NoteUtils.getFontSize(this, mFieldSize);
                String timeValue = "";

                // データがある場合はそのデータ
                if (mFieldValue != null && mFieldValue[i] != null) {
                    timeValue = mFieldValue[i];
                } else {
                    // データがない場合でも、既定値があった場合は既定値
                    String[] defaultTime = fieldInfo[4].split("\t", -1);
                    // Same layout as dates: mode 1 takes the current time formatted with
                    // Defines.timeFmt, mode 2 the fixed time in part 1.
                    if (defaultTime[0].equals("1")) {  // 1:現在
                        timeValue = Defines.timeFmt.format(calendar.getTime());
                    } else if (defaultTime[0].equals("2")){  // 2:時刻
                        timeValue = defaultTime[1];
                    }
                    // フィールド値に設定
                    mFieldValue[i] = timeValue;
                }

                // 時刻コントロール作成
                mFieldObject[i][0] = createTimeObject(i, timeValue, mFontSize);
                ((TextView)mFieldObject[i][0]).setLayoutParams(mFullParam);
                fieldLayout.addView((TextView)mFieldObject[i][0]);
            } else if (mFieldType.equals("DATE_TIME")) {
                // DATE_TIME is stored as one string, date and time separated by a single space,
                // and shown as two controls sharing one row.
                float mFontSize = NoteUtils.getFontSize(this, mFieldSize);
                String dateValue = "";
                String timeValue = "";

                // データがある場合はそのデータ
                if (mFieldValue != null && mFieldValue[i] != null && !mFieldValue[i].equals("")) {
                    // A stored value without a space yields only a date; the time control then
                    // starts empty.
                    String[] dateTimeValue = mFieldValue[i].split(" ", -1);
                    dateValue = dateTimeValue[0];
                    if (dateTimeValue.length > 1) {
                        timeValue = dateTimeValue[1];
                    }
                } else {
                    // Defaults use four tab-separated parts: date mode and date, then time mode
                    // and time, with the modes working as for DATE and TIME fields.
                    String[] defaultDate = fieldInfo[4].split("\t", -1);
                    if (defaultDate[0].equals("1")) {  // 1:本日
                        dateValue = Defines.dateFmt.format(calendar.getTime());
                    } else if (defaultDate[0].equals("2")) {  // 2:日付
                        dateValue = defaultDate[1];
                    }

                    if (defaultDate[2].equals("1")) {  // 1:現在
                        timeValue = Defines.timeFmt.format(calendar.getTime());
                    } else if (defaultDate[2].equals("2")){  // 2:時刻
                        timeValue = defaultDate[3];
                    }
                    // Stored with the space even when both parts are empty, giving " ", which the
                    // date and time listeners split back into an empty date and an empty time.
                    mFieldValue[i] = dateValue + " " + timeValue;
                }

                // 日付コントロール作成
                mFieldObject[i][0] = createDateObject(i, dateValue, mFontSize);
                // 時刻コントロール作成
                mFieldObject[i][1] = createTimeObject(i, timeValue, mFontSize);

                // 日付時刻の横並びの為、ウエイト付きにする
                ((TextView)mFieldObject[i][0]).setLayoutParams(mWeightParam);
                ((TextView)mFieldObject[i][1]).setLayoutParams(mWeightParam);

                // 作成した日付時刻を設定
                // レイアウト作成
                LinearLayout dtLayout = new LinearLayout(this);
                // Both controls carry weight 1, so the row's spare width is split equally between
                // date and time.
                dtLayout.setLayoutParams(mFullParam);
                dtLayout.setOrientation(LinearLayout.HORIZONTAL);
                dtLayout.addView((TextView)mFieldObject[i][0]);
                dtLayout.addView((TextView)mFieldObject[i][1]);

                fieldLayout.addView(dtLayout);
            } else if (mFieldType.equals("CHOICE")) {
                // 選択肢（一覧ダイアログ）作成
                mFieldObject[i][0] = new TextView(wrappedContext, null, 0);
                ((TextView)mFieldObject[i][0]).setTag("list_" + i);
                ((TextView)mFieldObject[i][0]).setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, NoteUtils.getFontSize(this, mFieldSize));
                ((TextView)mFieldObject[i][0]).setLayoutParams(mFullParam);
                ((TextView)mFieldObject[i][0]).setGravity(Gravity.CENTER);
                ((TextView)mFieldObject[i][0]).setOnClickListener(this);
                // 値を設定
                // データがある場合はそのデータ
                if (mFieldValue != null && mFieldValue[i] != null && !mFieldValue[i].equals("")) {
                    ((TextView)mFieldObject[i][0]).setText(
                            mFieldValue[i].replaceAll("\t", getString(R.string.label_comma)));
                } else {
                    // データがない場合でも、既定値があった場合は既定値
                    if (fieldInfo[4] != null &&
                            !fieldInfo[4].equals("")) {
                        // The default is copied into mFieldValue, so it is saved and appears in
                        // the cancel snapshot as the starting value.
                        mFieldValue[i] = fieldInfo[4]; // 初期値です
                        ((TextView)mFieldObject[i][0]).setText(
                                fieldInfo[4].replaceAll(
                                        "\t", getString(R.string.label_comma))
                        );
                    } else {
                        // 既定値も無い場合はクリア
                        ((TextView)mFieldObject[i][0]).setText("");
                    }
                }
                fieldLayout.addView((TextView)mFieldObject[i][0]);
            } else if (mFieldType.equals("CHECK")) {
                //チェックボックスコントロール作成
                ImageButton checkEdit = new ImageButton(this);
                // Edit button whose tag chk_edit_<i> routes the click to showCheckItemEditDialog;
                // onClick reads the field index from the third tag part.
                checkEdit.setTag("chk_edit_" + i);
                checkEdit.setImageResource(R.drawable.ic_edit_black_24dp);
                checkEdit.setColorFilter(new PorterDuffColorFilter(mColorAccent, PorterDuff.Mode.SRC_ATOP));
                checkEdit.setLayoutParams(mWCParam);
                checkEdit.setOnClickListener(this);
                fieldLayout.addView(checkEdit);

                // Container for the checkbox views; setCheckLayout rebuilds its content from the
                // entry list in slot [1].
                LinearLayout checkLayout = new LinearLayout(this);
                checkLayout.setTag("chk_layout_" + i);
                LinearLayout.LayoutParams checkLP = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // 10 dp top margin, rounded to pixels like the sizes above.
                checkLP .topMargin = (int)(10 * dens + 0.5f);
                checkLayout.setLayoutParams(checkLP);
                checkLayout.setOrientation(LinearLayout.VERTICAL);
                mFieldObject[i][0] = checkLayout;
                fieldLayout.addView((LinearLayout)mFieldObject[i][0]);

                // Check entries are kept as "label\tflag" strings.
                mFieldObject[i][1] = new ArrayList<String>();
                // データがある場合はそのデータ
                if (mFieldValue != null && mFieldValue[i] != null && !mFieldValue[i].equals("")) {
                    // Stored check values alternate label and flag: "Milk\t1\tEggs\t0" becomes the
                    // entries "Milk\t1" and "Eggs\t0", so the loop steps by two.
                    String[] checkPair = mFieldValue[i].split("\t", 0);
                    for (int p2 = 0; p2 < checkPair.length; p2 += 2) {
                        ((ArrayList<String>)mFieldObject[i][1]).add(
                                checkPair[p2] + "\t" + checkPair[p2 + 1]);
                    }
                }
                setCheckLayout(i);
            } else if (mFieldType.equals("PHOTO")) {
                // カメラボタンの作成
                LinearLayout cameraLayout = new LinearLayout(this);
                cameraLayout.setLayoutParams(mFullParam);
                cameraLayout.setOrientation(LinearLayout.HORIZONTAL);
                ImageButton cameraButton = new ImageButton(this);
                cameraButton.setTag("img_camera_" + i);
                cameraButton.setImageResource(R.drawable.ic_photo_camera_white_24dp);
                cameraButton.setColorFilter(new PorterDuffColorFilter(mColorAccent, PorterDuff.Mode.SRC_ATOP));
                cameraButton.setLayoutParams(mWCParam);
                cameraButton.setOnClickListener(this);
                cameraLayout.addView(cameraButton);

                // ライブラリボタンの作成
                ImageButton libraryButton = new ImageButton(this);
                libraryButton.setTag("img_library_" + i);
                libraryButton.setImageResource(R.drawable.ic_photo_library_white_24dp);
                libraryButton.setColorFilter(new PorterDuffColorFilter(mColorAccent, PorterDuff.Mode.SRC_ATOP));
                libraryButton.setLayoutParams(mWCParam);
                libraryButton.setOnClickListener(this);
                cameraLayout.addView(libraryButton);

                // 削除ボタンの作成
                ImageButton deleteButton = new ImageButton(this);
                deleteButton.setTag("img_delete_" + i);
                deleteButton.setImageResource(R.drawable.ic_clear_black_24dp);
                deleteButton.setColorFilter(getResources().getColor(R.color.red));
                LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                deleteLp.leftMargin = (int)(20 * dens + 0.5f);
                deleteButton.setLayoutParams(deleteLp);
                deleteButton.setOnClickListener(this);
                cameraLayout.addView(deleteButton);

                // 出来た部品をレイアウトに設定
                fieldLayout.addView(cameraLayout);

                // ImageSwitcher
                final ImageSwitcher imageSwitcher = new ImageSwitcher(this);
                // 切り替え用のImageViewを作成
                imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                    // Factory for the ImageViews the switcher alternates between; each fills the
                    // switcher and scales the image to fit inside it.
                    public View makeView() {
                        ImageView myView = new ImageView(NotePageEdit.this);
                        myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        myView.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        return myView;
                    }
                });
                // 画像
                imageSwitcher.setTag("img_" + i);
                // Full width at the density-based height; a click on the image opens it in a
                // viewer through the img_<i> tag.
                mImageParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, mImageViewHeight);
                mImageParam.topMargin = (int)(10 * dens + 0.5f);
                mImageParam.gravity = Gravity.CENTER_HORIZONTAL;
                imageSwitcher.setLayoutParams(mImageParam);
                imageSwitcher.setOnClickListener(this);

                // Photo entries are stored paths or URI strings, one per tab-separated part of the
                // value.
                mFieldObject[i][1] = new ArrayList<String>();
                // データがある場合はそのデータ
                if (mFieldValue != null && mFieldValue[i] != null && !mFieldValue[i].equals("")) {
                    String[] photoValue = mFieldValue[i].split("\t", 0);
                    for (int p2 = 0; p2 < photoValue.length; p2 ++) {
                        ((ArrayList<String>)mFieldObject[i][1]).add(
                                photoValue[p2]);
                    }
                }
                mFieldObject[i][0] = imageSwitcher;

                fieldLayout.addView((ImageSwitcher)mFieldObject[i][0]);

                // 複数Bitmap画像を切り替えるコントロール作成
                LinearLayout selectImageLayout = new LinearLayout(this);
                // Navigation row for several photos; setImageControl shows it only when the list
                // holds more than one.
                selectImageLayout.setTag("img_select_" + i);
                selectImageLayout.setLayoutParams(mFullParam);
                selectImageLayout.setOrientation(LinearLayout.HORIZONTAL);
                selectImageLayout.setGravity(Gravity.CENTER);

                // 「前」ボタン作成
                ContextThemeWrapper prevContext = new ContextThemeWrapper(this, R.style.ImageButtonStyle);
                ImageButton prevButton = new ImageButton(prevContext, null, 0);
                prevButton.setTag("img_prev_" + i);
                prevButton.setImageResource(R.drawable.ic_navigate_before_black_24dp);
                // 48 dp square for the previous and next buttons.
                int prevNextButtonSize = (int)(48 * dens + 0.5f);
                LinearLayout.LayoutParams prevNextParam =
                        new LinearLayout.LayoutParams(prevNextButtonSize, prevNextButtonSize);
                prevButton.setLayoutParams(prevNextParam);
                prevButton.setOnClickListener(this);
                selectImageLayout.addView(prevButton);

                // 「n / ＊」を表示するテキスト
                mText = new TextView(this);
                // Shows "n / total"; onClick and confirmImageDelete parse the current page back
                // out of this text, so its form must stay number, " / ", number.
                mText.setTag("img_page_" + i);
                mText.setLayoutParams(
                        new LinearLayout.LayoutParams((int)(100 * dens + 0.5f) , ViewGroup.LayoutParams.MATCH_PARENT));
                mText.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_M));
                mText.setTextColor(Color.BLACK);
                mText.setGravity(Gravity.CENTER);
                selectImageLayout.addView(mText);

                // 「次」ボタン作成
                ContextThemeWrapper nextContext = new ContextThemeWrapper(this, R.style.ImageButtonStyle);
                ImageButton nextButton = new ImageButton(nextContext, null, 0);
                nextButton.setTag("img_next_" + i);
                nextButton.setImageResource(R.drawable.ic_navigate_next_black_24dp);
                nextButton.setLayoutParams(prevNextParam);
                nextButton.setOnClickListener(this);
                selectImageLayout.addView(nextButton);

                // 「前/次」コントロールを設定
                fieldLayout.addView(selectImageLayout);
            }

            // 左右並び確認
            if (nowRightSideFlag == 1) {
                // 右側の場合は左に間隔を空ける
                fieldLayout.setPadding(
                        (int)getResources().getDimension(R.dimen.field_interval_2), 0, 0, 0);
            }

            // 次のフィールドが右側の場合は行レイアウトに追加
            if (nextRightSideFlag == 1) {
                // Left or middle field of a row: kept in the row, which is not on screen yet.
                rightSideLayout.addView(fieldLayout);
            } else {
                // 次の項目が左右並びでない場合
                // 右側のフィールドの場合は行レイアウトを追加して改行する
                if (nowRightSideFlag == 1) {
                    // The right-most field closes the row; the row goes to the screen and a fresh
                    // one takes its place for the next group.
                    rightSideLayout.addView(fieldLayout);
                    mLayoutMain.addView(rightSideLayout);
                    // レイアウトを作り直す
                    rightSideLayout = new LinearLayout(this);
                    rightSideLayout.setLayoutParams( mFullParam);
                    rightSideLayout.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    // フィールド）枠のレイアウトを設定
                    mLayoutMain.addView(fieldLayout);
                }
                // Cleared once the first standalone field or completed row has been placed, so
                // only labels in that first line lack a top margin.
                isTopField = false;
            }
        }

        // 画像表示用のデータを取得
        for (int pf = 0; pf < mFieldInfoList.size(); pf++) {
            // Photo controls are set up after the loop because setImageControl finds the delete
            // button, page text and navigation row by tag under mLayoutMain, and a field in an
            // unfinished row is not attached to it yet. Each starts on page 1.
            if ((mFieldInfoList.get(pf))[1].equals("PHOTO")) {
                setImageControl(pf, 1);
            }
        }

    }

    /**
     * 日付表示コントロール作成
     * @param fieldPos              選択位置
     * @param defaultDate           規定値
     * @param mFontSize             文字サイズ
     * @return TextView             テキストビュー
     */
    private Object createDateObject(int fieldPos, String defaultDate, float mFontSize) {

        // Builds a clickable date display tagged date_<pos>; the tag routes clicks to
        // showDateDialog, and Utils.getDateText turns the stored value into display text using the
        // preferences.
        ContextThemeWrapper wrappedDateContext = new ContextThemeWrapper(this, R.style.SpinnerStyle);
        TextView textView = new TextView(wrappedDateContext, null, 0);
        textView.setTag("date_" + fieldPos);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(this);
        textView.setText(Utils.getDateText(this, defaultDate, mPrefs));

        return textView;

    }

    /**
     * 時刻表示コントロール作成
     * @param fieldPos              選択位置
     * @param defaultTime           規定値
     * @param mFontSize             文字サイズ
     * @return TextView             テキストビュー
     */
    private Object createTimeObject(int fieldPos, String defaultTime, float mFontSize) {

        // Tagged time_<pos> with the same field index as the date control, so for DATE_TIME both
        // controls act on one field; Utils.getTimeText formats the stored value.
        ContextThemeWrapper wrappedTimeContext = new ContextThemeWrapper(this, R.style.SpinnerStyle);
        TextView textView = new TextView(wrappedTimeContext, null, 0);
        textView.setTag("time_" + fieldPos);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(this);
        textView.setText(Utils.getTimeText(this, defaultTime, mPrefs));

        return textView;

    }

    /**
     * 画像の切り替え設定
     * @param fieldPos              フィールド位置
     * @param pageNo                ページ番号
     */
    private void setImageControl(int fieldPos, int pageNo) {

        // Shows page pageNo (counted from 1) of the field's photo list and updates counter and
        // button visibility; a pageNo beyond the list is clamped to the last page.
        ImageSwitcher mImageSwitcher = (ImageSwitcher)mFieldObject[fieldPos][0];
        ImageButton mImageButton = (ImageButton)mLayoutMain.findViewWithTag(
                "img_delete_" + fieldPos);
        LinearLayout mSelectLayout = (LinearLayout)mLayoutMain.findViewWithTag(
                "img_select_" + fieldPos);
        TextView mPageText = (TextView)mLayoutMain.findViewWithTag(
                "img_page_" + fieldPos);

        // 画像がある場合
        if (((ArrayList<String>)mFieldObject[fieldPos][1]).size() > 0) {
            int shownPageNo = pageNo;
            // Example: after deleting page 3 of three, the list holds two entries and pageNo 3
            // becomes 2, shown as "2 / 2".
            if (shownPageNo > ((ArrayList<String>)mFieldObject[fieldPos][1]).size()) {
                shownPageNo = ((ArrayList<String>)mFieldObject[fieldPos][1]).size();
            }
            String imagePath = ((ArrayList<String>)mFieldObject[fieldPos][1]).get(shownPageNo- 1);
            // A null entry shows a grey broken-image icon in its place.
            if (imagePath != null) {
                mImageSwitcher.setImageDrawable((Utils.getImageDrawable(this, imagePath,
                        mImageViewWidth, mImageViewHeight, mPrefs)));
            } else {
                Drawable broken = ContextCompat.getDrawable(this, R.drawable.ic_broken_image_black_48dp);
                broken.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP));
                mImageSwitcher.setImageDrawable(broken);
            }
            mPageText.setText((shownPageNo) + " / " + ((ArrayList<String>)mFieldObject[fieldPos][1]).size());
            mImageSwitcher.setVisibility(View.VISIBLE);
            mImageButton.setVisibility(View.VISIBLE);
            // Previous and next are shown only with two or more images.
            if (((ArrayList<String>)mFieldObject[fieldPos][1]).size() > 1) {
                mSelectLayout.setVisibility(View.VISIBLE);
            } else {
                mSelectLayout.setVisibility(View.GONE);
            }
        } else {
            // 画像がない場合は非表示
            mImageSwitcher.setVisibility(View.GONE);
            // With no images the switcher, delete button and navigation row are all hidden,
            // leaving just the camera and library buttons.
            mImageButton.setVisibility(View.GONE);
            mSelectLayout.setVisibility(View.GONE);
        }

    }

    /**
     * チェックボックスレイアウト作成
     * @param Pos                   選択位置
     */
    private void setCheckLayout(int Pos) {

        // Rebuilds one checkbox per "label\tflag" entry; the tags chk_<pos>_<q> let
        // updateFieldValue and showCheckItemEditDialog read each box's current text and state
        // back.
        LinearLayout mCheckLayout = (LinearLayout)mFieldObject[Pos][0];
        // 既存のチェックボックスをクリア
        mCheckLayout.removeAllViews();
        AppCompatCheckBox mCheck;
        for (int q = 0; q < ((ArrayList<String>)mFieldObject[Pos][1]).size(); q++) {
            String[] checkS = ((ArrayList<String>)mFieldObject[Pos][1]).get(q).split("\t");
            mCheck = new AppCompatCheckBox(this);
            mCheck.setTag("chk_" + Pos + "_" + q);
            mCheck.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Text size follows the field's size code like the other controls.
            mCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    NoteUtils.getFontSize(this, Integer.parseInt((mFieldInfoList.get(Pos))[8])));
            mCheck.setText(checkS[0]);
            // Only the flag "1" gives a checked box; any other flag leaves it unchecked.
            mCheck.setChecked(checkS[1].equals("1")); // 1:check
            mCheckLayout.addView(mCheck);
        }

    }

    /**
     * [ 入力コントロール ] 押下時のアクション
     */
    public void onClick(View view) {

        // Routes clicks by the view tag split at underscores: "date_3" gives [date, 3] and
        // "img_camera_3" gives [img, camera, 3]. The part holding the field index sets
        // mOpeFieldPos before the dialog or request starts.
        String[] tags = null;
        String objName = (String)view.getTag();
        // indexOf > 0 needs an underscore after at least one character; untagged views fall
        // through every branch.
        if (objName != null && objName.indexOf("_") > 0) {
            tags = objName.split("_");
        }

        if (tags != null && tags[0].equals("date")) {
            // 日付選択(ダイアログ表示)
            mOpeFieldPos = Integer.parseInt(tags[1]);
            showDateDialog();
        } else if (tags != null && tags[0].equals("time")) {
            // 時刻選択(ダイアログ表示)
            mOpeFieldPos = Integer.parseInt(tags[1]);
            showTimeDialog();
        } else if (tags != null && tags[0].equals("list")) {
            // リスト選択(ダイアログ)
            mOpeFieldPos = Integer.parseInt(tags[1]);
            showListDialog();
        } else if (tags != null && tags[0].equals("chk")) {
            // チェック項目編集(ダイアログ)
            mOpeFieldPos = Integer.parseInt(tags[2]);
            // The edit button tag chk_edit_<i> carries the index in its third part.
            showCheckItemEditDialog();
        } else if (tags != null && tags[0].equals("img") && tags.length == 2) {
            // 画像選択(詳細)
            mOpeFieldPos = Integer.parseInt(tags[1]);
            // A bare img_<i> tag is the image itself; the page number before " / " is reduced by
            // one to index the list, so "2 / 3" gives index 1.
            int page = Integer.parseInt(
                    ((TextView)mLayoutMain.findViewWithTag("img_page_" + mOpeFieldPos)).getText()
                            .toString().split(" / ")[0]) - 1;
            Uri uri = Utils.pathToUri(this, ((ArrayList<String>)mFieldObject[mOpeFieldPos][1])
                    .get(page), mPrefs);
            // The stored entry is converted to a URI and handed to an ACTION_VIEW intent with read
            // permission granted; when no URI results, nothing is opened.
            if (uri != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "image/*");
                startActivity(intent);
            }
        } else if (tags != null && tags[0].equals("img") &&
                tags.length == 3 && tags[1].equals("library")) {
            // 画像選択(ライブラリ像)
            mOpeFieldPos = Integer.parseInt(tags[2]);
            callPickImage();
        } else if (tags != null && tags[0].equals("img") &&
                tags.length == 3 && tags[1].equals("camera")) {
            // 画像選択(カメラ撮影)
            mOpeFieldPos = Integer.parseInt(tags[2]);
            callImageCapture();
        } else if (tags != null && tags[0].equals("img") &&
                tags.length == 3 && tags[1].equals("delete")) {
            // 画像選択(イメージ削除)
            mOpeFieldPos = Integer.parseInt(tags[2]);
            confirmImageDelete();
        } else if (tags != null && tags[0].equals("img") &&
                tags.length == 3 && tags[1].equals("prev")) {
            // 画像選択(イメージ前選択)
            mOpeFieldPos = Integer.parseInt(tags[2]);
            // The current page is the number before " / "; going back from page 1 only shows a
            // message.
            int page = Integer.parseInt(
                    ((TextView)mLayoutMain.findViewWithTag("img_page_" + mOpeFieldPos)).getText()
                            .toString().split(" / ")[0]);
            if (page > 1) {
                setImageControl(mOpeFieldPos, page - 1);
            } else {
                // メッセージ）[先頭ページです]
                Toast.makeText(this, getString(R.string.msg_top_page), Toast.LENGTH_SHORT).show();
            }
        } else if (tags != null && tags[0].equals("img") &&
                tags.length == 3 && tags[1].equals("next")) {
            // 画像選択(イメージ次選択)
            mOpeFieldPos = Integer.parseInt(tags[2]);
            int page = Integer.parseInt(
                    ((TextView) mLayoutMain.findViewWithTag("img_page_" + mOpeFieldPos)).getText()
                            .toString().split(" / ")[0]);
            // A page equal to the list size is the last one, so next advances only while the page
            // is smaller.
            if (page < ((ArrayList<String>)mFieldObject[mOpeFieldPos][1]).size()) {
                setImageControl(mOpeFieldPos,page + 1);
            } else {
                // メッセージ）[最後のページです]
                Toast.makeText(this, getString(R.string.msg_last_page), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * 日付選択ダイアログ表示
     */
    private void showDateDialog() {

        Calendar cal = Calendar.getInstance();
        // The picker starts on the stored date, or on today when the field is empty.
        String editDate = mFieldValue[mOpeFieldPos];
        // フィールドが「日付時刻」の場合はフィールド値から日付を取得
        if (mFieldInfoList.get(mOpeFieldPos)[1].equals("DATE_TIME")
                && editDate != null && !editDate.equals("")) {
            // For DATE_TIME only the part before the space is the date.
            editDate = editDate.split(" ", -1)[0];
        }
        // 編集項目がある場合はその日付
        if (editDate != null && !editDate.equals("")) {
            // Parsing expects year, month and day digits, with hyphens removed first: from
            // yyyyMMdd the year is characters 0-3, the month 4-5 minus 1 because Calendar months
            // start at 0, and the day 6-7.
            String editDateDigits = editDate.replace("-", "");
            cal.set(Integer.parseInt(editDateDigits.substring(0, 4)),
                    Integer.parseInt(editDateDigits.substring(4, 6)) - 1,
                    Integer.parseInt(editDateDigits.substring(6, 8)));
        }
        //Dialogインスタンスの生成
        DatePickerDialog dateDialog = new DatePickerDialog(
                this, mDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        // Cleared before each show, so a Clear pressed in an earlier dialog does not block this
        // one.
        mIsClear = false;

        // クリアボタンを表示
        dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clear empties value and display; the flag makes the set listener leave the
                // cleared value in place.
                clearFieldValue();
                mIsClear = true;
            }
        });

        dateDialog.show();

    }

    /**
     * Clear of the date and time dialogs empties the whole stored value and what shows it, for
     * DATE_TIME the date text and the time text.
     */
    private void clearFieldValue() {
        // mFieldValue becomes "" rather than " ", so the listeners and showDateDialog treat the
        // field as having neither date nor time.
        mFieldValue[mOpeFieldPos] = "";
        ((TextView)mFieldObject[mOpeFieldPos][0]).setText("");
        if (mFieldInfoList.get(mOpeFieldPos)[1].equals("DATE_TIME")) {
            ((TextView)mFieldObject[mOpeFieldPos][1]).setText("");
        }
    }

    /**
     * Writes the picked date in Defines.dateFmt form into mFieldValue and shows it through
     * Utils.getDateText, unless Clear was pressed.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener(){

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (!mIsClear) {
                // Calendar.set takes the picker's month index as it is, since both count months
                // from 0.
                Calendar cal = Calendar.getInstance();
                cal.set(year, monthOfYear, dayOfMonth);
                String dateValue = Defines.dateFmt.format(cal.getTime());
                // フィールドが「日付時刻」の場合は時刻を保持したまま日付を設定
                String[] fieldInfo = mFieldInfoList.get(mOpeFieldPos);
                // For DATE_TIME the time after the space is kept: a value "D T" with a new date N
                // becomes "N T", and an empty value gives "N " with an empty time.
                if (fieldInfo[1].equals("DATE_TIME")) {
                    String timeValue = mFieldValue[mOpeFieldPos];
                    if (timeValue == null || timeValue.equals("")) {
                        timeValue = "";
                    } else {
                        timeValue = timeValue.split(" ", -1)[1];
                    }
                    mFieldValue[mOpeFieldPos] = dateValue + " " + timeValue;
                } else {
                    mFieldValue[mOpeFieldPos] = dateValue;
                }
                ((TextView)mFieldObject[mOpeFieldPos][0]).setText(Utils.getDateText(NotePageEdit.this, dateValue, mPrefs));
            }
        }
    };

    /**
     * 時刻選択ダイアログ表示
     */
    private void showTimeDialog() {

        Calendar cal = Calendar.getInstance();
        // The picker starts on the stored time, or on the current time when the field is empty.
        String editTime = mFieldValue[mOpeFieldPos];
        // フィールドが「日付時刻」の場合はフィールド値から時刻を取得
        if (mFieldInfoList.get(mOpeFieldPos)[1].equals("DATE_TIME")
                && editTime != null && !editTime.equals("")) {
            String[] editDateTime = editTime.split(" ", -1);
            // A DATE_TIME value without a time part starts the picker on the current time.
            if (editDateTime.length >= 2) {
                editTime = editDateTime[1];
            } else {
                editTime = "";
            }
        }
        // 編集項目がある場合は指定時刻
        if (editTime != null && !editTime.equals("")) {
            // Time is read as HH:mm: characters 0-1 are hours and 3-4 minutes, so "09:30" gives 9
            // and 30.
            int hour = Integer.parseInt(editTime.substring(0, 2));
            int minute = Integer.parseInt(editTime.substring(3, 5));
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
        }
        //TimePickerDialogインスタンスの生成
        TimePickerDialog timeSetDialog = new TimePickerDialog(
                this, mTimeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);

        // Cleared before each show like the date dialog's flag; the picker above uses the 12-hour
        // display (false), while onTimeSet stores hours 0-23.
        mIsClear = false;

        // クリアボタンを表示
        timeSetDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearFieldValue();
                mIsClear = true;
            }
        });

        timeSetDialog.show();

    }

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (!mIsClear) {
                // DecimalFormat("00") pads to two digits: 9 and 5 become "09:05", the HH:mm form
                // showTimeDialog parses.
                DecimalFormat df = new DecimalFormat("00");
                String timeValue = df.format(hourOfDay) + ":" + df.format(minute);
                // フィールドが「日付時刻」の場合はフィールド値に時刻を設定
                String[] fieldInfo = mFieldInfoList.get(mOpeFieldPos);
                // For DATE_TIME the date before the space is kept and only the time replaced; the
                // time control is slot [1] there, slot [0] for a TIME field.
                if (fieldInfo[1].equals("DATE_TIME")) {
                    String dateValue = mFieldValue[mOpeFieldPos];
                    if (dateValue == null || dateValue.equals("")) {
                        dateValue = "";
                    } else {
                        dateValue = dateValue.split(" ", -1)[0];
                    }
                    mFieldValue[mOpeFieldPos] = dateValue + " " + timeValue;
                    ((TextView)mFieldObject[mOpeFieldPos][1]).setText(Utils.getTimeText(NotePageEdit.this, timeValue, mPrefs));
                } else {
                    mFieldValue[mOpeFieldPos] = timeValue;
                    ((TextView)mFieldObject[mOpeFieldPos][0]).setText(Utils.getTimeText(NotePageEdit.this, timeValue, mPrefs));
                }
            }
        }
    };

    /**
     * リスト選択ダイアログ表示
     */
    private void showListDialog() {

        final String[] mItems;
        final String[] fieldInfo = mFieldInfoList.get(mOpeFieldPos);
        // Choices are one tab-separated string; index 6 equal to "1" allows several selections.
        String choiceItems = fieldInfo[5];    //選択肢
        String multipleFlg = fieldInfo[6];    //複数選択有無

        if (multipleFlg.equals("1")) {
            // 複数選択用
            if (choiceItems == null || choiceItems.equals("")) {
                mItems = null;
            } else {
                // Multiple choice lists the choices as they are; without choices the item array
                // stays null.
                mItems = choiceItems.split("\t", 0);
            }
        } else {
            // 単数選択用（空白を追加）
            if (choiceItems == null || choiceItems.equals("")) {
                // Single choice puts an empty item first so the user can clear the field; with
                // choices "Red\tBlue" the list is ["", Red, Blue].
                mItems = new String[]{""};
            } else {
                String[] dummyItems = choiceItems.split("\t", 0);
                mItems = new String[dummyItems.length + 1];
                mItems[0] = "";
                for (int l = 0; l < dummyItems.length; l++) {
                    mItems[l + 1] = dummyItems[l];
                }
            }
        }

        if (multipleFlg.equals("1")) {
            // 複数選択の場合
            boolean[] mChk = null;
            // Each item is pre-checked when it equals one of the tab-separated current values;
            // with items [Red, Blue] and value "Blue", mChk is [false, true].
            if (mItems != null && mItems.length > 0) {
                // チェック情報の設定
                mChk = new boolean[mItems.length];

                // フィールドの現在値でチェック
                if (mFieldValue[mOpeFieldPos] != null &&
                        !mFieldValue[mOpeFieldPos].equals("")) {
                    // 現在値を \t で分割
                    String[] currentValues = mFieldValue[mOpeFieldPos].split("\t", 0);
                    for (int p = 0; p < mItems.length; p++) {
                        for (int q = 0; q < currentValues.length; q++) {
                            if (mItems[p].equals(currentValues[q])) {
                                mChk[p] = true;
                            }
                        }
                    }
                }
            }

            // Final copies for the anonymous listeners; toggling a box updates finalMChk, which OK
            // reads.
            final boolean[] finalMChk = mChk;
            final String[] finalMItems = mItems;
            new AlertDialog.Builder(this)
                    .setTitle(fieldInfo[2])
                    .setMultiChoiceItems(
                            mItems, mChk, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    finalMChk[which] = isChecked;
                                }
                            })
                    .setPositiveButton(
                            android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String selectedCheckValue = "";
                                    // OK joins the checked items with tabs in list order, not
                                    // click order; none checked gives "".
                                    if (finalMItems != null && finalMItems.length > 0) {
                                        for (int p = 0; p < finalMChk.length; p++) {
                                            if (finalMChk[p]) {
                                                selectedCheckValue =
                                                        selectedCheckValue + (selectedCheckValue.equals("") ?
                                                                "" : "\t") +
                                                                finalMItems[p];
                                            }
                                        }
                                    }
                                    // 選択項目をフィールド値に設定(空の場合は空)
                                    mFieldValue[mOpeFieldPos] = selectedCheckValue;
                                    // 選択情報をコントロールに設定
                                    ((TextView) mFieldObject[mOpeFieldPos][0]).setText(
                                            mFieldValue[mOpeFieldPos].replaceAll("\t",
                                                    getString(R.string.label_comma)));
                                }
                            })
                    .setNegativeButton(
                            android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 何もしない
                                }
                            })
                    .create().show();
        } else {
            // 単数選択の場合
            int currentSelectPos = 0;
            // フィールドの現在値で選択
            if (mFieldValue[mOpeFieldPos] != null &&
                    !mFieldValue[mOpeFieldPos].equals("")) {
                // 現在値
                String currentValue = mFieldValue[mOpeFieldPos];
                // Preselects the item equal to the current value; if none matches, index 0, the
                // empty item, stays selected.
                for (int p = 0; p < mItems.length; p++) {
                    if (mItems[p].equals(currentValue)) {
                        currentSelectPos = p;
                        break;
                    }
                }
            }

            final String[] finalMItems = mItems;
            new AlertDialog.Builder(this)
                    .setTitle(fieldInfo[2])
                    .setSingleChoiceItems(mItems, currentSelectPos,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A tap stores the item and closes the dialog at once, without
                                    // an OK step; picking the empty first item clears the field.
                                    mFieldValue[mOpeFieldPos] = finalMItems[which];
                                    ((TextView) mFieldObject[mOpeFieldPos][0]).setText(
                                            mFieldValue[mOpeFieldPos]);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(
                            android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 何もしない
                                }
                            })
                    .create().show();
        }
    }

    /**
     * チェック項目編集ダイアログ表示
     */
    private void showCheckItemEditDialog() {

        // 編集前コントロールの大きさを取得して配列定義
        int itemCount = ((ArrayList<String>)mFieldObject[mOpeFieldPos][1]).size();
        // Arrays sized from the entry list, which matches the number of checkboxes setCheckLayout
        // built.
        String items[] = new String[itemCount];
        boolean chk[] = new boolean[itemCount];
        // チェックボックス内容を取得
        AppCompatCheckBox mCheck;
        // Labels and states come from the checkbox views, so boxes toggled on the form since the
        // last rebuild carry their current state into the editor.
        for (int l = 0; l < itemCount; l++) {
            mCheck = (AppCompatCheckBox)mLayoutMain.findViewWithTag("chk_" + mOpeFieldPos + "_" + l);
            items[l] = mCheck.getText().toString();
            chk[l] = mCheck.isChecked();
        }

        // ダイアログをオープンする
        CheckItemEditDialog checkItemEditDialog =
                CheckItemEditDialog.newInstance(mFieldInfoList.get(mOpeFieldPos)[2], items, chk);
        checkItemEditDialog.show(getSupportFragmentManager(), TAG_CHECK_ITEM_EDIT_DIALOG);
        // On OK the edited items replace the field's list as "label\t1" or "label\t0" entries and
        // the checkboxes are rebuilt; a null item array empties the field.
        checkItemEditDialog.setOnEventListener(new CheckItemEditDialog.EventListener() {
            @Override
            public void onCheckItemEditOk(String[] checkItems, boolean[] checkBool) {
                String value;
                ArrayList<String> chkArray = new ArrayList<>();

                // チェック項目の内容をフィールド値を取得
                if (checkItems != null) {
                    for (int q = 0; q < checkItems.length; q ++) {
                        value = checkItems[q] + "\t";
                        value += (checkBool[q] ? "1" : "0");
                        chkArray.add(value);
                    }
                }
                mFieldObject[mOpeFieldPos][1] = chkArray;
                setCheckLayout(mOpeFieldPos);
            }
        });

    }

    /**
     * 画像削除工程の確認
     */
    private void confirmImageDelete() {

        // The page shown is the number before " / " in the counter, captured before the dialog
        // opens.
        final int page = Integer.parseInt(((TextView)mLayoutMain.findViewWithTag(
                "img_page_" + mOpeFieldPos)).getText().toString().split(" / ")[0]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_confirm_delete)
                .setPositiveButton(
                        R.string.delete, new DialogInterface.OnClickListener() {
                            // Removes only the list entry at page - 1; setImageControl then clamps
                            // the same page number, so deleting the last page shows the new last
                            // one and deleting the only image hides the photo area.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ArrayList<String>)mFieldObject[mOpeFieldPos][1]).remove(page - 1);
                                // 画像コントロールを設定
                                setImageControl(mOpeFieldPos,page);
                            }
                        })
                .setNegativeButton(
                        android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 何もしない
                            }
                        })
                .create().show();

    }

    /**
     * [ 画像選択(ライブラリー画像) ] 押下時のアクション
     */
    private void callPickImage() {

        // From KitKat on the document picker is used, whose URIs can receive the persistable
        // permission taken in onActivityResult; older versions use ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent openDocumentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            openDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            openDocumentIntent.setType("image/*");
            startActivityForResult(openDocumentIntent, REQUEST_PICK_IMAGE);
        } else {
            Intent mediaIntent = new Intent();
            mediaIntent.setType("image/*");
            mediaIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(mediaIntent, REQUEST_PICK_IMAGE);
        }

    }

    /**
     * [ 画像選択(カメラ撮影) ] 押下時のアクション
     */
    private void callImageCapture() {

        try {
            // File name from the current time to the second, in the form
            // IMG_NOTE_MADE_yyyyMMdd_HHmmss.jpg.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = String.format("IMG_NOTE_MADE_%s.jpg", timeStamp);
            ContentResolver resolver = getContentResolver();
            // For a tree-URI folder on API 23 and later an empty JPEG document is created first
            // and its URI handed to the camera as EXTRA_OUTPUT, so the camera writes straight into
            // the chosen folder.
            if (mImageSaveFolder.indexOf("://") >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Uri folderUri = Uri.parse(mImageSaveFolder);
                Uri documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                        folderUri,
                        DocumentsContract.getTreeDocumentId(folderUri));
                mImageUri = DocumentsContract.createDocument(
                        resolver, documentUri, "image/jpeg", imageFileName);
                // The document URI string itself serves as the stored path.
                mImagePath = mImageUri.toString();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            } else {
                // Path folders go through a MediaStore row, which first needs the external storage
                // write permission.
                mImagePath = mImageSaveFolder + "/" + imageFileName;

                // パーミッションチェック
                if (Utils.checkAppPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_IMAGE_CAPTURE_CONTENT)) {
                    // Runs at once when permission is already held; otherwise capture continues
                    // only from onRequestPermissionsResult under the same request code, using the
                    // mImagePath set above.
                    callImageCaptureContent();
                }
            }
        } catch (Exception e) {
            // Any failure, for example while creating the document, is shown to the user and no
            // capture starts.
            Utils.exceptionShowMessage(e, this);
        }

    }

    /**
     * コンテンツ登録型のカメラ処理
     */
    private void callImageCaptureContent() {

        // Registers mImagePath as a new MediaStore image row, titled with the file name after the
        // last "/", and asks the camera to write into that row's URI.
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE,
                mImagePath.substring(mImagePath.lastIndexOf("/") + 1));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, mImagePath);
        mImageUri = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {

        // Only the storage request made by callImageCapture is handled; when it is denied nothing
        // further happens.
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE_CONTENT:
                if (grantResult.length > 0 &&
                        grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    callImageCaptureContent();
                }
                break;
            default:
                break;
        }

    }

    /**
     * オーバーライドメソッド(画像取得結果)
     * @param requestCode               リクエストコード
     * @param resultCode                リザルトコード
     * @param data                      返却インテント
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        String imagePath = null;

        switch (requestCode) {
            // 写真選択結果
            case REQUEST_PICK_IMAGE:
                // A cancelled pick changes nothing.
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Depending on the preference the image is copied into the configured
                        // folder, or only referenced by its URI or path.
                        if (Utils.isCopyPickImage(mPrefs)) {
                            // コピー処理
                            imagePath = copyPickImage(uri);
                        } else {
                            // コピーしない場合
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Keeps only the read and write grant bits returned with the
                                // result, the flags takePersistableUriPermission accepts.
                                int takeFlags = (data.getFlags()
                                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                // Persist URI permissions across device reboots.
                                getContentResolver().takePersistableUriPermission(uri, takeFlags);
                                imagePath = uri.toString();
                            } else {
                                // Below API 23 the URI is turned into a file path by
                                // Utils.uriToPath.
                                imagePath = Utils.uriToPath(this, uri, mPrefs);
                            }
                        }
                        if (imagePath != null) {
                            // The path is converted to its stored form, appended, and the new
                            // image shown as the last page.
                            imagePath = Utils.realPathToSavePath(this, imagePath, mPrefs);
                            ((ArrayList<String>) mFieldObject[mOpeFieldPos][1]).add(imagePath);
                            setImageControl(mOpeFieldPos, ((ArrayList<String>) mFieldObject[mOpeFieldPos][1]).size());
                        }
                    }
                }
                break;
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    // ライブラリ登録
                    if (mImageSaveFolderType.equals("PRIVATE_FOLDER")) {
                        // PRIVATE_FOLDER captures are sent to the media scanner through
                        // galleryAddPic.
                        galleryAddPic();
                    }
                    // 画像登録
                    imagePath = Utils.realPathToSavePath(this, mImagePath, mPrefs);
                    ((ArrayList<String>)mFieldObject[mOpeFieldPos][1]).add(imagePath);
                    // 画像コントロールを設定
                    setImageControl(mOpeFieldPos,((ArrayList<String>)mFieldObject[mOpeFieldPos][1]).size());
                } else {
                    // After a failed or cancelled capture into a tree folder the empty document
                    // created beforehand is deleted; a document that is already gone is ignored.
                    if (mImageSaveFolder.indexOf("://") >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // 画像削除
                        try {
                            DocumentsContract.deleteDocument(getContentResolver(), mImageUri);
                        } catch (FileNotFoundException e) {
                            // do nothing
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * ライブラリーへの画像登録
     */
    private void galleryAddPic() {

        // Broadcasts a media scan request for mImageUri so the capture is picked up by the media
        // library.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(mImageUri);
        sendBroadcast(mediaScanIntent);

    }

    /**
     * 選択された画像をコピーする
     * @param uri                   URI
     * @return String               保存パス
     */
    private String copyPickImage(Uri uri) {

        // Copies the picked image into the configured folder under a time-stamped name and returns
        // the new path or URI string, or null on failure.
        ContentResolver resolver;
        InputStream in = null;
        DataOutputStream out = null;
        ExifInterface exifInterface;
        InputStream exifStream = null;
        int orientation;
        Uri insertUri = null;
        String imagePath = null;

        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName;
            imageFileName = String.format("IMG_NOTE_MADE_%s.jpg", timeStamp);
            resolver = getContentResolver();
            // Tree-URI folders (API 21 and later) get a new document; its URI is both the output
            // target and the stored path.
            if (mImageSaveFolder.indexOf("://") >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri treeUri = Uri.parse(mImageSaveFolder);
                Uri folderUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                        treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri));
                insertUri = DocumentsContract.createDocument(resolver, folderUri,
                        "image/jpeg", imageFileName);
                imagePath = insertUri.toString();
            } else {
                // Path folders write to a file, except that non-private folders also get a
                // MediaStore row and the data is written through its URI.
                imagePath = mImageSaveFolder + "/" + imageFileName;
                if (!mImageSaveFolderType.equals("PRIVATE_FOLDER")) {
                    //メディアライブラリー情報の登録
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, imageFileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.Media.DATA, imagePath);
                    insertUri = resolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }

            in = resolver.openInputStream(uri);
            // A null stream is turned into an exception so the catch block reports it and returns
            // null.
            if (in == null) {
                throw new NullPointerException();
            }
            // 出力先を開いて入力ストリームのデータを書き込む
            if (insertUri == null) {
                // Without a URI the data goes to a plain file; otherwise to the ContentResolver
                // stream of the document or MediaStore row.
                out = new DataOutputStream(new FileOutputStream(new File(imagePath)));
            } else {
                out = new DataOutputStream(resolver.openOutputStream(insertUri));
            }
            // Copies in 1024-byte chunks until read returns 0 or less, -1 marking the end of the
            // stream.
            byte[] buf = new byte[1024];
            int length;
            while ((length = in.read(buf)) > 0) {
                out.write(buf, 0, length);
            }
            // 入力ストリームをクローズ
            in.close();
            // 出力ストリームをクローズ
            out.close();
            // Exif情報からcamera取得時の向きを取得する
            exifStream = resolver.openInputStream(uri);
            // The source is opened a second time for EXIF because the first stream has been read
            // to its end.
            exifInterface = new ExifInterface(exifStream);
            orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            exifStream.close();
        } catch (Exception e) {
            Utils.exceptionShowMessage(e, this);
            // A copy that failed adds no image to the record.
            imagePath = null;
        } finally {
            // Closes whatever an exception left open; closeQuietly skips null streams and swallows
            // close errors.
            IOUtils.closeQuietly(exifStream);
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }

        return imagePath;

    }

    /**
     * フィールド値更新
     */
    private void updateFieldValue() {

        // Copies values that live only in the views into mFieldValue; DATE, TIME, DATE_TIME and
        // CHOICE are skipped because their dialogs already write mFieldValue.
        String value;
        for (int n = 0; n < mFieldInfoList.size(); n++) {
            String fType = mFieldInfoList.get(n)[1];
            if (fType.equals("TEXT") || fType.equals("NUMBER") ||
                    fType.equals("MAIL") || fType.equals("PHONE") ||
                    fType.equals("LOCATION") || fType.equals("URL")) {
                // 文字列、数値、メール、電話、所在地、URLの場合はコントロールの値
                mFieldValue[n] = ((EditText)mFieldObject[n][0]).getText().toString();
            } else if (fType.equals("CHECK")) {
                // チェックボックスの場合
                AppCompatCheckBox mCheck;
                value = "";
                // Builds the alternating form createFieldLayout parses: box "A" checked and box
                // "B" unchecked give "A\t1\tB\t0"; no boxes give "".
                for (int q = 0; q < ((ArrayList<String>)mFieldObject[n][1]).size(); q++) {
                    mCheck = (AppCompatCheckBox)mLayoutMain.findViewWithTag("chk_" + n + "_" + q);
                    value += (value.equals("") ? "" : "\t");
                    value += mCheck.getText().toString();
                    value += "\t" + (mCheck.isChecked() ? "1" : "0");
                }
                mFieldValue[n] = value;
            } else if (fType.equals("PHOTO")) {
                // 写真の場合
                value = "";
                // Photo entries are joined with tabs in page order.
                for (int p2 = 0; p2 < ((ArrayList<String>)mFieldObject[n][1]).size(); p2 ++) {
                    value += (value.equals("") ? "" : "\t");
                    value += ((ArrayList<String>) mFieldObject[n][1]).get(p2);
                }
                mFieldValue[n] = value;
            }
        }

    }

    /*
     * ＤＢテーブル更新
     */
    private boolean updateDataTable() {

        // Writes mFieldValue into the note table and updates the alarm; returns false after
        // showing the error if any step throws, so nothing closes the page.
        DbHelper mHelper = null;
        SQLiteDatabase mDb = null;
        try {
            // ヘルパーインスタンスの作成
            mHelper = new DbHelper(this);
            // データベースインスタンスの作成
            mDb = mHelper.getWritableDatabase();

            // 編集モードが新規の場合は次のキーを取得する
            if (mEditMode == Defines.EditMode.CREATE) {
                // A new record gets its key only here, so a cancelled create takes no key.
                mDataKey = NoteUtils.getNextDataKey(mDb, mNoteKey);
            }

            // 値の更新
            updateFieldValue();
            // 現在日時を取得
            Calendar cal = Calendar.getInstance();

            // レコードオブジェクト
            ContentValues recValues = new ContentValues();

            // レコードオブジェクトにフィールド値を設定
            String sDecimal;
            // NUMBER values are written as doubles after the locale's decimal separator is swapped
            // for a point: with ',' the text "1,5" becomes 1.5. An empty value is stored as "".
            char cDecimal = Utils.getDecimalSeparator();
            for (int p = 0; p < mFieldInfoList.size(); p++) {
                if ((mFieldInfoList.get(p))[1].equals("NUMBER")) {
                    // 数値項目は数値型で登録
                    sDecimal = mFieldValue[p];
                    if (!sDecimal.equals("")) {
                        if (cDecimal != '.') {
                            sDecimal = sDecimal.replace(Character.toString(cDecimal), ".");
                        }
                        recValues.put((mFieldInfoList.get(p))[0],
                                Double.parseDouble(sDecimal));
                    } else {
                        recValues.put((mFieldInfoList.get(p))[0], sDecimal);
                    }
                } else {
                    // All other types are stored as their strings.
                    recValues.put((mFieldInfoList.get(p))[0], mFieldValue[p]);
                }
            }
            // レコード更新日時
            String nowDt = Defines.dtFmt.format(cal.getTime());
            // The update time is set on every save; the create time and key only on insert.
            recValues.put("C_UPDATE_DT", nowDt);

            if (mEditMode == Defines.EditMode.CREATE) {
                // 作成日時
                recValues.put("C_DATA_KEY", mDataKey);
                recValues.put("C_CREATE_DT", nowDt);
                // CREATE inserts with the new key; UPDATE matches the existing row by C_DATA_KEY.
                mDb.insert("T_NOTE_DATA_" + mNoteKey, null, recValues);
            } else {
                // 既存データを更新
                mDb.update("T_NOTE_DATA_" + mNoteKey,
                        recValues, "C_DATA_KEY=?", new String[]{Integer.toString(mDataKey)});
            }

            // 編集モードが変更で、既存アラームが存在する場合は取消する
            if (mEditMode == Defines.EditMode.UPDATE && mIsAlarmFound) {
                // An earlier alarm for this record is removed first, so a changed date or a
                // switched-off flag leaves no old alarm behind.
                NoteUtils.cancelNotificationAlarm(this, mDb, mNoteKey, mDataKey);
            }
            // 通知アラームを設定する(最新の状態が通知の場合のみ)
            if (((String)mNoteInfo.get("C_NOTIFICATION_SW_FLG")).equals("1")) {
                // Only when the note's notification flag is "1": the base field's value, plus the
                // time field's value when one is configured, goes with the timing map to
                // setNotificationAlarm; an empty base sets no alarm.
                String notificationField = (String)mNoteInfo.get("C_NOTIFICATION_FIELD");
                String notificationTimeField = (String)mNoteInfo.get("C_NOTIFICATION_TIME_FIELD");
                String notificationBase = (String)recValues.get(notificationField);
                String notificationTime = notificationTimeField.equals("") ?
                        null : (String)recValues.get(notificationTimeField);
                if (notificationBase != null && !notificationBase.equals("")) {
                    if (notificationTime != null && !notificationTime.equals("")) {
                        // Example: base "D" and time "T" give "D T", the same form as a DATE_TIME
                        // value.
                        notificationBase += " " + notificationTime;
                    }
                    NoteUtils.setNotificationAlarm(
                            this, mDb, mNoteKey, mDataKey, notificationBase,
                            ((HashMap<String, Object>)mNoteInfo.get("C_NOTIFICATION_TIMING")), mPrefs);
                }
            }

        } catch (Exception e) {
            Utils.exceptionShowMessage(e, this);
            // false keeps the page open in pageSaveEnd with the entered values.
            return false;
        } finally {
            if (mDb != null) {
                mDb.close();
            }
            if (mHelper != null) {
                mHelper.close();
            }
        }
        return true;

    }

}
