package com.drarofen.notemade;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.common.util.IOUtils;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Serves as its own worker body (Runnable) and as the callback target for the pre-KitKat file
 * dialog, the navigation drawer, the CSV import dialog and the billing client, so those results
 * all land in methods of this activity.
 */
public class NoteTitle extends AppCompatActivity implements
        FileSelectDialog.EventListener,
        Runnable,
        NavigationView.OnNavigationItemSelectedListener,
        ImportConditionDialog.EventListener,
        BillingClientStateListener,
        PurchasesUpdatedListener,
        AcknowledgePurchaseResponseListener {


    /*
    * Widget
    */
    private LinearLayout mLayoutScreen;
    /**
     * Shown by refreshTitleList while the list reloads on the worker thread; listLoadHandler hides
     * it again once the reload succeeds.
     */
    private ProgressBar mProgressBar;
    private Toolbar mToolbar;
    private DrawerLayout mDrawer;
    private NavigationView mNaviView;
    private ActionBarDrawerToggle mToggle;
    /**
     * Spinner created by callThread for every job other than a list reload; noteTaskHandler
     * dismisses it when the job's Message arrives.
     */
    private ProgressDialog mProgressDialog;
    private  DragListView mDragListView;
    /*
    * Thread
    */
    private String[] mRestoreNoteKeys;
    /**
     * Sample note keys ticked in the sample dialog; loadSampleNote reads them on the worker
     * thread, so they must be set before callThread(SAMPLE_LOAD).
     */
    private String[] mLoadSampleKeys;
    /**
     * Backup target, restore source or import source. Picker results set it and clear mFilePath;
     * onFileSelected does the opposite, and later steps build the Uri from mFilePath when this is
     * null.
     */
    private Uri mFileUri;


    /*
    * List
    */
    private int mNoteListType;
    /**
     * One map per listed note, in display order, with keys C_NOTE_KEY, KEY_TITLE, KEY_INFOS
     * (formatted live row count), C_NOTE_DESIGN and KEY_IS_CHECKED; selection state lives only
     * here.
     */
    private ArrayList<HashMap<String, Object>> mTitleList;
    /**
     * Pairs of (stable id, note key) handed to the adapter; ids are list positions at build time,
     * and rows find their map in mTitleList by the key.
     */
    private ArrayList<Pair<Long, Integer>> mItemArray;
    /**
     * Created only in setupGridVerticalRecyclerView, so it is null until the first list load has
     * finished; any call that notifies it must come after that.
     */
    private ItemAdapter mListAdp;
    /*
    * App
    */
    SharedPreferences mPrefs;
    /**
     * Screen width used to derive how many columns the grid gets.
     */
    int mScreenWidthPixels;
    /**
     * Theme accent color resolved in onCreate; setChecked paints the check circle with it.
     */
    private int mColorAccent;
    private final String IS_BOOT_APP = "IS_BOOT_APP";
    /**
     * NORMAL shows each row's menu icon and opens notes on tap; SELECT shows check marks and
     * toggles them on tap.
     */
    private Defines.OpeMode mOpeMode = Defines.OpeMode.NORMAL;
    /**
     * MAIN lists live notes, TRASH lists notes whose C_DELETE_FLG is 1; setTitleList, the menus
     * and the row drag handles all branch on it.
     */
    private Defines.ActiveMenu mActiveMenu = Defines.ActiveMenu.MAIN;
    /**
     * Note keys that the delete, copy, move-to-trash and restore-from-trash steps act on. Each
     * caller fills it just before starting one of those steps, and the trash undo Snackbar reads
     * it again later.
     */
    private int[] mSelectedNoteKeys;
    /**
     * Saved by refreshTitleList for listLoadHandler: true rebuilds the adapter and layout manager,
     * false only notifies the existing adapter.
     */
    private boolean mIsReset;
    /**
     * Copy-dialog checkbox state; copyNote copies the data rows only when it is true, otherwise
     * the copy gets empty tables.
     */
    private boolean mIsDataCopy;
    /**
     * File path chosen in FileSelectDialog on older releases; used only when mFileUri is null.
     */
    private String mFilePath;
    /**
     * Names of every zip entry in the chosen backup other than the CSV, or null when there are
     * none; restoreFromFile looks up missing images in it.
     */
    private String[] mZipImageNames;
    /**
     * Connected in onCreate and closed in onDestroy; onBillingSetupFinished uses it to query and
     * acknowledge purchases.
     */
    private BillingClient mBillingClient;

    /*
    * Intent
    */
    private static final int APP_SETTINGS_INTENT = 1;
    /**
     * Request codes keep the results of the launched screens and pickers apart in
     * onActivityResult; each value is distinct.
     */
    private static final int NOTE_EDIT_INTENT = 2;
    private static final int NOTE_SETTING_INTENT = 3;
    private static final int NOTE_PAGE_INTENT = 4;
    private static final int IMPORT_FILE_SELECT = 5;
    private static final int BACKUP_FILE_SELECT = 6;
    private static final int RESTORE_FILE_SELECT = 7;
    private static final int SDCARD_IMAGE_PICTURES_FOLDER_ACCESS_REQUEST = 8;


    /*
    * Thread
    */
    enum ThreadAction {
        /**
         * Jobs run() can perform; REFRESH_LIST reports to listLoadHandler and the others to
         * noteTaskHandler.
         */
        REFRESH_LIST,
        BACKUP,
        RESTORE,
        SAMPLE_LOAD,
        DELETE,
        COPY
    }
    /**
     * Read by run() when the new thread starts, so it has to be assigned before mThread.start().
     */
    private ThreadAction mThreadAction;
    private Thread mThread;

    /**
     * Setup order matters: the theme goes before setContentView, the views before changeMode, and
     * the adapter only appears once the first asynchronous list load reaches listLoadHandler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
        * App
        */
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be applied before setContentView so the inflated layout uses it.
        Utils.setScreenTheme(this, mPrefs.getInt("KEY_APP_THEME_COLOR_NO", Defines.DEFAULT_APP_THEME_COLOR_NO));

        /*
        * Layout
        */
        setContentView(R.layout.note_title_form);
        mLayoutScreen = findViewById(R.id.layout_screen);
        mProgressBar = findViewById(R.id.progressBar);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mDrawer = findViewById(R.id.drawer_layout);
        mNaviView = findViewById(R.id.nav_view);
        mNaviView.setNavigationItemSelectedListener(this);
        // A null tint list lets the drawer icons keep their own colors instead of a single tint.
        mNaviView.setItemIconTintList(null);

        /*
        * Init
        */
        // 表示
        mNoteListType = mPrefs.getInt("KEY_NOTE_LIST_TYPE", 0);
        // 色
        TypedValue tv = new TypedValue();
        // With resolveRefs true, tv.data holds the final color int of the accent attribute.
        getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
        mColorAccent = tv.data;
        // モード
        mScreenWidthPixels = Utils.getScreenWidthPixels(this);
        // isNotify is false because mListAdp does not exist yet; notifying here would dereference
        // null.
        changeMode(Defines.OpeMode.NORMAL, false);

        /*
        * List
        */
        mTitleList = new ArrayList<HashMap<String, Object>>();
        // The drag library wraps a RecyclerView; its scrollbar is enabled explicitly.
        mDragListView = findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        //リスナー
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // After a drag finishes, mTitleList is reordered to match and the new order is
                // written to C_NOTE_SEQ.
                changeListSort(fromPosition, toPosition);
            }
        });
        //アイテムのリスト
        mItemArray = new ArrayList<>();

        /*
        * 画面表示
        */
        // 読込み
        refreshTitleList(true);

        /*
         * SDカードアクセス
         */
        if ((mPrefs.getInt("KEY_SDCARD_PICTURES_FOLDER_ACCESS_STATUS", 0) == -1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            // Runs only when the stored status is -1 and the platform is Nougat or later, where
            // StorageVolume.createAccessIntent exists. It asks for the Pictures folder on each
            // mounted removable volume; a grant is saved in onActivityResult and sets the status
            // to 1, so the request is not repeated.
            StorageManager storageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume storageVolume: storageManager.getStorageVolumes()) {

                if(storageVolume.getState().equals(Environment.MEDIA_MOUNTED)) {

                    if(storageVolume.isRemovable()) {
                        startActivityForResult(storageVolume.createAccessIntent(Environment.DIRECTORY_PICTURES), SDCARD_IMAGE_PICTURES_FOLDER_ACCESS_REQUEST);
                    }
                }
            }
        }

        // 課金
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Asynchronous; purchase state is checked later in onBillingSetupFinished, not here.
        mBillingClient.startConnection(this);
    }

    @Override
    protected void onDestroy() {

        // 課金
        if (mBillingClient != null) {
            // Releases the billing connection opened in onCreate.
            mBillingClient.endConnection();
        }

        super.onDestroy();
    }

    /**
     * dispatchKeyEvent already handles Back in select mode and in the trash, so this only closes
     * an open drawer or else leaves with KEY_APP_RESTART false.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {

            drawer.closeDrawer(GravityCompat.START);
        } else {

            // メイン画面へ
            finishResultOk();
        }
    }

    /**
     * The caller reads KEY_APP_RESTART; false means no restart is needed.
     */
    private void finishResultOk() {

        Intent resultIntent = new Intent();
        resultIntent.putExtra("KEY_APP_RESTART", false);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Returned after the settings screen so the caller restarts and picks up changed theme and
     * design settings.
     */
    private void finishRestart() {

        Intent resultIntent = new Intent();
        resultIntent.putExtra("KEY_APP_RESTART", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * The menu depends on the view, the mode and whether the list is empty. In the trash an empty
     * list gets no menu at all, while the main view with no notes gets title_list_zero_menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        if (mActiveMenu == Defines.ActiveMenu.MAIN) {

            switch (mOpeMode) {
                case NORMAL:

                    if (mTitleList.size() > 0)  {

                        inflater.inflate(R.menu.title_list_menu, menu);

                        // 表示メニューのタイトル＆アイコン
                        MenuItem changeViewItem = menu.findItem(R.id.menu_change_view);
                        // The view item shows the layout a tap will switch to: type 0 (grid) shows
                        // the wide-grid label, 1 shows list and 2 shows grid, matching the 0→1→2→0
                        // cycle in onOptionsItemSelected.
                        if (mNoteListType == 0) {

                            changeViewItem.setTitle(R.string.label_grid_wide);
                            changeViewItem.setIcon(R.drawable.ic_view_module_wide_black_24dp);
                        }
                        else if (mNoteListType == 1) {

                            changeViewItem.setTitle(R.string.label_list_view);
                            changeViewItem.setIcon(R.drawable.ic_view_list_black_24dp);
                        } else if (mNoteListType == 2) {

                            changeViewItem.setTitle(R.string.label_grid);
                            changeViewItem.setIcon(R.drawable.ic_view_module_black_24dp);
                        }
                    } else {

                        inflater.inflate(R.menu.title_list_zero_menu, menu);
                    }

                    break;
                case SELECT:

                    inflater.inflate(R.menu.main_selected_menu, menu);

                    break;
            }

        } else if (mActiveMenu == Defines.ActiveMenu.TRASH) {

            if (mTitleList.size() > 0) {

                switch (mOpeMode) {
                    case NORMAL:

                        inflater.inflate(R.menu.trash_main_menu, menu);

                        break;
                    case SELECT:

                        inflater.inflate(R.menu.trash_selected_menu, menu);

                        break;
                }

            }

        }

        return true;
    }

    /**
     * Handles toolbar actions; most bulk actions first copy the checked keys into
     * mSelectedNoteKeys with setSelectedNoteKeys and do nothing when none are checked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_to_select:

                changeMode(Defines.OpeMode.SELECT, true);

                return true;
            case R.id.menu_empty_trash:

                // Emptying the trash takes every key currently listed (in the trash view only
                // trashed notes are listed) and sends them through the same permanent-delete
                // confirmation as a normal delete.
                mSelectedNoteKeys = new int[mTitleList.size()];
                for (int i = 0, n = 0; i < mTitleList.size(); i++) {
                    HashMap<String, Object> hash = mTitleList.get(i);
                    mSelectedNoteKeys[n++] = (int)hash.get("C_NOTE_KEY");
                }

                // 削除
                confirmDelete();

                return true;
            case R.id.menu_add:
                // 作成
                Intent createNote = new Intent(this, NoteEdit.class);
                // A new note goes to NoteEdit in CREATE mode; its OK result then chains to
                // NoteSettings in onActivityResult.
                createNote.putExtra("KEY_EDIT_MODE", Defines.EditMode.CREATE);
                startActivityForResult(createNote, NOTE_EDIT_INTENT);

                return true;
            case R.id.menu_import:

                this.selectImportFile();

                return true;

            case R.id.menu_sample:

                selectSampleNote();

                return true;
            case R.id.menu_backup:

                selectBackupTitle();

                return true;
            case R.id.menu_restore:

                // One menu id with two meanings: in the main view it restores from a backup file,
                // in the trash it returns the checked notes to the main list.
                if (mActiveMenu == Defines.ActiveMenu.MAIN) {

                    selectRestoreFile();
                } else if (mActiveMenu == Defines.ActiveMenu.TRASH) {

                    if (setSelectedNoteKeys()) {

                        // mSelectedNoteKeys is already filled, so clearing the check marks first
                        // loses nothing; restoreTrash then reloads the list anyway.
                        cancelSelectMode();

                        restoreTrash();
                    }
                }

                return true;
            case R.id.menu_clear_selection:

                cancelSelectMode();

                return true;
            case R.id.menu_select_all:

                // Marks every entry checked; when already in SELECT mode only the rows and the
                // count need refreshing, otherwise changeMode switches modes and rebinds the rows.
                for (int i = 0; i < mTitleList.size(); i++) {
                    HashMap<String, Object> hash = mTitleList.get(i);
                    hash.put("KEY_IS_CHECKED", true);
                    mTitleList.set(i, hash);
                }

                if (mOpeMode == Defines.OpeMode.SELECT) {
                    mListAdp.notifyDataSetChanged();
                    refreshSelectedMessage();
                } else {
                    changeMode(Defines.OpeMode.SELECT, true);
                }

                return true;
            case R.id.menu_copy:

                if (setSelectedNoteKeys()) {

                    confirmCopy();
                }

                return true;
            case R.id.menu_delete:

                if (setSelectedNoteKeys()) {

                    confirmDelete();
                }

                return true;
            case R.id.menu_move_trash:

                // The checks are cleared before the move so that the reload inside moveTrash shows
                // a normal-mode list.
                if (setSelectedNoteKeys()) {

                    cancelSelectMode();

                    moveTrash();
                }

                return true;
            case R.id.menu_change_view:

                // Cycles the layout type 0 (grid) → 1 (wide grid) → 2 (list) → 0 and persists it
                // under KEY_NOTE_LIST_TYPE.
                if (mNoteListType == 0) {

                    mNoteListType = 1;
                } else if (mNoteListType == 1) {

                    mNoteListType = 2;
                } else if (mNoteListType == 2) {

                    mNoteListType = 0;
                }

                // commit writes synchronously, so the new type is stored before the view is
                // rebuilt.
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putInt("KEY_NOTE_LIST_TYPE", mNoteListType);
                editor.commit();

                // The menu is rebuilt to show the next type's label, and the adapter is recreated
                // because the row layout, cell size and column count all depend on mNoteListType.
                invalidateOptionsMenu();
                setupGridVerticalRecyclerView();

                return true;
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // バック
                if (mOpeMode == Defines.OpeMode.SELECT) {

                    // 選択キャンセル
                    cancelSelectMode();

                    // Returning without calling super keeps the default Back handling from seeing
                    // this key-down, so Back only leaves select mode here.
                    return false;
                } else if (mActiveMenu == Defines.ActiveMenu.TRASH) {

                    // 通常メニューへ
                    changeActiveMenu(Defines.ActiveMenu.MAIN);

                    return false;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Drawer entries: settings (whose result restarts the app), the security dialog, the trash
     * view and the purchase screen; the drawer is closed whichever entry was chosen.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.nav_setting) {
            startActivityForResult(new Intent(this, AppSettings.class), APP_SETTINGS_INTENT);
        } else if (item.getItemId() == R.id.nav_lock) {

            showSecurityMenu();
        } else if (item.getItemId() == R.id.nav_trash) {

            changeActiveMenu(Defines.ActiveMenu.TRASH);
        } else if (item.getItemId() == R.id.nav_purchase) {

            startActivity(new Intent(this, PurchaseItem.class));
        }

        // ページ切替ドロワーを閉じる
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Switching views always returns to NORMAL mode and reloads with isReset true, so the adapter
     * is rebuilt for the new view.
     */
    private void changeActiveMenu(Defines.ActiveMenu activeMenu) {

        mActiveMenu = activeMenu;

        this.changeMode(Defines.OpeMode.NORMAL, false);

        // リフレッシュ
        refreshTitleList(true);
    }

    /**
     * Sets the mode and restyles the toolbar, drawer and background to match. isNotify rebinds
     * every row so menu icons and check marks swap; pass it only once mListAdp exists.
     */
    private void changeMode(Defines.OpeMode opeMode, boolean isNotify) {

        // Stored first because the rebind and refreshSelectedMessage below read mOpeMode.
        mOpeMode = opeMode;

        if (isNotify)
            mListAdp.notifyDataSetChanged();

        switch (mOpeMode) {
            case NORMAL:

                // Restores the themed toolbar background, which SELECT mode replaces with plain
                // white.
                mToolbar.setBackgroundResource(Utils.getDesignId(this, mPrefs.getString("KEY_APP_DESIGN", "bg_shape_1_12")));

                if (mActiveMenu == Defines.ActiveMenu.MAIN) {
                    // ツールバー
                    // 背景色
                    LinearLayout layoutScreen = findViewById(R.id.layout_screen);
                    layoutScreen.setBackgroundColor(getResources().getColor(R.color.white));
                    // タイトル
                    mToolbar.setTitle(getString(R.string.app_name));
                    // スライダー
                    mToggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar,
                            R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                    // A fresh drawer toggle is attached on each return to the main view, and
                    // syncState puts the hamburger icon back in place of the close or back-arrow
                    // icon set by the other modes.
                    mDrawer.setDrawerListener(mToggle);
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    mToggle.syncState();
                    // オプションメニュー
                    invalidateOptionsMenu();
                } else if (mActiveMenu == Defines.ActiveMenu.TRASH) {
                    // 背景色
                    LinearLayout layoutScreen = findViewById(R.id.layout_screen);
                    // The trash uses a gray background and locks the drawer shut, so the back
                    // arrow set below is the only way out besides the Back key.
                    layoutScreen.setBackgroundColor(getResources().getColor(R.color.lightGray));
                    // スライダー
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    // タイトル
                    mToolbar.setTitle(getString(R.string.trash));
                    // ゴミ箱
                    mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24);
                    // The arrow leaves the trash by reloading the main view.
                    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // 通常メニューへ
                            changeActiveMenu(Defines.ActiveMenu.MAIN);

                        }
                    });
                    // オプションメニュー
                    invalidateOptionsMenu();
                } else {

                    // オプションメニュー
                    invalidateOptionsMenu();
                }

                // The NORMAL branch returns early because each of its paths has already
                // invalidated the options menu.
                return;
            // SELECT mode shows the selected count as the title and a close icon that clears the
            // selection.
            case SELECT:
                // 選択数の表示
                refreshSelectedMessage();
                // ドロワー
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // 背景色
                mToolbar.setBackgroundColor(getResources().getColor(R.color.white));
                // A dark background marks select mode.
                LinearLayout layoutScreen = findViewById(R.id.layout_screen);
                layoutScreen.setBackgroundColor(getResources().getColor(R.color.darkGray));
                // 戻るボタン
                mToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
                // The close icon clears all checks and returns to NORMAL mode.
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //選択キャンセル
                        cancelSelectMode();
                    }
                });

                break;
        }

        // オプションメニュー
        invalidateOptionsMenu();
    }

    /**
     * Counts the checked maps and shows the count as a plural title, e.g. "3 selected" for three
     * checks; item clicks use the returned count to leave select mode when it reaches 0.
     */
    private int refreshSelectedMessage() {

        int selectedCount = 0;
        for (int i = 0; i < mTitleList.size(); i++) {

            HashMap<String, Object> hash = mTitleList.get(i);
            if ((boolean)hash.get("KEY_IS_CHECKED")) {
                // 選択済
                selectedCount++;
            }

        }

        mToolbar.setTitle(getResources().getQuantityString(R.plurals.msg_selected, selectedCount, selectedCount));

        return selectedCount;
    }

    /**
     * Two passes over mTitleList: the first counts checked entries, the second fills
     * mSelectedNoteKeys in list order (checks at positions 1 and 4 give a 2-element array). With
     * no checks it returns false and leaves mSelectedNoteKeys as it was.
     */
    private boolean setSelectedNoteKeys() {

        boolean returnValue = true;

        int selectedCount = 0;
        for (int i = 0; i < mTitleList.size(); i++) {

            HashMap<String, Object> hash = mTitleList.get(i);
            if ((boolean)hash.get("KEY_IS_CHECKED")) {
                // 選択済
                selectedCount++;
            }

        }

        if (selectedCount == 0) {

            returnValue = false;
        } else {

            mSelectedNoteKeys = new int[selectedCount];
            for (int i = 0, n = 0; i < mTitleList.size(); i++) {

                HashMap<String, Object> hash = mTitleList.get(i);
                if ((boolean) hash.get("KEY_IS_CHECKED")) {

                    mSelectedNoteKeys[n++] = (int)hash.get("C_NOTE_KEY");
                }

            }
        }

        return returnValue;
    }

    /**
     * Unchecks every entry, then rebinds the rows through changeMode so the check marks disappear.
     */
    private void cancelSelectMode() {

        for (int i = 0; i < mTitleList.size(); i++) {

            HashMap<String, Object> hash = mTitleList.get(i);

            hash.put("KEY_IS_CHECKED", false);

            mTitleList.set(i, hash);
        }

        this.changeMode(Defines.OpeMode.NORMAL, true);
    }

    /**
     * Runs on the worker thread: rebuilds mTitleList from T_NOTE_INFO and counts each note's live
     * data rows. It returns a Message with what 0 on success or what 2 and the exception in obj,
     * for listLoadHandler.
     */
    private Message setTitleList() {

        // mTitleList is cleared and refilled here, off the main thread.
        mTitleList.clear();

        Message handleMsg = new Message();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        DbHelper helper = null;

        try {

            helper = new DbHelper(this);
            db = helper.getReadableDatabase();

            // SELECT実行
            String selectSql = "SELECT C_NOTE_KEY,C_NOTE_TITLE,C_NOTE_DESIGN FROM T_NOTE_INFO";

            // The main view lists live notes in the user's drag order, with the key breaking ties;
            // the trash lists flagged notes, most recently deleted first.
            if (this.mActiveMenu == Defines.ActiveMenu.MAIN) {

                // A note counts as live when its delete flag is 0, an empty string or NULL.
                selectSql += " WHERE (C_DELETE_FLG = 0 OR C_DELETE_FLG = '' OR C_DELETE_FLG IS NULL)" +
                        "  ORDER BY C_NOTE_SEQ,C_NOTE_KEY;";
            } else if (this.mActiveMenu == Defines.ActiveMenu.TRASH) {

                selectSql += " WHERE C_DELETE_FLG = 1 " +
                        " ORDER BY C_DELETE_DT DESC,C_NOTE_SEQ;";
            }

            cursor = db.rawQuery(selectSql, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    for (int i = 0; i < cursor.getCount(); i++) {

                        // An SQLiteException for one note, such as a query on a data table that
                        // does not exist, only drops that note; the loop carries on with the next
                        // row.
                        try {

                            int NOTE_KEY = cursor.getInt(cursor.getColumnIndex("C_NOTE_KEY"));
                            String NOTE_TITLE = cursor.getString(cursor.getColumnIndex("C_NOTE_TITLE"));
                            String NOTE_DESIGN = cursor.getString(cursor.getColumnIndex("C_NOTE_DESIGN"));

                            // Each note's entries live in a table named after its key, e.g. key 7
                            // uses T_NOTE_DATA_7.
                            String DATA_TABLE = "T_NOTE_DATA_" + NOTE_KEY;
                            // Stays "0" when the count query returns no row.
                            String INFOS_TEXT = "0";
                            Cursor countCursor = db.rawQuery("SELECT COUNT(*) AS CNT FROM " + DATA_TABLE + " WHERE (C_DELETE_FLG = 0 OR C_DELETE_FLG = '' OR C_DELETE_FLG IS NULL);", null);
                            if (countCursor != null) {

                                if (countCursor.moveToFirst()) {

                                    // The live entry count is formatted with Defines.numFmt and
                                    // shown as the row's subtitle.
                                    INFOS_TEXT = Defines.numFmt.format(countCursor.getInt(countCursor.getColumnIndex("CNT")));
                                }
                            }
                            countCursor.close();

                            HashMap<String, Object> hash = new HashMap<String, Object>();
                            hash.put("C_NOTE_KEY", NOTE_KEY);
                            hash.put("KEY_TITLE", NOTE_TITLE);
                            hash.put("KEY_INFOS", INFOS_TEXT);
                            hash.put("C_NOTE_DESIGN", NOTE_DESIGN);
                            hash.put("KEY_IS_CHECKED", false);
                            mTitleList.add(hash);
                        } catch (SQLiteException e) {
                        }

                        // Sits outside the inner try, so the cursor still advances after a skipped
                        // note.
                        cursor.moveToNext();

                    }

                }
            }

            cursor.close();

            // what 0 tells listLoadHandler to rebuild mItemArray and show the list.
            handleMsg.what = 0;
        } catch (Exception e) {

            // what 2 carries the exception to listLoadHandler, which only shows the error.
            handleMsg.what = 2;
            handleMsg.obj = e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }

        return handleMsg;
    }

    private void setupGridVerticalRecyclerView() {

        // Columns = floor(screen width / cell width), where the grid cell width includes its
        // margin. For example, 1080 px over 300 px cells gives floor(3.6) = 3 columns.
        int spanCount = 0;
        switch (mNoteListType) {
            case 0:
                // グリッド表示
                spanCount = (int) Math.floor((double) mScreenWidthPixels / (getResources().getDimension(R.dimen.grid_note_width) + getResources().getDimension(R.dimen.grid_note_margin)));
                break;
            case 1:
                // ワイドグリッド表示
                spanCount = (int)Math.floor((double)mScreenWidthPixels / getResources().getDimension(R.dimen.grid_note_wide_width));
                break;
            case 2:
                // リスト表示
                spanCount = (int)Math.floor((double)mScreenWidthPixels / (getResources().getDimension(R.dimen.list_note_width)));
                break;
        }

        // At least one column; above six one column is taken off, so 8 becomes 7.
        if (spanCount < 1) {

            spanCount = 1;
        } else if (spanCount > 6) {

            spanCount --;
        }

        // Any non-zero setting (the default is 1) makes rows draggable by long press as well as by
        // the img_drag handle.
        int SORT_DRAG_TYPE = mPrefs.getInt("KEY_NOTE_SORT_DRAG_TYPE", 1);

        // Layout types 0 and 1 use the grid cell layout and type 2 the row layout; ViewHolder
        // sizes the cell from the same type.
        mListAdp = new ItemAdapter(mItemArray, (mNoteListType < 2) ? R.layout.grid_note_title : R.layout.row_note_title, R.id.img_drag, (SORT_DRAG_TYPE != 0));

        // A new layout manager is needed whenever the column count changes.
        mDragListView.setLayoutManager(new GridLayoutManager(this, spanCount));
        mDragListView.setAdapter(mListAdp, true);
        // Horizontal dragging is only allowed when there is more than one column.
        mDragListView.setCanDragHorizontally((spanCount > 1) ? true : false);
        mDragListView.setCustomDragItem(null);
        mDragListView.setLongClickable(true);
    }

    /**
     * Per-note popup; each action puts just this note's key into mSelectedNoteKeys and reuses the
     * same step as the bulk action.
     */
    public void showTitleMenu(HashMap<String, Object> hash, final View anchor) {

        PopupMenu popup = new PopupMenu(this, anchor, Gravity.LEFT);
        if (mActiveMenu == Defines.ActiveMenu.MAIN) {
            popup.getMenuInflater().inflate(R.menu.title_item_menu, popup.getMenu());
        } else if (mActiveMenu == Defines.ActiveMenu.TRASH) {
            popup.getMenuInflater().inflate(R.menu.trash_item_menu, popup.getMenu());
        }

        // Captured now because the map may be replaced by a reload before a menu item is clicked.
        final int noteKey = (int)hash.get("C_NOTE_KEY");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_delete:

                        mSelectedNoteKeys = new int[] {noteKey};
                        confirmDelete();

                        return true;
                    case R.id.menu_edit:
                        // 編集
                        Intent editNote = new Intent(NoteTitle.this, NoteEdit.class);
                        editNote.putExtra("KEY_EDIT_MODE", Defines.EditMode.UPDATE);
                        editNote.putExtra("C_NOTE_KEY", noteKey);
                        startActivityForResult(editNote, NOTE_EDIT_INTENT);

                        return true;
                    case R.id.menu_setting:
                        // 設定
                        Intent settingNote = new Intent(NoteTitle.this, NoteSettings.class);
                        settingNote.putExtra("C_NOTE_KEY", noteKey);
                        startActivityForResult(settingNote, NOTE_SETTING_INTENT);

                        return true;
                    case R.id.menu_copy:

                        mSelectedNoteKeys = new int[] {noteKey};
                        confirmCopy();

                        return true;
                    case R.id.menu_move_trash:

                        mSelectedNoteKeys = new int[] {noteKey};
                        moveTrash();

                        return true;
                    case R.id.menu_restore:

                        mSelectedNoteKeys = new int[] {noteKey};
                        restoreTrash();

                        return true;
                    default:
                        return false;
                }
            }
        });

        // 表示
        popup.show();
    }

    /**
     * Keeps mTitleList in the same order as the dragged list, then renumbers it. For example,
     * moving item 0 to 2 in [A,B,C] gives [B,C,A], stored as seq B=1, C=2, A=3.
     */
    public void changeListSort(int fromPosition, int toPosition) {

        HashMap<String, Object> hash = mTitleList.get(fromPosition);
        mTitleList.remove(fromPosition);
        mTitleList.add(toPosition, hash);
        updateNoteSeq();
    }

    /**
     * Runs on the main thread and writes a 1-based C_NOTE_SEQ for every note in the current list
     * order; the main-view query sorts by it.
     */
    private void updateNoteSeq() {

        SQLiteDatabase db = null;
        DbHelper helper = null;

        try {

            helper = new DbHelper(this);
            db = helper.getWritableDatabase();

            for (int i = 0; i < mTitleList.size(); i++) {

                HashMap<String, Object> hash = mTitleList.get(i);

                ContentValues values = new ContentValues();
                values.put("C_NOTE_SEQ", i + 1);
                db.update("T_NOTE_INFO", values, "C_NOTE_KEY = ?", new String[] {Integer.toString((int)hash.get("C_NOTE_KEY"))});
            }
        } catch (Exception e) {

            Utils.exceptionShowMessage(e, this);
        } finally {

            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Opens the note's pages. The active view is passed along, CLEAR_TOP is set, and on Jelly Bean
     * and later the new screen scales up from the tapped cell.
     */
    public void selectListItem(View view, HashMap<String, Object> hash) {

        Intent intent = new Intent(NoteTitle.this, NotePage.class);
        intent.putExtra("C_NOTE_KEY", (int)hash.get("C_NOTE_KEY"));
        intent.putExtra("KEY_ACTIVE_MENU", mActiveMenu);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            startActivityForResult(intent, NOTE_PAGE_INTENT, options.toBundle());
        } else {

            startActivityForResult(intent, NOTE_PAGE_INTENT);
        }
    }

    /**
     * Appends a new note to both lists; its id is mItemArray's size before the add, e.g. 5 when
     * five items exist, which matches the position-based ids listLoadHandler assigns.
     */
    private void addListItem(int noteKey, String title, String design, int pageCount) {

        HashMap<String, Object> hash = new HashMap<String, Object>();
        hash.put("C_NOTE_KEY", noteKey);
        hash.put("KEY_TITLE", title);
        hash.put("KEY_INFOS", Defines.numFmt.format(pageCount));
        hash.put("C_NOTE_DESIGN", design);
        hash.put("KEY_IS_CHECKED", false);
        mTitleList.add(hash);

        mListAdp.addItem(mItemArray.size(), new Pair<>((long)mItemArray.size(), noteKey));

        setListOption();
    }

    /**
     * Updates the first matching entry in place. Notifying index i assumes mTitleList and the
     * adapter list have the same order, which listLoadHandler and changeListSort both keep.
     */
    private void setListItem(int noteKey, String title, String design, int pageCount) {

        for (int i = 0; i < mTitleList.size(); i++) {

            HashMap<String, Object> hash = mTitleList.get(i);
            if (noteKey == (int)hash.get("C_NOTE_KEY")) {
                hash.put("KEY_TITLE", title);
                hash.put("KEY_INFOS", Defines.numFmt.format(pageCount));
                hash.put("C_NOTE_DESIGN", design);

                mTitleList.set(i, hash);

                mListAdp.notifyItemChanged(i);

                break;
            }
        }
    }


    /**
     * Switches between the list and the empty message (main or trash wording) and shows the note
     * count as the toolbar subtitle, e.g. "5 books" for five, or no subtitle when the list is
     * empty.
     */
    public void setListOption() {
        DragListView dragListView = findViewById(R.id.drag_list_view);
        TextView txtEmpty = findViewById(R.id.txt_empty);
        int cnt = mTitleList.size();

        if (cnt > 0) {

            dragListView.setVisibility(View.VISIBLE);
            txtEmpty.setVisibility(View.GONE);

            mToolbar.setSubtitle(getResources().getQuantityString(R.plurals.msg_books, cnt, cnt));
        } else {
            dragListView.setVisibility(View.GONE);

            if (mActiveMenu == Defines.ActiveMenu.MAIN) {

                txtEmpty.setText(R.string.msg_note_empty);
            } else if (mActiveMenu == Defines.ActiveMenu.TRASH) {

                txtEmpty.setText(R.string.msg_nothing_trash);
            }

            txtEmpty.setVisibility(View.VISIBLE);

            mToolbar.setSubtitle(null);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // After the page screen, OK re-reads only that note's title, design and page count; any
        // other result reloads the whole list without rebuilding the adapter.
        if (requestCode == NOTE_PAGE_INTENT) {
            // ノートページ画面終了

            if (resultCode == RESULT_OK) {

                // 0 is the fallback key if the result has no C_NOTE_KEY.
                int noteKey = result.getIntExtra("C_NOTE_KEY", 0);

                HashMap<String, Object> hashMap = NoteUtils.getNoteTitleInfo(this, noteKey);
                setListItem(noteKey, (String)hashMap.get("C_NOTE_TITLE"), (String)hashMap.get("C_NOTE_DESIGN"), (int)hashMap.get("KEY_PAGE_COUNT"));
            } else {

                // 画面をリフレッシュする
                refreshTitleList(false);
            }
        } else if (requestCode == NOTE_EDIT_INTENT) {
            // ノート追加・編集画面終了

            if (resultCode == RESULT_OK) {

                // 設定
                Intent settingNote = new Intent(NoteTitle.this, NoteSettings.class);
                // A created, edited or imported note goes straight on to its settings screen; that
                // result then adds or updates its row.
                settingNote.putExtra("C_NOTE_KEY", result.getIntExtra("C_NOTE_KEY", 0));
                startActivityForResult(settingNote, NOTE_SETTING_INTENT);
            }
        } else if (requestCode == NOTE_SETTING_INTENT) {
            // ノート設定画面終了

            if (resultCode == RESULT_OK) {

                int noteKey = result.getIntExtra("C_NOTE_KEY", 0);

                HashMap<String, Object> hashMap = NoteUtils.getNoteTitleInfo(this, noteKey);

                // A key not yet listed means a new note, so it is appended rather than updated.
                boolean isFind = false;
                for (int i = 0; i < mTitleList.size(); i++) {

                    HashMap<String, Object> hash = mTitleList.get(i);
                    if (noteKey == (int)hash.get("C_NOTE_KEY")) {

                        isFind = true;

                        break;
                    }
                }

                if (isFind) {

                    setListItem(noteKey, (String)hashMap.get("C_NOTE_TITLE"), (String)hashMap.get("C_NOTE_DESIGN"), (int)hashMap.get("KEY_PAGE_COUNT"));
                } else {

                    addListItem(noteKey, (String)hashMap.get("C_NOTE_TITLE"), (String)hashMap.get("C_NOTE_DESIGN"), (int)hashMap.get("KEY_PAGE_COUNT"));
                }
            }
        } else if (requestCode == APP_SETTINGS_INTENT) {
            // アプリ設定画面終了

            // 設定を画面に適用させるため再起動する
            finishRestart();
        } else if (requestCode == BACKUP_FILE_SELECT) {

            // mBackupList was already filled in selectBackupTitle; only the target document is
            // chosen here.
            if (resultCode == RESULT_OK) {
                if (result != null) {

                    // Setting the Uri and clearing the path makes the later steps use the picked
                    // document.
                    mFileUri = result.getData();
                    mFilePath = null;

                    // バックアップ開始
                    callThread(ThreadAction.BACKUP);
                }
            }
        } else if (requestCode == RESTORE_FILE_SELECT) {

            if (resultCode == RESULT_OK) {
                if (result != null) {

                    // The zip is read on the main thread in selectRestoreData before the restore
                    // job starts.
                    mFileUri = result.getData();
                    mFilePath = null;

                    // ノートの選択
                    selectRestoreData();
                }
            }
        } else if (requestCode == IMPORT_FILE_SELECT) {

            if (resultCode == RESULT_OK) {
                if (result != null) {

                    // The import options dialog opens next and passes its choices to
                    // onOkImportCondition.
                    mFileUri = result.getData();
                    mFilePath = null;

                    // CSVの読込み条件を取得
                    callImportCondition();
                }
            }
        } else if (requestCode == SDCARD_IMAGE_PICTURES_FOLDER_ACCESS_REQUEST) {

            if (resultCode == RESULT_OK) { // アクセス許可

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri uri = result.getData();
                    // Only the read and write grant bits are kept; takePersistableUriPermission
                    // accepts only those.
                    int flags = (result.getFlags() & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    ContentResolver contentResolver = getContentResolver();
                    // Persisting the grant lets later launches write into the SD card's Pictures
                    // folder without asking again.
                    contentResolver.takePersistableUriPermission(uri, flags);


                    // 設定に保存
                    SharedPreferences.Editor editor = mPrefs.edit();
                    // Any value other than -1 stops onCreate from asking again.
                    editor.putInt("KEY_SDCARD_PICTURES_FOLDER_ACCESS_STATUS", 1);
                    editor.commit();
                }
            }
        }
    }

    private void showSecurityMenu() {
        String[] items;
        // When unlocked ("0") the only item is "set password"; when locked, item 0 changes the
        // password and item 1 turns the lock off. Both item-0 cases open the same password dialog.
        if (mPrefs.getString("KEY_SECURITY_LOCK_FLG", "0").equals("0")) {
            items = new String[] {
                    getString(R.string.label_set_password)
            };
        } else {
            items = new String[] {
                    getString(R.string.label_change_password),
                    getString(R.string.label_unlock_security)
            };
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.title_security)
                .setIcon(R.drawable.ic_lock_black_24dp)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            setSecurityPassword();
                        } else if (which == 1) {
                            // セキュリティーOFFへ
                            SharedPreferences.Editor editor = mPrefs.edit();
                            // Clears only the flag; the stored password stays in the preferences.
                            editor.putString("KEY_SECURITY_LOCK_FLG", "0");
                            editor.commit();

                            // Locked mode hides the app from the recents screen; unlocking shows
                            // it again.
                            Utils.setExcludeFromRecents(NoteTitle.this, false);

                            Toast.makeText(NoteTitle.this, R.string.label_security_off, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create()
                .show();
    }

    private void setSecurityPassword() {

        View dialogView = LayoutInflater.from(this).inflate(R.layout.input_password_dialog, null);
        final EditText editPassword = dialogView.findViewById(R.id.edit_password);
        final EditText editConfirm = dialogView.findViewById(R.id.edit_confirm_password);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.label_set_password)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The OK listener is installed after show because replacing the button's click handler
        // keeps the dialog open when validation fails; a listener passed to setPositiveButton
        // would always close it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String password = editPassword.getText().toString();
                        String confirm = editConfirm.getText().toString();
                        // An empty password or a mismatched confirmation shows a message and
                        // leaves the dialog open.
                        if ((password == null) || password.equals("")) {
                            Utils.showMessage(NoteTitle.this, getString(R.string.msg_request_password));
                        } else if(!password.equals(confirm)) {
                            Utils.showMessage(NoteTitle.this, getString(R.string.msg_password_not_match));
                        } else {

                            // セキュリティON
                            SharedPreferences.Editor editor = mPrefs.edit();
                            // Sets the lock flag and stores the password in the default
                            // preferences.
                            editor.putString("KEY_SECURITY_LOCK_FLG", "1");
                            editor.putString("KEY_SECURITY_PASSWORD", password);
                            editor.commit();

                            Utils.setExcludeFromRecents(NoteTitle.this, true);

                            Toast.makeText(NoteTitle.this, R.string.label_security_on, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();

                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Permanent deletion of every key in mSelectedNoteKeys on the worker thread. Select mode is
     * left straight after the job starts, since the keys were already copied out.
     */
    private void confirmDelete() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_confirm_delete)
                .setMessage(R.string.msg_cannot_undo)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 削除
                        callThread(ThreadAction.DELETE);

                        if (mOpeMode == Defines.OpeMode.SELECT) {
                            cancelSelectMode();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create()
                .show();
    }

    private void confirmCopy() {

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.note_copy_dialog, null);
        final CheckBox chkDataCopy = dialogView.findViewById(R.id.chk_data_copy);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.msg_note_copy);
        dlgBuilder.setView(dialogView);
        dlgBuilder.setPositiveButton(android.R.string.copy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Read before callThread because copyNote reads mIsDataCopy on the worker
                        // thread.
                        mIsDataCopy = chkDataCopy.isChecked();
                        // コピー
                        callThread(ThreadAction.COPY);

                        // Leaves select mode once the copy has started; the keys are already in
                        // mSelectedNoteKeys.
                        if (mOpeMode == Defines.OpeMode.SELECT) {
                            cancelSelectMode();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Shallow copies of the mTitleList maps chosen in the backup dialog; backupToFile reads the
     * key and title from them.
     */
    private ArrayList<HashMap<String, Object>> mBackupList;
    /**
     * Every current note starts checked. On OK the checked ones are copied into mBackupList, and
     * only if at least one is checked the target file is picked: the system create-document screen
     * on KitKat and later, else the in-app dialog. Both use the suggested name
     * NOTE_MADE_BACKUP.nmd.
     */
    private void selectBackupTitle() {

        final String[] tList = new String[mTitleList.size()];
        final boolean[] isChecked = new boolean[mTitleList.size()];
        for (int i = 0; i < mTitleList.size(); i++) {

            HashMap<String, Object> hash = mTitleList.get(i);
            tList[i] = (String)hash.get("KEY_TITLE");
            // All titles start checked; the listener below keeps isChecked in step with the
            // dialog.
            isChecked[i] = true;
        }

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.title_backup);
        dlgBuilder.setMultiChoiceItems(tList, isChecked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean clicked) {

                // チェック状態を保存
                isChecked[which] = clicked;
            }
        });
        // ボタンを配置
        dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Indexes in isChecked match mTitleList positions because both came from the same
                // loop.
                mBackupList = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < isChecked.length; i++) {

                    if (isChecked[i]) {
                        HashMap<String, Object> hash = mTitleList.get(i);
                        mBackupList.add((HashMap<String, Object>)hash.clone());
                    }
                }

                if ((mBackupList != null) && (mBackupList.size() > 0)) {

                    // バックアップ対象あり
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        // ファイル選択
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a
                        // stream.
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("application/*");
                        intent.putExtra(Intent.EXTRA_TITLE, "NOTE_MADE_BACKUP.nmd");
                        startActivityForResult(intent, BACKUP_FILE_SELECT);
                    } else {

                        // ファイル選択
                        FileSelectDialog fileDialog = FileSelectDialog.newInstance(Defines.FileOpeMode.SAVE, new String[] {"nmd"}, "NOTE_MADE_BACKUP.nmd", getString(R.string.title_backup), Defines.FileAction.BACKUP);
                        fileDialog.show(getSupportFragmentManager(), "TAG_FILE_INPUT_DIALOG");
                    }

                }
            }
        });
        dlgBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // キャンセルの場合
            }
        });
        dlgBuilder.create().show();

    }

    private void selectRestoreFile() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // ファイル選択
            Intent i = new Intent();
            // A broad application type is used and the picked file is read as a zip in
            // selectRestoreData.
            i.setType("application/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i, RESTORE_FILE_SELECT);
        } else {

            // ファイル選択
            FileSelectDialog dialog = FileSelectDialog.newInstance(Defines.FileOpeMode.OPEN, new String[] {"nmd"}, null, getString(R.string.title_restore), Defines.FileAction.RESTORE);
            dialog.show(getSupportFragmentManager(), "TAG_FILE_INPUT_DIALOG");
        }
    }

    private void selectImportFile() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // ファイル選択
            Intent i = new Intent();
            // The wildcard type together with EXTRA_MIME_TYPES lets plain text and both CSV types
            // be picked.
            i.setType("*/*");
            String[] mimetypes = {"text/plain", "text/comma-separated-values", "text/csv"};
            i.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i, IMPORT_FILE_SELECT);
        } else {

            // ファイル選択
            FileSelectDialog dialog = FileSelectDialog.newInstance(Defines.FileOpeMode.OPEN, new String[] {"txt", "csv"}, null, getString(R.string.title_file_import), Defines.FileAction.IMPORT);
            dialog.show(getSupportFragmentManager(), "TAG_FILE_INPUT_DIALOG");
        }
    }

    @Override
    public void onFileSelected(Defines.FileAction action, String filePath) {

        // The dialog supplies a path, so the Uri is cleared and built from the path where needed.
        mFilePath = filePath;
        mFileUri = null;

        // ここで処理の分岐を行う
        if (action == Defines.FileAction.BACKUP) {

            // バックアップ
            callThread(ThreadAction.BACKUP);
        } else if (action == Defines.FileAction.RESTORE) {

            // 復元
            selectRestoreData();
        } else if (action == Defines.FileAction.IMPORT) {

            callImportCondition();
        }
    }

    private void selectRestoreData() {

        // Runs on the main thread. It copies the CSV entry from the chosen zip into the work
        // folder and records all other entry names as image names without extracting them. It then
        // reads the <BackupList> block to offer the backed-up titles, and on OK stores the chosen
        // original keys and starts the RESTORE job, which reads the extracted CSV.
        final ArrayList<String> noteKeys = new ArrayList<String>();
        final ArrayList<String> titles = new ArrayList<String>();
        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;
        CsvReader reader = null;
        try {

            // Same work-folder name that backupToFile writes and restoreFromFile reads back.
            String REBUILD_BACKUP_FILE = Utils.getWorkFolder(this) + "/NOTE_MADE_BACKUP_DATA.csv";

            if (mFileUri == null) {

                // Files picked through FileSelectDialog are read through a file Uri.
                mFileUri = Uri.fromFile(new File(mFilePath));
            }
            InputStream is = getContentResolver().openInputStream(mFileUri);
            zipInputStream = new ZipInputStream(is);
            ArrayList<String> imageNameList = new ArrayList<>();
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                String name = zipEntry.getName();
                if (name.equals("NOTE_MADE_BACKUP_DATA.csv")) {

                    // Each zip entry is read in 1 KB chunks until read returns -1 at the end of
                    // that entry.
                    fileOutputStream = new FileOutputStream(REBUILD_BACKUP_FILE);
                    byte[] buf = new byte[1024];
                    int size;
                    while ((size = zipInputStream.read(buf)) != -1) {
                        fileOutputStream.write(buf, 0, size);
                    }
                    fileOutputStream.close();
                } else {

                    // Only names are kept here; restoreImageFile reopens the zip to extract a
                    // single image when it is needed.
                    imageNameList.add(name);
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();

            if (imageNameList.size() > 0) {

                mZipImageNames = imageNameList.toArray(new String[0]);
            } else {

                mZipImageNames = null;
            }

            reader = new CsvReader(this, Uri.fromFile(new File(REBUILD_BACKUP_FILE)), ",", Charset.defaultCharset().name());

            // The CSV starts with the list block, e.g. "<BackupList>", "12,Shopping",
            // "</BackupList>"; a first cell other than "<BackupList>" yields no titles and no
            // dialog.
            String[] readLine = reader.readNext();
            if (readLine[0].equals("<BackupList>")) {

                while ((readLine = reader.readNext()) != null) {

                    if (readLine[0].equals("</BackupList>")) {

                        break;
                    } else {

                        // Column 0 is the note's original key and column 1 its title.
                        noteKeys.add(readLine[0]);
                        titles.add(readLine[1]);
                    }
                }
            }

            reader.close();

        } catch (Exception e) {

            // Any failure is shown and the method returns before any dialog opens.
            Utils.exceptionShowMessage(e, this);
            return;
        } finally {

            IOUtils.closeQuietly(zipInputStream);
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(reader);
        }

        // A backup with no listed notes ends silently.
        if (titles.size() > 0) {

            final boolean[] isChecked = new boolean[titles.size()];
            for (int i = 0; i < titles.size(); i++) {

                isChecked[i] = true;
            }

            final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
            dlgBuilder.setTitle(R.string.title_restore);
            dlgBuilder.setMultiChoiceItems((CharSequence[])titles.toArray(new String[0]), isChecked, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean clicked) {

                    // チェック状態を保存
                    isChecked[which] = clicked;
                }
            });
            // ボタンを配置
            dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    ArrayList<String> selectedKeys = new ArrayList<String>();
                    for (int i = 0; i < isChecked.length; i++) {

                        if (isChecked[i]) {

                            selectedKeys.add(noteKeys.get(i));
                        }
                    }

                    if (selectedKeys.size() > 0) {

                        // Original keys as strings; restoreFromFile parses them and compares them
                        // with each note section's C_NOTE_KEY.
                        mRestoreNoteKeys = selectedKeys.toArray(new String[0]);

                        // 復元
                        callThread(ThreadAction.RESTORE);
                    }

                }
            });
            dlgBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // キャンセルの場合
                }
            });
            dlgBuilder.create().show();

        }
    }

    private void callImportCondition() {

        // Builds a Uri from the dialog's path, since ImportConditionDialog and NoteEdit take a
        // Uri.
        if (mFileUri == null) {
            mFileUri = Uri.fromFile(new File(mFilePath));
        }
        // The dialog reports back through onOkImportCondition.
        ImportConditionDialog dlg = ImportConditionDialog.newInstance(mFileUri, true);
        dlg.show(getSupportFragmentManager(), "TAG_IMPORT_CONDITION_DIALOG");
    }
    @Override
    public void onOkImportCondition(String delimiter, String charset, boolean IS_FIRST_ROW_TITLE, String tag, String header) {

        // The import is done by NoteEdit in IMPORT mode; its OK result follows the same
        // NOTE_EDIT_INTENT path, which opens the new note's settings.
        Intent createNote = new Intent(this, NoteEdit.class);
        createNote.putExtra("KEY_EDIT_MODE", Defines.EditMode.IMPORT);
        // Passed as a string because the extra is stored with putExtra(String).
        createNote.putExtra("KEY_FILE_URI", mFileUri.toString());
        createNote.putExtra("KEY_DELIMITER", delimiter);
        createNote.putExtra("KEY_IS_FIRST_ROW_TITLE", IS_FIRST_ROW_TITLE);
        createNote.putExtra("KEY_FILE_CHARSET", charset);
        startActivityForResult(createNote, NOTE_EDIT_INTENT);
    }

    private void selectSampleNote() {

        // Row 0 of sample_note_info is a header, so the arrays have length-1 slots and row i goes
        // to slot i-1. Each row begins "key,title"; split with -1 keeps trailing empty fields so
        // the columns stay aligned.
        String[] noteInfos = getResources().getStringArray(R.array.sample_note_info);
        final String[] titleArray = new String[noteInfos.length - 1];
        final String[] noteKeyArray = new String[noteInfos.length - 1];
        final boolean[] isChecked = new boolean[noteInfos.length - 1];
        for (int i = 1; i < noteInfos.length; i++) {

            String[] array = noteInfos[i].split(",", -1);

            noteKeyArray[i - 1] = array[0];
            titleArray[i - 1] = array[1];
            // Unlike backup and restore, no sample starts checked.
            isChecked[i - 1] = false;
        }

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.title_sample);
        dlgBuilder.setIcon(R.drawable.ic_library_books_black_24dp);
        dlgBuilder.setMultiChoiceItems(titleArray, isChecked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean clicked) {

                // チェック状態を保存
                isChecked[which] = clicked;
            }
        });
        // ボタンを配置
        dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                ArrayList<String> selectedKeys = new ArrayList<String>();
                for (int i = 0; i < isChecked.length; i++) {

                    if (isChecked[i]) {

                        selectedKeys.add(noteKeyArray[i]);
                    }
                }

                if (selectedKeys.size() > 0) {

                    // The keys are the sample keys from column 0; loadSampleNote matches them
                    // against both sample arrays.
                    mLoadSampleKeys = selectedKeys.toArray(new String[0]);

                    // サンプルの読込み
                    callThread(ThreadAction.SAMPLE_LOAD);
                }
            }
        });
        dlgBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // キャンセルの場合
            }
        });
        dlgBuilder.create().show();

    }

    /**
     * Runs on the main thread. It flags each selected note as deleted, stamps the time, reloads
     * the list and offers an Undo that restores the same keys. It returns false and shows the
     * error when the update fails.
     */
    private boolean moveTrash() {

        SQLiteDatabase db = null;
        DbHelper helper = null;

        try {

            helper = new DbHelper(this);
            db = helper.getWritableDatabase();

            for (int key : mSelectedNoteKeys) {

                // 移動
                ContentValues values = new ContentValues();
                values.put("C_DELETE_FLG", 1);
                // The timestamp is what the trash view sorts by, newest first.
                values.put("C_DELETE_DT", Defines.dtFmt.format(new Date()));
                db.update("T_NOTE_INFO", values, "C_NOTE_KEY = ?", new String[] {Integer.toString(key)});
            }


            // isReset false: the list reloads into the existing adapter.
            refreshTitleList(false);

            // Plural message, e.g. "2 notes moved to trash" for two keys.
            String message = getResources().getQuantityString(R.plurals.msg_moved_trash, mSelectedNoteKeys.length, mSelectedNoteKeys.length);
            Snackbar.make(mDragListView, message, Snackbar.LENGTH_LONG).setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Undo reuses mSelectedNoteKeys, so it acts on whatever keys the field holds
                    // when tapped.
                    cancelMoveTrash();
                }
            }).show();

        } catch (Exception e) {

            Utils.exceptionShowMessage(e, this);

            return false;
        } finally {

            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }

        return true;
    }

    /**
     * Undoes moveTrash by clearing the flag and date. C_NOTE_SEQ is left unchanged, so each note
     * returns to its old place in the main list.
     */
    private boolean cancelMoveTrash() {

        SQLiteDatabase db = null;
        DbHelper helper = null;

        try {

            helper = new DbHelper(this);
            db = helper.getWritableDatabase();

            for (int key : mSelectedNoteKeys) {

                // 元に戻す
                ContentValues values = new ContentValues();
                values.put("C_DELETE_FLG", 0);
                values.put("C_DELETE_DT", "");
                db.update("T_NOTE_INFO", values, "C_NOTE_KEY = ?", new String[] {Integer.toString(key)});
            }

            refreshTitleList(false);

        } catch (Exception e) {

            Utils.exceptionShowMessage(e, this);

            return false;
        } finally {

            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }

        return true;
    }

    /**
     * Returns trashed notes to the main list with consecutive new sequence numbers from
     * NoteUtils.getNextNoteSeq; with next value 8 and two keys they get 8 and 9, in
     * mSelectedNoteKeys order.
     */
    private boolean restoreTrash() {

        SQLiteDatabase db = null;
        DbHelper helper = null;

        try {

            helper = new DbHelper(this);
            db = helper.getWritableDatabase();

            int nextNoteSeq = NoteUtils.getNextNoteSeq(db, true);

            for (int key : mSelectedNoteKeys) {

                // 元に戻す
                ContentValues values = new ContentValues();
                values.put("C_DELETE_FLG", 0);
                values.put("C_DELETE_DT", "");
                values.put("C_NOTE_SEQ", nextNoteSeq++);
                db.update("T_NOTE_INFO", values, "C_NOTE_KEY = ?", new String[] {Integer.toString(key)});
            }

            refreshTitleList(false);

            String message = getResources().getQuantityString(R.plurals.msg_restored_trash, mSelectedNoteKeys.length, mSelectedNoteKeys.length);
            Snackbar.make(mDragListView, message, Snackbar.LENGTH_LONG).show();

        } catch (Exception e) {

            Utils.exceptionShowMessage(e, this);

            return false;
        } finally {

            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }

        return true;
    }


    private void refreshTitleList(boolean isReset) {

        // Read later by listLoadHandler to choose between rebuilding and notifying the adapter.
        mIsReset = isReset;

        // The whole screen is hidden until the reload arrives, so no stale rows can be tapped.
        mProgressBar.setVisibility(View.VISIBLE);
        mLayoutScreen.setVisibility(View.GONE);

        // Set before start because run() reads it on the new thread.
        mThreadAction = ThreadAction.REFRESH_LIST;
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views. It receives the result of setTitleList.
     */
    Handler listLoadHandler = new Handler() {

        @Override
        public void handleMessage(Message handleMsg) {
            // スレッド処理完了

            if (handleMsg.what == 2) {

                Utils.exceptionShowMessage((Exception)handleMsg.obj, NoteTitle.this);
            } else {

                // RecyclerViewにアダプターをセット
                mItemArray.clear();
                // mItemArray is rebuilt from the freshly loaded mTitleList with ids 0..n-1 equal
                // to positions; e.g. three notes give ids 0, 1 and 2.
                for (int i = 0; i < mTitleList.size(); i++) {
                    HashMap<String, Object> hash = mTitleList.get(i);
                    mItemArray.add(new Pair<>((long)i, (int)hash.get("C_NOTE_KEY")));
                }
                // A reset creates a new adapter (needed after a view or layout change); otherwise
                // the current one is refreshed.
                if (mIsReset) {

                    setupGridVerticalRecyclerView();
                } else {

                    mListAdp.notifyDataSetChanged();
                }

                // リストオプション
                setListOption();

                // ツールバーのオプションメニュー
                invalidateOptionsMenu();

                // プログレス終了
                mProgressBar.setVisibility(View.GONE);
                // Shown again only after a successful load.
                mLayoutScreen.setVisibility(View.VISIBLE);
            }
        }
    };

    private void callThread(ThreadAction threadAction) {

        // Assigned before the thread starts because run() reads it on the new thread.
        mThreadAction = threadAction;

        // プログレス表示
        showProgressDialog();


        // Each job gets a new Thread running this activity's run().
        mThread = new Thread(this);
        mThread.start();
    }

    private void showProgressDialog() {

        // Created per job; noteTaskHandler dismisses this instance when the job finishes.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.msg_processing));
        mProgressDialog.show();
    }



    @Override
    public void run() {

        // Dispatches on mThreadAction. Every job builds a Message; list reloads go to
        // listLoadHandler and all other jobs to noteTaskHandler.
        if (mThreadAction == ThreadAction.REFRESH_LIST) {

            listLoadHandler.sendMessage(setTitleList());
        } else if (mThreadAction == ThreadAction.DELETE) {

            noteTaskHandler.sendMessage(deleteNote());
        } else if (mThreadAction == ThreadAction.SAMPLE_LOAD) {

            noteTaskHandler.sendMessage(loadSampleNote());
        } else if (mThreadAction == ThreadAction.COPY) {

            noteTaskHandler.sendMessage(copyNote());
        } else if (mThreadAction == ThreadAction.BACKUP) {

            noteTaskHandler.sendMessage(backupToFile());
        } else if (mThreadAction == ThreadAction.RESTORE) {

            noteTaskHandler.sendMessage(restoreFromFile());
        }
    }

    Handler noteTaskHandler = new Handler() {

        @Override
        public void handleMessage(Message handleMsg) {
            // スレッド処理完了

            mProgressDialog.dismiss();


            // リストを表示をリフレッシュ
            refreshTitleList(false);

            // After the dialog is dismissed and the list reloaded, what 0 shows obj as a success
            // Snackbar, 1 shows obj as an error message and 2 shows the exception in obj.
            if (handleMsg.what == 0) {

                Snackbar.make(mDragListView, (String)handleMsg.obj, Snackbar.LENGTH_SHORT).show();
            } else if (handleMsg.what == 1) {

                Utils.showErrorMessage(NoteTitle.this, (String)handleMsg.obj);
            } else if (handleMsg.what == 2) {

                Utils.exceptionShowMessage((Exception)handleMsg.obj, NoteTitle.this);
            }
        }
    };

    private Message backupToFile() {

        Message handleMsg = new Message();

        DbHelper helper = null;
        SQLiteDatabase db = null;
        Cursor cData = null;
        CsvWriter csvWriter = null;

        try {

            helper = new DbHelper(this);
            db = helper.getReadableDatabase();


            // Images go into the zip only while KEY_IMAGE_BACKUP_FLG is "1", its default.
            boolean isImageBackup = mPrefs.getString("KEY_IMAGE_BACKUP_FLG", "1").equals("1");

            // Files to put into the zip: the CSV first, then each referenced app image.
            ArrayList<String> zipBackup = new ArrayList<>();

            final String REBUILD_BACKUP_FILE = Utils.getWorkFolder(this) + "/NOTE_MADE_BACKUP_DATA.csv";
            zipBackup.add(REBUILD_BACKUP_FILE);

            // The CSV is written with the platform default charset, which selectRestoreData and
            // restoreFromFile also read with.
            csvWriter = new CsvWriter(this, Uri.fromFile(new File(REBUILD_BACKUP_FILE)), ",", Charset.defaultCharset().name());

            ArrayList<String> csvLine = new ArrayList<>();

            // Layout: a <BackupList> block of "key,title" lines, then for each note an info, a
            // field and a data block. Each block is wrapped in tags and starts with a header line
            // of column names.
            csvWriter.write(new String[] {"<BackupList>"});
            for (int i = 0; i < mBackupList.size(); i++) {

                csvLine.clear();

                HashMap<String, Object> hash = mBackupList.get(i);
                int NOTE_KEY = (int)hash.get("C_NOTE_KEY");
                String TITLE = (String)hash.get("KEY_TITLE");

                // The line holds the note's current key and displayed title, which the restore
                // dialog lists.
                csvLine.clear();
                csvLine.add(Integer.toString(NOTE_KEY));
                csvLine.add(TITLE);
                csvWriter.write(csvLine.toArray(new String[0]));
            }
            csvWriter.write(new String[] {"</BackupList>"});

            for (int i = 0; i < mBackupList.size(); i++) {

                HashMap<String, Object> hash = mBackupList.get(i);
                int NOTE_KEY = (int)hash.get("C_NOTE_KEY");

                // ********************************************************************************
                // ノート情報
                csvWriter.write(new String[] {"<BackupNoteInfo>"});
                // The note's T_NOTE_INFO row goes under its column header; restoreFromFile finds
                // the original key through the C_NOTE_KEY column.
                cData = db.rawQuery("SELECT * FROM T_NOTE_INFO WHERE C_NOTE_KEY = " + NOTE_KEY + ";", null);
                if (cData != null) {
                    // ヘッダー
                    csvLine.clear();
                    for (int i2 = 0; i2 < cData.getColumnCount(); i2++) {
                        csvLine.add(cData.getColumnName(i2));
                    }
                    csvWriter.write(csvLine.toArray(new String[0]));
                    // データ
                    cData.moveToFirst();
                    for (int i2 = 0; i2 < cData.getCount(); i2++) {
                        csvLine.clear();
                        for (int i3 = 0; i3 < cData.getColumnCount(); i3++) {
                            csvLine.add(cData.getString(i3));
                        }
                        csvWriter.write(csvLine.toArray(new String[0]));
                        cData.moveToNext();
                    }
                }
                cData.close();
                csvWriter.write(new String[] {"</BackupNoteInfo>"});

                // ********************************************************************************
                // ノートフィールド
                csvWriter.write(new String[] {"<BackupNoteField>"});
                // Tab-terminated lists of data column names by field type; fields 2 PHOTO and 5
                // NUMBER give "C_FIELD_2\t" and "C_FIELD_5\t".
                String photoColNameText = "";
                String numberColNameText = "";
                // Field rows are written in key order, and each row's type adds its column name to
                // the lists above.
                cData = db.rawQuery("SELECT * FROM T_NOTE_FIELD WHERE C_NOTE_KEY = " + NOTE_KEY + " ORDER BY C_FIELD_KEY;", null);
                if (cData != null) {
                    // ヘッダー
                    csvLine.clear();
                    for (int i2 = 0; i2 < cData.getColumnCount(); i2++) {
                        csvLine.add(cData.getColumnName(i2));
                    }
                    csvWriter.write(csvLine.toArray(new String[0]));
                    // データ
                    cData.moveToFirst();
                    for (int i2 = 0; i2 < cData.getCount(); i2++) {
                        csvLine.clear();
                        for (int i3 = 0; i3 < cData.getColumnCount(); i3++) {
                            csvLine.add(cData.getString(i3));
                        }
                        csvWriter.write(csvLine.toArray(new String[0]));
                        String COL_TYPE = cData.getString(cData.getColumnIndex("C_FIELD_TYPE"));
                        if (COL_TYPE.equals("PHOTO")) {
                            photoColNameText += "C_FIELD_" + cData.getInt(cData.getColumnIndex("C_FIELD_KEY")) + "\t";
                        } else if (COL_TYPE.equals("NUMBER")) {
                            numberColNameText += "C_FIELD_" + cData.getInt(cData.getColumnIndex("C_FIELD_KEY")) + "\t";
                        }
                        cData.moveToNext();
                    }
                }
                cData.close();
                csvWriter.write(new String[] {"</BackupNoteField>"});

                // ********************************************************************************
                // ノートデータ
                csvWriter.write(new String[] {"<BackupNoteData>"});
                // Data rows in key order; the header line is written only when the table has rows,
                // so an empty note gives an empty block that restoreFromFile detects.
                cData = db.rawQuery("SELECT * FROM T_NOTE_DATA_" + NOTE_KEY + " ORDER BY C_DATA_KEY;", null);
                if ((cData != null) && (cData.getCount() > 0)) {
                    // ヘッダー
                    csvLine.clear();
                    for (int i2 = 0; i2 < cData.getColumnCount(); i2++) {
                        csvLine.add(cData.getColumnName(i2));
                    }
                    csvWriter.write(csvLine.toArray(new String[0]));
                    // データ
                    cData.moveToFirst();
                    for (int i2 = 0; i2 < cData.getCount(); i2++) {
                        csvLine.clear();
                        for (int i3 = 0; i3 < cData.getColumnCount(); i3++) {
                            String field = cData.getColumnName(i3);
                            String value = cData.getString(i3);

                            // Prefixing a tab makes the search match whole names only:
                            // "\tC_FIELD_1\t" is not found in "\tC_FIELD_15\t".
                            if (("\t" + numberColNameText).indexOf("\t" + field + "\t") >= 0) {
                                // 数値
                                if (value != null && !value.equals("")) {
                                    // Numeric cells are re-read as doubles, so a stored 3 is
                                    // written as "3.0".
                                    value = Double.toString(cData.getDouble(i3));
                                }
                            }
                            // Nulls become empty cells so the CSV line keeps one cell per column.
                            if (value == null) {
                                value = "";
                            }
                            csvLine.add(value);

                            // Only non-empty photo cells are scanned for images to add to the zip.
                            if (!value.equals("")) {
                                // フォト
                                if (isImageBackup) {
                                    if (("\t" + photoColNameText).indexOf("\t" + field + "\t") >= 0) {
                                        // アドレス分割
                                        String[] addressArray = value.split("\t", 0);
                                        // A photo cell may hold several addresses separated by
                                        // tabs; each one is checked separately.
                                        for (String address : addressArray) {

                                            String realPath = Utils.savePathToRealPath(this, address, mPrefs);
                                            // Only files whose real path contains IMG_NOTE_MADE_
                                            // are packed; other images are referenced but not
                                            // copied.
                                            if (realPath.indexOf("IMG_NOTE_MADE_") >= 0) {

                                                String checkFileName = realPath.substring(realPath.indexOf("IMG_NOTE_MADE_"));

                                                boolean isAdd = true;
                                                // Duplicates are found by the part of the path
                                                // starting at IMG_NOTE_MADE_, so an image used by
                                                // several rows or notes is packed once.
                                                for (int n = 0; n < zipBackup.size(); n++) {

                                                    String saveFileName = zipBackup.get(n);

                                                    if (saveFileName.indexOf("IMG_NOTE_MADE_") >= 0) {

                                                        saveFileName = saveFileName.substring(saveFileName.indexOf("IMG_NOTE_MADE_"));

                                                        if (saveFileName.equals(checkFileName)) {

                                                            isAdd = false;

                                                            break;
                                                        }
                                                    }
                                                }

                                                if (isAdd) {

                                                    zipBackup.add(realPath);
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        csvWriter.write(csvLine.toArray(new String[0]));
                        cData.moveToNext();
                    }
                    cData.close();
                }
                csvWriter.write(new String[] {"</BackupNoteData>"});

            }

            // Closed before zipping so the CSV is complete on disk.
            csvWriter.close();

            if (mFileUri == null) {

                mFileUri = Uri.fromFile(new File(mFilePath));
            }

            String[] backups = zipBackup.toArray(new String[0]);
            // createZipFile reports failure by returning false, which becomes what 1 with the
            // backup-failed text.
            boolean isFail = !Utils.createZipFile(this, mFileUri, backups);

            // 一時ファイル削除
            new File(REBUILD_BACKUP_FILE).delete();

            if (isFail) {

                handleMsg.what = 1;
                handleMsg.obj = getString(R.string.msg_backup_ng);
            } else {

                handleMsg.what = 0;
                handleMsg.obj = getString(R.string.msg_backup_end);
            }

        } catch (Exception e) {

            handleMsg.what = 2;
            handleMsg.obj = e;
        } finally {

            IOUtils.closeQuietly(csvWriter);
            if (cData != null) {
                cData.close();
            }
            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }

        return handleMsg;
    }

    private Message restoreFromFile() {

        Message handleMsg = new Message();

        DbHelper helper = null;
        SQLiteDatabase db = null;
        CsvReader reader = null;


        try {

            helper = new DbHelper(this);
            db = helper.getWritableDatabase();

            // Restored notes get fresh keys and sequence numbers counting up from here, so they
            // never reuse an existing key.
            int noteKey = NoteUtils.getNextNoteKey(db);
            int noteSeq = NoteUtils.getNextNoteSeq(db, true);

            String REBUILD_BACKUP_FILE = Utils.getWorkFolder(this) + "/NOTE_MADE_BACKUP_DATA.csv";
            // Reads the CSV that selectRestoreData extracted; that step has to run first.
            reader = new CsvReader(this, Uri.fromFile(new File(REBUILD_BACKUP_FILE)), ",", Charset.defaultCharset().name());
            boolean isError = false;

            // Destination folder and its type for any images that are extracted from the zip.
            String privateFolderPath = Utils.getImageSaveFolder(this, mPrefs);
            String savePhotoFolderType = Utils.getImageSaveFolderType(this, mPrefs);

            String[] readLine;
            // Scans the whole CSV; everything outside a note's info block, including the list
            // block and the rest of skipped notes, is passed over by looking for the next
            // "<BackupNoteInfo>".
            while ((readLine = reader.readNext()) != null) {

                if (!readLine[0].equals("<BackupNoteInfo>")) {

                    continue;
                }

                // ノート情報のヘッダー
                String[] infoHeader = reader.readNext();

                // The original key's column is located by name in the info header rather than by
                // position.
                int noteKeyIndex = -1;
                for (int i = 0; i < infoHeader.length; i++) {

                    if (infoHeader[i].equals("C_NOTE_KEY")) {

                        noteKeyIndex = i;
                        break;
                    }
                }
                String[] infoLine = reader.readNext();
                // The note's key at backup time, compared with the keys chosen in the restore
                // dialog.
                int noteKeyValue = Integer.parseInt(infoLine[noteKeyIndex]);
                boolean isExec = false;
                // A note whose key was not chosen is skipped and the scan moves on to the next
                // info tag.
                for (int i = 0; i < mRestoreNoteKeys.length; i++) {

                    int restoreNoteKey = Integer.parseInt(mRestoreNoteKeys[i]);
                    if (noteKeyValue == restoreNoteKey) {

                        isExec = true;
                        break;
                    }
                }

                // 復元済の画像 {ZIP内のファイル名, 保存パス}
                ArrayList<String[]> restoredImages = new ArrayList<>();

                // An unselected note uses up no new key or sequence number.
                if (!isExec) {

                    continue;
                }

                // Every backed-up column is copied, then the key and sequence are replaced with
                // the new values.
                ContentValues values = new ContentValues();
                for (int n = 0; n < infoHeader.length; n++) {

                    values.put(infoHeader[n], infoLine[n]);
                }
                values.put("C_NOTE_KEY", noteKey);
                values.put("C_NOTE_SEQ", noteSeq);
                db.insert("T_NOTE_INFO", null, values);

                // </BackupNoteInfo>
                reader.readNext();

                // ノートフィールド
                ArrayList<HashMap<String, String>> fieldList = new ArrayList<HashMap<String, String>>();
                // The field block must follow the info block directly; if it does not, isError
                // ends the whole restore and reports failure. Rows inserted before that point
                // remain.
                readLine = reader.readNext();
                if (readLine == null || !readLine[0].equals("<BackupNoteField>")) {

                    isError = true;
                    break;
                }
                // Field rows keep their original field keys; only C_NOTE_KEY is rewritten.
                String[] fieldHeader = reader.readNext();
                while ((readLine = reader.readNext()) != null) {

                    if (readLine[0].equals("</BackupNoteField>")) {

                        // フィールド終了
                        break;
                    }

                    // The ContentValues object is reused, so it is cleared before each row.
                    values.clear();
                    HashMap<String, String> hash = new HashMap<>();
                    for (int i = 0; i < fieldHeader.length; i++) {

                        values.put(fieldHeader[i], readLine[i]);
                        hash.put(fieldHeader[i], readLine[i]);
                    }

                    values.put("C_NOTE_KEY", noteKey);
                    db.insert("T_NOTE_FIELD", null, values);
                    // The map keeps the field's key and type so the data table can be created to
                    // match.
                    hash.put("C_NOTE_KEY", Integer.toString(noteKey));
                    fieldList.add(hash);
                }


                // フィールド作成
                String DATA_TABLE = "T_NOTE_DATA_" + noteKey;
                // Rebuilds the data table from the field types, e.g. for new key 7 with field 1
                // TEXT and field 2 NUMBER: "CREATE TABLE T_NOTE_DATA_7(C_DATA_KEY
                // INTEGER,C_FIELD_1 TEXT,C_FIELD_2 REAL,C_CREATE_DT TEXT,...,PRIMARY
                // KEY(C_DATA_KEY));".
                String CREATE_TABLE = "CREATE TABLE " + DATA_TABLE + "(C_DATA_KEY INTEGER,";
                String photoColNameText = "";
                String numberColNameText = "";
                for (int i = 0; i < fieldList.size(); i++) {

                    HashMap<String, String> hash = fieldList.get(i);
                    String FIELD_NAME = "C_FIELD_" + hash.get("C_FIELD_KEY");
                    CREATE_TABLE += FIELD_NAME;
                    String COL_TYPE = hash.get("C_FIELD_TYPE");
                    if (COL_TYPE.equals("NUMBER")) {
                        CREATE_TABLE += " REAL,";
                    } else {
                        CREATE_TABLE += " TEXT,";
                    }

                    if (COL_TYPE.equals("PHOTO")) {
                        photoColNameText += FIELD_NAME + "\t";
                    } else if (COL_TYPE.equals("NUMBER")) {
                        numberColNameText += FIELD_NAME + "\t";
                    }
                }
                CREATE_TABLE += "C_CREATE_DT TEXT,C_UPDATE_DT TEXT,C_DELETE_FLG INTEGER,C_DELETE_DT TEXT,PRIMARY KEY(C_DATA_KEY));";
                db.execSQL(CREATE_TABLE);


                // ノートデータ
                readLine = reader.readNext();
                // A missing data tag also ends the restore with isError set.
                if (readLine == null || !readLine[0].equals("<BackupNoteData>")) {

                    isError = true;
                    break;
                }

                // When the backed-up table had no rows the next line is already the closing tag,
                // so no rows are inserted.
                String[] header = reader.readNext();
                if (header != null && !header[0].equals("</BackupNoteData>")) {

                    while ((readLine = reader.readNext()) != null) {

                        if (readLine[0].equals("</BackupNoteData>")) {

                            // ノートデータ終了
                            break;
                        }

                        // データ
                        values.clear();
                        for (int i = 0; i < header.length; i++) {

                            // Every cell is first stored as read; photo cells below may replace
                            // the value.
                            values.put(header[i], readLine[i]);

                            // フォトフィールドの画像は存在チェックし、無ければZIPファイルから復元する
                            if (!photoColNameText.equals("") && (("\t" + photoColNameText).indexOf("\t" + header[i] + "\t") >= 0) && (mZipImageNames != null) && !readLine[i].equals("")) {

                                // Only non-empty photo cells of a backup that holds images get
                                // here. Each tab-separated address is kept unless it is an app
                                // image missing on this device that the zip can supply.
                                String[] photoUriArray = readLine[i].split("\t", 0);
                                String value = "";
                                for (String uri : photoUriArray) {

                                    String realPath = Utils.savePathToRealPath(this, uri, mPrefs);
                                    if (realPath.indexOf("IMG_NOTE_MADE_") >= 0) {
                                        // 本アプリの画像

                                        boolean isFileExists;
                                        // Content URIs are checked by opening a stream and plain
                                        // paths with File.exists; any failure to open counts as
                                        // missing.
                                        if (realPath.indexOf("://") >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            try {
                                                InputStream imageStream = getContentResolver().openInputStream(Uri.parse(realPath));
                                                isFileExists = imageStream != null;
                                                IOUtils.closeQuietly(imageStream);
                                            } catch (Exception e) {
                                                isFileExists = false;
                                            }
                                        } else {
                                            isFileExists = new File(realPath).exists();
                                        }

                                        if (!isFileExists) {

                                            // The zip entry name is the saved address from
                                            // IMG_NOTE_MADE_ onward.
                                            String zipFileName = uri.substring(uri.indexOf("IMG_NOTE_MADE_"));

                                            // 復元済はチェック
                                            boolean isRestore = true;
                                            // restoredImages only covers the current note, so one
                                            // image is extracted once per note that needs it.
                                            String realRestorePath = null;
                                            for (String[] array : restoredImages) {

                                                if (array[0].equals(zipFileName)) {

                                                    isRestore = false;
                                                    realRestorePath = array[1];
                                                    break;
                                                }
                                            }

                                            if (isRestore) {

                                                for (String fileName : mZipImageNames) {

                                                    if (fileName.equals(zipFileName)) {
                                                        // 一致
                                                        String targetPath = restoreImageFile(zipFileName, privateFolderPath, savePhotoFolderType);

                                                        // The new location is stored in the saved-path form
                                                        // the app uses elsewhere.
                                                        realRestorePath = Utils.realPathToSavePath(this, targetPath, mPrefs);

                                                        restoredImages.add(new String[] {zipFileName, realRestorePath});

                                                        break;
                                                    }
                                                }
                                            }

                                            // Falls back to the original address when the image is
                                            // neither restored nor found in the zip.
                                            value += (value.equals("") ? "" : "\t") + (realRestorePath != null ? realRestorePath : uri);

                                        } else {

                                            // Images that still exist keep their address
                                            // unchanged.
                                            value += (value.equals("") ? "" : "\t") + uri;
                                        }

                                    } else {

                                        value += (value.equals("") ? "" : "\t") + uri;
                                    }
                                }

                                if (!value.equals("") && !numberColNameText.equals("") && (("\t" + numberColNameText).indexOf("\t" + header[i] + "\t") >= 0)) {
                                    values.put(header[i], Double.parseDouble(value));
                                } else {
                                    values.put(header[i], value);
                                }
                            }
                        }

                        // Missing columns in a data line are not defaulted; the header and line
                        // are assumed to have the same length.
                        db.insert(DATA_TABLE, null, values);
                    }
                }

                // The next selected note gets the next key and sequence.
                noteKey ++;
                noteSeq ++;
            }

            reader.close();

            // The extracted CSV is deleted only after the restore loop and reader have finished.
            new File(REBUILD_BACKUP_FILE).delete();


            // isError reports a broken section with the restore-failed text; exceptions go out as
            // what 2 instead.
            if (isError) {

                handleMsg.what = 1;
                handleMsg.obj = getString(R.string.msg_restore_ng);
            } else {

                handleMsg.what = 0;
                handleMsg.obj = getString(R.string.msg_restore_end);
            }

        } catch (Exception e) {

            handleMsg.what = 2;
            handleMsg.obj = e;
        } finally {

            IOUtils.closeQuietly(reader);
            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }

        return handleMsg;
    }

    private String restoreImageFile(String fileName, String privateFolderPath, String savePhotoFolderType) {

        // Reopens the backup zip at mFileUri and writes the entry named fileName to the image
        // folder. It returns where the image went (a content URI string, or a path for the
        // MediaStore case), or null when the entry is not found, the name leaves the folder or I/O
        // fails.
        String realPath = null;
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        OutputStream outputStream = null;
        try {

            inputStream = getContentResolver().openInputStream(mFileUri);
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                String name = zipEntry.getName();
                if (name.equals(fileName)) {

                    Uri targetUri = null;

                    ContentResolver contentResolver = getContentResolver();
                    // A tree URI folder on Marshmallow and later gets a new JPEG document created
                    // through DocumentsContract.
                    if ((privateFolderPath.indexOf("://") >= 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

                        Uri documentUri = Uri.parse(privateFolderPath);
                        Uri folderUri = DocumentsContract.buildChildDocumentsUriUsingTree(documentUri, DocumentsContract.getTreeDocumentId(documentUri));

                        targetUri = DocumentsContract.createDocument(contentResolver, folderUri, "image/jpeg", name);

                        realPath = targetUri.toString();
                    } else {

                        realPath = privateFolderPath + "/" + name;
                        // Both paths are made canonical so that a name with ".." parts, e.g.
                        // "IMG_NOTE_MADE_x/../../a.jpg", is caught when it would land outside the
                        // folder.
                        File baseDir = new File(privateFolderPath).getCanonicalFile();
                        File targetFile = new File(realPath).getCanonicalFile();
                        if (!targetFile.getPath().startsWith(baseDir.getPath() + File.separator)) {

                            // Rejected names return null without writing anything.
                            realPath = null;
                            break;
                        }
                        // Private-folder images are handed out through the app's FileProvider URI;
                        // other folders are registered in MediaStore with their file path.
                        if (savePhotoFolderType.equals("PRIVATE_FOLDER")) {

                            targetUri = FileProvider.getUriForFile(this, "com.drarofen.notemade.fileprovider", new File(realPath));

                            realPath = targetUri.toString();
                        } else {

                            ContentValues values = new ContentValues();
                            // ファイル名
                            values.put(MediaStore.Images.ImageColumns.TITLE, name);
                            // MimeType
                            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                            // 保存パス
                            values.put(MediaStore.Images.ImageColumns.DATA, realPath);

                            // 書き込み
                            targetUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                    // The bytes go to whichever URI the branch above produced, read in 1 KB chunks
                    // to the end of this entry.
                    outputStream = getContentResolver().openOutputStream(targetUri);
                    byte[] buf = new byte[1024];
                    int size;
                    while ((size = zipInputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, size);
                    }
                    outputStream.close();

                    // For the private folder a media-scan broadcast is sent for the written URI.
                    if (savePhotoFolderType.equals("PRIVATE_FOLDER")) {

                        Intent it = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        it.setData(targetUri);
                        sendBroadcast(it);
                    }

                    // Stops after the first entry with a matching name.
                    break;
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
        } catch (FileNotFoundException e) {
            // A missing zip or a failed write returns null.
            realPath = null;
        } catch (IOException e) {
            realPath = null;
        } finally {
            IOUtils.closeQuietly(outputStream);
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }

        return realPath;
    }


    private Message loadSampleNote() {

        Message handleMsg = new Message();

        DbHelper helper = null;
        SQLiteDatabase db = null;

        try {

            helper = new DbHelper(this);
            db = helper.getWritableDatabase();

            // New keys and sequences, as in restore, increase by one per loaded sample.
            int noteKey = NoteUtils.getNextNoteKey(db);
            int noteSeq = NoteUtils.getNextNoteSeq(db, true);

            // Row 0 of both sample arrays holds column names; later rows start with the sample
            // key, e.g. "3,Diary,...".
            String[] noteInfos = getResources().getStringArray(R.array.sample_note_info);
            String[] noteFieldArray = getResources().getStringArray(R.array.sample_note_field);

            String[] headerArray = noteInfos[0].split(",", -1);
            String[] headerFieldArray = noteFieldArray[0].split(",", -1);

            ContentValues cv = new ContentValues();
            for (String key : mLoadSampleKeys) {

                // ノート情報
                for (String noteInfo : noteInfos) {

                    // The first info row whose column 0 equals the key is used; column 0 is
                    // skipped when copying because it is the sample key, not a database column.
                    String[] array = noteInfo.split(",", -1);
                    if (array[0].equals(key)) {

                        cv.clear();
                        for (int i = 1; i < array.length; i++) {

                            cv.put(headerArray[i], array[i]);
                        }

                        // Key and sequence are replaced with the newly allocated ones.
                        cv.put("C_NOTE_KEY", noteKey);
                        cv.put("C_NOTE_SEQ", noteSeq);
                        db.insert("T_NOTE_INFO", null, cv);

                        break;
                    }
                }

                // ノートフィールド
                ArrayList<HashMap<String, String>> fieldList = new ArrayList<HashMap<String, String>>();
                for (String noteField : noteFieldArray) {

                    // Every field row for the key is inserted, not just the first, each with the
                    // delete flag set to 0.
                    String[] array = noteField.split(",", -1);
                    if (array[0].equals(key)) {

                        cv.clear();
                        for (int i = 1; i < array.length; i++) {

                            cv.put(headerFieldArray[i], array[i]);
                        }

                        cv.put("C_NOTE_KEY", noteKey);
                        cv.put("C_DELETE_FLG", 0);
                        db.insert("T_NOTE_FIELD", null, cv);

                        HashMap<String, String> hash = new HashMap<String, String>();
                        // The values were put as strings from the split line, so these casts
                        // return them as text.
                        hash.put("C_FIELD_KEY", (String)cv.get("C_FIELD_KEY"));
                        hash.put("C_FIELD_TYPE", (String)cv.get("C_FIELD_TYPE"));

                        fieldList.add(hash);
                    }
                }

                // フィールド作成
                String DATA_TABLE = "T_NOTE_DATA_" + noteKey;
                // The data table has the same layout as in restore, but samples start with no
                // rows.
                String CREATE_TABLE ="CREATE TABLE " + DATA_TABLE + "(C_DATA_KEY INTEGER,";
                for (int i = 0; i < fieldList.size(); i++) {

                    HashMap<String, String> hash = fieldList.get(i);

                    String FIELD_NAME = "C_FIELD_" + hash.get("C_FIELD_KEY");
                    CREATE_TABLE += FIELD_NAME;
                    String COL_TYPE = hash.get("C_FIELD_TYPE");
                    if (COL_TYPE.equals("NUMBER")) {
                        CREATE_TABLE += " REAL,";
                    } else {
                        CREATE_TABLE += " TEXT,";
                    }
                }
                CREATE_TABLE += "C_CREATE_DT TEXT,C_UPDATE_DT TEXT,C_DELETE_FLG INTEGER,C_DELETE_DT TEXT,PRIMARY KEY(C_DATA_KEY));";
                db.execSQL(CREATE_TABLE);

                noteKey ++;
                noteSeq ++;
            }

            handleMsg.what = 0;
            handleMsg.obj = getString(R.string.msg_sample_load_end);
        } catch (Exception e) {

            handleMsg.what = 2;
            handleMsg.obj = e;
        } finally {

            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }

        return handleMsg;
    }

    private Message deleteNote() {

        Message handleMsg = new Message();

        SQLiteDatabase db = null;
        DbHelper helper = null;

        try {

            helper = new DbHelper(this);
            db = helper.getWritableDatabase();

            // Removes the info row, the field rows and the data table for each key, then cancels
            // its alarms. Nothing is kept, so this cannot be undone from the trash.
            for (int key : mSelectedNoteKeys) {

                db.delete("T_NOTE_INFO", "C_NOTE_KEY = ?", new String[] {Integer.toString(key)});
                db.delete("T_NOTE_FIELD", "C_NOTE_KEY = ?", new String[] {Integer.toString(key)});
                // The table name is built from the int key, one DROP per note.
                db.execSQL("DROP TABLE T_NOTE_DATA_" + key + ";");


                // 通知のキャンセル
                NoteUtils.cancelAllNotificationAlarm(this, db, key);

            }

            // Message like "Note deleted", formed from the label string.
            handleMsg.what = 0;
            handleMsg.obj = getString(R.string.msg_deleted, getString(R.string.label_note));
        } catch (Exception e) {

            handleMsg.what = 2;
            handleMsg.obj = e;
        } finally {

            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }

        return handleMsg;
    }

    private Message copyNote() {

        Message handleMsg = new Message();

        SQLiteDatabase db = null;
        DbHelper helper = null;

        try {

            helper = new DbHelper(this);
            db = helper.getWritableDatabase();

            // Copies get new keys and sequence numbers counting up from these values.
            int noteKey = NoteUtils.getNextNoteKey(db);
            int noteSeq = NoteUtils.getNextNoteSeq(db, true);


            for (int key : mSelectedNoteKeys) {

                // ****************************************
                // ノート情報のコピー
                Cursor cursor = db.rawQuery("SELECT * FROM T_NOTE_INFO WHERE C_NOTE_KEY = " + key + ";", null);
                // Filled with the new note's key, title and design, though only the insert below
                // uses the values.
                HashMap<String, Object> copyNoteHash = new HashMap<>();
                String DATA_TABLE;
                if (cursor != null) {

                    ContentValues values = new ContentValues();
                    if (cursor.moveToFirst()) {

                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String column = cursor.getColumnName(i);

                            // Key and sequence are replaced; the title comes from getNoteTitle,
                            // i.e. the source note's title as shown in mTitleList.
                            if (column.equals("C_NOTE_KEY")) {
                                // ノートKey
                                values.put("C_NOTE_KEY", noteKey);
                            } else if (column.equals("C_NOTE_SEQ")) {
                                // シーケンス
                                values.put("C_NOTE_SEQ", noteSeq);
                            } else if (column.equals("C_NOTE_TITLE")) {
                                // タイトル
                                values.put("C_NOTE_TITLE", getNoteTitle(key));
                            } else {

                                values.put(column, cursor.getString(i));
                            }
                        }
                        db.insert("T_NOTE_INFO", null, values);

                        copyNoteHash.put("C_NOTE_KEY", values.get("C_NOTE_KEY"));
                        copyNoteHash.put("C_NOTE_TITLE", values.get("C_NOTE_TITLE"));
                        copyNoteHash.put("C_NOTE_DESIGN", values.get("C_NOTE_DESIGN"));
                    }
                }



                // ****************************************
                // 『T_NOTE_FIELD』フィールド
                cursor.close();
                // Field rows are copied in C_FIELD_SEQ order with their field keys unchanged, so
                // the copied data columns keep the same names.
                cursor = db.rawQuery("SELECT *  FROM T_NOTE_FIELD WHERE C_NOTE_KEY = " + key + " ORDER BY C_FIELD_SEQ;", null);
                // One [column name, type] slot per field plus four for the fixed date and flag
                // columns; three fields give 7 slots.
                String[][] FIELD_ALL = new String[cursor.getCount() + 4][2];
                int n = 0;
                while (cursor.moveToNext()) {

                    ContentValues values = new ContentValues();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {

                        if (cursor.getColumnName(i).equals("C_NOTE_KEY")) {
                            // ノートKey
                            values.put("C_NOTE_KEY", noteKey);
                        } else {

                            values.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                    }
                    db.insert("T_NOTE_FIELD", null, values);

                    // e.g. field key 4 of type NUMBER is recorded as {"C_FIELD_4","NUMBER"}.
                    FIELD_ALL[n][0] = "C_FIELD_" + values.get("C_FIELD_KEY");
                    FIELD_ALL[n][1] = (String)values.get("C_FIELD_TYPE");
                    n++;
                }
                cursor.close();
                // The fixed columns are added last; DATE_TIME maps to TEXT and INTEGER to INTEGER
                // in the table definition.
                FIELD_ALL[n][0] = "C_CREATE_DT";
                FIELD_ALL[n][1] = "DATE_TIME";
                n++;
                FIELD_ALL[n][0] = "C_UPDATE_DT";
                FIELD_ALL[n][1] = "DATE_TIME";
                n++;
                FIELD_ALL[n][0] = "C_DELETE_FLG";
                FIELD_ALL[n][1] = "INTEGER";
                n++;
                FIELD_ALL[n][0] = "C_DELETE_DT";
                FIELD_ALL[n][1] = "DATE_TIME";

                // ****************************************
                // フィールド作成
                DATA_TABLE = "T_NOTE_DATA_" + noteKey;
                String CREATE_TABLE ="CREATE TABLE " + DATA_TABLE + "(C_DATA_KEY INTEGER,";
                for (int i = 0; i < FIELD_ALL.length; i++) {

                    CREATE_TABLE += FIELD_ALL[i][0];
                    if ((FIELD_ALL[i][1]).equals("NUMBER")) {
                        CREATE_TABLE += " REAL,";
                    } else if ((FIELD_ALL[i][1]).equals("INTEGER")) {
                        CREATE_TABLE += " INTEGER,";
                    } else {
                        CREATE_TABLE += " TEXT,";
                    }
                }

                // The fixed columns are already in FIELD_ALL, so only the primary key clause
                // closes the statement.
                CREATE_TABLE += "PRIMARY KEY(C_DATA_KEY));";
                db.execSQL(CREATE_TABLE);

                // ****************************************
                // データのコピー
                if (mIsDataCopy) {

                    // Data rows keep their C_DATA_KEY values, and their alarms are copied under
                    // the same data key for the new note.
                    cursor = db.rawQuery("SELECT * FROM T_NOTE_DATA_" + key + ";", null);
                    while (cursor.moveToNext()) {

                        ContentValues values = new ContentValues();
                        int dataKey = cursor.getInt(cursor.getColumnIndex("C_DATA_KEY"));
                        values.put("C_DATA_KEY", dataKey);

                        for (int i = 0; i < FIELD_ALL.length; i++) {

                            // Columns are read by name, so the copy follows FIELD_ALL rather than
                            // the source table's column order.
                            String value = cursor.getString(cursor.getColumnIndex(FIELD_ALL[i][0]));

                            // Non-empty number cells are read as doubles so they stay numeric in
                            // the REAL column.
                            if ((FIELD_ALL[i][1]).equals("NUMBER") && ((value != null) && !value.equals(""))) {
                                values.put(FIELD_ALL[i][0], cursor.getDouble(cursor.getColumnIndex(FIELD_ALL[i][0])));
                            } else {
                                values.put(FIELD_ALL[i][0], value);
                            }
                        }
                        db.insert(DATA_TABLE, null, values);

                        // 通知のコピー
                        NoteUtils.copyNotificationAlarm(this, db, key, dataKey, noteKey, dataKey, mPrefs);
                    }

                    cursor.close();
                }

                // Each source note uses one new key and one new sequence.
                noteKey ++;
                noteSeq ++;
            }

            handleMsg.what = 0;
            handleMsg.obj = getString(R.string.msg_copied, getString(R.string.label_note));
        } catch (Exception e) {

            handleMsg.what = 2;
            handleMsg.obj = e;
        } finally {

            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }

        return handleMsg;
    }


    /**
     * Linear search of mTitleList by key; returns null when the key is not listed.
     */
    private String getNoteTitle(int noteKey) {

        String returnValue = null;
        for (int i = 0; i < mTitleList.size(); i++) {

            HashMap<String, Object> hash = mTitleList.get(i);

            int key = (int)hash.get("C_NOTE_KEY");
            if (noteKey == key) {

                returnValue = (String)hash.get("KEY_TITLE");

                break;
            }
        }

        return returnValue;
    }


    /**
     * Adapter for the drag list: each item is (stable id, note key), and binding looks up the
     * note's map in mTitleList by key so text, design and check state come from there.
     */
    class ItemAdapter extends DragItemAdapter<Pair<Long, Integer>, ItemAdapter.ViewHolder> {
        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;

        ItemAdapter(ArrayList<Pair<Long, Integer>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            // The adapter works on the mItemArray instance itself, which listLoadHandler clears
            // and refills before notifying.
            setItemList(list);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(mLayoutId, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The superclass call runs first so the drag library can set up its own state for the
            // row.
            super.onBindViewHolder(holder, position);

            int noteKey = mItemList.get(position).second;
            HashMap<String, Object> hash = null;
            // Looks up the map by key rather than position, since drag moves change positions.
            for (int i = 0; i < mTitleList.size(); i++) {

                hash = mTitleList.get(i);
                if (noteKey == (int)hash.get("C_NOTE_KEY")) {

                    break;
                }
            }


            holder.txtMain.setText((String)hash.get("KEY_TITLE"));
            holder.txtSub.setText((String)hash.get("KEY_INFOS"));

            holder.viewDesign.setBackgroundResource(Utils.getDesignId(NoteTitle.this, (String)hash.get("C_NOTE_DESIGN")));

            // The map is captured for the row's menu button.
            final HashMap<String, Object> fhash = hash;
            holder.imgMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // メニュー表示
                    showTitleMenu(fhash, v);
                }
            });


            // In select mode the menu icon is swapped for a check indicator showing the map's
            // state.
            if (mOpeMode == Defines.OpeMode.SELECT) {
                holder.imgMenu.setVisibility(View.GONE);
                holder.imgCheck.setVisibility(View.VISIBLE);
                boolean isChecked = (boolean)hash.get("KEY_IS_CHECKED");
                setChecked(holder.imgCheck, isChecked);
            } else {
                holder.imgMenu.setVisibility(View.VISIBLE);
                holder.imgCheck.setVisibility(View.GONE);
            }

            // Trashed notes have no drag handle because the trash is ordered by deletion time, not
            // sequence.
            if (mActiveMenu == Defines.ActiveMenu.TRASH) {

                holder.imgDrag.setVisibility(View.GONE);
            } else {

                holder.imgDrag.setVisibility(View.VISIBLE);
            }

            // The tag lets the click handlers find the note's key from the row view.
            holder.itemView.setTag(mItemList.get(position));
        }

        /**
         * The first element is the stable id the drag library uses to track items while moving
         * them.
         */
        @Override
        public long getUniqueItemId(int position) {
            return mItemList.get(position).first;
        }

        /**
         * Checked shows a white check on an accent-colored oval; unchecked clears both image and
         * background.
         */
        private void setChecked(ImageView imgCheck, boolean isChecked) {

            if (isChecked) {
                // チェック済

                imgCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_white_24));
                imgCheck.setBackgroundDrawable(Utils.getShapeOvalDrawable(mColorAccent));
            } else {

                imgCheck.setImageDrawable(null);
                imgCheck.setBackgroundDrawable(null);
            }
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {

            LinearLayout layoutNote;
            TextView txtMain;
            TextView txtSub;
            View viewDesign;
            ImageView imgMenu;
            ImageView imgCheck;
            ImageView imgDrag;

            ViewHolder(final View itemView) {
                // Drag starts from the img_drag handle, and also on long press when
                // mDragOnLongPress is set.
                super(itemView, mGrabHandleId, mDragOnLongPress);
                txtMain = (TextView) itemView.findViewById(R.id.txt_main);
                txtSub = (TextView) itemView.findViewById(R.id.txt_sub);
                viewDesign = itemView.findViewById(R.id.view_design);
                imgMenu = (ImageView) itemView.findViewById(R.id.img_menu);
                imgCheck = (ImageView) itemView.findViewById(R.id.img_check);
                imgDrag = (ImageView) itemView.findViewById(R.id.img_drag);

                layoutNote = itemView.findViewById(R.id.layout_note);

                ViewGroup.LayoutParams params = layoutNote.getLayoutParams();
                // Grid types 0 and 1 force their fixed cell size; list type 2 keeps the layout's
                // own size.
                if (mNoteListType == 0) {

                    params.width = (int)getResources().getDimension(R.dimen.grid_note_width);
                    params.height = (int)getResources().getDimension(R.dimen.grid_note_height);
                } else if (mNoteListType == 1) {

                    params.width = (int)getResources().getDimension(R.dimen.grid_note_wide_width);
                    params.height = (int)getResources().getDimension(R.dimen.grid_note_wide_height);
                }
                layoutNote.setLayoutParams(params);

            }

            /**
             * In select mode a tap toggles the note's check and redraws only this icon, and once
             * the count reaches 0 select mode ends. In normal mode it opens the note.
             */
            @Override
            public void onItemClicked(View view) {

                Pair tag = (Pair) itemView.getTag();

                for (int i = 0; i < mTitleList.size(); i++) {

                    HashMap<String, Object> hash = mTitleList.get(i);

                    if ((int)tag.second == (int)hash.get("C_NOTE_KEY")) {

                        if (mOpeMode == Defines.OpeMode.SELECT) {

                            boolean isChecked = (boolean) hash.get("KEY_IS_CHECKED");
                            hash.put("KEY_IS_CHECKED", !isChecked);
                            mTitleList.set(i, hash);
                            setChecked(imgCheck, !isChecked);
                        } else {

                            //タップイベント
                            selectListItem(view, hash);
                        }

                        break;
                    }
                }

                if (mOpeMode == Defines.OpeMode.SELECT) {
                    // The count also refreshes the title; when it reaches 0, cancelSelectMode
                    // leaves select mode.
                    int selectedCount = refreshSelectedMessage();
                    if (selectedCount == 0) {

                        // モードを抜ける
                        cancelSelectMode();
                    }
                }

            }

            /**
             * A long press in normal mode checks the pressed note and enters select mode. It
             * returns true in both modes, so the long press is consumed either way.
             */
            @Override
            public boolean onItemLongClicked(View view) {

                if (mOpeMode == Defines.OpeMode.NORMAL) {

                    Pair tag = (Pair) itemView.getTag();

                    for (int i = 0; i < mTitleList.size(); i++) {

                        HashMap<String, Object> hash = mTitleList.get(i);

                        if ((int)tag.second == (int)hash.get("C_NOTE_KEY")) {

                            hash.put("KEY_IS_CHECKED", true);
                            mTitleList.set(i, hash);

                            break;
                        }
                    }

                    // The rebind shows check indicators on every row, with only the pressed one
                    // checked.
                    changeMode(Defines.OpeMode.SELECT, true);

                    return true;
                } else {

                    return true;
                }
            }
        }
    }


    /**
     * Only when setup succeeds, in-app purchases are queried, and an owned "product_edition" sets
     * the edition flag. Any unacknowledged purchase of it is acknowledged. A successful setup
     * always stores the flag, so a failed or empty query stores false.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            boolean isPurchase = false;
            Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if ((purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchasesResult.getPurchasesList() != null) && (purchasesResult.getPurchasesList().size() > 0)) {
                isPurchase = false;
                for (Purchase purchase: purchasesResult.getPurchasesList()) {

                    // Other product ids are ignored.
                    switch (purchase.getSku()) {
                        case "product_edition":

                            isPurchase = true;

                            // Only unacknowledged purchases are acknowledged; the result arrives
                            // in onAcknowledgePurchaseResponse.
                            if (!purchase.isAcknowledged()) {

                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, NoteTitle.this);
                            }

                            break;
                    }
                }
            }

            // Saves the edition flag through Utils.
            Utils.updateProductEditionFlg(this, isPurchase, mPrefs);
        }
    }

    /**
     * No reconnect is attempted here; the connection is started once in onCreate.
     */
    @Override
    public void onBillingServiceDisconnected() {

    }

    /**
     * Purchase updates are not handled on this screen.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    /**
     * The acknowledgement result is not checked.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

    }
}
