/*
 * Shows a note's data records as swipeable pages, one fragment per key in the list passed in the
 * launching intent, and lets the user edit, share, inspect, trash, restore or delete the record on
 * screen. The shared mDataKeyList drives everything: the pager adapter takes its page count and
 * keys from it, and trash, restore and delete remove the current entry, then call
 * notifyDataSetChanged and changedPage to rebuild the pages and the "n / total" subtitle. When
 * only one record remains, those actions instead set a result intent holding the action and key
 * and finish. Each database change opens its own DbHelper on the per-note table and closes both
 * handles in finally.
 */
package com.drarofen.notemade;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;

public class NotePageView extends AppCompatActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Request code for NotePageEdit; onActivityResult acts only on results carrying this code.
	 */
	private static final int DATA_EDIT_INTENT = 1;

	/**
	 * NORMAL or NOTIFICATION; this decides the navigation icon, the background colour, whether a
	 * menu appears and whether the page arrows are set up.
	 */
	private Defines.TriggerType mTriggerType;
	/**
	 * The options menu is inflated only when this is MAIN and the trigger is NORMAL.
	 */
	private Defines.ActiveMenu mParentActiveMenu;

	private String mTitle;
	private Toolbar mToolbar;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;

	private int mNoteKey;
	/**
	 * Keys in page order; index i is pager position i, so every change to this list must be
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<Integer> mDataKeyList;
	private String mNoteDesign;
	private int mThemeColorNo;
	private Defines.ActiveMenu mActiveMenu;

	/**
	 * Only the most recent move to trash is kept here, so a second move overwrites the values the
	 * first Snackbar's undo would use.
	 */
	private int mMoveDataIdx;					// Snackbarから移動取り消しの場合に使用
	private int mMoveDataKey;					// Snackbarから移動取り消しの場合に使用
	SharedPreferences mPrefs;

	View decorView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs  = PreferenceManager.getDefaultSharedPreferences(this);

		// Stays 0 if the extra is absent; a key missing from the list leaves the pager on page 0.
		int c_data_key = 0;
		Intent intent = getIntent();
		if (intent != null) {
			mTitle = intent.getStringExtra("KEY_TITLE");
			mNoteKey = intent.getIntExtra("C_NOTE_KEY", 0);
			c_data_key = intent.getIntExtra("C_DATA_KEY", 0);
			mDataKeyList = intent.getIntegerArrayListExtra("KEY_DATA_KEY_LIST");
			mNoteDesign = intent.getStringExtra("C_NOTE_DESIGN");
			mThemeColorNo = intent.getIntExtra("C_THEME_COLOR_NO", 0);
			mTriggerType = (Defines.TriggerType) intent.getSerializableExtra("KEY_TRIGGER_TYPE");
			mActiveMenu = (Defines.ActiveMenu) intent.getSerializableExtra("KEY_ACTIVE_MENU");
			mParentActiveMenu = (Defines.ActiveMenu) intent.getSerializableExtra("KEY_PARENT_ACTIVE_MENU");
		} else {
			finish();
		}
		Utils.setScreenTheme(this ,mThemeColorNo);
		setContentView(R.layout.note_page_view_form);

		decorView = getWindow().getDecorView();

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(mTitle);
		mToolbar.setBackgroundResource(Utils.getDesignId(this,mNoteDesign));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A notification launch also cancels the notification whose id equals the C_REQUEST_CODE
		// extra.
		if (mTriggerType == Defines.TriggerType.NORMAL) {
			mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
		} else if (mTriggerType == Defines.TriggerType.NOTIFICATION) {
			mToolbar.setNavigationIcon(R.drawable.ic_clear_black_24dp);
			int requestCode = intent.getIntExtra("C_REQUEST_CODE", 0);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(requestCode);
		}

		// The background is grey only for a NORMAL launch viewing the TRASH menu, otherwise white.
		Utils.adjustScreenSize(this, (FrameLayout)findViewById(R.id.layout_screen));
		((FrameLayout)findViewById(R.id.layout_screen)).setBackgroundColor(
				getResources().getColor((mTriggerType == Defines.TriggerType.NORMAL && mActiveMenu == Defines.ActiveMenu.TRASH) ? R.color.slightGray : R.color.white));

		// FragmentPager連携
		mPager = (ViewPager) findViewById(R.id.pager);
		// Registering this activity as listener makes every page change call changedPage through
		// onPageSelected.
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(this);

		// 指定されたデータのページを表示
		for (int i = 0; i < mDataKeyList.size(); i++) {
			if (c_data_key == mDataKeyList.get(i)) {
				mPager.setCurrentItem(i);
				break;
			}
		}

		// The explicit call is needed because selecting index 0 may not raise onPageSelected;
		// notification launches hide both arrows instead, though a later swipe still runs
		// changedPage.
		if (mTriggerType != Defines.TriggerType.NOTIFICATION) {
			changedPage();
		} else {
			ImageView imgPrev = (ImageView)findViewById(R.id.img_pagePrev);
			ImageView imgNext = (ImageView)findViewById(R.id.img_pageNext);
			imgPrev.setVisibility(View.GONE);
			imgNext.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		// With mActiveMenu MAIN the page menu is used, with any other value the trash menu; for
		// other launches the menu stays empty.
		if (mParentActiveMenu == Defines.ActiveMenu.MAIN && mTriggerType == Defines.TriggerType.NORMAL) {
			if (mActiveMenu == Defines.ActiveMenu.MAIN) {
				mi.inflate(R.menu.page_view_menu, menu);
			} else {
				mi.inflate(R.menu.trash_item_menu, menu);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Resolved before the switch, so even the home case reads the key at the current page.
		int data_key = mDataKeyList.get(mPager.getCurrentItem());
		int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_delete:
				confirmDelete();
				return true;
			case R.id.menu_edit:
				callDataEdit(Defines.EditMode.UPDATE, data_key, null);
				return true;
			case R.id.menu_info:
				NoteUtils.showDataInfo(this, mNoteKey, data_key, mPrefs);
				return true;
			case R.id.menu_move_trash:
				moveTrash();
				return true;
			case R.id.menu_restore:
				restoreTrash();
				return true;
			case R.id.menu_share:
				NoteUtils.shareData(this, mNoteKey, data_key, mPrefs);
				return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed(); //Back Arrowと同じ
	}

	/**
	 * ページが変更された場合の処理
	 */
	private void changedPage () {
		// Converts to 1-based numbering; index 2 of 5 records gives "3 / 5" with both arrows
		// shown, while a single record hides both arrows.
		int currentPage = mPager.getCurrentItem() + 1;
		int dataSize = mDataKeyList.size();
		mToolbar.setSubtitle(currentPage + " / " + dataSize);

		ImageView imgPrev = (ImageView)findViewById(R.id.img_pagePrev);
		ImageView imgNext = (ImageView)findViewById(R.id.img_pageNext);
		if (currentPage == 1) {
			imgPrev.setVisibility(View.GONE);
		} else {
			imgPrev.setVisibility(View.VISIBLE);
			// Alpha is reset to fully opaque before each fade so the arrow reappears and fades
			// over 2000 ms on every page change.
			imgPrev.setAlpha(1.0F);
			imgPrev.animate().alpha(0.0F).setDuration(2000).setListener(null);
		}
		if (currentPage == dataSize) {
			imgNext.setVisibility(View.GONE);
		} else {
			imgNext.setVisibility(View.VISIBLE);
			imgNext.setAlpha(1.0F);
			imgNext.animate().alpha(0.0F).setDuration(2000).setListener(null);
		}
	}

	private void callDataEdit(Defines.EditMode editMode, int data_key, String[] defItem) {
		// With POSITION_NONE in the adapter this recreates every page before the editor opens.
		mPagerAdapter.notifyDataSetChanged();		// Pageを最新化

		Intent intent = new Intent(this, NotePageEdit.class);
		intent.putExtra("KEY_EDIT_MODE", editMode);
		intent.putExtra("C_NOTE_KEY", mNoteKey);
		intent.putExtra("C_DATA_KEY", data_key);
		intent.putExtra("KEY_DEFAULT_VALUE", defItem);
		startActivityForResult(intent, DATA_EDIT_INTENT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An UPDATE result recreates the pages to show the edit; any other edit mode closes the
		// viewer.
		if (requestCode == DATA_EDIT_INTENT && resultCode == RESULT_OK) {
			Defines.EditMode editMode = (Defines.EditMode) data.getSerializableExtra("KEY_EDIT_MODE");
			if (editMode == Defines.EditMode.UPDATE) {
				mPagerAdapter.notifyDataSetChanged();
			}
			else {
				finish();
			}
		}
	}

	/**
	 * ゴミ箱への移動
	 */
	private void moveTrash() {
		// Several records are handled in place; the last one is returned as a MOVE_TRASH result
		// with its key.
		if (mDataKeyList.size() > 1) {				// Dataが複数ある場合はPage内処理
			executeMoveTrash();
		} else {
			Intent intent = new Intent();
			intent.putExtra("KEY_REQUEST_ACTION", Defines.RequestAction.MOVE_TRASH);
			intent.putExtra("C_DATA_KEY", mDataKeyList.get(0));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private boolean executeMoveTrash() {
		SQLiteDatabase db = null;
		DbHelper dbHelper = null;

		try {
			dbHelper = new DbHelper(this);
			db = dbHelper.getWritableDatabase();

			// Position and key are saved before the list entry is removed so cancelMoveTrash can
			// put it back.
			mMoveDataIdx = mPager.getCurrentItem();			// 取り消しの場合に備えて、Pagerの位置を退避しておく
			mMoveDataKey = mDataKeyList.get(mMoveDataIdx);				// 取り消しの場合に備えて、dataKeyを退避しておく

			ContentValues values = new ContentValues();
			// Soft delete: the row stays in the table, flagged 1 and stamped with the time
			// formatted by Defines.dtFmt.
			values.put("C_DELETE_FLG", 1);
			values.put("C_DELETE_DT", Defines.dtFmt.format(new Date()));
			// The table name carries the note key, e.g. key 3 gives T_NOTE_DATA_3.
			String tNoteDataName = "T_NOTE_DATA_" + mNoteKey;
			db.update(
					tNoteDataName,
					values,
					"C_DATA_KEY = ?",
					new String[] { Integer.toString(mMoveDataKey) }
			);

			// Page表示中のListも更新
			mDataKeyList.remove(mMoveDataIdx);
			mPagerAdapter.notifyDataSetChanged();
			changedPage();

			int movedCount = 1;
			String message;
			message = getResources().getQuantityString(R.plurals.msg_moved_trash, movedCount, movedCount);
			// The undo action calls cancelMoveTrash, which uses the saved index and key.
			Snackbar.make(mPager, message, Snackbar.LENGTH_LONG).setAction(R.string.undo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelMoveTrash();
				}
			}).show();

		} catch (Exception e) {
			// Any failure shows a message and returns false; the finally block still closes both
			// handles.
			Utils.exceptionShowMessage(e, this);
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		return true;
	}

	/**
	 * ゴミ箱移動の取り消し処理
	 * @return 取り消し結果
	 */
	private boolean cancelMoveTrash() {
		SQLiteDatabase db = null;
		DbHelper dbHelper = null;

		try {
			dbHelper = new DbHelper(this);
			db = dbHelper.getWritableDatabase();

			// Undo対象のデータを元に戻す
			ContentValues values = new ContentValues();
			values.put("C_DELETE_FLG", 0);
			values.put("C_DELETE_DT", "");
			String tNoteDataName = "T_NOTE_DATA_" + mNoteKey;
			db.update(
					tNoteDataName,
					values,
					"C_DATA_KEY = ?",
					new String[] { Integer.toString(mMoveDataKey) }
			);

			// Re-inserting at the saved index restores the order, e.g. 9 at index 1 turns [5, 12]
			// back into [5, 9, 12].
			mDataKeyList.add(mMoveDataIdx, mMoveDataKey);
			mPagerAdapter.notifyDataSetChanged();		// 更新時のイベント発火
			// Moves back to the restored page, then refreshes the subtitle and arrows.
			mPager.setCurrentItem(mMoveDataIdx);
			changedPage();

		} catch (Exception e) {
			Utils.exceptionShowMessage(e, this);
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		return true;
	}

	/**
	 * 復元の処理
	 */
	private void restoreTrash() {
		// Same split as moveTrash, returning a RESTORE result when only one record is left.
		if (mDataKeyList.size() > 1) {				// Dataが複数ある場合はPage内処理
			executeRestoreTrash();
		} else {
			Intent intent = new Intent();
			intent.putExtra("KEY_REQUEST_ACTION", Defines.RequestAction.RESTORE);
			intent.putExtra("C_DATA_KEY", mDataKeyList.get(0));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private boolean executeRestoreTrash() {
		SQLiteDatabase db = null;
		DbHelper dbHelper = null;

		try {
			dbHelper = new DbHelper(this);
			db = dbHelper.getWritableDatabase();

			int dataIdx = mPager.getCurrentItem();		// Pagerの中のデータ位置
			int dataKey = mDataKeyList.get(dataIdx);		// データの固有Key

			ContentValues values = new ContentValues();
			// Clears the trash flag and date; unlike a move to trash, this offers no undo.
			values.put("C_DELETE_FLG", 0);
			values.put("C_DELETE_DT", "");
			String tNoteDataName = "T_NOTE_DATA_" + mNoteKey;
			db.update(
					tNoteDataName,
					values,
					"C_DATA_KEY = ?",
					new String[] { Integer.toString(dataKey) }
			);

			// Page表示中のListも更新
			mDataKeyList.remove(dataIdx);
			mPagerAdapter.notifyDataSetChanged();
			changedPage();

			int movedCount = 1;
			String message;
			message = getResources().getQuantityString(R.plurals.msg_restored_trash, movedCount, movedCount);
			Snackbar.make(mPager, message, Snackbar.LENGTH_SHORT).show();

		} catch (Exception e) {
			Utils.exceptionShowMessage(e, this);
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		return true;
	}

	/**
	 * （単一Data）削除の確認
	 */
	private void confirmDelete() {
		// Only the positive button proceeds to delete; cancel just dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.msg_confirm_delete)
				.setMessage(R.string.msg_cannot_undo)
				.setPositiveButton(
						R.string.delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								delete();
							}
						}
				)
				.setNegativeButton(
						android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}
				)
				.create()
				.show();
	}

	private void delete() {
		// Same split as moveTrash, returning a DELETE result when only one record is left.
		if (mDataKeyList.size() > 1) {				// Dataが複数ある場合はPage内処理
			executeDelete();
		} else {
			Intent intent = new Intent();
			intent.putExtra("KEY_REQUEST_ACTION", Defines.RequestAction.DELETE);
			intent.putExtra("C_DATA_KEY", mDataKeyList.get(0));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private boolean executeDelete() {
		SQLiteDatabase db = null;
		DbHelper dbHelper = null;

		try {
			dbHelper = new DbHelper(this);
			db = dbHelper.getWritableDatabase();

			int dataIdx = mPager.getCurrentItem();		// Pagerの中のデータ位置
			int dataKey = mDataKeyList.get(dataIdx);		// データの固有Key

			String tNoteDataName = "T_NOTE_DATA_" + mNoteKey;
			// Hard delete: the row is removed, so this cannot be undone.
			db.delete(
					tNoteDataName,
					"C_DATA_KEY = ?",
					new String[]{ Integer.toString(dataKey) }
			);

			// 通知のための設定解除
			NoteUtils.cancelNotificationAlarm(this, db, mNoteKey, dataKey);

			// Page表示中のListも更新
			mDataKeyList.remove(dataIdx);
			mPagerAdapter.notifyDataSetChanged();
			changedPage();

			String targetMsg = getString(R.string.label_data);
			String message = getString(R.string.msg_deleted, targetMsg);
			Snackbar.make(mPager, message, Snackbar.LENGTH_SHORT).show();

		} catch (Exception e) {
			Utils.exceptionShowMessage(e, this);
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		return true;
	}

	// OnPageChangeListener Start----------------
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Refreshes the subtitle and arrows for the newly selected page.
		changedPage();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	// OnPageChangeListener End----------------


	// Pager Start----------------
	/**
	 * Pager処理
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Returning POSITION_NONE makes notifyDataSetChanged discard every page, which is needed
		 * because removals and inserts shift keys to other positions.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page's fragment is built from the note key and the key stored at that position.
			return NotePageViewFragment.newInstance(mNoteKey, mDataKeyList.get(position));
		}

		@Override
		public int getCount() {
			// The page count follows the list size, so it changes as soon as an entry is removed
			// or added.
			return mDataKeyList.size();
		}
	}
	// Pager End----------------
}
