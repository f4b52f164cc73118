/*
 * Edits two thumbnail display settings for a note and returns them to the caller. Both settings
 * arrive as Intent extras holding indexes into resource string arrays, and onCreate shows the text
 * at each index. onPrefItemClick opens a single-choice dialog for the tapped row; the dialog
 * stores the chosen index and refreshes its label. On Up or Back, returnDataFinish puts both
 * indexes into a result Intent with RESULT_OK and finishes.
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
import androidx.appcompat.widget.Toolbar;

public class NoteSettingsOption2 extends AppCompatActivity {
    private String mNoteTitle;
    private int mThumbnailSizeIdx;
    /**
     * Index into mViewPositionArray, like mThumbnailSizeIdx.
     */
    private int mThumbnailPosition;

    private String[] mThumbnailSizeArray;
    private String[] mViewPositionArray;

    private TextView mTxtThumbnailSize;
    private TextView mTxtThumbnailPosition;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // These defaults stay in use for styling when no Intent is present.
        String noteDesign = "";
        int themeColorNo = 0;
        Intent intent = getIntent();
        if(intent != null) {
            // Only used as the toolbar title; it is not sent back.
            mNoteTitle = intent.getStringExtra("C_NOTE_TITLE");
            // Both values default to index 0 when absent. mThumbnailSizeIdx holds an index into
            // thumbnail_size_array, not a size.
            mThumbnailSizeIdx = intent.getIntExtra("KEY_THUMBNAIL_SIZE_IDX", 0);
            mThumbnailPosition = intent.getIntExtra("KEY_THUMBNAIL_POSITION", 0);

            noteDesign = intent.getStringExtra("C_NOTE_DESIGN");
            themeColorNo = intent.getIntExtra("C_THEME_COLOR_NO", 0);
        }
        else {
            finish();
        }
        Utils.setScreenTheme(this, themeColorNo);

        setContentView(R.layout.note_setting_option2_form);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(Utils.getDesignId(this, noteDesign));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mNoteTitle);
        // The subtitle is built only from string resources, so it does not depend on any extra.
        String subTitle = getString(R.string.label_thumbnail) + " - " + getString(R.string.label_settings);
        actionBar.setSubtitle(subTitle);

        Utils.adjustScreenSize(this, (LinearLayout) findViewById(R.id.layout_screen));

        Resources res = getResources();
        mThumbnailSizeArray = res.getStringArray(R.array.thumbnail_size_array);
        mViewPositionArray = res.getStringArray(R.array.view_position_array);

        mTxtThumbnailSize =  findViewById(R.id.txt_thumbnail_size);
        mTxtThumbnailPosition =  findViewById(R.id.txt_thumbnail_position);

        // Both indexes must be valid positions in their arrays, since they are read directly;
        // index 0 shows the first entry.
        mTxtThumbnailSize.setText(mThumbnailSizeArray[mThumbnailSizeIdx]);
        mTxtThumbnailPosition.setText(mViewPositionArray[mThumbnailPosition]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up is the only menu item handled; other ids return false.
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
        // Back acts on key-down only and triggers the same return path as Up; super still receives
        // the event.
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

        // Only the two indexes are returned; the title and design extras are not sent back.
        intent.putExtra("KEY_THUMBNAIL_SIZE_IDX", mThumbnailSizeIdx);
        intent.putExtra("KEY_THUMBNAIL_POSITION", mThumbnailPosition);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    // 設定項目クリック時の処理
    public void onPrefItemClick(View view) {

        // Each row id opens its own dialog; any other id does nothing.
        switch(view.getId()) {
            case R.id.pref_thumbnail_size :
                showThumbnailSizeDialog();
                break;
            case R.id.pref_thumbnail_position :
                showThumbnailPositionDialog();
                break;
        }
    }

    // サムネイルイメージサイズ選択ダイアログ表示
    private void showThumbnailSizeDialog() {

        // The current index is preselected. Tapping an item applies it immediately and closes the
        // dialog, while Cancel keeps the old index.
        AlertDialog alertDialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.label_image_size)
                .setSingleChoiceItems(
                    mThumbnailSizeArray,
                    mThumbnailSizeIdx,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // クリック時の処理
                            mThumbnailSizeIdx = which;
                            // For example, tapping the second entry stores 1 and shows
                            // thumbnail_size_array[1].
                            mTxtThumbnailSize.setText(mThumbnailSizeArray[mThumbnailSizeIdx]);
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

    // サムネイルイメージの表示位置ダイアログ表示
    private void showThumbnailPositionDialog() {

        // The position uses the same flow as the size, with view_position_array.
        AlertDialog alertDialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.label_view_position)
                .setSingleChoiceItems(
                    mViewPositionArray,
                    mThumbnailPosition,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // クリック時の処理
                            mThumbnailPosition = which;
                            mTxtThumbnailPosition.setText(mViewPositionArray[mThumbnailPosition]);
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
