/*
 * Edits the properties of one note field: its name, type, unit, default value, choice items,
 * style, font size and common option flags. onCreate takes the field's HashMap from the arguments
 * and keeps a shallow copy as the baseline. onCreateView shows only the rows that fit the field
 * type and wires taps to dialogs, which write straight into the working map. The text inputs and
 * checkboxes are copied in only by updateFieldInfo, which onDestroy calls before it compares eight
 * columns with the baseline and, if any differ, hands the map to the host's EventListener.
 * Defaults and import formats are tab-separated strings whose layout depends on the type.
 */
package com.drarofen.notemade;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 項目のプロパティ編集Fragment
 */
public class NoteFieldFragment extends Fragment {
	
	// 引数キー 
	private static final String KEY_FIELD_INFO = "KEY_FIELD_INFO";
	/**
	 * Argument key for the edit mode; onCreate stores the value in mEditMode.
	 */
	private static final String KEY_EDIT_MODE = "KEY_EDIT_MODE";
	/**
	 * Argument key for the flag that picks which host activity class gets pagerRefresh after a
	 * type change.
	 */
	private static final String KEY_MULTI_SCREEN_FLG = "KEY_MULTI_SCREEN_FLG";
	
	// FragmentManagerタグ
	private static final String TAG_CHECK_ITEM_EDIT_DIALOG = "TAG_CHECK_ITEM_EDIT_DIALOG";
	
	/**
	 * Inflated once in onCreateView; every control and type-specific row is looked up through it.
	 */
	private View rootView;							// Fragmentのレイアウト
	
	/**
	 * Its text, passed through Utils.convertSafeText, replaces C_FIELD_NAME only when non-empty,
	 * so an emptied box keeps the old name.
	 */
	private EditText mEditName;						// 項目名
	/**
	 * Written back only for NUMBER fields, joined with the unit position as "unit\tposition".
	 */
	private EditText mEditUnit;						// 単位
	/**
	 * Its selected index becomes the part after the tab in C_NUMBER_UNIT; it starts at 1 when the
	 * stored unit has no tab.
	 */
	private Spinner mSpnUnitPos;					// 単位位置
	/**
	 * One editor is shared by TEXT, NUMBER, PHONE, MAIL, URL and LOCATION; onCreateView switches
	 * its input type per field type.
	 */
	private EditText mEditDefault;					// 既定値(文字列のみのタイプで使用)
	/**
	 * Shows how many choice items there are, not the items themselves.
	 */
	private TextView mTxtChoiceItem;				// 選択項目
	/**
	 * Tap target for the picker-based defaults: DATE, TIME, the date half of DATE_TIME, and
	 * CHOICE.
	 */
	private TextView mTxtDefault;					// 既定値
	/**
	 * Holds the time half of a DATE_TIME default and is hidden for DATE, TIME and CHOICE.
	 */
	private TextView mTxtDefaultSub;				// 既定値(サブ)
	/**
	 * Shows the entry of mFontSizeTextArray whose index is stored in C_TEXT_FONT.
	 */
	private TextView mTxtFontSize;					// 文字サイズ
	/**
	 * These three checkboxes are packed into C_COMMON_OPTION by updateFieldInfo and
	 * selectFieldType; right-align and copy are hidden for CHECK and PHOTO.
	 */
	private CheckBox mChkRightSide;					// 右寄せチェックボックス
	private CheckBox mChkUseCopy;					// コピー使用チェックボックス
	private CheckBox mChkHideLabel;					// ラベル非表示チェックボックス
	
	/**
	 * Supplies the user's preferred date and time patterns when a type change picks import
	 * formats, and is passed to Utils for display text.
	 */
	SharedPreferences mPrefs;
	/**
	 * Index into mDateFormatArray read from KEY_IMPORT_DATA_FORMAT, or 0 when nothing is stored;
	 * kept so DATE_TIME can rejoin both indexes.
	 */
	private int mDateFormatIdx;
	private int mTimeFormatIdx;
	/**
	 * Patterns loaded in onCreate. The position of a pattern, not its text, is what
	 * KEY_IMPORT_DATA_FORMAT stores.
	 */
	private String[] mDateFormatArray;
	private String[] mTimeFormatArray;
	
	/**
	 * Style labels whose position equals the C_TYPE_OPTION value: the resource list for NUMBER,
	 * and the single and multiple choice labels for CHOICE.
	 */
	private String[] mStyleNames;
	/**
	 * Its index is the decimal value stored in C_TEXT_FONT.
	 */
	private String[] mFontSizeTextArray;
	
	/**
	 * Working map shared by every dialog callback. It is also the object handed to the listener
	 * and returned by updateFieldInfo.
	 */
	private HashMap<String, Object> mFieldInfo;		// 項目情報
	/**
	 * Baseline taken in onCreate before any edit. onDestroy compares it with the working map to
	 * decide whether to notify.
	 */
	private HashMap<String, Object> mBkFieldInfo;	// 項目情報(バックアップ)
	
	/**
	 * The type this view was built for. It differs from C_FIELD_TYPE once selectFieldType has
	 * stored a new type, and updateFieldInfo checks for that.
	 */
	private String mFieldType;						// フィールド種別
	/**
	 * Assigned only for import fields, where the type label becomes tappable.
	 */
	private TextView mTxtFieldTypeEdit;				// フィールド種別(編集用)
	/**
	 * Assigned only for import DATE, TIME and DATE_TIME fields; tapping them opens the format
	 * dialogs.
	 */
	private TextView mTxtDateFormat;				// 日付フォーマット(編集用)
	private TextView mTxtTimeFormat;				// 時刻フォーマット(編集用)
	private TextView mTxtStyle;						// スタイル選択
	/**
	 * Filled from KEY_PREVIEW_DATA and shown only for import fields.
	 */
	private TextView mTxtDataPreview;				// データプレビュー
	
	/**
	 * Decides whether the type can be changed, whether the format and preview rows show, and
	 * whether the CHOICE item and default rows are hidden.
	 */
	private boolean mIsImportField;					// インポート項目か？
	/**
	 * selectFieldType casts the host to NoteEdit when this is true and to NoteField otherwise.
	 */
	private boolean mIsMultiScreen;					// マルチスクリーン表示か？
	
	private Defines.EditMode mEditMode;				// 編集モード
	
	// Activityにアタッチされる
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement EventListener; the cast below fails at attach time
		// otherwise.
		super.onAttach(activity);
		
        try {
        	// Kept so onDestroy can report changes to the host.
        	mEventListener = (EventListener)activity;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the activity lacking the interface.
            throw new ClassCastException(activity.toString() + " must implement EventListener");
        }
	}
	
	/**
	 * フラグメントを生成
	 * @param pFieldInfo HashMap 項目情報
	 */
	public static NoteFieldFragment newInstance(HashMap<String, Object> pFieldInfo, Defines.EditMode pEditMode, boolean pIsMultiScreen) {
		// Passes the map, the mode and the flag through the arguments Bundle, which the framework
		// keeps when it re-creates the fragment.
		NoteFieldFragment fragment = new NoteFieldFragment();
		
		Bundle args = new Bundle();
		// HashMap is Serializable, so the whole field map fits in one Bundle entry.
		args.putSerializable(KEY_FIELD_INFO, pFieldInfo);
		args.putSerializable(KEY_EDIT_MODE, pEditMode);
		args.putBoolean(KEY_MULTI_SCREEN_FLG, pIsMultiScreen);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * フラグメント生成時
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 引数で渡された項目情報を取得
		Bundle args = getArguments();
		if (args != null) {
			// Unchecked cast; the map must be the HashMap that newInstance stored.
			mFieldInfo = (HashMap<String, Object>)args.getSerializable(KEY_FIELD_INFO);
			mEditMode = (Defines.EditMode)args.getSerializable(KEY_EDIT_MODE);
			// Read here so later steps in the lifecycle can use it.
			mIsMultiScreen = args.getBoolean(KEY_MULTI_SCREEN_FLG);
			// Taken before any dialog can write to mFieldInfo. The clone is shallow, but edits
			// replace String values with put, so the backup keeps the old values.
			mBkFieldInfo = (HashMap<String, Object>)mFieldInfo.clone();
		}
		
		// 共通設定からデータを取得
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// 書式指定の文字列を取得
		mDateFormatArray = getResources().getStringArray(R.array.date_format_array);
		// Both arrays are index-aligned with the numbers stored in KEY_IMPORT_DATA_FORMAT.
		mTimeFormatArray = getResources().getStringArray(R.array.time_format_array);
	}
	
	/**
	 * 画面生成時
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// レイアウトを設定する
		rootView = inflater.inflate(R.layout.note_field_property, container, false);
		
		// 画面部品を取得する
		mEditName = (EditText)rootView.findViewById(R.id.edit_field_name);
		mEditUnit = (EditText)rootView.findViewById(R.id.edit_unit);
		mSpnUnitPos = (Spinner)rootView.findViewById(R.id.spn_unit_pos);
		mEditDefault = (EditText)rootView.findViewById(R.id.edit_default);
		mTxtStyle = (TextView)rootView.findViewById(R.id.txt_style);
		mTxtChoiceItem = (TextView)rootView.findViewById(R.id.txt_choice_item);
		mTxtDefault = (TextView)rootView.findViewById(R.id.txt_default);
		mTxtDefaultSub = (TextView)rootView.findViewById(R.id.txt_default_sub);
		mTxtFontSize = (TextView)rootView.findViewById(R.id.txt_font_size);
		mChkRightSide = (CheckBox)rootView.findViewById(R.id.chk_right_side);
		mChkUseCopy = (CheckBox)rootView.findViewById(R.id.chk_use_copy);
		mChkHideLabel = (CheckBox)rootView.findViewById(R.id.chk_hide_label);
		mTxtDataPreview = (TextView)rootView.findViewById(R.id.txt_data_preview);
		
		// インポートフィールドかどうかチェックする
		mIsImportField = (mFieldInfo.get("KEY_IMPORT_COLUMN_IDX") != null);
		
		// フィールドの種別名を設定する
		mFieldType = (String)mFieldInfo.get("C_FIELD_TYPE");
		// Normal fields show the type as plain text, while import fields swap to a tappable copy
		// so the type can be changed.
		TextView txtFieldType = (TextView)rootView.findViewById(R.id.txt_field_type);
		if (!mIsImportField) {
			txtFieldType.setText(NoteUtils.getFieldTypeName(getActivity(), mFieldType));
		} else {
			txtFieldType.setVisibility(View.GONE);
			mTxtFieldTypeEdit = (TextView)rootView.findViewById(R.id.txt_field_type_edit);
			mTxtFieldTypeEdit.setVisibility(View.VISIBLE);
			mTxtFieldTypeEdit.setText(NoteUtils.getFieldTypeName(getActivity(), mFieldType));
			mTxtFieldTypeEdit.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// 種別選択用ダイアログを表示する
					selectFieldType();
				}
			});
			
			// 日時フィールドの場合は条件表示用の項目を使用する
			if (mFieldType.equals("DATE") || mFieldType.equals("DATE_TIME") || mFieldType.equals("TIME")) {
				((TextView)rootView.findViewById(R.id.txt_import_condition)).setVisibility(View.VISIBLE);
				
				// Holds format indexes: a single index for DATE or TIME, and "dateIdx\ttimeIdx"
				// for DATE_TIME. For example, "2\t1" gives date index 2 and time index 1.
				String strImportFormat = (String)mFieldInfo.get("KEY_IMPORT_DATA_FORMAT");
				
				if (mFieldType.equals("DATE") || mFieldType.equals("DATE_TIME")) {
					// Falls back to the first pattern when no format is stored.
					mDateFormatIdx = 0;
					if (strImportFormat != null && !strImportFormat.equals("")) {
						if (mFieldType.equals("DATE_TIME")) {
							// The date index is the part before the tab.
							mDateFormatIdx = Integer.parseInt(strImportFormat.split("\t")[0]);
						} else {	// DATE
							mDateFormatIdx = Integer.parseInt(strImportFormat);
						}
					}
					((LinearLayout)rootView.findViewById(R.id.row_date_format)).setVisibility(View.VISIBLE);
					mTxtDateFormat = (TextView)rootView.findViewById(R.id.txt_date_format);
					// The row shows the sample date rendered in the chosen pattern rather than the
					// pattern text.
					mTxtDateFormat.setText(new SimpleDateFormat(mDateFormatArray[mDateFormatIdx]).format(Utils.getSampleDate()));
					mTxtDateFormat.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// タップされた際は、日付フォーマット選択ダイアログを表示する
							selectDateFormat();
						}
					});
				}
				// Not an else-if: DATE_TIME passes both blocks, so both format rows are shown.
				if (mFieldType.equals("DATE_TIME") || mFieldType.equals("TIME")) {
					mTimeFormatIdx = 0;
					if (strImportFormat != null && !strImportFormat.equals("")) {
						if (mFieldType.equals("DATE_TIME")) {
							// The time index is the part after the tab.
							mTimeFormatIdx = Integer.parseInt(strImportFormat.split("\t")[1]);
						} else {	// TIME
							mTimeFormatIdx = Integer.parseInt(strImportFormat);
						}
					}
					((LinearLayout)rootView.findViewById(R.id.row_time_format)).setVisibility(View.VISIBLE);
					mTxtTimeFormat = (TextView)rootView.findViewById(R.id.txt_time_format);
					mTxtTimeFormat.setText(new SimpleDateFormat(mTimeFormatArray[mTimeFormatIdx]).format(Utils.getSampleDate()));
					mTxtTimeFormat.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// タップされた際は、時刻フォーマット選択ダイアログを表示する
							selectTimeFormat();
						}
					});
				}
			}
		}
		
		// 項目名を設定
		mEditName.setText((String)mFieldInfo.get("C_FIELD_NAME"));
		
		// 文字サイズを設定
		mFontSizeTextArray = getResources().getStringArray(R.array.font_size_array);
		// C_TEXT_FONT must be a decimal index within the label array; for example, "1" shows the
		// second label.
		mTxtFontSize.setText(mFontSizeTextArray[Integer.parseInt((String)mFieldInfo.get("C_TEXT_FONT"))]);
		
		// 共通オプションから右寄せとコピー使用の設定値を取得して画面部品に反映
		HashMap<String, Object> hmCommonOption = NoteUtils.getCommonOptionMap((String)mFieldInfo.get("C_COMMON_OPTION"));
		// Each flag is unboxed, so the option map must hold all three keys as Booleans; a missing
		// key throws.
		if ((Boolean)hmCommonOption.get("KEY_RIGHT_SIDE_FLG")) {
			mChkRightSide.setChecked(true);
		} else {
			mChkRightSide.setChecked(false);
		}
		if ((Boolean)hmCommonOption.get("KEY_USE_COPY_FLG")) {
			mChkUseCopy.setChecked(true);
		} else {
			mChkUseCopy.setChecked(false);
		}
		if ((Boolean)hmCommonOption.get("KEY_HIDE_LABEL_FLG")) {
			mChkHideLabel.setChecked(true);
		} else {
			mChkHideLabel.setChecked(false);
		}
		 
		// 各種コントロールを取得
		LinearLayout rowChoiceItem = (LinearLayout)rootView.findViewById(R.id.row_choice_item);
		ConstraintLayout rowUnit = (ConstraintLayout)rootView.findViewById(R.id.row_unit);
		LinearLayout rowTypeOption = (LinearLayout)rootView.findViewById(R.id.row_type_option);
		ConstraintLayout rowEditDefault = (ConstraintLayout)rootView.findViewById(R.id.row_edit_default);
		ConstraintLayout rowBtnDefault = (ConstraintLayout)rootView.findViewById(R.id.row_btn_default);
		LinearLayout rowFontSize = (LinearLayout)rootView.findViewById(R.id.row_font_size);
		LinearLayout rowDataPreview = (LinearLayout)rootView.findViewById(R.id.row_data_preview);
		
		// 全ての部品を非表示にしておく
		rowChoiceItem.setVisibility(View.GONE);
		rowUnit.setVisibility(View.GONE);
		rowTypeOption.setVisibility(View.GONE);
		rowEditDefault.setVisibility(View.GONE);
		rowBtnDefault.setVisibility(View.GONE);
		// Font size stays visible by default; only PHOTO hides it.
		rowFontSize.setVisibility(View.VISIBLE);
		rowDataPreview.setVisibility(View.GONE);
		
		// 種別カラムのオプションと既定値を取得
		String strTypeOption = (String)mFieldInfo.get("C_TYPE_OPTION");
		String strDefaultValue = (String)mFieldInfo.get("C_DEFAULT_VALUE");
		
		// Each branch matches one of the type strings offered in selectFieldType.
		if (mFieldType.equals("TEXT")) {
			// テキスト（複数行）
			rowEditDefault.setVisibility(View.VISIBLE);
			
			// 既定値を表示する
			mEditDefault.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			mEditDefault.setText(strDefaultValue);
		} else if (mFieldType.equals("NUMBER")) {
			// 数値
			rowTypeOption.setVisibility(View.VISIBLE);
			rowUnit.setVisibility(View.VISIBLE);
			rowEditDefault.setVisibility(View.VISIBLE);
			
			// スタイル選択プルダウンを設定する
			mStyleNames = getResources().getStringArray(R.array.number_format_array);				
			
			int typePos;
			if (strTypeOption == null || strTypeOption.equals("")) {
				// An empty or missing NUMBER option means style index 1, as in selectStyle.
				typePos = 1;
			} else {
				typePos = Integer.parseInt(strTypeOption);
			}
			mTxtStyle.setText(mStyleNames[typePos]);
			
			// 単位アレイを分割する
			String strUnit = (String)mFieldInfo.get("C_NUMBER_UNIT");
			// Without a tab, the whole value is the unit and the position stays 1. For example,
			// "kg\t0" gives "kg" at position 0, while "kg" alone gives "kg" at position 1.
			int unitPos = 1;
			int tabPos = strUnit.indexOf("\t");
			if (tabPos >= 0) {
				// Limit -1 keeps an empty unit before the tab, so "\t0" yields "" and "0".
				String strUnits[] = strUnit.split("\t", -1);
				strUnit = strUnits[0];
				unitPos = Integer.parseInt(strUnits[1]);
			}
			
			// 単位を表示する
			mEditUnit.setText(strUnit);
			// The spinner index is the unit position, restored as stored.
			mSpnUnitPos.setSelection(unitPos);
			
			// 既定値を表示する
			mEditDefault.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			mEditDefault.setGravity(Gravity.CENTER_HORIZONTAL);
			NoteUtils.setControlNumberEditText(mEditDefault);
			if (strDefaultValue != null && !strDefaultValue.equals("")) {
				// The stored default always uses "." (see updateFieldInfo); parsing it and
				// formatting through Defines.nonFmt turns it back into display form.
				mEditDefault.setText(Defines.nonFmt.format(Double.parseDouble(strDefaultValue)));
			}
		} else if (mFieldType.equals("DATE")) {
			// 日付
			rowBtnDefault.setVisibility(View.VISIBLE);
			mTxtDefaultSub.setVisibility(View.GONE);
			
			// 既定値を表示する
			if (strDefaultValue != null && !strDefaultValue.equals("")) {
				// The first field is the mode and the second is the value. "1" shows the
				// current-date label, "2" shows the stored date, and "0" or anything else leaves
				// the text blank.
				String[] defaultValues = strDefaultValue.split("\t", -1);
				if (defaultValues[0].equals("1")) {
					mTxtDefault.setText(getString(R.string.current_date));
				} else if (defaultValues[0].equals("2")) {
					mTxtDefault.setText(Utils.getDateText(getActivity(), defaultValues[1], mPrefs));
				}
			}
		} else if (mFieldType.equals("TIME")) {
			// 時刻
			rowBtnDefault.setVisibility(View.VISIBLE);
			mTxtDefaultSub.setVisibility(View.GONE);
			
			// 既定値を表示する
			if (strDefaultValue != null && !strDefaultValue.equals("")) {
				// Same layout as DATE: the mode comes first and the fixed time second.
				String[] defaultValues = strDefaultValue.split("\t", -1);
				if (defaultValues[0].equals("1")) {
					mTxtDefault.setText(getString(R.string.current_time));
				} else if (defaultValues[0].equals("2")) {
					mTxtDefault.setText(Utils.getTimeText(getActivity(), defaultValues[1], mPrefs));
				}
			}
		} else if (mFieldType.equals("DATE_TIME")) {
			// 日時
			rowBtnDefault.setVisibility(View.VISIBLE);
			
			// 既定値を表示する
			if (strDefaultValue != null && !strDefaultValue.equals("")) {
				// A DATE_TIME default has four fields: date mode, date, time mode and time.
				// Indexes 2 and 3 are read without a check; the "0\t\t0\t" written by
				// selectFieldType splits into "0", "", "0" and "".
				String[] defaultValues = strDefaultValue.split("\t", -1);
				// 日付部分
				if (defaultValues[0].equals("1")) {
					mTxtDefault.setText(getString(R.string.current_date));
				} else if (defaultValues[0].equals("2")) {
					mTxtDefault.setText(Utils.getDateText(getActivity(), defaultValues[1], mPrefs));
				}
				// 時刻部分
				if (defaultValues[2].equals("1")) {
					mTxtDefaultSub.setText(getString(R.string.current_time));
				} else if (defaultValues[2].equals("2")) {
					mTxtDefaultSub.setText(Utils.getTimeText(getActivity(), defaultValues[3], mPrefs));
				}
			}
		} else if (mFieldType.equals("CHOICE")) {
			// 選択(チェックボックスまたはラジオスタイルを設定する)
			rowTypeOption.setVisibility(View.VISIBLE);
			
			// Import CHOICE fields keep only the style row; their items and default are not edited
			// here.
			if (!mIsImportField) {
				// 選択項目の設定行を表示する
				rowChoiceItem.setVisibility(View.VISIBLE);
				rowBtnDefault.setVisibility(View.VISIBLE);
				mTxtDefaultSub.setVisibility(View.GONE);
				
				// 既定値を表示する
				if (strDefaultValue != null && !strDefaultValue.equals("")) {
					// A multiple-choice default is tab-joined and is shown with the comma label
					// between items.
					mTxtDefault.setText(strDefaultValue.replaceAll("\t", getString(R.string.label_comma)));
				}
				
				// 選択項目の文字列を表示する
				refreshChoiceItemText();
			}
			
			// スタイル選択プルダウンを設定する
			mStyleNames = new String[]{getString(R.string.single_choice), getString(R.string.multiple_choice)};
			// Any option other than "1", including null or empty, selects single choice.
			int typePos = 0;
			if (strTypeOption != null && strTypeOption.equals("1")) {
				typePos = 1;
			}
			mTxtStyle.setText(mStyleNames[typePos]);
		} else if (mFieldType.equals("CHECK")) {
			// チェックボックス
			
			// チェックの場合は、右寄せコピー使用を非表示にする
			mChkRightSide.setVisibility(View.GONE);
			mChkUseCopy.setVisibility(View.GONE);
		} else if (mFieldType.equals("PHOTO")) {
			// 写真
			
			// 写真の場合は、文字サイズ・右寄せ・コピー使用を非表示にする
			rowFontSize.setVisibility(View.GONE);
			mChkRightSide.setVisibility(View.GONE);
			mChkUseCopy.setVisibility(View.GONE);
		} else if (mFieldType.equals("PHONE")) {
			// 電話番号
			rowEditDefault.setVisibility(View.VISIBLE);
			
			// 既定値を表示する
			mEditDefault.setInputType(InputType.TYPE_CLASS_PHONE);
			mEditDefault.setText(strDefaultValue);
		} else if (mFieldType.equals("MAIL")) {
			// メールアドレス
			rowEditDefault.setVisibility(View.VISIBLE);
			
			// 既定値を表示する
			mEditDefault.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mEditDefault.setText(strDefaultValue);
		} else if (mFieldType.equals("URL")) {
			// URL
			rowEditDefault.setVisibility(View.VISIBLE);
			
			// 既定値を表示する
			mEditDefault.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
			mEditDefault.setText(strDefaultValue);
		} else if (mFieldType.equals("LOCATION")) {
			// 位置
			rowEditDefault.setVisibility(View.VISIBLE);
			
			// 既定値を表示する
			mEditDefault.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
			mEditDefault.setText(strDefaultValue);
		}
		
		// インポートフィールドの場合はプレビュー用の項目も表示する
		if (mIsImportField) {
			rowDataPreview.setVisibility(View.VISIBLE);
			// The preview text comes straight from the map with no formatting.
			mTxtDataPreview.setText((String)mFieldInfo.get("KEY_PREVIEW_DATA"));
		}
		
		// スタイル文字列がタップされた際
		mTxtStyle.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// mStyleNames is set only for NUMBER and CHOICE, the only types whose style row is
				// shown.
				selectStyle();
			}
		});
		
		// 選択項目ボタンがタップされた際
		ImageButton btnChoiceItem = (ImageButton)rootView.findViewById(R.id.btn_choice_item);
		// The dialog's result is saved through a listener inside editChoiceItem.
		btnChoiceItem.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 選択項目編集ダイアログを表示する
				editChoiceItem();
			}
		});
		
		// 既定値文字列がタップされた際
		mTxtDefault.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 既定値選択用のダイアログを表示する
				selectDefault(false);
			}
		});
		
		// 既定値(サブ)文字列がタップされた際
		mTxtDefaultSub.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 既定値選択用のダイアログを表示する
				selectDefault(true);
			}
		});
		
		// 文字サイズ文字列がタップされた際
		mTxtFontSize.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 文字サイズ選択用のダイアログを表示する
				selectFontSize();
			}
		});
		
		// 項目名クリアボタンがタップされた際
		ImageButton btnNameClear = (ImageButton)rootView.findViewById(R.id.btn_name_clear);
		// The clear buttons change only the views. An emptied name is ignored by updateFieldInfo,
		// so clearing it keeps the stored name.
		btnNameClear.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 項目名をクリアする
				mEditName.setText("");
			}
		});
		
		// 単位クリアボタンがタップされた際
		ImageButton btnUnitClear = (ImageButton)rootView.findViewById(R.id.btn_unit_clear);
		// An emptied unit is stored as "\tposition" for NUMBER fields.
		btnUnitClear.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 単位をクリアする
				mEditUnit.setText("");
			}
		});
		
		// 既定値クリアボタンがタップされた際
		ImageButton btnDefaultClear = (ImageButton)rootView.findViewById(R.id.btn_default_clear);
		// An emptied default is stored as "" for the free-text types.
		btnDefaultClear.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 既定値をクリアする
				mEditDefault.setText("");
			}
		});
		
		return rootView;
	}
	
	/**
	 * フラグメント破棄時
	 */
	@Override
	public void onDestroy() {
		// Dialog choices are already in mFieldInfo. This call adds the text inputs and checkboxes
		// before the comparison below.
		super.onDestroy();
		
		// 入力されたデータを変数に取り込む
		updateFieldInfo();
		
		// 変更されていれば、登録リスナーを呼び出す
        if (!mFieldInfo.get("C_FIELD_TYPE").equals(mBkFieldInfo.get("C_FIELD_TYPE")) ||
        	!mFieldInfo.get("C_FIELD_NAME").equals(mBkFieldInfo.get("C_FIELD_NAME")) ||
        	!mFieldInfo.get("C_NUMBER_UNIT").equals(mBkFieldInfo.get("C_NUMBER_UNIT")) ||
        	!mFieldInfo.get("C_DEFAULT_VALUE").equals(mBkFieldInfo.get("C_DEFAULT_VALUE")) ||
        	!mFieldInfo.get("C_CHOICE_ITEM").equals(mBkFieldInfo.get("C_CHOICE_ITEM")) ||
        	!mFieldInfo.get("C_TYPE_OPTION").equals(mBkFieldInfo.get("C_TYPE_OPTION")) || 
        	!mFieldInfo.get("C_COMMON_OPTION").equals(mBkFieldInfo.get("C_COMMON_OPTION")) ||
        	!mFieldInfo.get("C_TEXT_FONT").equals(mBkFieldInfo.get("C_TEXT_FONT"))) {
        	// リスナーを呼び出す
        	mEventListener.onChangeFieldInfo(mFieldInfo);
        }
	}
	
	/**
	 * フィールドの種別をダイアログから選択する
	 */
	private void selectFieldType() {
		// 選択肢を設定
		final String values[] = {"TEXT", "NUMBER", "DATE", "TIME", "DATE_TIME", "CHOICE", "CHECK", "PHOTO", "PHONE", "MAIL", "URL", "LOCATION"};
		String[] items = new String[values.length];
		items[0] = getString(R.string.field_text);
		items[1] = getString(R.string.field_number);
		items[2] = getString(R.string.field_date);
		items[3] = getString(R.string.field_time);
		items[4] = getString(R.string.field_date_time);
		items[5] = getString(R.string.field_choice);
		items[6] = getString(R.string.field_check);
		items[7] = getString(R.string.field_photo);
		items[8] = getString(R.string.field_phone);
		items[9] = getString(R.string.field_mail);
		items[10] = getString(R.string.field_url);
		items[11] = getString(R.string.field_location);
		
		// 選択肢から現在の場所を特定する
		int idx = 0;
		for (int i = 0; i < values.length; i++) {
			if (mFieldType.equals(values[i])) {
				idx = i;
				break;
			}
		}
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.label_field_type)
			.setSingleChoiceItems(items, idx, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					String newValue = values[pos];
					if (!mFieldType.equals(newValue)) {
						// Settings tied to the old type are reset. DATE and TIME get "0\t" (no
						// default), DATE_TIME gets "0\t\t0\t", CHOICE gets option "0" (single),
						// and the rest get empty strings.
						String defaultValue = "";
						String optionValue = "";
						String importDataFormat = "";
						if (newValue.equals("DATE")) {
							defaultValue = "0\t";
							// The import format becomes the position of the user's preferred
							// pattern. For example, a date pattern at 3 and a time pattern at 1
							// give DATE_TIME "3\t1".
							importDataFormat = Integer.toString(Utils.getArrayPos(mDateFormatArray, mPrefs.getString("KEY_DATE_FORMAT", mDateFormatArray[0])));
						} else if (newValue.equals("TIME")) {
							defaultValue = "0\t";
							importDataFormat = Integer.toString(Utils.getArrayPos(mTimeFormatArray, mPrefs.getString("KEY_TIME_FORMAT", mTimeFormatArray[0])));
						} else if (newValue.equals("DATE_TIME")) {
							defaultValue = "0\t\t0\t";
							importDataFormat = Utils.getArrayPos(mDateFormatArray, mPrefs.getString("KEY_DATE_FORMAT", mDateFormatArray[0])) +
											   "\t" + Utils.getArrayPos(mTimeFormatArray, mPrefs.getString("KEY_TIME_FORMAT", mTimeFormatArray[0]));
						} else if (newValue.equals("CHOICE")) {
							optionValue = "0";
						}
						
						// 共通オプション値を取得する
						HashMap<String, Object> hmCommonOption = NoteUtils.getCommonOptionMap((String)mFieldInfo.get("C_COMMON_OPTION"));
						
						// 右寄せとコピー使用のフラグを共通オプションに設定する
						hmCommonOption.put("KEY_RIGHT_SIDE_FLG", mChkRightSide.isChecked());
						hmCommonOption.put("KEY_USE_COPY_FLG", mChkUseCopy.isChecked());
						hmCommonOption.put("KEY_HIDE_LABEL_FLG", mChkHideLabel.isChecked());
						// CHECK and PHOTO hide these two checkboxes, so they are stored as off.
						if (newValue.equals("CHECK") || newValue.equals("PHOTO")) {
							// チェック・写真の場合は強制的にオフにする
							hmCommonOption.put("KEY_RIGHT_SIDE_FLG", false);
							hmCommonOption.put("KEY_USE_COPY_FLG", false);
						}
						
						mFieldInfo.put("C_COMMON_OPTION", NoteUtils.getCommonOptionValue(hmCommonOption));
						// The unit is cleared for every new type; C_CHOICE_ITEM is left as it was.
						mFieldInfo.put("C_NUMBER_UNIT", "");
						mFieldInfo.put("C_DEFAULT_VALUE", defaultValue);
						mFieldInfo.put("C_TYPE_OPTION", optionValue);
						mFieldInfo.put("KEY_IMPORT_DATA_FORMAT", importDataFormat);
						
						// 項目名は入力が空文字の場合は、そのまま継承するようにする
						String newFieldName = Utils.convertSafeText(mEditName.getText().toString());
						if (newFieldName != null && !newFieldName.equals("")) {
							mFieldInfo.put("C_FIELD_NAME", newFieldName);
						}
						
						// フィールドタイプに新タイプ名称を設定する
						mFieldInfo.put("C_FIELD_TYPE", newValue);
						
						// ビューページを再表示する
						if (mIsMultiScreen) {
							((NoteEdit)getActivity()).pagerRefresh();
						} else {
							((NoteField)getActivity()).pagerRefresh();
						}
					}
					// Choosing the current type again only closes the dialog.
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int pos) {
				}
			})
			.create().show();
	}
	
	/**
	 * 日付フォーマットをダイアログから選択する
	 */
	private void selectDateFormat() {
		// 選択肢を設定
		String[] items = new String[mDateFormatArray.length];
		// Each label is the sample date rendered in that pattern, matching what the format row
		// shows.
		for (int i = 0; i < mDateFormatArray.length; i++) {
			items[i] = new SimpleDateFormat(mDateFormatArray[i]).format(Utils.getSampleDate());;
		}
		
		// ダイアログを表示する
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.label_date_format)
			.setSingleChoiceItems(items, mDateFormatIdx, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int position) {
					// 選択状態を記憶しておく
					mDateFormatIdx = position;
					
					// 選択されたものをテキストエリアに表示する
					mTxtDateFormat.setText(new SimpleDateFormat(mDateFormatArray[mDateFormatIdx]).format(Utils.getSampleDate()));
						
					// 変数にセットする
					if (mFieldType.equals("DATE")) {
						// DATE stores one index; DATE_TIME stores both. For example, date 2 with
						// time 0 gives "2\t0".
						mFieldInfo.put("KEY_IMPORT_DATA_FORMAT", Integer.toString(mDateFormatIdx));
					} else if (mFieldType.equals("DATE_TIME")) {
						mFieldInfo.put("KEY_IMPORT_DATA_FORMAT", mDateFormatIdx + "\t" + mTimeFormatIdx);
					}
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int pos) {
				}
			})
			.create().show();
	}

	/**
	 * 時刻フォーマットをダイアログから選択する
	 */
	private void selectTimeFormat() {
		// 選択肢を設定
		String[] items = new String[mTimeFormatArray.length];
		for (int i = 0; i < mTimeFormatArray.length; i++) {
			items[i] = new SimpleDateFormat(mTimeFormatArray[i]).format(Utils.getSampleDate());;
		}
		
		// ダイアログを表示する
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.label_time_format)
			.setSingleChoiceItems(items, mTimeFormatIdx, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int position) {
					// 選択状態を記憶しておく
					mTimeFormatIdx = position;
					
					// 選択されたものをテキストエリアに表示する
					mTxtTimeFormat.setText(new SimpleDateFormat(mTimeFormatArray[mTimeFormatIdx]).format(Utils.getSampleDate()));
					
					// 変数にセットする
					if (mFieldType.equals("TIME")) {
						// TIME stores one index; DATE_TIME rejoins the current date index with the
						// new time index.
						mFieldInfo.put("KEY_IMPORT_DATA_FORMAT", Integer.toString(mTimeFormatIdx));
					} else if (mFieldType.equals("DATE_TIME")) {
						mFieldInfo.put("KEY_IMPORT_DATA_FORMAT", mDateFormatIdx + "\t" + mTimeFormatIdx);
					}
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int pos) {
				}
			})
			.create().show();
	}
		
	/**
	 * スタイルをダイアログから選択する
	 */
	private void selectStyle() {
		// 現在の値を取得
		String strTypeOption = (String)mFieldInfo.get("C_TYPE_OPTION");
		
		// 選択位置を取得
		int pos = 0;
		// The CHOICE option is parsed as stored. NUMBER treats an empty value as index 1, as
		// onCreateView does.
		if (mFieldType.equals("CHOICE")) {
			pos = Integer.parseInt(strTypeOption);
		} else if (mFieldType.equals("NUMBER")) {
			if (strTypeOption == null || strTypeOption.equals("")) {
				pos = 1;
			} else {
				pos = Integer.parseInt(strTypeOption);
			}
		}
		
		// スタイルダイアログを表示する
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.label_option_style)
			.setSingleChoiceItems(mStyleNames, pos, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					String currentValue = (String)mFieldInfo.get("C_TYPE_OPTION");	// 現在の値
					String newValue = Integer.toString(pos);						// 選択された値	
					
					// スタイルの値を設定
					mFieldInfo.put("C_TYPE_OPTION", newValue);
					
					// 選択されたスタイル名を画面部品にセット
					mTxtStyle.setText(mStyleNames[pos]);
					
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int pos) {
				}
			})
			.create().show();
	}
	
	/**
	 * 選択項目編集ダイアログを表示する
	 */
	private void editChoiceItem() {
		String strChoiceItem = (String)mFieldInfo.get("C_CHOICE_ITEM"); 
		// Limit 0 drops trailing empty strings; a null or empty value passes null, meaning no
		// items.
		String[] items = (strChoiceItem == null || strChoiceItem.equals("")) ? null : strChoiceItem.split("\t", 0);
		
		CheckItemEditDialog dialog = CheckItemEditDialog.newInstance(getString(R.string.label_choice_item), items, null);
		dialog.show(getActivity().getSupportFragmentManager(), TAG_CHECK_ITEM_EDIT_DIALOG);
		dialog.setOnEventListener(new CheckItemEditDialog.EventListener(){
			@Override
			public void onCheckItemEditOk(String[] items, boolean[] checkedItems) {
				String strChoiceItem = "";
				if (items != null) {
					for (int i = 0; i < items.length; i++) {
						// The items are rejoined with tabs, so {"A","B"} becomes "A\tB" and a null
						// result becomes "". The CHOICE default is not checked against the new
						// items.
						strChoiceItem += ((i > 0) ? "\t" : "") + items[i];
					}
				}
				mFieldInfo.put("C_CHOICE_ITEM", strChoiceItem);
				
				// 選択肢の数を表示する
				refreshChoiceItemText();
			}
		});
	}
	
	/**
	 * 選択項目の個数表示を更新する
	 */
	private void refreshChoiceItemText() {
		String strChoiceItem = (String)mFieldInfo.get("C_CHOICE_ITEM");
		int choiceItemCount = 0;
		if (strChoiceItem != null && !strChoiceItem.equals("")) {
			// Limit 0 drops trailing empties but keeps inner ones: "A\tB\t" counts 2, while
			// "A\t\tB" counts 3.
			String items[] = strChoiceItem.split("\t", 0);
			choiceItemCount = items.length;
		}
		mTxtChoiceItem.setText(Integer.toString(choiceItemCount));
	}
	
	/**
	 * 既定値をダイアログから選択する
	 * @param fIsSub サブ(日時の時刻部分)の既定値を選択するか
	 */
	private void selectDefault(boolean fIsSub) {
		// For DATE_TIME the flag picks the half, false for date and true for time; DATE and TIME
		// ignore it.
		if (mFieldType.equals("DATE") || (!fIsSub && mFieldType.equals("DATE_TIME"))) {
			// 選択肢を設定
			final String[] items = new String[]{"", getString(R.string.current_date), getString(R.string.selected_date)};
			// The mode doubles as the list position: 0 is no default, 1 is the current date, and 2
			// is a chosen date.
			int pos = Integer.parseInt(((String)mFieldInfo.get("C_DEFAULT_VALUE")).split("\t", -1)[0]);
			
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.label_default)
				.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int pos) {
						// Positions 0 and 1 are stored as "mode\t"; position 2 opens the calendar,
						// whose listener writes the value.
						if (pos <= 1) {
							String newValue = pos + "\t";
							if (mFieldType.equals("DATE")) {
								mFieldInfo.put("C_DEFAULT_VALUE", newValue);
							} else if (mFieldType.equals("DATE_TIME")) {
								// 時分部分を全て取得して連結する
								String[] defaultValues = ((String)mFieldInfo.get("C_DEFAULT_VALUE")).split("\t", -1);
								// The time half is kept and the date emptied. For example,
								// choosing the current date turns "2\t<date>\t1\t" into
								// "1\t\t1\t".
								mFieldInfo.put("C_DEFAULT_VALUE", newValue + "\t" + defaultValues[2] + "\t" + defaultValues[3]);
							}
							mTxtDefault.setText(items[pos]);
							dialog.dismiss();
						} else {
							// カレンダーダイアログを表示して、手動選択させる
							dialog.dismiss();
							showDateDialog();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int pos) {
					}
				})
				.create().show();
		} else if (mFieldType.equals("TIME") || (fIsSub && mFieldType.equals("DATE_TIME"))) {
			// 選択肢を設定
			final String[] items = new String[]{"", getString(R.string.current_time), getString(R.string.selected_time)};
			// The time mode sits in field 0 for TIME and field 2 for DATE_TIME.
			int pos = Integer.parseInt(((String)mFieldInfo.get("C_DEFAULT_VALUE")).split("\t", -1)[mFieldType.equals("TIME") ? 0 : 2]);	
			
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.label_default)
				.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int pos) {
						if (pos <= 1) {
							String newValue = pos + "\t";
							if (mFieldType.equals("TIME")) {
								mFieldInfo.put("C_DEFAULT_VALUE", newValue);
							} else if (mFieldType.equals("DATE_TIME")) {
								// 日付部分を全て取得して連結する
								String[] defaultValues = ((String)mFieldInfo.get("C_DEFAULT_VALUE")).split("\t", -1);
								// The date half is kept. For example, choosing no time turns
								// "1\t\t2\t<time>" into "1\t\t0\t".
								mFieldInfo.put("C_DEFAULT_VALUE", defaultValues[0] + "\t" + defaultValues[1] + "\t" + newValue);
							}
							
							// For TIME, fIsSub is false, so the main label is updated.
							if (fIsSub) {
								mTxtDefaultSub.setText(items[pos]);
							} else {
								mTxtDefault.setText(items[pos]);
							}
							dialog.dismiss();
						} else {
							// タイムダイアログを表示して、手動選択させる
							dialog.dismiss();
							showTimeDialog();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int pos) {
					}
				})
				.create().show();
		} else if (mFieldType.equals("CHOICE")) {
			// 選択肢を取り出す
			String strTypeOption = (String)mFieldInfo.get("C_TYPE_OPTION");
			String strDefaultValue = (String)mFieldInfo.get("C_DEFAULT_VALUE");
			String strChoiceItem = (String)mFieldInfo.get("C_CHOICE_ITEM"); 
			
			final String[] items;
			// Option "1" means multiple choice; the option must be non-null here.
			if (strTypeOption.equals("1")) {
				items = (strChoiceItem == null || strChoiceItem.equals("")) ? null : strChoiceItem.split("\t", 0);
			} else {
				// 単数選択の場合は先頭に空の選択肢を加える
				if (strChoiceItem != null && !strChoiceItem.equals("")) {
					String[] origItems = strChoiceItem.split("\t", 0);
					items = new String[origItems.length + 1];
					// Single choice gets a leading blank entry meaning no default, so list
					// positions are item indexes plus 1.
					items[0] = "";
					for (int i = 0; i < origItems.length; i++) {
						items[i + 1] = origItems[i];
					}
				} else {
					items = new String[]{""};
				}
			}
			
			if (strTypeOption.equals("1")) {
				// 複数選択の場合
				final boolean[] fCheckedItems = (items == null || items.length == 0) ? null : new boolean[items.length];
				
				// フラグを初期化
				// A default kept after every choice item was removed marks nothing.
				if (items != null && strDefaultValue != null && !strDefaultValue.equals("")) {
					// 既定値を取得
					String strDefaults[] = strDefaultValue.split("\t", 0);
					
					// 選択肢と既定値を比較して、同じだったらチェックする
					for (int i = 0; i < items.length; i++) {
						for (int j = 0; j < strDefaults.length; j++) {
							if (items[i].equals(strDefaults[j])) {
								fCheckedItems[i] = true;
							}
						}
					}
				}
				
				// 選択ダイアログを表示する
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.label_default)
					.setMultiChoiceItems(items, fCheckedItems, new DialogInterface.OnMultiChoiceClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int pos, boolean isChecked) {
							// The shared array holds the live checks until OK builds the value.
							fCheckedItems[pos] = isChecked;
						}
					})
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int pos) {
							// Rebuilt in list order, not click order: checking C and then A among
							// A, B and C gives "A\tC". Checking nothing gives "".
							String selectedValues = "";
							if (items != null && items.length > 0) {
								for (int i = 0; i < fCheckedItems.length; i++) {
									if (fCheckedItems[i]) {
										selectedValues += (selectedValues.equals("") ? "" : "\t") + items[i];
									}
								}
							}
							mFieldInfo.put("C_DEFAULT_VALUE", selectedValues);
							mTxtDefault.setText(selectedValues.replaceAll("\t", getString(R.string.label_comma)));
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int pos) {
						}
					})
					.create().show();
			} else {
				// 単数選択の場合
				// 選択肢と既定値を比較して、同じだったら選択する
				int pos = 0;
				// The search starts at 1 to skip the blank entry; a default that is not among the
				// items selects the blank entry.
				if (strDefaultValue != null && !strDefaultValue.equals("")) {
					for (int i = 1; i < items.length; i++) {
						if (strDefaultValue.equals(items[i])) {
							pos = i;
							break;
						}
					}
				}
				
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.label_default)
					.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int pos) {
							// 既定値を変更する
							String newValue = (pos > 0) ? items[pos] : "";
							mFieldInfo.put("C_DEFAULT_VALUE", newValue);
							
							// 選択された既定値を画面部品にセット
							mTxtDefault.setText(items[pos]);
							
							dialog.dismiss();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int pos) {
						}
					})
					.create().show();
			}
		}
	}
	
	
	/**
	 * 文字サイズを選択肢から選ばせる
	 */
	private void selectFontSize() {
		//　今の文字サイズを取得
		int pos = Integer.parseInt((String)mFieldInfo.get("C_TEXT_FONT"));
		
		// 文字サイズダイアログを生成して表示する
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.label_font_size)
			.setSingleChoiceItems(mFontSizeTextArray, pos, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					// 文字サイズテキストを変更する
					mTxtFontSize.setText(mFontSizeTextArray[pos]);
					
					// 新しい値を変数にセット
					mFieldInfo.put("C_TEXT_FONT", Integer.toString(pos));
					
					// ダイアログを閉じる
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int pos) {
				}
			})
			.create().show();
	}
	
	/**
	 * 日付選択ダイアログを表示
	 */
	private void showDateDialog() {
		// Starts at today unless a fixed date is stored.
		Calendar cal = Calendar.getInstance();
		
		// データのチェック
		String strDefaultValue = (String)mFieldInfo.get("C_DEFAULT_VALUE");
		// For DATE the mode is field 0, and the DATE_TIME date mode is also field 0, so one check
		// serves both.
		String defaultValues[] = strDefaultValue.split("\t", -1);
		// With hyphens removed the date is 8 digits: year, month and day. The month is reduced by
		// 1 because Calendar months start at 0, so "07" becomes 6.
		if (defaultValues[0].equals("2")) {
			// ハイフンを取り除く
			String tempDate = defaultValues[1].replace("-", "");
			
			// 入力された日付からダイアログを表示する
			cal.set(Integer.parseInt(tempDate.substring(0, 4)), 
					Integer.parseInt(tempDate.substring(4, 6)) - 1, 
					Integer.parseInt(tempDate.substring(6, 8)));
		}
		
		new DatePickerDialog(getActivity(), mDateSetListener,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	/**
	 * 日付が選択された時のリスナー
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = 
		new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datepicker, int year, int month, int dayOfMonth) {
			// カレンダークラスへ保存する
			Calendar cal = Calendar.getInstance();
			// The picker's month is already 0-based and goes straight into Calendar.
			cal.set(year, month, dayOfMonth);
			
			// 既定値の文字列を作成する
			String strDate = "2\t" + Defines.dateFmt.format(cal.getTime());
			
			// 表示するフィールドが日付か日時かで処理を分ける
			if (mFieldType.equals("DATE")) {
				mFieldInfo.put("C_DEFAULT_VALUE", strDate);
			} else {
				// 時刻部分を引き継いで連結する
				String[] defaultValues = ((String)mFieldInfo.get("C_DEFAULT_VALUE")).split("\t", -1);
				// The time half, fields 2 and 3, is carried over unchanged.
				mFieldInfo.put("C_DEFAULT_VALUE", strDate + "\t" + defaultValues[2] + "\t" + defaultValues[3]);
			}
			
			// 既定値部分を表示する
			mTxtDefault.setText(Utils.getDateText(getActivity(), Defines.dateFmt.format(cal.getTime()), mPrefs));
		}
	};
	
	/**
	 * 時刻選択ダイアログを表示
	 */
	private void showTimeDialog () {
		// Starts at the current time unless a fixed time is stored.
		Calendar cal = Calendar.getInstance();
		
		// 既定値が指定時刻の場合
		String strDefaultValue = (String)mFieldInfo.get("C_DEFAULT_VALUE");
		String defaultValues[] = strDefaultValue.split("\t", -1);
		// && binds tighter than ||: this is TIME with mode "2", or DATE_TIME with time mode "2".
		if (mFieldType.equals("TIME") && defaultValues[0].equals("2") ||
			mFieldType.equals("DATE_TIME") && defaultValues[2].equals("2")) {
			// 表示するフィールドが時刻か日時かで処理を分ける
			String strTempTime;
			if (mFieldType.equals("TIME")) {
				strTempTime = defaultValues[1];
			} else {
				strTempTime = defaultValues[3];
			}
			
			// コロンを取り除く
			strTempTime = strTempTime.replace(":", "");
			// With the colon removed, the first two digits are the hour and the next two the
			// minute: "09:30" becomes "0930", giving 9 and 30.
			int hour = Integer.parseInt(strTempTime.substring(0, 2));
			int minute = Integer.parseInt(strTempTime.substring(2, 4));
			
			// 入力された時刻からダイアログを表示する
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
		}
		// The false argument shows the picker in 12-hour mode.
		new TimePickerDialog(getActivity(), mTimeSetListener, 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show();
	}
	
	/**
	 * 時刻が選択された時のリスナー
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// 時分を整える
				DecimalFormat clockFmt = new DecimalFormat("00");
				// "00" pads to two digits, so 9 and 5 give "09:05", the form that showTimeDialog
				// parses.
				String strTime = clockFmt.format(hourOfDay) + ":" + clockFmt.format(minute);
				
				// 既定値の形式に整える
				String strClock = "2\t" + strTime;
				// Any type other than TIME is treated as DATE_TIME, the only other type that opens
				// this picker.
				if (mFieldType.equals("TIME")) {
					// 変数を更新する
					mFieldInfo.put("C_DEFAULT_VALUE", strClock);
					
					// メイン画面のテキスト表示を変更する
					mTxtDefault.setText(Utils.getTimeText(getActivity(), strTime, mPrefs));
				} else {
					// 日付部分を引き継いで連結する
					String[] defaultValues = ((String)mFieldInfo.get("C_DEFAULT_VALUE")).split("\t", -1);
					// The date half, fields 0 and 1, is kept and the fixed time replaces the time
					// half.
					mFieldInfo.put("C_DEFAULT_VALUE", defaultValues[0] + "\t" + defaultValues[1] + "\t" + strClock);
					
					// 既定値(サブ)部分の表示を更新する
					mTxtDefaultSub.setText(Utils.getTimeText(getActivity(), strTime, mPrefs));
				}
			}
	};
	
	/**
	 * 入力された項目情報を更新したあとに、そのデータを返却する
	 * @return HashMap 新しい項目情報
	 */
	public HashMap<String, Object> updateFieldInfo() {
		// 項目情報を変数に取り込む
		String strType = (String)mFieldInfo.get("C_FIELD_TYPE");
		// After selectFieldType this page still shows the old type, whose controls would write
		// over the values it set for the new type.
		if (!strType.equals(mFieldType)) {
			return mFieldInfo;
		}
		
		// 項目名は空文字の場合は、そのまま継承するようにする
		String newFieldName = Utils.convertSafeText(mEditName.getText().toString());
		if (newFieldName != null && !newFieldName.equals("")) {
			mFieldInfo.put("C_FIELD_NAME", newFieldName);
		}
		if (mFieldType.equals("NUMBER")) {
			// 単位を更新する
			String newFieldUnit = Utils.convertSafeText(mEditUnit.getText().toString());
			int newFieldUnitPos = mSpnUnitPos.getSelectedItemPosition();
			// For example, "kg" with position 0 is stored as "kg\t0", the form onCreateView
			// splits.
			mFieldInfo.put("C_NUMBER_UNIT", newFieldUnit + "\t" + newFieldUnitPos);
		}
		// Picker-based types are skipped because their dialogs already wrote C_DEFAULT_VALUE.
		if (mFieldType.equals("TEXT") || mFieldType.equals("NUMBER") || mFieldType.equals("PHONE") || 
			mFieldType.equals("MAIL") || mFieldType.equals("URL") || mFieldType.equals("LOCATION")) {
			// 入力された既定値テキストを更新する
			String newDefaultValue =  mEditDefault.getText().toString();
			
			// 数値の場合は、小数点区切りの設定を取得して"."に統一する
			if (mFieldType.equals("NUMBER")) {
				char separator = Utils.getDecimalSeparator();
				if (!newDefaultValue.equals("") && separator != '.') {
					// With a ',' separator, "1,5" is stored as "1.5", so the Double.parseDouble in
					// onCreateView can read it.
					newDefaultValue = newDefaultValue.replace(Character.toString(separator), ".");
				}
			}
			mFieldInfo.put("C_DEFAULT_VALUE", newDefaultValue);
		}
		
		// 共通オプション値をマップに展開する
		HashMap<String, Object> hmCommonOption = NoteUtils.getCommonOptionMap((String)mFieldInfo.get("C_COMMON_OPTION"));
		
		// 右寄せとコピー使用のフラグを共通オプションに設定する
		hmCommonOption.put("KEY_RIGHT_SIDE_FLG", mChkRightSide.isChecked());
		hmCommonOption.put("KEY_USE_COPY_FLG", mChkUseCopy.isChecked());
		hmCommonOption.put("KEY_HIDE_LABEL_FLG", mChkHideLabel.isChecked());

		// 共通オプション値を変数へ格納する
		mFieldInfo.put("C_COMMON_OPTION", NoteUtils.getCommonOptionValue(hmCommonOption));
		
		// Returns the working map itself, so callers see any later edits.
		return mFieldInfo;
	}
	
	/**
	 * リスナーを定義
	 */
	EventListener mEventListener;
	/**
	 * The host receives the working map itself, not a copy.
	 */
	public interface EventListener {
		/**
		 * Called only from onDestroy, when at least one of the eight compared columns differs from
		 * the baseline.
		 */
		public void onChangeFieldInfo(HashMap<String, Object> pFieldInfo);
	}
}
