/*
 * Settings screen that reads and writes the app's default SharedPreferences. onCreate applies the
 * saved theme before inflating the layout, loads the format and touch-type arrays and the storage
 * paths, writes any missing defaults, and then draws every row with setPrefView(null). Each row
 * click changes one preference through a toggle, a list dialog or a dialog fragment. It commits
 * the change and then calls setPrefView with that key, so only the matching row is redrawn.
 * Image-folder choice uses SaveFolderSelectDialog on API 23 and above, and falls back to
 * FileSelectDialog for "OTHER_FOLDER" or older versions once write-storage permission is granted.
 */
package com.drarofen.notemade;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * [システム設定画面]
 */
public class AppSettings extends AppCompatActivity
        implements SaveFolderSelectDialog.EventListener, FileSelectDialog.EventListener, NoteDesignDialog.EventListener, ThemeColorDialog.EventListener{

    // パーミッションリクエストコード
    private final int REQUEST_SELECT_IMAGE_FOLDER_PATH = 1;

    /**
     * Fragment-manager tags for the two dialog fragments shown by this screen.
     */
    private final static String TAG_THEME_COLOR_CHOICE_DIALOG = "TAG_THEME_COLOR_CHOICE_DIALOG";
    private final static String TAG_DESIGN_CHOICE_DIALOG = "TAG_DESIGN_CHOICE_DIALOG";
    /**
     * Fragment tag for the save-folder dialog shown on API 23 and above.
     */
    private final static String TAG_SAVE_FOLDER_SELECT_DIALOG = "TAG_SAVE_FOLDER_SELECT_DIALOG";

    /**
     * The same preferences instance is used by every handler and by setPrefView.
     */
    private SharedPreferences mPrefs;
    /**
     * Date patterns from resources; the list dialog shows each one applied to the sample date, and
     * the chosen pattern string itself is stored.
     */
    String[] mDateFormatArray;
    String[] mTimeFormatArray;
    /**
     * Labels indexed by the int stored under "KEY_NOTE_SORT_DRAG_TYPE".
     */
    String[] mTouchTypeArray;
    /**
     * Prefix removed from private folder paths when showImageSaveInfo displays them.
     */
    private String mExternalStoragePath;
    /**
     * Substituted for the folder-name placeholder in showImageSaveInfo.
     */
    private String mRemovableSdcardFolderName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferenceの取得
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // テーマカラーのセット(ツールバー作成前に実行必須)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The same color number is later used as an index into Utils.getThemeColorArray in
        // setPrefView.
        int colorNo = prefs.getInt("KEY_APP_THEME_COLOR_NO", Defines.DEFAULT_APP_THEME_COLOR_NO);
        Utils.setScreenTheme(this, colorNo);

        setContentView(R.layout.app_settings_form);

        // ツールバーを生成
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // デザインに従って背景を設定
        String design = prefs.getString("KEY_APP_DESIGN", "bg_shape_1_12");
        // The toolbar and the design row both read "KEY_APP_DESIGN" with the same fallback, so
        // they match before any design has been chosen.
        toolbar.setBackgroundResource(Utils.getDesignId(this, design));
        // ツールバーをアクションバーとして使用する
        setSupportActionBar(toolbar);
        // setSupportActionBar has just run, so the action bar is available here; the up arrow
        // arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // BackButtonの表示
        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setSubtitle(getString(R.string.title_system_setting));

        // 画面サイズ調整
        Utils.adjustScreenSize(this, (LinearLayout)findViewById(R.id.layout_screen));

        // リムーバブルSDカードのフルパスをセット
        Utils.setPrefRemovableSdcardPath(AppSettings.this, mPrefs);
        mRemovableSdcardFolderName = Utils.getRemovableSdcardFolderName(mPrefs);
        // Used only by showImageSaveInfo to shorten private paths.
        mExternalStoragePath  = Environment.getExternalStorageDirectory().getAbsolutePath(); // ローカルSDカードパス

        // 日時フォーマット
        mDateFormatArray = getResources().getStringArray(R.array.date_format_array);
        mTimeFormatArray = getResources().getStringArray(R.array.time_format_array);

        // タッチタイプ
        mTouchTypeArray = getResources().getStringArray(R.array.touch_type_array);

        // Version表示
        try {
            // If the package lookup throws, the exception is ignored and the version label keeps
            // its layout text.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView txt_version = (TextView)findViewById(R.id.txt_version);
            txt_version.setText(packageInfo.versionName);
        } catch (Exception e) {}

        // 各設定項目の初期値を設定する
        setPrefDefault();

        // 各設定項目を表示する
        setPrefView(null);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    // アクションバーのBackButtonクリック処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled; any other item returns false.
        switch (item.getItemId()) {
            case android.R.id.home: // BackButton
                this.finish();
                return true;
        }
        return false;
    }

    // 各設定項目の初期値を設定する
    private void setPrefDefault() {
        SharedPreferences.Editor editor = mPrefs.edit();

        // Each default is written only when absent, so a user's choice is never overwritten. commit
        // is synchronous, so setPrefView sees the value.
        if (mPrefs.getString("KEY_FILE_CHARSET", null) == null) {
            // ファイルの文字コード
            editor.putString("KEY_FILE_CHARSET", getString(R.string.file_charset_name));
        }
        // Copy and backup are on by default; storing "1" lets changeSwitch turn them off at the
        // first tap.
        if (!mPrefs.contains("KEY_COPY_PICK_IMAGE_FLG")) editor.putString("KEY_COPY_PICK_IMAGE_FLG", "1");
        if (!mPrefs.contains("KEY_IMAGE_BACKUP_FLG")) editor.putString("KEY_IMAGE_BACKUP_FLG", "1");

        editor.commit();
    }

    // 各設定項目を表示する
    private void setPrefView(String key) {
        // A null key redraws every section; a key redraws only its own section, and an unlisted
        // key redraws nothing.
        if (key == null || key.equals("KEY_APP_DESIGN")) {
            // デザイン
            String design = mPrefs.getString("KEY_APP_DESIGN", "bg_shape_1_12");
            View view_design = findViewById(R.id.view_design);
            view_design.setBackgroundResource(Utils.getDesignId(AppSettings.this, design));
        }

        if (key == null || key.equals("KEY_APP_THEME_COLOR_NO")) {
            // テーマカラー
            int colorNo = mPrefs.getInt("KEY_APP_THEME_COLOR_NO", Defines.DEFAULT_APP_THEME_COLOR_NO);
            // The stored color number must be a valid index into this array, or the lookup throws.
            int color[] = Utils.getThemeColorArray(AppSettings.this);
            View view_theme_color = findViewById(R.id.view_theme_color);
            view_theme_color.setBackgroundDrawable(Utils.getShapeOvalDrawable(color[colorNo]));
        }

        // Three keys share this section because the sample date text depends on the format, the
        // weekday flag and the full-year flag.
        if (key == null
                || key.equals("KEY_DATE_FORMAT")
                || key.equals("KEY_DATE_WEEK_FLG")
                || key.equals("KEY_DATE_FULL_FLG")) {
            // 日付のフォーマット
            TextView txt_date_format = (TextView)findViewById(R.id.txt_date_format);
            Date sampleDate = Utils.getSampleDate();
            // The sample date is formatted with a fixed pattern, and Utils.getDateText then
            // applies the user's settings to that text.
            String dtText = Defines.dateFmt.format(sampleDate);
            txt_date_format.setText(Utils.getDateText(AppSettings.this, dtText, mPrefs));

            SwitchCompat sw_show_week = (SwitchCompat)findViewById(R.id.sw_show_week);
            // Flags are stored as strings, and only "1" counts as on.
            sw_show_week.setChecked(mPrefs.getString("KEY_DATE_WEEK_FLG", "0").equals("1"));

            SwitchCompat sw_date_full = (SwitchCompat)findViewById(R.id.sw_date_full);
            sw_date_full.setChecked(mPrefs.getString("KEY_DATE_FULL_FLG", "0").equals("1"));
        }

        if (key == null || key.equals("KEY_TIME_FORMAT")) {
            // 時刻のフォーマット
            TextView txt_time_format = (TextView)findViewById(R.id.txt_time_format);
            Date sampleDate = Utils.getSampleDate();
            String dtText = Defines.dtFmt.format(sampleDate);
            // The dtFmt output must be at least 11 characters long; the text from index 11 onward
            // is passed on as the time text.
            String tmText = dtText.substring(11);
            txt_time_format.setText(Utils.getTimeText(AppSettings.this, tmText, mPrefs));
        }

        if (key == null || key.equals("KEY_IMAGE_SAVE_FOLDER")) {
            // 画像保存フォルダ
            String imageSaveFolderTitle = Utils.getImageSaveFolder(AppSettings.this, mPrefs);
            String saveFolderType = Utils.getImageSaveFolderType(AppSettings.this, mPrefs);

            TextView txt_image_save_folder = (TextView)findViewById(R.id.txt_image_save_folder);
            ImageView img_image_save_device = (ImageView)findViewById(R.id.img_image_save_device);
            // API 23 and above shows a folder title plus a device icon; older versions show the
            // full path with no icon.
            if (Build.VERSION.SDK_INT >= 23) {
                String dirName = Environment.DIRECTORY_PICTURES;
                String folderTitle = Utils.getFolderTitle(AppSettings.this, saveFolderType, dirName);
                txt_image_save_folder.setText(folderTitle);
                // A null or "OTHER_FOLDER" type hides the icon; a type that matches none of the
                // three branches leaves the icon as it was.
                if (saveFolderType == null || saveFolderType.equals("OTHER_FOLDER")) {
                    img_image_save_device.setVisibility(View.GONE);
                } else {
                    if (saveFolderType.equals("PRIVATE_FOLDER")) {
                        // A private value counts as SD card only when the placeholder starts the
                        // string (index 0). Public values below match the placeholder anywhere.
                        // The placeholders are in the stored value; getImageSaveFolder resolves them.
                        int index = mPrefs.getString("KEY_IMAGE_SAVE_FOLDER", "").indexOf("<REMOVABLE_SDCARD_PATH>");
                        if (index == 0) {
                            // Path:SDカード(Private)
                            img_image_save_device.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_sd_storage_black_24));
                        } else {
                            // Path:その他(Private)
                            img_image_save_device.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_phone_android_black_24));
                        }
                        img_image_save_device.setVisibility(View.VISIBLE);
                    } else if (saveFolderType.equals("PUBLIC_FOLDER")) {
                        int index = mPrefs.getString("KEY_IMAGE_SAVE_FOLDER", "").indexOf("<REMOVABLE_SDCARD_FOLDER_NAME>");
                        if (index >= 0) {
                            // Folder:SDカード(Public)
                            img_image_save_device.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_sd_storage_black_24));
                        } else {
                            // Folder:その他(Public)
                            img_image_save_device.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_phone_android_black_24));
                        }
                        img_image_save_device.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // SDK<23のときは、従来どおりフルパスを表示
                txt_image_save_folder.setText(imageSaveFolderTitle);
                img_image_save_device.setVisibility(View.GONE);
            }
        }

        if (key == null || key.equals("KEY_COPY_PICK_IMAGE_FLG")) {
            // 画像選択時・コピー保存フラグ
            SwitchCompat sw_copy_pick_image = (SwitchCompat)findViewById(R.id.sw_copy_pick_image);
            // The "1" fallback matches the default that setPrefDefault writes, so the switch
            // starts on.
            sw_copy_pick_image.setChecked(mPrefs.getString("KEY_COPY_PICK_IMAGE_FLG", "1").equals("1"));
        }

        if (key == null || key.equals("KEY_FILE_CHARSET")) {
            // ファイルの文字コード
            TextView txt_file_charset = (TextView)findViewById(R.id.txt_file_charset);
            txt_file_charset.setText(mPrefs.getString("KEY_FILE_CHARSET", getString(R.string.file_charset_name)));
        }

        if (key == null || key.equals("KEY_IMAGE_BACKUP_FLG")) {
            // 画像バックアップフラグ
            SwitchCompat sw_image_backup = (SwitchCompat)findViewById(R.id.sw_image_backup);
            sw_image_backup.setChecked(mPrefs.getString("KEY_IMAGE_BACKUP_FLG", "1").equals("1"));
        }

        if (key == null || key.equals("KEY_NOTE_SORT_DRAG_TYPE")) {
            // データの並び替えのドラッグ中のタッチタイプ
            TextView txt_note_sort_drag_type = (TextView)findViewById(R.id.txt_note_sort_drag_type);
            // The stored int is used directly as an index into mTouchTypeArray; with nothing
            // stored, index 1 is shown.
            txt_note_sort_drag_type.setText(mTouchTypeArray[mPrefs.getInt("KEY_NOTE_SORT_DRAG_TYPE", 1)]);
        }
    }

    // 設定項目クリック
    public void onPrefItemClick(View v) {
        // Handles row clicks; the clicked view's id selects the action, and an unknown id does
        // nothing.
        int id = v.getId();

        switch (id) {
            case R.id.pref_theme_color:
                // テーマカラークリック
                showThemeColorDialog();
                break;

            case R.id.pref_design:
                // デザインクリック
                showDesignChoiceDialog();
                break;

            case R.id.pref_date_format:
                // 日付のフォーマットクリック
                ArrayList<String> dateTextList = new ArrayList<String>();
                ArrayList<String> dateFormatList = new ArrayList<String>();
                // The display and value lists are built in step, so index i in the dialog maps to
                // pattern i.
                for (int i = 0; i < mDateFormatArray.length; i++) {
                    // SimpleDateFormat throws on an invalid pattern, so every resource pattern
                    // must be valid.
                    SimpleDateFormat sdf = new SimpleDateFormat(mDateFormatArray[i]);
                    dateTextList.add(sdf.format(Utils.getSampleDate()));
                    dateFormatList.add(mDateFormatArray[i]);
                }
                showSingleChoiceDialog(getString(R.string.label_date_format), "KEY_DATE_FORMAT", dateTextList, dateFormatList, false);
                break;

            case R.id.pref_show_week:
                // 日付に曜日を表示するフラグ
                changeSwitch("KEY_DATE_WEEK_FLG");
                break;

            case R.id.pref_date_full:
                // 日付の年を常にフル表示するか
                changeSwitch("KEY_DATE_FULL_FLG");
                break;

            case R.id.pref_time_format:
                // 時刻のフォーマットクリック
                ArrayList<String> timeTextList = new ArrayList<String>();
                ArrayList<String> timeFormatList = new ArrayList<String>();
                for (int i = 0; i < mTimeFormatArray.length; i++) {
                    SimpleDateFormat sdf = new SimpleDateFormat(mTimeFormatArray[i]);
                    timeTextList.add(sdf.format(Utils.getSampleDate()));
                    timeFormatList.add(mTimeFormatArray[i]);
                }
                showSingleChoiceDialog(getString(R.string.label_time_format), "KEY_TIME_FORMAT", timeTextList, timeFormatList, false);
                break;

            case R.id.pref_image_save_folder:
                // On API 23 and above the type dialog comes first, and its choice arrives in
                // onSaveFolderSelected.
                if (Build.VERSION.SDK_INT >= 23) {
                    String folderType = mPrefs.getString("KEY_IMAGE_SAVE_FOLDER_TYPE", "OTHER_FOLDER");
                    String folderPath = mPrefs.getString("KEY_IMAGE_SAVE_FOLDER", null);
                    String dirName = Environment.DIRECTORY_PICTURES;
                    SaveFolderSelectDialog dialog = SaveFolderSelectDialog.newInstance(folderType, folderPath, dirName, "KEY_IMAGE_SAVE_FOLDER");
                    dialog.show(getSupportFragmentManager(), TAG_SAVE_FOLDER_SELECT_DIALOG);
                } else {
                    // SDK<23のときは、従来どおりフルパスを選択させる
                    selectImageFolderPath();
                }
                break;

            case R.id.pref_copy_pick_image:
                // 画像選択時・コピー保存フラグ
                changeSwitch("KEY_COPY_PICK_IMAGE_FLG");
                break;

            case R.id.pref_file_charset:
                // ファイルの文字コードクリック
                Map<String, Charset> csMap = Charset.availableCharsets();
                ArrayList<String> csNameList = new ArrayList<String>();
                ArrayList<String> csList = new ArrayList<String>();
                for (Charset charset : csMap.values()) {
                    csNameList.add(charset.name());
                    csList.add(charset.name());
                }
                showSingleChoiceDialog(getString(R.string.label_file_charset), "KEY_FILE_CHARSET", csNameList, csList, false);
                break;

            case R.id.pref_image_backup:
                // 画像バックアップ
                changeSwitch("KEY_IMAGE_BACKUP_FLG");
                break;

            case R.id.pref_note_sort_drag_type:
                // データの並び替えのドラッグ中のタッチタイプクリック
                showSingleChoiceDialog(getString(R.string.label_note_sort_drag_type), "KEY_NOTE_SORT_DRAG_TYPE", mTouchTypeArray);
                break;
        }
    }

    /**
     * Handles the info icons beside rows; only the image-folder info is wired.
     */
    public void onPrefOptionClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.pref_image_save_folder_info:
                // 画像保存場所（Info）
                showImageSaveInfo();
                break;
        }
    }

    // デザイン選択
    private void showDesignChoiceDialog()
    {
        String design = mPrefs.getString("KEY_APP_DESIGN", "bg_shape_1_12");
        // The chosen design comes back through onDesignChoiceOk.
        NoteDesignDialog designDialog = NoteDesignDialog.newInstance(design);
        designDialog.show(getSupportFragmentManager(), TAG_DESIGN_CHOICE_DIALOG);
    }
    @Override
    public void onDesignChoiceOk(String design) {
        //--- Edit
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("KEY_APP_DESIGN", design);
        // The commit is synchronous, so setPrefView below reads the new design.
        editor.commit();

        //--- 設定画面をリフレッシュ
        setPrefView("KEY_APP_DESIGN");
    }

    // テーマカラー選択
    private void showThemeColorDialog()
    {
        int themeColorNo = mPrefs.getInt("KEY_APP_THEME_COLOR_NO", Defines.DEFAULT_APP_THEME_COLOR_NO);
        // The chosen number comes back through onThemeColorNoChoiceOk.
        ThemeColorDialog colorDialog = ThemeColorDialog.newInstance(themeColorNo);
        colorDialog.show(getSupportFragmentManager(), TAG_THEME_COLOR_CHOICE_DIALOG);
    }
    @Override
    public void onThemeColorNoChoiceOk(int themeColorNo) {
        //--- Edit
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("KEY_APP_THEME_COLOR_NO", themeColorNo);
        // The new color affects this screen's preview row only; the toolbar theme was set in
        // onCreate.
        editor.commit();

        //--- 設定画面をリフレッシュ
        setPrefView("KEY_APP_THEME_COLOR_NO");
    }

    // スイッチを切り替える
    private void changeSwitch(String prefKey) {
        String flg = mPrefs.getString(prefKey, "0");
        // Edit
        SharedPreferences.Editor editor = mPrefs.edit();
        // A stored "1" becomes "0". Any other value, including "0" and a missing flag, becomes "1";
        // flags shown on by default are stored as "1" in setPrefDefault.
        editor.putString(prefKey, (flg == null || flg.equals("1")) ? "0" : "1");
        // The commit is synchronous, so setPrefView reads the toggled value.
        editor.commit();
        // Refresh
        setPrefView(prefKey);
    }

    // ダイアログを表示（単一選択）
    private void showSingleChoiceDialog(String dialogTitle, final String fPrefKey, ArrayList<String> nameList, ArrayList<String> prefValList, boolean existUnset) {
        // If the stored value matches no entry, index stays 0 and the first item is checked; for
        // example, an unlisted charset checks the first charset.
        String flg = mPrefs.getString(fPrefKey, "");

        // When set, an unset entry with value "" is inserted into the caller's own lists; the
        // callers here pass false.
        if (existUnset) {
            nameList.add(0, getString(R.string.unset));
            prefValList.add(0, "");
        }

        String[] namesArray = nameList.toArray(new String[0]);
        // Final so the click listener can map the clicked position back to a stored value.
        final String[] valArray = prefValList.toArray(new String[0]);
        int index = 0;
        for (int i = 0; i < valArray.length; i++) {
            if (flg.equals(valArray[i])) {
                index = i;
                break;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setSingleChoiceItems(namesArray,
                        index,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Edit
                                SharedPreferences.Editor editor = mPrefs.edit();
                                // which is a position in namesArray, which lines up with valArray
                                // because both lists were built in parallel.
                                editor.putString(fPrefKey, valArray[which]);
                                editor.commit();

                                // Refresh
                                setPrefView(fPrefKey);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel stores nothing, and the preference keeps its old value.
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                    }
                })
                .create()
                .show();
    }

    // ダイアログを表示（単一選択）
    private void showSingleChoiceDialog(String dialogTitle, final String fPrefKey, String[] namesArray) {
        // The stored int is used as the checked position, so it must stay within the names array.
        // With nothing stored, 1 is marked, the item the row shows (setPrefView).
        int index = mPrefs.getInt(fPrefKey, 1);

        new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setSingleChoiceItems(namesArray,
                        index,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Edit
                                SharedPreferences.Editor editor = mPrefs.edit();
                                // The stored position later indexes mTouchTypeArray in
                                // setPrefView.
                                editor.putInt(fPrefKey, which);
                                editor.commit();

                                // Refresh
                                setPrefView(fPrefKey);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                    }
                })
                .create()
                .show();
    }

    // 保存フォルダが選択されたときのイベント
    @Override
    public void onSaveFolderSelected(String prefKey, String folderType, String folderPath) {
        // For "OTHER_FOLDER" nothing is stored here; onFileSelected writes the type and path once
        // a folder is picked.
        if (folderType.equals("OTHER_FOLDER")) {
            //// その他フォルダが選択された⇒フォルダ選択ダイアログを表示
            boolean isGranted = Utils.checkAppPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE",
                    REQUEST_SELECT_IMAGE_FOLDER_PATH);
            // If permission is not yet granted, onRequestPermissionsResult opens the folder picker
            // after a grant.
            if (isGranted) {
                selectImageFolderPath();
            }
        } else {
            //// フォルダタイプとフォルダパスを更新
            SharedPreferences.Editor editor = mPrefs.edit();

            // Only "KEY_IMAGE_SAVE_FOLDER" stores anything; any other key commits an empty edit
            // and only redraws its row.
            if (prefKey.equals("KEY_IMAGE_SAVE_FOLDER")) {
                editor.putString("KEY_IMAGE_SAVE_FOLDER_TYPE", folderType);
                editor.putString("KEY_IMAGE_SAVE_FOLDER", folderPath);

                // Public領域でSDカードを選択の場合はアクセスステータスをセット
                if (folderType.equals("PUBLIC_FOLDER")) {
                    int i = folderPath.indexOf("<REMOVABLE_SDCARD_FOLDER_NAME>");
                    if (i >= 0) {
                        // The status is set to 1 only for a public SD card folder; this screen
                        // never resets it.
                        editor.putInt("KEY_SDCARD_PICTURES_FOLDER_ACCESS_STATUS", 1);
                    }
                }
            }

            editor.commit();
            setPrefView(prefKey);
        }
    }

    // 画像保存フォルダパスを選択
    private void selectImageFolderPath() {
        String folderType = mPrefs.getString("KEY_IMAGE_SAVE_FOLDER_TYPE", null);
        String initFolderPath = null;
        // The stored path is offered as the start folder only when the current type is
        // "OTHER_FOLDER" or unset; otherwise the picker gets null.
        if (folderType == null || folderType.equals("OTHER_FOLDER")) {
            initFolderPath = mPrefs.getString("KEY_IMAGE_SAVE_FOLDER", null);
        }

        // Opens the picker in folder mode with a "jpg" extension filter and the SAVE action; its
        // result comes to onFileSelected.
        FileSelectDialog dialog = FileSelectDialog.newInstance(Defines.FileOpeMode.SELECT_FOLDER,
                new String[]{"jpg"}, initFolderPath,
                getString(R.string.label_image_save_folder), Defines.FileAction.SAVE);
        dialog.show(getSupportFragmentManager(), "TAG_FILE_SELECT_DIALOG");
    }
    // フォルダが選択されたときのイベント
    @Override
    public void onFileSelected(Defines.FileAction fileAction, String destFolder) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // A folder picked here is always stored as type "OTHER_FOLDER", whatever fileAction holds.
        editor.putString("KEY_IMAGE_SAVE_FOLDER_TYPE", "OTHER_FOLDER");
        editor.putString("KEY_IMAGE_SAVE_FOLDER", destFolder);
        editor.commit();
        setPrefView("KEY_IMAGE_SAVE_FOLDER");
    }

    // パーミッション要求の結果を受け取るメソッド
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SELECT_IMAGE_FOLDER_PATH:
                // 画像保存フォルダ選択パーミッション
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // パーミッションを得られた場合：処理在り
                    selectImageFolderPath();
                }

                break;
        }
    }

    // 画像保存場所のInfo表示
    private void showImageSaveInfo() {
        String message = "";
        String imageSaveFolderPath = mPrefs.getString("KEY_IMAGE_SAVE_FOLDER", null);
        Utils.getFolderTitle(AppSettings.this, "KEY_IMAGE_SAVE_FOLDER_TYPE", "OTHER_FOLDER");

        message += "[ " + getString(R.string.label_folder) + " ]\n";

        // A stored value containing "://" is handled as a public location, and anything else as a
        // file path.
        if (imageSaveFolderPath.indexOf("://") >= 0) {
            // Public values match the folder-name placeholder anywhere in the string.
            int index = imageSaveFolderPath.indexOf("<REMOVABLE_SDCARD_FOLDER_NAME>");
            if (index >= 0) {
                // Folder:SDカード(Public)
                message += getString(R.string.label_sdcard) + "\n";
                message += imageSaveFolderPath.replaceAll("<REMOVABLE_SDCARD_FOLDER_NAME>", mRemovableSdcardFolderName) + "\n";
            } else {
                // Folder:その他(Public)
                message += getString(R.string.label_internal_shared_storage) + "\n";
                message += imageSaveFolderPath + "\n";
            }
        } else {
            // Private values count as SD card only when the placeholder starts the string.
            int index = imageSaveFolderPath.indexOf("<REMOVABLE_SDCARD_PATH>");
            if (index == 0) {
                // Path:SDカード(Private)
                message += getString(R.string.label_sdcard) + "\n";
                // Removing the placeholder from "<REMOVABLE_SDCARD_PATH>/Pictures" leaves
                // "/Pictures", and the line below trims it to "Pictures".
                String path = imageSaveFolderPath.replaceAll("<REMOVABLE_SDCARD_PATH>", "");
                if (path.length() >= 1 && path.substring(0, 1).equals("/")) { path = path.substring(1); }
                message += path + "\n";
            } else {
                // Path:その他(Private)
                message += getString(R.string.label_internal_shared_storage) + "\n";
                // If the storage path is "/sdcard", a stored "/sdcard/Pictures" becomes
                // "/Pictures" here and then "Pictures".
                String path = imageSaveFolderPath.replaceAll(mExternalStoragePath, "");
                if (path.length() >= 1 && path.substring(0, 1).equals("/")) { path = path.substring(1); }
                message += path + "\n";
            }
        }

        // The file-name part is fixed text from resources and does not depend on the folder.
        message += "\n[ " + getString(R.string.label_image_file_name) + " ]\n";
        message += getString(R.string.image_file_name) + "\n";

        // DialogBoxを表示
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_image_save_folder)
                .setMessage(message)
                .create()
                .show();
    }
}
