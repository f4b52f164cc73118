/*
 * Creates and migrates the app's SQLite database. That database holds three fixed tables for note
 * definitions, their input fields and notification settings, plus per-note data tables whose names
 * are T_NOTE_DATA_ followed by the note key. SQLiteOpenHelper calls onCreate on a fresh install,
 * which builds the three fixed tables in one transaction. It calls onUpgrade when the stored
 * version is below DB_VERSION, which applies, in order, every step whose threshold the old version
 * is under. Per-note data tables are not created here; onUpgrade alters the ones whose keys are
 * listed in T_NOTE_INFO.
 */
package com.drarofen.notemade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベースオープンヘルパクラス.
 */
public class DbHelper extends SQLiteOpenHelper {

  static final public String DB_NAME = "DATA_NOTE_MADE.DB";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
   * version needs a matching oldVersion check there.
   */
  static final public int DB_VERSION = 3;

  public static final String T_NOTE_INFO = "T_NOTE_INFO";  // ノート情報テーブル名
  public static final String T_NOTE_FIELD = "T_NOTE_FIELD";  // 入力項目テーブル名
  public static final String T_NOTIFICATION_SET = "T_NOTIFICATION_SET";  // 通知設定テーブル名
  /**
   * This is a prefix only; the full name appends a note key, so key 5 gives T_NOTE_DATA_5.
   */
  public static final String T_NOTE_DATA_XXX = "T_NOTE_DATA_";  // データテーブル名

  public static final String C_FIELD_XXX = "C_FIELD_";  // 入力項目列名

  public static final String C_NOTE_KEY = "C_NOTE_KEY";  // 列：ノートキー
  public static final String C_NOTE_SEQ = "C_NOTE_SEQ";  // 列：ノート順
  public static final String C_NOTE_TITLE = "C_NOTE_TITLE";  // 列：ノートタイトル
  public static final String C_NOTE_DESIGN = "C_NOTE_DESIGN";  // 列：ノートデザイン
  public static final String C_THEME_COLOR_NO = "C_THEME_COLOR_NO";  // 列：テーマカラーNo
  public static final String C_LIST_SHOW_FIELD1 = "C_LIST_SHOW_FIELD1";  // 列：一覧表示項目1
  public static final String C_LIST_SHOW_FIELD2 = "C_LIST_SHOW_FIELD2";  // 列：一覧表示項目2
  public static final String C_LIST_THUMBNAIL = "C_LIST_THUMBNAIL";  // 列：一覧サムネイル項目
  public static final String C_LIST_SORT_FIELD = "C_LIST_SORT_FIELD";  // 列：一覧ソート項目
  public static final String C_DATE_INFO = "C_DATE_INFO"; // 列：日付情報設定
  public static final String C_SUMMARY_FIELD = "C_SUMMARY_FIELD";  // 列：要約項目
  public static final String C_GROUPING_FIELD = "C_GROUPING_FIELD";  // 列：グループ化項目
  public static final String C_CALENDAR_FIELD = "C_CALENDAR_FIELD";  // 列：カレンダー表示項目
  public static final String C_CALENDAR_TIME_FIELD = "C_CALENDAR_TIME_FIELD";  // 列：カレンダー期間終了項目
  public static final String C_CALENDAR_TYPE = "C_CALENDAR_TYPE";  // 列：カレンダー表示タイプ
  public static final String C_CALENDAR_SW_FLG = "C_CALENDAR_SW_FLG";  // 列：カレンダーへ内容表示する
  public static final String C_NOTIFICATION_FIELD = "C_NOTIFICATION_FIELD";  // 列：通知日時項目
  public static final String C_NOTIFICATION_TIME_FIELD = "C_NOTIFICATION_TIME_FIELD";  // 列：通知時刻項目
  public static final String C_NOTIFICATION_TIMING = "C_NOTIFICATION_TIMING";  // 列：通知タイミング
  public static final String C_NOTIFICATION_SW_FLG = "C_NOTIFICATION_SW_FLG";  // 列：通知を設定する
  public static final String C_CREATE_DT = "C_CREATE_DT";  // 列：作成日時
  public static final String C_UPDATE_DT = "C_UPDATE_DT";  // 列：最終更新日時
  public static final String C_DELETE_FLG = "C_DELETE_FLG";  // 列：削除フラグ
  public static final String C_DELETE_DT = "C_DELETE_DT";  // 列：削除日時

  public static final String C_FIELD_KEY = "C_FIELD_KEY";  // 列：入力項目キー
  public static final String C_FIELD_SEQ = "C_FIELD_SEQ";  // 列：入力項目順
  public static final String C_FIELD_TYPE = "C_FIELD_TYPE"; // 列：入力項目タイプ
  public static final String C_FIELD_NAME = "C_FIELD_NAME"; // 列：項目名称
  public static final String C_NUMBER_UNIT = "C_NUMBER_UNIT"; // 列：数値単位
  public static final String C_DEFAULT_VALUE = "C_DEFAULT_VALUE"; // 列：デフォルト値
  public static final String C_CHOICE_ITEM = "C_CHOICE_ITEM"; // 列：選択肢項目内容
  public static final String C_TEXT_FONT = "C_TEXT_FONT"; // 列：テキストフォント
  public static final String C_TYPE_OPTION = "C_TYPE_OPTION"; // 列：項目タイプオプション
  public static final String C_COMMON_OPTION = "C_COMMON_OPTION"; // 列：共通オプション

  public static final String C_DATA_KEY = "C_DATA_KEY"; // 列：データキー
  public static final String C_REQUEST_CODE = "C_REQUEST_CODE"; // 列：リクエストコード
  public static final String C_ALARM_DT = "C_ALARM_DT"; // 列：アラーム日時
  public static final String C_EVENT_DT = "C_EVENT_DT"; // 列：イベント日時

  public DbHelper(Context context) {
    // A null cursor factory selects the default cursor.
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The transaction makes the three CREATE statements succeed or fail together.
    db.beginTransaction();
    try {
      // 定義テーブル
      StringBuilder sb = new StringBuilder();
      sb.append("CREATE TABLE " + T_NOTE_INFO);
      sb.append(" (");
      sb.append(C_NOTE_KEY + " INTEGER,");  // 列：ノートキー（一意）
      sb.append(C_NOTE_SEQ + " INTEGER,");  // 列：ノート順
      sb.append(C_NOTE_TITLE + " TEXT,");  // 列：ノートタイトル
      sb.append(C_NOTE_DESIGN + " TEXT,");  // 列：ノートデザイン
      sb.append(C_THEME_COLOR_NO + " INTEGER,");  // 列：テーマカラーNo
      sb.append(C_LIST_SHOW_FIELD1 + " TEXT,");  // 列：リスト表示項目１
      sb.append(C_LIST_SHOW_FIELD2 + " TEXT,");  // 列：リスト表示項目２
      sb.append(C_LIST_SORT_FIELD + " TEXT,");  // 列：リストソート項目
      sb.append(C_LIST_THUMBNAIL + " TEXT,");  // 列：リストサムネイル項目
      sb.append(C_DATE_INFO + " TEXT,");  // 列：日付情報設定
      sb.append(C_SUMMARY_FIELD + " TEXT,");  // 列：要約項目
      sb.append(C_GROUPING_FIELD + " TEXT,");  // 列：グループ化項目
      sb.append(C_CALENDAR_FIELD + " TEXT,");  // 列：カレンダー表示項目
      sb.append(C_CALENDAR_TIME_FIELD + " TEXT,");  // 列：カレンダー期間終了項目
      sb.append(C_CALENDAR_TYPE + " TEXT,");  // 列：カレンダー表示タイプ
      sb.append(C_CALENDAR_SW_FLG + " TEXT,");  // 列：カレンダーに内容を表示する
      sb.append(C_NOTIFICATION_FIELD + " TEXT,");  // 列：通知日時項目
      sb.append(C_NOTIFICATION_TIME_FIELD + " TEXT,");  // 列：通知時刻項目
      sb.append(C_NOTIFICATION_TIMING + " TEXT,");  // 列：通知タイミング
      sb.append(C_NOTIFICATION_SW_FLG + " TEXT,");  // 列：通知を設定する
      // A fresh schema already includes the delete columns, so new installs never need the version
      // 2 step.
      sb.append(C_DELETE_FLG + " INTEGER,");  // 列：削除フラグ
      sb.append(C_DELETE_DT + " TEXT,");  // 列：削除日時
      // C_NOTE_KEY alone is the key, giving one row per note.
      sb.append("PRIMARY KEY(" + C_NOTE_KEY + ")");
      sb.append(");");
      db.execSQL(sb.toString());

      // 入力項目テーブル
      sb = new StringBuilder();
      sb.append("CREATE TABLE " + T_NOTE_FIELD);
      sb.append(" (");
      sb.append(C_NOTE_KEY + " INTEGER,");  // 列：ノートキー
      sb.append(C_FIELD_KEY + " INTEGER,");  // 列：入力項目キー
      sb.append(C_FIELD_SEQ + " INTEGER,");  // 列：入力項目順
      sb.append(C_FIELD_TYPE + " TEXT,");  // 列：入力項目タイプ
      sb.append(C_FIELD_NAME + " TEXT,");  // 列：項目名称
      sb.append(C_NUMBER_UNIT + " TEXT,");  // 列：数値単位
      sb.append(C_DEFAULT_VALUE + " TEXT,");  // 列：デフォルト値
      sb.append(C_CHOICE_ITEM + " TEXT,");  // 列：選択肢項目内容
      sb.append(C_TEXT_FONT + " TEXT,");  // 列：テキストフォント
      sb.append(C_TYPE_OPTION + " TEXT,");  // 列：項目タイプオプション
      sb.append(C_COMMON_OPTION + " TEXT,");  // 列：共通オプション
      sb.append(C_DELETE_FLG + " INTEGER,");  // 列：削除フラグ
      sb.append(C_DELETE_DT + " TEXT,");  // 列：削除日時
      // The composite key means a field key only needs to be unique within its own note.
      sb.append("PRIMARY KEY(" + C_NOTE_KEY + "," + C_FIELD_KEY + ")");
      sb.append(");");
      db.execSQL(sb.toString());

      // 通知設定テーブル
      sb = new StringBuilder();
      sb.append("CREATE TABLE " + T_NOTIFICATION_SET);
      sb.append(" (");
      sb.append(C_NOTE_KEY + " INTEGER,");  // 列：ノートキー
      sb.append(C_DATA_KEY + " INTEGER,");  // 列：データキー
      sb.append(C_REQUEST_CODE + " INTEGER,");  // 列：リクエストコード
      sb.append(C_ALARM_DT + " TEXT,");  // 列：アラーム日時
      sb.append(C_EVENT_DT + " TEXT,");  // 列：イベント日時
      sb.append(C_NOTIFICATION_TIMING + " TEXT,");  // 列：通知タイミング
      // The key allows one notification row per data record within a note.
      sb.append("PRIMARY KEY(" + C_NOTE_KEY  + "," + C_DATA_KEY + ")");
      sb.append(");");
      db.execSQL(sb.toString());

      // Without this call, endTransaction rolls back every table created above.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The steps accumulate: a version 1 database runs both blocks, and a version 2 database runs
    // only the second. SQLiteOpenHelper wraps onUpgrade in its own transaction, so a failing ALTER
    // leaves the stored version unchanged.
    if (oldVersion < 2) {
      // バージョン2：C_DELETE_FLG、C_DELETE_DT列追加
      db.execSQL("ALTER TABLE " + T_NOTE_INFO + " ADD COLUMN " + C_DELETE_FLG + " INTEGER" + ";");
      db.execSQL("ALTER TABLE " + T_NOTE_INFO + " ADD COLUMN " + C_DELETE_DT + " TEXT" + ";");
      db.execSQL("ALTER TABLE " + T_NOTE_FIELD + " ADD COLUMN " + C_DELETE_DT + " TEXT" + ";");
    }
    if (oldVersion < 3) {
      // バージョン3：各データテーブルにC_DELETE_FLG、C_DELETE_DT列追加
      Cursor cursor = db.rawQuery("SELECT " + C_NOTE_KEY + " FROM " + T_NOTE_INFO, null);
      if (cursor != null && cursor.moveToFirst()) {
        // Each row's integer key is appended to the prefix; for example, keys 1 and 4 alter
        // T_NOTE_DATA_1 and T_NOTE_DATA_4.
        for (int i = 0; i < cursor.getCount(); i++) {
          String tableName =
              T_NOTE_DATA_XXX + (
                  cursor.getInt(cursor.getColumnIndex(DbHelper.C_NOTE_KEY)));
          db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + C_DELETE_FLG + " INTEGER" + ";");
          db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + C_DELETE_DT + " TEXT" + ";");
          cursor.moveToNext();
        }
      }
      // The cursor is closed whether or not it returned any rows.
      if (cursor != null) cursor.close();
    }
  }

}
