/*
 * Browses the external storage directory tree in a dialog, listing folders and, optionally
 * filtered by extension, files, and reports a chosen path back to the hosting activity through
 * EventListener. newInstance stores the arguments, onCreate reads them, turns the starting folder
 * into a path relative to the storage root and fills mFileList, and onCreateDialog builds the
 * views bound to that list. mCurrentDir is the shared state: item taps, the up button and folder
 * creation or deletion change or use it, then rebuild mFileList with getFileList and call
 * notifyDataSetChanged so CustomAdapter redraws the rows. The positive button acts by mode:
 * SELECT_FOLDER returns the current folder, OPEN requires the file to exist, and SAVE asks before
 * overwriting an existing file.
 */
package com.drarofen.notemade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * ファイルの選択、保存ファイル名の入力、フォルダ追加削除で使用するダイアログ
 */
public class FileSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener,  AdapterView.OnItemLongClickListener {

    /**
     * Keys of each row map in mFileList; getView reads FILE_NAME as the row text and IS_DIR (a
     * Boolean) to choose the icon.
     */
    private static final String FILE_NAME = "FILE_NAME";      //ファイル名を格納するキー名
    private static final String IS_DIR = "IS_DIR";          //ディレクトリ判別用のキー名

    /**
     * Argument bundle keys; the mode, title and action keys are string literals repeated in
     * newInstance and onCreate, so both places must change together.
     */
    private static final String FILE_TYPE = "KEY_FILE_TYPE";           //ファイル拡張子を格納するキー名
    /**
     * Meaning depends on mode: the initial file name for OPEN and SAVE, the starting folder for
     * SELECT_FOLDER.
     */
    private static final String DEFAULT_VALUE = "DEFAULT_VALUE";         //デフォルト値を格納するキー名
    private static final String FILE_ACTION  = "FILE_ACTION";            //ファイル選択のアクションを格納するキー名

    private String mExternalStoragePath;                            //外部ストレージパス
    /**
     * Absolute external storage path set in onCreate; every path is built as mRootDir + "/" +
     * mCurrentDir.
     */
    private String mRootDir;                                        //選択で指定されたルートディレクトリ
    /**
     * Path relative to mRootDir with no leading slash, segments joined by "/", and "" meaning the
     * root itself, e.g. "Notes/Work".
     */
    private String mCurrentDir;                                     //選択中のディレクトリ

    private String mTitle;                                          //ダイアログタイトル
    /**
     * An extension matches when the file's extension after the last dot, lowercased, equals an
     * entry exactly, so entries must be lowercase and dot-free: {"txt"} shows "Memo.TXT".
     */
    private String[] mFileType;                          //ファイル拡張子にfilterをかける(nullなら全て表示)
    private Defines.FileOpeMode mFileOpeMode;                              //操作モード

    private Bitmap mFileIcon;                                       //ファイルのアイコン
    private Bitmap mDirIcon;                                        //フォルダのアイコン

    private TextView mTxtCurrentDir;                                //カレントディレクトリ

    private EditText mEditFileName;                                 //ファイル名の編集
    private ListView mListFile;                                     //ファイルリスト

    private TextView mTxtFolder;                                    //選択しているフォルダ

    /**
     * One map per visible entry in sorted order; its index equals the ListView position used by
     * the click handlers and getView.
     */
    private ArrayList<HashMap<String, Object>> mFileList;           //ファイルリスト
    private CustomAdapter mListAdp;                                 //ListViewのアダプタ

    private String mFileName;                                       //ファイル名初期値

    private Defines.FileAction mFileAction;

    /**
     * Set in onAttach from the host activity and called from the positive button and the overwrite
     * confirmation.
     */
    EventListener mEventListener;

    /**
     * static instantiation method; plus parameters
     * @return new Dialog
     */
    public static FileSelectDialog newInstance(Defines.FileOpeMode mode, String[] fileType, String defaultValue, String title, Defines.FileAction action) {

        // Arguments travel in a Bundle so they survive recreation of the fragment; onCreate reads
        // them back under the same keys.
        FileSelectDialog dialog = new FileSelectDialog();
        Bundle bundle = new Bundle();

        bundle.putSerializable("FILE_OPE_MODE", mode);

        bundle.putStringArray(FILE_TYPE, fileType);
        bundle.putString(DEFAULT_VALUE, defaultValue);
        bundle.putString("KEY_TITLE", title);
        bundle.putSerializable("KEY_FILE_ACTION", action);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * 選択されたときに使用するリスナー
     */
    public interface EventListener {
        /**
         * action is the value given to newInstance; filePath is absolute, the folder in
         * SELECT_FOLDER mode and the file otherwise.
         */
        void onFileSelected(Defines.FileAction action , String filePath);
    }

    /**
     * EventListenerをアタッチします。
     * @param activity Activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement EventListener; a failed cast is rethrown with a
            // message naming the activity.
            mEventListener = (EventListener)activity;
        } catch(ClassCastException e) {
            //EventListenerの実装がない場合例外がスローされる
            throw new ClassCastException(activity.toString() + " must implement EventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();

        // With no arguments the mode, title, filter and action stay null and the browse starts at
        // the root.
        if (arguments != null) {
            mFileOpeMode = (Defines.FileOpeMode)arguments.getSerializable("FILE_OPE_MODE");

            // In OPEN and SAVE the default value is a file name, so browsing always starts at the
            // storage root.
            if (mFileOpeMode == Defines.FileOpeMode.OPEN || mFileOpeMode == Defines.FileOpeMode.SAVE) {
                mFileName = arguments.getString(DEFAULT_VALUE);
                mCurrentDir = null;

            } else if (mFileOpeMode == Defines.FileOpeMode.SELECT_FOLDER) {

                // This may be an absolute path; the block below turns it into a path relative to
                // the root.
                mCurrentDir = arguments.getString(DEFAULT_VALUE);
            }

            mFileType = arguments.getStringArray(FILE_TYPE);
            mTitle = arguments.getString("KEY_TITLE");

            mFileAction = (Defines.FileAction) arguments.getSerializable("KEY_FILE_ACTION");
        }

        // The root is fixed to external storage in every mode, and the up button stops at "", so
        // navigation never rises above it.
        mRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        if (mCurrentDir != null) {
            // Removes the root path text, e.g. root "/storage/emulated/0" and value
            // "/storage/emulated/0/Notes" give "/Notes", and the next step trims that to "Notes".
            mCurrentDir = mCurrentDir.replaceAll(mRootDir, "");

            // The length check keeps substring from failing when the value equalled the root and
            // is now empty.
            if (mCurrentDir.length() >= 1) {

                if (mCurrentDir.substring(0, 1).equals("/")) {
                    //ディレクトリ始点の「/」は削除
                    mCurrentDir = mCurrentDir.substring(1);
                }
            }

        } else {
            // No starting folder given, so browsing begins at the root.
            mCurrentDir = "";
        }

        // The adapter keeps this same list instance, so later refreshes clear and refill it rather
        // than replace it.
        mFileList = new ArrayList<HashMap<String, Object>>();
        // Must run after mCurrentDir is normalised, since it lists mRootDir + "/" + mCurrentDir.
        getFileList();  //ファイル一覧を取得

        //リストビューとのデータ紐付け。行に表示したいデータを指定
        mListAdp = new CustomAdapter(getActivity(), mFileList, R.layout.row_file_dir, new String[]{FILE_NAME,  IS_DIR },
                new int[]{R.id.txt_file, R.id.img_icon});

        // Decoded once here and shared by every row that getView binds.
        mDirIcon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_folder_black_24dp);
        mFileIcon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_insert_drive_file_black_24dp);
    }

    /*
    * ダイアログ生成のコールバック
    */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity parent = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);

        LayoutInflater inflater = LayoutInflater.from(parent);
        final View dialogView = inflater.inflate(R.layout.file_select_dialog, null);

        // The positive button label follows the mode; open, save or a plain OK.
        int okButton = 0;

        if (mFileOpeMode == Defines.FileOpeMode.OPEN) {
            okButton = R.string.open;
        } else if (mFileOpeMode == Defines.FileOpeMode.SAVE) {
            okButton = R.string.save;
        } else if  (mFileOpeMode == Defines.FileOpeMode.SELECT_FOLDER) {
            okButton = android.R.string.ok;
        }

        builder.setView(dialogView)
                .setTitle(mTitle)
                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Folder mode returns the current folder; at the root no slash is
                        // appended, so the result is exactly mRootDir, otherwise e.g. mRootDir +
                        // "/Notes".
                        if (mFileOpeMode == Defines.FileOpeMode.SELECT_FOLDER) {

                            mEventListener.onFileSelected(mFileAction, mRootDir + (mCurrentDir.equals("") ? "" : "/" + mCurrentDir));
                            return;
                        }

                        // The name comes from the text field, not the list selection; tapping a
                        // file only copies its name into this field.
                        String fileName = mEditFileName.getText().toString();
                        // Empty names and names starting with a dot end the handler with no
                        // callback, and the dialog still closes.
                        if (fileName.equals("") || fileName.substring(0, 1).equals(".")) {
                            return;
                         }

                        // At the root mCurrentDir is "", giving two slashes in a row, e.g.
                        // mRootDir + "//memo.txt"; File accepts that for the existence check and
                        // the listener receives the string as built.
                        final String fFilePath =  mRootDir + "/" + mCurrentDir + "/" + fileName;

                        if (mFileOpeMode == Defines.FileOpeMode.OPEN) {
                            // Only an existing file is reported; otherwise an error message is
                            // shown and the dialog still closes.
                            if (isFileExists(fFilePath))  mEventListener.onFileSelected(mFileAction, fFilePath);
                            else  Utils.showErrorMessage(getActivity(), getString(R.string.msg_file_not_found));

                        } else if (mFileOpeMode == Defines.FileOpeMode.SAVE) {

                            // An existing file needs confirmation in a second dialog and the
                            // callback fires only on its OK; a new file is reported at once.
                            if (isFileExists(fFilePath)) {
                                // The message is built with String.format, inserting the full path
                                // into the msg_file_update text.
                                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.title_confirm)  // タイトル
                                        .setMessage(String.format(getString(R.string.msg_file_update), fFilePath))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mEventListener.onFileSelected(mFileAction, fFilePath);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //上書き不可の場合、処理なし
                                            }
                                        })
                                        .create();
                                // 表示
                                alertDialog.show();
                            } else {
                                mEventListener.onFileSelected(mFileAction, fFilePath);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //キャンセルがクリックされたときは処理なし
                    }
                });

        //各種Viewのインスタンス
        mTxtCurrentDir = (TextView)dialogView.findViewById(R.id.txt_currentDir);
        // Shows the relative path, which is empty at the root.
        mTxtCurrentDir.setText(mCurrentDir);
        TextView lblFile =  (TextView)dialogView.findViewById(R.id.lbl_file);
        mEditFileName = (EditText)dialogView.findViewById(R.id.edit_fileName);
        final TextView lblFolder = (TextView)dialogView.findViewById(R.id.lbl_folder);

        mTxtFolder = (TextView)dialogView.findViewById(R.id.txt_folder);

        //モードによって表示切替
        if (mFileOpeMode == Defines.FileOpeMode.SELECT_FOLDER) {
            lblFile.setVisibility(View.GONE);
            mEditFileName.setVisibility(View.GONE);

            mTxtFolder.setText(mCurrentDir);
        } else {
            //フォルダ名表示を非表示

            lblFolder.setVisibility(View.GONE);
            mTxtFolder.setVisibility(View.GONE);

            // Prefills the default name passed for OPEN or SAVE, or leaves the field empty when
            // none was given.
            mEditFileName.setText(mFileName == null ? "" : mFileName);
        }

        //ListViewのインスタンス
        mListFile = (ListView)dialogView.findViewById(R.id.list_file);

        mListFile.setOnItemClickListener(this);
        mListFile.setOnItemLongClickListener(this);

        mListFile.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListFile.setScrollingCacheEnabled(false);

        //空のときのメッセージ
        View txtEmpty = dialogView.findViewById(R.id.txt_empty);
        // The empty view appears when mFileList has no rows, e.g. an empty folder or one whose
        // listing returned null.
        mListFile.setEmptyView(txtEmpty);
        mListFile.setAdapter(mListAdp);

        View btnUpDir = dialogView.findViewById(R.id.btn_upDir);
        btnUpDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //上位ディレクトリへ
                if (!mCurrentDir.equals("")) {
                    //最後の要素を除いたパスを組み立て直す
                    String dirs[] = mCurrentDir.split("/");

                    // Rebuilds the path without its last segment: "A/B/C" splits to three parts
                    // and the loop joins the first two into "A/B"; a single segment "A" gives "".
                    mCurrentDir = "";
                    for(int i =0; i < dirs.length - 1; i++) {
                        mCurrentDir = mCurrentDir + (i > 0 ? "/" : "") + dirs[i];
                    }

                    // mFileList must be refilled before notifyDataSetChanged, because the adapter
                    // reads that list directly.
                    getFileList();
                    mListAdp.notifyDataSetChanged();

                    mTxtCurrentDir.setText(mCurrentDir);

                    // The folder label mirrors the current folder only in folder mode, matching
                    // onItemClick.
                    if (mFileOpeMode == Defines.FileOpeMode.SELECT_FOLDER) {
                        mTxtFolder.setText(mCurrentDir);
                    }
                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) dialogView.findViewById(R.id.new_folder);

        //ファイル選択のときは新規フォルダは非表示
        if (mFileOpeMode == Defines.FileOpeMode.OPEN) {
            // Only OPEN hides the new folder button; SAVE and SELECT_FOLDER can create folders.
            fab.setVisibility(View.GONE);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddFolderDialog();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * ファイルが存在するかどうか
     * @param filePath ファイルパス
     * @return ファイルがあるならtrue
     */
    private boolean isFileExists(String filePath) {
        // Returns false when File throws, after the message is shown.
        boolean rc = false;
        try {
            File file = new File(filePath);

            rc = file.exists();

        } catch (Exception e) {
            Utils.exceptionShowMessage(e, getActivity());
        }

        return rc;
    }

    /**
     * ディレクトリ以下のファイルリストを取得します
     */
    private void getFileList() {

        try {
            // At the root this path ends in "/" because mCurrentDir is "".
            String currentDirPath = mRootDir + "/" + mCurrentDir;
            File targetDir = new File(currentDirPath);
            File[] fileList = targetDir.listFiles();

            // Cleared before the null check, so a folder that cannot be listed shows an empty list
            // rather than the previous one.
            mFileList.clear();

            //listFilesが失敗したときはfileListがnullになる
            if (fileList != null) {

                // Case-insensitive sort by name, with folders and files mixed rather than grouped.
                Arrays.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                    }
                });

                for (int i = 0; i < fileList.length; i++) {

                    boolean isOK = false;

                    // Folders always pass; only plain files are tested against the extension
                    // filter.
                    isOK = fileList[i].isDirectory();

                    if (fileList[i].isFile()) {
                        if (mFileType != null) {

                            String fileName = fileList[i].getName();
                            // The extension is the text after the last dot: "a.tar.gz" gives "gz",
                            // and a name with no dot is excluded while a filter is set.
                            int idx = fileName.lastIndexOf(".");
                            if (idx >= 0) {
                                String extension = fileName.substring(idx + 1).toLowerCase();
                                if (Arrays.asList(mFileType).contains(extension)) {
                                    isOK = true;
                                }
                            }
                        } else {
                            // Without a filter every plain file is shown.
                            isOK = true;
                        }
                    }

                    if (isOK) {
                        // IS_DIR is stored as a Boolean, which the click handlers and getView
                        // unbox.
                        HashMap<String, Object> map = new HashMap<String, Object>();

                        map.put(FILE_NAME, fileList[i].getName());
                        map.put(IS_DIR, fileList[i].isDirectory());

                        mFileList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            // An exception is reported to the user and the list keeps whatever rows were added
            // before it.
            Utils.exceptionShowMessage(e, getActivity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only taps on the file list are handled.
        if (parent.getId() == R.id.list_file) {
            //ファイルリストの場合
            HashMap<String, Object> map = mFileList.get(position);

            // A folder tap descends into it; a file tap only fills in its name.
            boolean isDir = (Boolean) map.get(IS_DIR);
            if (isDir) {

                // Appends the tapped folder: "" with "Notes" gives "Notes", and "Notes" with
                // "Work" gives "Notes/Work".
                mCurrentDir = mCurrentDir + (mCurrentDir.equals("") ? "" : "/") + (String) map.get(FILE_NAME);

                getFileList();

                mListAdp.notifyDataSetChanged();

                mTxtCurrentDir.setText(mCurrentDir);

                // The folder label follows the current folder in folder mode, so OK returns the
                // folder just entered.
                if (mFileOpeMode == Defines.FileOpeMode.SELECT_FOLDER) {
                    mTxtFolder.setText(mCurrentDir);
                }

            } else if (mFileOpeMode != Defines.FileOpeMode.SELECT_FOLDER) {
                //ファイル名を選択しているときのファイル名指定
                mEditFileName.setText((String) map.get(FILE_NAME));
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getId() == R.id.list_file) {
            //ファイルリストの場合
            HashMap<String, Object> map = mFileList.get(position);

            // Only folders offer deletion; a long press on a file does nothing.
            boolean isDir = (Boolean) map.get(IS_DIR);
            if (isDir) {
                confirmDeleteFolder((String) map.get(FILE_NAME));
            }
        }
        // Returning true consumes the long press, so no ordinary tap is also delivered for it.
        return true;
    }

    /**
     * フォルダ追加ダイアログ
     */
    private void showAddFolderDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View inputdialog = inflater.inflate(R.layout.input_value_dialog, null);

        //各種Viewのインスタンス
        final EditText editValue = (EditText)inputdialog.findViewById(R.id.edit_value);

        ImageButton btnClear = (ImageButton)inputdialog.findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear button only empties the input; nothing is created until OK.
                editValue.setText("");
            }
        });

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_add_folder)
                .setView(inputdialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text converted by Utils.convertSafeText is what addFolder receives
                        // as the folder name.
                        String safeValue = Utils.convertSafeText(editValue.getText().toString());

                        // On success a toast is shown and the list reloaded; on failure nothing is
                        // shown.
                        if (addFolder(safeValue)) {
                            Toast.makeText(getActivity(), getString(R.string.msg_created, getString(R.string.label_folder)), Toast.LENGTH_SHORT).show();

                            //表示のファイル一覧と選択フォルダ更新
                            getFileList();
                            // The list is refilled before this notify, the same order the up
                            // button uses.
                            mListAdp.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                // 作成
                .create()
                // 表示
                .show();
    }

    /**
     * フォルダを追加します。
     * @param folderName フォルダ名
     * @return 作成できたらtrue
     */
    private boolean addFolder(String folderName) {
        boolean rc = false;

        try {
            // Null or empty names return false, as does a name that already exists.
            if (folderName != null && !folderName.equals("")) {
                String path = mRootDir + "/" + (mCurrentDir.equals("") ? "" : mCurrentDir + "/") + folderName ;
                File dir = new File(path);
                if (!dir.exists()) {
                    // mkdir creates one folder and no missing parents; a false result leaves rc
                    // false.
                    if (dir.mkdir()) {
                        rc = true;
                    }
                }
            }

        } catch (Exception e) {
            Utils.exceptionShowMessage(e, getActivity());
        }

        return rc;
    }

    /**
     * フォルダの削除確認のダイアログ
     * @param fFolderName フォルダ名
     */
    private void confirmDeleteFolder(final String fFolderName) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.msg_confirm_delete)
                .setMessage(R.string.msg_cannot_undo)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Success shows a toast and reloads the list; failure shows an error
                        // message.
                        if (deleteFolder(fFolderName)) {
                            Toast.makeText(getActivity(), getString(R.string.msg_deleted, getString(R.string.label_folder)), Toast.LENGTH_SHORT).show();

                            //表示のファイル一覧と選択フォルダ更新
                            getFileList();
                            mListAdp.notifyDataSetChanged();
                        } else {
                            Utils.showErrorMessage(getActivity(), getString(R.string.msg_delete_ng, getString(R.string.label_folder)));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                // 作成
                .create()
                // 表示
                .show();
    }

    /**
     * フォルダを削除します。
     * @param folderName フォルダ名
     * @return 削除できたらtrue
     */
    private boolean deleteFolder(String folderName) {
        boolean rc = false;

        try {
            if (folderName != null && !folderName.equals("")) {
                String path = mRootDir + "/" + (mCurrentDir.equals("") ? "" : mCurrentDir + "/") + folderName ;
                File dir = new File(path);

                if (dir.exists()) {
                    // File.delete removes a folder only when it is empty, so a folder with
                    // contents returns false and the error message appears.
                    if (dir.delete()) {
                        rc = true;
                    }
                }
            }

        } catch (Exception e) {
            Utils.exceptionShowMessage(e, getActivity());
        }

        return rc;
    }

    /**
     * Holds a row's two views in its tag so rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView txtFile;
        ImageView imgIcon;
    }

    /**
     * 用意したレイアウトを使い、高速にListViewを組み立てるAdapter
     */

    public class CustomAdapter extends SimpleAdapter {
        /**
         * Assigned in getView whenever a new row is inflated.
         */
        LayoutInflater mLayoutInflater;

        /**
         * The data list passed here is mFileList, the same instance getView reads by position.
         */
        public CustomAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ListView passes a recycled row in convertView when one is available; a new row
            // is inflated only when it is null.
            View view = convertView;
            FileSelectDialog.ViewHolder holder;

            // Viewを使いまわししていない場合は、新規で作成
            if (view == null) {
                mLayoutInflater = LayoutInflater.from(getActivity().getBaseContext());
                view = mLayoutInflater.inflate(R.layout.row_file_dir, parent, false);
                holder = new FileSelectDialog.ViewHolder();

                holder.txtFile = (TextView)view.findViewById(R.id.txt_file);
                holder.imgIcon = (ImageView)view.findViewById(R.id.img_icon);
                view.setTag(holder);
            } else {
                holder = (FileSelectDialog.ViewHolder) view.getTag();
            }

            // Reads the row straight from mFileList, so its order must match the positions the
            // ListView asks for.
            HashMap<String, Object> map = mFileList.get(position);

            holder.txtFile.setText(((String) map.get(FILE_NAME)));

            boolean isDir = (Boolean) map.get(IS_DIR);
            if (isDir) {
                holder.imgIcon.setImageBitmap(mDirIcon);
                // Tints with SRC_ATOP, orange for folders and light brown for files; both image
                // and tint are set on every bind because a recycled row may have shown the other
                // kind.
                holder.imgIcon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.orange), PorterDuff.Mode.SRC_ATOP));
            } else {
                holder.imgIcon.setImageBitmap(mFileIcon);
                holder.imgIcon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.lightBrown), PorterDuff.Mode.SRC_ATOP));
            }

            return view;
        }
    }
}
