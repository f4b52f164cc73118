/*
 * Displays the records of one note, read from the table T_NOTE_DATA_<note key>, as a list, as a
 * calendar of days, or, on layouts that contain a pager, as a list beside a swipeable
 * one-record-per-page view, and moves records to trash, deletes, copies, imports and exports them.
 * onCreate reads the note key, getNoteInfo turns the note's settings into display fields, and
 * setListControl starts the first load. Every reload goes through refreshList, which starts a
 * worker thread whose run method fills mDataList (and mCalendarList) with the SQL from
 * createGetDataSql and posts the result to refreshListHandler on the main thread, where the
 * adapters, pager, totals and positions are updated and the busy flag is released. Actions on
 * records first fill mSelectedDataKeys, then write to the database and reload. Import, export and
 * copy use the same worker thread behind a progress dialog and report back through
 * dataTaskHandler.
 */
package com.drarofen.notemade;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.util.IOUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for the list, spinner, search view, pager and the file,
 * year-month, filter and import dialogs, and it is the Runnable for every worker thread it starts;
 * which job a thread runs is chosen by mThreadAction at the time run is called.
 */
public class NotePage extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        SearchView.OnQueryTextListener, FileSelectDialog.EventListener, YearMonthInputDialog.EventListener, FilterConditionDialog.EventListener,
        ViewPager.OnPageChangeListener, ActivityCompat.OnRequestPermissionsResultCallback, ImportConditionDialog.EventListener, AdapterView.OnItemLongClickListener, Runnable {
	/**
	 * A new search view is built each time onCreateOptionsMenu inflates a menu with a search item,
	 * so this field always points at the one in the current toolbar menu, or stays null when no
	 * such menu was built.
	 */
	private MySearchView mSearchView;

	private LinearLayout mLayoutScreen;
	private FrameLayout mLayoutScreen2;
	private ListView mListView;
	private Toolbar mToolbar;
	private ProgressBar mProgressBar;
    private ProgressDialog mProgressDialog;

	/**
	 * Only one of the two adapters is created in onCreate, chosen by mIsCalendarMode; the other
	 * stays null, so every call on an adapter is guarded by the same flag.
	 */
	private CustomAdapter mListAdp;
	private CustomAdapter mCalendarAdp;
	/**
	 * The pager is found only in the two-pane layout; whether findViewById returns it decides
	 * mIsMultiScreen, and in single-pane mode this and mPagerAdapter stay null.
	 */
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;

	// データベースから抽出したメモ一覧
	ArrayList<HashMap<String, Object>> mDataList;
	/**
	 * Rows for calendar mode: first the records with no date, then, in month mode, one or more
	 * rows for each day of the month, where a day with no record gets a placeholder row whose
	 * C_DATA_KEY is -1. Row positions therefore differ from positions in mDataList, and
	 * changeViewPage and changeListActivePos translate between them by data key.
	 */
	ArrayList<HashMap<String, Object>> mCalendarList;

	/**
	 * An empty keyword means no search; a non-empty one is turned by createGetDataSql into LIKE
	 * conditions over the columns shown in the first and second list lines.
	 */
	public String mSearchKeyword = "";
	/**
	 * Taken from the starting intent, with 0 when the extra is missing; every query and update
	 * builds its table name by appending this key to T_NOTE_DATA_.
	 */
	private int mNoteKey;
	private HashMap<String, Object> mNoteInfo;
	private ArrayList<String[]> mFieldInfoList;
	private boolean mIsShowField1 = false;
	private boolean mIsShowField2 = false;
	private boolean mIsShowThumbnail = false;
	/**
	 * getView uses the right-hand image view only for the value 1, so any other value places the
	 * thumbnail on the left.
	 */
	private int mThumbnailPosition = 0; // 0:左 1:右
	/**
	 * Pixel size computed once in getNoteInfo from the note's size index and screen density, and
	 * passed to Utils.getThumbnail so images are loaded at the size they are shown.
	 */
	private int mThumbnailSize;
	private LinearLayout.LayoutParams mThumbnailLayoutParams;
	/**
	 * The month (calendar type 0) or the single day (other types) that calendar mode shows; the
	 * prev/next buttons, the year-month dialog and the date picker change it and then reload from
	 * the first row.
	 */
	private Calendar mCalendar = Calendar.getInstance();

	/**
	 * True when the layout has a pager; then a row click moves the pager instead of opening the
	 * record view activity.
	 */
	private boolean mIsMultiScreen;
	private boolean mIsCalendarMode;

	// リスト制御用
	private Defines.OpeMode mOpeMode = Defines.OpeMode.NORMAL;
	/**
	 * MAIN shows records whose delete flag is 0, empty or NULL; TRASH shows those flagged 1.
	 * changeActiveMenu switches it and reloads from the top.
	 */
	private Defines.ActiveMenu mActiveMenu = Defines.ActiveMenu.MAIN;
	/**
	 * Taken from the starting intent. When it is not MAIN the screen only views records:
	 * onCreateOptionsMenu inflates no menu, long press does not start select mode, and the add
	 * button is hidden.
	 */
	private Defines.ActiveMenu mParentActiveMenu;
	/**
	 * Keys that the next trash, restore, delete or copy acts on. They are filled from checked
	 * rows, from the current pager page, from every trashed record, or from the record view's
	 * result, and the undo action of moveTrash reads them again when it is tapped.
	 */
	private int[] mSelectedDataKeys;
	/**
	 * The data key and pager index shown before a reload starts, saved by refreshList so a
	 * KEEP_DATA_KEY reload can return to the same record, or to the same index when the record is
	 * gone; -1 when nothing was shown.
	 */
	private int mSvDataKey = -1;
	private int mSvPageNumber = -1;

	// 表示項目
	private String[] mListField1s;
	/**
	 * These arrays are parallel to mListField1s and mListField2s: position i in each of them
	 * describes the i-th column shown on the first or second line of a row.
	 */
	private String[] mListField2s;
	private String[] mField1Labels;
	private String[] mField2Labels;
	private String[] mField1Types;
	private String[] mField2Types;
	private boolean[] mIsField1PairItem;
	private boolean[] mIsField2PairItem;
	private int mField1MaxLines;
	private int mField2MaxLines;
	private float mField1FontSize;
	private float mField2FontSize;
	private String mField1Delimiter;
	private String mField2Delimiter;
	private String mThumbnailField;
	private String mDateInfo;
	private boolean mIsShowAlarmDt;

	// 設定項目
	private String mCalendarField;
	private String mCalendarTimeField;
	private int mCalendarType;
	/**
	 * Index 0 holds the "all" label, the middle entries hold the choices of the grouping field,
	 * and the last entry holds the "empty" label; mGroupPos indexes this array and the value 0
	 * applies no group condition.
	 */
	private String[] mGroupArray;
	private int mGroupPos;
	private String mGroupField;
	private String mGroupName;
	/**
	 * Parallel arrays with one entry per NUMBER field chosen for totals; mSummaryField stays null
	 * when no usable field is configured, and that null hides the summary bar and skips all
	 * totalling.
	 */
	private String[] mSummaryField;
	private String[] mSummaryName;
	private String[] mSummaryStyle;
	private String[] mSummaryUnit;
	/**
	 * Running totals, recreated with zeros by createGetDataSql and added to row by row in
	 * getDataList, so they always reflect the last loaded list.
	 */
	private double[] mSummaryValue;

	// その他
	SharedPreferences mPrefs;
	/**
	 * Each element is a tab-separated condition: field column, value, operator number, and
	 * optionally a join flag ("0" for AND, anything else OR), a second value and a second
	 * operator, six parts in all. null means no filter.
	 */
	private String[] mFilterConditions;

	// インテントリクエストコード
	private static final int PAGE_EDIT_INTENT = 1;
	private static final int PAGE_VIEW_INTENT = 2;
	private static final int NOTE_SETTINGS_INTENT = 3;
	private static final int EXPORT_FILE_SELECT = 6;
	private static final int IMPORT_FILE_SELECT = 7;

	/**
	 * The job a worker thread runs: REFRESH_LIST reports to refreshListHandler, the other three to
	 * dataTaskHandler.
	 */
	enum ThreadAction {
	    REFRESH_LIST,
	    EXPORT,
	    IMPORT,
	    COPY
	}
	/**
	 * Written on the main thread just before a thread is started, and read by run on that thread
	 * and again by dataTaskHandler when the result arrives, which skips the reload after EXPORT.
	 */
	private ThreadAction mThreadAction;
    private Thread mThread;

	// インポート用変数
	private String mFilePath;
	/**
	 * On API 19 and above the file comes as a content URI from the system picker; below that
	 * FileSelectDialog gives a path. Each entry point clears the other field, and exportData and
	 * callImportCondition turn a path into a file URI when the URI is null.
	 */
	private Uri mFileUri;
	private String mDelimiter;
	private String mCharset;
	private String mDateFormat;
	private String mTimeFormat;
	/**
	 * Tells refreshListHandler where to put the list and pager after a reload: DEFAULT and
	 * FIRST_PAGE go to the top (DEFAULT in month calendar mode goes to today), KEEP_DATA_KEY
	 * returns to the record that was open, and JUMP_DATA_KEY goes to the key passed to
	 * refreshList.
	 */
	enum MovePageType {
	    DEFAULT,
	    FIRST_PAGE,
        KEEP_DATA_KEY,
        JUMP_DATA_KEY
    }
    private MovePageType mMovePageType;
	private int mMoveDataKey;
    /**
     * Set by refreshList and cleared only at the end of refreshListHandler.handleMessage; while it
     * is true further refreshList calls return at once.
     */
    private boolean mIsRefreshListProcessing = false;

	// 起動時処理
	public void onCreate(Bundle savedInstanceState) {
		// The order here matters: the note settings must be loaded before the theme is set and
		// before the adapter is chosen, and the list control setup starts the first asynchronous
		// load before changeMode sets up the toolbar.
		super.onCreate(savedInstanceState);

		// 前画面のパラメータを取得
		Intent intent = getIntent();
		if (intent != null) {
			// The note key selects the data table for every later query, and mParentActiveMenu
			// decides whether this screen can edit at all.
			mNoteKey = intent.getIntExtra("C_NOTE_KEY", 0);
			mParentActiveMenu = (Defines.ActiveMenu) intent.getSerializableExtra("KEY_ACTIVE_MENU");
		} else {
			finish();
		}

		// アプリ共通設定ファイルを取得
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// リスト初期化
		mDataList = new ArrayList<HashMap<String, Object>>();
		mCalendarList = new ArrayList<HashMap<String, Object>>();

		// メモ情報取得
		getNoteInfo();

		// 画面のテーマ設定
		Utils.setScreenTheme(this, (Integer) mNoteInfo.get("C_THEME_COLOR_NO"));
		setContentView(R.layout.note_page_form);

		// スライド表示用のページャーがあれば複数画面表示
		mPager = findViewById(R.id.pager);
		// A layout variant with a pager means a two-pane screen: list on one side, one record per
		// page on the other.
		mIsMultiScreen = (mPager == null) ? false : true;
		mLayoutScreen = findViewById(R.id.layout_screen);
		if (mIsMultiScreen) {
			mLayoutScreen2 = findViewById(R.id.layout_screen2);
		}
        mProgressBar = findViewById(R.id.progressBar); // 進捗表示用
        // Looked up here and given its adapter and listener later, in setListControl and
        // refreshListHandler.
        mSpnGroup = findViewById(R.id.spn_group);

		// ツールバーセット
		mToolbar = findViewById(R.id.toolbar);
		mToolbar.setTitle((String) mNoteInfo.get("C_NOTE_TITLE"));
		setSupportActionBar(mToolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// リストビューの設定
		mListView =  findViewById(R.id.list_main);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// Single choice lets the row of the record shown in the pager stay highlighted; changeMode
		// switches to multiple choice for select mode.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setScrollingCacheEnabled(false);
		mListView.setEmptyView(findViewById(R.id.txt_empty));
		// mIsCalendarMode was set by getNoteInfo above. The adapter kind is fixed for the life of
		// the activity; a change of note settings restarts the activity through onActivityResult.
		if (mIsCalendarMode) {
			mCalendarAdp = new CustomAdapter(this,mCalendarList, R.layout.row_calendar_normal,
					new String[] {"KEY_CALENDAR", "KEY_MAIN", "KEY_SUB", "KEY_INFO", "KEY_THUMBNAIL"},
					new int[] {R.id.txt_day, R.id.txt_main, R.id.txt_sub, R.id.txt_info, R.id.img_thumbnailLeft});
			mListView.setAdapter(mCalendarAdp);
		} else {
			mListAdp = new CustomAdapter(this,mDataList, R.layout.row_page_choice,
					new String[] {"KEY_MAIN", "KEY_SUB", "KEY_INFO", "KEY_THUMBNAIL"},
					new int[] {R.id.txt_main, R.id.txt_sub, R.id.txt_info, R.id.img_thumbnailLeft});
			mListView.setAdapter(mListAdp);
		}

		// スライド表示の設定
		if (mIsMultiScreen) {
			mPager = findViewById(R.id.pager);
			// The pager shows one NotePageViewFragment per entry of mDataList, so its page index
			// equals the mDataList index.
			mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
			mPager.setAdapter(mPagerAdapter);
			// ページの移動を監視するリスナーをつける
		    mPager.setOnPageChangeListener(this);
		}

		// setListControl ends by calling refreshList, which only starts the worker thread; the
		// data arrives later in refreshListHandler, after changeMode has already set the toolbar.
		setListControl();
		changeMode(Defines.OpeMode.NORMAL);

		// 広告
		if (!Utils.isProductEdition(mPrefs)) {
			Utils.setAds(this, (LinearLayout) findViewById(R.id.layout_ads));
		}
	}

	// オプションメニューの作成
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu depends on three states: parent menu, active menu (main or trash) and operating
		// mode. When the parent is not MAIN nothing is inflated, and an empty trash in normal mode
		// shows no menu either.
		MenuInflater inflater = getMenuInflater();
		if (mParentActiveMenu == Defines.ActiveMenu.MAIN) {
			if (mActiveMenu == Defines.ActiveMenu.MAIN) {
				switch (mOpeMode) {
				case NORMAL:
					// The full menu, with search and filter, stays visible when a filter is set
					// even if it matched nothing, so the filter can still be changed or cleared;
					// with no records and no filter the reduced zero-item menu is used.
					if (mDataList.size() > 0 || mFilterConditions != null) {
						if (mIsMultiScreen) {
							inflater.inflate(R.menu.page_list_and_view_menu, menu);
						} else { inflater.inflate(R.menu.page_list_menu, menu);
						}
						// 検索ビューの設定
						MenuItem searchItem = menu.findItem(R.id.menu_search);
						// A fresh search view each time; collapsing it clears the keyword and
						// reloads through MySearchView.onActionViewCollapsed.
						mSearchView = new MySearchView(this);
						mSearchView.setOnQueryTextListener(this);
						mSearchView.setIconifiedByDefault(true);
						mSearchView.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_box_search));
						mSearchView.getLayoutParams();
						searchItem.setActionView(mSearchView);
					 } else { inflater.inflate(R.menu.page_list_zero_menu, menu);
					 }
					break;
				case SELECT:
					inflater.inflate(R.menu.main_selected_menu, menu);
					break;
				}
			} else if (mActiveMenu == Defines.ActiveMenu.TRASH) {
				switch (mOpeMode) {
				case NORMAL:
					if (mDataList.size() > 0) {
						if (mIsMultiScreen) {
							inflater.inflate(R.menu.trash_main_and_view_menu, menu);
						} else { inflater.inflate(R.menu.trash_main_menu, menu); }
					}
					break;
				case SELECT:
					inflater.inflate(R.menu.trash_selected_menu, menu);
					break;
				}
			}
		}
		return true;
	}

	// オプションメニューのアイテムが選択された時
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for handled items; the trash item returns false after switching, and
		// unknown items fall through to false.
		Intent intent;
		int selectedDataKey;

		switch (item.getItemId()) {

		// The toolbar arrow behaves like the back button: leave select mode first, then trash,
		// then return to the caller.
		case android.R.id.home:
			if (mOpeMode == Defines.OpeMode.NORMAL) {
				if (mActiveMenu == Defines.ActiveMenu.MAIN) {
					returnDataFinish();
				} else if (mActiveMenu == Defines.ActiveMenu.TRASH) {
					changeActiveMenu(Defines.ActiveMenu.MAIN);
				}
			} else if (mOpeMode == Defines.OpeMode.SELECT) {
				cancelSelectMode();
			}
			return true;

		case R.id.menu_settings: // メモ設定
			intent = new Intent(this, NoteSettings.class);
			intent.putExtra("C_NOTE_KEY", mNoteKey);
			startActivityForResult(intent, NOTE_SETTINGS_INTENT);
			return true;

		case R.id.menu_trash: // ゴミ箱
			changeActiveMenu(Defines.ActiveMenu.TRASH);
			return false;

		case R.id.menu_to_select: // 選択モード
			// The toolbar title becomes the count of checked rows, which starts at 0 until a row
			// is tapped.
			changeMode(Defines.OpeMode.SELECT);
			refreshSelectedMessage();
			return true;

		case R.id.menu_filter: // フィルタ条件
			// The dialog gets the current conditions to edit; its result arrives in
			// onFilterChange.
			FilterConditionDialog.newInstance(mNoteKey, mFilterConditions).show(getSupportFragmentManager(), "TAG_FILTER_CONDITION_DIALOG");
			return true;

		case R.id.menu_edit: // 編集画面
			// Edits the record on the current pager page, which is only possible in two-pane mode
			// with at least one record, because the pager index equals the mDataList index.
			if (mPagerAdapter != null && mPagerAdapter.getCount() > 0) {
				int dataKey;
				HashMap<String, Object> itemMap = mDataList.get(mPager.getCurrentItem());
				dataKey = (Integer) itemMap.get("C_DATA_KEY");
				callDataEdit(Defines.EditMode.UPDATE, dataKey, null);
			}
			return true;

		// Checks every row. In calendar mode, placeholder day rows (key -1) are skipped so only
		// real records are checked.
		case R.id.menu_select_all: // 全て選択
			if (mOpeMode == Defines.OpeMode.NORMAL) {
				changeMode(Defines.OpeMode.SELECT);
			}
			for (int i = 0; i < mListView.getCount(); i++) {
				if (mIsCalendarMode) {
					selectedDataKey = (Integer) mCalendarList.get(i).get("C_DATA_KEY");
					if (selectedDataKey >= 0) {
						mListView.setItemChecked(i, true);
					}
				} else {
					mListView.setItemChecked(i, true);
				}
			}
			refreshSelectedMessage();
			return true;

		case R.id.menu_clear_selection: // 選択をクリア
			cancelSelectMode();
			return true;

		// Loads every trashed key into mSelectedDataKeys; it returns false on an empty trash or on
		// an error, and then no confirmation is shown.
		case R.id.menu_empty_trash: // ゴミを完全に空にする
			// 全てのゴミを削除
			if (setAllTrashDataKeys()) {
				confirmDelete();
			}
			return true;

		case R.id.menu_info: // 情報
			if (mPagerAdapter != null && mPagerAdapter.getCount() > 0) {
				HashMap<String, Object> itemMap = mDataList.get(mPager.getCurrentItem());
				selectedDataKey = (Integer) itemMap.get("C_DATA_KEY");
				NoteUtils.showDataInfo(this, mNoteKey, selectedDataKey, mPrefs);
			}
			return true;

		case R.id.menu_share: // 共有
			if (mPagerAdapter != null && mPagerAdapter.getCount() > 0) {
				HashMap<String, Object> itemMap = mDataList.get(mPager.getCurrentItem());
				selectedDataKey = (Integer) itemMap.get("C_DATA_KEY");
				NoteUtils.shareData(this, mNoteKey, selectedDataKey, mPrefs);
			}
			return true;

		case R.id.menu_copy: // コピー
			// Select mode is left before the thread starts, so the list is rebuilt in normal mode
			// when dataTaskHandler reloads.
			if (setSelectedDataKeys()) {
				cancelSelectMode();
				callThread(ThreadAction.COPY);
			}
			return true;

		case R.id.menu_import: // 入力
			callFileImport();
			return true;

		case R.id.menu_export: // 出力
			selectTextFileType(Defines.FileAction.EXPORT);
			return true;

		// In select mode the checked rows are restored; otherwise only the two-pane screen
		// restores the record on the current page, and a single-pane screen in normal mode does
		// nothing.
		case R.id.menu_restore: // 復元
			if (mOpeMode == Defines.OpeMode.SELECT) {
				if (setSelectedDataKeys()) {
					cancelSelectMode();
					restoreTrash();
				}
			} else {
				if (mIsMultiScreen) {
					if (setPagerSelectedDataKeys()) {
						restoreTrash();
					}
				}
			}
			return true;

		case R.id.menu_move_trash: // ゴミ箱へ
			if (mOpeMode == Defines.OpeMode.SELECT) {
				if (setSelectedDataKeys()) {
					cancelSelectMode();
					moveTrash();
				}
			} else {
				if (mIsMultiScreen) {
					if (setPagerSelectedDataKeys()) {
						moveTrash();
					}
				}
			}
			return true;

		case R.id.menu_delete: // 削除
			if (mOpeMode == Defines.OpeMode.SELECT) {
				if (setSelectedDataKeys()) {
					confirmDelete();
				}
			} else {
				if (mIsMultiScreen) {
					if (setPagerSelectedDataKeys()) {
						confirmDelete();
					}
				}
			}
			return true;

		default:
			break;
		}
		return false;
	}

	// バックボタンが押されたとき
	public void onBackPressed() {
		// Back steps out one level at a time: select mode, then the trash view, then the activity,
		// returning the note key to the caller.
		if (mOpeMode == Defines.OpeMode.NORMAL) {
			if (mActiveMenu == Defines.ActiveMenu.MAIN) {
				returnDataFinish();
			} else if (mActiveMenu == Defines.ActiveMenu.TRASH) {
				changeActiveMenu(Defines.ActiveMenu.MAIN);
			}
		} else if (mOpeMode == Defines.OpeMode.SELECT) {
			cancelSelectMode();
		}
	}

	// メイン画面とゴミ箱画面の切り替え
	private void changeActiveMenu(Defines.ActiveMenu activeMenu) {
		// The delete-flag condition of the query changes with the active menu, so the list is
		// reloaded from its first row.
		mActiveMenu = activeMenu;
		changeMode(Defines.OpeMode.NORMAL);
		refreshList(MovePageType.FIRST_PAGE);
	}

	// モード切り替え
	private void changeMode(Defines.OpeMode opeMode) {
		FloatingActionButton btnAdd;
		TextView txtEmpty;

		// Adapters are notified only when the mode really changes, since getView inflates a
		// different row layout (with or without a checkbox) for each mode.
		if (mOpeMode != opeMode) {
			mOpeMode = opeMode;
			if (mIsCalendarMode) {
				mCalendarAdp.notifyDataSetChanged();
			} else {
				mListAdp.notifyDataSetChanged();
			}
		} else {
			mOpeMode = opeMode;
		}

		// リスト設定
		if (mOpeMode == Defines.OpeMode.SELECT) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		} else {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		// ボタン・背景色設定
		btnAdd = findViewById(R.id.new_data);
		txtEmpty = findViewById(R.id.txt_empty);
		// A normal screen shows the trash with a grey background and the main list with a white
		// one; in select mode the toolbar turns white with a close icon and the add button is
		// hidden.
		if (mParentActiveMenu == Defines.ActiveMenu.MAIN) {
			if (mActiveMenu == Defines.ActiveMenu.TRASH) {
				mLayoutScreen.setBackgroundColor(getResources().getColor(R.color.slightGray));
			} else {
				mLayoutScreen.setBackgroundColor(getResources().getColor(R.color.white));
			}
			if (mIsMultiScreen) {
				if (mActiveMenu == Defines.ActiveMenu.TRASH) {
					mLayoutScreen2.setBackgroundColor(getResources().getColor(R.color.slightGray));
				} else {
					mLayoutScreen2.setBackgroundColor(getResources().getColor(R.color.white));
				}
			}
			switch (mOpeMode) {
			case NORMAL:
				mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
				mToolbar.setBackgroundResource(Utils.getDesignId(this, (String) mNoteInfo.get("C_NOTE_DESIGN")));
				switch (mActiveMenu) {
				case MAIN:
					mToolbar.setTitle((String) mNoteInfo.get("C_NOTE_TITLE"));
					btnAdd.setVisibility(View.VISIBLE);
					txtEmpty.setText(R.string.msg_list_empty);
					break;
				case TRASH:
					mToolbar.setTitle(R.string.trash);
					btnAdd.setVisibility(View.GONE);
					txtEmpty.setText(R.string.msg_nothing_trash);
					break;
				}
				break;
			case SELECT:
				mToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
				// In select mode the title is left to refreshSelectedMessage, which writes the
				// checked count there.
				mToolbar.setBackgroundColor(getResources().getColor(R.color.white));
				btnAdd.setVisibility(View.GONE);
				break;
			}
		} else { // 参照画面
			mLayoutScreen.setBackgroundColor(getResources().getColor(R.color.slightGray));
			if (mIsMultiScreen) {
				mLayoutScreen2.setBackgroundColor(getResources().getColor(R.color.slightGray));
			}
			mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
			mToolbar.setBackgroundResource(Utils.getDesignId(this, (String) mNoteInfo.get("C_NOTE_DESIGN")));
			mToolbar.setTitle((String) mNoteInfo.get("C_NOTE_TITLE"));

			btnAdd.setVisibility(View.GONE);

			txtEmpty.setText(R.string.msg_list_empty);
		}

		// Rebuilds the options menu so it matches the new mode and active menu.
		invalidateOptionsMenu();
	}

	// レコード件数表示の更新
	private void refreshRecordMessage() {
		// The subtitle shows the record count and, in two-pane mode, the page position; for
		// example 5 records with pager index 2 give the count text followed by "( 3 / 5 )". The
		// subtitle and menu are left alone while a search keyword is active.
		String message;
		int dataCount;
		int pageNumber = 0;
		if (mDataList != null && mDataList.size() > 0) {
			dataCount = mDataList.size();
			message = getResources().getQuantityString(R.plurals.msg_items, dataCount, dataCount);
			if (mIsMultiScreen) {
				pageNumber = mPager.getCurrentItem() + 1;
				message += "  ( " + pageNumber + " / " + dataCount + " )";
			}
			if (mSearchKeyword == null || mSearchKeyword.equals("")) {
				mToolbar.setSubtitle(message);
			}
			if (mIsMultiScreen) {
				// ページャーボタン色設定
				ImageView imgPagePrev = findViewById(R.id.img_pagePrev);
				ImageView imgPageNext = findViewById(R.id.img_pageNext);
				// The previous arrow is hidden on the first page and the next arrow on the last;
				// otherwise each arrow is shown fully opaque and fades out over 2000 ms. With one
				// record both are hidden.
				if (pageNumber == 1) {
					imgPagePrev.setVisibility(View.GONE);
				} else {
					imgPagePrev.setVisibility(View.VISIBLE);
					imgPagePrev.setAlpha(1.0f);
					imgPagePrev.animate().alpha(0.0f).setDuration(2000).setListener(null);
				}
				if (pageNumber == dataCount) {
					imgPageNext.setVisibility(View.GONE);
				} else {
					imgPageNext.setVisibility(View.VISIBLE);
					imgPageNext.setAlpha(1.0f);
					imgPageNext.animate().alpha(0.0f).setDuration(2000).setListener(null);
				}
			}
		} else {
			if (mSearchKeyword == null || mSearchKeyword.equals("")) {
				mToolbar.setSubtitle(null);
			}
			if (mIsMultiScreen) {
				// ページャーボタン色設定
				ImageView imgPagePrev = findViewById(R.id.img_pagePrev);
				ImageView imgPageNext = findViewById(R.id.img_pageNext);
				imgPagePrev.setVisibility(View.GONE);
				imgPageNext.setVisibility(View.GONE);
			}
		}
		// onCreateOptionsMenu builds a new MySearchView each time, so the menu is not rebuilt
		// while a keyword is active, keeping the search view that holds it.
		if (mSearchKeyword == null || mSearchKeyword.equals("")) {
			this.invalidateOptionsMenu();
		}
	}

	// 選択件数表示の更新
	private int refreshSelectedMessage() {
		// Returns the number of checked rows so onItemClick can leave select mode when the last
		// row is unchecked.
		String message;
		long[] selectedItems;
		int selectedCount = 0;
		// The returned ids are treated as row positions; setSelectedDataKeys uses them directly as
		// list indexes.
		selectedItems = mListView.getCheckItemIds();
		if (selectedItems != null && selectedItems.length > 0) {
			selectedCount = selectedItems.length;
		}
		// メッセージを更新
		message = getResources().getQuantityString(R.plurals.msg_selected, selectedCount, selectedCount);
		mToolbar.setTitle(message);
		return selectedCount;
	}

	// 選択モードの解除
	private void cancelSelectMode() {
		// Does nothing outside select mode. In two-pane mode the row of the record on the current
		// page is checked again afterwards, since clearChoices removed its highlight.
		if (mOpeMode == Defines.OpeMode.SELECT) {
			mListView.clearChoices(); // 選択クリア
			changeMode(Defines.OpeMode.NORMAL);
			if (mIsMultiScreen && mPagerAdapter.getCount() > 0) {
				int currentPageNum = mPager.getCurrentItem();
				changeListActivePos(currentPageNum);
			}
		}
	}

	// 選択行のデータキーを保持
	private boolean setSelectedDataKeys() {
		// Turns the checked rows into data keys in mSelectedDataKeys and returns false when
		// nothing is checked, so callers skip the action.
		long[] selectedItems = mListView.getCheckItemIds();
		int selectedCount = 0;
		int i = 0;
		if (selectedItems != null && selectedItems.length > 0) {
			selectedCount = selectedItems.length;
		}
		if (selectedCount == 0) {
			return false;
		} else {
			HashMap<String, Object> itemMap;
			mSelectedDataKeys = new int[selectedCount];
			// Calendar rows index mCalendarList and list rows index mDataList, since the checked
			// positions refer to whichever list the adapter shows.
			if (mIsCalendarMode) {
				for (long id : selectedItems) {
					itemMap = mCalendarList.get((int) id);
					mSelectedDataKeys[i] = (Integer) itemMap.get("C_DATA_KEY");
					i++;
				}
			} else {
				for (long id : selectedItems) {
					itemMap = mDataList.get((int) id);
					mSelectedDataKeys[i] = (Integer) itemMap.get("C_DATA_KEY");
					i++;
				}
			}
			return true;
		}
	}

	// スライド画面用の現在表示しているデータキーを保持
	private boolean setPagerSelectedDataKeys() {
		// Uses the record on the current pager page as the only target; false when there is no
		// pager or no page.
		if (mPagerAdapter == null || mPagerAdapter.getCount() == 0) {
			return false;
		}
		int currentPageNum = mPager.getCurrentItem();
		HashMap<String, Object> itemMap = mDataList.get(currentPageNum);
		mSelectedDataKeys = new int[]{(Integer) itemMap.get("C_DATA_KEY")};
		return true;
	}

	// ゴミ箱データキーを保持
	private boolean setAllTrashDataKeys() {
		// Reads every key with delete flag 1 straight from the database, not from the loaded list,
		// so trashed records outside the current search or filter are included too.
		String sql;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		DbHelper objHelper = null;
		boolean result = false;

		try {
			objHelper = new DbHelper(this);
			db = objHelper.getReadableDatabase();

			// ゴミ件数取得
			sql = "SELECT C_DATA_KEY FROM T_NOTE_DATA_" + mNoteKey + " WHERE C_DELETE_FLG = 1;";
			cursor = db.rawQuery(sql, null);
			// moveToFirst is false for an empty result, so an empty trash leaves result false and
			// keeps the previous mSelectedDataKeys.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mSelectedDataKeys = new int[cursor.getCount()];
					for (int i = 0; i < cursor.getCount(); i++) {
						mSelectedDataKeys[i] = cursor.getInt(cursor.getColumnIndex("C_DATA_KEY"));
						cursor.moveToNext();
					}
					result = true;
				}
			}

		} catch (Exception e) {
			Utils.exceptionShowMessage(e, this);
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
			if (objHelper != null) objHelper.close();
		}
		return result;

	}

	// インポート・エクスポートファイルの種類指定
	private void selectTextFileType(final Defines.FileAction fileAction) {
		// The dialog lists the text file types; choice 0 means CSV and any other choice a
		// tab-separated text file. Only export acts on the choice.
		new AlertDialog.Builder(this)
		.setTitle(getString(fileAction == Defines.FileAction.EXPORT ? R.string.title_data_export : R.string.title_data_import))
		.setItems(R.array.text_file_type_array, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Import does not come through here; callFileImport opens the picker directly and
				// the format is chosen later in ImportConditionDialog.
				if (fileAction == Defines.FileAction.EXPORT) {
					callFileExport(which == 0 ? "csv" : "txt");
				}
			}
		})
		.create()
		.show();
	}

	// ファイルエクスポート処理呼び出し
	private void callFileExport(String fileType) {
		// CSV uses a comma and text files a tab; the delimiter is kept in mDelimiter for
		// exportData.
		mDelimiter = (fileType.equals("csv")) ? "," : "\t";
		// ACTION_CREATE_DOCUMENT exists from API 19; the chosen URI comes back in onActivityResult
		// as EXPORT_FILE_SELECT, while older versions go through FileSelectDialog and
		// onFileSelected.
		if (Build.VERSION.SDK_INT >= 19) {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(fileType.equals("csv") ? "text/comma-separated-values" : "text/plain");
			intent.putExtra(Intent.EXTRA_TITLE, (String) mNoteInfo.get("C_NOTE_TITLE") + "." + fileType);
			startActivityForResult(intent, EXPORT_FILE_SELECT);
		} else {
			FileSelectDialog.newInstance(Defines.FileOpeMode.SAVE, new String[] { fileType }, (String) mNoteInfo.get("C_NOTE_TITLE") + "." + fileType, getString(R.string.title_data_export), Defines.FileAction.EXPORT).show(getSupportFragmentManager(), "TAG_FILE_SELECT_DIALOG");
		}
	}

	// ファイルインポート処理呼び出し
	private void callFileImport() {
		// On API 19 and above the system picker is offered plain text and CSV types; the URI comes
		// back as IMPORT_FILE_SELECT. Older versions use FileSelectDialog limited to csv and txt.
		if (Build.VERSION.SDK_INT >= 19) {
			Intent intent = new Intent();
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain","text/comma-separated-values","text/csv"});
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent,IMPORT_FILE_SELECT);
		} else {
			FileSelectDialog.newInstance(Defines.FileOpeMode.OPEN, new String[]{"csv","txt"}, null, getString(R.string.title_data_import), Defines.FileAction.IMPORT).show(this.getSupportFragmentManager(), "TAG_FILE_SELECT_DIALOG");
		}
	}

	// ボタンを押したとき
	public void onClick(View view) {
		// Calendar navigation first leaves select mode, because the rows it applies to are about
		// to be replaced.
		switch (view.getId()) {
        case R.id.txt_calendar:

            cancelSelectMode();
            // Calendar type 0 is month mode: the year-month dialog gets a 1-based month
            // (Calendar.MONTH 2 becomes 3), which onYearMonthChoiceOk turns back. The date picker
            // takes Calendar's 0-based month as is.
            if (mCalendarType == 0) {
                YearMonthInputDialog.newInstance(
                        mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH) + 1)
                        .show(getSupportFragmentManager(), "TAG_YEAR_MONTH_INPUT_DIALOG");
            } else {
                new DatePickerDialog(this, mCalendarSetListener,
                        mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DATE)).show();
            }
            break;

        case R.id.btn_prevCalendar:

            cancelSelectMode();
            if (mCalendarType == 0) {
                // Calendar.add carries into the year, so stepping back from January gives December
                // of the previous year; the day version crosses month ends the same way.
                mCalendar.add(Calendar.MONTH, -1);
            } else {
                mCalendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            refreshList(MovePageType.FIRST_PAGE);
            break;

        case R.id.btn_nextCalendar:

            cancelSelectMode();
            if (mCalendarType == 0) {
                mCalendar.add(Calendar.MONTH,1);
            } else {
                mCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            refreshList(MovePageType.FIRST_PAGE);
            break;

		case R.id.new_data:

			callDataEdit(Defines.EditMode.CREATE, -1, null);
			break;

		}
	}

    // スピナー選択時
    private Spinner mSpnGroup;
    /**
     * Reloads only when the group position really changes; refreshList detaches this listener
     * while it runs, so selection events raised during a reload do not start another one.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // レコードをクリアする
        if (parent.getId() == R.id.spn_group && mGroupPos != pos) {
            mGroupPos = pos;
            refreshList(MovePageType.FIRST_PAGE);
        }
    }

	// このアクティビティを終了させてメイン画面へ戻る
	private void returnDataFinish() {

		// The caller receives the note key back with RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra("C_NOTE_KEY", mNoteKey);
		setResult(RESULT_OK, intent);
		finish();
	}

	// サーチビュー関連
	// 文字列が送信されたとき
	public boolean onQueryTextSubmit(String query) {
		// A null query, a null stored keyword or an unchanged keyword causes no reload; returning
		// false leaves the search view's default handling in place.
		if (!(query == null || mSearchKeyword == null || mSearchKeyword.equals(query))) {
			// キーワードを保持して再表示
			mSearchKeyword = query;
			refreshList(MovePageType.FIRST_PAGE);
		}
		return false;
	}

	// 文字列が変化したとき
	public boolean onQueryTextChange(String newText) {
		// Erasing the text ends a keyword search as closing the search view does.
		if ((newText == null || newText.equals("")) && mSearchKeyword != null && !mSearchKeyword.equals("")) {
			// Only the change to empty reloads; typed text is not applied until it is submitted.
			mSearchKeyword = "";
			refreshList(MovePageType.FIRST_PAGE);
		}
		return false;
	}

	// 年月入力ダイアログからの戻り
	public void onYearMonthChoiceOk(int newYear, int newMonth) {
		// The dialog month is 1-based and Calendar.MONTH is 0-based, hence the subtraction.
		mCalendar.set(Calendar.YEAR, newYear);
		mCalendar.set(Calendar.MONTH, newMonth - 1);
		refreshList(MovePageType.FIRST_PAGE);
	}

    // カレンダの戻り処理
    private DatePickerDialog.OnDateSetListener mCalendarSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker already reports a 0-based month, so it is passed to Calendar.set
            // unchanged.
            mCalendar.set(year,month,day);
            refreshList(MovePageType.FIRST_PAGE);
        }
    };

	// フィルタ条件変更
	public void onFilterChange(String[] filterConditions) {
		// A null array clears the filter, since createGetDataSql adds filter conditions only for a
		// non-null array.
		mFilterConditions = filterConditions;
		refreshList(MovePageType.FIRST_PAGE);
	}

	// メモ情報取得
	private void getNoteInfo() {

		// Reads the note row and its field list, then derives everything the list needs: the
		// columns, labels, types and fonts of both row lines, thumbnail size and side, date info,
		// grouping, totals and calendar mode. On an exception the message is shown and the fields
		// keep what was set before it.
		SQLiteDatabase db = null;
		DbHelper objHelper = null;

		try {
			objHelper = new DbHelper(this);
			db = objHelper.getReadableDatabase();

			mNoteInfo = NoteUtils.getNoteInfo(db, mNoteKey);
			mFieldInfoList = NoteUtils.getFieldInfoList(this, db, mNoteKey, true);

			// リスト表示設定取得
			String[] delimiters = getResources().getStringArray(R.array.field_delimiter_value);
			HashMap<String, Object> newNoteListInfo1 = (HashMap<String, Object>) mNoteInfo.get("C_LIST_SHOW_FIELD1");
			// An empty field list hides the first line entirely and leaves its arrays unset.
			if (((String) newNoteListInfo1.get("KEY_LIST_FIELD")).equals("")) {
				mIsShowField1 = false;
			} else {
				mIsShowField1 = true;
				mField1MaxLines = (Integer) newNoteListInfo1.get("KEY_TEXT_MAX_LINES");
				mField1FontSize = NoteUtils.getFontSize(this, (Integer) newNoteListInfo1.get("KEY_FONT_SIZE_IDX"));
				// Column names are separated by semicolons, for example "a;b" gives two columns
				// shown in that order.
				mListField1s = ((String) newNoteListInfo1.get("KEY_LIST_FIELD")).split(";");
				mField1Delimiter = delimiters[(Integer) newNoteListInfo1.get("KEY_FIELD_DELIMITER_IDX")];
				if ((Boolean) newNoteListInfo1.get("KEY_SHOW_LABEL_FLG")) {
					// Labels are matched to columns by comparing entry 0 of each field info with
					// the column name. A hidden label is stored as "" rather than null, and a
					// column with no matching field keeps null; getDataList prints no label for
					// either.
					mField1Labels = new String[mListField1s.length];
					for (int i = 0; i < mListField1s.length; i++) {
						for (int j = 0; j < mFieldInfoList.size(); j++) {
							String[] tmpList = mFieldInfoList.get(j);
							if (mListField1s[i].equals(tmpList[0])) {
								// Entry 7 of a field info holds the field's common options, which
								// NoteUtils.getCommonOptionMap turns into flags.
								HashMap<String, Object> commonOptionMap = NoteUtils.getCommonOptionMap(tmpList[7]);
								if (!(Boolean) commonOptionMap.get("KEY_HIDE_LABEL_FLG")) {
									mField1Labels[i] = tmpList[2];
								} else {
									mField1Labels[i] = ""; // 位置合わせ用にnullにしない
								}
								break;
							}
						}
					}
				} else {
					mField1Labels = null;
				}
				// Entry 1 of the matching field info is the field type; getDataList reads NUMBER
				// columns differently from the rest.
				mField1Types = new String[mListField1s.length];
				for (int i = 0; i < mListField1s.length; i++) {
					for (int j = 0; j < mFieldInfoList.size(); j++) {
						String[] tmpList = mFieldInfoList.get(j);
						if (mListField1s[i].equals(tmpList[0])) {
							mField1Types[i] = tmpList[1];
							break;
						}
					}
				}

				mIsField1PairItem = new boolean[mListField1s.length];
				for(int i = 0; i < mListField1s.length; i++ ){
					String commonOption = NoteUtils.getFieldInfoValue(mListField1s[i], mFieldInfoList, 7);
					HashMap<String, Object> commonOptionMap = NoteUtils.getCommonOptionMap(commonOption);
					mIsField1PairItem[i] = (Boolean)commonOptionMap.get("KEY_RIGHT_SIDE_FLG");
				}
			}

			HashMap<String, Object> newNoteListInfo2 = (HashMap<String, Object>) mNoteInfo.get("C_LIST_SHOW_FIELD2");
			if (((String) newNoteListInfo2.get("KEY_LIST_FIELD")).equals("")) {
				mIsShowField2 = false;
			} else {
				mIsShowField2 = true;
				mField2MaxLines = (Integer) newNoteListInfo2.get("KEY_TEXT_MAX_LINES");
				mField2FontSize = NoteUtils.getFontSize(this, (Integer) newNoteListInfo2.get("KEY_FONT_SIZE_IDX"));
				mListField2s = ((String) newNoteListInfo2.get("KEY_LIST_FIELD")).split(";");
				mField2Delimiter = delimiters[(Integer) newNoteListInfo2.get("KEY_FIELD_DELIMITER_IDX")];
				if ((Boolean) newNoteListInfo2.get("KEY_SHOW_LABEL_FLG")) {
					mField2Labels = new String[mListField2s.length];
					for (int i = 0; i < mListField2s.length; i++) {
						for (int j = 0; j < mFieldInfoList.size(); j++) {
							String[] tmpList = mFieldInfoList.get(j);
							if (mListField2s[i].equals(tmpList[0])) {
								HashMap<String, Object> commonOptionMap = NoteUtils.getCommonOptionMap(tmpList[7]);
								if (!(Boolean) commonOptionMap.get("KEY_HIDE_LABEL_FLG")) {
									mField2Labels[i] = tmpList[2];
								} else {
									mField2Labels[i] = ""; // 位置合わせ用にnullにしない
								}
								break;
							}
						}
					}
				} else {
					mField2Labels = null;
				}
				mField2Types = new String[mListField2s.length];
				for (int i = 0; i < mListField2s.length; i++) {
					for (int j = 0; j < mFieldInfoList.size(); j++) {
						String[] tmpList = mFieldInfoList.get(j);
						if (mListField2s[i].equals(tmpList[0])) {
							mField2Types[i] = tmpList[1];
							break;
						}
					}
				}
				mIsField2PairItem = new boolean[mListField2s.length];
				for(int i = 0; i < mListField2s.length; i++ ){
					String commonOption = NoteUtils.getFieldInfoValue(mListField2s[i], mFieldInfoList, 7);
					HashMap<String, Object> commonOptionMap = NoteUtils.getCommonOptionMap(commonOption);
					mIsField2PairItem[i] = (Boolean)commonOptionMap.get("KEY_RIGHT_SIDE_FLG");
				}
			}
			// サムネイルの設定
			HashMap<String, Object> newNoteListInfoThumbnail = (HashMap<String, Object>) mNoteInfo.get("C_LIST_THUMBNAIL");
			mThumbnailField = (String) newNoteListInfoThumbnail.get("KEY_THUMBNAIL_FIELD");
			if (!mThumbnailField.equals("")) {
				mIsShowThumbnail = true;
			} else {
				mIsShowThumbnail = false;
			}
			// Thumbnail settings are read even when no thumbnail field is set; mIsShowThumbnail
			// alone decides whether getView shows one.
			mThumbnailPosition = (Integer) newNoteListInfoThumbnail.get("KEY_THUMBNAIL_POSITION");
			float dp = getResources().getDisplayMetrics().density;
			// サイズ指定 0 で 48dp、1 段階ごとに 24dp 大きくする
			int pixSize = (int) ((((int) newNoteListInfoThumbnail.get("KEY_THUMBNAIL_SIZE_IDX") * 24) + 48) * dp + 0.5f);
			// For example size index 2 on a screen of density 2.0 gives (2 × 24 + 48) × 2.0 + 0.5
			// = 192.5, cast to 192 pixels; the added 0.5 rounds to the nearest pixel.
			mThumbnailSize = pixSize;
			mThumbnailLayoutParams = new LinearLayout.LayoutParams(pixSize, pixSize);
			// The 10 dp margin is put on the side facing the text: a left thumbnail gets a right
			// margin and a right one a left margin.
			if (mThumbnailPosition == 0) {
				mThumbnailLayoutParams.setMargins(0,0,(int)(10.0f * dp + 0.5f),0);
			} else {
				mThumbnailLayoutParams.setMargins((int) (10.0f * dp + 0.5f), 0, 0, 0);
			}

			// 作成日時／更新日時の設定
			mDateInfo = (String) mNoteInfo.get("C_DATE_INFO");

			//  フィルタ／集計の設定
			String groupField = (String) mNoteInfo.get("C_GROUPING_FIELD");
			// Stays null when the note has no grouping field or the named field is not in the
			// field list, which hides the grouping bar and skips the group condition.
			mGroupField = null;
			if (!groupField.equals("")) {
				for (int i = 0; i < mFieldInfoList.size(); i++) {
					final String[] tmpList = mFieldInfoList.get(i);
					if (groupField.equals(tmpList[0])) {
						String choiceText = tmpList[5];
						if (choiceText != null && !choiceText.equals("")) {
							// Choices are tab-separated, and the array gets two extra slots; for
							// example "A\tB" becomes {all, A, B, empty}.
							String[] choiceArray = choiceText.split("\t", 0);
							mGroupArray = new String[choiceArray.length + 2];
							mGroupArray[0] = getString(R.string.label_all);
							for (int j = 0; j < choiceArray.length; j++) {
								mGroupArray[j + 1] = choiceArray[j];
							}
						} else {
							// Without choices the array has a single slot, filled below with the
							// "empty" label.
							mGroupArray = new String[1];
						}
						// The last slot is always the "empty" label, which createGetDataSql turns
						// into a NULL-or-empty condition.
						mGroupArray[mGroupArray.length - 1] = getString(R.string.empty);
						mGroupPos = 0;
						mGroupField = tmpList[0];
						mGroupName = tmpList[2];
						break;
					}
				}
			}

			// Semicolon-separated field names; only fields that exist and have type NUMBER are
			// kept, in the configured order, taking their label, unit (entry 3) and style (entry
			// 6).
			String summaryFieldText = (String) mNoteInfo.get("C_SUMMARY_FIELD");
			mSummaryField = null;
			if (!summaryFieldText.equals("")) {
				String[] summaryFieldArray = summaryFieldText.split(";", 0);
				ArrayList<String> tmpFieldList = new ArrayList<String>();
				ArrayList<String> tmpNameList = new ArrayList<String>();
				ArrayList<String> tmpUnitList = new ArrayList<String>();
				ArrayList<String> tmpStyleList = new ArrayList<String>();
				for (int i = 0; i < summaryFieldArray.length; i++) {
					for (int j = 0; j < mFieldInfoList.size(); j++) {
						String[] tmpList = mFieldInfoList.get(j);
						if (summaryFieldArray[i].equals(tmpList[0])
								&& tmpList[1].equals("NUMBER")) {
							tmpFieldList.add(tmpList[0]);
							tmpNameList.add(tmpList[2]);
							tmpUnitList.add(tmpList[3]);
							tmpStyleList.add(tmpList[6]);
							break;
						}
					}
				}
				// When none of the named fields qualifies, mSummaryField stays null and the
				// summary bar stays hidden.
				if (tmpFieldList.size() > 0) {
					mSummaryField = tmpFieldList.toArray(new String[0]);
					mSummaryName = tmpNameList.toArray(new String[0]);
					mSummaryUnit = tmpUnitList.toArray(new String[0]);
					mSummaryStyle = tmpStyleList.toArray(new String[0]);
				}
			}

            // Calendar mode needs both the switch value "1" and a non-empty calendar field.
            mIsCalendarMode = false;
			String calendarTypeString = (String) mNoteInfo.get("C_CALENDAR_SW_FLG");
			if (calendarTypeString.equals("1")) {
				mCalendarField = (String) mNoteInfo.get("C_CALENDAR_FIELD");
                mCalendarTimeField = (String) mNoteInfo.get("C_CALENDAR_TIME_FIELD");
                // An empty time field is stored as null so the ORDER BY and getDataList leave it
                // out.
                if (mCalendarTimeField.equals("")) {
                    mCalendarTimeField = null;
                }
				// Type 0 means a month is shown with one row per day; other values show a single
				// day.
				mCalendarType = Integer.parseInt((String) mNoteInfo.get("C_CALENDAR_TYPE"));
				if (mCalendarField != null && !mCalendarField.equals("")) {
					mIsCalendarMode = true;
				}
			}

            // アラーム日付の表示設定
            mIsShowAlarmDt = false;
            // Showing the alarm date makes createGetDataSql join the notification table to bring
            // in C_ALARM_DT.
            if (mDateInfo.indexOf("C_ALARM_DT") >= 0) {
                mIsShowAlarmDt = true;
            }

		} catch(Exception e) {
			// Errors are shown but not rethrown; onCreate goes on with whatever fields were set.
			Utils.exceptionShowMessage(e, this);
		} finally {
			if (db != null) { db.close();	}
			if (objHelper != null) {	objHelper.close(); }
		}
	}

	// リスト制御用のパラメータ取得
	private void setListControl() {
		// Shows or hides the grouping, summary and calendar bars to match what getNoteInfo found,
		// then starts the first load.
		ConstraintLayout layoutGroup = findViewById(R.id.layout_grouping);
		if (mGroupField != null) {
			layoutGroup.setVisibility(View.VISIBLE);
			TextView txtGroupName = findViewById(R.id.txt_groupName);
			txtGroupName.setText(mGroupName + " : ");
			// スピナーにADAPTERをセット
			List<String> list = new ArrayList<String>(Arrays.asList(mGroupArray));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The spinner's listener is not set here; refreshListHandler attaches it at the end of
			// each reload.
			mSpnGroup.setAdapter(adapter);
		} else {
			layoutGroup.setVisibility(View.GONE);
		}
		ConstraintLayout layoutSummary = findViewById(R.id.layout_summary);
		if (mSummaryField != null) {
			layoutSummary.setVisibility(View.VISIBLE);
		} else {
			layoutSummary.setVisibility(View.GONE);
		}
		ConstraintLayout layoutCalendar = findViewById(R.id.layout_calendar);
		if (mIsCalendarMode) {
			layoutCalendar.setVisibility(View.VISIBLE);
		} else {
			layoutCalendar.setVisibility(View.GONE);
		}

		// DEFAULT puts the list at the top, or in month calendar mode at today's row when today's
		// month is shown.
		refreshList(MovePageType.DEFAULT);
	}

	// 表示データ取得
    private Message getDataList() {

		// Runs on the worker thread. It clears and refills mDataList in place, adds each row's
		// values to the totals, and in calendar mode rebuilds mCalendarList from mDataList.
		// Returns a Message whose what is 0 on success or 2 with the exception in obj.
		String dt;
		String sql;
		String dateText;

		String mainData = "";
		String subData;
		String alarmDataTxt = "";
		String thumbnailData;

		Cursor cursor = null;
		SQLiteDatabase db = null;
		DbHelper objHelper = null;
		Message message = new Message();

		try {
			objHelper = new DbHelper(this);
			db = objHelper.getReadableDatabase();

			if (mDataList != null) {
				mDataList.clear();
			}
			sql = createGetDataSql(mIsShowAlarmDt);
			final Calendar c = Calendar.getInstance();
			// Alarm dates are compared with this text as strings, so an alarm is listed only when
			// its stored text sorts after the current date and time.
			final String today = Defines.dtFmt.format(c.getTime());
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Formats are read once per load from the preferences and reused for every
					// row.
					final SimpleDateFormat[] dateFmt = Utils.getDateFormat(this, mPrefs);
					final SimpleDateFormat timeFmt = Utils.getTimeFormat(this, mPrefs);
					String[] tmpArr;
					for (int i = 0; i < cursor.getCount(); i++) {
						//　表示文字列を生成
						final int intDataKey = cursor.getInt(cursor.getColumnIndex("C_DATA_KEY"));
						// Each shown column adds "label: text", joined by the configured
						// delimiter; with no label only the text is added, and the text itself
						// comes from NoteUtils.getFieldText.
						if (mIsShowField1) {
							mainData = "";
							for (int j = 0; j < mListField1s.length; j++) {
								if (j > 0) {
									mainData += mField1Delimiter;
								}
								String fieldLabel = mField1Labels == null || mField1Labels[j] == null || mField1Labels[j].equals("") ? "" : mField1Labels[j] + ": ";
								String fieldvalue = cursor.getString(cursor.getColumnIndex(mListField1s[j]));
								// NUMBER columns are read as double and written back with
								// Double.toString, so a stored 3 is passed on as "3.0"; null or
								// empty values are passed on unchanged.
								if (mField1Types[j].equals("NUMBER") && fieldvalue != null && !fieldvalue.equals("")) {
									fieldvalue = Double.toString(cursor.getDouble(cursor.getColumnIndex(mListField1s[j])));
								}
								mainData += fieldLabel + NoteUtils.getFieldText(this, mListField1s[j], fieldvalue, mFieldInfoList, mPrefs);
							}
						} else {
							mainData = "";
						}
						if (mIsShowField2) {
							subData = "";
							for (int j = 0; j < mListField2s.length; j++) {
								if (j > 0) {
									subData += mField2Delimiter;
								}
								String fieldLabel = mField2Labels == null || mField2Labels[j] == null || mField2Labels[j].equals("") ? "" : mField2Labels[j] + ": ";
								String fieldvalue = cursor.getString(cursor.getColumnIndex(mListField2s[j]));
								if (mField2Types[j].equals("NUMBER") && fieldvalue != null && !fieldvalue.equals("")) {
									fieldvalue = Double.toString(cursor.getDouble(cursor.getColumnIndex(mListField2s[j])));
								}
								subData += fieldLabel + NoteUtils.getFieldText(this, mListField2s[j], fieldvalue, mFieldInfoList, mPrefs);
							}
						} else {
							subData = "";
						}
						// The raw column value is stored; getView splits it on tabs and loads only
						// the first file name.
						if (mIsShowThumbnail && !mThumbnailField.equals("")) {
							thumbnailData = cursor.getString(cursor.getColumnIndex(mThumbnailField));
						} else {
							thumbnailData = "";
						}
						// Both dates are formatted whenever either is selected, because deciding
						// whether to show the update date needs both texts.
						if (mDateInfo.indexOf("C_CREATE_DT") >= 0 || mDateInfo.indexOf("C_UPDATE_DT") >= 0) {
							dateText = Utils.getDateTimeText(cursor.getString(cursor.getColumnIndex("C_CREATE_DT")), c, dateFmt, timeFmt);
							String updateText = Utils.getDateTimeText(cursor.getString(cursor.getColumnIndex("C_UPDATE_DT")), c, dateFmt, timeFmt);
							// With both dates selected the creation date gets its label prefix;
							// with only creation selected it is shown bare; with creation
							// unselected dt starts empty. The update date is then added on a new
							// line with its label, or bare when only it is selected, and is left
							// out when it equals the creation text.
							dt = (mDateInfo.indexOf("C_CREATE_DT") < 0 ? "": (mDateInfo.indexOf("C_UPDATE_DT") < 0 ? "" : getString(R.string.label_create) + "  ") + dateText);
							// 作成日時と同じ更新日時は表示しない
							if (mDateInfo.indexOf("C_UPDATE_DT") >= 0 && (mDateInfo.indexOf("C_CREATE_DT") < 0 || !updateText.equals(dateText))) {
								dt += (mDateInfo.indexOf("C_CREATE_DT") < 0 ? "" : "\n" + getString(R.string.label_update) + "  ") + updateText;
							}
						} else {
							dt = "";
						}
                        // 個別アラームの表示
                        if (mIsShowAlarmDt) {
                            dateText = cursor.getString(cursor.getColumnIndex("C_ALARM_DT"));
                            // An empty text is kept for records without a future alarm, so getView
                            // hides the alarm area for them.
                            if (dateText != null && dateText.compareTo(today) > 0) {
                                alarmDataTxt = Utils.getDateTimeText(this, dateText, mPrefs);
                            } else {
                                alarmDataTxt = "";
                            }
                        }
						// 集計
						if (mSummaryField != null) {
							// mSummaryValue was recreated with zeros by createGetDataSql just
							// before this query, so the totals cover exactly the rows of this
							// load.
							for (int j = 0; j < mSummaryField.length; j++) {
								final Double addValue = cursor.getDouble(cursor.getColumnIndex(mSummaryField[j]));
								mSummaryValue[j] += addValue;
							}
						}
						HashMap<String, Object> itemMap = new HashMap<String, Object>();
						itemMap.put("C_DATA_KEY", intDataKey);
						itemMap.put("KEY_MAIN", mainData);
						itemMap.put("KEY_SUB", subData);
						itemMap.put("KEY_INFO", dt);
						itemMap.put("KEY_ALARM", alarmDataTxt);
						itemMap.put("KEY_THUMBNAIL", thumbnailData);
						// Calendar mode also stores the calendar date under the field's own column
						// name and a time under KEY_CALENDAR_TIME, for building mCalendarList
						// below.
						if (mIsCalendarMode) {
                            String dateData = cursor.getString(cursor.getColumnIndex(mCalendarField));
                            String fieldType = NoteUtils.getFieldInfoValue(mCalendarField, mFieldInfoList, 1);
                            if (fieldType.equals("DATE_TIME")) {
                                if (dateData != null) {
                                    // A DATE_TIME value is split at the space into date and time,
                                    // for example "D T" gives D for the day and T for the time
                                    // shown on the row.
                                    tmpArr = dateData.split(" ", -1);
                                    itemMap.put(mCalendarField, tmpArr[0]);
                                    itemMap.put("KEY_CALENDAR_TIME", tmpArr[1]);
                                } else {
                                    itemMap.put(mCalendarField, null);
                                    itemMap.put("KEY_CALENDAR_TIME", null);
                                }
                            } else {
                                itemMap.put(mCalendarField, dateData);
                                if (mCalendarTimeField != null) {
                                    itemMap.put("KEY_CALENDAR_TIME",cursor.getString(cursor.getColumnIndex(mCalendarTimeField)));
                                } else {
                                    itemMap.put("KEY_CALENDAR_TIME",null);
                                }
                            }
                        }
						mDataList.add(itemMap);
						cursor.moveToNext();
					}
					cursor.close();
				}
			}

			// 一覧用カレンダー設定
			if (mIsCalendarMode) {
				// The query sorts by the calendar field ascending, so records with a NULL or empty
				// date come first; this loop copies them as rows without a calendar date and stops
				// at the first dated record, leaving i there.
				if (mCalendarList != null) {
					mCalendarList.clear();
				}

				String tmpDate;
				HashMap<String, Object> tmpDataMap;
				HashMap<String, Object> itemMap;
				int i = 0;

				// 日付が空欄のレコードを先頭にエントリ
				if (mDataList != null){
					for (; i < mDataList.size(); i++) {
						tmpDataMap = mDataList.get(i);
						tmpDate = (String) tmpDataMap.get(mCalendarField);
						if (tmpDate == null || tmpDate.equals("")) {
							// カレンダー日付でないレコードを追加
							itemMap = new HashMap<String, Object>();
							itemMap.put("KEY_CALENDAR", null);
							itemMap.put("KEY_CALENDAR_TIME", tmpDataMap.get("KEY_CALENDAR_TIME"));
							itemMap.put("C_DATA_KEY", tmpDataMap.get("C_DATA_KEY"));
							itemMap.put("KEY_MAIN", tmpDataMap.get("KEY_MAIN"));
							itemMap.put("KEY_SUB", tmpDataMap.get("KEY_SUB"));
							itemMap.put("KEY_INFO", tmpDataMap.get("KEY_INFO"));
							itemMap.put("KEY_ALARM", tmpDataMap.get("KEY_ALARM"));
							itemMap.put("KEY_THUMBNAIL", tmpDataMap.get("KEY_THUMBNAIL"));
							mCalendarList.add(itemMap);
						} else {
							break;
						}
					}
				}

				// A clone is used so walking through the days does not move mCalendar.
				Calendar calendar = (Calendar) mCalendar.clone();
				boolean isAdd;
				// Month mode walks from day 1 until the month changes. The dated records, already
				// in date order, are consumed in step: a day takes every following record whose
				// day number matches, and a day with none gets a placeholder row.
				if (mCalendarType == 0) {
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					while (calendar.get(Calendar.MONTH) == mCalendar.get(Calendar.MONTH)) {
						// 日毎のレコードをエントリ
						int day = calendar.get(Calendar.DAY_OF_MONTH);

						isAdd = false;
						if (mDataList != null && i < mDataList.size()) {
							while (i < mDataList.size()) {
								tmpDataMap = mDataList.get(i);
								tmpDate = (String) tmpDataMap.get(mCalendarField);
								// Characters 8 and 9 of the stored date text are read as the day
								// of the month.
								if (Integer.parseInt(tmpDate.substring(8, 10)) == day) {
									itemMap = new HashMap<String, Object>();
									itemMap.put("KEY_CALENDAR", calendar.clone());
									itemMap.put("KEY_CALENDAR_TIME", tmpDataMap.get("KEY_CALENDAR_TIME"));
									itemMap.put("C_DATA_KEY", tmpDataMap.get("C_DATA_KEY"));
									itemMap.put("KEY_MAIN", tmpDataMap.get("KEY_MAIN"));
									itemMap.put("KEY_SUB", tmpDataMap.get("KEY_SUB"));
									itemMap.put("KEY_INFO", tmpDataMap.get("KEY_INFO"));
									itemMap.put("KEY_ALARM", tmpDataMap.get("KEY_ALARM"));
									itemMap.put("KEY_THUMBNAIL", tmpDataMap.get("KEY_THUMBNAIL"));
									mCalendarList.add(itemMap);
									i++;
									isAdd = true;
								} else {
									break;
								}
							}
						}
						// Placeholders carry only the date and key -1; getView hides all record
						// texts and the checkbox for them, and a click on one opens a new record
						// for that day.
						if (isAdd == false) {
							// 対象データが一つもない場合の逃げ
							itemMap = new HashMap<String, Object>();
							itemMap.put("KEY_CALENDAR", calendar.clone());
							itemMap.put("KEY_CALENDAR_TIME", null);
							itemMap.put("C_DATA_KEY", -1);
							mCalendarList.add(itemMap);
						}
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					}
				} else {
					// Day mode shows only one day, so every dated record gets a row that refers to
					// the same calendar object.
					for (; i < mDataList.size(); i++) {
						// データ分エントリ
						tmpDataMap = mDataList.get(i);
						itemMap = new HashMap<String, Object>();
						itemMap.put("KEY_CALENDAR", calendar);
						itemMap.put("KEY_CALENDAR_TIME", tmpDataMap.get("KEY_CALENDAR_TIME"));
						itemMap.put("C_DATA_KEY", tmpDataMap.get("C_DATA_KEY"));
						itemMap.put("KEY_MAIN", tmpDataMap.get("KEY_MAIN"));
						itemMap.put("KEY_SUB", tmpDataMap.get("KEY_SUB"));
						itemMap.put("KEY_INFO", tmpDataMap.get("KEY_INFO"));
						itemMap.put("KEY_ALARM", tmpDataMap.get("KEY_ALARM"));
						itemMap.put("KEY_THUMBNAIL", tmpDataMap.get("KEY_THUMBNAIL"));
						mCalendarList.add(itemMap);
					}
				}
			}

			// Code 0 tells refreshListHandler the load succeeded; code 2 carries the exception to
			// be shown.
			message.what = 0;
			return message;

		} catch (Exception e) {
			message.what = 2;
			message.obj = e;
			return message;
		} finally {
			if (cursor != null) { cursor.close();	}
			if (db != null) { db.close();	}
			if (objHelper != null) {	objHelper.close(); }
		}

	}

	// データ取得SQL作成
	private String createGetDataSql(boolean isShowAlarmDt) {

		// Builds the list query from the current state: active menu, search keyword, filter
		// conditions, group choice, calendar range and sort order. It also resets mSummaryValue,
		// so it must run before rows are totalled.
		String sql;
		String whereStr;
		String dataTbl;

        // With alarms shown, the notification table is left-joined on this note and data key.
        // C_DATA_KEY is qualified because both tables have it; the other columns come from the
        // field list.
        if (isShowAlarmDt) {
            dataTbl = "T_NOTE_DATA_" + mNoteKey;
            sql = "SELECT " + dataTbl + ".C_DATA_KEY";
            for (int i = 0; i < mFieldInfoList.size(); i++) {
                final String[] tmpList = mFieldInfoList.get(i);
                sql += "," + tmpList[0];
            }
            sql += " FROM " + dataTbl;
            sql += " LEFT JOIN T_NOTIFICATION_SET ON C_NOTE_KEY = " + mNoteKey
                    + " AND " + dataTbl + ".C_DATA_KEY = T_NOTIFICATION_SET.C_DATA_KEY";
        } else {
            // Without alarms every column of the data table is selected.
            sql = "SELECT  * FROM T_NOTE_DATA_" + mNoteKey;
        }

		// ゴミ箱切り替え
		whereStr = "";
		// A delete flag of 0, an empty string or NULL all count as not deleted in the main list.
		if (mActiveMenu == Defines.ActiveMenu.MAIN) {
			whereStr += " AND (C_DELETE_FLG = 0 OR C_DELETE_FLG = '' OR C_DELETE_FLG IS NULL) ";
		} else if (mActiveMenu == Defines.ActiveMenu.TRASH) {
			whereStr += " AND C_DELETE_FLG = 1 ";
		}

		// 検索キーワードの処理
		if (mSearchKeyword != null && !mSearchKeyword.equals("")) {
			// The keyword matches any shown column: with columns a and b it adds " AND (a LIKE
			// '%x%'  OR b LIKE '%x%' ) ". With no shown columns nothing is added.
			String searchStr;
			searchStr = "";
			if (mIsShowField1) {
				for (int i = 0; i < mListField1s.length; i++) {
					searchStr += (searchStr.equals("") ? " AND (" : " OR ")
							+ mListField1s[i] + " LIKE '%" + Utils.convertWhereText(mSearchKeyword) + "%' ";
				}
			}
			if (mIsShowField2) {
				for (int i = 0; i < mListField2s.length; i++) {
					searchStr += (searchStr.equals("") ? " AND (" : " OR ")
							+ mListField2s[i] + " LIKE '%" + Utils.convertWhereText(mSearchKeyword) + "%' ";
				}
			}
			whereStr += searchStr + (searchStr.equals("") ? "" : ") ");
		}

		// フィルタ条件の処理
		if (mFilterConditions != null) {
			// Each condition becomes " AND (field op value)", or " AND (field op1 v1 AND|OR field
			// op2 v2)" when it has six parts; for example "price\t100\t3" on a NUMBER field gives
			// " AND (price > 100)".
			String filterStr = "";
			for (int i = 0; i < mFilterConditions.length; i++) {
				String[] arrConditions = mFilterConditions[i].split("\t");
				String fieldType = NoteUtils.getFieldInfoValue(arrConditions[0], mFieldInfoList, 1);
				filterStr += " AND (" + arrConditions[0] + getFilterWhere(fieldType, Utils.convertWhereText(arrConditions[1]), Integer.parseInt(arrConditions[2]));
				if (arrConditions.length == 6) {
					filterStr += (arrConditions[3].equals("0") ? " AND " : " OR ") + arrConditions[0] + getFilterWhere(fieldType, Utils.convertWhereText(arrConditions[4]), Integer.parseInt(arrConditions[5]));
				}
				filterStr += ")";
			}
			whereStr += filterStr;
		}

		// グループキーの処理
		String groupStr = "";
		// Position 0 adds nothing, middle positions match the choice text anywhere in the field,
		// and the last position matches NULL or empty. Single quotes are doubled, which is how SQL
		// writes a quote inside a string literal.
		if (mGroupField != null) {
			if (mGroupPos > 0) {
				if (mGroupPos < mGroupArray.length - 1) {
					groupStr += " AND " + mGroupField + " LIKE '%" + mGroupArray[mGroupPos].replace("'", "''") + "%' ";
				} else {
					// 末尾は分類なし
					groupStr += " AND (" + mGroupField + " is null OR " + mGroupField + " = '') ";
				}
			}
		}

		// "WHERE 1" is always true, so every condition built above can begin with AND.
		sql += " WHERE 1 " + whereStr + groupStr + groupStr;

		// カレンダー
		if (mIsCalendarMode) {
			// The date range is a text prefix match: month mode matches values starting with the
			// year-month text, day mode those starting with the full date text. Undated rows, and
			// values starting with a space, are included too.
			if (mCalendarType == 0) {
				sql += " AND (" + mCalendarField + " LIKE '" + Defines.ymFmt.format(mCalendar.getTime()) + "%'";
				// 日付が空欄のデータも取得（半角スペースで始まるものも対象とする）
				sql += " OR " + mCalendarField + " IS NULL OR " + mCalendarField + " = '' OR " + mCalendarField +" LIKE ' %')";
			} else {
				sql += " AND (" + mCalendarField + " LIKE '" + Defines.dateFmt.format(mCalendar.getTime()) + "%'";
				sql += " OR " + mCalendarField + " IS NULL OR " + mCalendarField + " = '' OR " + mCalendarField +" LIKE ' %')";
			}
		}

		// リスト集計項目用ワークの初期化
		if (mSummaryField != null) {
			// Recreated with zeros on every query, so totals never carry over from the previous
			// load.
			mSummaryValue = new double[mSummaryField.length];
		}

		// ソート指定処理
		if (!mIsCalendarMode) {
			// The sort setting is "columns\tdirections", each part semicolon-separated, for
			// example "a;b\t0;1" gives " ORDER BY a asc, b desc". Without a tab no ORDER BY is
			// added.
			String sortString;
			String[] sortArray;
			String[] tmpSortArray;
			String[] tmpSortArray2;
			sortString = (String) mNoteInfo.get("C_LIST_SORT_FIELD");
			if (sortString.indexOf("\t") >= 0) {
				sortArray = sortString.split("\t");
				tmpSortArray = sortArray[0].split(";");
				tmpSortArray2 = sortArray[1].split(";");
				for (int i = 0; i < tmpSortArray.length; i++) {
					sql += (i == 0 ? " ORDER BY " : ", ")
							+ tmpSortArray[i] + " " + (tmpSortArray2[i].equals("0") ? "asc" : "desc");
				}
			}
		} else {
            // カレンダーモードの表示順は、日付＞時刻とする
            sql += " ORDER BY " + mCalendarField + " asc" + (mCalendarTimeField == null ? "" : "," + mCalendarTimeField + " asc" );
		}
		// Calendar mode always orders by date, then time, which getDataList relies on to put
		// undated records first and walk the days in order.
		sql += ";";

		return sql;
	}

	// フィルタ条件の演算子
	private String getFilterWhere(String fieldType, String filterValue, int operator) {
		// Operators 1 to 6 mean =, <>, starts with, ends with, contains and does not contain for
		// text types, and =, <>, >, >=, <, <= for NUMBER, DATE, TIME and DATE_TIME. Numbers are
		// written without quotes; dates and times are quoted and so compared as text.
		String resultStr = "";
		if (!(fieldType.equals("NUMBER") || fieldType.equals("DATE") || fieldType.equals("TIME") || fieldType.equals("DATE_TIME"))) {
			if (operator == 1) {
				resultStr += " = '" + filterValue + "'";
			} else if (operator == 2) {
				resultStr += " <> '" + filterValue + "'";
			} else if (operator == 3) {
				resultStr += " LIKE '" + filterValue + "%'";
			} else if (operator == 4) {
				resultStr += " LIKE '%" + filterValue + "'";
			} else if (operator == 5) {
				resultStr += " LIKE '%" + filterValue + "%'";
			} else if (operator == 6) {
				resultStr += " NOT LIKE '%" + filterValue + "%'";
			}
		} else {
			if (operator == 1) {
				resultStr += " = ";
			} else if (operator == 2) {
				resultStr += " <> ";
			} else if (operator == 3) {
				resultStr += " > ";
			} else if (operator == 4) {
				resultStr += " >= ";
			} else if (operator == 5) {
				resultStr += " < ";
			} else if (operator == 6) {
				resultStr += " <= ";
			}
			if (fieldType.equals("NUMBER")) {
				resultStr += filterValue;
			} else {
				resultStr += "'" + filterValue + "'";
			}
		}
		return resultStr;
	}

	// リストビューのアイテムが選択されたとき
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){

		// Calendar rows carry their own keys; a key of -1 marks an empty day, which in the normal
		// main view opens a new record dated that day.
		if (parent.getId() == R.id.list_main) {
			if (mIsCalendarMode) {
				// カレンダーの日付も選択状態にする
				HashMap<String, Object> listItem = mCalendarList.get(position);
				int dataKey = (Integer) listItem.get("C_DATA_KEY");
				if (dataKey >= 0) {
					selectDataList(dataKey, position, view, mDataList.size());
				} else {
					if (mOpeMode == Defines.OpeMode.NORMAL && mActiveMenu == Defines.ActiveMenu.MAIN) {
						// 新規登録画面を開く
						int defaultValCount = mFieldInfoList.size() - 2;
						// The default value array covers all but the last two entries of
						// mFieldInfoList, and only the entry of the calendar field gets a value,
						// the row's date.
						String[] defaultValues = new String[defaultValCount];
						for (int i = 0; i < defaultValCount; i++) {
							if (mFieldInfoList.get(i)[0].equals(mCalendarField)) {
								Calendar cal = (Calendar) listItem.get("KEY_CALENDAR");
								defaultValues[i] = Defines.dateFmt.format(cal.getTime());
							} else {
								defaultValues[i] = null;
							}
						}
						callDataEdit(Defines.EditMode.CREATE, -1, defaultValues);
					} else {
						// An empty day cannot be selected in select mode or in the trash, so the
						// check ListView just set is removed again.
						mListView.setItemChecked(position, false);
					}
				}
			} else {
				HashMap<String, Object> listItem = mDataList.get(position);
				int dataKey = (Integer) listItem.get("C_DATA_KEY");
				selectDataList(dataKey, position, view, mDataList.size());
			}
			// Unchecking the last checked row leaves select mode.
			if (mOpeMode == Defines.OpeMode.SELECT) {
				if (refreshSelectedMessage() == 0) {
					cancelSelectMode();
				}
			}
		}
	}

	// リストビューのアイテムが長押しされたとき
	// 選択状態にする
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){

		// Long press starts select mode with the pressed row checked, only from the normal main
		// screen; on a two-pane screen the pager also moves to that record. Returning true
		// consumes the press, so no click follows it.
		if (parent.getId() == R.id.list_main) {
			if (mOpeMode == Defines.OpeMode.NORMAL && mParentActiveMenu == Defines.ActiveMenu.MAIN) {
				if (mIsCalendarMode) {
					// カレンダーの日付も選択状態にする
					HashMap<String, Object> listItem = mCalendarList.get(position);
					int dataKey = (Integer) listItem.get("C_DATA_KEY");
					if (dataKey >= 0) {
						mListView.setItemChecked(position, true);
						if (mIsMultiScreen) {
							selectDataList(dataKey, position, view, mDataList.size());
						}
					}
				} else {
					mListView.setItemChecked(position, true);
					if (mIsMultiScreen) {
						HashMap<String, Object> listItem = mDataList.get(position);
						int dataKey = (Integer) listItem.get("C_DATA_KEY");
						selectDataList(dataKey, position, view, mDataList.size());
					}
				}
				changeMode(Defines.OpeMode.SELECT);
				refreshSelectedMessage();
			}
		}
		return true;
	}

	private void callDataEdit(Defines.EditMode editMode, int dataKey, String[] defaultValues) {
		// The edit screen reports back under PAGE_EDIT_INTENT with the saved key, which
		// onActivityResult uses to jump to the record.
		Intent intent = new Intent(this, NotePageEdit.class);
		intent.putExtra("KEY_EDIT_MODE", editMode);
		intent.putExtra("C_NOTE_KEY", mNoteKey);
		intent.putExtra("C_DATA_KEY", dataKey);
		intent.putExtra("KEY_DEFAULT_VALUE", defaultValues);
		startActivityForResult(intent, PAGE_EDIT_INTENT);
	}

	// ノート表示/ページ閲覧画面表示
	public void selectDataList(int dataKey, int position, View view, int dataCount) {
		// Two-pane mode shows the record in the pager; single-pane normal mode opens the record
		// view with the whole key list so it can page through the same records. In select mode the
		// tap only toggles the check.
		if (mIsMultiScreen) {
			changeViewPage(dataKey, position);
		} else if (mOpeMode == Defines.OpeMode.NORMAL) {
			Intent intent = new Intent(this, NotePageView.class);
			intent.putExtra("KEY_TITLE", (String) mNoteInfo.get("C_NOTE_TITLE"));
			intent.putExtra("C_NOTE_DESIGN", (String) mNoteInfo.get("C_NOTE_DESIGN"));
			intent.putExtra("C_THEME_COLOR_NO", (int) mNoteInfo.get("C_THEME_COLOR_NO"));
			intent.putExtra("C_NOTE_KEY", mNoteKey);
			intent.putExtra("C_DATA_KEY", dataKey);
			// The key list reflects the current search, filter, group and trash view, in list
			// order.
			intent.putExtra("KEY_DATA_KEY_LIST", getDataKeyList());
			intent.putExtra("KEY_TRIGGER_TYPE", Defines.TriggerType.NORMAL);
			intent.putExtra("KEY_ACTIVE_MENU", mActiveMenu);
			intent.putExtra("KEY_PARENT_ACTIVE_MENU", mParentActiveMenu);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, PAGE_VIEW_INTENT);
		}
	}

	// ノート表示/ページ閲覧の画面を切替
	public void changeViewPage(int dataKey, int position) {
		// In calendar mode the row position counts undated rows and placeholders, so the pager
		// index is found by key instead. Moving the pager calls onPageSelected, which updates the
		// counter and the list highlight.
		if (mIsCalendarMode) {
			for (int i = 0; i < mDataList.size(); i++) {
				if (dataKey == (Integer) mDataList.get(i).get("C_DATA_KEY")) {
					mPager.setCurrentItem(i);
					break;
				}
			}
		} else {
			mPager.setCurrentItem(position);
		}
	}

	// アクティブな選択状態へ移動する
	private void changeListActivePos(int position) {
		// The inverse of changeViewPage: turns a pager index into the matching row of the visible
		// list, which in calendar mode is found by data key, then scrolls to and checks it in
		// normal mode only.
		int positionTemp = position;
		if (mIsCalendarMode) {
			int dataKey = (Integer) mDataList.get(position).get("C_DATA_KEY");
			for (int i = 0; i < mCalendarList.size(); i++) {
				if (dataKey == (Integer) mCalendarList.get(i).get("C_DATA_KEY")) {
					positionTemp = i;
					break;
				}
			}
		}
		if (mOpeMode == Defines.OpeMode.NORMAL) {
			jumpListPosition(positionTemp);
			mListView.setItemChecked(positionTemp, true);
		}
	}

	// 呼び出し先画面からの戻り
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every branch ends with a reload, a restart or a background job; after any return the
		// keyboard is hidden when a keyword is active.
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == PAGE_EDIT_INTENT) { // 入力画面からの戻り
			if (resultCode == RESULT_OK) { // 登録された場合
				// The edit screen returns the saved key, or 0 when the extra is missing, and the
				// reload jumps to that record.
				int dataKey = intent.getIntExtra("C_DATA_KEY",0);
				// 新規登録後のキーを引数に渡す
				refreshList(MovePageType.JUMP_DATA_KEY, dataKey);
			} else if (resultCode == RESULT_CANCELED) { // キャンセルされた場合
				// A cancelled edit only reloads on a two-pane month calendar, keeping the record
				// that was shown.
				if (mIsMultiScreen && mIsCalendarMode && mCalendarType == 0) {
					refreshList(MovePageType.KEEP_DATA_KEY);
				}
			}
		} else if (requestCode == PAGE_VIEW_INTENT) { // 参照画面からの戻り
			if (resultCode == RESULT_OK) { // データに変更があった場合
				// The record view asks this screen to carry out the trash, delete or restore
				// itself on the single returned key; each of those methods reloads the list.
				Defines.RequestAction requestAction = (Defines.RequestAction) intent.getSerializableExtra("KEY_REQUEST_ACTION");
				if (requestAction == Defines.RequestAction.MOVE_TRASH) {
					// ゴミ箱へ
					mSelectedDataKeys = new int[]{ intent.getIntExtra("C_DATA_KEY", -1) };
					moveTrash();
				} else if (requestAction == Defines.RequestAction.DELETE) {
					// 完全削除
					mSelectedDataKeys = new int[]{ intent.getIntExtra("C_DATA_KEY", -1) };
					deleteData();
				} else if (requestAction == Defines.RequestAction.RESTORE) {
					// 復元
					mSelectedDataKeys = new int[]{ intent.getIntExtra("C_DATA_KEY", -1) };
					restoreTrash();
				}
			} else { // 画面移動後戻ってきた時のためにリスト再取得
				// Any other return reloads on the same record, since the record view may have
				// changed data.
				refreshList(MovePageType.KEEP_DATA_KEY);
			}
		} else if (requestCode == NOTE_SETTINGS_INTENT) {
			// 設定変更を反映するため画面を再起動
			finish();
			// getIntent still holds the note key and parent menu, so the new instance opens the
			// same note with the new settings.
			startActivity(getIntent());
		} else if (requestCode == EXPORT_FILE_SELECT && resultCode == RESULT_OK) { // ファイル作成画面からの出力
			if (intent != null) {
				// The URI from the system picker is used directly, and the path is cleared so
				// exportData does not use an old one.
				mFileUri = intent.getData();
				mFilePath = null;
				callThread(ThreadAction.EXPORT);
			}
		} else if (requestCode == IMPORT_FILE_SELECT && resultCode == RESULT_OK ) { // ファイル選択画面からの入力
			if (intent != null) {
			    mFileUri = intent.getData();
			    mFilePath = null;
                // Import first asks for delimiter, charset and date formats before anything is
                // read.
                callImportCondition();
			}
		}
		// 検索キーワードがある場合、ソフトキーボードを消す
		if (mSearchKeyword != null && !mSearchKeyword.equals("")) {
			hideKeyboard();
			mListView.requestFocus();
		}
	}

	// キーボードを隠す
	private void hideKeyboard() {
		// Check if no view has focus:
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// With nothing focused a new view is used so there is still a view whose window token can
		// be passed.
		View view = this.getCurrentFocus();
		if (view == null) { view = new View(this); }
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// 完全削除の確認メッセージ
	private void confirmDelete() {
		// The keys in mSelectedDataKeys must already be set; deletion runs only on the positive
		// button, and select mode is left after it.
		new AlertDialog.Builder(this)
		.setTitle(R.string.msg_confirm_delete)
		.setMessage(R.string.msg_cannot_undo) // メッセージ
		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// deleteData removes the rows and cancels their alarms before select mode is left.
				deleteData();
				if (mOpeMode == Defines.OpeMode.SELECT) {
					cancelSelectMode();
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create().show();
	}

	// 開いているレコードがまだ存在しているか確認する
	public boolean isFoundDataKey(int newDataKey) {
		// Searches the loaded list only, so a record hidden by search, filter or trash view counts
		// as not found.
		if (mDataList != null && mDataList.size() > 0) {
			for (int i = 0; i < mDataList.size(); i++) {
				if (newDataKey == (Integer) mDataList.get(i).get("C_DATA_KEY")) {
					return true;
				}
			}
		}
		return false;
	}

	// リストの先頭のデータキー取得
	public int getFirstDataKey() {
		// Returns -1 for an empty list.
		if (mDataList != null && mDataList.size() > 0) {
			return (int) mDataList.get(0).get("C_DATA_KEY");
		}
		return -1;
	}

	// データキーのリストを取得
	public ArrayList<Integer> getDataKeyList() {
		// Returns the keys in list order; an empty list gives an empty list.
		ArrayList<Integer> newDataKeyList = new ArrayList<Integer>();
		if (mDataList != null && mDataList.size() > 0) {
			for (int i = 0; i < mDataList.size(); i++) {
				newDataKeyList.add((Integer) mDataList.get(i).get("C_DATA_KEY"));
			}
		}
		return newDataKeyList;
	}

	// 次のデータキーを取得
	public int getNextDataKey(int dataKey) {
		// Returns the key after the given one in list order, or -1 when the list is empty or the
		// given key is the last.
		int newDataKey = -1;
		if (mDataList != null && mDataList.size() > 0) {
			int pos = -1;
			for (int i = 0; i < mDataList.size(); i++) {
				if ((int) mDataList.get(i).get("C_DATA_KEY") == dataKey) {
					pos = i;
					break;
				}
			}
			if (pos < mDataList.size() - 1) {
				newDataKey = (int) mDataList.get(pos + 1).get("C_DATA_KEY");
			}
		}
		return newDataKey;
	}

	// 前のデータキーを取得
	public int getPrevDataKey(int dataKey) {
		// Returns -1 when the list is empty, the key is first, or the key is not in the list.
		int newDataKey = -1;
		if (mDataList != null && mDataList.size() > 0) {
			int pos = -1;
			for (int i = 0; i < mDataList.size(); i++) {
				if ((int) mDataList.get(i).get("C_DATA_KEY") == dataKey) {
					pos = i;
					break;
				}
			}
			if (pos > 0) {
				newDataKey = (int) mDataList.get(pos - 1).get("C_DATA_KEY");
			}
		}
		return newDataKey;
	}

	// ファイル選択時の戻り（エクスポート・インポート）
	public void onFileSelected(Defines.FileAction fileAction, String filePath) {
		// Clears the URI so callImportCondition and exportData build it from the path.
		mFilePath = filePath;
		mFileUri = null;
		if (fileAction == Defines.FileAction.EXPORT) { // エクスポートの場合
			callThread(ThreadAction.EXPORT);
		} else { // インポートの場合
			callImportCondition();
		}
	}

    // インポート条件の設定ダイアログ呼び出し
    private void callImportCondition() {
        // A path from FileSelectDialog is turned into a file URI, so CsvReader always receives a
        // URI.
        if (mFileUri == null) {
            mFileUri = Uri.fromFile(new File(mFilePath));
        }
        // The dialog's result arrives in onOkImportCondition.
        ImportConditionDialog.newInstance(mFileUri, false).show(getSupportFragmentManager(), "TAG_IMPORT_CONDITION_DIALOG");
    }

	// インポート条件の設定ダイアログから戻り
	public void onOkImportCondition(String delimiter, String charset, boolean isNewNote, String dateFormat, String timeFormat) {
		// The chosen formats are kept in fields for importData, which runs later on the worker
		// thread.
		mDelimiter = delimiter;
		mCharset = charset;
		mDateFormat = dateFormat;
		mTimeFormat = timeFormat;
		// The header check reads the file on the main thread; the import thread only starts when
		// it passes.
		if (checkImportFile()) {
			callThread(ThreadAction.IMPORT);
		}
	}

	// インポートファイルチェック
	private boolean checkImportFile() {
        // The file's first line must be a header with exactly as many columns as the note has
        // fields, each equal to the field's label (entry 2) in the same order. An empty file, a
        // count mismatch or the first different label shows an error and returns false.
        boolean result = true;
        DbHelper objHelper = null;
        SQLiteDatabase db = null;
        CsvReader reader = null;

        try {
            objHelper = new DbHelper(this);
            db = objHelper.getReadableDatabase();

            // The reader is closed in finally through closeQuietly, whatever happened.
            reader = new CsvReader(this, mFileUri, mDelimiter, mCharset);
            String[] line = reader.readNext();
            if (line == null) {
                Utils.showErrorMessage(this, getString(R.string.msg_file_ng));
                result = false;
            } else {
                ArrayList<String[]> fieldInfoList = NoteUtils.getFieldInfoList(this, db, mNoteKey, false);
                // For example a note with 4 fields rejects a header of 3 or 5 columns before any
                // label is compared.
                if (fieldInfoList.size() != line.length) {
                    Utils.showErrorMessage(this, getString(R.string.msg_field_count_ng));
                    result = false;
                } else {
                    String[] fieldInfo;
                    for (int i = 0; i < fieldInfoList.size(); i++) {
                        fieldInfo = fieldInfoList.get(i);
                        if (!line[i].equals(fieldInfo[2])) {
                            Utils.showErrorMessage(this, getString(R.string.msg_field_notfound, fieldInfo[2]));
                            result = false;
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Read errors show a message and also return false, so no import starts.
            Utils.exceptionShowMessage(e, this);
            result = false;
        } finally {
            IOUtils.closeQuietly(reader);
            if (db != null) { db.close(); }
            if (objHelper != null) { objHelper.close(); }
        }
        return result;

    }

	// ゴミ箱へ移動
	private boolean moveTrash() {
		// Moves the keys in mSelectedDataKeys to the trash by setting the delete flag and the
		// delete time; rows are not removed. The snackbar's undo calls cancelMoveTrash, which
		// reads mSelectedDataKeys at the time it is tapped.
		SQLiteDatabase db = null;
		DbHelper objHelper = null;
		boolean result = true;

		try {
			objHelper = new DbHelper(this);
			db = objHelper.getWritableDatabase();

			ContentValues values;
			String tableName = "T_NOTE_DATA_" + mNoteKey;
			// One update per key, each committed on its own, so all updates are written before the
			// reload below starts reading.
			for (int intDataKey : mSelectedDataKeys) {
				values = new ContentValues();
				values.put("C_DELETE_FLG", 1);
				values.put("C_DELETE_DT", Defines.dtFmt.format(new Date()));
				db.update(tableName, values, "C_DATA_KEY = ?", new String[] { Integer.toString(intDataKey)});
			}

			// KEEP_DATA_KEY keeps the open page; when that record is gone the handler keeps the
			// same index instead, limited to the last record.
			refreshList(MovePageType.KEEP_DATA_KEY);

			// The message uses plural rules for the number of moved records.
			String message = getResources().getQuantityString(R.plurals.msg_moved_trash, mSelectedDataKeys.length, mSelectedDataKeys.length);

			// アンドゥーオプションつきメッセージ
			Snackbar.make((FloatingActionButton)findViewById(R.id.new_data), message, Snackbar.LENGTH_LONG)
			.setAction(R.string.undo, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Undo clears the delete flag of the same keys again.
							cancelMoveTrash();
						}
					}
			).show();

		} catch (Exception e) {
			Utils.exceptionShowMessage(e, this);
			result = false;
		} finally {
			if (db != null) {db.close();}
			if (objHelper != null) { objHelper.close();}
		}
		return result;

	}

	// ゴミ箱へ移動を取り消し
	private boolean cancelMoveTrash() {
		// Clears the delete flag and the delete date, the same writes restoreTrash makes.
		SQLiteDatabase db = null;
		DbHelper objHelper = null;
		boolean result = true;

		try {
			objHelper = new DbHelper(this);
			db = objHelper.getWritableDatabase();

			ContentValues values;
			String tableName = "T_NOTE_DATA_" + mNoteKey;
			for (int intDataKey : mSelectedDataKeys) {
				values = new ContentValues();
				values.put("C_DELETE_FLG", 0);
				values.put("C_DELETE_DT", "");
				db.update(tableName, values, "C_DATA_KEY = ?", new String[] { Integer.toString(intDataKey)});
			}

			refreshList(MovePageType.KEEP_DATA_KEY);

		} catch (Exception e) {
			Utils.exceptionShowMessage(e, this);
			result = false;
		} finally {
			if (db != null) {db.close();}
			if (objHelper != null) { objHelper.close();}
		}
		return result;

	}

	// ゴミ箱から戻す
	private boolean restoreTrash() {
		// Clears the delete flag and the delete date for each key in mSelectedDataKeys, reloads,
		// and reports the count restored.
		SQLiteDatabase db = null;
		DbHelper objHelper = null;
		boolean result = true;

		try {
			objHelper = new DbHelper(this);
			db = objHelper.getWritableDatabase();

			ContentValues values;
			String tableName = "T_NOTE_DATA_" + mNoteKey;
			for (int intDataKey : mSelectedDataKeys) {
				values = new ContentValues();
				values.put("C_DELETE_FLG", 0);
				values.put("C_DELETE_DT", "");
				db.update(tableName, values, "C_DATA_KEY = ?", new String[] { Integer.toString(intDataKey)});
			}

			refreshList(MovePageType.KEEP_DATA_KEY);
			
			// The message uses plural rules for the restored count.
			String message = getResources().getQuantityString(R.plurals.msg_restored_trash, mSelectedDataKeys.length, mSelectedDataKeys.length);
			Snackbar.make(mListView, message, Snackbar.LENGTH_LONG).show();

		} catch (Exception e) {
			Utils.exceptionShowMessage(e, this);
			result = false;
		} finally {
			if (db != null) {db.close();}
			if (objHelper != null) { objHelper.close();}
		}
		return result;
	}

	// レコードを削除
	private boolean deleteData() {
		// Removes each row for good and cancels its notification alarm, then reloads and reports
		// the deletion.
		SQLiteDatabase db = null;
		DbHelper objHelper = null;
		boolean result = true;

		try {
			objHelper = new DbHelper(this);
			db = objHelper.getWritableDatabase();

			String tableName = "T_NOTE_DATA_" + mNoteKey;
			for (int intDataKey : mSelectedDataKeys) {
				// The row is deleted first, then the alarm is cancelled with the same open
				// database.
				db.delete(tableName, "C_DATA_KEY = ?",
						new String[] {Integer.toString(intDataKey)});
                NoteUtils.cancelNotificationAlarm(this, db, mNoteKey, intDataKey);
			}
			// Reloads keeping the current page index, limited to the last remaining record.
			refreshList(MovePageType.KEEP_DATA_KEY);
			
			String deleteMessage = getResources().getString(R.string.msg_deleted, getString(R.string.label_data));
			Snackbar.make(mListView, deleteMessage, Snackbar.LENGTH_LONG).show();
			
		} catch (Exception e) {
			Utils.exceptionShowMessage(e, this);
			result = false;
		} finally {
			if (db != null) {db.close();}
			if (objHelper != null) { objHelper.close();}
		}
		return result;
	}

	// レコード再読込
	private void refreshList(MovePageType movePageType) {
	    // -1 as the jump key means no target; only JUMP_DATA_KEY reads it.
	    refreshList(movePageType, -1);
    }

	// レコード再読込
	private void refreshList(MovePageType movePageType, int moveDataKey) {
        // Only one list reload runs at a time. Calls made while one is running are dropped, not
        // queued. The flag is cleared in refreshListHandler once the reloaded list is on screen.
        if (mIsRefreshListProcessing) {
            // A dropped call is not repeated later; the running reload reflects the state at the
            // time it started.
            return;
        }
        mIsRefreshListProcessing = true;

        // The progress bar replaces the list panes until the handler shows them again.
        mProgressBar.setVisibility(View.VISIBLE);
        mLayoutScreen.setVisibility(View.GONE);
        if (mIsMultiScreen) {
            mLayoutScreen2.setVisibility(View.GONE);
        }
        // 次のrefreshListが実行されないよう、こちらでも制御しておく
        if (mGroupField != null) {
            // Detached for the duration of the reload, so spinner events fired while the list is
            // rebuilt cannot start another refreshList. refreshListHandler reattaches the listener
            // at the end of the reload.
            mSpnGroup.setOnItemSelectedListener(null);
        }
        mMovePageType = movePageType;
        mMoveDataKey = moveDataKey;

		// The current page and its key are saved before the worker thread clears mDataList, so
		// they can be restored after the load.
		mSvDataKey = -1;
		mSvPageNumber = -1;
		if (mIsMultiScreen && mPagerAdapter.getCount() > 0) {
			mSvPageNumber = mPager.getCurrentItem();
			mSvDataKey = (int) mDataList.get(mSvPageNumber).get("C_DATA_KEY");
		}

        // mThreadAction must be set before the thread starts, since run reads it to choose the
        // job.
        mThreadAction = ThreadAction.REFRESH_LIST;
        mThread = new Thread(this);
        mThread.start();
	}

    private void callThread(ThreadAction threadAction) {
        // The progress dialog is shown before the thread starts and dismissed in dataTaskHandler.
        mThreadAction = threadAction;
        // Import, export and copy block the screen with a progress dialog that dataTaskHandler
        // dismisses. A list reload shows only the progress bar.
        showProgressDialog();
        mThread = new Thread(this);
        mThread.start();
    }

    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.msg_processing));
        mProgressDialog.show();
    }

    /**
     * This runs on the worker thread started by refreshList or callThread. Results reach the UI
     * only as a Message posted to dataTaskHandler or refreshListHandler, which were created with
     * the activity and so run on the main thread.
     */
    public void run(){
        // Each branch builds its Message completely on the worker thread; only sending it reaches
        // the main thread.
        switch (mThreadAction) {
            case REFRESH_LIST:
                refreshListHandler.sendMessage(getDataList());
                break;
            case EXPORT:
                dataTaskHandler.sendMessage(exportData());
                break;
            case IMPORT:
                dataTaskHandler.sendMessage(importData());
                break;
            case COPY:
                dataTaskHandler.sendMessage(copyData());
                break;
        }
    }

    /**
     * Result codes: 0 shows msg.obj as a success text, 1 shows it as an error text, and 2 shows it
     * as an exception.
     */
    private Handler dataTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed first so any message shows above the list.
            mProgressDialog.dismiss();
            // Import and copy add rows, so the list is reloaded on the same record; export writes
            // nothing to the database, so no reload is needed.
            if (mThreadAction != ThreadAction.EXPORT) {
                refreshList(MovePageType.KEEP_DATA_KEY);
            }
            if (msg.what == 0) {
                Snackbar.make(mListView, (String) msg.obj, Snackbar.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                Utils.showErrorMessage(NotePage.this, (String)msg.obj);
            } else if (msg.what == 2) {
                Utils.exceptionShowMessage((Exception)msg.obj, NotePage.this);
            }
        }
    };

	// 画面に表示するリスト再読込
	private Handler refreshListHandler = new Handler() {
		// After a reload (a failed one too) the list views, header date, totals and positions are
		// updated, and then the screen is shown again. The busy flag is released last.
		public void handleMessage(Message msg) {

			// The exception comes from getDataList, which returned code 2; the rest still runs so
			// the screen comes back.
			if (msg.what == 2) {
				Utils.exceptionShowMessage((Exception)msg.obj, NotePage.this);
			}
			// A failed query (e.g. a bad filter) still ends the reload, so the list shows and later
			// reloads are not dropped.
			if (mIsCalendarMode) {
				// The adapters read the lists the worker thread refilled, so they are told to
				// redraw only now, on the main thread.
				mCalendarAdp.notifyDataSetChanged();
			} else {
				mListAdp.notifyDataSetChanged();
			}

			// ヘッダ部の日付表示の更新
			if (mIsCalendarMode) {
				TextView txtCalendar = findViewById(R.id.txt_calendar);
				// The header shows the month in the resource's year-month format, or the single
				// day formatted by Utils.getDateText.
				txtCalendar.setText(mCalendarType == 0 ? new SimpleDateFormat(getString(R.string.year_month_format)).format(mCalendar.getTime()) : Utils.getDateText(NotePage.this, Defines.dateFmt.format(mCalendar.getTime()),mPrefs));
			}
			// 集計の表示
			if (mSummaryField != null) {
				TextView txtName = findViewById(R.id.txt_summaryName);
				TextView txtValue = findViewById(R.id.txt_summaryValue);
				String name = "";
				String value = "";
				// Names and values go on matching lines, one line per summary field, so the two
				// text views stay aligned.
				for (int i = 0; i < mSummaryField.length; i++) {
					name += (i > 0 ? "\n" : "") + mSummaryName[i] + " : ";
					value += (i > 0 ? "\n" : "") + Utils.getNumberText(Double.toString(mSummaryValue[i]), mSummaryUnit[i], mSummaryStyle[i]);
				}
				txtName.setText(name);
				txtValue.setText(value);
			}

			// POSITION_NONE in the pager adapter makes this notification rebuild every page from
			// the new mDataList.
			if (mIsMultiScreen) {
				mPagerAdapter.notifyDataSetChanged();

				if (mDataList.size() > 0) {
					// 選択位置を決定
					int pageNumber = 0;
					// KEEP_DATA_KEY starts from the saved index and then searches for the saved
					// key; FIRST_PAGE and DEFAULT stay at 0.
					if (mMovePageType == MovePageType.KEEP_DATA_KEY) {
						// 現在表示しているデータを再処理したとき
						pageNumber = mSvPageNumber;
						for (int i = 0; i < mDataList.size(); i++) {
							if (mSvDataKey == (Integer) mDataList.get(i).get("C_DATA_KEY")) {
								pageNumber = i;
								break;
							}
						}
					} else if (mMovePageType == MovePageType.JUMP_DATA_KEY) {
						// 明示的にデータキーを指定して再処理したとき
						for (int i = 0; i < mDataList.size(); i++) {
							// A jump key that is not found leaves page 0.
							if (mMoveDataKey == (Integer) mDataList.get(i).get("C_DATA_KEY")) {
								pageNumber = i;
								break;
							}
						}
					}

					// For example with 5 records and page index 4 shown, trashing that record
					// leaves 4 records; the saved key is not found, so the saved index 4 is
					// limited to 3, the new last page.
					if (pageNumber >= mDataList.size()) {
						// レコードが削除された場合
						pageNumber = mDataList.size() - 1;
					}
					// The pager moves first, then the list row for that page is scrolled to and
					// checked.
					mPager.setCurrentItem(pageNumber);
					changeListActivePos(pageNumber);
				} else {
					// レコードが１件もなくなった場合
					mListView.clearChoices();
					// カレンダーモードでカレンダーが月の場合、移動後の月にレコードがない場合
					if (mIsCalendarMode && mCalendarType == 0) {
						// With no records in a month calendar, a jump to the top or to today is
						// still done, because the placeholder day rows remain.
						int pos = 0;
						switch (mMovePageType) {
							case FIRST_PAGE:
								jumpListPosition(0);
								break;
							case DEFAULT:
								// 今日を含む月を表示中の場合は今日の位置へ移動
								Calendar c = Calendar.getInstance();
								String ymText = Defines.ymFmt.format(mCalendar.getTime());
								if (ymText.equals(Defines.ymFmt.format(c.getTime()))) {
									// With no records there are no undated rows, so today's row is
									// at the day number minus 1, for example index 14 for the
									// 15th.
									pos = c.get(Calendar.DATE);
									jumpListPosition(pos -1);
								}
								break;
						}
					}
				}
			} else {
				// カレンダーモードでカレンダーが月の場合、リストに並んだ時点の日付へ移動する
				if (mIsCalendarMode && mCalendarType == 0) {
					// 移動
					switch (mMovePageType) {
						// Single-pane month calendar: FIRST_PAGE goes to the top, DEFAULT to
						// today's row when today's month is shown, and JUMP_DATA_KEY to the row
						// carrying the key; KEEP_DATA_KEY does not move.
						case FIRST_PAGE:
							jumpListPosition(0);
							break;
						case DEFAULT:
							// 今日を含む月を表示中の場合は今日の位置へ移動
							Calendar c = Calendar.getInstance();
							String ymText = Defines.ymFmt.format(mCalendar.getTime());
							if (ymText.equals(Defines.ymFmt.format(c.getTime()))) {
								int pos = c.get(Calendar.DATE);
								jumpListPosition(pos -1);
							}
							break;
						// The search runs over calendar rows, since row positions differ from
						// those in mDataList.
						case JUMP_DATA_KEY:
							HashMap<String, Object> listItem;
							for (int i = 0; i < mCalendarList.size(); i++) {
								listItem = mCalendarList.get(i);
								if (mMoveDataKey == (Integer) listItem.get("C_DATA_KEY")) {
									jumpListPosition(i);
									break;
								}
							}
							break;
					}
				} else if (mDataList.size() > 0) {
					// Single-pane list: FIRST_PAGE and DEFAULT go to the top and JUMP_DATA_KEY to
					// the matching record; KEEP_DATA_KEY makes no position call.
					switch (mMovePageType) {
						case FIRST_PAGE:
						case DEFAULT:
							jumpListPosition(0);
							break;
						case JUMP_DATA_KEY:
							HashMap<String, Object> listItem;
							for (int i = 0; i < mDataList.size(); i++) {
								listItem = mDataList.get(i);
								if (mMoveDataKey == (Integer) listItem.get("C_DATA_KEY")) {
									jumpListPosition(i);
									break;
								}
							}
					}
				}
			}

			// 件数表示更新
			refreshRecordMessage();

			// スピナーの再設定
			if (mGroupField != null) {
				// Reattached only now, after the list is rebuilt, so selections made during the
				// reload did not start another one.
				mSpnGroup.setOnItemSelectedListener(NotePage.this);
			}

			mProgressBar.setVisibility(View.GONE);
			mLayoutScreen.setVisibility(View.VISIBLE);
			if (mIsMultiScreen) {
				mLayoutScreen2.setVisibility(View.VISIBLE);
			}

            // Released last, after every view is updated, so no new reload can start while this
            // one is still changing the screen.
            mIsRefreshListProcessing = false;
		}
	};

	// リストの指定位置へ移動させる
	private void jumpListPosition(int pageNum) {
		// The adapter for the current mode is set again before the selection is set.
		if (mIsCalendarMode) {
			mListView.setAdapter(mCalendarAdp);
		} else {
			mListView.setAdapter(mListAdp);
		}
		// setSelection scrolls the given row to the top of the list.
		mListView.setSelection(pageNum);
	}

	// 選択行のレコードを複写する（同じ項目の組合わせで再登録）
	private Message copyData() {
        // Runs on the worker thread. Each selected record is read and inserted again under new
        // consecutive keys starting from NoteUtils.getNextDataKey, with creation and update times
        // set to now and its notification alarm copied to the new key.
        SQLiteDatabase db = null;
        DbHelper objHelper = null;
        Message message = new Message();

        try {
            objHelper = new DbHelper(this);
            db = objHelper.getWritableDatabase();

            // 次のキーを取得
            int nextDataKey = NoteUtils.getNextDataKey(db, mNoteKey);
            // One timestamp for all copies made in this run.
            final Calendar c = Calendar.getInstance();
            final String today = Defines.dtFmt.format(c.getTime());
            String tableName = "T_NOTE_DATA_" + mNoteKey;
            ContentValues values;
            String sql = "SELECT * FROM " + tableName
                    + " WHERE C_DATA_KEY = ?;";
            String[] fieldInfo;
            Cursor cursor;
            // Each key is read with a bound parameter, and the cursor is closed after each record.
            for (int intDataKey : mSelectedDataKeys) {
                cursor = db.rawQuery(sql, new String[] { Integer.toString(intDataKey) });
                if (cursor != null && cursor.moveToNext()) {
                    values = new ContentValues();
                    // Only the first entries of mFieldInfoList, all but the last three, are copied
                    // field by field; the key and both dates are set separately below.
                    for (int i = 0; i < mFieldInfoList.size() - 3; i++) {
                        fieldInfo = mFieldInfoList.get(i);
                        String value = cursor.getString(cursor.getColumnIndex(fieldInfo[0]));
                        // An empty number stays empty rather than becoming 0.
                        if (fieldInfo[1].equals("NUMBER") && value != null && !value.equals("")) {
                            values.put(fieldInfo[0], cursor.getDouble(cursor.getColumnIndex(fieldInfo[0])));
                        } else {
                            values.put(fieldInfo[0], cursor.getString(cursor.getColumnIndex(fieldInfo[0])));
                        }
                    }
                    // The new key is set after the field copy, so a copied key value cannot be
                    // used.
                    values.put("C_DATA_KEY", nextDataKey);
                    values.put("C_CREATE_DT", today);
                    values.put("C_UPDATE_DT", today);
                    db.insert(tableName, null, values);
                    NoteUtils.copyNotificationAlarm(this, db, mNoteKey, intDataKey, mNoteKey, nextDataKey, mPrefs);
                    // The key advances only when a record was found and inserted, so a missing
                    // source record leaves no gap.
                    nextDataKey += 1;
                }

                cursor.close();
            }

            message.what = 0;
            message.obj = getString(R.string.msg_copied, getString(R.string.label_data));
            return message;

        } catch (Exception e) {
            message.what = 2;
            message.obj = e;
            return message;
        } finally {
            if (db != null) { db.close(); }
            if (objHelper != null) { objHelper.close(); }
        }
	}

	// データエクスポート
	public Message exportData() {

		// Runs on the worker thread. It writes a header of field labels, then one row per record
		// of the current list query, so the active trash view, search, filter, group and calendar
		// range also limit the export.
		Cursor cursor = null;
		SQLiteDatabase db = null;
		DbHelper objHelper = null;
		CsvWriter writer = null;
		Message message = new Message();

		try {
			objHelper = new DbHelper(this);
			db = objHelper.getReadableDatabase();


			if (mFileUri == null) {
				mFileUri = Uri.fromFile(new File(mFilePath));
			}
			// The character set comes from the app preferences; the delimiter was set by
			// callFileExport.
			writer = new CsvWriter(this, mFileUri, mDelimiter, Utils.getFileCharset(this, mPrefs));

			// Loaded with false, this field list is the same kind checkImportFile and importData
			// use, so an exported file passes the import header check for the same note.
			ArrayList<String[]> fieldInfoList = NoteUtils.getFieldInfoList(this, db, mNoteKey, false);
			ArrayList<String> tmpList = new ArrayList<String>();
			for (int i = 0; i < fieldInfoList.size(); i++) {
				String[] fieldInfo = fieldInfoList.get(i);
				tmpList.add(fieldInfo[2]);
			}
			writer.write(tmpList.toArray(new String[0]));

			String type;
			String value;
			String[] fieldInfo;
			// Without the alarm join the query selects every column, so each field column can be
			// read by name.
			String sql = createGetDataSql(false);
			String[] tmpArr;
			String passValue;
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					tmpList.clear();
					for (int j = 0; j < fieldInfoList.size(); j++) {
						fieldInfo = fieldInfoList.get(j);
						type = fieldInfo[1];
						// NUMBER columns are read as double so the exported text is numeric. An
						// empty number stays empty.
						value = cursor.getString(cursor.getColumnIndex(fieldInfo[0]));
						// NUMBER values are normalised through double, so "3" becomes "3.0" before
						// the number format below; empty or null values stay as they are.
						value = type.equals("NUMBER") && value != null && !value.equals("") ? Double.toString(cursor.getDouble(cursor.getColumnIndex(fieldInfo[0]))) : value;
						passValue = "";
						if (value == null) {
							value = "";
						}
						// Stored lists are tab-separated; tabs become commas so a value fits in a
						// single cell, and importData turns the commas back into tabs.
						if (type.equals("CHOICE") || type.equals("PHOTO")) {
							// 写真添付データ、選択データの処理（タブ区切りをカンマ区切りに置換）
							passValue = value.replaceAll("\t", ",");
						} else if (type.equals("CHECK")) {
							// A checkbox value is stored as pairs "text\tflag"; each pair becomes
							// a line "flag text", for example "milk\t1\teggs\t0" becomes "1 milk"
							// and "0 eggs" on two lines.
							if (!value.equals("")) {
								tmpArr = value.split("\t", 0);
								for (int i = 0; i < tmpArr.length; i += 2) {
									passValue += (i > 0 ? "\n" : "") + tmpArr[i + 1] + " " + tmpArr[i];
								}
							}
						} else if (type.equals("DATE")) {
							passValue = Utils.getBasicDateText(this, value, mPrefs);
						} else if (type.equals("TIME")) {
							passValue = Utils.getTimeText(this, value, mPrefs);
						} else if (type.equals("DATE_TIME")) {
							passValue = Utils.getBasicDateTimeText(this, value, mPrefs);
						} else if (type.equals("NUMBER")) {
							if (value != null && !value.equals("")) {
								// The number is formatted through Defines.nonFmt, and an empty
								// number stays an empty cell.
								passValue = Defines.nonFmt.format(Double.parseDouble(value));
							}
						} else {
							passValue = value;
						}
						tmpList.add(passValue);
					}
					writer.write(tmpList.toArray(new String[0]));
				} while (cursor.moveToNext());
			}
			cursor.close();
			// The writer is closed here on success and again quietly in finally.
			writer.close();

			message.what = 0;
			message.obj = getString(R.string.msg_export_end);
			return message;

		} catch (Exception e) {
			message.what = 2;
			message.obj = e;
			return message;
		} finally {
			IOUtils.closeQuietly(writer);
			if (cursor != null) { cursor.close(); }
			if (db != null) { db.close(); }
			if (objHelper != null) { objHelper.close();	}
		}
	}

	// データインポート
	private Message importData() {

		// Runs on the worker thread after checkImportFile passed. The header line is skipped, and
		// each later line is converted column by column into one new record with the next free key
		// and today's creation and update time.
		SQLiteDatabase db = null;
		DbHelper objHelper = null;
		CsvReader reader = null;
		Message message = new Message();

		try {
			objHelper = new DbHelper(this);
			db = objHelper.getReadableDatabase();

			// The delimiter and charset are the ones chosen in ImportConditionDialog, not the
			// export settings.
			reader = new CsvReader(this, mFileUri, mDelimiter, mCharset);
			// 見出し行を読み飛ばす
			String[] line = reader.readNext();

			// フィールド情報を取得
			ArrayList<String[]> fieldInfoList = NoteUtils.getFieldInfoList(this, db, mNoteKey, false);
			// 次のキーを取得
			int nextDataKey = NoteUtils.getNextDataKey(db, mNoteKey);
			// One timestamp for all rows of this import.
			final Calendar c = Calendar.getInstance();
			final String today = Defines.dtFmt.format(c.getTime());
			String tableName = "T_NOTE_DATA_" + mNoteKey;
			// One ContentValues is reused and cleared for each line, so no value carries over
			// between rows.
			ContentValues values = new ContentValues();
			String numberValueStr;
			// Numbers are written with the locale's decimal separator; for example with ',' the
			// text "1,5" becomes "1.5" and is stored as 1.5.
			char decimalSeparator = Utils.getDecimalSeparator();
			String fieldType;
			// Reading stops when readNext returns null at the end of the file; each line read
			// inserts one row.
			while (true) {
				line = reader.readNext();
				if (line == null) {
					break;
				}
				values.clear();
				// Columns map to fields by position. checkImportFile has already checked that the
				// header has the same count and labels, in the same order, as the note's fields. A
				// row longer than the header gives nothing beyond the last field.
				for (int i = 0; i < line.length && i < fieldInfoList.size(); i++) {
					final String[] fieldInfo = fieldInfoList.get(i);
					String value;
					fieldType = fieldInfo[1];

					// Commas become tabs again, reversing what exportData wrote.
					if (fieldType.equals("CHOICE") || fieldType.equals("PHOTO")) {
						// 写真添付データ、選択データ処理
						value = line[i].replaceAll(",", "\t");
					} else if (fieldType.equals("CHECK")) {
						// The reverse of the export format: each line "flag text" becomes
						// "text\tflag", and carriage returns are dropped first so CRLF files work.
						if (!line[i].equals("")) {
							String val = line[i].replaceAll("\r", "");
							String[] checkboxArr = val.split("\n", 0);
							value = "";
							for (int j = 0; j < checkboxArr.length; j++) {
								int len = checkboxArr[j].length();
								// A line that does not start with "0 " or "1 " is taken as
								// unchecked text, for example "1 milk\nbread" becomes
								// "milk\t1\tbread\t0".
								if (len < 2 || (
										!checkboxArr[j].substring(0, 2).equals("0 ")
												&& !checkboxArr[j].substring(0, 2).equals("1 ")
								)) {
									// The whole line is the item text and its flag is "0".
									value += (j > 0 ? "\t" : "") + checkboxArr[j] + "\t" + "0";
								} else {
									value += (j > 0 ? "\t" : "") + checkboxArr[j].substring(2) + "\t" + checkboxArr[j].substring(0, 1);
								}
							}
						} else {
							value = "";
						}
					} else if (fieldType.equals("DATE")) {
						value = Utils.getDateValue(this, line[i], mDateFormat);
					} else if (fieldType.equals("TIME")) {
						value = Utils.getTimeValue(this, line[i], mTimeFormat);
					} else if (fieldType.equals("DATE_TIME")) {
						value = Utils.getDateTimeValue(this, line[i], mDateFormat, mTimeFormat);
					} else {
						value = line[i];
					}

					// Empty numbers are stored as empty text rather than 0.
					if (fieldType.equals("NUMBER") && !value.equals("")) {
						// When the locale already uses '.' the text is passed through unchanged.
						numberValueStr = (decimalSeparator == '.') ? value :  value.replace(Character.toString(decimalSeparator), ".");
						values.put(fieldInfo[0], Double.parseDouble(numberValueStr));
					} else {
						values.put(fieldInfo[0], value);
					}
				}
				values.put("C_CREATE_DT", today);
				values.put("C_UPDATE_DT", today);
				values.put("C_DATA_KEY", nextDataKey);
				db.insert(tableName, null, values);

				nextDataKey++;
			}
			reader.close();

			message.what = 0;
			message.obj = getString(R.string.msg_import_end);
			return message;

		} catch (Exception e) {
			message.what = 2;
			message.obj = e;
			return message;
		} finally {
			IOUtils.closeQuietly(reader);
			if (db != null) { db.close();	}
			if (objHelper != null) {	objHelper.close(); }
		}
	}

	// フリックでページが切り替わったとき
	public void onPageSelected(int position) {
		// A swipe updates the page counter and moves the list highlight to the same record.
		refreshRecordMessage();
		changeListActivePos(position);
	}

	// NO OPERATION
	public void onNothingSelected(AdapterView<?> parent) {	}
	public void onPageScrollStateChanged(int state) { }
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	// リストビューのカスタムアダプタクラス
	public class CustomAdapter extends SimpleAdapter {
		LayoutInflater mLayoutInflater;

		public CustomAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int dataKey;
			HashMap<String, Object> itemMap;

			// A row view is inflated on every call, picking the calendar or list layout and the
			// layout with or without a checkbox from the current mode, so a mode change takes
			// effect on the next redraw.
			mLayoutInflater = LayoutInflater.from(getBaseContext());

			View view;
			if (mIsCalendarMode) {
				if (mOpeMode == Defines.OpeMode.SELECT) {
					view = mLayoutInflater.inflate(R.layout.row_calendar_choice, parent, false);
				} else {
					view = mLayoutInflater.inflate(R.layout.row_calendar_normal, parent, false);
				}
			} else {
				if (mOpeMode == Defines.OpeMode.SELECT) {
					view = mLayoutInflater.inflate(R.layout.row_page_choice, parent, false);
				} else {
					view = mLayoutInflater.inflate(R.layout.row_page_normal, parent, false);
				}
			}

			// Views are looked up once per row and kept in the holder, which is also attached to
			// the row as its tag.
			ViewHolder holder = new ViewHolder();

			// カレンダーで使用するコンポーネント
			if (mIsCalendarMode) {
				holder.txtDay = view.findViewById(R.id.txt_day);
				holder.txtWeek = view.findViewById(R.id.txt_week);
				holder.txtTime = view.findViewById(R.id.txt_time);
			}
			holder.txtMain = view.findViewById(R.id.txt_main);
			holder.txtSub = view.findViewById(R.id.txt_sub);
			holder.txtInfo = view.findViewById(R.id.txt_info);
			holder.layoutAlarm = view.findViewById(R.id.layout_alarm);
			holder.txtAlarm = view.findViewById(R.id.txt_alarm);
			holder.imgThumbnailLeft = view.findViewById(R.id.img_thumbnailLeft);
			holder.imgThumbnailRight = view.findViewById(R.id.img_thumbnailRight);
			holder.layoutParent = view.findViewById(R.id.layout_parent);
			// Only the select layouts contain the checkbox, so chkItem stays null in normal mode.
			if (mOpeMode == Defines.OpeMode.SELECT) {
				holder.chkItem = view.findViewById(R.id.chk_item);
			}
			view.setTag(holder);

			if (mIsCalendarMode) {
				itemMap = mCalendarList.get(position);
				Calendar tmpCal = (Calendar) itemMap.get("KEY_CALENDAR");
				// Days before today get the past-day background, comparing dates formatted as
				// text; undated rows keep the default.
				if (tmpCal != null && Defines.dateFmt.format(tmpCal.getTime()).compareTo(Defines.dateFmt.format(new Date().getTime())) < 0) {
					holder.layoutParent.setBackgroundColor(getResources().getColor(R.color.calendar_list_before_background));
				}
				holder.txtDay = view.findViewById(R.id.txt_day);
				holder.txtWeek = view.findViewById(R.id.txt_week);
				// When the previous row has the same date, day number and weekday are hidden, so
				// the date appears only on the first row of each day.
				boolean sameDate = false;
				if (position > 0) {
					HashMap<String, Object> prevItemMap = mCalendarList.get(position - 1);
					Calendar prevTmpCal = (Calendar) prevItemMap.get("KEY_CALENDAR");
					if (tmpCal != null && prevTmpCal != null && Defines.dateFmt.format(tmpCal.getTime()).equals(Defines.dateFmt.format(prevTmpCal.getTime()))) {
						sameDate = true;
					}
				}
				int fontColor = getResources().getColor(R.color.black);
				if (sameDate) {
					holder.txtDay.setVisibility(View.GONE);
					holder.txtWeek.setVisibility(View.GONE);
				} else if (tmpCal != null) {
					// Month mode shows the day number and weekday, red for Sunday and blue for
					// Saturday; day mode hides both, since the header already shows the date.
					if (mCalendarType == 0) {
						holder.txtDay.setText(new SimpleDateFormat("d").format(tmpCal.getTime()));
						holder.txtWeek.setText(new SimpleDateFormat("E").format(tmpCal.getTime()));
						int week = tmpCal.get(Calendar.DAY_OF_WEEK);
						if (week == Calendar.SUNDAY) {
							fontColor = getResources().getColor(R.color.red);
						} else if (week == Calendar.SATURDAY) {
							fontColor = getResources().getColor(R.color.blue);
						}
						holder.txtDay.setTextColor(fontColor);
						holder.txtWeek.setTextColor(fontColor);
						holder.txtWeek.setVisibility(View.VISIBLE);
						holder.txtDay.setVisibility(View.VISIBLE);
					} else {
						holder.txtWeek.setVisibility(View.GONE);
						holder.txtDay.setVisibility(View.GONE);
					}
				} else {
					// A row without a date shows the pending label in place of the weekday.
					holder.txtWeek.setText(getString(R.string.pending));
					holder.txtWeek.setTextColor(getResources().getColor(R.color.darkGray));
					holder.txtWeek.setVisibility(View.VISIBLE);
					holder.txtDay.setVisibility(View.GONE);
				}

                String timeText = (String) itemMap.get("KEY_CALENDAR_TIME");
                if (timeText != null && !timeText.equals("")) {
                    holder.txtTime.setText(timeText);
                    holder.txtTime.setVisibility(View.VISIBLE);
                } else {
                    holder.txtTime.setVisibility(View.GONE);
                }
			} else {
				// Outside calendar mode a position past the end of mDataList gives no item, and
				// the row is returned with its layout defaults.
				itemMap = mDataList == null || mDataList.size() <= position ? null : mDataList.get(position);
			}

			if (itemMap != null) {
				dataKey = (Integer) itemMap.get("C_DATA_KEY");
				// Placeholder day rows (key -1) get no checkbox, matching the checks that
				// setItemChecked refuses for them in onItemClick.
				if (mIsCalendarMode && mOpeMode == Defines.OpeMode.SELECT) {
					if (dataKey >= 0) {
						holder.chkItem.setVisibility(View.VISIBLE);
					} else {
						holder.chkItem.setVisibility(View.GONE);
					}
				}
				// Texts are shown only for real records, so placeholder day rows display just
				// their date; size and line limit come from the note settings.
				if (mIsShowField1 && dataKey >= 0) {
					String mainText = (String) itemMap.get("KEY_MAIN");
					holder.txtMain.setText(mainText);
					holder.txtMain.setMaxLines(mField1MaxLines);
					holder.txtMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, mField1FontSize);
					holder.txtMain.setVisibility(View.VISIBLE);
				} else {
					holder.txtMain.setVisibility(View.GONE);
				}
				if (mIsShowField2 && dataKey >= 0) {
					String subText = (String)itemMap.get("KEY_SUB");
					holder.txtSub.setText(subText);
					holder.txtSub.setMaxLines(mField2MaxLines);
					holder.txtSub.setTextSize(TypedValue.COMPLEX_UNIT_PX, mField2FontSize);
					holder.txtSub.setVisibility(View.VISIBLE);
				} else {
					holder.txtSub.setVisibility(View.GONE);
				}
				if (!(mDateInfo.indexOf("C_CREATE_DT") >= 0 || (mDateInfo.indexOf("C_UPDATE_DT") >= 0) && dataKey >= 0)) {
					holder.txtInfo.setVisibility(View.GONE);
				} else {
					String infoText = (String)itemMap.get("KEY_INFO");
					holder.txtInfo.setText(infoText);
					holder.txtInfo.setVisibility(View.VISIBLE);
				}
				// The alarm area appears only when alarms are enabled and this record has a future
				// alarm text.
				if (mIsShowAlarmDt && dataKey >= 0 && (String)itemMap.get("KEY_ALARM") != null && !((String)itemMap.get("KEY_ALARM")).equals("")) {
					String alarmText = (String)itemMap.get("KEY_ALARM");
					holder.txtAlarm.setText(alarmText);
					holder.layoutAlarm.setVisibility(View.VISIBLE);
				} else {
					holder.layoutAlarm.setVisibility(View.GONE);
				}
				// サムネイル
				holder.imgThumbnailLeft.setVisibility(View.GONE);
				holder.imgThumbnailRight.setVisibility(View.GONE);
				// Both image views are hidden first and only the one on the configured side is
				// shown, so a row never shows two thumbnails.
				if (mIsShowThumbnail && dataKey >= 0) {
					ImageView imgThumbnail;
					if (mThumbnailPosition == 1) {
						imgThumbnail = holder.imgThumbnailRight;
					} else {
						imgThumbnail = holder.imgThumbnailLeft;
					}
					imgThumbnail.setLayoutParams(mThumbnailLayoutParams);
					String fileName = (String)itemMap.get("KEY_THUMBNAIL");
					if (fileName != null && !fileName.equals("")) {
						// Only the first of the tab-separated file names is loaded.
						String[] tmpList = fileName.split("\t", 0);
						Bitmap bitmap = Utils.getThumbnail(NotePage.this,tmpList[0], mThumbnailSize, mPrefs);
						// An image that cannot be loaded shows a grey broken-image icon; a record
						// with no image shows a grey camera icon.
						if (bitmap != null) {
							imgThumbnail.setImageBitmap(bitmap);
						} else {
							Drawable drawable= ContextCompat.getDrawable(NotePage.this,R.drawable.ic_broken_image_black_48dp);
							drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP) );
							imgThumbnail.setImageDrawable(drawable);
						}
					} else {
						Drawable drawable= ContextCompat.getDrawable(NotePage.this,R.drawable.ic_photo_camera_black_48dp);
						drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP) );
						imgThumbnail.setImageDrawable(drawable);
					}
					imgThumbnail.setVisibility(View.VISIBLE);
				}
			}
			return view;
		}
	}
	/**
	 * Holds the views of one row, looked up by getView; the calendar fields are filled only in
	 * calendar mode and chkItem only in select mode.
	 */
	static class ViewHolder {
		TextView txtDay;
		TextView txtWeek;
        TextView txtTime;
		TextView txtMain;
		TextView txtSub;
		TextView txtInfo;
		LinearLayout layoutAlarm;
		TextView txtAlarm;
		ImageView imgThumbnailLeft;
		ImageView imgThumbnailRight;
		CheckBox chkItem;
		LinearLayout layoutParent;
	}

	/**
	 * Creates one record view fragment per entry of mDataList, so page index and list index match.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is built from the data key at that position when the pager needs it.
			HashMap<String, Object> itemMap = mDataList.get(position);
			return NotePageViewFragment.newInstance(mNoteKey, (int) itemMap.get("C_DATA_KEY"));
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public int getItemPosition(Object object){
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
			// since records may have been added, removed or reordered.
			return POSITION_NONE;
		}
	}

	// サーチビュー
	public class MySearchView extends SearchView {

		/**
		 * Collapsing the search view ends the search: the query text and the stored keyword are
		 * cleared and the list reloads from the first row.
		 */
		public MySearchView(Context context) {
			super(context);
		}

		@Override
		public void onActionViewCollapsed(){
			// The reload runs on every collapse, even when no keyword was set; it is dropped if
			// another reload is still running.
			super.onActionViewCollapsed();
			this.setQuery("",false);
			mSearchKeyword = "";
			refreshList(MovePageType.FIRST_PAGE);
		}
	}
}
