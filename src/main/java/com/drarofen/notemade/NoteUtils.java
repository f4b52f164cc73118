/*
 * Static helpers for the note screens: they map field-type codes to labels, icons and keyboard
 * types, pack and unpack the tab-separated option strings kept in note and field columns, and
 * query the note tables for keys, order numbers, titles and field metadata. Field metadata is
 * passed around as a list of String arrays built by getFieldInfoList, which getFieldInfoValue,
 * getFieldText, shareData and callDataShareApp read by position. Each notification alarm lives
 * both as a T_NOTIFICATION_SET row and as an AlarmManager registration keyed by a request code
 * drawn from the KEY_LAST_REQUEST_CODE preference counter, and the set, copy, cancel and reset
 * methods keep the two in step. Methods given a SQLiteDatabase leave its lifetime to the caller,
 * while isNoteEnabled, resettingAlarm, getNoteTitleInfo, showDataInfo and shareData open and close
 * their own DbHelper.
 */
package com.drarofen.notemade;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

//*****************************************************************
// NoteUtils
//   ノート処理のユーティリティクラス
//*****************************************************************

public class NoteUtils {

    //----------------------------------------
    // getFieldTypeName メソッド
    //   フィールド種類の表示名を取得
    //----------------------------------------
    public static String getFieldTypeName(Context context, String fieldType) {
        // Matches the stored type code exactly and case-sensitively, then returns its localized
        // label. An unrecognized code returns the empty string, and a null fieldType throws
        // NullPointerException because equals is called on it. getFieldTypeIconId recognizes the
        // same twelve codes.
        String fieldTypeName = "";
        if (fieldType.equals("TEXT")) {
            fieldTypeName = context.getString(R.string.field_text);
        } else if (fieldType.equals("NUMBER")) {
            fieldTypeName = context.getString(R.string.field_number);
        } else if (fieldType.equals("DATE")) {
            fieldTypeName = context.getString(R.string.field_date);
        } else if (fieldType.equals("TIME")) {
            fieldTypeName = context.getString(R.string.field_time);
        } else if (fieldType.equals("DATE_TIME")) {
            fieldTypeName = context.getString(R.string.field_date_time);
        } else if (fieldType.equals("CHOICE")) {
            fieldTypeName = context.getString(R.string.field_choice);
        } else if (fieldType.equals("CHECK")) {
            fieldTypeName = context.getString(R.string.field_check);
        } else if (fieldType.equals("PHOTO")) {
            fieldTypeName = context.getString(R.string.field_photo);
        } else if (fieldType.equals("PHONE")) {
            fieldTypeName = context.getString(R.string.field_phone);
        } else if (fieldType.equals("MAIL")) {
            fieldTypeName = context.getString(R.string.field_mail);
        } else if (fieldType.equals("URL")) {
            fieldTypeName = context.getString(R.string.field_url);
        } else if (fieldType.equals("LOCATION")) {
            fieldTypeName = context.getString(R.string.field_location);
        }
        return fieldTypeName;
    }

    //----------------------------------------
    // getFieldTypeIconId メソッド
    //   フィールド種類のアイコンIDを取得
    //----------------------------------------
    public static int getFieldTypeIconId(String fieldType) {
        // Uses the same twelve codes as getFieldTypeName; any other code leaves the result at 0
        // rather than a drawable id.
        int fieldTypeIconId = 0;
        if (fieldType.equals("TEXT")) {
            fieldTypeIconId = R.drawable.ic_text_white_24dp;
        } else if (fieldType.equals("NUMBER")) {
            fieldTypeIconId = R.drawable.ic_number_white_24dp;
        } else if (fieldType.equals("DATE")) {
            fieldTypeIconId = R.drawable.ic_date_range_white_24dp;
        } else if (fieldType.equals("TIME")) {
            fieldTypeIconId = R.drawable.ic_access_time_white_24dp;
        } else if (fieldType.equals("DATE_TIME")) {
            fieldTypeIconId = R.drawable.ic_date_time_white_24dp;
        } else if (fieldType.equals("CHOICE")) {
            fieldTypeIconId = R.drawable.ic_list_white_24dp;
        } else if (fieldType.equals("CHECK")) {
            fieldTypeIconId = R.drawable.ic_assignment_turned_in_white_24dp;
        } else if (fieldType.equals("PHOTO")) {
            fieldTypeIconId = R.drawable.ic_photo_camera_white_24dp;
        } else if (fieldType.equals("PHONE")) {
            fieldTypeIconId = R.drawable.ic_phone_white_24dp;
        } else if (fieldType.equals("MAIL")) {
            fieldTypeIconId = R.drawable.ic_mail_white_24dp;
        } else if (fieldType.equals("URL")) {
            fieldTypeIconId = R.drawable.ic_link_white_24dp;
        } else if (fieldType.equals("LOCATION")) {
            fieldTypeIconId = R.drawable.ic_place_white_24dp;
        }
        return fieldTypeIconId;
    }

    //----------------------------------------
    // getListFieldValue メソッド
    //   リスト表示フィールドオプションを文字列で取得
    //----------------------------------------
    public static String getListFieldValue(HashMap<String, Object> optionParamMap) {
        // Packs the list-display options into one tab-separated string in a fixed order: field,
        // multiple flag, max lines, font size index, label flag, delimiter index. getListFieldMap
        // reads the string back in that same order. All six keys must be present, because the
        // unboxing casts throw NullPointerException on a missing key.
        String listField = (String)optionParamMap.get("KEY_LIST_FIELD");
        boolean multipleFlg = (boolean)optionParamMap.get("KEY_MULTIPLE_FLG");
        int textMaxLines = (int)optionParamMap.get("KEY_TEXT_MAX_LINES");
        int fontSizeIdx = (int)optionParamMap.get("KEY_FONT_SIZE_IDX");
        boolean showLabelFlg = (boolean)optionParamMap.get("KEY_SHOW_LABEL_FLG");
        int fieldDelimiterIdx = (int)optionParamMap.get("KEY_FIELD_DELIMITER_IDX");
        // Example: field C_FIELD_3 with multiple on, 2 lines, font index 2, labels off and
        // delimiter 0 becomes C_FIELD_3\t1\t2\t2\t0\t0.
        return (listField + "\t" + (multipleFlg ? "1" : "0") + "\t" + textMaxLines + "\t" + fontSizeIdx + "\t" + (showLabelFlg ? "1" : "0") + "\t" + fieldDelimiterIdx);
    }

    //----------------------------------------
    // getListFieldMap メソッド
    //   リスト表示フィールドオプションを取得
    //----------------------------------------
    public static HashMap<String, Object> getListFieldMap(String listFieldValue) {
        // 変数初期化
        String listField = "";
        // A null or unparsable column gets these defaults: no field, a single value, one line,
        // font index 2 (the middle of the five sizes in getFontSize), no label and delimiter 0.
        boolean multipleFlg = false;
        int textMaxLines = 1;
        int fontSizeIdx = 2;
        boolean showLabelFlg = false;
        int fieldDelimiterIdx = 0;
        // パラメータ文字列から取得
        if (listFieldValue != null && listFieldValue.indexOf("\t") > 0) {
            // A split limit of 0 drops trailing empty strings, so shorter values yield fewer
            // items. Each later item is read only when the array is long enough and otherwise
            // falls back to its default. A non-numeric count or index throws NumberFormatException
            // to the caller.
            String[] listFieldParams = listFieldValue.split("\t", 0);
            listField = listFieldParams[0];
            multipleFlg = (listFieldParams.length >= 2 ? listFieldParams[1].equals("1") : false);
            // Example: C_FIELD_3\t1\t2\t3 splits into four items, giving multiple true, 2 lines
            // and font index 3, while the label flag and delimiter keep false and 0.
            textMaxLines = (listFieldParams.length >= 3 ? Integer.parseInt(listFieldParams[2]) : 1);
            fontSizeIdx = (listFieldParams.length >= 4 ? Integer.parseInt(listFieldParams[3]) : 2);
            showLabelFlg = (listFieldParams.length >= 5 ? listFieldParams[4].equals("1") : false);
            fieldDelimiterIdx = (listFieldParams.length >= 6 ? Integer.parseInt(listFieldParams[5]) : 0);
        }
        // パラメータマップに格納
        HashMap<String, Object> optionParamMap = new HashMap<String, Object>();
        // The returned map always holds all six keys, so it can go straight back into
        // getListFieldValue.
        optionParamMap.put("KEY_LIST_FIELD", listField);
        optionParamMap.put("KEY_MULTIPLE_FLG", multipleFlg);
        optionParamMap.put("KEY_TEXT_MAX_LINES", textMaxLines);
        optionParamMap.put("KEY_FONT_SIZE_IDX", fontSizeIdx);
        optionParamMap.put("KEY_SHOW_LABEL_FLG", showLabelFlg);
        optionParamMap.put("KEY_FIELD_DELIMITER_IDX", fieldDelimiterIdx);
        return optionParamMap;
    }

    //----------------------------------------
    // getListThumbnailValue メソッド
    //   リストサムネイルオプションを文字列で取得
    //----------------------------------------
    public static String getListThumbnailValue(HashMap<String, Object> optionParamMap) {
        // Three-item version of getListFieldValue: thumbnail field, size index and position are
        // joined by tabs, and getListThumbnailMap reads them back. All three keys must be present
        // for the unboxing casts.
        String thumbnailField = (String)optionParamMap.get("KEY_THUMBNAIL_FIELD");
        int thumbnailSizeIdx = (int)optionParamMap.get("KEY_THUMBNAIL_SIZE_IDX");
        int thumbnailPosition = (int)optionParamMap.get("KEY_THUMBNAIL_POSITION");
        return (thumbnailField + "\t" + thumbnailSizeIdx + "\t" + thumbnailPosition);
    }

    //----------------------------------------
    // getListThumbnailMap メソッド
    //   リストサムネイルオプションを取得
    //----------------------------------------
    public static HashMap<String, Object> getListThumbnailMap(String thumbnailValue) {
        // 変数初期化
        String thumbnailField = "";
        // A null or tab-less value yields no thumbnail field, with size index 0 and position 0.
        int thumbnailSizeIdx = 0;
        int thumbnailPosition = 0;
        // パラメータ文字列から取得
        if (thumbnailValue != null && thumbnailValue.indexOf("\t") > 0) {
            String[] thumbnailsParams = thumbnailValue.split("\t", 0);
            thumbnailField = thumbnailsParams[0];
            // A non-numeric size or position throws NumberFormatException; nothing here catches
            // it.
            thumbnailSizeIdx = (thumbnailsParams.length >= 2 ? Integer.parseInt(thumbnailsParams[1]) : 0);
            thumbnailPosition = (thumbnailsParams.length >= 3 ? Integer.parseInt(thumbnailsParams[2]) : 0);
        }
        // パラメータマップに格納
        HashMap<String, Object> optionParamMap = new HashMap<String, Object>();
        optionParamMap.put("KEY_THUMBNAIL_FIELD", thumbnailField);
        optionParamMap.put("KEY_THUMBNAIL_SIZE_IDX", thumbnailSizeIdx);
        optionParamMap.put("KEY_THUMBNAIL_POSITION", thumbnailPosition);
        return optionParamMap;
    }

    //----------------------------------------
    // getNotificationTimingValue メソッド
    //   通知タイミングを文字列で取得
    //----------------------------------------
    public static String getNotificationTimingValue(HashMap<String, Object> timingParamMap) {
        // Joins amount, unit index and time of day with tabs. An empty time gives a trailing tab,
        // as in 10\t0\t. getNotificationTimingMap still parses that, because its split drops the
        // trailing empty item and the time falls back to empty.
        int timingValue = (int)timingParamMap.get("KEY_TIMING_VALUE");
        int timingUnitIdx = (int)timingParamMap.get("KEY_TIMING_UNIT_IDX");
        String timingTime = (String)timingParamMap.get("KEY_TIMING_TIME");
        return (timingValue + "\t" + timingUnitIdx + "\t" + timingTime);
    }

    //----------------------------------------
    // getNotificationTimingMap メソッド
    //   通知タイミングを取得
    //----------------------------------------
    public static HashMap<String, Object> getNotificationTimingMap(String timingValue) {
        // 変数初期化
        int timingValueIn = 10;
        int timingUnitIdx = 0;
        String timingTime = "";
        // パラメータ文字列から取得
        if (timingValue != null && timingValue.indexOf("\t") > 0) {
            String[] timingParams = timingValue.split("\t", 0);
            // The first item here is numeric, so a value whose first part is not an integer throws
            // NumberFormatException. Example: 1\t2\t08:30 means one unit of index 2 (days in
            // setNotificationAlarm), with the alarm moved to 08:30.
            timingValueIn = Integer.parseInt(timingParams[0]);
            timingUnitIdx = (timingParams.length >= 2 ? Integer.parseInt(timingParams[1]) : 0);
            timingTime = (timingParams.length >= 3 ? timingParams[2] : "");
        }
        // パラメータマップに格納
        HashMap<String, Object> timingParamMap = new HashMap<String, Object>();
        timingParamMap.put("KEY_TIMING_VALUE", timingValueIn);
        timingParamMap.put("KEY_TIMING_UNIT_IDX", timingUnitIdx);
        timingParamMap.put("KEY_TIMING_TIME", timingTime);
        return timingParamMap;
    }

    //----------------------------------------
    // getNoteInfo メソッド
    //   ノート情報取得
    //----------------------------------------
    public static HashMap<String, Object> getNoteInfo(SQLiteDatabase db, int editNoteKey) {

        // ノート基本情報の取得
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        // Copies one note row into a map keyed by column name. The packed columns (two list
        // fields, the thumbnail and the notification timing) become nested maps through the
        // parsers above. The theme colour is stored as an int and every other column stays a raw
        // string. When no row matches, the map comes back empty, so callers must expect missing
        // keys.
        Cursor cursor = db.rawQuery("SELECT * FROM T_NOTE_INFO WHERE C_NOTE_KEY = " + editNoteKey + ";", null);
        if (cursor != null && cursor.moveToFirst()) {
            // -- ノート名 --
            paramMap.put("C_NOTE_TITLE", cursor.getString(cursor.getColumnIndex(
                    "C_NOTE_TITLE")));
            // -- ノートデザイン --
            paramMap.put("C_NOTE_DESIGN", cursor.getString(cursor.getColumnIndex(
                    "C_NOTE_DESIGN")));
            // -- テーマカラー --
            paramMap.put("C_THEME_COLOR_NO", cursor.getInt(cursor.getColumnIndex(
                    "C_THEME_COLOR_NO")));
            // -- リスト表示フィールド1 --
            paramMap.put("C_LIST_SHOW_FIELD1", NoteUtils.getListFieldMap(
                    cursor.getString(cursor.getColumnIndex("C_LIST_SHOW_FIELD1"))));
            // -- リスト表示フィールド2 --
            paramMap.put("C_LIST_SHOW_FIELD2", NoteUtils.getListFieldMap(
                    cursor.getString(cursor.getColumnIndex("C_LIST_SHOW_FIELD2"))));
            // -- リストソートフィールド --
            paramMap.put("C_LIST_SORT_FIELD", cursor.getString(cursor.getColumnIndex(
                    "C_LIST_SORT_FIELD")));
            // -- 連動サムネイル表示 --
            paramMap.put("C_LIST_THUMBNAIL", NoteUtils.getListThumbnailMap(
                    cursor.getString(cursor.getColumnIndex("C_LIST_THUMBNAIL"))));
            // -- 日付情報（作成・更新・アラーム）表示 --
            paramMap.put("C_DATE_INFO", cursor.getString(cursor.getColumnIndex("C_DATE_INFO")));
            // -- サマリーフィールド --
            paramMap.put("C_SUMMARY_FIELD", cursor.getString(cursor.getColumnIndex(
                    "C_SUMMARY_FIELD")));
            // -- グルーピングフィールド --
            paramMap.put("C_GROUPING_FIELD", cursor.getString(cursor.getColumnIndex(
                    "C_GROUPING_FIELD")));
            // -- カレンダー表示フィールド --
            paramMap.put("C_CALENDAR_FIELD", cursor.getString(cursor.getColumnIndex(
                    "C_CALENDAR_FIELD")));
            // -- カレンダー表示スウィッチ --
            paramMap.put("C_CALENDAR_SW_FLG", cursor.getString(cursor.getColumnIndex(
                    "C_CALENDAR_SW_FLG")));
            // -- カレンダー時刻フィールド --
            paramMap.put("C_CALENDAR_TIME_FIELD", cursor.getString(cursor.getColumnIndex(
                    "C_CALENDAR_TIME_FIELD")));
            // -- カレンダー種類 --
            paramMap.put("C_CALENDAR_TYPE", cursor.getString(cursor.getColumnIndex(
                    "C_CALENDAR_TYPE")));
            // -- 通知フィールド --
            paramMap.put("C_NOTIFICATION_FIELD", cursor.getString(cursor.getColumnIndex(
                    "C_NOTIFICATION_FIELD")));
            // -- 通知時刻フィールド --
            paramMap.put("C_NOTIFICATION_TIME_FIELD", cursor.getString(cursor.getColumnIndex(
                    "C_NOTIFICATION_TIME_FIELD")));
            // -- 通知タイミング --
            paramMap.put("C_NOTIFICATION_TIMING", NoteUtils.getNotificationTimingMap(
                    cursor.getString(cursor.getColumnIndex("C_NOTIFICATION_TIMING"))));
            // -- 通知スウィッチ --
            paramMap.put("C_NOTIFICATION_SW_FLG", cursor.getString(cursor.getColumnIndex(
                    "C_NOTIFICATION_SW_FLG")));
        }
        // Only the cursor is closed; the database stays open for the caller.
        cursor.close();

        return paramMap;
    }

    //----------------------------------------
    // isNoteEnabled メソッド
    //   ノート有効性チェック処理
    //----------------------------------------
    public static boolean isNoteEnabled(Context context, int noteKey) {
        // Returns true only when exactly one row has this key and its delete flag is NULL or 0. A
        // missing or soft-deleted note returns false, and so does any database error, which the
        // empty catch swallows.
        boolean result = false;
        DbHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // Opens its own helper and database. The finally block closes the cursor, the database
            // and the helper whether or not the query succeeded.
            dbHelper = new DbHelper(context);
            db = dbHelper.getReadableDatabase();
            // ノートを取得
            cursor = db.rawQuery("SELECT COUNT(*) AS CNT FROM T_NOTE_INFO"
                    + " WHERE C_NOTE_KEY = " + noteKey
                    + " AND (C_DELETE_FLG IS NULL OR C_DELETE_FLG = 0);" , null);
            if (cursor != null && cursor.moveToFirst()) {
                int recCount = cursor.getInt(cursor.getColumnIndex("CNT"));
                if (recCount == 1) result = true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
            if (dbHelper != null) dbHelper.close();
        }
        return result;
    }

    //----------------------------------------
    // getCommonOptionValue メソッド
    //   共通オプションを文字列で取得
    //----------------------------------------
    public static String getCommonOptionValue(HashMap<String, Object> optionParamMap) {
        // Packs the three display flags as 1 or 0, joined by tabs. Example: right side on, copy
        // off and label hidden give 1\t0\t1. All three keys are needed for the unboxing casts.
        boolean rightSideFlg = (boolean)optionParamMap.get("KEY_RIGHT_SIDE_FLG");
        boolean useCopyFlg = (boolean)optionParamMap.get("KEY_USE_COPY_FLG");
        boolean hideLabelFlg = (boolean)optionParamMap.get("KEY_HIDE_LABEL_FLG");
        return ((rightSideFlg ? "1" : "0") + "\t" + (useCopyFlg ? "1" : "0") + "\t" +
                (hideLabelFlg ? "1" : "0"));
    }

    //----------------------------------------
    // getCommonOptionMap メソッド
    //   共通オプションを取得
    //----------------------------------------
    public static HashMap<String, Object> getCommonOptionMap(String commonOption) {
        // 変数初期化
        boolean rightSideFlg = false;
        boolean useCopyFlg = false;
        boolean hideLabelFlg = false;
        // パラメータ文字列から取得
        if (commonOption != null && commonOption.indexOf("\t") > 0) {
            String[] commonParams = commonOption.split("\t", 0);
            // Only the exact string 1 counts as true; any other text reads as false.
            rightSideFlg = commonParams[0].equals("1");
            useCopyFlg = (commonParams.length >= 2 ? commonParams[1].equals("1") : false);
            hideLabelFlg = (commonParams.length >= 3 ? commonParams[2].equals("1") : false);
        }
        // パラメータマップに格納
        HashMap<String, Object> optionParamMap = new HashMap<String, Object>();
        optionParamMap.put("KEY_RIGHT_SIDE_FLG", rightSideFlg);
        optionParamMap.put("KEY_USE_COPY_FLG", useCopyFlg);
        optionParamMap.put("KEY_HIDE_LABEL_FLG", hideLabelFlg);
        return optionParamMap;
    }

    //----------------------------------------
    // getFontSize メソッド
    //   フォントサイズをピクセルで取得
    //----------------------------------------
    public static float getFontSize(Context context, int fontSizeIdx) {
        // Reads five sizes from dimension resources on each call, smallest to largest, so
        // fontSizeIdx must be 0 to 4. Any other index throws ArrayIndexOutOfBoundsException.
        // getDimension returns pixels already scaled for the display, so index 2, the parser
        // default, yields the medium size in pixels.
        float[] FONT_SIZE = {
                context.getResources().getDimension(R.dimen.font_size_SS),
                context.getResources().getDimension(R.dimen.font_size_S),
                context.getResources().getDimension(R.dimen.font_size_M),
                context.getResources().getDimension(R.dimen.font_size_L),
                context.getResources().getDimension(R.dimen.font_size_LL)
        };
        return FONT_SIZE[fontSizeIdx];
    }

    //----------------------------------------
    // getFieldInfoList メソッド
    //   フィールド情報特殊リスト作成
    //----------------------------------------
    public static ArrayList<String[]> getFieldInfoList(Context context, SQLiteDatabase db,
                                                       int noteKey, boolean createSystemFlg) {
        // フィールド情報特殊リスト
        ArrayList<String[]> fieldInfoList = new ArrayList<String[]>();

        // フィールド情報の取得
        Cursor cursor = db.rawQuery("SELECT * "
                + " FROM T_NOTE_FIELD"
                + " WHERE C_NOTE_KEY = " + noteKey
                + " AND C_DELETE_FLG = 0 "
                + " ORDER BY C_FIELD_SEQ;", null);
        // Each live field of the note (delete flag exactly 0, ordered by C_FIELD_SEQ) becomes a
        // nine-element array. Index 0 holds the data-table column name, 1 the type code, 2 the
        // display name, 3 the number unit, 4 the default value, 5 the choice items, 6 the type
        // option, 7 the common option and 8 the text font. Callers read these positions directly,
        // so reordering them breaks getFieldText, shareData and callDataShareApp.
        int recCount = cursor.getCount();
        if (cursor != null && cursor.moveToFirst()) {
            // The loop runs once per row, starting on the first row and advancing once per pass,
            // so the list keeps the sequence order of the query.
            for (int i = 0; i < cursor.getCount(); i++) {
                String[] fieldInfo = new String[9];
                // The column name comes from the numeric field key: key 7 gives C_FIELD_7.
                // shareData uses that name as a column of T_NOTE_DATA_<noteKey>.
                String fieldKey = "C_FIELD_" + cursor.getInt(cursor.getColumnIndex(
                        "C_FIELD_KEY"));
                fieldInfo[0] = fieldKey;                    // 項目名
                fieldInfo[1] = cursor.getString(cursor.getColumnIndex("C_FIELD_TYPE"));
                fieldInfo[2] = cursor.getString(cursor.getColumnIndex("C_FIELD_NAME"));
                fieldInfo[3] = cursor.getString(cursor.getColumnIndex("C_NUMBER_UNIT"));
                fieldInfo[4] = cursor.getString(cursor.getColumnIndex("C_DEFAULT_VALUE"));
                fieldInfo[5] = cursor.getString(cursor.getColumnIndex("C_CHOICE_ITEM"));
                fieldInfo[6] = cursor.getString(cursor.getColumnIndex("C_TYPE_OPTION"));
                fieldInfo[7] = cursor.getString(cursor.getColumnIndex("C_COMMON_OPTION"));
                fieldInfo[8] = cursor.getString(cursor.getColumnIndex("C_TEXT_FONT"));

                fieldInfoList.add(fieldInfo);
                cursor.moveToNext();
            }
        }
        cursor.close();

        // システム項目の追加
        if (createSystemFlg) {
            String[] fieldInfo = new String[3];
            fieldInfo[0] = "C_CREATE_DT";
            fieldInfo[1] = "DATE_TIME";
            fieldInfo[2] = context.getString(R.string.label_create_dt);
            fieldInfoList.add(fieldInfo);
            fieldInfo = new String[3];
            fieldInfo[0] = "C_UPDATE_DT";
            fieldInfo[1] = "DATE_TIME";
            fieldInfo[2] = context.getString(R.string.label_update_dt);
            fieldInfoList.add(fieldInfo);
            fieldInfo = new String[3];
            fieldInfo[0] = "C_ALARM_DT";
            fieldInfo[1] = "DATE_TIME";
            fieldInfo[2] = context.getString(R.string.label_alarm_dt);
            fieldInfoList.add(fieldInfo);
        }

        return fieldInfoList;
    }

    //----------------------------------------
    // getFieldInfoValue メソッド
    //   フィールド情報リストから値を取得
    //----------------------------------------
    public static String getFieldInfoValue(String field, ArrayList<String[]> fieldInfoList, int itemIdx) {
        // Returns "" when the field is not found. itemIdx is an index into the entry, so it must
        // be below 3 for system entries.
        String result = "";
        String[] fieldInfo = null;
        // This is a linear search on the column name, and the first match wins.
        for (int index = 0; index < fieldInfoList.size(); index++) {
            fieldInfo = fieldInfoList.get(index);
            if (field.equals(fieldInfo[0])) {
                result = fieldInfo[itemIdx];
                break;
            }
        }
        return result;
    }

    //----------------------------------------
    // getDefaultNoteTitle メソッド
    //   デフォルトのノート名を取得
    //----------------------------------------
    public static String getDefaultNoteTitle(Context context, SQLiteDatabase db) {
        // Searches for a title that no row in T_NOTE_INFO already uses. Soft-deleted notes count
        // too, because the query has no delete-flag condition. The base name is tried first. On a
        // clash the suffix starts at (2) and rises by one on each further clash, always appended
        // to the base name rather than to the previous attempt.
        String noteTitleDefault = context.getString(R.string.my_note);  // デフォルトの名前
        int index = 1;
        while (true) {
            // ノート名称件数を取得
            Cursor cursor = db.rawQuery("SELECT COUNT(*) AS CNT "
                    + " FROM T_NOTE_INFO"
                    + " WHERE C_NOTE_TITLE = ?;", new String[]{noteTitleDefault});
            if (cursor != null && cursor.moveToFirst()) {
                int noteTitleCount = cursor.getInt(cursor.getColumnIndex("CNT"));
                cursor.close();
                if (noteTitleCount == 0) {
                    break;
                } else {
                    // 同名がある場合は名称に連番を付加
                    index++;
                    // Example: when the base name and the name with (2) both exist, the loop ends
                    // on the name with (3).
                    noteTitleDefault = context.getString(R.string.my_note) + " (" + index + ")";
                }
            } else {
                // If the count query returns no row, the current candidate is returned as it
                // stands and no retry is made.
                break;
            }
        }
        return noteTitleDefault;
    }

    //----------------------------------------
    // getFieldText メソッド
    //   フィールド値表記文字列の取得
    //----------------------------------------
    public static String getFieldText(Context context, String field, String fieldValue,
                                      ArrayList<String[]> fieldInfoList, SharedPreferences appPref) {
        // Formats a stored value for display, using the type listed for this column in
        // fieldInfoList. A null value becomes empty, and an empty value is returned at once. A
        // column missing from the list, or a type with no branch below (TEXT, PHONE, MAIL, URL,
        // LOCATION, CHECK, PHOTO), comes back unchanged. System entries carry DATE_TIME, so their
        // timestamps are formatted.
        String fieldText = (fieldValue == null ? "" : fieldValue);
        if (!fieldText.equals("")) {
            int index;
            for (index = 0; index < fieldInfoList.size(); index++) {
                String[] fieldInfo = fieldInfoList.get(index);
                if (field.equals(fieldInfo[0])) {
                    String fieldType = fieldInfo[1];
                    // NUMBER uses the field's unit (index 3) and type option (index 6). Only the
                    // nine-element user entries have these positions, and system entries never
                    // reach this branch because they are DATE_TIME.
                    if (fieldType.equals("NUMBER")) {
                        // 数値文字列の取得
                        fieldText = Utils.getNumberText(fieldValue, fieldInfo[3], fieldInfo[6]);
                    } else if (fieldType.equals("CHOICE")) {
                        // 選択肢文字列の取得
                        fieldText = fieldValue.replaceAll("\t", context.getString(
                                R.string.label_comma));
                    } else if (fieldType.equals("DATE")) {
                        // 日付文字列の取得
                        fieldText = Utils.getDateText(context, fieldValue, appPref);
                    } else if (fieldType.equals("TIME")) {
                        // 時刻文字列の取得
                        fieldText = Utils.getTimeText(context, fieldValue, appPref);
                    } else if (fieldType.equals("DATE_TIME")) {
                        // 日時文字列の取得
                        fieldText = Utils.getDateTimeText(context, fieldValue, appPref);
                    }
                    // Formatting stops at the first matching entry, so later entries with the same
                    // column name are ignored.
                    break;
                }
            }
        }
        return fieldText;
    }

    //----------------------------------------
    // getFieldText メソッド
    //   フィールド値表記文字列の取得
    //----------------------------------------
    public static String getFieldText(Context context, String fieldType, String fieldValue,
                                      SharedPreferences appPref) {
        // Formats by type code alone, for callers that have no field list. NUMBER gets an empty
        // unit and a null type option. The value goes to the formatter even when it is empty or
        // null. The null-to-empty conversion only shows for types that no branch formats.
        String fieldText = (fieldValue == null ? "" : fieldValue);
        // フィールド種類
        if (fieldType.equals("NUMBER")) {
            // 数値文字列の取得
            fieldText = Utils.getNumberText(fieldValue, "", null);
        } else if (fieldType.equals("CHOICE")) {
            // 選択肢文字列の取得
            fieldText = fieldValue.replaceAll("\t", context.getString(R.string.label_comma));
        } else if (fieldType.equals("DATE")) {
            // 日付文字列の取得
            fieldText = Utils.getDateText(context, fieldValue, appPref);
        } else if (fieldType.equals("TIME")) {
            // 時刻文字列の取得
            fieldText = Utils.getTimeText(context, fieldValue, appPref);
        } else if (fieldType.equals("DATE_TIME")) {
            // 日時文字列の取得
            fieldText = Utils.getDateTimeText(context, fieldValue, appPref);
        }
        return fieldText;
    }

    //----------------------------------------
    // getInputType メソッド
    //   入力タイプの取得
    //----------------------------------------
    public static int getInputType(String fieldType) {
        // The result starts as multi-line text. That is also what TEXT gets, and what any code
        // without its own branch gets: DATE, TIME, DATE_TIME, CHOICE, CHECK, PHOTO or an unknown
        // code.
        int inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        if (fieldType.equals("TEXT")) {
            inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        } else if (fieldType.equals("NUMBER")) {
            // The decimal and signed flags let the keyboard offer a separator and a minus sign.
            // setControlNumberEditText adds its own key filter when the locale separator is not a
            // period.
            inputType = InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (fieldType.equals("MAIL")) {
            // The email, address and URL variants keep the multi-line flag; only NUMBER and PHONE
            // change the input class.
            inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if (fieldType.equals("PHONE")) {
            inputType = InputType.TYPE_CLASS_PHONE;
        } else if (fieldType.equals("LOCATION")) {
            inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
        } else if (fieldType.equals("URL")) {
            inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_VARIATION_URI;
        }
        return inputType;
    }

    //----------------------------------------
    // getFieldIdx メソッド
    //   フィールド番号の取得
    //----------------------------------------
    public static int getFieldIdx(String field, String[][] fieldList) {
        // Returns the index of the first row whose element 0 equals field, or -1 when no row does.
        // Every row needs at least one element, and a null field throws NullPointerException.
        int result = -1;
        for (int index = 0; index < fieldList.length; index++) {
            if (field.equals(fieldList[index][0])) {
                result = index;
                break;
            }
        }
        return result;
    }

    //------------------------------------------------------------
    // cancelAllNotificationAlarm メソッド
    //   指定ノートの全通知アラームを削除
    //------------------------------------------------------------
    public static void cancelAllNotificationAlarm(Context context, SQLiteDatabase db, int noteKey) {
        // パラメータの取得
        int requestCode = 0;
        // Cancels every alarm stored for the note, then removes all of its T_NOTIFICATION_SET rows
        // in one delete. A note with no rows causes no cancel and no delete.
        Cursor cursor = db.rawQuery("SELECT * " +
                " FROM T_NOTIFICATION_SET" +
                " WHERE C_NOTE_KEY = " + noteKey + ";", null);
        if (cursor != null && cursor.moveToFirst()) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // This intent carries no extras. PendingIntent matching compares action, data, type,
            // class and categories but ignores extras. A broadcast PendingIntent with the same
            // request code and receiver class therefore matches the one setNotificationAlarm
            // registered, and AlarmManager cancels that registration.
            Intent intent = new Intent(context, AlarmReceiver.class);
            do {
                // The request code is the only thing that tells apart this note's alarms, which
                // all target the same receiver class.
                requestCode = cursor.getInt(cursor.getColumnIndex("C_REQUEST_CODE"));
                // ペンディングインテントを取得
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // アラームの解除
                alarmManager.cancel(pendingIntent);
            } while (cursor.moveToNext());
            // DB削除
            db.delete("T_NOTIFICATION_SET",
                    "C_NOTE_KEY = ?",
                    new String[]{Integer.toString(noteKey)});
        }
        cursor.close();

        return;
    }

    //------------------------------------------------------------
    // setNotificationAlarm メソッド
    //   通知アラーム設定
    //------------------------------------------------------------
    public static String setNotificationAlarm(Context context, SQLiteDatabase db, int noteKey,
                                              int dataKey, String eventDt, HashMap<String, Object>
                                                      timingParamMap, SharedPreferences appPref) {

        // Returns the formatted alarm time when an alarm is scheduled. Returns null when eventDt
        // has no date part or the computed alarm time is not after the current time.
        String alarmDt = null;

        // パラメータの取得
        int timingValue = (int)timingParamMap.get("KEY_TIMING_VALUE");
        int timingUnitIdx = (int)timingParamMap.get("KEY_TIMING_UNIT_IDX");
        String timingTime = (String)timingParamMap.get("KEY_TIMING_TIME");
        String fieldValueDate = "";
        String fieldValueTime = "";
        // eventDt is either a date alone or a date and a time separated by a space. Only the first
        // two space-separated parts are read.
        if (eventDt != null && !eventDt.equals("")) {
            if (eventDt.indexOf(" ") >= 0) {
                String[] fieldValueDateTime = eventDt.split(" ", -1);
                fieldValueDate = fieldValueDateTime[0];
                fieldValueTime = fieldValueDateTime[1];
            } else {
                fieldValueDate = eventDt;
            }
        }
        if (fieldValueDate != null ? !fieldValueDate.equals("") : false) {
            // パラメータの取得
            int requestCode = 0;    // 要求コード
            Calendar currentCal = Calendar.getInstance();
            String nowDateTime = Defines.dtFmt.format(currentCal.getTime());
            // The date is read at fixed character positions: year 0-3, month 5-6, day 8-9, so it
            // must be zero-padded in that layout. Calendar months are zero-based, hence the minus
            // one. A date-only event is treated as midnight.
            int eventYear = Integer.parseInt(fieldValueDate.substring(0, 4));
            int eventMonth = Integer.parseInt(fieldValueDate.substring(5, 7)) - 1;
            int eventDay = Integer.parseInt(fieldValueDate.substring(8, 10));
            int eventHour = 0;
            int eventMinute = 0;
            if (fieldValueTime != null ? !fieldValueTime.equals("") : false) {
                // The time is also read at fixed positions: hour at characters 0-1, minute at 3-4.
                eventHour = Integer.parseInt(fieldValueTime.substring(0, 2));
                eventMinute = Integer.parseInt(fieldValueTime.substring(3, 5));
            }

            // alarmCal is the same object as currentCal, not a copy. The comparison below is
            // correct only because nowDateTime was formatted from it before this mutation, so that
            // format call must stay above this line.
            Calendar alarmCal = currentCal;
            alarmCal.set(eventYear, eventMonth, eventDay, eventHour, eventMinute, 0);
            // Unit 0 subtracts minutes, 1 subtracts hours and 2 subtracts days; any other index
            // leaves the alarm at the event time. Example: an event at 10:00 with timing 30 and
            // unit 0 gives 09:30. Timing 1, unit 2 and time 08:30 give 08:30 on the day before.
            switch (timingUnitIdx) {
                case 0: // 分前
                    alarmCal.add(Calendar.MINUTE, -timingValue);
                    break;
                case 1: // 時前
                    alarmCal.add(Calendar.HOUR_OF_DAY, -timingValue);
                    break;
                case 2: // 日前
                    alarmCal.add(Calendar.DATE, -timingValue);
                    // 時刻設定
                    if (!timingTime.equals("")) {
                        alarmCal.set(Calendar.HOUR_OF_DAY,
                                Integer.parseInt(timingTime.substring(0, 2)));
                        alarmCal.set(Calendar.MINUTE,
                                Integer.parseInt(timingTime.substring(3, 5)));
                    }
                    break;
            }
            // 通知時点を取得
            alarmDt = Defines.dtFmt.format(alarmCal.getTime());
            // 未来日の場合のみアラーム設定
            if (alarmDt.compareTo(nowDateTime) > 0) {
                // 要求コード取得
                requestCode = appPref.getInt("KEY_LAST_REQUEST_CODE", 0) + 1;
                // アプリ設定値に格納
                SharedPreferences.Editor editor = appPref.edit();
                editor.putInt("KEY_LAST_REQUEST_CODE", requestCode);
                editor.commit();
                // 通知アラームテーブルの更新
                ContentValues values = new ContentValues();
                // The row keeps all that is needed to rebuild the alarm later. resettingAlarm
                // re-registers from C_ALARM_DT and the extra columns, and the cancel methods find
                // it by C_REQUEST_CODE.
                values.put("C_REQUEST_CODE", requestCode);
                values.put("C_NOTE_KEY", noteKey);
                values.put("C_DATA_KEY", dataKey);
                values.put("C_ALARM_DT", alarmDt);
                values.put("C_EVENT_DT", eventDt);
                values.put("C_NOTIFICATION_TIMING", NoteUtils.getNotificationTimingValue(
                        timingParamMap));
                db.insert("T_NOTIFICATION_SET", null, values);
                // アラーム登録
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, AlarmReceiver.class);
                // AlarmReceiver receives these four extras when the alarm fires;
                // copyNotificationAlarm and resettingAlarm attach the same keys.
                intent.putExtra("C_REQUEST_CODE", requestCode);
                intent.putExtra("C_NOTE_KEY", noteKey);
                intent.putExtra("C_DATA_KEY", dataKey);
                intent.putExtra("C_EVENT_DT", eventDt);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // API 23 and later use setAndAllowWhileIdle so the alarm can fire during Doze. API
                // 19 to 22 use setExact because set is inexact there. Older versions use set,
                // which was exact on them.
                if (Build.VERSION.SDK_INT >= 23) {
                    // Android 6.0 以上
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            alarmCal.getTimeInMillis(), pendingIntent);
                } else if (Build.VERSION.SDK_INT >= 19) {
                    // Android 4.4 以上
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), pendingIntent);
                } else {
                    // Android 4.4 未満
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), pendingIntent);
                }
                // ブートレシーバー有効化
                ComponentName receiver = new ComponentName(context, BootReceiver.class);
                PackageManager pm = context.getPackageManager();
                // Turns on the BootReceiver component. DONT_KILL_APP keeps the running process
                // alive during the change. Nothing in this class turns the component off again.
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } else {
                // 通知無し
                alarmDt = null;
            }
        }
        return alarmDt;
    }

    //------------------------------------------------------------
    // copyNotificationAlarm メソッド
    //   通知アラームコピー
    //------------------------------------------------------------
    public static boolean copyNotificationAlarm(Context context, SQLiteDatabase db, int fromNoteKey,
                                                int fromDataKey, int toNoteKey, int toDataKey,
                                                SharedPreferences appPref) {
        // Copies the first alarm row for the source note and data to the target keys under a new
        // request code, and schedules it for the same stored time. Returns false when there is no
        // source row, when the stored time is not in the future, or when parsing, inserting or
        // scheduling throws.
        boolean result = true;
        // パラメータの取得
        int requestCode = 0;
        Cursor cursor = db.rawQuery("SELECT * " +
                " FROM T_NOTIFICATION_SET" +
                " WHERE C_NOTE_KEY = " + fromNoteKey +
                " AND C_DATA_KEY = " + fromDataKey + ";", null);
        if (cursor != null && cursor.moveToFirst()) {
            String nowDateTime = Defines.dtFmt.format(new Date());
            String alarmDt = cursor.getString(cursor.getColumnIndex("C_ALARM_DT"));
            // Uses the same string comparison as setNotificationAlarm, relying on Defines.dtFmt
            // text sorting in time order.
            if (alarmDt.compareTo(nowDateTime) > 0) {
                try {
                    Calendar alarmCal = Calendar.getInstance();
                    // The alarm time is parsed back from the stored text, not recomputed from the
                    // event and timing, so the copy fires at exactly the source row's time.
                    alarmCal.setTime(Defines.dtFmt.parse(alarmDt));
                    // 要求コード取得
                    requestCode = appPref.getInt("KEY_LAST_REQUEST_CODE", 0) + 1;
                    // アプリ設定値に格納
                    SharedPreferences.Editor editor = appPref.edit();
                    editor.putInt("KEY_LAST_REQUEST_CODE", requestCode);
                    editor.commit();
                    // 通知アラームテーブルの更新
                    ContentValues values = new ContentValues();
                    values.put("C_REQUEST_CODE", requestCode);
                    values.put("C_NOTE_KEY", toNoteKey);
                    values.put("C_DATA_KEY", toDataKey);
                    values.put("C_ALARM_DT", alarmDt);
                    // The event time and the packed timing are copied as stored text, so the new
                    // row can later be rebuilt by resettingAlarm like any other.
                    values.put("C_EVENT_DT", cursor.getString(cursor.getColumnIndex(
                            "C_EVENT_DT")));
                    values.put("C_NOTIFICATION_TIMING", cursor.getString(
                            cursor.getColumnIndex("C_NOTIFICATION_TIMING")));
                    db.insert("T_NOTIFICATION_SET", null, values);
                    // アラーム登録
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(context, AlarmReceiver.class);
                    intent.putExtra("C_REQUEST_CODE", requestCode);
                    intent.putExtra("C_NOTE_KEY", toNoteKey);
                    intent.putExtra("C_DATA_KEY", toDataKey);
                    intent.putExtra("C_EVENT_DT", cursor.getString(cursor.getColumnIndex(
                            "C_EVENT_DT")));
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Android 6.0 以上
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                alarmCal.getTimeInMillis(), pendingIntent);
                    } else if (Build.VERSION.SDK_INT >= 19) {
                        // Android 4.4 以上
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), pendingIntent);
                    } else {
                        // Android 4.4 未満
                        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), pendingIntent);
                    }
                } catch (Exception e) {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        cursor.close();
        return result;
    }
    
    //------------------------------------------------------------
    // cancelNotificationAlarm メソッド
    //   通知アラーム取消し
    //------------------------------------------------------------
    public static boolean cancelNotificationAlarm(Context context, SQLiteDatabase db, int noteKey,
                                                  int dataKey) {
        // Cancels the alarm for one data row and deletes that row by its request code. Returns
        // false when no row matches. Only the first row found is handled on each call.
        boolean result = true;
        // パラメータの取得
        int requestCode = 0;
        Cursor cursor = db.rawQuery("SELECT C_REQUEST_CODE" +
                " FROM T_NOTIFICATION_SET" +
                " WHERE C_NOTE_KEY = " + noteKey +
                " AND C_DATA_KEY = " + dataKey + ";", null);
        if (cursor != null && cursor.moveToFirst()) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            // The cancel PendingIntent is rebuilt from the stored request code and the receiver
            // class alone, which matches the registered one as in cancelAllNotificationAlarm.
            requestCode = cursor.getInt(cursor.getColumnIndex("C_REQUEST_CODE"));
            // ペンディングインテントを取得
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // アラームの解除
            alarmManager.cancel(pendingIntent);
            // DB削除
            db.delete("T_NOTIFICATION_SET",
                    "C_REQUEST_CODE = ?",
                    new String[]{Integer.toString(requestCode)});
        } else {
            result = false;
        }
        cursor.close();
        return result;
    }
    
    //------------------------------------------------------------
    // completedNotificationAlarm メソッド
    //   通知アラーム処理完了
    //------------------------------------------------------------
    public static void completedNotificationAlarm(Context context, SQLiteDatabase db,
                                                int requestCode) {
        // DB削除
        db.delete("T_NOTIFICATION_SET",
                "C_REQUEST_CODE = ?",
                new String[]{Integer.toString(requestCode)});
        
        return;
    }
    
    //------------------------------------------------------------
    // resettingAlarm メソッド
    //   登録済みアラームの登録
    //------------------------------------------------------------
    public static void resettingAlarm(Context context) {
        // データベース処理
        DbHelper dbHelper = null;
        // Re-registers with AlarmManager each stored alarm whose time is still in the future, in
        // time order, rebuilding each PendingIntent with the request code and extras
        // setNotificationAlarm used. It then deletes the rows whose time has passed. Any exception
        // is swallowed. If a stored time fails to parse, the loop stops, later rows are not
        // registered, and the delete is skipped as well.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            dbHelper = new DbHelper(context);
            db = dbHelper.getReadableDatabase();

            // アラーム情報の取得
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // One nowDateTime value serves both the select and the delete. Each row is therefore
            // either re-registered (time after now) or deleted (time at or before now), never both
            // and never neither.
            String nowDateTime = Defines.dtFmt.format(new Date());
            // nowDateTime is quoted into the SQL and compared as text, so this relies on the same
            // sortable Defines.dtFmt format as the in-code comparisons.
            cursor = db.rawQuery("SELECT * FROM T_NOTIFICATION_SET" +
                    " WHERE C_ALARM_DT > '" + nowDateTime + "' " +
                    " ORDER BY C_ALARM_DT", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Intent intent = new Intent(context, AlarmReceiver.class);
                    // Reusing the stored request code makes each new PendingIntent match any
                    // earlier registration of the same alarm, and FLAG_UPDATE_CURRENT refreshes
                    // its extras.
                    int requestCode = cursor.getInt(cursor.getColumnIndex("C_REQUEST_CODE"));
                    intent.putExtra("C_REQUEST_CODE", requestCode);
                    intent.putExtra("C_NOTE_KEY", cursor.getInt(
                            cursor.getColumnIndex("C_NOTE_KEY")));
                    intent.putExtra("C_DATA_KEY", cursor.getInt(
                            cursor.getColumnIndex("C_DATA_KEY")));
                    intent.putExtra("C_EVENT_DT", cursor.getString(
                            cursor.getColumnIndex("C_EVENT_DT")));
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Date dt = Defines.dtFmt.parse(cursor.getString(
                            cursor.getColumnIndex("C_ALARM_DT")));
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Android 6.0 以上
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP , dt.getTime() , pendingIntent);
                    } else if (Build.VERSION.SDK_INT >= 19) {
                        // Android 4.4 以上
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, dt.getTime(), pendingIntent);
                    } else {
                        // Android 4.4 未満
                        alarmManager.set(AlarmManager.RTC_WAKEUP, dt.getTime(), pendingIntent);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
            // DB削除
            db.delete("T_NOTIFICATION_SET",
                    "C_ALARM_DT <= ?",
                    new String[]{nowDateTime});
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
            if (dbHelper != null) dbHelper.close();
        }

    }

    //----------------------------------------
    // getNextNoteKey メソッド
    //   新しいノートキーの取得
    //----------------------------------------
    public static int getNextNoteKey(SQLiteDatabase db) {
        // ノートキーの最大番号の取得
        int maxNoteKey = 0;
        // The next key is one more than the largest key stored, soft-deleted notes included, so
        // keys are not reused while deleted rows remain. The default of 1 applies when the query
        // returns no row.
        int newNoteKey = 1;
        Cursor cursor = db.rawQuery("SELECT MAX(C_NOTE_KEY) AS MAX_KEY " +
                " FROM T_NOTE_INFO;", null);
        if (cursor != null && cursor.moveToFirst()) {
            maxNoteKey = cursor.getInt(cursor.getColumnIndex("MAX_KEY"));
            newNoteKey = maxNoteKey + 1;
        }
        cursor.close();

        return newNoteKey;
    }

    //----------------------------------------
    // getNextNoteSeq メソッド
    //   新しいノート順の取得
    //----------------------------------------
    public static int getNextNoteSeq(SQLiteDatabase db, boolean list) {
        // ノート順の最大番号の取得
        int maxNoteSeq = 0;
        // Active notes (flag 0 or NULL) and soft-deleted notes (flag 1) keep separate order
        // sequences, and list chooses which one to extend. Example: if active notes use sequences
        // 1 to 4, list true gives 5.
        int newNoteSeq = 1;
        String sql = "SELECT MAX(C_NOTE_SEQ) AS MAX_SEQ "
                + " FROM T_NOTE_INFO";
        if (list) {
            sql += " WHERE (C_DELETE_FLG = 0 OR C_DELETE_FLG IS NULL);";
        } else {
            sql += " WHERE C_DELETE_FLG = 1;";
        }
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            maxNoteSeq = cursor.getInt(cursor.getColumnIndex("MAX_SEQ"));
            newNoteSeq = maxNoteSeq + 1;
        }
        cursor.close();

        return newNoteSeq;
    }

    //----------------------------------------
    // getRandomNoteDesign メソッド
    //   ランダムなノートデザインの取得
    //----------------------------------------
    public static String getRandomNoteDesign(Context context) {
        // Picks a random entry from the select_note_design array. nextInt needs a non-empty array
        // and throws IllegalArgumentException for an empty one.
        String[] designList = context.getResources().getStringArray(R.array.select_note_design);
        Random random = new Random();
        return designList[random.nextInt(designList.length) % designList.length];
    }

    //----------------------------------------
    // getNextDataKey メソッド
    //   新しいデータキーの取得
    //----------------------------------------
    public static int getNextDataKey(SQLiteDatabase db, int noteKey) {
        // データキーの最大番号の取得
        int maxDataKey = 0;
        // Each note has its own data table, named T_NOTE_DATA_ plus the note key, so data keys are
        // numbered per note. The table must exist, or rawQuery throws.
        int newDataKey = 1;
        String sql = "SELECT MAX(C_DATA_KEY) AS MAX_KEY "
                + " FROM T_NOTE_DATA_" + noteKey;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            maxDataKey = cursor.getInt(cursor.getColumnIndex("MAX_KEY"));
            newDataKey = maxDataKey + 1;
        }
        cursor.close();

        return newDataKey;
    }

    //----------------------------------------
    // getNoteTitleInfo メソッド
    //   ノート名情報の取得
    //----------------------------------------
    public static HashMap<String, Object> getNoteTitleInfo(Context context, int noteKey) {
        // Returns a map of title, design and KEY_PAGE_COUNT, the number of data rows not deleted.
        // A delete flag of 0, an empty string or NULL counts as not deleted. Errors are swallowed
        // and whatever was stored before the failure is returned, so any key may be missing. For
        // example, a note without a data table yields title and design but no page count.
        DbHelper dbHelper = null;
        SQLiteDatabase db = null;
        HashMap<String, Object> noteTitleMap = new HashMap<String, Object>();

        try {
            dbHelper = new DbHelper(context);
            db = dbHelper.getReadableDatabase();
            // ノート情報の取得
            Cursor cursor = db.rawQuery("SELECT C_NOTE_TITLE,C_NOTE_DESIGN"
                    + " FROM T_NOTE_INFO"
                    + " WHERE C_NOTE_KEY = " + noteKey + ";", null);
            if (cursor != null && cursor.moveToFirst()) {
                noteTitleMap.put("C_NOTE_TITLE", cursor.getString(cursor.getColumnIndex(
                        "C_NOTE_TITLE")));
                noteTitleMap.put("C_NOTE_DESIGN", cursor.getString(cursor.getColumnIndex(
                        "C_NOTE_DESIGN")));
            }
            cursor.close();
            // ページ数の取得
            cursor = db.rawQuery("SELECT COUNT(*) AS CNT "
                    + " FROM T_NOTE_DATA_" + noteKey
                    + " WHERE (C_DELETE_FLG = 0 OR "
                    + "C_DELETE_FLG = '' OR "
                    + "C_DELETE_FLG IS NULL);", null);
            if (cursor != null && cursor.moveToFirst()) {
                // The count is stored as an Integer, so callers must cast it back to int.
                noteTitleMap.put("KEY_PAGE_COUNT", cursor.getInt(cursor.getColumnIndex("CNT")));
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            if (db != null) db.close();
            if (dbHelper != null) dbHelper.close();
        }
        return noteTitleMap;
    }

    //----------------------------------------
    // showDataInfo メソッド
    //   データの情報を表示
    //----------------------------------------
    public static void showDataInfo(final Context context, final int noteKey, final int dataKey,
                                    final SharedPreferences appPref) {
        // データベース処理
        SQLiteDatabase db = null;
        // Shows a dialog with the creation and update times of one data row, formatted by
        // Utils.getDateTimeText. Nothing is shown when the row is missing, and errors go to
        // Utils.exceptionShowMessage. The context must be able to host an AlertDialog, such as an
        // activity.
        DbHelper dbHelper = null;
        try {
            dbHelper = new DbHelper(context);
            db = dbHelper.getWritableDatabase();

            Cursor cursor = db.rawQuery("SELECT C_CREATE_DT, C_UPDATE_DT"
                    + " FROM T_NOTE_DATA_" + noteKey
                    + " WHERE C_DATA_KEY=" + dataKey + ";", null);
            if (cursor != null && cursor.moveToFirst()) {
                // 画面に表示
                String message = "\n"
                        + context.getString(R.string.label_create) + " "
                        + Utils.getDateTimeText(context,
                        cursor.getString(cursor.getColumnIndex("C_CREATE_DT")),
                        appPref) + "\n"
                        + "\n"
                        + context.getString(R.string.label_update) + " "
                        + Utils.getDateTimeText(context,
                        cursor.getString(cursor.getColumnIndex("C_UPDATE_DT")),
                        appPref) + "\n";
                // The message is fully built before the dialog appears, so closing the database in
                // finally while the dialog is still on screen has no effect on it.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(R.string.info)
                        .setMessage(message)
                        .create().show();
            }
            cursor.close();
        } catch (Exception e) {
            Utils.exceptionShowMessage(e, context);
        } finally {
            if (db != null) db.close();
            if (dbHelper != null) dbHelper.close();
        }
    }

    //----------------------------------------
    // shareData メソッド
    //   データアプリ共有処理
    //----------------------------------------
    public static void shareData(final Context context, final int noteKey, final int dataKey,
                                 final SharedPreferences appPref) {
        // Shares one data row. It reads each user field's value, lets the user untick fields in a
        // multi-choice dialog, and on OK hands the values and ticks to callDataShareApp. The
        // system date columns are left out because createSystemFlg is false.
        SQLiteDatabase db = null;
        DbHelper dbHelper = null;
        try {
            dbHelper = new DbHelper(context);
            db = dbHelper.getWritableDatabase();
            // フィールド情報の取得
            final ArrayList<String[]> fieldInfoList = NoteUtils.getFieldInfoList(context,
                    db, noteKey, false);
            // fieldValue and checkItem are filled now and captured by the dialog listeners. The
            // database closes in finally before the user can tap OK, so the listeners depend only
            // on these arrays.
            final String[] fieldValue = new String[fieldInfoList.size()];
            // フィールド値の取得
            Cursor cursor = db.rawQuery("SELECT *"
                    + " FROM T_NOTE_DATA_" + noteKey
                    + " WHERE C_DATA_KEY=" + dataKey + ";", null);
            // If the row is missing, fieldValue stays all null, and callDataShareApp later skips
            // every field and returns without sharing.
            if (cursor != null && cursor.moveToFirst()) {
                for (int index = 0; index < fieldInfoList.size(); index++) {
                    String[] fieldInfo = fieldInfoList.get(index);
                    String value;
                    value = cursor.getString(cursor.getColumnIndex(fieldInfo[0]));
                    // 数値の場合は数値型
                    if (fieldInfo[1].equals("NUMBER")
                            && value != null && !value.equals("")) {
                        // NUMBER values are read again as double so the formatter gets a plain
                        // numeric string; a stored 5 becomes 5.0.
                        value = Double.toString(cursor.getDouble(cursor.getColumnIndex(
                                fieldInfo[0])));
                    }
                    // フィールド値の加算
                    fieldValue[index] = value;
                }
            }
            cursor.close();
            // 画面に表示
            String[] listItem = new String[fieldInfoList.size()];
            // Every field starts ticked. The multi-choice listener writes each change into
            // checkItem, the same array the OK listener passes on.
            final boolean[] checkItem = new boolean[fieldInfoList.size()];
            for (int i = 0; i < fieldInfoList.size(); i++) {
                listItem[i] = fieldInfoList.get(i)[2];
                checkItem[i] = true;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.title_share_item)
                    .setMultiChoiceItems(listItem, checkItem,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialog, int which,
                                                    boolean isChecked) {
                                    checkItem[which] = isChecked;
                                }
                            })
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 共有アプリを呼び出す
                                    NoteUtils.callDataShareApp(context,
                                            fieldInfoList, fieldValue, checkItem, appPref);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create().show();

        } catch (Exception e) {
            Utils.exceptionShowMessage(e, context);
        } finally {
            if (db != null) db.close();
            if (dbHelper != null) dbHelper.close();
        }
    }

    //----------------------------------------
    // callDataShareApp メソッド
    //   データアプリ共有のアプリ呼び出し
    //----------------------------------------
    public static void callDataShareApp(Context context, ArrayList<String[]> fieldInfoList,
                                        String[] fieldValue, boolean[] checkItem,
                                        SharedPreferences appPref) {
        // フィールドリストの作成
        ArrayList<String> stringList = new ArrayList<String>();
        // Builds one label: value line for each ticked, non-blank field and a list of file URIs
        // for photo fields, then offers both through a chooser. checkItem and fieldValue must be
        // at least as long as fieldInfoList. Fields whose type has no branch below add nothing.
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (int index = 0; index < fieldInfoList.size(); index++) {
            if (!checkItem[index]) continue;
            String[] fieldInfo = fieldInfoList.get(index);
            String fieldType = fieldInfo[1];
            String label = fieldInfo[2] + ": ";
            String value;
            if (fieldValue == null) continue;
            value = fieldValue[index];
            if (value == null) continue;
            // Values made only of whitespace are skipped just like empty ones.
            if (value.trim().equals("")) continue;
            if (fieldType.equals("TEXT") || (fieldType.equals("PHONE"))
                    || (fieldType.equals("MAIL"))
                    || (fieldType.equals("URL"))
                    || (fieldType.equals("LOCATION"))) {
                stringList.add(label + value);
            } else if (fieldType.equals("CHOICE")) {
                stringList.add(label + value.replaceAll("\t",
                        context.getString(R.string.label_comma)));
            } else if (fieldType.equals("NUMBER")) {
                // Numbers use the field's unit and type option, as getFieldText does for its own
                // display.
                stringList.add(label + Utils.getNumberText(value,
                        fieldInfo[3], fieldInfo[6]));
            } else if (fieldType.equals("DATE")) {
                stringList.add(label + Utils.getDateText(context, value, appPref));
            } else if (fieldType.equals("TIME")) {
                stringList.add(label + Utils.getTimeText(context, value, appPref));
            } else if (fieldType.equals("DATE_TIME")) {
                stringList.add(label + Utils.getDateTimeText(context, value, appPref));
            } else if (fieldType.equals("CHECK")) {
                // 項目名とチェック状態が交互に並ぶため、項目名のみを取り出す
                String[] choiceValue = value.split("\t", 0);
                String checkValue = "";
                // Example: a\t1\tb\t0 keeps the even-position items a and b on separate lines, and
                // drops the check states.
                for (int i = 0; i < choiceValue.length; i += 2) {
                    checkValue += (i > 0 ? "\n" : "") + choiceValue[i];
                }
                stringList.add(label + checkValue);
            } else if (fieldType.equals("PHOTO")) {
                // Photo values are tab-separated file names. Each becomes a stream URI through
                // Utils.pathToUri and adds no text line, so a share with only photos sends empty
                // text.
                String[] photoFiles = value.split("\t", 0);
                for (String fileName : photoFiles) {
                    uriList.add(Utils.pathToUri(context, fileName, appPref));
                }
            }
        }
        // Nothing is sent when no field produced either a text line or a file.
        if (stringList.size() == 0 && uriList.size() == 0) return;
        String[] stringArray = stringList.toArray(new String[0]);
        // Every line ends with a newline, including the last.
        String values = "";
        for (String item : stringArray) {
            values += item + "\n";
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_TEXT, values);
        intent.putExtra(Intent.EXTRA_STREAM, uriList);
        intent.setType("*/*");
        Intent shareIntent = Intent.createChooser(intent, context.getResources().getString(R.string.share));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(shareIntent);
        }
    }

    //----------------------------------------
    // setControlNumberEditText メソッド
    //   数値型Editテキストの制御
    //----------------------------------------
    public static void setControlNumberEditText(EditText editText) {

        // 中央寄せで編集
        editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // When the locale decimal separator is a period, only the centring above applies and the
        // field's input type controls the keys. Otherwise a DigitsKeyListener limits input to
        // digits, the minus sign and the locale separator, for example a comma, and a watcher
        // rejects invalid arrangements of them.
        char decimalSeparator = Utils.getDecimalSeparator();
        if (decimalSeparator != '.') {
            // 小数点キーボードに設定
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789-" + decimalSeparator));
            // テキスト変更時の制御（小数点・マイナスが不正になる入力を制御）
            editText.addTextChangedListener(
                    new TextWatcher() {
                        // preText holds the last text that passed the checks. isCancel marks that
                        // the next callback comes from this watcher's own clear and must restore
                        // preText.
                        String preText = "";
                        boolean isCancel = false;

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Runs in the callback fired by the clear below: the editable is now
                            // empty, so appending preText restores the last accepted text.
                            if (isCancel) {
                                isCancel = false;
                                s.append(preText);
                            } else {
                                String str = s.toString();
                                // Text is accepted when it has no minus sign or one at the start,
                                // and at most one separator. With a comma separator, -1,5 passes;
                                // 1-2 fails because the minus sits at index 1; 1,2,3 fails because
                                // the first and last commas differ.
                                if (str.indexOf("-") <= 0 &&
                                        str.indexOf("-") == str.lastIndexOf("-") &&
                                        str.indexOf(decimalSeparator) == str.lastIndexOf(decimalSeparator)) {
                                    preText = str;
                                } else {
                                    // Clearing fires afterTextChanged again with isCancel set, and
                                    // that call appends preText. The append fires it once more,
                                    // and that call accepts the restored text, so an invalid
                                    // keystroke ends up undone.
                                    isCancel = true;
                                    s.clear();
                                }
                            }
                        }
                    });
        }
    }
}
