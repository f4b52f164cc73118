/*
 * Activity for building or changing the field list of a note, in one of three modes read from the
 * launching intent: a new note, an existing note loaded from T_NOTE_FIELD, or a note whose fields
 * come from the first row of a delimited file. The fields live in two in-memory lists of
 * string-keyed maps, a main list and a trash list. A drag-sortable ListView shows them through
 * CustomAdapter, and when the layout has a pager, a ViewPager of NoteFieldFragment pages shows
 * them one at a time. Most edits change those lists, record the current page's field key and call
 * refreshList to rebuild the pager on the same field. Copy, trash, restore and delete act on the
 * parallel arrays mSelectedFieldKeys and mSelectedFieldPoses, so these must be filled first. On
 * save, run calls createNoteTable on a worker thread to write the fields, the note info, the
 * per-note data table and any imported rows, then posts a Message whose what code the handler uses
 * to finish or show an error.
 */
package com.drarofen.notemade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.util.IOUtils;
import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runnable is used for the save thread started from confirmSave. The listeners handle list clicks
 * and pager page changes. NoteFieldFragment.EventListener receives field edits made on pager pages
 * through onChangeFieldInfo.
 */
public class NoteEdit extends AppCompatActivity implements 
		Runnable, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		ViewPager.OnPageChangeListener, NoteFieldFragment.EventListener {

	/**
	 * Request code used for the NoteField screen, so that onActivityResult only handles results
	 * from that launch.
	 */
	private static final int NOTE_EDIT_FIELD_INTENT = 1;

	private DragSortListView mListView;
	private int mColorAccent;
	private boolean mIsFirstRowTitle;
	private String mDelimiter;
	private String mCharset;
	private Uri mImportFileUri;
	/**
	 * Main list of fields in display order. Each map holds the T_NOTE_FIELD column values under
	 * their column names plus KEY_INSERT_FLG, which is "1" for fields not yet in the database and
	 * "0" for loaded ones. Import mode adds extra KEY_IMPORT_* and KEY_PREVIEW_DATA entries.
	 */
	ArrayList<HashMap<String, Object>> mFieldList;
	/**
	 * Trash list with the same map layout as the main list. The same list object is kept for the
	 * life of the activity, because mTrashListAdp is bound to it.
	 */
	ArrayList<HashMap<String, Object>> mTrashFieldList;
	private CustomAdapter mListAdp;
	private CustomAdapter mTrashListAdp;
	private String[] mFontSizeTextArray;
	/**
	 * Key of the note being edited. It is read from the intent in UPDATE mode and assigned inside
	 * createNoteTable for CREATE and IMPORT.
	 */
	private int mNoteKey;
	private Defines.EditMode mEditMode;
	private Defines.OpeMode mOpeMode = Defines.OpeMode.NORMAL;
	private Defines.ActiveMenu mActiveMenu = Defines.ActiveMenu.MAIN;
	/**
	 * Field keys of the rows the next copy, trash, restore or delete acts on. This array is
	 * index-aligned with mSelectedFieldPoses.
	 */
	private int[] mSelectedFieldKeys;
	/**
	 * List positions matching mSelectedFieldKeys, in the active list. The removal loops walk these
	 * positions backwards, so they are expected in ascending order.
	 */
	private int[] mSelectedFieldPoses;
	/**
	 * True only when the inflated layout contains the pager view, which means a list plus page
	 * layout.
	 */
	private boolean mIsMultiScreen;
	private ViewPager mPager;
	private ScreenSlidePagerAdapter mPagerAdapter;
    /**
     * Field key of the pager page shown before a list change, or -1 when there was no page at that
     * index. refreshList uses it under KEEP_FIELD_KEY to find the same field again.
     */
    private int mSvFieldKey;
    private HashMap<String, Object> mNoteInfo;
    /**
     * Snapshots of the loaded main and trash lists. They are built from separate map objects, so
     * edits to the working maps leave them unchanged. isExistsChangeData compares against them in
     * UPDATE mode.
     */
    ArrayList<HashMap<String, Object>> mBkFieldList;
    ArrayList<HashMap<String, Object>> mBkTrashFieldList;
    private ProgressDialog mProgressDialog;
    private Thread mThread;
    /**
     * Last field key handed out. Each new field takes ++mNextFieldKey, so in CREATE mode, starting
     * from 0, the first field gets key 1.
     */
    private int mNextFieldKey = 0;
    /**
     * False while a NoteField screen launched by goEditField is open. This blocks a second launch
     * until onActivityResult resets it.
     */
    private boolean mIsActive = true;
    private String mEditTitle;
    private Toolbar mToolbar;
    private String mNoteDesign;
    private int mThemeColorNo;

	// ドラッグアンドドロップによる項目の並べ替え
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// The pager page key is recorded before the list changes, so that refreshList can
			// return to the same field after the move.
			saveCurrentPageFieldKey();
			HashMap<String, Object> item = mFieldList.get(from);
			// Remove-then-insert moves one row. For example, dropping from 0 to 2 in [A,B,C] gives
			// [B,C,A].
			mFieldList.remove(from);
			mFieldList.add(to, item);
			if (mOpeMode == Defines.OpeMode.SELECT) {
				// 選択状態も入れ替える
				boolean fromChecked = mListView.isItemChecked(from);
				boolean toChecked = mListView.isItemChecked(to);
				mListView.setItemChecked(from, toChecked);
				mListView.setItemChecked(to, fromChecked);
			}
			refreshList(SetPage.KEEP_FIELD_KEY);
		}
	};

	/**
	 * The remove callback does nothing, so no row is deleted through the list's own remove
	 * gesture.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The lists are created before loading and never replaced. The adapters built later keep
        // references to these same objects.
        mFieldList = new ArrayList<HashMap<String, Object>>();
        mTrashFieldList = new ArrayList<HashMap<String, Object>>();
		mFontSizeTextArray = getResources().getStringArray(R.array.font_size_array);

        // データの取得
        Intent intent = getIntent();
        if (intent != null) {
        	// In CREATE mode neither loader runs, so both lists start empty and mNextFieldKey
        	// stays 0.
        	mEditMode = (Defines.EditMode) intent.getSerializableExtra("KEY_EDIT_MODE");
        	if (mEditMode == Defines.EditMode.UPDATE) {
        		mNoteKey = intent.getIntExtra("C_NOTE_KEY", 0);
        		// Loads the existing fields, their backups and the next field key from the
        		// database before any views exist.
        		setFieldList();
        	} else if (mEditMode == Defines.EditMode.IMPORT) {
        		// The import settings are kept in fields, because importFileData reopens the same
        		// file with the same delimiter and charset when saving.
        		mImportFileUri = Uri.parse(intent.getStringExtra("KEY_FILE_URI"));
        		mDelimiter = intent.getStringExtra("KEY_DELIMITER");
        		mIsFirstRowTitle = intent.getBooleanExtra("KEY_IS_FIRST_ROW_TITLE", false);
        		mCharset = intent.getStringExtra("KEY_FILE_CHARSET");
        		setImportFieldList();
        	}
        } else {  // 不正遷移対策
			// Closes the screen when no intent is present. The rest of onCreate still runs in that
			// call.
			finish();
		}

    	// 共通の環境設定の取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme colour number and note design are also forwarded to NoteField, and the design
        // sets the toolbar background in NORMAL mode.
        mThemeColorNo = pref.getInt("KEY_APP_THEME_COLOR_NO", Defines.DEFAULT_APP_THEME_COLOR_NO);
    	mNoteDesign = pref.getString("KEY_APP_DESIGN", "bg_shape_1_12");

        // テーマ、仮想キーボードの表示形式を指定する
        Utils.setScreenTheme(this, mThemeColorNo);
        // Keeps the soft keyboard hidden when the screen opens, because the screen starts on a
        // list rather than a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.note_edit_form);

        // The theme's accent colour is resolved once and reused as the header background when
        // changeActiveMenu returns to the main list.
        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        mColorAccent = typedValue.data;

        // The pager exists only in some layouts, and its presence is what switches every
        // pager-related branch in this class on.
        mPager = (ViewPager) findViewById(R.id.pager);
        if (mPager != null) {
        	mIsMultiScreen = true;
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mEditMode == Defines.EditMode.IMPORT) {
        	mEditTitle = getString(R.string.title_file_import);
        } else if (mEditMode == Defines.EditMode.CREATE) {
        	mEditTitle = getString(R.string.title_create_note);
        } else {
        	mEditTitle = getString(R.string.title_modify_note);
        }
        mToolbar.setTitle(mEditTitle);
        setSupportActionBar(mToolbar);
        
        // 項目一覧
        mListAdp = new CustomAdapter(this, mFieldList, R.layout.row_field_normal, null, null) ;
        mTrashListAdp = new CustomAdapter(this, mTrashFieldList, R.layout.row_field_normal, null, null) ;
        mListView = (DragSortListView) findViewById(R.id.list_field);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // Drag-and-drop reordering is routed to onDrop, which edits mFieldList directly.
        mListView.setDropListener(onDrop);
        mListView.setRemoveListener(onRemove);
        mListView.setAdapter(mListAdp);
        mListView.setEmptyView(findViewById(R.id.txt_empty));
        
        // フラグメント
        if (mIsMultiScreen) {
        	mPager = (ViewPager) findViewById(R.id.pager);
            // The first pager adapter is created here, but refreshList replaces it each time it
            // runs.
            mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            mPager.setOnPageChangeListener(this);
        }
        
        // Applies the NORMAL mode look and builds the list and pager once all views are in place.
        changeMode(Defines.OpeMode.NORMAL, SetPage.KEEP_FIELD_KEY);
    }
    
    /**
     * Chooses the menu from the active list and mode. The main list with no fields gets a reduced
     * menu, and an empty trash in NORMAL mode gets no menu at all. Pager layouts use the
     * "and_view" variants. invalidateOptionsMenu in refreshList rebuilds the menu after each
     * change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    if (mActiveMenu == Defines.ActiveMenu.MAIN) {
	    	switch (mOpeMode) {
	    	case NORMAL:
	    		if (mFieldList.size() > 0) {
		    		if (mIsMultiScreen) {
		    			inflater.inflate(R.menu.note_edit_and_view_menu, menu);
		    		} else {
				        inflater.inflate(R.menu.note_edit_menu, menu);
		    		}
	    		} else {
	    			inflater.inflate(R.menu.note_edit_zero_menu, menu);
	    		}
	    		break;
	    	case SELECT:
				inflater.inflate(R.menu.main_selected_menu, menu);
	    		break;
			default:
				break;
	    	}
	    } else if (mActiveMenu == Defines.ActiveMenu.TRASH) {
	    	switch (mOpeMode) {
	    	case NORMAL:
	    		if (mTrashFieldList.size() > 0) {
		    		if (mIsMultiScreen) {
		    			inflater.inflate(R.menu.trash_main_and_view_menu, menu);
		    		} else {
		    			inflater.inflate(R.menu.trash_main_menu, menu);
		    		}
	    		}
	    		break;
	    	case SELECT:
				inflater.inflate(R.menu.trash_selected_menu, menu);
	    		break;
			default:
				break;
	    	}
	    }
	    return true;
    }
    
	/**
	 * In SELECT mode, trash, restore and delete act on the checked rows. In NORMAL mode with a
	 * pager, they act on the page shown. In NORMAL mode without a pager, they do nothing.
	 * menu_trash breaks out of the switch, so it reaches the final return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The toolbar navigation icon saves in NORMAL mode on the main list, goes back to the main
	    // list from the trash, and leaves selection in SELECT mode.
	    case android.R.id.home:
	    	if (mOpeMode == Defines.OpeMode.NORMAL) {
		    	if (mActiveMenu == Defines.ActiveMenu.MAIN) {
			    	confirmSave();
	    		} else if (mActiveMenu == Defines.ActiveMenu.TRASH) {
	    			changeActiveMenu(Defines.ActiveMenu.MAIN);
	    		}
	    	} else if (mOpeMode == Defines.OpeMode.SELECT) {
	    		cancelSelectMode();
	    	}
	    	return true;
	    case R.id.menu_cancel:
		    confirmCancel();
	    	return true;
	    case R.id.menu_to_select:
	    	changeMode(Defines.OpeMode.SELECT, SetPage.KEEP_FIELD_KEY);
	    	refreshSelectedMessage();
	    	return true;
	    // Enters SELECT mode first when needed, because checking several rows only works under
	    // CHOICE_MODE_MULTIPLE.
	    case R.id.menu_select_all:
	    	if (mOpeMode == Defines.OpeMode.NORMAL) {
		    	changeMode(Defines.OpeMode.SELECT, SetPage.KEEP_FIELD_KEY);
	    	}
	    	for (int i = 0; i < mListView.getCount(); i++) {
	    		mListView.setItemChecked(i, true);
			}
		    refreshSelectedMessage();
	    	return true;
	    case R.id.menu_clear_selection:
	    	cancelSelectMode();
	    	return true;
	    // cancelSelectMode runs before moveTrash. Both use the arrays already filled by
	    // setSelectedFieldKeys, so clearing the checks does not lose the selection.
	    case R.id.menu_move_trash:
	    	if (mOpeMode == Defines.OpeMode.SELECT) {
				if (setSelectedFieldKeys()) {
			    	cancelSelectMode();
		    		moveTrash();
		    	}
	    	} else if (mIsMultiScreen) {
				if (setPagerSelectedFieldKeys()) {
		    		moveTrash();
				}
	    	}
	    	return true;
	    case R.id.menu_copy:
	    	if (setSelectedFieldKeys()) {
		    	cancelSelectMode();
	    		copyField();
	    	}
	    	return true;
	    case R.id.menu_trash:
	    	changeActiveMenu(Defines.ActiveMenu.TRASH);
	    	break;
	    case R.id.menu_restore:
	    	if (mOpeMode == Defines.OpeMode.SELECT) {
				if (setSelectedFieldKeys()) {
			    	cancelSelectMode();
					restoreTrash();
				}
	    	} else if (mIsMultiScreen) {
				if (setPagerSelectedFieldKeys()) {
					restoreTrash();
				}
	    	}
	    	return true;
	    // Fills the selection with every trash row, then asks before deleting them all.
	    case R.id.menu_empty_trash:
			if (setAllTrashFieldKeys()) {
				confirmDelete();
			}
	    	return true;
	    case R.id.menu_delete:
	    	if (mOpeMode == Defines.OpeMode.SELECT) {
				if (setSelectedFieldKeys()) {
					confirmDelete();
				}
	    	} else if (mIsMultiScreen) {
				if (setPagerSelectedFieldKeys()) {
		    		confirmDelete();
				}
	    	}
	    	return true;
	    default:
	        return false;
	    }
	    return false;
	}
	
    /**
     * Back works like the navigation icon, except that on the main list it cancels instead of
     * saving.
     */
    @Override
	public void onBackPressed() {
	    if (mOpeMode == Defines.OpeMode.NORMAL) {
	    	if (mActiveMenu == Defines.ActiveMenu.MAIN) {
				confirmCancel();
    		} else if (mActiveMenu == Defines.ActiveMenu.TRASH) {
    			changeActiveMenu(Defines.ActiveMenu.MAIN);
    		}
	    } else if (mOpeMode == Defines.OpeMode.SELECT) {
	    	cancelSelectMode();
	    }
	}

    /**
     * Switches the list between the main and trash adapters and updates the header text and
     * colour. It always returns to NORMAL mode on the first page.
     */
    private void changeActiveMenu(Defines.ActiveMenu activeMenu) {
    	mActiveMenu = activeMenu;
    	TextView txtListTitle = (TextView) findViewById(R.id.txt_list_title);
    	// ヘッダーの表示切替
    	if (mActiveMenu == Defines.ActiveMenu.MAIN) {
        	mListView.setAdapter(mListAdp);
    		txtListTitle.setText(R.string.label_layout);
    		txtListTitle.setBackgroundColor(mColorAccent);
    	} else {
        	mListView.setAdapter(mTrashListAdp);
    		txtListTitle.setText(R.string.msg_field_trash_rule);
	    	txtListTitle.setBackgroundColor(getResources().getColor(R.color.darkGray));
    	}
    	changeMode(Defines.OpeMode.NORMAL, SetPage.FIRST_PAGE);
    }
    
    /**
     * Sets the list's choice mode, backgrounds, the add-item bar, the empty text and the toolbar
     * look for the given mode. Every path ends in refreshList(setPage), either inside the NORMAL
     * cases or at the end.
     */
    private void changeMode(Defines.OpeMode mode, SetPage setPage) {
		mOpeMode = mode;
		if (mOpeMode == Defines.OpeMode.SELECT) {
			// Multiple choice lets checkboxes accumulate. Single choice in NORMAL mode marks only
			// the row that mirrors the current pager page.
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		} else {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
    	// 画面表示の切り替え
		if (mActiveMenu == Defines.ActiveMenu.MAIN) {
	    	mListAdp.notifyDataSetChanged();
		} else {
	    	mTrashListAdp.notifyDataSetChanged();
		}
		LinearLayout layAddItem = (LinearLayout) findViewById(R.id.layout_add_item);
		TextView txtEmpty = (TextView) findViewById(R.id.txt_empty);
		LinearLayout layScreen = (LinearLayout)findViewById(R.id.layout_screen);
    	if (mActiveMenu == Defines.ActiveMenu.TRASH) {
			layScreen.setBackgroundColor(getResources().getColor(R.color.slightGray));
    	} else {
			layScreen.setBackgroundColor(getResources().getColor(R.color.white));
    	}
		if (mIsMultiScreen) {
			FrameLayout layScreen2 = (FrameLayout) findViewById(R.id.layout_screen2);
	    	if (mActiveMenu == Defines.ActiveMenu.TRASH) {
	    		layScreen2.setBackgroundColor(getResources().getColor(R.color.slightGray));
	    	} else {
	    		layScreen2.setBackgroundColor(getResources().getColor(R.color.white));
	    	}
		}
    	// The add-item bar is hidden on the trash list, because new fields are only appended to
    	// the main list.
    	switch (mActiveMenu) {
		case MAIN:
			layAddItem.setVisibility(View.VISIBLE);
			txtEmpty.setText(R.string.msg_field_empty);
			break;
		case TRASH:
			layAddItem.setVisibility(View.GONE);
			txtEmpty.setText(R.string.msg_nothing_trash);
			break;
		default:
			break;
		}
	    switch (mOpeMode) {
		case NORMAL:
			// The note design resource replaces the white background that SELECT mode sets on the
			// toolbar.
			mToolbar.setBackgroundResource(Utils.getDesignId(this, mNoteDesign));
    		switch (mActiveMenu) {
			case MAIN:
				mToolbar.setNavigationIcon(R.drawable.ic_done_black_24dp);
				mToolbar.setTitle(mEditTitle);
				refreshList(setPage);
				return;
			case TRASH:
				mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
				mToolbar.setTitle(R.string.trash);
				refreshList(setPage);
				return;
			default:
			}
			break;
		case SELECT:
			mToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
			mToolbar.setBackgroundColor(getResources().getColor(R.color.white));
			break;
		}
		refreshList(setPage);
	}
    
    /**
     * Shows the checked-row count as a plural toolbar title and returns it. goEditField uses the
     * returned count to leave SELECT mode once nothing is checked.
     */
    private int refreshSelectedMessage() {
    	int checkedCount = 0;
    	long[] checkedIds = mListView.getCheckItemIds();
    	if (checkedIds != null && checkedIds.length > 0) {
    		checkedCount = checkedIds.length;
    	}
    	mToolbar.setTitle(getResources().getQuantityString(
    			R.plurals.msg_selected, checkedCount, checkedCount));
    	return checkedCount;
    }
    
    /**
     * Pager layouts only. For example, with 5 fields on page index 1, the subtitle reads "2 / 5",
     * and both arrows show and fade out over 2000 ms. The previous arrow is hidden on page 1 and
     * the next arrow on the last page.
     */
    private void refreshRecordMessage() {
    	if (mIsMultiScreen) {
    		int recordCount = 0;
    		if (mActiveMenu == Defines.ActiveMenu.MAIN) {
    			if (mFieldList != null && mFieldList.size() > 0) {
    				recordCount = mFieldList.size();
    			}
    		} else {
    			if (mTrashFieldList != null && mTrashFieldList.size() > 0) {
    				recordCount = mTrashFieldList.size();
    			}
    		}
    		ImageView imgPrev = (ImageView) findViewById(R.id.img_pagePrev);
    		ImageView imgNext = (ImageView) findViewById(R.id.img_pageNext);
    		if (recordCount > 0) {
        		int pageNo = mPager.getCurrentItem() + 1;
    			mToolbar.setSubtitle(pageNo + " / " + recordCount);
    			// notifyDataSetChanged makes the pager re-create its pages, because
    			// getItemPosition always returns POSITION_NONE.
    			mPagerAdapter.notifyDataSetChanged();
    			if (pageNo == 1) {
    				imgPrev.setVisibility(View.GONE);
    			} else {
    				imgPrev.setVisibility(View.VISIBLE);
    				imgPrev.setAlpha(1f);
    				imgPrev.animate().alpha(0.0f).setDuration(2000).setListener(null);
    			}
    			if (pageNo == recordCount) {
    				imgNext.setVisibility(View.GONE);
    			} else {
    				imgNext.setVisibility(View.VISIBLE);
    				imgNext.setAlpha(1f);
    				imgNext.animate().alpha(0.0f).setDuration(2000).setListener(null);
    			}
    		} else {
    			mToolbar.setSubtitle(null);
    			imgPrev.setVisibility(View.GONE);
    			imgNext.setVisibility(View.GONE);
    		}
    	}
    }
    
    /**
     * Stores the field key of the current pager page in mSvFieldKey, or -1 when the page index is
     * past the end of the active list. Call it before changing a list, then call
     * refreshList(KEEP_FIELD_KEY).
     */
    private void saveCurrentPageFieldKey() {
    	if (mIsMultiScreen) {
    		int pageNo = mPager.getCurrentItem();
    		mSvFieldKey = -1;
    		if (mActiveMenu == Defines.ActiveMenu.MAIN) {
    			if (mFieldList != null && mFieldList.size() > pageNo) {
    	    		mSvFieldKey = (Integer) mFieldList.get(pageNo).get("C_FIELD_KEY");
    			}
    		} else {
    			if (mTrashFieldList != null && mTrashFieldList.size() > pageNo) {
    	    		mSvFieldKey = (Integer) mTrashFieldList.get(pageNo).get("C_FIELD_KEY");
    			}
    		}
    	}
    }
    
    /**
     * ViewPagerを再生成し、位置を調整する
     * @param setPage ページの位置
     */
    private void refreshList(SetPage setPage) {
    	// The list adapter is refreshed first, so the rows match the lists before the pager is
    	// rebuilt and positions are checked against them.
    	if (mActiveMenu == Defines.ActiveMenu.MAIN) {
	    	mListAdp.notifyDataSetChanged();
    	} else {
	    	mTrashListAdp.notifyDataSetChanged();
    	}
		if (mIsMultiScreen) {
			// The old page index is kept as the fallback when KEEP_FIELD_KEY finds no field with
			// the saved key.
			int pageNo = mPager.getCurrentItem();
	        // A new adapter is set on each refresh, so the pager asks again for every page built
	        // from the current lists.
	        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
	        mPager.setAdapter(mPagerAdapter);
		    if (mPagerAdapter.getCount() > 0) {
			    switch (setPage) {
				case FIRST_PAGE:
					pageNo = 0;
					break;
				// Searches the active list for mSvFieldKey. If the field was removed, pageNo keeps
				// the old index.
				case KEEP_FIELD_KEY:
		    		if (mActiveMenu == Defines.ActiveMenu.MAIN) {
				    	for (int p = 0; p < mFieldList.size(); p++) {
				    		if (mSvFieldKey == (Integer) mFieldList.get(p).get("C_FIELD_KEY")) {
				    			pageNo = p;
				    			break;
				    		}
						}
		    		} else {
				    	for (int p = 0; p < mTrashFieldList.size(); p++) {
				    		if (mSvFieldKey == (Integer) mTrashFieldList.get(p).get("C_FIELD_KEY")) {
				    			pageNo = p;
				    			break;
				    		}
						}
		    		}
					break;
				default:
					break;
				}
				// Keeps the page in range after rows were removed. For example, 3 pages showing
				// index 2, with that field then deleted: the key is not found, count is 2, and
				// pageNo 2 becomes 1.
				if (pageNo >= mPagerAdapter.getCount()) {
					pageNo = mPagerAdapter.getCount() - 1;
				}
				mPager.setCurrentItem(pageNo);
				// Marks the matching list row, so the list highlights the field shown in the
				// pager.
				mListView.setItemChecked(pageNo, true);
		    }
	    }
    	// Updates the subtitle and arrows, then rebuilds the options menu, because its choice
    	// depends on the list sizes.
    	refreshRecordMessage();
    	invalidateOptionsMenu();
    }
    
    /**
     * Does nothing outside SELECT mode. It clears all checks, then re-marks the current pager row
     * before returning to NORMAL mode.
     */
    private void cancelSelectMode() {
    	if (mOpeMode == Defines.OpeMode.SELECT) {
    		mListView.clearChoices();
    		if (mIsMultiScreen && mPagerAdapter.getCount() > 0) {
    			mListView.setItemChecked(mPager.getCurrentItem(), true);
    		}
    	    changeMode(Defines.OpeMode.NORMAL, SetPage.KEEP_FIELD_KEY);
    	}
    }
    
    /**
     * 選択された項目のKEYの配列を取得する
     * @return 選択あり：true　選択なし：false
     */
    private boolean setSelectedFieldKeys() {
    	// Counts the checked rows. With none checked it returns false and leaves the previous
    	// arrays untouched, so callers skip the action.
    	int selects = 0;
    	long[] checkedIds = mListView.getCheckItemIds();
    	if (checkedIds != null && checkedIds.length > 0) {
    		selects = checkedIds.length;
    	}
		if (selects == 0) return false;
		mSelectedFieldKeys = new int[selects];
		mSelectedFieldPoses = new int[selects];
		int recNo = 0;
		
		if (mActiveMenu == Defines.ActiveMenu.MAIN) {
        	for (long id: checkedIds) {
        		// The checked ids are used directly as positions in the active list. Each key is
        		// read from the map at that position.
        		mSelectedFieldPoses[recNo] = (int) id;
                HashMap<String, Object> item = mFieldList.get((int) id);
        		mSelectedFieldKeys[recNo] = (Integer) item.get("C_FIELD_KEY");
        		recNo++;
    		}
    	} else {
        	for (long id: checkedIds) {
        		mSelectedFieldPoses[recNo] = (int) id;
                HashMap<String, Object> item = mTrashFieldList.get((int) id);
        		mSelectedFieldKeys[recNo] = (Integer) item.get("C_FIELD_KEY");
        		recNo++;
    		}
    	}
		return true;
    }
    
    /**
     * ゴミ箱の全ての項目のKEYの配列を取得する
     * @return 項目あり：true　項目なし：false
     */
    private boolean setAllTrashFieldKeys() {
    	// Returns false on an empty trash. Otherwise it selects positions 0..n-1 in order, so the
    	// backward removal in deleteField empties the list.
    	if (mTrashFieldList == null || mTrashFieldList.size() == 0) return false;
		mSelectedFieldKeys = new int[mTrashFieldList.size()];
		mSelectedFieldPoses = new int[mTrashFieldList.size()];
		int recNo = 0;
    	for (int i = 0; i < mTrashFieldList.size(); i++) {
    		mSelectedFieldPoses[recNo] = i;
            HashMap<String, Object> item = mTrashFieldList.get(i);
    		mSelectedFieldKeys[recNo] = (Integer) item.get("C_FIELD_KEY");
    		recNo++;
		}
		return true;
    }
    
    /**
     * Selects just the page shown in the pager. It returns false when there is no pager adapter or
     * no page.
     */
    private boolean setPagerSelectedFieldKeys() {
    	if (mPagerAdapter == null || mPagerAdapter.getCount() == 0) return false;
    	int currentPos = mPager.getCurrentItem();
		mSelectedFieldPoses = new int[1];
		mSelectedFieldPoses[0] = currentPos;
		mSelectedFieldKeys = new int[1];
		if (mActiveMenu == Defines.ActiveMenu.MAIN) {
            HashMap<String, Object> item = mFieldList.get(currentPos);
    		mSelectedFieldKeys[0] = (Integer) item.get("C_FIELD_KEY");
    	} else {
            HashMap<String, Object> item = mTrashFieldList.get(currentPos);
    		mSelectedFieldKeys[0] = (Integer) item.get("C_FIELD_KEY");
    	}
		return true;
    }

	/**
	 * 項目リストの取得
	 */
	private void setFieldList() {
	    // Fills mFieldList, mTrashFieldList, their backups, mNoteInfo and mNextFieldKey for
	    // mNoteKey. Any exception is shown through Utils.exceptionShowMessage, and the finally
	    // block closes the cursor, database and helper.
	    DbHelper objDbHlp = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

		try {
			objDbHlp = new DbHelper(this);
			db = objDbHlp.getReadableDatabase();

			// ノート情報の取得
            mNoteInfo = NoteUtils.getNoteInfo(db, mNoteKey);
            
            // 項目マスターから、項目リストとその控えを生成する
            mBkFieldList = new ArrayList<HashMap<String, Object>>();
            mBkTrashFieldList = new ArrayList<HashMap<String, Object>>();
		    // Runs the query twice. Pass 0 reads active fields in field order into the main list.
		    // Pass 1 reads trashed fields, newest deletion first, into the trash list. Rows with
		    // other C_DELETE_FLG values are not loaded.
		    for (int deleteFlg : new int[]{0, 1}) {
			    // ノート項目マスターテーブルを検索する
		        String sql = "SELECT * FROM T_NOTE_FIELD" + 
		        		" WHERE C_NOTE_KEY=" + mNoteKey;
		        if (deleteFlg == 0) {
		        	sql += " AND C_DELETE_FLG = 0 " +
			        		" ORDER BY C_FIELD_SEQ;";
		        } else {
		        	sql += " AND C_DELETE_FLG = 1 " +
			        		" ORDER BY C_DELETE_DT DESC, C_FIELD_SEQ;";
		        }
		        cursor = db.rawQuery(sql, null);
			
		        if (cursor != null) {
			        if (cursor.moveToFirst()) {
			            int count = cursor.getCount();
			            int fieldKey;
			            String fieldType;
			            for (int i = 0; i < count; i++) {
			    	        HashMap<String, Object> map = new HashMap<String, Object>();
			                fieldKey = cursor.getInt(cursor.getColumnIndex("C_FIELD_KEY"));
			                fieldType = cursor.getString(cursor.getColumnIndex("C_FIELD_TYPE"));
				            map.put("C_FIELD_KEY", fieldKey);  // 項目キー
				            map.put("C_FIELD_TYPE", fieldType);  // 種別
				            map.put("C_FIELD_NAME", cursor.getString(cursor.getColumnIndex("C_FIELD_NAME")));  // 項目名
				            map.put("C_NUMBER_UNIT", cursor.getString(cursor.getColumnIndex("C_NUMBER_UNIT")));  // 単位
				            map.put("C_DEFAULT_VALUE", cursor.getString(cursor.getColumnIndex("C_DEFAULT_VALUE")));  // 初期値
				            map.put("C_CHOICE_ITEM", cursor.getString(cursor.getColumnIndex("C_CHOICE_ITEM")));  // 選択項目
				            map.put("C_TYPE_OPTION", cursor.getString(cursor.getColumnIndex("C_TYPE_OPTION")));  // 種別オプション
				            map.put("C_COMMON_OPTION", cursor.getString(cursor.getColumnIndex("C_COMMON_OPTION")));  // 項目オプション
				            map.put("C_TEXT_FONT", cursor.getString(cursor.getColumnIndex("C_TEXT_FONT")));  // テキストフォント
				            // Loaded fields are marked "0", so saving updates them in place
				            // instead of inserting them.
				            map.put("KEY_INSERT_FLG", "0");  // 修正・新規フラグ
				            if (deleteFlg == 0) {
					            mFieldList.add(map);
				            } else {
						        mTrashFieldList.add(map);
				            }

			    	        // The backup map gets its own values, read again from the cursor, and
			    	        // has no KEY_INSERT_FLG. Only the nine compared columns matter to
			    	        // isExistsChangeData.
			    	        HashMap<String, Object> bkMap = new HashMap<String, Object>();
				            bkMap.put("C_FIELD_KEY", fieldKey);  // 項目キー
				            bkMap.put("C_FIELD_TYPE", fieldType);  // 種別
				            bkMap.put("C_FIELD_NAME", cursor.getString(cursor.getColumnIndex("C_FIELD_NAME")));  // 項目名
				            bkMap.put("C_NUMBER_UNIT", cursor.getString(cursor.getColumnIndex("C_NUMBER_UNIT")));  // 単位
				            bkMap.put("C_DEFAULT_VALUE", cursor.getString(cursor.getColumnIndex("C_DEFAULT_VALUE")));  // 初期値
				            bkMap.put("C_CHOICE_ITEM", cursor.getString(cursor.getColumnIndex("C_CHOICE_ITEM")));  // 選択項目
				            bkMap.put("C_TYPE_OPTION", cursor.getString(cursor.getColumnIndex("C_TYPE_OPTION")));  // 種別オプション
				            bkMap.put("C_COMMON_OPTION", cursor.getString(cursor.getColumnIndex("C_COMMON_OPTION")));  // 項目オプション
				            bkMap.put("C_TEXT_FONT", cursor.getString(cursor.getColumnIndex("C_TEXT_FONT")));  // テキストフォント
				            if (deleteFlg == 0) {
					            mBkFieldList.add(bkMap);
				            } else {
						        mBkTrashFieldList.add(bkMap);
				            }
				            cursor.moveToNext();
			            }
			        }
		        }
		        cursor.close();
		    }
	        
	        // 項目の追加において、FIELD_KEYの最大値を取得する
	        String sql = "SELECT MAX(C_FIELD_KEY) AS MAX_KEY " +
	        		" FROM T_NOTE_FIELD" +
	        		" WHERE C_NOTE_KEY = " + mNoteKey + ";";
	        // For example, if MAX_KEY is 5, mNextFieldKey becomes 6, and the first field added
	        // later takes ++mNextFieldKey, giving 7.
	        cursor = db.rawQuery(sql, null);
	        if (cursor != null) {
	        	if (cursor.moveToFirst()) {
	        		// MAX returns NULL when the note has no field rows. In that case mNextFieldKey
	        		// keeps its previous value.
	        		if (cursor.getString(cursor.getColumnIndex("MAX_KEY")) != null) {
	        			mNextFieldKey = cursor.getInt(cursor.getColumnIndex("MAX_KEY")) + 1;
	        		}
	        	}
	        }
	        cursor.close();

	       } catch (Exception ex) {
	           Utils.exceptionShowMessage(ex, this);
	       } finally {
		       if (cursor != null) {
		           cursor.close();
		       }
		       if (db != null) {
		           db.close();
		       }
		       if (objDbHlp != null) {
		           objDbHlp.close();
		       }
		   }
	}
	
	/**
	 * Builds one TEXT field per column of the file's first row and attaches up to 10 lines of
	 * sample data to each as KEY_PREVIEW_DATA. Reader and parse errors are shown as messages, and
	 * the reader is always closed quietly.
	 */
	private void setImportFieldList() {
		CsvReader reader = null;
		try {
			reader = new CsvReader(this, mImportFileUri, mDelimiter, mCharset);

			String[] dataArray;  // 列数を知るために先頭行を取得
			dataArray = reader.readNext();
			mFieldList.clear();
			// Set to 1, so the pre-increment below numbers the columns from 2. For example, three
			// columns get keys 2, 3 and 4.
			mNextFieldKey = 1;

			HashMap<String, Object> optionMap = new HashMap<String, Object>();  // 項目オプションのデフォルト値
	    	optionMap.put("KEY_RIGHT_SIDE_FLG", false);  // 単語の項目に続けて表示する
	    	optionMap.put("KEY_USE_COPY_FLG", false);  // 新規作成に利用
	    	optionMap.put("KEY_HIDE_LABEL_FLG", false);  // ラベルを非表示にする
	    	String commonOption = NoteUtils.getCommonOptionValue(optionMap);  // 項目オプションの文字列を組み立てる

			for (int i = 0; i < dataArray.length; i++) {
		    	HashMap<String, Object> map = new HashMap<String, Object>();
		        map.put("C_FIELD_KEY", ++mNextFieldKey);  // 先頭から取得キーを採番する
		        map.put("C_FIELD_TYPE", "TEXT");  // デフォルトでテキスト型
		        // With a title row, the cell text becomes the field name. Otherwise the name is
		        // the text label plus a 1-based column number, such as the label with 3 appended
		        // for column index 2.
		        map.put("C_FIELD_NAME", mIsFirstRowTitle ? dataArray[i] : getString(R.string.field_text) + (i + 1));  // 項目名
		        map.put("C_NUMBER_UNIT", "");  // 単位
		        map.put("C_DEFAULT_VALUE", "");  // デフォルト値
		        map.put("C_CHOICE_ITEM", "");  // 選択項目
		        map.put("C_TYPE_OPTION", "");  // 種別オプション
		        map.put("C_COMMON_OPTION", commonOption);  // 項目オプション
		        map.put("C_TEXT_FONT", "2");  // テキストフォント
		        map.put("KEY_INSERT_FLG", "1");  // 新規追加フラグ
		        // Only maps that carry KEY_IMPORT_COLUMN_IDX read file data in importFileData.
		        // Fields added or copied later get default values instead.
		        map.put("KEY_IMPORT_COLUMN_IDX", i);  // 取込データの列番号
		        map.put("KEY_IMPORT_DATA_FORMAT", "");  // 取込データの形式を保持
		        mFieldList.add(map);
		    }
			// 項目のプレビューデータを列単位に追加（最大10行）
			String[] previewArray = new String[mFieldList.size()];
			for (int ii = 0; ii < previewArray.length; ii++) {
				previewArray[ii] = "";
			}
			// When the first row is a title, the preview starts at the next row. Otherwise the row
			// already read is the first preview line.
			if (mIsFirstRowTitle) {
				dataArray = reader.readNext();
			}
			// Each pass adds one line per column, and columns the row lacks get an empty line. The
			// loop ends after 10 rows or at the end of the file.
			for (int ii = 0; ii < 10; ii++) {
				for (int i = 0; i < mFieldList.size(); i++) {
					if (i < dataArray.length) {
						previewArray[i] += dataArray[i] + "\n";
					} else {
						previewArray[i] += "\n";
					}
				}
				dataArray = reader.readNext();
				if (dataArray == null) {
					break;
				}
			}
			for (int i = 0; i < mFieldList.size(); i++) {
				HashMap<String, Object> importMap = mFieldList.get(i);
				importMap.put("KEY_PREVIEW_DATA", previewArray[i]);
				mFieldList.set(i, importMap);
			}
		} catch (Exception ex) {
			Utils.exceptionShowMessage(ex, this);
		} finally {
			// Closes the reader on both the success and failure paths without raising another
			// error.
			IOUtils.closeQuietly(reader);
		}
	}
	    
	/**
	 * A tap on a field row either moves the pager to it or opens the field editor. See
	 * goEditField.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.list_field:  // フィールド項目一覧
			goEditField(position);
			break;
		}
	}

	/**
	 * A long press in NORMAL mode enters SELECT mode with only the pressed row checked.
	 * goEditField is called after the mode change, so it does not launch the editor. It returns
	 * true to consume the press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.list_field:  // フィールド項目一覧
			if (mOpeMode == Defines.OpeMode.NORMAL) {
		    	changeMode(Defines.OpeMode.SELECT, SetPage.KEEP_FIELD_KEY);
		    	mListView.clearChoices();
				mListView.setItemChecked(position, true);
				goEditField(position);
		    	refreshSelectedMessage();
			}
			break;
		}
		return true;
	}

	/**
	 * Row menu handler. It overwrites the selection arrays with this single row, so the menu
	 * actions act on it alone. The menu resource depends on which list is active.
	 */
	public void showFieldMenu(int position, HashMap<String, Object> item, View anchor) {
		mSelectedFieldPoses = new int[1];
		mSelectedFieldPoses[0] = position;
		mSelectedFieldKeys = new int[1];
		mSelectedFieldKeys[0] = (Integer) item.get("C_FIELD_KEY");
		PopupMenu popup = new PopupMenu(this, anchor, Gravity.LEFT);
		popup.getMenuInflater().inflate(mActiveMenu == Defines.ActiveMenu.MAIN ?
				R.menu.field_item_menu : R.menu.trash_item_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_copy:
					copyField();
					return true;
				case R.id.menu_move_trash:
					moveTrash();
					return true;
				case R.id.menu_restore:
					restoreTrash();
					return true;
				case R.id.menu_delete:
					confirmDelete();
					return true;
				}
				return false;
			}
		});
		popup.show();
	}

	/**
	 * Appends a new field of the type matching the tapped view, with a default label. A view id
	 * not listed leaves fieldType null, and nothing is added.
	 */
	public void onAddItemClick(View view) {
        String fieldType = null;
        String fieldName = "";
        String defaultValue = "";
        String choiceItems = "";
        String typeOption = "";
		switch (view.getId()) {
		case R.id.item_text:
			fieldName = getString(R.string.field_text);
			fieldType = "TEXT";
			break;
		case R.id.item_number:
			fieldName = getString(R.string.field_number);
			fieldType = "NUMBER";
			break;
		case R.id.item_date:
			fieldName = getString(R.string.field_date);
			fieldType = "DATE";
			// DATE and TIME defaults are a mode code and a value separated by a tab.
			// importFileData splits this string and reads index 0 as the mode and index 1 as the
			// fixed value.
			defaultValue = "0" + "\t";
			break;
		case R.id.item_time:
			fieldName = getString(R.string.field_time);
			fieldType = "TIME";
			defaultValue = "0" + "\t";
			break;
		case R.id.item_date_time:
			fieldName = getString(R.string.field_date_time);
			fieldType = "DATE_TIME";
			// DATE_TIME uses four tab-separated parts: date mode, date value, time mode and time
			// value. Splitting with limit -1 gives ["0","","0",""].
			defaultValue = "0" + "\t" + "\t" + "0" + "\t";
			break;
		case R.id.item_check:
			fieldName = getString(R.string.field_check);
			fieldType = "CHECK";
			break;
		case R.id.item_choice:
			fieldName = getString(R.string.field_choice);
			fieldType = "CHOICE";
			// A CHOICE type option of "0" is shown as a radio button by CustomAdapter, and any
			// other value as a checkbox.
			typeOption = "0";
			break;
		case R.id.item_photo:
			fieldName = getString(R.string.field_photo);
			fieldType = "PHOTO";
			break;
		case R.id.item_mail:
			fieldName = getString(R.string.field_mail);
			fieldType = "MAIL";
			break;
		case R.id.item_phone:
			fieldName = getString(R.string.field_phone);
			fieldType = "PHONE";
			break;
		case R.id.item_location:
			fieldName = getString(R.string.field_location);
			fieldType = "LOCATION";
			break;
		case R.id.item_url:
			fieldName = getString(R.string.field_url);
			fieldType = "URL";
			break;
		default:
			break;
		}

    	// Every new field starts with the three common option flags false. The options are stored
    	// as the single string that NoteUtils builds from the map.
    	HashMap<String, Object> optionMap = new HashMap<String, Object>();  // 項目オプションのデフォルト値
    	optionMap.put("KEY_RIGHT_SIDE_FLG", false);  // 単語の項目に続けて表示する
    	optionMap.put("KEY_USE_COPY_FLG", false);  // 新規作成に利用
    	optionMap.put("KEY_HIDE_LABEL_FLG", false);  // ラベルを非表示にする
    	String commonOption = NoteUtils.getCommonOptionValue(optionMap);  // 項目オプションの文字列を組み立てる

		if (fieldType != null) {
			// 一時保存
			saveCurrentPageFieldKey();
			// 項目の追加（リストの末尾）
	    	HashMap<String, Object> map = new HashMap<String, Object>();
            // The key is taken before the map is stored, so keys stay unique within this editing
            // session.
            map.put("C_FIELD_KEY", ++mNextFieldKey);
            map.put("C_FIELD_TYPE", fieldType);
            map.put("C_FIELD_NAME", fieldName);
	        map.put("C_NUMBER_UNIT", "");
	        map.put("C_DEFAULT_VALUE", defaultValue);
	        map.put("C_CHOICE_ITEM", choiceItems);
	        map.put("C_TYPE_OPTION", typeOption);
	        map.put("C_COMMON_OPTION", commonOption);
	        map.put("C_TEXT_FONT", "2");
	        // KEY_INSERT_FLG "1" marks the field for INSERT, and in UPDATE mode it also triggers
	        // an ALTER TABLE when saving.
	        map.put("KEY_INSERT_FLG", "1");
			mFieldList.add(map);
		    refreshList(SetPage.KEEP_FIELD_KEY);
		}
	}

	/**
	 * 選択した項目の編集
	 * @param position
	 */
	private void goEditField(int position) {
		// Pager layouts only change the visible page. Single-pane layouts open NoteField, but only
		// in NORMAL mode and when no editor is already open.
		if (mIsMultiScreen) {
			mPager.setCurrentItem(position);
		} else {
			if (mOpeMode == Defines.OpeMode.NORMAL && mIsActive) {
				// The whole main and trash lists are passed to the editor, which sends both back
				// in full. The field key tells it which entry to open.
				Intent intent = new Intent(this, NoteField.class);
				intent.putExtra("KEY_LIST_MAIN", mFieldList);
		    	intent.putExtra("KEY_LIST_TRASH", mTrashFieldList);
		    	intent.putExtra("KEY_ACTIVE_MENU", mActiveMenu);
		    	intent.putExtra("KEY_EDIT_MODE", mEditMode);
		    	intent.putExtra("C_THEME_COLOR_NO", mThemeColorNo);
		    	intent.putExtra("C_NOTE_DESIGN", mNoteDesign);
		    	if (mActiveMenu == Defines.ActiveMenu.MAIN) {
			        HashMap<String, Object> item = mFieldList.get(position);
			    	intent.putExtra("C_FIELD_KEY", ((Integer) item.get("C_FIELD_KEY")).intValue());
		    	} else {
			        HashMap<String, Object> item = mTrashFieldList.get(position);
			    	intent.putExtra("C_FIELD_KEY", ((Integer) item.get("C_FIELD_KEY")).intValue());
		    	}
			    startActivityForResult(intent, NOTE_EDIT_FIELD_INTENT);
			    // Cleared before any result arrives, so repeated taps cannot start a second
			    // editor.
			    mIsActive = false;
			}
		}
		// In SELECT mode a tap toggles the row's check. When that leaves nothing checked,
		// selection mode ends.
		if (mOpeMode == Defines.OpeMode.SELECT) {
			int selected = refreshSelectedMessage();
	    	if (selected == 0) {
		    	cancelSelectMode();
	    	}
		}
	}
	
	/**
	 * Resets mIsActive for any result. On RESULT_OK from NoteField, it replaces both lists with
	 * the returned ones, then runs the trash, delete or restore action requested there on the
	 * returned field key.
	 */
	@Override
	/**
	 * 項目編集画面から戻った場合、返された項目リストを反映し、一覧を再描画する
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mIsActive = true;
		if (requestCode == NOTE_EDIT_FIELD_INTENT) {
			if (resultCode == RESULT_OK) {
				Defines.RequestAction action = (Defines.RequestAction) data.getSerializableExtra("KEY_REQUEST_ACTION");
				
				// 変更されたデータを反映する
				ArrayList<HashMap<String, Object>> list;
				list = (ArrayList<HashMap<String, Object>>) data.getSerializableExtra("KEY_LIST_MAIN");
				// The lists are emptied and refilled rather than reassigned, because both adapters
				// hold references to these same list objects.
				mFieldList.clear();
				for (HashMap<String, Object> map : list) {
					mFieldList.add(map);
				}
				list = (ArrayList<HashMap<String, Object>>) data.getSerializableExtra("KEY_LIST_TRASH");
				mTrashFieldList.clear();
				for (HashMap<String, Object> map : list) {
					mTrashFieldList.add(map);
				}
			    refreshList(SetPage.FIRST_PAGE);
				// The actions below walk positions: take the position of the handed-back key in the active list.
				ArrayList<HashMap<String, Object>> activeList = (mActiveMenu == Defines.ActiveMenu.MAIN) ? mFieldList : mTrashFieldList;
				for (int p = 0; p < activeList.size(); p++) {
					if ((Integer) activeList.get(p).get("C_FIELD_KEY") == data.getIntExtra("C_FIELD_KEY", -1)) mSelectedFieldPoses = new int[]{p};
				}
				// Each branch first sets a single-key selection, because the called method reports
				// a count from mSelectedFieldKeys and works on mSelectedFieldPoses.
				if (action == Defines.RequestAction.MOVE_TRASH) {  // ゴミ箱に移動からの復帰
					mSelectedFieldKeys = new int[1];
					mSelectedFieldKeys[0] = data.getIntExtra("C_FIELD_KEY", -1);
					moveTrash();
				} else if (action == Defines.RequestAction.DELETE) {  // 項目削除からの復帰
					mSelectedFieldKeys = new int[1];
					mSelectedFieldKeys[0] = data.getIntExtra("C_FIELD_KEY", -1);
			    	deleteField();
				} else if (action == Defines.RequestAction.RESTORE) {  // 項目復元からの復帰
					mSelectedFieldKeys = new int[1];
					mSelectedFieldKeys[0] = data.getIntExtra("C_FIELD_KEY", -1);
			    	restoreTrash();
				}
			}
		}
	}
	
	/**
	 * Appends a copy of each selected main-list field to the end of the main list. Each copy has a
	 * new key and KEY_INSERT_FLG "1". It uses mSelectedFieldPoses, so the caller must fill the
	 * selection first.
	 */
	private void copyField() {
		saveCurrentPageFieldKey();
		// コピーした項目をリストの末尾に挿入
		ArrayList<HashMap<String, Object>> copyList = new ArrayList<HashMap<String, Object>>();
		for (int pos : mSelectedFieldPoses) {
			// HashMap.clone is shallow, so the copy shares value objects with the source, but the
			// keys replaced below belong to the copy alone.
			HashMap<String, Object> map = (HashMap<String, Object>) mFieldList.get(pos).clone();
            map.put("C_FIELD_KEY", ++mNextFieldKey);
            map.put("KEY_INSERT_FLG", "1");
            // The import entries are removed, so the copy is not read from a file column. In
            // importFileData it falls into the default-value branch.
            if (mEditMode == Defines.EditMode.IMPORT) {
            	map.remove("KEY_IMPORT_COLUMN_IDX");
    			map.remove("KEY_IMPORT_DATA_FORMAT");
    			map.remove("KEY_PREVIEW_DATA");
    		}
			copyList .add(map);
		}
		for (HashMap<String, Object> map :copyList) {
	        mFieldList.add(map);
		}
	    refreshList(SetPage.KEEP_FIELD_KEY);

		String message = getString(R.string.msg_copied, getString(R.string.label_field));
	    Snackbar.make(mListView, message, Snackbar.LENGTH_SHORT).show();
	}
	
	/**
	 * Appends the selected main rows to the end of the trash in selection order, then removes them
	 * from the main list. It offers an undo on the snackbar.
	 */
	private void moveTrash() {
		saveCurrentPageFieldKey();
		for (int pos : mSelectedFieldPoses) {
			mTrashFieldList.add(mFieldList.get(pos));
		}
		// Positions are removed from last to first, so each later removal still points at the
		// intended row.
		for (int i = mSelectedFieldPoses.length - 1; i >= 0; i--) {
			mFieldList.remove(mSelectedFieldPoses[i]);
		}
	    refreshList(SetPage.KEEP_FIELD_KEY);
    	String message = getResources().getQuantityString(
    			R.plurals.msg_moved_trash, mSelectedFieldKeys.length, mSelectedFieldKeys.length);
	    Snackbar.make(mListView, message, Snackbar.LENGTH_LONG)
	    .setAction(R.string.undo, new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Undo relies on mSelectedFieldKeys and mSelectedFieldPoses still describing this
	        	// move when the button is pressed.
	        	cancelMoveTrash();
	        }
	    }).show();
	}
	
	/**
	 * ゴミ箱移動の取り消し
	 */
	private void cancelMoveTrash() {
		// Puts each selected key back from the trash at its recorded position, in ascending order.
		// For example, if positions 1 and 3 were removed from [A,B,C,D,E], leaving [A,C,E],
		// inserting B at 1 gives [A,B,C,E] and D at 3 gives [A,B,C,D,E].
		saveCurrentPageFieldKey();
		for (int i = 0; i < mSelectedFieldKeys.length; i++) {
			for (int k = 0; k < mTrashFieldList.size(); k++) {
				HashMap<String, Object> trashMap = mTrashFieldList.get(k);
				if (mSelectedFieldKeys[i] == (Integer) trashMap.get("C_FIELD_KEY")) {
					mTrashFieldList.remove(k);
					mFieldList.add(mSelectedFieldPoses[i], trashMap);
					break;
				}
			}
		}
	    refreshList(SetPage.KEEP_FIELD_KEY);
	}
	
	/**
	 * Restored fields are appended to the end of the main list, not returned to their earlier
	 * place. The trash rows are then removed from the highest position down.
	 */
	private void restoreTrash() {
		saveCurrentPageFieldKey();
		// 選択した項目を一覧の末尾に挿入
		for (int pos : mSelectedFieldPoses) {
			mFieldList.add(mTrashFieldList.get(pos));
		}
		// ゴミ箱から選択した項目を削除
		for (int i = mSelectedFieldPoses.length - 1; i >= 0; i--) {
			mTrashFieldList.remove(mSelectedFieldPoses[i]);
		}
	    refreshList(SetPage.KEEP_FIELD_KEY);
    	String message = getResources().getQuantityString(
    			R.plurals.msg_restored_trash, mSelectedFieldKeys.length, mSelectedFieldKeys.length);
	    Snackbar.make(mListView, message, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * Deletion runs only after confirmation. Afterwards SELECT mode is left, because the checked
	 * rows no longer exist.
	 */
	private void confirmDelete() {
		AlertDialog alertDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.msg_confirm_delete)
		.setMessage(R.string.msg_cannot_undo)
		.setPositiveButton(R.string.delete,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	deleteField();
		    	if (mOpeMode == Defines.OpeMode.SELECT) {
			    	cancelSelectMode();
		    	}
		    }
		})
		.setNegativeButton(android.R.string.cancel,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		})
		.create();
		alertDlg.show();
	}

	/**
	 * Removes the selected rows only from the in-memory active list. In UPDATE mode the database
	 * rows are left with C_DELETE_FLG 2 on save, because createNoteTable rewrites only the fields
	 * still listed.
	 */
	private void deleteField() {
		saveCurrentPageFieldKey();
		// 選択位置の逆順で項目を削除
		if (mActiveMenu == Defines.ActiveMenu.MAIN) {
			for (int i = mSelectedFieldPoses.length - 1; i >= 0; i--) {
				mFieldList.remove(mSelectedFieldPoses[i]);
			}
		} else {
			for (int i = mSelectedFieldPoses.length - 1; i >= 0; i--) {
				mTrashFieldList.remove(mSelectedFieldPoses[i]);
			}
		}
	    refreshList(SetPage.KEEP_FIELD_KEY);
		String message = getString(R.string.msg_deleted, getString(R.string.label_field));
	    Snackbar.make(mListView, message, Snackbar.LENGTH_SHORT).show();
	}
	
	/**
	 * Asks before discarding only when isExistsChangeData reports a change. Otherwise it closes at
	 * once with RESULT_CANCELED.
	 */
	private void confirmCancel() {
		if (isExistsChangeData()) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.msg_edit_cancel)
			.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			    	setResult(RESULT_CANCELED);
			    	finish();
				}
			})
			.setNegativeButton(android.R.string.cancel,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    }
			})
			.create().show();
		} else {
	    	setResult(RESULT_CANCELED);
	    	finish();
		}
	}
	
	/**
	 * In CREATE mode, any field counts as a change. In IMPORT mode, the result is always true. In
	 * UPDATE mode, lists of different lengths count as changed; otherwise rows are compared
	 * pairwise by position on nine columns, so reordering alone also counts as a change.
	 */
	private boolean isExistsChangeData() {
    	if (mEditMode == Defines.EditMode.CREATE) {
    		if (mFieldList != null && mFieldList.size() > 0) {
    	    	return true;
    		}
    	} else if (mEditMode == Defines.EditMode.UPDATE) {  // 既存のノートの変更
    		if (mFieldList.size() != mBkFieldList.size()
    				|| mTrashFieldList.size() != mBkTrashFieldList.size()) {
    	    	return true;
    		} else {
    			boolean isChanged = false;
    			// Values are compared with equals on the working map's object, so the main and
    			// trash rows are matched by index against the backups built in setFieldList.
    			for (int i = 0; i < mFieldList.size(); i++) {
    				HashMap<String, Object> map1 = mFieldList.get(i);
    				HashMap<String, Object> map2 = mBkFieldList.get(i);
    				if (!map1.get("C_FIELD_KEY").equals(map2.get("C_FIELD_KEY"))
    						|| !map1.get("C_FIELD_TYPE").equals(map2.get("C_FIELD_TYPE"))
    						|| !map1.get("C_FIELD_NAME").equals(map2.get("C_FIELD_NAME"))
    						|| !map1.get("C_NUMBER_UNIT").equals(map2.get("C_NUMBER_UNIT"))
    						|| !map1.get("C_DEFAULT_VALUE").equals(map2.get("C_DEFAULT_VALUE"))
    						|| !map1.get("C_CHOICE_ITEM").equals(map2.get("C_CHOICE_ITEM"))
    						|| !map1.get("C_TYPE_OPTION").equals(map2.get("C_TYPE_OPTION"))
    						|| !map1.get("C_COMMON_OPTION").equals(map2.get("C_COMMON_OPTION"))
    						|| !map1.get("C_TEXT_FONT").equals(map2.get("C_TEXT_FONT"))) {
    					isChanged = true;
    					break;
    				}
    			}
    			if (!isChanged) {
        			for (int i = 0; i < mTrashFieldList.size(); i++) {
        				HashMap<String, Object> map1 = mTrashFieldList.get(i);
        				HashMap<String, Object> map2 = mBkTrashFieldList.get(i);
        				if (!map1.get("C_FIELD_KEY").equals(map2.get("C_FIELD_KEY"))
        						|| !map1.get("C_FIELD_TYPE").equals(map2.get("C_FIELD_TYPE"))
        						|| !map1.get("C_FIELD_NAME").equals(map2.get("C_FIELD_NAME"))
        						|| !map1.get("C_NUMBER_UNIT").equals(map2.get("C_NUMBER_UNIT"))
        						|| !map1.get("C_DEFAULT_VALUE").equals(map2.get("C_DEFAULT_VALUE"))
        						|| !map1.get("C_CHOICE_ITEM").equals(map2.get("C_CHOICE_ITEM"))
        						|| !map1.get("C_TYPE_OPTION").equals(map2.get("C_TYPE_OPTION"))
        						|| !map1.get("C_COMMON_OPTION").equals(map2.get("C_COMMON_OPTION"))
        						|| !map1.get("C_TEXT_FONT").equals(map2.get("C_TEXT_FONT"))) {
        					isChanged = true;
        					break;
        				}
        			}
    			}
    			return isChanged;
    		}
    	} else if (mEditMode == Defines.EditMode.IMPORT) {
	    	return true;
    	}
    	return false;
	}
	
	/**
	 * In pager layouts the lists are refreshed first. When nothing changed it closes with
	 * RESULT_CANCELED. An empty main list blocks saving with a message. Otherwise, after
	 * confirmation, the save runs on a new thread while a spinner shows.
	 */
	private void confirmSave() {
		if (mIsMultiScreen) {
			saveCurrentPageFieldKey();
		    refreshList(SetPage.KEEP_FIELD_KEY);
		}
		if (isExistsChangeData()) {
			if (mFieldList == null || mFieldList.size() == 0) {
				Utils.showMessage(this, getString(R.string.msg_field_empty));
		    	return;
			}
			new AlertDialog.Builder(this)
			.setTitle(mEditMode == Defines.EditMode.UPDATE ? R.string.msg_note_update : R.string.msg_note_create)
			.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The spinner is shown before the thread starts. The handler dismisses it when
					// the thread's Message arrives.
					showProgressDialog();
					mThread = new Thread(NoteEdit.this);
		    		mThread.start();
				}
			})
			.setNegativeButton(android.R.string.cancel, new
			DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create().show();
		} else {
	    	setResult(RESULT_CANCELED);
	    	finish();
		}
	}
	
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.msg_processing));
		mProgressDialog.show();
	}

    /**
     * Runs on the thread that created the activity and receives the result posted by run. what 0
     * returns the note key with RESULT_OK and closes. what 1 shows msg.obj as an error text. what
     * 2 shows msg.obj as an exception.
     */
    private Handler handler = new Handler() {
    	@Override public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
    		if (msg.what == 0) {  // 正常終了
		    	// ノートのキーを返して画面を閉じる
		    	Intent intent = new Intent();
		    	intent.putExtra("C_NOTE_KEY", mNoteKey);
		    	setResult(RESULT_OK, intent);
		    	finish();
    		} else if (msg.what == 1) {  // 異常終了
				Utils.showErrorMessage(NoteEdit.this, (String) msg.obj);
    		} else if (msg.what == 2) {  // 異常終了した場合（例外発生）
				Utils.exceptionShowMessage((Exception) msg.obj, NoteEdit.this);
    		}
    	}
    };

	/**
	 * DB保存処理
	 */
	@Override
	public void run() {
		// Worker-thread body: it performs every database write, then posts the result Message to
		// the handler.
		Message msg = createNoteTable();
		handler.sendMessage(msg);
	}
	
	/**
	 * ノート作成・更新処理
	 * @return 正常終了：what=0　異常終了：what=2
	 */
	private Message createNoteTable() {
		// All database writes for the save, in this order: note key, field rows, note info, data
		// table, imported rows. Any exception turns the message into what 2 with the exception as
		// obj, and the finally block closes the database and helper.
		Message msg = new Message();
	    DbHelper objDbHlp = null;
        SQLiteDatabase db = null;

	    try {
			objDbHlp = new DbHelper(this);
			db = objDbHlp.getWritableDatabase();
			
			int nextSeq = 0;

			// ノートのキーを取得
			NoteUtils.getNextNoteKey(db);

			// 最大表示順を取得
			nextSeq = NoteUtils.getNextNoteSeq(db, true);
			// 新規作成・取り込みの場合、ノートのキーを採番
			if (mEditMode == Defines.EditMode.CREATE || mEditMode == Defines.EditMode.IMPORT) {
				// New and imported notes get their key here, on the worker thread. The handler
				// reads mNoteKey only after this method has posted its message.
				mNoteKey = NoteUtils.getNextNoteKey(db);
			}

			ContentValues values;
	        values = new ContentValues();
			
			// 既存情報の削除フラグ更新
			if (mEditMode == Defines.EditMode.UPDATE) {
				// 項目マスター情報の削除フラグを2に更新
	        	values.put("C_DELETE_FLG", 2);
	        	// In UPDATE mode, every field row of the note is first marked 2. The loops below
	        	// set kept fields back to 0 and trashed ones to 1, so only fields removed from
	        	// both lists keep flag 2.
	        	db.update("T_NOTE_FIELD", values, 
	        			"C_NOTE_KEY = ?", new String[]{ Integer.toString(mNoteKey) } );
			}
			String[] whereArgs;
			// 項目マスター情報を更新
			int seq = 1;
			HashMap<String, Object> map;
			// C_FIELD_SEQ is renumbered from 1 in the current list order, so drag reordering is
			// stored as the new sequence.
			for (int idx = 0; idx < mFieldList.size(); idx++) {
				map = mFieldList.get(idx);
	        	values.clear();
	        	values.put("C_NOTE_KEY", mNoteKey);
	        	values.put("C_FIELD_SEQ", seq++);
	        	values.put("C_FIELD_NAME", (String) map.get("C_FIELD_NAME"));
	        	values.put("C_FIELD_TYPE", (String) map.get("C_FIELD_TYPE"));
	        	values.put("C_NUMBER_UNIT", (String) map.get("C_NUMBER_UNIT"));
	        	values.put("C_DEFAULT_VALUE", (String) map.get("C_DEFAULT_VALUE"));
	        	values.put("C_CHOICE_ITEM", (String) map.get("C_CHOICE_ITEM"));
	        	values.put("C_TYPE_OPTION", (String) map.get("C_TYPE_OPTION"));
	        	values.put("C_COMMON_OPTION", (String) map.get("C_COMMON_OPTION"));
	        	values.put("C_TEXT_FONT", (String) map.get("C_TEXT_FONT"));
		        values.put("C_DELETE_FLG", 0);  // 0:通常
				// New fields are inserted with the key taken while editing. Existing fields are
				// updated by note key and field key.
				if (((String) map.get("KEY_INSERT_FLG")).equals("1")) {  // 新規追加項目は、採番済みのキーで追加
		        	values.put("C_FIELD_KEY", (Integer) map.get("C_FIELD_KEY"));
		        	db.insert("T_NOTE_FIELD", null, values);
				} else {  // 既存は、キー値を前提にデータを更新
					whereArgs = new String[2];
					whereArgs[0] = Integer.toString(mNoteKey);
					whereArgs[1] = Integer.toString((Integer) map.get("C_FIELD_KEY"));
		        	db.update("T_NOTE_FIELD", values, 
		        			"C_NOTE_KEY = ? AND C_FIELD_KEY = ?", whereArgs );
				}
			}
        	// ゴミ箱の項目マスター情報を更新
			int trashSeq = 1;
			for (int idx = 0; idx < mTrashFieldList.size(); idx++) {
				map = mTrashFieldList.get(idx);
	        	// 既存の項目のみゴミ箱として更新する
				if (((String) map.get("KEY_INSERT_FLG")).equals("0")) {
		        	values.clear();
		        	values.put("C_NOTE_KEY", mNoteKey);
		        	values.put("C_FIELD_SEQ", trashSeq);
		        	values.put("C_FIELD_NAME", (String) map.get("C_FIELD_NAME"));
		        	values.put("C_FIELD_TYPE", (String) map.get("C_FIELD_TYPE"));
		        	values.put("C_NUMBER_UNIT", (String) map.get("C_NUMBER_UNIT"));
		        	values.put("C_DEFAULT_VALUE", (String) map.get("C_DEFAULT_VALUE"));
		        	values.put("C_CHOICE_ITEM", (String) map.get("C_CHOICE_ITEM"));
		        	values.put("C_TYPE_OPTION", (String) map.get("C_TYPE_OPTION"));
		        	values.put("C_COMMON_OPTION", (String) map.get("C_COMMON_OPTION"));
		        	values.put("C_TEXT_FONT", (String) map.get("C_TEXT_FONT"));
			        values.put("C_DELETE_FLG", 1);  // ゴミ箱フラグON
					whereArgs = new String[2];
					whereArgs[0] = Integer.toString(mNoteKey);
					whereArgs[1] = Integer.toString((Integer) map.get("C_FIELD_KEY"));
		        	db.update("T_NOTE_FIELD", values, 
		        			"C_NOTE_KEY = ? AND C_FIELD_KEY = ?", whereArgs);
		        	trashSeq++;
				}
			}
			
			// ノートの作成の場合、またはインポート画面の場合
			if (mEditMode == Defines.EditMode.CREATE || mEditMode == Defines.EditMode.IMPORT) {
				// ノート情報テーブルの生成をする
				values.clear();
				String currentField1Name = "";
				String currentThumbnailField = "";
				String currentCalField = "";
				for (int i = 0; i < mFieldList.size(); i++) {
					map = mFieldList.get(i);
					String fieldType = (String) map.get("C_FIELD_TYPE");
					if (currentField1Name.equals("") && (!fieldType.equals("PHOTO"))) {
						currentField1Name = "C_FIELD_" + (Integer) map.get("C_FIELD_KEY");  // 項目キーを使って一時的に項目名を作る
					}
					if (currentThumbnailField.equals("") && fieldType.equals("PHOTO")) {
						currentThumbnailField = "C_FIELD_" + (Integer) map.get("C_FIELD_KEY");  // 項目キーを使って一時的に項目名を作る
					}
					if (currentCalField.equals("")
							&& (fieldType.equals("DATE") || fieldType.equals("DATE_TIME"))) {
						currentCalField = "C_FIELD_" + (Integer) map.get("C_FIELD_KEY");  // 項目キーを使って一時的に項目名を作る
					}
				}

				// nextSeq was read from NoteUtils before the key was assigned and becomes the new
				// note's display order.
				values.put("C_NOTE_KEY", mNoteKey);
				values.put("C_NOTE_SEQ", nextSeq);
				
				// ノートタイトル
				values.put("C_NOTE_TITLE", NoteUtils.getDefaultNoteTitle(this, db));
				
				// ノートデザイン
				values.put("C_NOTE_DESIGN", NoteUtils.getRandomNoteDesign(this));
				
				// テーマカラー
				values.put("C_THEME_COLOR_NO", 0);
				
				// リスト表示項目（1行目）
		    	HashMap<String, Object> listField1 = new HashMap<String, Object>();
				listField1.put("KEY_LIST_FIELD", currentField1Name);  // リスト表示項目
				listField1.put("KEY_MULTIPLE_FLG", false);  // 複数表示フラグ
				listField1.put("KEY_TEXT_MAX_LINES", 2);  // テキストの最大表示行数
				listField1.put("KEY_FONT_SIZE_IDX", 3);  // フォントサイズのインデックス
				listField1.put("KEY_SHOW_LABEL_FLG", false);  // ラベル表示するかどうか
				listField1.put("KEY_FIELD_DELIMITER_IDX", 0);  // 複数項目の区切り文字インデックス
		    	values.put("C_LIST_SHOW_FIELD1", NoteUtils.getListFieldValue(listField1));
				
				// リスト表示の項目（2行目）
		    	HashMap<String, Object> listField2 = new HashMap<String, Object>();
		    	listField2.put("KEY_LIST_FIELD", "");  // リスト表示項目
		    	listField2.put("KEY_MULTIPLE_FLG", false);  // 複数表示フラグ
		    	listField2.put("KEY_TEXT_MAX_LINES", 2);  // テキストの最大表示行数
		    	listField2.put("KEY_FONT_SIZE_IDX", 2);  // フォントサイズのインデックス
		    	listField2.put("KEY_SHOW_LABEL_FLG", false);  // ラベル表示するかどうか
		    	listField2.put("KEY_FIELD_DELIMITER_IDX", 0);  // 複数項目の区切り文字インデックス
		    	values.put("C_LIST_SHOW_FIELD2", NoteUtils.getListFieldValue(listField2));

				// 一覧ソート順
				values.put("C_LIST_SORT_FIELD", "C_CREATE_DT" + "\t" + "0");

				// サムネイル設定
		    	HashMap<String, Object> listThumbnail = new HashMap<String, Object>();
		    	listThumbnail.put("KEY_THUMBNAIL_FIELD", currentThumbnailField);  // サムネイルに表示するフィールド
		    	listThumbnail.put("KEY_THUMBNAIL_SIZE_IDX", 1);  // サムネイルのサイズインデックス
		    	listThumbnail.put("KEY_THUMBNAIL_POSITION", 0);  // サムネイルの表示位置
		    	values.put("C_LIST_THUMBNAIL", NoteUtils.getListThumbnailValue(listThumbnail));

				// 日付情報の項目
				values.put("C_DATE_INFO", "C_UPDATE_DT");

				// 集計するフィールド
				values.put("C_SUMMARY_FIELD", "");

				// グループ化するフィールド
				values.put("C_GROUPING_FIELD", "");

				// カレンダー表示項目
				values.put("C_CALENDAR_FIELD", currentCalField);
				values.put("C_CALENDAR_TIME_FIELD", "");
				values.put("C_CALENDAR_TYPE", "0");
				values.put("C_CALENDAR_SW_FLG", "0");

				// 通知設定
				values.put("C_NOTIFICATION_FIELD", "");
				values.put("C_NOTIFICATION_TIME_FIELD", "");
				HashMap<String, Object> notificationTiming = new HashMap<String, Object>();
				notificationTiming.put("KEY_TIMING_VALUE", 10);  // 通知タイミングの値
				notificationTiming.put("KEY_TIMING_UNIT_IDX", 0);  // 通知タイミングの単位インデックス
				notificationTiming.put("KEY_TIMING_TIME", "");  // 通知時刻
				values.put("C_NOTIFICATION_TIMING", NoteUtils.getNotificationTimingValue(notificationTiming));
				
				values.put("C_NOTIFICATION_SW_FLG", "1");

				// 作成したデータを保存する
                db.insert("T_NOTE_INFO", null, values);
			}
			
			// 新規作成の場合、データテーブルを生成
			if (mEditMode == Defines.EditMode.CREATE || mEditMode == Defines.EditMode.IMPORT) {
				// The data table gets one column per main-list field, named from its key. For
				// example, note 7 with field 1 TEXT and field 2 NUMBER gives "CREATE TABLE
				// T_NOTE_DATA_7(C_DATA_KEY INTEGER,C_FIELD_1 TEXT,C_FIELD_2 REAL," followed by the
				// date and delete columns.
				String sql = "CREATE TABLE T_NOTE_DATA_" + mNoteKey + 
						"(C_DATA_KEY INTEGER,";
				for (int i = 0; i < mFieldList.size(); i++) {
					map = mFieldList.get(i);
					sql += "C_FIELD_" + (Integer) map.get("C_FIELD_KEY");
					if (((String) map.get("C_FIELD_TYPE")).equals("NUMBER")) {
						sql += " REAL,";
					} else {
						sql += " TEXT,";
					}
				}
				sql += "C_CREATE_DT TEXT,C_UPDATE_DT TEXT," +
						"C_DELETE_FLG INTEGER," +
						"C_DELETE_DT TEXT,PRIMARY KEY(" +
						"C_DATA_KEY));";
				db.execSQL(sql);
			} else {
	    	    // データテーブルの変更をする
				String addColName;
				// In UPDATE mode, only fields added in this session get a new column. Removed
				// fields keep their existing columns.
				for (int i = 0; i < mFieldList.size(); i++) {
					map = mFieldList.get(i);
					if (((String) map.get("KEY_INSERT_FLG")).equals("1")) {
						addColName = "C_FIELD_" + (Integer) map.get("C_FIELD_KEY");
						if (((String) map.get("C_FIELD_TYPE")).equals("NUMBER")) {
							addColName += " REAL";
						} else {
							addColName += " TEXT";
						}
				    	db.execSQL("ALTER TABLE T_NOTE_DATA_" + mNoteKey +
				    			" ADD COLUMN " + addColName + ";");
					}
				}
			}

			// ファイルのデータを取り込む
			if (mEditMode == Defines.EditMode.IMPORT) {
				// Import runs after the data table exists, on the same open database, so its
				// inserts target the newly created columns.
				importFileData(db);
			}

			// The success text stored in obj is not read by the handler for what 0.
			msg.what = 0;
			if (mEditMode == Defines.EditMode.CREATE) {
				msg.obj = getString(R.string.msg_created, getString(R.string.label_note));
			} else if (mEditMode == Defines.EditMode.IMPORT) {
				msg.obj = getString(R.string.msg_created, getString(R.string.label_note));
			} else {
				msg.obj = getString(R.string.msg_updated, getString(R.string.label_note));
			}

        } catch (Exception ex) {

            // 例外発生時の処理
        	msg.what = 2;
            // The exception itself is passed to the handler, which shows it through
            // Utils.exceptionShowMessage on the UI thread.
            msg.obj = ex;

        } finally {

            if (db != null) {
                db.close();
            }
            if (objDbHlp != null) {
                objDbHlp.close();
            }
            
        }
        
        return msg;
	}
	
	/**
	 * ファイルのデータをノートのデータテーブルに取り込む
	 * @param db
	 * @throws Exception
	 */
	private void importFileData(SQLiteDatabase db) throws Exception {
		// Reopens the file and inserts one data row per file row into T_NOTE_DATA_<key>,
		// converting each cell by field type. Fields without a column get their default value.
		// Afterwards it stores the distinct values seen for each imported CHOICE field. Exceptions
		// propagate to createNoteTable.
		CsvReader reader = new CsvReader(this, mImportFileUri, mDelimiter, mCharset);
		// The title row is skipped, so data keys start at the first data row.
		if (mIsFirstRowTitle) {
			reader.readNext();
		}
		String[] dataArray;
		ContentValues values = new ContentValues();
		String[] dateFormatArray = getResources().getStringArray(R.array.date_format_array);
		String[] timeFormatArray = getResources().getStringArray(R.array.time_format_array);
		// Data keys are numbered 1, 2, 3 and so on in file row order.
		int dataKey = 1;
		// Collects, per CHOICE field key, the tab-joined distinct non-blank values in order of
		// first appearance.
		HashMap<Integer, String> choiceMap = new HashMap<Integer, String>();
	    // The separator is read once. NUMBER cells written with this character are converted to
	    // '.' before parsing.
	    char decimalSeparator = Utils.getDecimalSeparator();
		// The same ContentValues object is reused for every row. Each row puts every field again,
		// so no value carries over from the previous row.
		while ((dataArray = reader.readNext()) != null) {
			for (int i = 0; i < mFieldList.size(); i++) {
				HashMap<String, Object> map = mFieldList.get(i);
				int fieldKey = (Integer) map.get("C_FIELD_KEY");
				String fieldName = "C_FIELD_" + fieldKey;  // 項目キーを使って一時的に項目名を作る
				String fieldType = (String) map.get("C_FIELD_TYPE");
				String value = "";
				if (map.get("KEY_IMPORT_COLUMN_IDX") != null) {  // 取り込む項目
					int columnNo = (Integer) map.get("KEY_IMPORT_COLUMN_IDX");
					// A row shorter than the first one has empty cells in the columns it lacks, as
					// in the preview.
					if (columnNo >= dataArray.length) {
						// The padded array replaces dataArray for the rest of this row, so later
						// fields in the same row also see the padding.
						String[] cells = Arrays.copyOf(dataArray, columnNo + 1);
						Arrays.fill(cells, dataArray.length, cells.length, "");
						dataArray = cells;
					}
					String importFormat = (String) map.get("KEY_IMPORT_DATA_FORMAT");
					if (fieldType.equals("CHECK")) {  // チェック型の選択項目
						if (!dataArray[columnNo].equals("")) {
							// Each line of the cell is one check item, and a leading "0 " or "1 "
							// sets its state. For example, "1 Milk\nEggs" becomes
							// "Milk\t1\tEggs\t0".
							String[] checkItems = dataArray[columnNo].replaceAll("\r", "").split("\n", 0);
							for (int c = 0; c < checkItems.length; c++) {
								value += (c > 0 ? "\t" : "");
								if (checkItems[c].length() >= 2 &&
										(checkItems[c].substring(0, 2).equals("0 ") || 
												checkItems[c].substring(0, 2).equals("1 "))) {
									// 形式：「ITEM\t1」または「ITEM\t0」
									value += checkItems[c].substring(2) + "\t" + checkItems[c].substring(0, 1);
								} else {
									// 選択項目の値をそのまま、未チェックの「0」を付与して設定する
									value += checkItems[c] + "\t" + "0";
								}
							}
						}
					} else if (fieldType.equals("DATE")) {  // 日付型
						// KEY_IMPORT_DATA_FORMAT holds an index into the date format array. For
						// TIME it indexes the time format array, and for DATE_TIME it holds
						// "dateIdx\ttimeIdx".
						value = Utils.getDateValue(this, dataArray[columnNo], dateFormatArray[Integer.parseInt(importFormat)]);
					} else if (fieldType.equals("TIME")) {  // 時刻型
						value = Utils.getTimeValue(this, dataArray[columnNo], timeFormatArray[Integer.parseInt(importFormat)]);
					} else if (fieldType.equals("DATE_TIME")) {  // 日時型
						String[] importFormatArray = importFormat.split("\t");
						value = Utils.getDateTimeValue(this, dataArray[columnNo], 
								dateFormatArray[Integer.parseInt(importFormatArray[0])],
								timeFormatArray[Integer.parseInt(importFormatArray[1])]);
					} else if (fieldType.equals("CHOICE")) {  // 選択項目
						value = Utils.convertSafeText(dataArray[columnNo]);
						// Blank values are not collected. Wrapping both strings in tabs matches
						// whole items only. For example, with "A\tB" stored, "B" leaves it
						// unchanged and "C" gives "A\tB\tC".
						if (!value.trim().equals("")) {
							String setValue = choiceMap.get(fieldKey);
							if (setValue == null) {
								setValue = value;
							} else if (("\t" + setValue + "\t").indexOf("\t" + value + "\t") < 0) {  // 重複した項目でなければ連結、重複の場合は同じ値を上書きする
								setValue = setValue + "\t" + value;
							}
							choiceMap.put(fieldKey, setValue);
						}
					} else if (fieldType.equals("PHOTO")) {  // 写真
						// Commas in a photo cell become tabs, so a comma list of several photos is
						// stored tab-separated.
						value = dataArray[columnNo].replaceAll(",", "\t");
					} else {
						value = dataArray[columnNo];
					}
				} else {  // 自動入力の項目
					// Non-imported fields take their default value. For DATE, TIME and DATE_TIME,
					// mode "1" uses the current time, "2" uses the stored fixed value, and any
					// other mode leaves the value empty.
					String defaultValue = (String) map.get("C_DEFAULT_VALUE");
					if (defaultValue != null && !defaultValue.equals("")) {
						if (fieldType.equals("TEXT") || 
								fieldType.equals("NUMBER") || 
								fieldType.equals("MAIL") || 
								fieldType.equals("PHONE") || 
								fieldType.equals("LOCATION") || 
								fieldType.equals("URL")) {
							value = defaultValue;
						} else {
							String[] valueArray = defaultValue.split("\t", -1);
							if (fieldType.equals("DATE")) {  // 日付型
								if (valueArray[0].equals("1")) {  // 現在日付の設定
									value = Defines.dateFmt.format(new Date());
								} else if (valueArray[0].equals("2")) {  // 日付の固定
									value = valueArray[1];
								}
							} else if (fieldType.equals("TIME")) {  // 時刻型
								if (valueArray[0].equals("1")) {  // 現在時刻の設定
									value = Defines.timeFmt.format(new Date());
								} else if (valueArray[0].equals("2")) {  // 時刻の固定
									value = valueArray[1];
								}
							} else if (fieldType.equals("DATE_TIME")) {  // 日時型
								if (valueArray[0].equals("1")) {  // 現在日付の設定
									value = Defines.dateFmt.format(new Date());
								} else if (valueArray[0].equals("2")) {  // 日付の固定
									value = valueArray[1];
								}
								// For DATE_TIME the time part is appended after a space. For
								// example, date mode "2" with "2020/01/01" and time mode "2" with
								// "10:00" give "2020/01/01 10:00".
								if (valueArray[2].equals("1")) {  // 現在時刻の設定
									value += " " + Defines.timeFmt.format(new Date());
								} else if (valueArray[2].equals("2")) {  // 時刻の固定
									value += " " + valueArray[3];
								}
							}
						}
					}
				}
				// Non-empty NUMBER values are stored as doubles. For example, "3,5" with ',' as
				// the separator becomes 3.5. Empty values stay empty strings.
				if (fieldType.equals("NUMBER") && !value.equals("")) {
					if (decimalSeparator != '.') {
						value = value.replace(Character.toString(decimalSeparator), ".");
					}
					values.put(fieldName, Double.parseDouble(value));
				} else {
	    			values.put(fieldName, value);
				}
			}
            values.put("C_CREATE_DT", Defines.dtFmt.format(new Date()));
            values.put("C_UPDATE_DT", Defines.dtFmt.format(new Date()));
            values.put("C_DATA_KEY", dataKey++);  // 連番で更新していく
			db.insert("T_NOTE_DATA_" + mNoteKey, null, values);
		}
		reader.close();
		// Writes the collected values as C_CHOICE_ITEM for each imported CHOICE field, after the
		// reader has been closed.
		if (choiceMap.size() > 0) {
			// 選択項目のフィールドを更新する
			for (int i = 0; i < mFieldList.size(); i++) {
				HashMap<String, Object> map = mFieldList.get(i);
				int fieldKey = (Integer) map.get("C_FIELD_KEY");
				String fieldType = (String) map.get("C_FIELD_TYPE");
				if (map.get("KEY_IMPORT_COLUMN_IDX") != null) {  // 取り込む項目
					if (fieldType.equals("CHOICE")) {
						values.clear();
						values.put("C_CHOICE_ITEM", choiceMap.get(fieldKey));
						db.update("T_NOTE_FIELD", values, 
								"C_NOTE_KEY = ? AND C_FIELD_KEY = ?", 
								new String[]{ Integer.toString(mNoteKey), Integer.toString(fieldKey) });
					}
				}
			}
		}
	}

	/**
	 * Called by a pager page after its field is edited. In pager layouts it replaces the map with
	 * the same C_FIELD_KEY in whichever list holds it, then redraws the active list. Single-pane
	 * layouts ignore it.
	 */
	@Override
	public void onChangeFieldInfo(HashMap<String, Object> map) {
		if (mIsMultiScreen) {
			for (int i = 0; i < mFieldList.size(); i++) {
				if (map.get("C_FIELD_KEY").equals(mFieldList.get(i).get("C_FIELD_KEY"))) {
					mFieldList.set(i, map);
					break;
				}
			}
			for (int i = 0; i < mTrashFieldList.size(); i++) {
				if (map.get("C_FIELD_KEY").equals(mTrashFieldList.get(i).get("C_FIELD_KEY"))) {
					mTrashFieldList.set(i, map);
					break;
				}
			}
			if (mActiveMenu == Defines.ActiveMenu.MAIN) {
				mListAdp.notifyDataSetChanged();
			} else {
				mTrashListAdp.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds one NoteFieldFragment per entry of the active list, reading that list on each call. A
	 * new instance is created by every refreshList.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager manager) {
			super(manager);
		}
		@Override
		public Fragment getItem(int position) {
            HashMap<String, Object> item;
	    	if (mActiveMenu == Defines.ActiveMenu.MAIN) {
		        item = mFieldList.get(position);
	    	} else {
		        item = mTrashFieldList.get(position);
	    	}
			return NoteFieldFragment.newInstance(item, mEditMode, true);
		}
		@Override
		public int getCount() {
			return mActiveMenu == Defines.ActiveMenu.MAIN ? mFieldList.size() : mTrashFieldList.size();
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
			// so pages never show maps that were removed or moved.
			return PagerAdapter.POSITION_NONE;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Keeps the list's marked row and the page counter in step with swipes in the pager.
	 */
	@Override
	public void onPageSelected(int position) {
		refreshRecordMessage();
		mListView.setItemChecked(position, true);
	}

	/**
	 * Redraws the list and pager while staying on the field that is currently shown.
	 */
	public void pagerRefresh() {
		saveCurrentPageFieldKey();
	    refreshList(SetPage.KEEP_FIELD_KEY);
	}
	
	/**
	 * FIRST_PAGE moves the pager to page 0. KEEP_FIELD_KEY returns to the page holding
	 * mSvFieldKey.
	 */
	enum SetPage {
	    FIRST_PAGE, KEEP_FIELD_KEY
	}
	
	/**
	 * Holds the row's child views. getView stores it as the row tag after inflating a new row.
	 */
	static class ViewHolder {
    	TextView txtName;
    	ImageView imgNew;
    	ImageView imgType;
    	ImageView imgTypeSub;
    	ImageView imgCopyShow;
    	TextView txtPairItem;
    	ImageView imgLabelHide;
    	TextView txtFontSize;
    	ImageView dragHandle;
    	ImageView imgMenu;
    	CheckBox chkItem;
    }
	
	/**
	 * Draws a field row from the active list: name, new-field mark, type icon, choice style, font
	 * size and option icons. A checkbox row is used in SELECT mode and a menu button in NORMAL
	 * mode.
	 */
	public class CustomAdapter extends SimpleAdapter {
		LayoutInflater mLayoutInflater;
		public CustomAdapter(Context context, List<? extends Map<String,?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		/**
		 * The swallowed exception is the one thrown for an observer that is already registered, so
		 * that observer simply stays registered once.
		 */
		@Override
		public void registerDataSetObserver(android.database.DataSetObserver observer) {
			// DragSortListView registers the same observer again each time the list and trash adapters are swapped.
			try { super.registerDataSetObserver(observer); } catch (IllegalStateException alreadyRegistered) { }
		}
		@Override
        public View getView(final int position, View convertView, ViewGroup parent){
			// A new row is inflated on every call, with the layout chosen by the current mode. A
			// mode change therefore only needs notifyDataSetChanged to switch all rows.
			mLayoutInflater = LayoutInflater.from(NoteEdit.this);
			View row;
	    	if (mOpeMode == Defines.OpeMode.SELECT) {
				row = mLayoutInflater.inflate(R.layout.row_field_choice, parent, false);
	    	} else {
				row = mLayoutInflater.inflate(R.layout.row_field_normal, parent, false);
	    	}
	    	// tagのセット
	    	ViewHolder holder = new ViewHolder();
	    	if (mActiveMenu == Defines.ActiveMenu.TRASH) {
	    		// 階層化
	    		float density = getResources().getDisplayMetrics().density;
	    		LinearLayout layMain = (LinearLayout) row.findViewById(R.id.row_main);
	    		// Trash rows are indented 20 dp on the left and padded 10 dp on the right.
	    		layMain.setPadding((int) (1 * 20 * density), 0, (int) (density * 10), 0);
	    	}
	    	holder.txtName = (TextView) row.findViewById(R.id.txt_name);
	    	holder.imgNew = (ImageView) row.findViewById(R.id.img_new);
	    	holder.imgType = (ImageView) row.findViewById(R.id.img_type);
	    	holder.imgTypeSub = (ImageView) row.findViewById(R.id.img_type_sub);
	    	holder.imgCopyShow = (ImageView) row.findViewById(R.id.img_copy_show);
	    	holder.txtPairItem = (TextView) row.findViewById(R.id.txt_pair_item);
	    	holder.imgLabelHide = (ImageView) row.findViewById(R.id.img_label_hide);
	    	holder.txtFontSize = (TextView) row.findViewById(R.id.txt_font_size);
	    	holder.dragHandle = (ImageView) row.findViewById(R.id.drag_handle);
	    	if (mOpeMode == Defines.OpeMode.SELECT) {
				holder.chkItem = (CheckBox) row.findViewById(R.id.chk_item);
	    	} else {
	    		holder.imgMenu = (ImageView) row.findViewById(R.id.img_menu);
	    	}
	    	row.setTag(holder);
	    	HashMap<String, Object> item;
	    	if (mActiveMenu == Defines.ActiveMenu.MAIN) {
		        item = mFieldList.get(position);
	        	holder.dragHandle.setVisibility(View.VISIBLE);
	    	} else {
		        item = mTrashFieldList.get(position);
		        // ゴミ箱メイン画面の場合、ドラッグアンドドロップは無効にする
	        	holder.dragHandle.setVisibility(View.GONE);
	    	}
	    	if (mOpeMode == Defines.OpeMode.NORMAL) {
	    		// The menu button passes the row's position and map, so showFieldMenu can set a
	    		// one-row selection.
	    		holder.imgMenu.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
						showFieldMenu(position, item, v);
	    			}
	    		});
	    	}
	        holder.txtName.setText((String) item.get("C_FIELD_NAME"));
	        
	    	String insertFlg = (String) item.get("KEY_INSERT_FLG");
	    	if (insertFlg.equals("1")) {
	    		holder.imgNew.setVisibility(View.VISIBLE);
	    	} else {
	    		holder.imgNew.setVisibility(View.GONE);
	    	}
	        // 種別項目
            String fieldType = (String) item.get("C_FIELD_TYPE");  // 項目分類
            Drawable drawable = ContextCompat.getDrawable(NoteEdit.this, NoteUtils.getFieldTypeIconId(fieldType));
            holder.imgType.setImageDrawable(drawable);
            
            if (fieldType.equals("CHOICE")) {  // 選択項目
            	String typeOption = (String) item.get("C_TYPE_OPTION");  // 種別オプション
            	if (typeOption.equals("0")) {  // 単一選択の場合、ラジオボタン
                    holder.imgTypeSub.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
            	} else {  // 複数選択の場合、チェックボックス
                    holder.imgTypeSub.setImageResource(R.drawable.ic_check_box_black_24dp);
            	}
            } else {
            	holder.imgTypeSub.setImageDrawable(null);
            }
            
            if (!fieldType.equals("PHOTO")) {
            	// C_TEXT_FONT holds an index into font_size_array as text. For example, "2", the
            	// default for new fields, shows the third entry. PHOTO rows show no size.
            	int fontSizeIdx = Integer.parseInt((String) item.get("C_TEXT_FONT"));  // フォントサイズ
                holder.txtFontSize.setText(mFontSizeTextArray[fontSizeIdx]);
            } else {
                holder.txtFontSize.setText("");
            }

            // 項目オプション
        	String commonOption = (String) item.get("C_COMMON_OPTION");
        	// The option string is parsed back into a map, and each of the three boolean flags
        	// shows or hides its own icon on the row.
        	HashMap<String, Object> optionMap = NoteUtils.getCommonOptionMap(commonOption);
            if ((Boolean) optionMap.get("KEY_RIGHT_SIDE_FLG")) {  // 単語の項目に続けて表示する
        		holder.txtPairItem.setVisibility(View.VISIBLE);
        	} else {
        		holder.txtPairItem.setVisibility(View.GONE);
        	}
            if ((Boolean) optionMap.get("KEY_HIDE_LABEL_FLG")) {  // ラベルを非表示にする
        		holder.imgLabelHide.setVisibility(View.VISIBLE);
        	} else {
        		holder.imgLabelHide.setVisibility(View.GONE);
        	}
            if ((Boolean) optionMap.get("KEY_USE_COPY_FLG")) {  // 新規作成に利用
        		holder.imgCopyShow.setVisibility(View.VISIBLE);
            } else {
            	holder.imgCopyShow.setVisibility(View.GONE);
            }

			return row;
        }
	}

}
