package com.drarofen.notemade;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.drarofen.notemade.ads.AdBannerStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 共通ユーティリティクラス
 * Static helpers used by every screen: messages, date/time/number text, theme and screen, image
 * storage paths, permission and product edition. Date and number formats are never shared between
 * calls, because several of these methods also run on worker threads.
 */
public final class Utils {

    private Utils() {
    }

    // テーマカラーNoごとのスタイル(R.array.theme_color_array と同じ順)
    private static final int[] THEME_STYLES = {
            R.style.AppTheme_Color0, R.style.AppTheme_Color1, R.style.AppTheme_Color2,
            R.style.AppTheme_Color3, R.style.AppTheme_Color4, R.style.AppTheme_Color5,
            R.style.AppTheme_Color6, R.style.AppTheme_Color7, R.style.AppTheme_Color8,
            R.style.AppTheme_Color9};

    // FileProviderのAuthority(マニフェストと同じ)
    private static final String FILE_PROVIDER_AUTHORITY = "com.drarofen.notemade.fileprovider";

    // 幅の広い画面で内容を収める最大幅(dp)
    private static final int MAX_SCREEN_WIDTH_DP = 720;

    // ------------------------------------------------------------------------------------------
    // メッセージ
    // ------------------------------------------------------------------------------------------

    /**
     * 例外メッセージを表示する
     * A dialog on a running Activity, otherwise a Toast (a receiver Context has no window).
     *
     * @param e       例外
     * @param context コンテキスト(Activity以外も可)
     */
    public static void exceptionShowMessage(Exception e, Context context) {
        String message = e.getLocalizedMessage();
        showText(context, message != null ? message : e.toString(), true);
    }

    /**
     * エラーメッセージを表示する
     *
     * @param context コンテキスト
     * @param message 表示するメッセージ
     */
    public static void showErrorMessage(Context context, String message) {
        showText(context, message, true);
    }

    /**
     * メッセージを表示する(Toast)
     *
     * @param context コンテキスト
     * @param message 表示するメッセージ
     */
    public static void showMessage(Context context, String message) {
        showText(context, message, false);
    }

    /**
     * テキストを表示する
     * Runs on the main thread; a call from another thread is posted there.
     */
    private static void showText(final Context context, final String message, final boolean isDialog) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showText(context, message, isDialog);
                }
            });
            return;
        }
        if (isDialog && context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        } else {
            Toast.makeText(context, message, isDialog ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    // ------------------------------------------------------------------------------------------
    // 日付・時刻
    // ------------------------------------------------------------------------------------------

    /**
     * 書式見本の日時を取得する
     * 31 December of the current year, 13:45: day and hour above 12 tell the patterns apart, and
     * the current year shows the effect of KEY_DATE_FULL_FLG.
     *
     * @return 見本の日時
     */
    public static Date getSampleDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), Calendar.DECEMBER, 31, 13, 45, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 日付の表示書式を取得する
     * [0] shows the year, [1] is used for dates of the current year and leaves the year out
     * unless KEY_DATE_FULL_FLG is "1". With KEY_DATE_WEEK_FLG "1" both add the weekday.
     *
     * @param context コンテキスト
     * @param prefs   SharedPreferences
     * @return 書式の配列(呼び出しごとに新しいインスタンス)
     */
    public static SimpleDateFormat[] getDateFormat(Context context, SharedPreferences prefs) {
        String pattern = prefs.getString(Defines.KEY_DATE_FORMAT,
                context.getResources().getStringArray(R.array.date_format_array)[0]);
        String shortPattern = pattern;
        if (!prefs.getString(Defines.KEY_DATE_FULL_FLG, Defines.FLG_OFF).equals(Defines.FLG_ON)) {
            // 年の部分と、その隣の区切り文字を除く("yyyy/MM/dd"→"MM/dd"、"d MMM yyyy"→"d MMM")
            int start = pattern.indexOf('y');
            if (start >= 0) {
                int end = start;
                while (end < pattern.length() && pattern.charAt(end) == 'y') end++;
                if (start == 0) {
                    while (end < pattern.length() && !isPatternLetter(pattern.charAt(end))) end++;
                } else {
                    while (start > 0 && !isPatternLetter(pattern.charAt(start - 1))) start--;
                }
                shortPattern = pattern.substring(0, start) + pattern.substring(end);
            }
        }
        if (prefs.getString(Defines.KEY_DATE_WEEK_FLG, Defines.FLG_OFF).equals(Defines.FLG_ON)) {
            // 曜日を付ける
            pattern += " (E)";
            shortPattern += " (E)";
        }
        return new SimpleDateFormat[]{new SimpleDateFormat(pattern), new SimpleDateFormat(shortPattern)};
    }

    /**
     * SimpleDateFormatのパターン文字か
     */
    private static boolean isPatternLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * 時刻の表示書式を取得する
     *
     * @param context コンテキスト
     * @param prefs   SharedPreferences
     * @return KEY_TIME_FORMATの書式(新しいインスタンス)
     */
    public static SimpleDateFormat getTimeFormat(Context context, SharedPreferences prefs) {
        return new SimpleDateFormat(prefs.getString(Defines.KEY_TIME_FORMAT,
                context.getResources().getStringArray(R.array.time_format_array)[0]));
    }

    /**
     * 日付の表示文字列を取得する
     *
     * @param context コンテキスト
     * @param value   保存形式の日付(yyyy-MM-dd)
     * @param prefs   SharedPreferences
     * @return 表示文字列(空・null は ""、読めない値はそのまま)
     */
    public static String getDateText(Context context, String value, SharedPreferences prefs) {
        if (value == null || value.equals("")) return "";
        Date date = ((SimpleDateFormat) Defines.dateFmt.clone()).parse(value, new ParsePosition(0));
        if (date == null) return value;
        Calendar cal = Calendar.getInstance();
        int thisYear = cal.get(Calendar.YEAR);
        cal.setTime(date);
        return getDateFormat(context, prefs)[cal.get(Calendar.YEAR) == thisYear ? 1 : 0].format(date);
    }

    /**
     * 日付の基本文字列を取得する(CSV出力用)
     * Only the KEY_DATE_FORMAT pattern, no weekday and no year omission, so that getDateValue
     * reads it back.
     *
     * @param context コンテキスト
     * @param value   保存形式の日付(yyyy-MM-dd)
     * @param prefs   SharedPreferences
     * @return 文字列(空・null は ""、読めない値はそのまま)
     */
    public static String getBasicDateText(Context context, String value, SharedPreferences prefs) {
        if (value == null || value.equals("")) return "";
        Date date = ((SimpleDateFormat) Defines.dateFmt.clone()).parse(value, new ParsePosition(0));
        if (date == null) return value;
        return new SimpleDateFormat(prefs.getString(Defines.KEY_DATE_FORMAT,
                context.getResources().getStringArray(R.array.date_format_array)[0])).format(date);
    }

    /**
     * 時刻の表示文字列を取得する(CSV出力にも使う)
     *
     * @param context コンテキスト
     * @param value   保存形式の時刻(HH:mm、後ろの秒は無視)
     * @param prefs   SharedPreferences
     * @return 文字列(空・null は ""、読めない値はそのまま)
     */
    public static String getTimeText(Context context, String value, SharedPreferences prefs) {
        if (value == null || value.equals("")) return "";
        Date time = ((SimpleDateFormat) Defines.timeFmt.clone()).parse(value, new ParsePosition(0));
        if (time == null) return value;
        return getTimeFormat(context, prefs).format(time);
    }

    /**
     * 日時の表示文字列を取得する
     * The date and the time part are separated by the first space; a missing half is left out
     * together with the separator.
     *
     * @param context コンテキスト
     * @param value   保存形式の日時("yyyy-MM-dd HH:mm"、"yyyy-MM-dd "、" HH:mm"、秒付きも可)
     * @param prefs   SharedPreferences
     * @return 表示文字列
     */
    public static String getDateTimeText(Context context, String value, SharedPreferences prefs) {
        return getDateTimeText(context, value, prefs, false);
    }

    /**
     * 日時の表示文字列を取得する(一覧用、書式を使い回す)
     * Gives the same text as the 3-argument form with the same preferences.
     *
     * @param value   日時(yyyy-MM-dd HH:mm:ss)
     * @param now     現在日時
     * @param dateFmt getDateFormatの書式
     * @param timeFmt getTimeFormatの書式
     * @return 表示文字列
     */
    public static String getDateTimeText(String value, Calendar now, SimpleDateFormat[] dateFmt,
                                         SimpleDateFormat timeFmt) {
        if (value == null || value.equals("")) return "";
        Date date = ((SimpleDateFormat) Defines.dateTimeFmt.clone()).parse(value, new ParsePosition(0));
        if (date == null) return value;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return dateFmt[cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? 1 : 0].format(date)
                + " " + timeFmt.format(date);
    }

    /**
     * 日時の基本文字列を取得する(CSV出力用)
     *
     * @param context コンテキスト
     * @param value   保存形式の日時
     * @param prefs   SharedPreferences
     * @return 文字列(getDateTimeValueで読み戻せる)
     */
    public static String getBasicDateTimeText(Context context, String value, SharedPreferences prefs) {
        return getDateTimeText(context, value, prefs, true);
    }

    /**
     * 日時の文字列を取得する(表示用またはCSV出力用の日付)
     */
    private static String getDateTimeText(Context context, String value, SharedPreferences prefs, boolean isBasic) {
        if (value == null || value.equals("")) return "";
        int space = value.indexOf(" ");
        String datePart = space < 0 ? value : value.substring(0, space);
        String dateText = isBasic ? getBasicDateText(context, datePart, prefs) : getDateText(context, datePart, prefs);
        String timeText = getTimeText(context, space < 0 ? "" : value.substring(space + 1), prefs);
        return dateText + (dateText.equals("") || timeText.equals("") ? "" : " ") + timeText;
    }

    /**
     * 取込文字列から保存形式の日付を取得する
     *
     * @param context コンテキスト
     * @param text    取込文字列
     * @param pattern 日付の書式
     * @return yyyy-MM-dd(空または読めない場合は "")
     */
    public static String getDateValue(Context context, String text, String pattern) {
        Date date = parseWhole(text, pattern);
        return date == null ? "" : ((SimpleDateFormat) Defines.dateFmt.clone()).format(date);
    }

    /**
     * 取込文字列から保存形式の時刻を取得する
     *
     * @param context コンテキスト
     * @param text    取込文字列
     * @param pattern 時刻の書式
     * @return HH:mm(空または読めない場合は "")
     */
    public static String getTimeValue(Context context, String text, String pattern) {
        Date time = parseWhole(text, pattern);
        return time == null ? "" : ((SimpleDateFormat) Defines.timeFmt.clone()).format(time);
    }

    /**
     * 取込文字列から保存形式の日時を取得する
     * A text with only a date or only a time gives "yyyy-MM-dd " or " HH:mm", the forms the
     * editor stores.
     *
     * @param context     コンテキスト
     * @param text        取込文字列
     * @param datePattern 日付の書式
     * @param timePattern 時刻の書式
     * @return yyyy-MM-dd HH:mm(空または読めない場合は "")
     */
    public static String getDateTimeValue(Context context, String text, String datePattern, String timePattern) {
        Date dateTime = parseWhole(text, datePattern + " " + timePattern);
        if (dateTime != null) {
            return ((SimpleDateFormat) Defines.dateTimeFmt.clone()).format(dateTime);
        }
        String date = getDateValue(context, text, datePattern);
        if (!date.equals("")) return date + " ";
        String time = getTimeValue(context, text, timePattern);
        return time.equals("") ? "" : " " + time;
    }

    /**
     * 文字列全体を書式で解析する
     *
     * @return 日時(空、または全体が書式に合わない場合は null)
     */
    private static Date parseWhole(String text, String pattern) {
        if (text == null || text.trim().equals("")) return null;
        String value = text.trim();
        ParsePosition pos = new ParsePosition(0);
        Date date = new SimpleDateFormat(pattern).parse(value, pos);
        return pos.getIndex() == value.length() ? date : null;
    }

    /**
     * 配列内の位置を取得する
     *
     * @param array 配列
     * @param value 探す値
     * @return 最初に一致した位置(無い場合は 0)
     */
    public static int getArrayPos(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) return i;
        }
        return 0;
    }

    // ------------------------------------------------------------------------------------------
    // 数値・文字列
    // ------------------------------------------------------------------------------------------

    /**
     * 小数点の文字を取得する
     *
     * @return Defines.nonFmtの小数点
     */
    public static char getDecimalSeparator() {
        return Defines.nonFmt.getDecimalFormatSymbols().getDecimalSeparator();
    }

    /**
     * 数値の表示文字列を取得する
     * Styles follow R.array.number_format_array: 0 plain, 1 (default, also "" or null) thousands
     * separator, 2 currency, 3 percent (the value is the percentage, 50 shows 50%).
     *
     * @param value      数値文字列("5.0"、"1.2345678E7"など)
     * @param unitSpec   単位("単位\t位置"、位置 0:前 1:後。タブ無しは全体が単位で後)
     * @param typeOption スタイル(number_format_arrayの位置)
     * @return 表示文字列(空・null は ""、読めない値はそのまま)
     */
    public static String getNumberText(String value, String unitSpec, String typeOption) {
        if (value == null || value.equals("")) return "";
        double number;
        try {
            number = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return value;
        }
        int style = (typeOption == null || typeOption.equals("")) ? 1 : Integer.parseInt(typeOption);
        NumberFormat format;
        if (style == 0) {
            format = (NumberFormat) Defines.nonFmt.clone();
        } else if (style == 2) {
            format = (NumberFormat) Defines.curFmt.clone();
        } else if (style == 3) {
            format = (NumberFormat) Defines.perFmt.clone();
            format.setMaximumFractionDigits(7);
            number = number / 100;
        } else {
            format = (NumberFormat) Defines.numFmt.clone();
            format.setMaximumFractionDigits(7);
        }
        String text = format.format(number);
        if (unitSpec != null && !unitSpec.equals("")) {
            String unit = unitSpec;
            int unitPos = 1;
            int tab = unitSpec.indexOf("\t");
            if (tab >= 0) {
                unit = unitSpec.substring(0, tab);
                unitPos = Integer.parseInt(unitSpec.substring(tab + 1));
            }
            text = (unitPos == 0) ? unit + text : text + unit;
        }
        return text;
    }

    /**
     * 保存用の安全な文字列に変換する
     * Tab separates the parts of stored values and line breaks separate exported check items, so
     * both become spaces.
     *
     * @param text 入力文字列
     * @return 変換後の文字列
     */
    public static String convertSafeText(String text) {
        return text.replaceAll("\r\n|[\t\r\n]", " ");
    }

    /**
     * SQLのWHERE句用の文字列に変換する(' → '')
     *
     * @param text 入力文字列
     * @return 変換後の文字列
     */
    public static String convertWhereText(String text) {
        return text.replace("'", "''");
    }

    // ------------------------------------------------------------------------------------------
    // テーマ・画面
    // ------------------------------------------------------------------------------------------

    /**
     * 画面のテーマを設定する(setContentViewより前に呼ぶ)
     *
     * @param activity     アクティビティ
     * @param themeColorNo テーマカラーNo(範囲外は0)
     */
    public static void setScreenTheme(Activity activity, int themeColorNo) {
        if (themeColorNo < 0 || themeColorNo >= THEME_STYLES.length) {
            themeColorNo = Defines.DEFAULT_APP_THEME_COLOR_NO;
        }
        activity.setTheme(THEME_STYLES[themeColorNo]);
    }

    /**
     * テーマカラーの色の配列を取得する(テーマカラーNo順)
     *
     * @param context コンテキスト
     * @return 色の配列
     */
    public static int[] getThemeColorArray(Context context) {
        TypedArray array = context.getResources().obtainTypedArray(R.array.theme_color_array);
        int[] colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = array.getColor(i, 0);
        }
        array.recycle();
        return colors;
    }

    /**
     * 塗りつぶした円のDrawableを取得する
     *
     * @param color 色
     * @return 新しいDrawable
     */
    public static Drawable getShapeOvalDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * テーマのアクセントカラーを取得する
     *
     * @param context コンテキスト
     * @return 色
     */
    public static int getColorAccent(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    /**
     * デザイン名からDrawableのIDを取得する
     *
     * @param context    コンテキスト
     * @param designName デザイン(Drawable)名
     * @return DrawableのID(null・不明な名前は初期デザイン)
     */
    public static int getDesignId(Context context, String designName) {
        int id = 0;
        if (designName != null) {
            id = context.getResources().getIdentifier(designName, Defines.DRAWABLE, context.getPackageName());
        }
        if (id == 0) {
            id = context.getResources().getIdentifier(Defines.DEFAULT_APP_DESIGN, Defines.DRAWABLE,
                    context.getPackageName());
        }
        return id;
    }

    /**
     * 画面サイズ調整
     * On a screen wider than 720dp the content is centred at that width.
     *
     * @param activity アクティビティ
     * @param screen   画面のルートレイアウト
     */
    public static void adjustScreenSize(Activity activity, ViewGroup screen) {
        int width = getScreenWidthPixels(activity);
        int maxWidth = (int) (MAX_SCREEN_WIDTH_DP * activity.getResources().getDisplayMetrics().density + 0.5f);
        if (width > maxWidth) {
            int padding = (width - maxWidth) / 2;
            screen.setPadding(padding, screen.getPaddingTop(), padding, screen.getPaddingBottom());
        }
    }

    /**
     * 画面の幅(px)を取得する
     *
     * @param activity アクティビティ
     * @return 幅(px)
     */
    public static int getScreenWidthPixels(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * 最近のタスク(Recents)からの除外を設定する(API 21以上)
     *
     * @param activity アクティビティ
     * @param exclude  true:除外する
     */
    public static void setExcludeFromRecents(Activity activity, boolean exclude) {
        if (Build.VERSION.SDK_INT >= 21) {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                task.setExcludeFromRecents(exclude);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // 保存フォルダ・パス・画像
    // ------------------------------------------------------------------------------------------

    /**
     * 作業フォルダを取得する(バックアップの一時ファイル用)
     *
     * @param context コンテキスト
     * @return フォルダのパス(末尾の"/"無し)
     */
    public static String getWorkFolder(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * 画像保存フォルダを取得する
     * When nothing is stored yet, the app's first media folder is stored as PRIVATE_FOLDER
     * (without one its external pictures folder; internal files when no storage is mounted).
     *
     * @param context コンテキスト
     * @param prefs   SharedPreferences
     * @return 実際のフォルダ(パスまたはツリーURI、SDカードのトークンは解決済み)
     */
    public static String getImageSaveFolder(Context context, SharedPreferences prefs) {
        String folder = prefs.getString(Defines.KEY_IMAGE_SAVE_FOLDER, null);
        if (folder == null) {
            File dir = null;
            if (Build.VERSION.SDK_INT >= 21 && context.getExternalMediaDirs().length > 0) {
                dir = context.getExternalMediaDirs()[0];
            }
            if (dir == null) dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) dir = context.getFilesDir();
            folder = realPathToSavePath(context, dir.getAbsolutePath(), prefs);
            prefs.edit()
                    .putString(Defines.KEY_IMAGE_SAVE_FOLDER_TYPE, Defines.PRIVATE_FOLDER)
                    .putString(Defines.KEY_IMAGE_SAVE_FOLDER, folder)
                    .commit();
        }
        String realFolder = savePathToRealPath(context, folder, prefs);
        if (realFolder.indexOf("://") < 0) {
            new File(realFolder).mkdirs();
        }
        return realFolder;
    }

    /**
     * 画像保存フォルダの種類を取得する
     *
     * @param context コンテキスト
     * @param prefs   SharedPreferences
     * @return PRIVATE_FOLDER / PUBLIC_FOLDER / OTHER_FOLDER
     */
    public static String getImageSaveFolderType(Context context, SharedPreferences prefs) {
        String folderType = prefs.getString(Defines.KEY_IMAGE_SAVE_FOLDER_TYPE, null);
        if (folderType == null) {
            // 初期値を保存する
            getImageSaveFolder(context, prefs);
            folderType = prefs.getString(Defines.KEY_IMAGE_SAVE_FOLDER_TYPE, Defines.OTHER_FOLDER);
        }
        return folderType;
    }

    /**
     * フォルダ種類の表示名を取得する
     *
     * @param context    コンテキスト
     * @param folderType フォルダ種類
     * @return 表示名
     */
    public static String getFolderTitle(Context context, String folderType) {
        return getFolderTitle(context, folderType, null);
    }

    /**
     * フォルダ種類の表示名を取得する
     * PRIVATE_FOLDER is the app's own folder (app name), PUBLIC_FOLDER the shared directory (e.g.
     * Pictures), OTHER_FOLDER a folder picked by the user. Unknown types give "".
     *
     * @param context              コンテキスト
     * @param folderType           フォルダ種類
     * @param environmentDirectory 共有ディレクトリ名(Environment.DIRECTORY_PICTURESなど)
     * @return 表示名
     */
    public static String getFolderTitle(Context context, String folderType, String environmentDirectory) {
        if (Defines.PRIVATE_FOLDER.equals(folderType)) {
            return context.getString(R.string.app_name);
        } else if (Defines.PUBLIC_FOLDER.equals(folderType) && environmentDirectory != null) {
            return environmentDirectory;
        } else if (Defines.PUBLIC_FOLDER.equals(folderType) || Defines.OTHER_FOLDER.equals(folderType)) {
            return context.getString(R.string.label_folder);
        }
        return "";
    }

    /**
     * リムーバブルSDカードのフルパスを保存する
     * The root of the first removable volume among the app's media folders, e.g.
     * "/storage/1234-5678"; null when there is none.
     *
     * @param context コンテキスト
     * @param prefs   SharedPreferences
     */
    public static void setPrefRemovableSdcardPath(Context context, SharedPreferences prefs) {
        String sdcardPath = null;
        if (Build.VERSION.SDK_INT >= 21) {
            for (File dir : context.getExternalMediaDirs()) {
                if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                    String path = dir.getAbsolutePath();
                    int index = path.indexOf("/Android/");
                    sdcardPath = index > 0 ? path.substring(0, index) : path;
                    break;
                }
            }
        }
        prefs.edit().putString(Defines.KEY_REMOVABLE_SDCARD_PATH, sdcardPath).commit();
    }

    /**
     * リムーバブルSDカードのフルパスを取得する
     *
     * @param prefs SharedPreferences
     * @return フルパス(無い場合は null)
     */
    public static String getRemovableSdcardPath(SharedPreferences prefs) {
        return prefs.getString(Defines.KEY_REMOVABLE_SDCARD_PATH, null);
    }

    /**
     * リムーバブルSDカードのフォルダ名(ボリュームID)を取得する
     *
     * @param prefs SharedPreferences
     * @return フォルダ名(例 "1234-5678"、無い場合は null)
     */
    public static String getRemovableSdcardFolderName(SharedPreferences prefs) {
        String sdcardPath = getRemovableSdcardPath(prefs);
        return sdcardPath == null ? null : sdcardPath.substring(sdcardPath.lastIndexOf("/") + 1);
    }

    /**
     * 実際のパスを保存用のパスに変換する
     * The SD card root at the start of a file path becomes "<REMOVABLE_SDCARD_PATH>", the SD card
     * folder name inside a URI becomes "<REMOVABLE_SDCARD_FOLDER_NAME>".
     *
     * @param context  コンテキスト
     * @param realPath 実際のパスまたはURI文字列
     * @param prefs    SharedPreferences
     * @return 保存用のパス
     */
    public static String realPathToSavePath(Context context, String realPath, SharedPreferences prefs) {
        if (realPath.indexOf("://") >= 0) {
            String folderName = getRemovableSdcardFolderName(prefs);
            return folderName == null ? realPath : realPath.replace(folderName, Defines.REMOVABLE_SDCARD_FOLDER_NAME);
        }
        String sdcardPath = getRemovableSdcardPath(prefs);
        if (sdcardPath != null && realPath.indexOf(sdcardPath) == 0) {
            return Defines.REMOVABLE_SDCARD_PATH + realPath.substring(sdcardPath.length());
        }
        return realPath;
    }

    /**
     * 保存用のパスを実際のパスに変換する
     * When a token is present but no SD card path is stored (e.g. after a remount), the SD card
     * is looked up again. Without an SD card the value is returned unchanged.
     *
     * @param context  コンテキスト
     * @param savePath 保存用のパス
     * @param prefs    SharedPreferences
     * @return 実際のパスまたはURI文字列
     */
    public static String savePathToRealPath(Context context, String savePath, SharedPreferences prefs) {
        boolean hasPathToken = savePath.indexOf(Defines.REMOVABLE_SDCARD_PATH) == 0;
        boolean hasNameToken = savePath.indexOf(Defines.REMOVABLE_SDCARD_FOLDER_NAME) >= 0;
        if (!hasPathToken && !hasNameToken) return savePath;
        if (getRemovableSdcardPath(prefs) == null) {
            setPrefRemovableSdcardPath(context, prefs);
        }
        String sdcardPath = getRemovableSdcardPath(prefs);
        if (sdcardPath == null) return savePath;
        if (hasPathToken) {
            return sdcardPath + savePath.substring(Defines.REMOVABLE_SDCARD_PATH.length());
        }
        return savePath.replace(Defines.REMOVABLE_SDCARD_FOLDER_NAME, getRemovableSdcardFolderName(prefs));
    }

    /**
     * 保存用のパスからURIを取得する(他のアプリに渡す用)
     *
     * @param context  コンテキスト
     * @param savePath 保存用のパス
     * @param prefs    SharedPreferences
     * @return URI(ファイルはFileProviderのcontent URI。作れない場合は null)
     */
    public static Uri pathToUri(Context context, String savePath, SharedPreferences prefs) {
        if (savePath == null || savePath.equals("")) return null;
        String realPath = savePathToRealPath(context, savePath, prefs);
        if (realPath.indexOf("://") >= 0) {
            return Uri.parse(realPath);
        }
        if (Build.VERSION.SDK_INT < 24) {
            return Uri.fromFile(new File(realPath));
        }
        try {
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(realPath));
        } catch (IllegalArgumentException e) {
            // res/xml/file_paths の対象外のフォルダ
            return null;
        }
    }

    /**
     * URIから実際のファイルパスを取得する(API 23未満の画像選択用)
     *
     * @param context コンテキスト
     * @param uri     選択された画像のURI
     * @param prefs   SharedPreferences
     * @return ファイルパス(分からない場合は null)
     */
    public static String uriToPath(Context context, Uri uri, SharedPreferences prefs) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Uri queryUri = uri;
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            // ドキュメントID("primary:Pictures/a.jpg" や "image:123")
            String[] docId = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                return ("primary".equalsIgnoreCase(docId[0]) && docId.length == 2)
                        ? Environment.getExternalStorageDirectory() + "/" + docId[1] : null;
            }
            queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Images.Media._ID + "=?";
            selectionArgs = new String[]{docId[docId.length - 1]};
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(queryUri,
                    new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            path = null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return path;
    }

    /**
     * 画像のDrawableを取得する
     *
     * @param context  コンテキスト
     * @param savePath 保存用のパス
     * @param width    表示幅(px)
     * @param height   表示高さ(px)
     * @param prefs    SharedPreferences
     * @return 画像(読めない場合は灰色の壊れた画像アイコン)
     */
    public static Drawable getImageDrawable(Context context, String savePath, int width, int height,
                                            SharedPreferences prefs) {
        Bitmap bitmap = decodeImage(context, savePath, width, height, prefs);
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        Drawable broken = ContextCompat.getDrawable(context, R.drawable.ic_broken_image_black_48dp);
        broken.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.gray),
                PorterDuff.Mode.SRC_ATOP));
        return broken;
    }

    /**
     * 画像のサムネイル(正方形)を取得する
     *
     * @param context  コンテキスト
     * @param savePath 保存用のパス
     * @param size     一辺(px)
     * @param prefs    SharedPreferences
     * @return サムネイル(読めない場合は null)
     */
    public static Bitmap getThumbnail(Context context, String savePath, int size, SharedPreferences prefs) {
        Bitmap bitmap = decodeImage(context, savePath, size, size, prefs);
        return bitmap == null ? null
                : ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * 画像を縮小して読み込む
     * The image is read at the smallest power-of-two reduction that still covers width x height.
     *
     * @return 画像(読めない場合は null)
     */
    private static Bitmap decodeImage(Context context, String savePath, int width, int height,
                                      SharedPreferences prefs) {
        String realPath = savePathToRealPath(context, savePath, prefs);
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = openImage(context, realPath);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            in = openImage(context, realPath);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 画像を開く(URI文字列はContentResolver、それ以外はファイル)
     */
    private static InputStream openImage(Context context, String realPath) throws IOException {
        if (realPath.indexOf("://") >= 0) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(realPath));
            if (in == null) throw new IOException(realPath);
            return in;
        }
        return new FileInputStream(realPath);
    }

    /**
     * 選択画像をコピー保存するか
     *
     * @param prefs SharedPreferences
     * @return true:コピーする(初期値)
     */
    public static boolean isCopyPickImage(SharedPreferences prefs) {
        return prefs.getString(Defines.KEY_COPY_PICK_IMAGE_FLG, Defines.FLG_ON).equals(Defines.FLG_ON);
    }

    /**
     * ファイルの文字コードを取得する
     *
     * @param context コンテキスト
     * @param prefs   SharedPreferences
     * @return 文字コード名
     */
    public static String getFileCharset(Context context, SharedPreferences prefs) {
        return prefs.getString(Defines.KEY_FILE_CHARSET, context.getString(R.string.file_charset_name));
    }

    /**
     * ZIPファイルを作成する(バックアップ用)
     * Flat entries: the first path under its file name (NOTE_MADE_BACKUP_DATA.csv), every other
     * path under its name from "IMG_NOTE_MADE_" on, which is how the restore finds images. An
     * image that cannot be read any more is left out.
     *
     * @param context コンテキスト
     * @param zipUri  出力先のURI
     * @param paths   ファイルパスまたはURI文字列
     * @return true:成功
     */
    public static boolean createZipFile(Context context, Uri zipUri, String[] paths) {
        ContentResolver resolver = context.getContentResolver();
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(resolver.openOutputStream(zipUri));
            byte[] buf = new byte[1024];
            for (int i = 0; i < paths.length; i++) {
                String path = paths[i];
                int index = path.indexOf(Defines.IMG_NOTE_MADE_PREFIX);
                String name = (i > 0 && index >= 0) ? path.substring(index) : new File(path).getName();
                InputStream in;
                try {
                    in = openImage(context, path);
                } catch (IOException e) {
                    if (i == 0) throw e;
                    continue;
                }
                zip.putNextEntry(new ZipEntry(name));
                int size;
                while ((size = in.read(buf)) != -1) {
                    zip.write(buf, 0, size);
                }
                in.close();
                zip.closeEntry();
            }
            zip.close();
            zip = null;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (zip != null) zip.close();
            } catch (IOException e) {
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // パーミッション・製品版
    // ------------------------------------------------------------------------------------------

    /**
     * パーミッションをチェックし、無ければ要求する
     * The answer arrives in the activity's onRequestPermissionsResult with requestCode.
     *
     * @param activity    アクティビティ
     * @param permission  パーミッション
     * @param requestCode リクエストコード
     * @return true:許可済み
     */
    public static boolean checkAppPermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * 製品版か
     *
     * @param prefs SharedPreferences
     * @return true:製品版
     */
    public static boolean isProductEdition(SharedPreferences prefs) {
        return prefs.getString(Defines.KEY_IS_PRODUCT_EDITION, Defines.FLG_OFF).equals(Defines.FLG_ON);
    }

    /**
     * 製品版フラグを更新する(購入状態の確認結果から)
     *
     * @param context          コンテキスト
     * @param isProductEdition true:製品版
     * @param prefs            SharedPreferences
     */
    public static void updateProductEditionFlg(Context context, boolean isProductEdition, SharedPreferences prefs) {
        prefs.edit()
                .putString(Defines.KEY_IS_PRODUCT_EDITION, isProductEdition ? Defines.FLG_ON : Defines.FLG_OFF)
                .commit();
    }

    /**
     * 広告を表示する
     * The ad network is not part of this build: a plain stand-in banner is shown instead.
     *
     * @param activity  アクティビティ
     * @param adsLayout 広告を置くレイアウト
     */
    public static void setAds(Activity activity, LinearLayout adsLayout) {
        adsLayout.removeAllViews();
        adsLayout.addView(new AdBannerStandIn(activity), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
