/*
 * Shows a dialog for setting filter conditions on the fields of one note key, and sends the result
 * to the hosting activity. onCreate reads the fields from the database and builds one list row per
 * field, filling in any condition passed in. Tapping a row opens an editor dialog whose OK button
 * encodes up to two operator/value pairs, joined by AND or OR, into a tab-separated string stored
 * on that row. The outer OK button collects the rows that have a condition as
 * "fieldId<TAB>condition" strings and passes them to EventListener.onFilterChange, or passes null
 * when there are none. The date and time pickers share state with the editor through
 * mDateTimeValues, mConditionIdx, mTxtDate and mTxtTime.
 */
package com.drarofen.notemade;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements OnItemClickListener itself so the list built in onCreateDialog sends row taps to
 * onItemClick.
 */
public class FilterConditionDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    //=============================================
    // Private変数・定数
    //=============================================
    private static final String KEY_FIELD_ID = "KEY_FIELD_ID";
    /**
     * Map keys for each row of mFilterList; only KEY_FIELD_NAME and KEY_CONDITION_TEXT are bound
     * to row views by the adapter, the rest are read when editing and on OK.
     */
    private static final String KEY_FIELD_TYPE = "KEY_FIELD_TYPE";
    private static final String KEY_FIELD_NAME = "KEY_FIELD_NAME";
    private static final String KEY_CONDITION_VALUE = "KEY_CONDITION_VALUE";
    private static final String KEY_CONDITION_TEXT  = "KEY_CONDITION_TEXT";
    /**
     * Argument key for the incoming condition array; the note key uses the literal "C_NOTE_KEY"
     * instead.
     */
    private static final String KEY_FILTER_CONDITIONS  = "KEY_FILTER_CONDITIONS";

    /**
     * Passed to NoteUtils.getFieldInfoList to choose which fields become rows.
     */
    private int mNoteKey;
	/**
	 * Each array holds the field id at index 0, its type at 1 and its display name at 2, as read
	 * by setFilterList.
	 */
	private ArrayList<String[]> mFieldInfoList;
	/**
	 * One map per filterable field, in field order; the condition value is the raw tab-separated
	 * string, empty when unset.
	 */
	private ArrayList<HashMap<String, Object>> mFilterList;
	private SimpleAdapter mListAdp;
	private ListView mListMain;
	
	/**
	 * Row index and field type of the row open in the editor, read back by the editor's OK and
	 * Clear buttons.
	 */
	private int mActivePos;
	private String mActiveFieldType;
	/**
	 * Holds the "fieldId<TAB>condition" entries from the arguments, then whatever the outer OK
	 * button last sent.
	 */
	private String[] mFilterConditions;
    /**
     * Picker values for the open editor: slot 0 first date, 1 first time, 2 second date, 3 second
     * time; mConditionIdx picks the slot a picker writes and mTxtDate/mTxtTime the label it
     * updates.
     */
    private String[] mDateTimeValues;
    private int mConditionIdx;
    private TextView mTxtDate;
    private TextView mTxtTime;
	
	/**
	 * Passed to the date, time and field formatters when building display text.
	 */
	private SharedPreferences mPrefs;
	
	//=============================================
	// イベントリスナー定義
	//=============================================
	public interface EventListener {
		/**
		 * Receives the chosen conditions, or null when the filter is cleared or no row has a
		 * condition.
		 */
		public void onFilterChange(String[] filterCondition);
	}
	EventListener mEventListener;
	
	//=============================================
	// コンストラクタ
	//=============================================
	public FilterConditionDialog() {}
	
	/**
	 * Puts the note key and current conditions into the arguments, where onCreate reads them back.
	 */
	public static FilterConditionDialog newInstance(int noteKey, String[] filterConditions) {
		FilterConditionDialog frag = new FilterConditionDialog();
		
        Bundle args = new Bundle();
        args.putInt("C_NOTE_KEY", noteKey);
        args.putStringArray(KEY_FILTER_CONDITIONS, filterConditions);
        frag.setArguments(args);
		
		return frag;

	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // コールバック・リスナーの設定
        try {
        	// The activity must implement EventListener; otherwise attaching fails with a
        	// ClassCastException naming the activity.
        	mEventListener = (EventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EventListener");
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);

		// 引数の取得
		Bundle bundle = getArguments();
		if (bundle != null) {
			mNoteKey = bundle.getInt("C_NOTE_KEY");
			mFilterConditions = bundle.getStringArray(KEY_FILTER_CONDITIONS);
		}
    	
		// The prefs must be ready before setFilterList, because building each row's display text
		// passes them to the formatters.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		setFilterList();

		// The adapter wraps mFilterList directly, so changes made to the rows show after
		// notifyDataSetChanged.
		mListAdp = new SimpleAdapter(
				getActivity(),
				mFilterList,
				R.layout.row_filter_condition,
				new String[] {KEY_FIELD_NAME, KEY_CONDITION_TEXT},
				new int[] {R.id.txt_name, R.id.txt_condition}
				);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View layout = inflater.inflate(R.layout.filter_condition_dialog, null);
        builder
        	.setView(layout)
        	.setTitle(R.string.title_filter_condition)
        	.setIcon(R.drawable.ic_filter_list_black_24dp)
        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface di, int which) {
	            	// リストデータから検索の条件を取り出す
	            	ArrayList<String> filterConditions = new ArrayList<String>();
	            	// Rows whose condition is null or empty are skipped, so unset fields add no
	            	// entry.
	            	for (int i=0; i<mFilterList.size(); i++) {
	            		HashMap<String, Object> hm = mFilterList.get(i);
	            		String condValue = (String)hm.get(KEY_CONDITION_VALUE);
	            		if (condValue != null && !condValue.equals("")) {
            				// The field id is prefixed with a tab, which matches the format
            				// setFilterList splits on when the dialog is opened again.
            				filterConditions.add(hm.get(KEY_FIELD_ID) + "\t" + condValue);
	            		}
	            	}
	            	// 検索条件の設定
	            	if (filterConditions.size() > 0) {
	            		mFilterConditions = filterConditions.toArray(new String[0]);
	            	} else {
	            		// An empty result is sent as null, the same value the Clear button sends.
	            		mFilterConditions = null;
	            	}
	            	mEventListener.onFilterChange(mFilterConditions);
	            }
	        })
            .setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface di, int which) {
	            	// Sends null without touching the rows, so the whole filter is cleared.
	            	mEventListener.onFilterChange(null);
	            }
	        })
	        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface di, int which) {
	            	// Do nothing.
	            }
	        });

		// リストビューの設定
		mListMain = (ListView)layout.findViewById(R.id.list_main);
		mListMain.setOnItemClickListener(this);
		mListMain.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListMain.setScrollingCacheEnabled(false);
		// The adapter is set here because the list view exists only after the layout is inflated
		// in this method.
		mListMain.setAdapter(mListAdp);

        return builder.create();
        
    }
    
	/**
	 * Opens the database read-only, builds mFilterList, and closes the database and helper in
	 * finally even on failure. Any exception is reported through Utils.exceptionShowMessage.
	 */
	private void setFilterList() {
		SQLiteDatabase db = null;
        DbHelper helper = null;
		try {
			// DBヘルパー生成、及び読み込みモードでDBオープン
	        helper = new DbHelper(getActivity());
	        db = helper.getReadableDatabase();
	        

        	// フィールド情報リスト取得
        	mFieldInfoList = NoteUtils.getFieldInfoList(getActivity(), db, mNoteKey, true);

        	// 検索リストを生成
        	mFilterList = new ArrayList<HashMap<String, Object>>();
        	// The loop bound is size()-1, so the last entry of the field info list never becomes a
        	// row.
        	for (int i=0; i<mFieldInfoList.size()-1; i++) {
        		String[] fieldInfo = mFieldInfoList.get(i);
        		String fieldId   = fieldInfo[0];
        		String fieldType = fieldInfo[1];
        		String fieldName = fieldInfo[2];
        		// 写真フィールドは検索対象外
        		if (fieldType.equals("PHOTO")) continue;

        		HashMap<String, Object> hm = new HashMap<String, Object>();
        		hm.put(KEY_FIELD_ID, fieldId);
        		hm.put(KEY_FIELD_TYPE, fieldType);
        		hm.put(KEY_FIELD_NAME, fieldName);
        		String condition = "";
        		if (mFilterConditions != null) {
	        		for (int j=0; j<mFilterConditions.length; j++) {
	        			// An incoming entry matches when the text before its first tab equals this
	        			// field id; the text after that tab becomes the condition, and only the
	        			// first match is used.
	        			if (fieldId.equals(mFilterConditions[j].substring(0, mFilterConditions[j].indexOf("\t")))) {
	        				condition = mFilterConditions[j].substring(mFilterConditions[j].indexOf("\t") + 1);
	        				break;
	        			}
	        		}
        		}
        		// Fields with no matching entry get an empty condition, which getConditionText
        		// shows as the unset label.
        		hm.put(KEY_CONDITION_VALUE, condition);
        		hm.put(KEY_CONDITION_TEXT, getConditionText(fieldType, condition));
        		mFilterList.add(hm);
        	}
        	
        } catch (Exception e) {
            Utils.exceptionShowMessage(e, getActivity());
        } finally {
        	if (db != null) {
        		db.close();
        	}
            // ヘルパーを閉じる
            if (helper != null) {
	        	helper.close();
            }
        }
	}
	
	/**
	 * Builds a row's display text from a condition of the form
	 * value<TAB>op[<TAB>andOr<TAB>value2<TAB>op2], where op indexes the operator array. For
	 * example, "10\t2" on a NUMBER field gives item 2 of filter_number_array and the formatted
	 * "10", ordered by filter_input_type.
	 */
	private String getConditionText(String fieldType, String condition) {
		String condText =  getString(R.string.unset);
		String[] typeArray = null;
		
		// Number, date, time and date-time fields share the numeric operator list, and all other
		// types use the text list; showInputCondition makes the same choice, so stored indexes
		// line up.
		if (fieldType.equals("NUMBER") || fieldType.equals("DATE") || fieldType.equals("TIME") || fieldType.equals("DATE_TIME")) {
        	typeArray = getResources().getStringArray(R.array.filter_number_array);
		} else {
        	typeArray = getResources().getStringArray(R.array.filter_text_array);
		}

		if (condition != null && !condition.equals("")) {
			String[] condValue = condition.split("\t");
			if (condValue.length >= 2) {
				// "1" puts the operator before the quoted value, and any other value puts it
				// after.
				if (getString(R.string.filter_input_type).equals("1")) {
					condText = typeArray[Integer.parseInt(condValue[1])] + " \"" + NoteUtils.getFieldText(getActivity(), fieldType, condValue[0], mPrefs) + "\"";
				} else {
					condText = "\"" + NoteUtils.getFieldText(getActivity(), fieldType, condValue[0], mPrefs) + "\" " + typeArray[Integer.parseInt(condValue[1])];
				}

			}
			// Five parts mean a second condition follows; "0" in part 2 shows AND and anything
			// else OR, and the second condition starts on a new line.
			if (condValue.length >= 5) {
				condText += "  " + (condValue[2].equals("0")? getString(R.string.and) : getString(R.string.or)) + "\n";
				if (getString(R.string.filter_input_type).equals("1")) {
					condText += typeArray[Integer.parseInt(condValue[4])] + " \"" + NoteUtils.getFieldText(getActivity(), fieldType, condValue[3], mPrefs) + "\"";
				} else {
					condText += "\"" + NoteUtils.getFieldText(getActivity(), fieldType, condValue[3], mPrefs) + "\" " + typeArray[Integer.parseInt(condValue[4])];
				}
			}
		}
		return condText;
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the main list is handled; the editor dialog updates the row itself when its OK or
        // Clear button is pressed.
        switch (parent.getId()) {
	        case R.id.list_main:
	        	// 入力ダイアログ表示
	        	showInputCondition(position);

	        	HashMap<String, Object> hm = mFilterList.get(position);

	        	mListAdp.notifyDataSetChanged();

	        	break;
        }
    }

    /**
     * Opens the editor for one row. It picks a layout by filter_input_type, shows text or
     * date/time inputs by field type, fills them from the stored condition, and on OK encodes them
     * back into the row.
     */
    private void showInputCondition(int position) {
		View layout;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		if (getString(R.string.filter_input_type).equals("1")) {
			layout = inflater.inflate(R.layout.filter_input_dialog_1, null);
		} else {
			layout = inflater.inflate(R.layout.filter_input_dialog_2, null);
		}

    	final EditText editValue1 = (EditText)layout.findViewById(R.id.edit_value1);
    	final Spinner spnType1 = (Spinner)layout.findViewById(R.id.spn_type1);
    	final LinearLayout layoutDateTime1 = (LinearLayout)layout.findViewById(R.id.layout_dateTime1);
    	final TextView txtDate1 = (TextView)layout.findViewById(R.id.txt_date1);
    	final TextView txtTime1 = (TextView)layout.findViewById(R.id.txt_time1);
    	
    	final RadioButton rdoAnd = (RadioButton)layout.findViewById(R.id.rdo_and);
    	final RadioButton rdoOr  = (RadioButton)layout.findViewById(R.id.rdo_or);
    	
    	final EditText editValue2 = (EditText)layout.findViewById(R.id.edit_value2);
    	final Spinner spnType2 = (Spinner)layout.findViewById(R.id.spn_type2);
    	final LinearLayout layoutDateTime2 = (LinearLayout)layout.findViewById(R.id.layout_dateTime2);
    	final TextView txtDate2 = (TextView)layout.findViewById(R.id.txt_date2);
    	final TextView txtTime2 = (TextView)layout.findViewById(R.id.txt_time2);

    	// Each label records which mDateTimeValues slot and which label the shared picker
    	// listeners should update before opening a picker.
    	txtDate1.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	mConditionIdx = 0;
	    		mTxtDate = txtDate1;
	        	showDateDialog();
	        }
    	});
    	txtTime1.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	mConditionIdx = 1;
	    		mTxtTime = txtTime1;
	        	showTimeDialog();
	        }
    	});
    	txtDate2.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	mConditionIdx = 2;
	    		mTxtDate = txtDate2;
	        	showDateDialog();
	        }
    	});
    	txtTime2.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	mConditionIdx = 3;
	    		mTxtTime = txtTime2;
	        	showTimeDialog();
	        }
    	});

		// Stored in fields because the OK and Clear listeners below read the row through
		// mActivePos and mActiveFieldType.
		mActivePos = position;

    	HashMap<String, Object> hm = mFilterList.get(position);
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.label_condition) + " - " + hm.get(KEY_FIELD_NAME));
        builder.setView(layout);
    	final String fldType = (String)hm.get(KEY_FIELD_TYPE);
    	mActiveFieldType = fldType;
        String condValue = (String)hm.get(KEY_CONDITION_VALUE);
        String[] typeArray = null;

        // Cleared for each editor, so picker values from an earlier row cannot leak into this one.
        mDateTimeValues = new String[] {"", "", "", ""};

        if (fldType.equals("NUMBER") || fldType.equals("DATE") || fldType.equals("TIME") || fldType.equals("DATE_TIME")) {
        	typeArray = getResources().getStringArray(R.array.filter_number_array);
		} else {
        	typeArray = getResources().getStringArray(R.array.filter_text_array);
		}
		// Both spinners share one adapter; position 0 counts as "no condition" when OK encodes the
		// values.
		ArrayList<String> typeList = new ArrayList<String>(Arrays.asList(typeArray));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, typeList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnType1.setAdapter(adapter);
		spnType2.setAdapter(adapter);

		// フィールドタイプにより、数値入力の有無キーボードタイプを設定
		if (fldType.equals("DATE") || fldType.equals("TIME") || fldType.equals("DATE_TIME")) {
			// 日付・時刻・日時型は、テキスト入力を非表示に
			editValue1.setVisibility(View.GONE);
			editValue2.setVisibility(View.GONE);
			layoutDateTime1.setVisibility(View.VISIBLE);
			layoutDateTime2.setVisibility(View.VISIBLE);
			if (fldType.equals("DATE")) {
				txtDate1.setVisibility(View.VISIBLE);
				txtTime1.setVisibility(View.GONE);
				txtDate2.setVisibility(View.VISIBLE);
				txtTime2.setVisibility(View.GONE);
			} else if (fldType.equals("TIME")) {
				txtDate1.setVisibility(View.GONE);
				txtTime1.setVisibility(View.VISIBLE);
				txtDate2.setVisibility(View.GONE);
				txtTime2.setVisibility(View.VISIBLE);
			} else if (fldType.equals("DATE_TIME")) {
				txtDate1.setVisibility(View.VISIBLE);
				txtTime1.setVisibility(View.VISIBLE);
				txtDate2.setVisibility(View.VISIBLE);
				txtTime2.setVisibility(View.VISIBLE);
			}
		} else {
			editValue1.setVisibility(View.VISIBLE);
			editValue2.setVisibility(View.VISIBLE);
			layoutDateTime1.setVisibility(View.GONE);
			layoutDateTime2.setVisibility(View.GONE);
		    // Text inputs get a keyboard type that matches the field type, and numeric fields get
		    // extra number handling from NoteUtils.
		    editValue1.setInputType(NoteUtils.getInputType(fldType));
		    editValue2.setInputType(NoteUtils.getInputType(fldType));
		    if (fldType.equals("NUMBER")) {
			    NoteUtils.setControlNumberEditText(editValue1);
			    NoteUtils.setControlNumberEditText(editValue2);
		    }
		}

		// 既存の入力値を表示
		if (condValue != null && !condValue.equals("")) {
			// The -1 limit keeps empty parts, so a text condition with an empty value such as
			// "\t1" still splits into two parts.
			String[] condValues = condValue.split("\t", -1);
			if (condValues.length >= 2) {
				if (fldType.equals("NUMBER") && condValues[0] != null && !condValues[0].equals("")) {
					// Stored numbers use '.' as the decimal point, so they are parsed as a double
					// and reformatted with Defines.nonFmt for display.
					editValue1.setText(Defines.nonFmt.format(Double.parseDouble(condValues[0])));
				} else if (fldType.equals("DATE")) {
					mDateTimeValues[0] = condValues[0];
					txtDate1.setText(Utils.getDateText(getActivity(), mDateTimeValues[0], mPrefs));
				} else if (fldType.equals("TIME")) {
					mDateTimeValues[1] = condValues[0];
					txtTime1.setText(Utils.getTimeText(getActivity(), mDateTimeValues[1], mPrefs));
				} else if (fldType.equals("DATE_TIME") && condValues[0].indexOf(" ") >= 0) {
		        	mDateTimeValues[0] = condValues[0].split(" ", -1)[0];
		        	mDateTimeValues[1] = condValues[0].split(" ", -1)[1];
		        	txtDate1.setText(Utils.getDateText(getActivity(), mDateTimeValues[0], mPrefs));
		        	txtTime1.setText(Utils.getTimeText(getActivity(), mDateTimeValues[1], mPrefs));
				} else if (!fldType.equals("DATE_TIME")) {
					editValue1.setText(condValues[0]);
				}
				// Restores the operator index saved by OK, which is always 1 or higher.
				spnType1.setSelection(Integer.parseInt(condValues[1]));
			}
			// The AND/OR flag is set from part 2; with no third part, neither radio button is
			// checked by this code.
			if (condValues.length >= 3) {
				if (condValues[2].equals("0")) {
					rdoAnd.setChecked(true);
				} else {
					rdoOr.setChecked(true);
				}
			}
			// Parts 3 and 4 hold the second value and its operator, read with the same type rules
			// as the first.
			if (condValues.length >= 5) {
				if (fldType.equals("NUMBER") && condValues[3] != null && !condValues[3].equals("")) {
					editValue2.setText(Defines.nonFmt.format(Double.parseDouble(condValues[3])));
				} else if (fldType.equals("DATE")) {
					mDateTimeValues[2] = condValues[3];
					txtDate2.setText(Utils.getDateText(getActivity(), mDateTimeValues[2], mPrefs));
				} else if (fldType.equals("TIME")) {
					mDateTimeValues[3] = condValues[3];
					txtTime2.setText(Utils.getTimeText(getActivity(), mDateTimeValues[3], mPrefs));
				} else if (fldType.equals("DATE_TIME") && condValues[3].indexOf(" ") >= 0) {
		        	mDateTimeValues[2] = condValues[3].split(" ", -1)[0];
		        	mDateTimeValues[3] = condValues[3].split(" ", -1)[1];
		        	txtDate2.setText(Utils.getDateText(getActivity(), mDateTimeValues[2], mPrefs));
		        	txtTime2.setText(Utils.getTimeText(getActivity(), mDateTimeValues[3], mPrefs));
				} else if (!fldType.equals("DATE_TIME")) {
					editValue2.setText(condValues[3]);
				}
				spnType2.setSelection(Integer.parseInt(condValues[4]));
			}
		}

		// OK rebuilds the condition from the inputs; a side with operator position 0 is left out
		// entirely.
		AlertDialog dialog = builder
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	        		HashMap<String, Object> hmData = mFilterList.get(mActivePos);
	        		String condValue = "";
	        		if (mActiveFieldType.equals("DATE")) {
	            		// For a DATE field, the first date slot and the operator index give, for
	            		// example, "<date>\t2".
	            		if (spnType1.getSelectedItemPosition() > 0) {
		            		condValue = mDateTimeValues[0] + "\t" + spnType1.getSelectedItemPosition();
	            		}
	            		if (spnType2.getSelectedItemPosition() > 0) {
	            			// The AND/OR separator is added only when a first condition exists. If
	            			// only the second side is set, for example value "5" with operator 3,
	            			// the result is "5\t3", and that is read back as the first condition.
	            			if (!condValue.equals("")) {
	            				condValue += "\t" + (rdoAnd.isChecked() ? "0" : "1") + "\t";
	            			}
		            		condValue += mDateTimeValues[2] + "\t" + spnType2.getSelectedItemPosition();
	            		}
	        		} else if (mActiveFieldType.equals("TIME")) {
	            		if (spnType1.getSelectedItemPosition() > 0) {
		            		condValue = mDateTimeValues[1] + "\t" + spnType1.getSelectedItemPosition();
	            		}
	            		if (spnType2.getSelectedItemPosition() > 0) {
	            			if (!condValue.equals("")) {
	            				condValue += "\t" + (rdoAnd.isChecked() ? "0" : "1") + "\t";
	            			}
		            		condValue += mDateTimeValues[3] + "\t" + spnType2.getSelectedItemPosition();
	            		}
	        		} else if (mActiveFieldType.equals("DATE_TIME")) {
	            		// Date and time are joined with a space even if one of them is empty, so a
	            		// time alone is stored as " " plus the time.
	            		if (spnType1.getSelectedItemPosition() > 0) {
		            		condValue = mDateTimeValues[0] + " " + mDateTimeValues[1] + "\t" + spnType1.getSelectedItemPosition();
	            		}
	            		if (spnType2.getSelectedItemPosition() > 0) {
	            			if (!condValue.equals("")) {
	            				condValue += "\t" + (rdoAnd.isChecked() ? "0" : "1") + "\t";
	            			}
		            		condValue += mDateTimeValues[2] + " " + mDateTimeValues[3] + "\t" + spnType2.getSelectedItemPosition();
	            		}
	        		} else {
		        		// For a NUMBER field the locale decimal separator is replaced with '.', so
		        		// "1,5" is stored as "1.5". This lets Double.parseDouble read it back when the
		        		// editor is reopened. Text conditions are kept as entered.
		        		char decimalSeparator = mActiveFieldType.equals("NUMBER") ? Utils.getDecimalSeparator() : '.';
	            		if (spnType1.getSelectedItemPosition() > 0) {
		            		condValue = editValue1.getText().toString();
		            		if (!condValue.equals("") && decimalSeparator != '.') {
		            			condValue = condValue.replace(Character.toString(decimalSeparator), ".");
		            		}
		            		condValue += "\t" + spnType1.getSelectedItemPosition();
	            		}
	            		if (spnType2.getSelectedItemPosition() > 0) {
	            			if (!condValue.equals("")) {
	            				condValue += "\t" + (rdoAnd.isChecked() ? "0" : "1") + "\t";
	            			}
	            			String edtVal2 = editValue2.getText().toString();
		            		if (!edtVal2.equals("") && decimalSeparator != '.') {
		            			edtVal2 = edtVal2.replace(Character.toString(decimalSeparator), ".");
		            		}
		            		condValue += edtVal2 + "\t" + spnType2.getSelectedItemPosition();
	            		}
	        		}
	        		// Writes the result to the row and refreshes the list; an all-unset editor
	        		// stores "", which the outer OK button skips.
	        		hmData.put(KEY_CONDITION_VALUE, condValue);
	        		hmData.put(KEY_CONDITION_TEXT, getConditionText(mActiveFieldType, condValue));
	        		mFilterList.set(mActivePos, hmData);
	        		mListAdp.notifyDataSetChanged();
	            }
	        })
            .setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface di, int which) {
	        		// Clear empties only this row's condition and display text.
	        		HashMap<String, Object> hmData = mFilterList.get(mActivePos);
	        		hmData.put(KEY_CONDITION_VALUE, "");
	        		hmData.put(KEY_CONDITION_TEXT, getConditionText(mActiveFieldType, ""));
	        		mFilterList.set(mActivePos, hmData);
	        		mListAdp.notifyDataSetChanged();
	            }
	        })
	        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                // Do nothing
	            }
	        })
	        .create();
		dialog.show();
	}

	/**
	 * Set by a picker's Clear button so the set listener ignores a later call; reset to false each
	 * time a picker opens.
	 */
	private boolean mIsClear;
	/**
	 * Formats the picked date with Defines.dateFmt into the slot chosen by mConditionIdx and shows
	 * it on the label in mTxtDate.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker dp, int year, int month, int date) {
                	if (!mIsClear) {
	                	Calendar cal = Calendar.getInstance();
	                	// Calendar months are zero-based, the same as the month the picker
	                	// reports, so no adjustment is needed here.
	                	cal.set(year, month, date);
	                	String text = Defines.dateFmt.format(cal.getTime());
	                	mDateTimeValues[mConditionIdx] = text;
	            		mTxtDate.setText(Utils.getDateText(getActivity(), text, mPrefs));
                	}
                }
	};
	
	/**
	 * Formats the picked time as zero-padded "HH:mm", for example 9 and 5 giving "09:05", into the
	 * slot chosen by mConditionIdx.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker tp, int hourOfDay, int minute) {
                	if (!mIsClear) {
	                	DecimalFormat decFmt = new DecimalFormat("00");
	                	String text = decFmt.format(hourOfDay) + ":" + decFmt.format(minute);
	                	mDateTimeValues[mConditionIdx] = text;
	            		mTxtTime.setText(Utils.getTimeText(getActivity(), text, mPrefs));
                	}
                }
	};
	
	/**
	 * Opens the date picker at the stored date for the current slot, or today when the slot is
	 * empty.
	 */
	private void showDateDialog() {
    	Calendar cal = Calendar.getInstance();
    	String text = mDateTimeValues[mConditionIdx];
    	if (text != null && !text.equals("")) {
    		// After the hyphens are removed, the first eight characters are read as four-digit
    		// year, two-digit month and two-digit day.
    		text = text.replace("-", "");
        	int year = Integer.parseInt(text.substring(0, 4));
        	// Subtracts one because Calendar months are zero-based.
        	int month = Integer.parseInt(text.substring(4, 6)) - 1;
        	int date = Integer.parseInt(text.substring(6, 8));
            cal.set(year, month, date);
    	}
        DatePickerDialog dialog = new DatePickerDialog(
                getActivity(), mDateSetListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
                );
        mIsClear = false;
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
            	// Clear empties both the slot and its label, and sets mIsClear so onDateSet makes
            	// no change afterwards.
            	mDateTimeValues[mConditionIdx] = "";
            	mTxtDate.setText("");
            	mIsClear = true;
            }
        });
        dialog.show();
	}
	
	private void showTimeDialog() {
    	Calendar cal = Calendar.getInstance();
    	String text = mDateTimeValues[mConditionIdx];
    	if (text != null && !text.equals("")) {
        	// Reads "HH:mm" by position; for example "09:30" gives hour 9 and minute 30.
        	int hour = Integer.parseInt(text.substring(0, 2));
        	int minute = Integer.parseInt(text.substring(3, 5));
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
    	}
		// The false argument opens the picker in 12-hour mode, while the stored value stays in
		// 24-hour "HH:mm" form.
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), mTimeSetListener,
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				false
        	);
        mIsClear = false;
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
            	// Clear empties the time slot and label, and sets mIsClear so onTimeSet makes no
            	// change afterwards.
            	mDateTimeValues[mConditionIdx] = "";
            	mTxtTime.setText("");
            	mIsClear = true;
            }
        });
        dialog.show();
	}
	
}
