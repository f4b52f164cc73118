/*
 * Shows the fields of either the main list or the trash list one per page in a swipeable pager,
 * and lets the user edit, delete, move to trash or restore them. Both lists arrive as lists of
 * maps in the launching intent, are changed by this activity, and go back to the caller in the
 * result intent when it finishes. The active menu value read at start decides which list the
 * pager, menu and page counter use. When an action targets the only remaining field of its list,
 * the activity leaves the list alone and finishes with a request action and that field's key so
 * the caller carries it out. Otherwise it changes the list, rebuilds the pager adapter, picks a
 * nearby page and refreshes the page counter.
 */
package com.drarofen.notemade;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The two field lists are the state shared by the adapter, the page counter and every action;
 * pager position i maps to index i of the active list.
 */
public class NoteField extends AppCompatActivity implements NoteFieldFragment.EventListener,
        ViewPager.OnPageChangeListener{

    private ViewPager mPager;
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    /** Edit mode. */
    private Defines.EditMode mEditMode;

    /** Active menu. */
    private Defines.ActiveMenu mActiveMenu;

    /** Field list */
    ArrayList<HashMap<String, Object>> mFieldList;
    /** Trash field list */
    ArrayList<HashMap<String, Object>> mTrashFieldList;


    /** Toolbar */
    private Toolbar mToolbar;

    /** Moving field key */
    private int mMoveFieldKey;
    /** Moving field index */
    private int mMoveFieldIdx;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String theme = "";
        int themeColorNo = 0;
        // With -1 as the default key, a missing extra normally matches no field, so the pager
        // stays on page 0.
        int startFieldKey = -1;

        if (intent != null) {

            // Unchecked casts: the extras must hold the list, enum and map types the caller put
            // in, or a ClassCastException follows.
            mFieldList = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("KEY_LIST_MAIN");

            mTrashFieldList = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("KEY_LIST_TRASH");

            mEditMode = (Defines.EditMode) intent.getSerializableExtra("KEY_EDIT_MODE");

            mActiveMenu = (Defines.ActiveMenu) intent.getSerializableExtra("KEY_ACTIVE_MENU");

            theme = intent.getStringExtra("C_NOTE_DESIGN");

            themeColorNo = intent.getIntExtra("C_THEME_COLOR_NO", 0);

            startFieldKey = intent.getIntExtra("C_FIELD_KEY", -1);

        } else {
            finish();
        }


        // Initialize theme
        Utils.setScreenTheme(this, themeColorNo);

        // Set soft input mode
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        setContentView(R.layout.note_field_form);


        // Trash pages get a gray background and main pages a white one, so the user can tell which
        // list is open.
        FrameLayout layoutScreen = (FrameLayout)findViewById(R.id.layout_screen);
        if (mActiveMenu == Defines.ActiveMenu.TRASH) {
            layoutScreen.setBackgroundColor(getResources().getColor(R.color.slightGray));
        } else {
            layoutScreen.setBackgroundColor(getResources().getColor(R.color.white));
        }


        // Set toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_field_edit));
        // The toolbar background is looked up from the theme name passed in the intent.
        mToolbar.setBackgroundResource(Utils.getDesignId(this, theme));
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is created after both lists and mActiveMenu are set, because getCount and
        // getItem read them.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(this);

        // Start field
        if (mActiveMenu == Defines.ActiveMenu.MAIN) {
            int size = mFieldList.size();
            for (int i = 0; i < size; i++) {
                // The (int) cast unboxes the stored key, so every C_FIELD_KEY value must be an
                // Integer.
                if (startFieldKey == (int)mFieldList.get(i).get("C_FIELD_KEY")) {
                    mPager.setCurrentItem(i);
                    break;
                }
            }
        } else {
            int size = mTrashFieldList.size();
            for (int i = 0; i < size; i++) {
                if (startFieldKey == (int)mTrashFieldList.get(i).get("C_FIELD_KEY")) {
                    mPager.setCurrentItem(i);
                    break;
                }
            }
        }

        // Called directly because setCurrentItem reports no page change when the start field is at
        // index 0 or not found, and the subtitle would stay empty.
        changedPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The main list gets the field menu and the trash list gets the trash menu, so the
        // available actions depend on the list being shown.
        if (mActiveMenu == Defines.ActiveMenu.MAIN) {
            inflater.inflate(R.menu.field_property_menu, menu);
        } else {
            inflater.inflate(R.menu.trash_item_menu, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Deletion can't be undone, so it goes through a confirmation dialog first.
            case R.id.menu_delete:
                confirmDelete();

                break;

            case R.id.menu_move_trash:
                moveTrash();

                break;

            case R.id.menu_restore:
                restoreTrash();

                break;

            // The toolbar's up arrow ends editing the same way as the back button.
            case android.R.id.home:
                endEdit();
                break;

            default:
                // Don't consume the menu event.
                ret = false;
                break;
        }

        return ret;
    }


    // Button BACK
    @Override
    public void onBackPressed() {

        endEdit();
    }


    // End field
    private void endEdit() {
        // With getItemPosition returning POSITION_NONE, this makes the adapter drop and rebuild
        // its pages.
        mPagerAdapter.notifyDataSetChanged();

        Intent intent = new Intent();

        // Request action
        intent.putExtra("KEY_LIST_MAIN", mFieldList);
        intent.putExtra("KEY_LIST_TRASH", mTrashFieldList);
        // NONE tells the caller to take the returned lists as they are, with no extra action.
        intent.putExtra("KEY_REQUEST_ACTION", Defines.RequestAction.NONE);
        setResult(RESULT_OK, intent);
        finish();
    }


    /*
    * Move field to trash
    * */
    private void moveTrash() {

        // With two or more fields the move is done here; the last main field is handed back to the
        // caller instead.
        if (mFieldList.size() > 1) {
            executeMoveTrash();

        } else {
            // Last field: let the caller move it to trash
            Intent intent = new Intent();

            // Request action
            intent.putExtra("KEY_LIST_MAIN", mFieldList);
            intent.putExtra("KEY_LIST_TRASH", mTrashFieldList);
            intent.putExtra("KEY_REQUEST_ACTION", Defines.RequestAction.MOVE_TRASH);
            // Only one field is left, so index 0 is the field being moved.
            intent.putExtra("C_FIELD_KEY", (int)mFieldList.get(0).get("C_FIELD_KEY"));
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    // Execute move field to trash
    private void executeMoveTrash() {
        // The index and key are saved in fields so the snackbar's undo can find and reinsert this
        // field; they hold only the most recent move.
        mMoveFieldIdx = mPager.getCurrentItem();
        HashMap<String, Object> moveField = mFieldList.get(mMoveFieldIdx);
        mMoveFieldKey = (int) moveField.get("C_FIELD_KEY");

        mFieldList.remove(mMoveFieldIdx);
        // The field is appended to the end of the trash list.
        mTrashFieldList.add(moveField);


        // Refresh pager
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        int currentPos;
        // Example: with 3 fields, removing index 2 leaves size 2 <= 2, so page 1 is shown;
        // removing index 0 keeps page 0, which now shows the next field.
        if (mFieldList.size() <= mMoveFieldIdx) {
            currentPos = mMoveFieldIdx - 1;
        } else {
            currentPos = mMoveFieldIdx;
        }
        mPager.setCurrentItem(currentPos);


        changedPage();

        // Show moved
        String msg = getResources().getQuantityString(R.plurals.msg_moved_trash, 1, 1);
        // The long snackbar offers undo, which calls cancelMoveTrash with the saved key and index.
        Snackbar.make(mPager, msg, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelMoveTrash();

                    }

                }).show();
    }


    // Cancel move trash.
    private void cancelMoveTrash() {
        HashMap<String, Object> trashField;
        int size = mTrashFieldList.size();
        for (int i = 0; i < size; i++) {
            trashField = mTrashFieldList.get(i);
            // The field is found in the trash by key rather than by position, because the trash
            // list may have grown since the move.
            if (mMoveFieldKey == (int)trashField.get("C_FIELD_KEY")) {
                mTrashFieldList.remove(i);
                // Reinserting at the saved index puts the field back in its old place in the main
                // list.
                mFieldList.add(mMoveFieldIdx, trashField);
                break;
            }
        }

        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // The pager returns to the restored field's page.
        mPager.setCurrentItem(mMoveFieldIdx);

        changedPage();
    }



    /*
    * Restore field from trash
    * */
    private void restoreTrash() {

        // With two or more trash fields the restore is done here; the last trash field is handed
        // back to the caller.
        if (mTrashFieldList.size() > 1) {
            executeRestoreTrash();

        } else {
            // Restore field
            Intent intent = new Intent();

            // Request action
            intent.putExtra("KEY_LIST_MAIN", mFieldList);
            intent.putExtra("KEY_LIST_TRASH", mTrashFieldList);
            intent.putExtra("KEY_REQUEST_ACTION", Defines.RequestAction.RESTORE);
            intent.putExtra("C_FIELD_KEY", (int)mTrashFieldList.get(0).get("C_FIELD_KEY"));
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    // Restore field from trash
    private void executeRestoreTrash() {
        // position is read from the pager and used as an index into the trash list, since the
        // pager shows the trash list in this mode.
        mPagerAdapter.notifyDataSetChanged();
        int position = mPager.getCurrentItem();

        HashMap<String, Object> restoreField = mTrashFieldList.get(position);
        mTrashFieldList.remove(position);
        // Restored fields go to the end of the main list, not to their old place.
        mFieldList.add(restoreField);

        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        int currentPos;
        // Same page choice as after a move: e.g. restoring the last of 4 trash pages (index 3)
        // leaves size 3, so page 2 is shown.
        if (mTrashFieldList.size() <= position) {
            currentPos = position - 1;
        } else {
            currentPos = position;
        }
        mPager.setCurrentItem(currentPos);

        changedPage();

        // Show restored
        String msg = getResources().getQuantityString(R.plurals.msg_restored_trash, 1, 1);
        Snackbar.make(mPager, msg, Snackbar.LENGTH_SHORT).show();
    }


    /*
    * Show delete dialog
    */
    private void confirmDelete() {

        // The negative button does nothing, so cancelling just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_confirm_delete)
                .setMessage(R.string.msg_cannot_undo)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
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


    // Delete note field
    private void delete() {

        // Each list has its own last-field check, because the pager shows only one of them at a
        // time.
        if (mActiveMenu == Defines.ActiveMenu.MAIN) {
            if (mFieldList.size() > 1) {
                executeDelete();

            } else {
                Intent intent = new Intent();

                // Request action
                intent.putExtra("KEY_LIST_MAIN", mFieldList);
                intent.putExtra("KEY_LIST_TRASH", mTrashFieldList);
                intent.putExtra("KEY_REQUEST_ACTION", Defines.RequestAction.DELETE);
                // With one field left, index 0 is the field to delete, and the caller removes it.
                intent.putExtra("C_FIELD_KEY", (int)mFieldList.get(0).get("C_FIELD_KEY"));
                setResult(RESULT_OK, intent);
                finish();
            }

        } else {

            if (mTrashFieldList.size() > 1) {
                executeDelete();

            } else {
                Intent intent = new Intent();

                // Request action
                intent.putExtra("KEY_LIST_MAIN", mFieldList);
                intent.putExtra("KEY_LIST_TRASH", mTrashFieldList);
                intent.putExtra("KEY_REQUEST_ACTION", Defines.RequestAction.DELETE);
                intent.putExtra("C_FIELD_KEY", (int)mTrashFieldList.get(0).get("C_FIELD_KEY"));
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }


    // Execute delete field
    private void executeDelete() {
        // The current page index is the index of the field in the active list.
        int position = mPager.getCurrentItem();
        if (mActiveMenu == Defines.ActiveMenu.MAIN) {
            mFieldList.remove(position);
        } else {
            mTrashFieldList.remove(position);
        }
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        int currentPos;
        if (mActiveMenu == Defines.ActiveMenu.MAIN) {
            // If the deleted field was the last page, the pager steps back one; otherwise it stays
            // on the index, which now shows the following field.
            if (mFieldList.size() <= position) {
                currentPos = position - 1;
            } else {
                currentPos = position;
            }
        } else {
            if (mTrashFieldList.size() <= position) {
                currentPos = position - 1;
            } else {
                currentPos = position;
            }
        }
        mPager.setCurrentItem(currentPos);

        changedPage();

        // Show delete info
        String msg = getString(R.string.msg_deleted, getString(R.string.label_field));
        Snackbar.make(mPager, msg, Snackbar.LENGTH_SHORT).show();
    }


    /**
     * Update page info and page arrows
     * */
    private void changedPage() {
        // The pager index is 0-based, so 1 is added for display; e.g. index 2 in a list of 5 gives
        // the subtitle "3 / 5".
        int current = mPager.getCurrentItem() + 1;
        int totalPage;
        if (mActiveMenu == Defines.ActiveMenu.MAIN) {
            totalPage = mFieldList.size();
        } else {
            totalPage = mTrashFieldList.size();
        }

        String pageInfo = current + " / " + totalPage;
        mToolbar.setSubtitle(pageInfo);

        ImageView imgPrev = (ImageView) findViewById(R.id.img_pagePrev);
        ImageView imgNext = (ImageView) findViewById(R.id.img_pageNext);

        // The previous arrow is hidden on the first page; elsewhere it is shown at full opacity
        // and faded out over 2000 ms as a short hint.
        if (current == 1) {
            imgPrev.setVisibility(View.GONE);
        } else {
            imgPrev.setVisibility(View.VISIBLE);
            imgPrev.setAlpha(1.0f);
            imgPrev.animate().alpha(0f).setDuration(2000).setListener(null);
        }

        // The next arrow is hidden on the last page; a one-field list hides both arrows.
        if (current == totalPage) {
            imgNext.setVisibility(View.GONE);
        } else {
            imgNext.setVisibility(View.VISIBLE);
            imgNext.setAlpha(1.0f);
            imgNext.animate().alpha(0f).setDuration(2000).setListener(null);
        }
    }


    /**
     * Fragment handler
     * */
    @Override
    public void onChangeFieldInfo(HashMap<String, Object> field) {

        // Called by a page fragment when its field changes. The map with the same key is replaced
        // in the active list, so the change goes back with the lists at the end.
        if (mActiveMenu == Defines.ActiveMenu.MAIN) {
            int size = mFieldList.size();
            for (int i = 0; i < size; i++) {
                // Keys are compared with equals, because == on boxed values compares references.
                if (field.get("C_FIELD_KEY").equals(mFieldList.get(i).get("C_FIELD_KEY"))) {
                    mFieldList.set(i, field);
                    break;
                }
            }
        } else {
            int size = mTrashFieldList.size();
            for (int i = 0; i < size; i++) {
                if (field.get("C_FIELD_KEY").equals(mTrashFieldList.get(i).get("C_FIELD_KEY"))) {
                    mTrashFieldList.set(i, field);
                    break;
                }
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Every page change updates the subtitle and replays the arrow hint.
        changedPage();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Lets other code redraw the pages and the page counter after the shared lists change.
     */
    public void pagerRefresh() {
        mPagerAdapter.notifyDataSetChanged();
        changedPage();
    }



    /**
     * A pager adapter that shows one NoteFieldFragment per field of the active list.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page's fragment is built from the active list at the time it is created, together
         * with the edit mode.
         */
        @Override
        public Fragment getItem(int position) {
            HashMap<String, Object> fieldInfo;
            if (mActiveMenu == Defines.ActiveMenu.MAIN) {
                fieldInfo = mFieldList.get(position);
            } else {
                fieldInfo = mTrashFieldList.get(position);
            }

            return NoteFieldFragment.newInstance(fieldInfo, mEditMode, false);
        }

        /**
         * The page count follows the active list, so a change in its size shows up only after the
         * adapter is notified or replaced.
         */
        @Override
        public int getCount() {
            int ret;
            if (mActiveMenu == Defines.ActiveMenu.MAIN) {
                ret = mFieldList.size();
            } else {
                ret = mTrashFieldList.size();
            }
            return ret;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged
            // recreates all fragments from the current lists.
            return POSITION_NONE;
        }
    }

}
