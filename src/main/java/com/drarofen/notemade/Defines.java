/*
 * Holds the app's shared constants in one interface, which any class can implement or reference.
 * The enums name the editing, operation, menu, trigger, file and request modes. The string keys
 * tag saved or passed values. The field-type names, input-type masks, separators, file names and
 * extensions fix the text the app writes and reads. A set of formatters is created once and shared
 * by every user of the interface.
 */
package com.drarofen.notemade;

import android.text.InputType;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * 共通クラス
 */
public interface Defines {
    // 編集モード
    enum EditMode {
        /**
         * Enum order fixes each constant's ordinal(), so reordering or inserting values changes
         * ordinal() and compareTo results for any code that relies on them.
         */
        CREATE, UPDATE, IMPORT
    };

    // 操作モード
    enum OpeMode {
        NORMAL, SELECT
    };

    // アクティブメニュー
    enum ActiveMenu {
        MAIN, TRASH
    }

    // 通知種別
    enum TriggerType {
        NORMAL, NOTIFICATION
    }

    /**
     * Every interface field is implicitly public, static and final. The constants written without
     * public are just as visible to other packages as those marked public.
     */
    final static String SKU_PRODUCT_EDITION = "product_edition";

    // 初期テーマ色No
    final static int DEFAULT_APP_THEME_COLOR_NO = 0;

    // 初期画面デザイン
    final static String DEFAULT_APP_DESIGN = "bg_shape_1_12";

    // フォルダ名
    final static String NOTE_MADE_FOLDER = "NoteMade";

    // バックアップファイル名
    final static String NOTE_MADE_BACKUP_NMD = "NOTE_MADE_BACKUP.nmd";
    final static String NOTE_MADE_BACKUP_DATA_CSV = "NOTE_MADE_BACKUP_DATA.csv";

    // 画面系
    final static String KEY_APP_THEME_COLOR_NO = "KEY_APP_THEME_COLOR_NO";
    /**
     * Each key's value is spelled exactly like its constant name, and names are unique within the
     * interface, so no two keys in this block share a string.
     */
    final static String KEY_SUB = "KEY_SUB";
    final static String KEY_MAIN = "KEY_MAIN";
    final static String KEY_IS_PRODUCT_EDITION = "KEY_IS_PRODUCT_EDITION";
    final static String KEY_APP_RESTART = "KEY_APP_RESTART";
    final static String KEY_APP_DESIGN = "KEY_APP_DESIGN";
    final static String KEY_ACTIVE_MENU = "KEY_ACTIVE_MENU";
    final static String KEY_PARENT_ACTIVE_MENU = "KEY_PARENT_ACTIVE_MENU";
    final static String KEY_LIST_MAIN = "KEY_LIST_MAIN";
    final static String KEY_LIST_TRASH = "KEY_LIST_TRASH";
    final static String KEY_LIST_FIELD = "KEY_LIST_FIELD";
    final static String KEY_FIELD_INFO = "KEY_FIELD_INFO";
    final static String KEY_DATA_KEY_LIST = "KEY_DATA_KEY_LIST";
    final static String KEY_PREVIEW_DATA = "KEY_PREVIEW_DATA";
    final static String KEY_NOTE_LIST_TYPE = "KEY_NOTE_LIST_TYPE";
    final static String KEY_NOTE_SORT_DRAG_TYPE = "KEY_NOTE_SORT_DRAG_TYPE";
    final static String KEY_SECURITY_LOCK_FLG = "KEY_SECURITY_LOCK_FLG";
    final static String KEY_SECURITY_PASSWORD = "KEY_SECURITY_PASSWORD";
    final static String KEY_INSERT_FLG = "KEY_INSERT_FLG";
    final static String KEY_MULTIPLE_FLG = "KEY_MULTIPLE_FLG";
    final static String KEY_COPY_PICK_IMAGE_FLG = "KEY_COPY_PICK_IMAGE_FLG";
    final static String KEY_IMAGE_BACKUP_FLG = "KEY_IMAGE_BACKUP_FLG";
    final static String KEY_FONT_SIZE_IDX = "KEY_FONT_SIZE_IDX";
    public final static String KEY_TEXT_MAX_LINES = "KEY_TEXT_MAX_LINES";
    final static String KEY_DATE_FULL_FLG = "KEY_DATE_FULL_FLG";
    final static String KEY_DATE_WEEK_FLG = "KEY_DATE_WEEK_FLG";
    public final static String KEY_TIME_FORMAT = "KEY_TIME_FORMAT";
    public final static String KEY_DATE_FORMAT = "KEY_DATE_FORMAT";
    final static String KEY_CALENDAR = "KEY_CALENDAR";
    final static String KEY_CALENDAR_TIME = "KEY_CALENDAR_TIME";
    final static String KEY_THUMBNAIL_FIELD = "KEY_THUMBNAIL_FIELD";
    final static String KEY_THUMBNAIL_POSITION = "KEY_THUMBNAIL_POSITION";
    final static String KEY_THUMBNAIL_SIZE_IDX = "KEY_THUMBNAIL_SIZE_IDX";
    final static String KEY_PAGE_COUNT = "KEY_PAGE_COUNT";
    final static String KEY_MULTI_SCREEN_FLG = "KEY_MULTI_SCREEN_FLG";
    final static String KEY_USE_COPY_FLG = "KEY_USE_COPY_FLG";
    final static String KEY_EDIT_MODE = "KEY_EDIT_MODE";
    final static String KEY_RESULT_KEY = "KEY_RESULT_KEY";
    final static String KEY_DEFAULT_VALUE = "KEY_DEFAULT_VALUE";
    public final static String KEY_HIDE_LABEL_FLG = "KEY_HIDE_LABEL_FLG";
    public final static String KEY_SHOW_LABEL_FLG = "KEY_SHOW_LABEL_FLG";
    public final static String KEY_RIGHT_SIDE_FLG = "KEY_RIGHT_SIDE_FLG";
    final static String KEY_THUMBNAIL = "KEY_THUMBNAIL";
    final static String KEY_INFO = "KEY_INFO";
    final static String KEY_INFOS = "KEY_INFOS";
    final static String KEY_DELIMITER = "KEY_DELIMITER";
    final static String KEY_FIELD_DELIMITER_IDX = "KEY_FIELD_DELIMITER_IDX";
    final static String KEY_IS_CHECKED = "KEY_IS_CHECKED";
    final static String KEY_IS_FIRST_ROW_TITLE = "KEY_IS_FIRST_ROW_TITLE";
    final static String KEY_TRIGGER_TYPE = "KEY_TRIGGER_TYPE";
    final static String KEY_TITLE = "KEY_TITLE";
    final static String KEY_ALARM = "KEY_ALARM";
    final static String KEY_TIMING_TIME = "KEY_TIMING_TIME";
    final static String KEY_TIMING_VALUE = "KEY_TIMING_VALUE";
    final static String KEY_TIMING_UNIT_IDX = "KEY_TIMING_UNIT_IDX";
    final static String KEY_FILE_CHARSET = "KEY_FILE_CHARSET";
    final static String KEY_IMPORT_DATA_FORMAT = "KEY_IMPORT_DATA_FORMAT";
    final static String KEY_IMPORT_COLUMN_IDX = "KEY_IMPORT_COLUMN_IDX";
    final static String KEY_LAST_REQUEST_CODE = "KEY_LAST_REQUEST_CODE";
    final static String KEY_REQUEST_ACTION = "KEY_REQUEST_ACTION";
    final static String KEY_FILE_ACTION = "KEY_FILE_ACTION";
    final static String KEY_FILE_URI = "KEY_FILE_URI";
    final static String KEY_REMOVABLE_SDCARD_PATH = "KEY_REMOVABLE_SDCARD_PATH";
    final static String KEY_SDCARD_PICTURES_FOLDER_ACCESS_STATUS = "KEY_SDCARD_PICTURES_FOLDER_ACCESS_STATUS";
    final static String FILE_OPE_MODE = "FILE_OPE_MODE";
    final static String PRIVATE_FOLDER = "PRIVATE_FOLDER";
    final static String PUBLIC_FOLDER = "PUBLIC_FOLDER";
    final static String OTHER_FOLDER = "OTHER_FOLDER";
    final static String KEY_FOLDER_TYPE = "KEY_FOLDER_TYPE";
    final static String KEY_IMAGE_SAVE_FOLDER_TYPE = "KEY_IMAGE_SAVE_FOLDER_TYPE";
    final static String KEY_IMAGE_SAVE_FOLDER = "KEY_IMAGE_SAVE_FOLDER";

    // 項目系
    public final static String FIELD_TYPE_TEXT = "TEXT";
    public final static String FIELD_TYPE_INTEGER = "INTEGER";
    public final static String FIELD_TYPE_NUMBER = "NUMBER";
    public final static String FIELD_TYPE_MAIL = "MAIL";
    public final static String FIELD_TYPE_PHONE = "PHONE";
    public final static String FIELD_TYPE_LOCATION = "LOCATION";
    public final static String FIELD_TYPE_CHECK = "CHECK";
    public final static String FIELD_TYPE_CHOICE = "CHOICE";
    public final static String FIELD_TYPE_DATE = "DATE";
    public final static String FIELD_TYPE_TIME = "TIME";
    public final static String FIELD_TYPE_DATE_TIME = "DATE_TIME";
    public final static String FIELD_TYPE_PHOTO = "PHOTO";
    public final static String FIELD_TYPE_URL = "URL";
    /**
     * Several unrelated flags share the same two strings: SINGLE_CHOICE, AND, FLG_OFF and SORT_ASC
     * are all "0". Comparing a stored value to one of them proves only the digit, so the meaning
     * comes from which setting was read.
     */
    final static String MULTIPLE_CHOICE = "1";
    final static String SINGLE_CHOICE = "0";
    final static String AND = "0";
    final static String OR = "1";
    final static String FLG_ON = "1";
    final static String FLG_OFF = "0";
    final static String SORT_ASC = "0";
    final static String SORT_DESC = "1";
    /**
     * Device types use "1" and "2" rather than "0" and "1", so neither collides with FLG_OFF as a
     * string.
     */
    final static String DEVICE_TYPE_INTERNAL = "1";
    final static String DEVICE_TYPE_SDCARD = "2";
    final static String REMOVABLE_SDCARD_PATH = "<REMOVABLE_SDCARD_PATH>";
    final static String REMOVABLE_SDCARD_FOLDER_NAME = "<REMOVABLE_SDCARD_FOLDER_NAME>";
    final static String DRAWABLE = "drawable";
    /**
     * Combines the text class with the visible-password variation, so typed characters stay shown.
     * Most soft keyboards then offer a plain Latin layout without suggestions.
     */
    public final static int INPUT_TYPE_NOT_JP = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    public final static int INPUT_TYPE_TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    public final static int INPUT_TYPE_URI = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    public final static int INPUT_TYPE_MAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    /**
     * With the signed and decimal flags set, the number class accepts input such as "-12.5".
     * Without NUMBER_FLAG_SIGNED the minus key would be refused.
     */
    public final static int INPUT_TYPE_NUMBER = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    public final static int INPUT_TYPE_PHONE = InputType.TYPE_CLASS_PHONE;
    public final static int INPUT_TYPE_LOCATION = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    final static String SEMICOLON = ";";
    final static String COMMA = ",";
    final static String TAB = "\t";
    /**
     * CRLF is two characters that also contain CR and LF. Code that normalizes line breaks must
     * handle CRLF before CR or LF alone, or one break becomes two.
     */
    public final static String CRLF = "\r\n";
    public final static String CR = "\r";
    public final static String LF = "\n";
    /**
     * Extensions are stored without the leading dot. FILE_TYPE_BACKUP matches the tail of
     * NOTE_MADE_BACKUP_NMD, so a name test must add the dot itself.
     */
    final static String FILE_TYPE_CSV = "csv";
    final static String FILE_TYPE_TXT = "txt";
    final static String FILE_TYPE_BACKUP = "nmd";
    final static String FILE_TYPE_JPEG = "jpg";
    final static String IMG_NOTE_MADE_PREFIX = "IMG_NOTE_MADE_";
    /**
     * The %s is filled by String.format; for example String.format(IMG_NOTE_MADE_JPEG, "X") gives
     * "IMG_NOTE_MADE_X.jpg". Every name built this way starts with IMG_NOTE_MADE_PREFIX and ends
     * with FILE_TYPE_JPEG.
     */
    final static String IMG_NOTE_MADE_JPEG = "IMG_NOTE_MADE_%s.jpg";
    /**
     * This pattern always formats to 15 characters, 8 date digits, an underscore, then 6 time
     * digits. It contains no characters that are special in file names.
     */
    final static String TIME_STAMP_DATE_TIME = "yyyyMMdd_HHmmss";
    final static String TIME_STAMP_DATE = "yyyyMMdd";

    /**
     * These separators match the characters inside the patterns below: ":" in timeFmt and "-" in
     * dateFmt and ymFmt. PAGE_SEPARATOR joins 2 and 5 as "2 / 5".
     */
    public final static String TIME_SEPARATOR = ":";
    public final static String DATE_SEPARATOR = "-";
    public final static String PAGE_SEPARATOR = " / ";

    /**
     * Each formatter is one instance, built when the interface is first initialized and shared by
     * all callers. SimpleDateFormat keeps calendar state between calls, so use from several
     * threads at once must be serialized. A pattern change here alters every date string written
     * and parsed through it.
     */
    final static SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
    public final static SimpleDateFormat ymFmt = new SimpleDateFormat("yyyy-MM");
    public final static SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public final static SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm");
    public final static SimpleDateFormat dateTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * The NumberFormat instances take the default locale at initialization. For example numFmt may
     * give "1,234.5" and perFmt "25%" for 0.25 in an English locale. A later locale change does
     * not update them.
     */
    final static NumberFormat numFmt = NumberFormat.getNumberInstance();
    final static NumberFormat perFmt = NumberFormat.getPercentInstance();
    final static NumberFormat curFmt = NumberFormat.getCurrencyInstance();
    /**
     * With no grouping and up to seven fraction digits, 1234.50 formats as "1234.5" and 3.0 as
     * "3". 0.5 becomes ".5" because the integer part is all optional digits. Extra fraction digits
     * are rounded half-even.
     */
    final static DecimalFormat nonFmt = new DecimalFormat("#################.#######");

    // ファイル操作モード
    enum FileOpeMode {
        OPEN, SAVE, SELECT_FOLDER
    };

    // ファイル操作種別
    enum FileAction {
        EXPORT, IMPORT, BACKUP, RESTORE, SAVE
    }

    // リクエスト操作種別
    enum RequestAction {
        MOVE_TRASH, DELETE, RESTORE, NONE
    }

    // バックアップタグ
    final static String BACKUP_LIST_START = "<BackupList>";
    final static String BACKUP_LIST_END = "</BackupList>";
    final static String BACKUP_NOTE_INFO_START = "<BackupNoteInfo>";
    final static String BACKUP_NOTE_INFO_END = "</BackupNoteInfo>";
    final static String BACKUP_NOTE_FIELD_START = "<BackupNoteField>";
    final static String BACKUP_NOTE_FIELD_END = "</BackupNoteField>";
    final static String BACKUP_NOTE_DATA_START = "<BackupNoteData>";
    final static String BACKUP_NOTE_DATA_END = "</BackupNoteData>";

    // タグ
    public final static String TAG_NOTIFICATION_SETTING_DIALOG = "TAG_NOTIFICATION_SETTING_DIALOG";
    final static String TAG_FILE_SELECT_DIALOG = "TAG_FILE_SELECT_DIALOG";
    final static String TAG_FILE_INPUT_DIALOG = "TAG_FILE_INPUT_DIALOG";
    final static String TAG_IMPORT_CONDITION_DIALOG = "TAG_IMPORT_CONDITION_DIALOG";
}
