/*
 * Shows and edits a set of display options for one note item, then hands them back to the calling
 * screen. onCreate reads every value from the launching Intent's extras, falling back to defaults,
 * and copies them into the switches and text views. The three list-based settings are stored as
 * indexes into string arrays from resources and shown as the text at that index. Tapping a row in
 * onPrefItemClick either flips a boolean or opens a single-choice dialog whose pick updates the
 * field and its label at once. Pressing Up or Back runs returnDataFinish, which puts the current
 * values into a result Intent with RESULT_OK and closes the screen.
 */
package com.drarofen.notemade;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

public class NoteSettingsOption1 extends AppCompatActivity {
    private String mNoteTitle;
    private String mTitle;
    /**
     * Read from the launching Intent and written back unchanged into the result, alongside the
     * edited values.
     */
    private String mResultKey;
    private boolean mMultipleFlg;
    /**
     * Kept between 1 and 5 by the max lines dialog, which maps list position p to p + 1.
     */
    private int mMaxLines;
    /**
     * Index into mFontSizeTextArray, not a size; it must be a valid position in that array, since
     * onCreate reads the array at this index.
     */
    private int mFontSizeIdx;
    private boolean mShowLabelFlg;
    /**
     * Index into mFieldDelimiterArray, defaulting to 0 when the extra is absent.
     */
    private int mFieldDelimiterIdx;

    private String[] mFontSizeTextArray;
    private String[] mFieldDelimiterArray;

    private SwitchCompat mSwMultipleChoice;
    private TextView mTxtMaxLines;
    private TextView mTxtFontSize;
    private SwitchCompat mSwShowLabel;
    private TextView mTxtFieldDelimiter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // These defaults stay in effect for styling the screen when the Intent is null.
        String noteDesign = "";
        int themeColorNo = 0;
        Intent intent = getIntent();
        if(intent != null) {
            mResultKey = intent.getStringExtra("KEY_RESULT_KEY");
            mTitle = intent.getStringExtra("KEY_TITLE");
            mNoteTitle = intent.getStringExtra("C_NOTE_TITLE");
            mMultipleFlg = intent.getBooleanExtra("KEY_MULTIPLE_FLG", false);
            mMaxLines = intent.getIntExtra("KEY_TEXT_MAX_LINES", 1);
            // Defaults apply only to missing extras: a single line, font size position 2, and the
            // first delimiter in the array.
            mFontSizeIdx = intent.getIntExtra("KEY_FONT_SIZE_IDX", 2);
            mShowLabelFlg = intent.getBooleanExtra("KEY_SHOW_LABEL_FLG", false);
            mFieldDelimiterIdx = intent.getIntExtra("KEY_FIELD_DELIMITER_IDX", 0);

            noteDesign = intent.getStringExtra("C_NOTE_DESIGN");
            themeColorNo = intent.getIntExtra("C_THEME_COLOR_NO", 0);
        }
        else {
            finish();
        }
        Utils.setScreenTheme(this, themeColorNo);

        setContentView(R.layout.note_setting_option1_form);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(Utils.getDesignId(this, noteDesign));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mNoteTitle);
        // The subtitle joins the item title from the extras with the settings label, e.g. an item
        // titled Price gives "Price - " followed by that label.
        String subTitle = mTitle + " - " + getString(R.string.label_settings);
        actionBar.setSubtitle(subTitle);

        Utils.adjustScreenSize(this, (LinearLayout) findViewById(R.id.layout_screen));

        Resources res = getResources();
        mFontSizeTextArray = res.getStringArray(R.array.font_size_array);
        mFieldDelimiterArray = res.getStringArray(R.array.field_delimiter_array);

        mSwMultipleChoice = findViewById(R.id.sw_multiple_choice);
        mTxtMaxLines = findViewById(R.id.txt_max_lines);
        mTxtFontSize = findViewById(R.id.txt_font_size);
        mSwShowLabel = findViewById(R.id.sw_show_label);
        mTxtFieldDelimiter = findViewById(R.id.txt_field_delimiter);

        mSwMultipleChoice.setChecked(mMultipleFlg);
        mTxtMaxLines.setText(Integer.toString(mMaxLines));
        // The stored index selects the visible text; for example index 2 shows the third entry of
        // font_size_array.
        mTxtFontSize.setText(mFontSizeTextArray[mFontSizeIdx]);
        mSwShowLabel.setChecked(mShowLabelFlg);
        mTxtFieldDelimiter.setText(mFieldDelimiterArray[mFieldDelimiterIdx]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the Up arrow is handled here; returning false for other items leaves them to the
        // default handling.
        switch(item.getItemId()) {
            case android.R.id.home:
                returnDataFinish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of Back triggers the result, and the up event is ignored; the
        // event is still passed to super afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // 戻るボタン処理
                    returnDataFinish();
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    // データ返して終了させる処理
    private void returnDataFinish() {

        Intent intent = new Intent();

        // Every value is sent back whether or not it was changed, so the caller always receives a
        // full set.
        intent.putExtra("KEY_RESULT_KEY", mResultKey);
        intent.putExtra("KEY_MULTIPLE_FLG", mMultipleFlg);
        intent.putExtra("KEY_TEXT_MAX_LINES", mMaxLines);
        intent.putExtra("KEY_FONT_SIZE_IDX", mFontSizeIdx);
        intent.putExtra("KEY_SHOW_LABEL_FLG", mShowLabelFlg);
        intent.putExtra("KEY_FIELD_DELIMITER_IDX", mFieldDelimiterIdx);

        // RESULT_OK is set even when nothing was edited.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    // 設定項目クリック時の処理
    public void onPrefItemClick(View view) {

        // The clicked view's id picks the setting. The two switches are toggled by flipping the
        // field and then syncing the SwitchCompat, while the other rows open a dialog. Ids not
        // listed are ignored.
        switch(view.getId()) {
            case R.id.pref_multiple_choice :
                mMultipleFlg = !mMultipleFlg;
                mSwMultipleChoice.setChecked(mMultipleFlg);
                break;
            case R.id.pref_max_lines :
                showMaxLinesDialog();
                break;
            case R.id.pref_font_size:
                showFontSizeDialog();
                break;
            case R.id.pref_show_label:
                mShowLabelFlg = !mShowLabelFlg;
                mSwShowLabel.setChecked(mShowLabelFlg);
                break;
            case R.id.pref_field_delimiter:
                showFieldDelimiterDialog();
                break;
        }
    }

    // 最大行数選択ダイアログ表示
    private void showMaxLinesDialog() {

        // Fixed choices; list position p means p + 1 lines, so the range is 1 to 5.
        final String[] maxLinesList = {"1", "2", "3", "4", "5"};

        // Preselects position mMaxLines - 1, so 3 lines checks the third item. A tap applies at
        // once and closes the dialog, and Cancel leaves mMaxLines unchanged.
        AlertDialog alertDialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.label_max_lines)
                .setSingleChoiceItems(
                    maxLinesList,
                    mMaxLines - 1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // クリック時の処理
                            mMaxLines = which + 1;
                            // Picking the fifth item (which = 4) stores 5 and shows "5".
                            mTxtMaxLines.setText(Integer.toString(mMaxLines));
                            dialog.dismiss();
                        }
                    })
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        alertDialog.show();
    }

    // 文字サイズ選択ダイアログ表示
    private void showFontSizeDialog() {

        // Entries come from the same array used to label the row, so the checked item matches the
        // current label.
        AlertDialog alertDialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.label_font_size)
                .setSingleChoiceItems(
                    mFontSizeTextArray,
                    mFontSizeIdx,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // クリック時の処理
                            mFontSizeIdx = which;
                            // The label is refreshed immediately; the value itself only leaves
                            // this screen when returnDataFinish runs.
                            mTxtFontSize.setText(mFontSizeTextArray[mFontSizeIdx]);
                            dialog.dismiss();
                        }
                    })
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        alertDialog.show();
    }

    // 項目区切文字選択ダイアログ表示
    private void showFieldDelimiterDialog() {

        // Follows the same pattern as the font size dialog: the current index is preselected, and
        // a tap stores the new index and label.
        AlertDialog alertDialog =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.label_field_delimiter)
                        .setSingleChoiceItems(
                                mFieldDelimiterArray,
                                mFieldDelimiterIdx,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // クリック時の処理
                                        mFieldDelimiterIdx = which;
                                        mTxtFieldDelimiter.setText(mFieldDelimiterArray[mFieldDelimiterIdx]);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();

        alertDialog.show();
    }
}
