/*
 * Shows a dialog where the user picks the delimiter, character set and header-row option and, for
 * data imports, the date and time formats for a file import; OK hands these settings to the
 * hosting activity through EventListener. newInstance stores the file URI and import kind as
 * arguments, which onCreate reads back along with saved preferences before reading a text preview
 * of the file in the stored charset. onCreateDialog then builds the spinners, presets the
 * delimiter from the file extension and shows the preview. onShow and onItemSelected keep the OK
 * button disabled while the preview is empty, and choosing another charset re-reads the preview in
 * that charset.
 */
package com.drarofen.notemade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ファイルのインポート条件設定ダイアログ
 */
public class ImportConditionDialog extends DialogFragment
        implements DialogInterface.OnShowListener,
        Spinner.OnItemSelectedListener {

    /**
     * Implemented by the hosting activity: onAttach casts the activity to this type, and the OK
     * button calls it once with the chosen settings.
     */
    public interface EventListener {
        /**
         * For note imports, dateformat and timeformat are null and isFirstRowTitle follows the
         * checkbox; for data imports isFirstRowTitle is always true and both formats are patterns
         * taken from the resource arrays.
         */
        void onOkImportCondition(String delimiter, String charset,
                                 boolean isFirstRowTitle,
                                 String dateformat, String timeformat);
    }

    /**
     * Argument keys written by newInstance and read back in onCreate; the URI travels as its
     * string form.
     */
    public static final String FILE_URI = "FILE_URI";                       // インポートファイルのURI
    public static final String IS_NOTE_IMPORT = "IS_NOTE_IMPORT";           // ノートのインポートならTRUE、データのインポートならFALSE

    EventListener mEventListener;
    private AlertDialog mDialog;                                            // ダイアログ

    SharedPreferences mPrefs;

    private CheckBox mChkFirstRowTitle;
    /**
     * Charset names in the same order as the charset spinner's items, so a spinner position
     * indexes this list directly.
     */
    private ArrayList<String> mCharsetList;
    private Spinner mSpnDelimiter;
    private Spinner mSpnCharset;                                            // 文字コード
    /**
     * Used both to decode the preview and as the charset passed to the listener; it starts from
     * the KEY_FILE_CHARSET preference and changes when the charset spinner selection changes.
     */
    private String mCharset;                                                // 文字コード名
    private Spinner mSpnDateFormat;
    private Spinner mSpnTimeFormat;
    /**
     * Pattern strings from resources; the spinners display sample dates formatted with these, and
     * the OK handler maps a selected position back into these arrays.
     */
    private String[] mDateFormatArray;
    private String[] mTimeFormatArray;

    private Uri mFileUri = null;
    private boolean mIsNoteImport;
    private TextView mTxtFilePreview;
    /**
     * Holds at most PREVIEW_MAX_ROWS lines, each ended by a newline; it is an empty string when
     * the file is empty or nothing could be read before an error.
     */
    private String mPreviewData;
    public final static int PREVIEW_MAX_ROWS = 100;

    /**
     * インスタンスを作成
     */
    public static ImportConditionDialog newInstance(Uri uri, boolean isNoteImport) {
        ImportConditionDialog dialog = new ImportConditionDialog();

        // 引数を設定
        Bundle arguments = new Bundle();
        // uri must be non-null, since toString is called on it here.
        arguments.putString(FILE_URI, uri.toString());
        arguments.putBoolean(IS_NOTE_IMPORT, isNoteImport);
        dialog.setArguments(arguments);

        return dialog;
    }

    /**
     * コンストラクタ
     */
    public ImportConditionDialog() {
    }

    /**
     * コンテキストをアタッチ
     *
     * @param activity フラグメントがアタッチされているコンテキスト
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // "リスナーとしての機能"を持っているかチェック
        try {
            // A host that does not implement EventListener fails here with a message naming the
            // activity, rather than later on OK.
            mEventListener = (EventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EventListener");
        }
    }

    /**
     * 作成処理をおこなう
     *
     * @param savedInstanceState 利用可能な場合、Activityが以前保存した状態
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // 引数からメンバに
        Bundle arguments = getArguments();
        if (arguments != null) {
            mFileUri = Uri.parse(arguments.getString(FILE_URI));
            mIsNoteImport = arguments.getBoolean(IS_NOTE_IMPORT);
        }

        // 環境設定を読み込み
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to the charset named in the string resource when no preference has been
        // saved.
        mCharset = mPrefs.getString("KEY_FILE_CHARSET", getString(R.string.file_charset_name));

        // 日付時刻の形式リスト
        mDateFormatArray = getResources().getStringArray(R.array.date_format_array);
        mTimeFormatArray = getResources().getStringArray(R.array.time_format_array);

        // ファイルプレビューデータを作成
        mPreviewData = getFilePreviewData();
    }

    /**
     * ダイアログを作成
     *
     * @param savedInstanceState 利用可能な場合、以前に保存された状態
     * @return Dialog ダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // ダイアログのカスタムアラート
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The view is inflated without a parent because the AlertDialog supplies its own
        // container.
        View view = inflater.inflate(R.layout.import_condition_dialog, null);

        builder.setView(view);
        builder.setTitle(R.string.title_file_import)                              // タイトルを設定
                .setNegativeButton(android.R.string.cancel,                         // 取消ボタンを設定
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 取消ボタン
                            }
                        });

        // 設定ダイアログを閉じる "OK" ボタンを設定
        // It is enabled only while the preview shows text (onShow, onItemSelected).
        builder.setView(view).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    // Reads every widget at click time, so whatever the spinners and checkbox show
                    // when OK is pressed is what gets reported.
                    public void onClick(DialogInterface dialog, int id) {

                        String delimiter;
                        // Position 0 maps to a comma and any other position to a tab character.
                        if (mSpnDelimiter.getSelectedItemPosition() == 0)
                            delimiter = ",";
                        else
                            delimiter = "\t";

                        if (mIsNoteImport) {
                            mEventListener.onOkImportCondition(
                                    delimiter,
                                    mCharset,
                                    mChkFirstRowTitle.isChecked(),
                                    null,
                                    null);
                        }
                        else {
                            // The date and time adapters were built from these same arrays in the
                            // same order, so the selected position picks the matching pattern.
                            String dateformat = mDateFormatArray[mSpnDateFormat.getSelectedItemPosition()];
                            String timeformat = mTimeFormatArray[mSpnTimeFormat.getSelectedItemPosition()];
                            mEventListener.onOkImportCondition(
                                    delimiter,
                                    mCharset,
                                    true,   // 先頭行をタイトルとみなす
                                    dateformat,
                                    timeformat);
                        }
                    }
                });

        // 区切り文字
        mSpnDelimiter = (Spinner) view.findViewById(R.id.spn_delimiter);
        String extension = "";
        // For content URIs the extension comes from the MIME type the resolver reports, e.g.
        // text/plain gives "txt"; otherwise it is taken from the URI path.
        if (mFileUri.getScheme().equals("content")) {
            String mimeType = getActivity().getContentResolver().getType(mFileUri);
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        else {
            // Rebuilding the path as a file URL lets getFileExtensionFromUrl read its extension,
            // e.g. /storage/a.txt gives "txt".
            Uri uri = Uri.fromFile(new File(mFileUri.getPath()));
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        // Only a "txt" extension, in any letter case, preselects tab; any other extension, or
        // none, preselects comma.
        if (extension != null && extension.toLowerCase().equals("txt"))
            mSpnDelimiter.setSelection(1);
        else
            mSpnDelimiter.setSelection(0);

        // 文字コード
        mSpnCharset = (Spinner) view.findViewById(R.id.spn_charset);
        mCharsetList = new ArrayList<>();
        int charsetPos = 0;
        // availableCharsets returns a map sorted by canonical name, so the spinner lists charsets
        // alphabetically.
        Map<String, Charset> charsets = Charset.availableCharsets();
        for (Charset ch : charsets.values()) {
            mCharsetList.add(ch.name());
            // If the stored charset matches no available name, charsetPos stays 0 and the first
            // charset is selected.
            if (ch.name().equals(mCharset))
                charsetPos = mCharsetList.size() - 1;
        }
        ArrayAdapter adapter = new ArrayAdapter(
                getActivity(), android.R.layout.simple_spinner_dropdown_item,
                mCharsetList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnCharset.setAdapter(adapter);
        mSpnCharset.setSelection(charsetPos);
        mSpnCharset.setOnItemSelectedListener(this);

        // 先頭行をタイトルとみなす
        mChkFirstRowTitle = (CheckBox) view.findViewById(R.id.chk_first_row_title);
        // The header-row box starts checked each time the dialog is built.
        mChkFirstRowTitle.setChecked(true);

        // 日時フォーマット
        TextView lblDateFormat = view.findViewById(R.id.lbl_date_format);
        TextView lblTimeFormat = view.findViewById(R.id.lbl_time_format);
        mSpnDateFormat = view.findViewById(R.id.spn_date_format);
        mSpnTimeFormat = view.findViewById(R.id.spn_time_format);
        // A note import hides the date and time choices; a data import hides the header-row box
        // instead, because the OK handler always passes true for it.
        if (mIsNoteImport) {
            lblDateFormat.setVisibility(View.GONE);
            lblTimeFormat.setVisibility(View.GONE);
            mSpnDateFormat.setVisibility(View.GONE);
            mSpnTimeFormat.setVisibility(View.GONE);
        }
        else {
            mChkFirstRowTitle.setVisibility(View.GONE);
            // Each spinner label is the sample date formatted with the pattern at the same index,
            // so the user picks a pattern by seeing its output.
            String[] dateStrArray = new String[mDateFormatArray.length];
            for (int i = 0; i < mDateFormatArray.length; i++) {
                SimpleDateFormat sdf = new SimpleDateFormat(mDateFormatArray[i]);
                dateStrArray[i] = sdf.format(Utils.getSampleDate());
            }
            adapter = new ArrayAdapter(
                    getActivity(), android.R.layout.simple_spinner_dropdown_item,
                    dateStrArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpnDateFormat.setAdapter(adapter);
            // The saved KEY_DATE_FORMAT pattern, or the first pattern when none is saved, is
            // looked up to choose the initial item.
            int datePos = Utils.getArrayPos(mDateFormatArray,
                    mPrefs.getString("KEY_DATE_FORMAT", mDateFormatArray[0]));
            mSpnDateFormat.setSelection(datePos);
            mSpnDateFormat.setOnItemSelectedListener(this);

            dateStrArray = new String[mTimeFormatArray.length];
            for (int i = 0; i < mTimeFormatArray.length; i++) {
                SimpleDateFormat sdf = new SimpleDateFormat(mTimeFormatArray[i]);
                dateStrArray[i] = sdf.format(Utils.getSampleDate());
            }
            adapter = new ArrayAdapter(
                    getActivity(), android.R.layout.simple_spinner_dropdown_item,
                    dateStrArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpnTimeFormat.setAdapter(adapter);
            // Same lookup as for dates, using KEY_TIME_FORMAT and the first time pattern as the
            // default.
            int timePos = Utils.getArrayPos(mTimeFormatArray,
                    mPrefs.getString("KEY_TIME_FORMAT", mTimeFormatArray[0]));
            mSpnTimeFormat.setSelection(timePos);
            mSpnTimeFormat.setOnItemSelectedListener(this);
        }

        // ファイルプレビュー
        mTxtFilePreview = (TextView) view.findViewById(R.id.txt_file_preview);
        // The preview read in onCreate is shown as soon as the view exists.
        mTxtFilePreview.setText(mPreviewData);

        mDialog = builder.create();
        // The positive button can only be fetched once the dialog is shown, so disabling it is
        // deferred to onShow.
        mDialog.setOnShowListener(this);
        return mDialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Covers both an empty file and a read that failed before any line came back.
        if (mPreviewData == null || mPreviewData.equals("")) {
            Button btn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setEnabled(false);
        }

    }

    /**
     * Opens the URI through the content resolver, decodes it with mCharset and appends each line
     * plus "\n", stopping after PREVIEW_MAX_ROWS lines; a 250-line file yields its first 100. On
     * an exception, such as an unsupported charset name, a message is shown and the lines read so
     * far are returned.
     */
    private String getFilePreviewData() {

        String ret = "";
        InputStream inputStream = null;

        try {
            List<String> lineList = new ArrayList<>();
            inputStream = getActivity().getContentResolver().openInputStream(mFileUri);
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(inputStream, mCharset));

            String line = "";
            int rowCnt = 0;
            while ((line = br.readLine()) != null) {
                // readLine strips the original line terminator, so the preview always uses "\n"
                // whatever endings the file has.
                ret += line + "\n";
                rowCnt++;
                // The count is tested after appending, so exactly PREVIEW_MAX_ROWS lines are kept,
                // not one fewer.
                if (rowCnt >= PREVIEW_MAX_ROWS)
                    break;
            }

        } catch (Exception e) {
            Utils.exceptionShowMessage(e, getActivity());
        } finally {
            // Closing the underlying stream releases the file; the reader wrapping it is not
            // closed separately.
            IOUtils.closeQuietly(inputStream);
        }
        return ret;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The date and time spinners share this listener, but only the charset spinner triggers
        // work here; the format choices are read when OK is pressed.
        if (parent.getId() == R.id.spn_charset) {
            mCharset = mCharsetList.get(mSpnCharset.getSelectedItemPosition());
            mPreviewData = getFilePreviewData();
            mTxtFilePreview.setText(mPreviewData);
            // Re-evaluates the OK button after each re-read, so switching to a charset that yields
            // text enables it again.
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!mPreviewData.equals(""));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
