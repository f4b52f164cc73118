/*
 * Shows one data record of a note as a page of views built at runtime, lets the user act on field
 * values through buttons and taps, and writes checkbox changes back to the database. onCreate
 * reads the note and data keys, loads the field definitions, then loads the row values and any
 * future alarm time. onCreateView builds the views from that state. onClick dispatches on each
 * view's tag string, and onDestroy saves the checkbox states through updateChangeValue.
 * mFieldInfoList, mFieldValue and mFieldView are parallel by field position, and lookups by tag in
 * mLayoutMain only work after createFieldLayout has run.
 */
package com.drarofen.notemade;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 1ページ表示用フラグメント
 */
public class NotePageViewFragment extends Fragment implements View.OnClickListener {

	/**
	 * Container that receives every field row; setImageControl, onClick and updateChangeValue find
	 * their views by tag inside it.
	 */
	private LinearLayout mLayoutMain;
	/**
	 * One definition array per field in display order: [0] is the column name, [1] the type, [2]
	 * the label, [7] the option string and [8] the font size number.
	 */
	private ArrayList<String[]> mFieldInfoList;
	/**
	 * One entry per CHECK field that had a value, holding its field position and the number of
	 * checkboxes created, so updateChangeValue can find the tags chk_<pos>_<n>.
	 */
	ArrayList<HashMap<String, Integer>> mCheckInfo;
	/**
	 * Holds a TextView for most types, a LinearLayout of checkboxes for CHECK and an ImageSwitcher
	 * for PHOTO; stays null for a CHECK field with an empty value.
	 */
	private Object[] mFieldView;
	/**
	 * Raw column text per field; multi-valued types (CHOICE, CHECK, PHOTO) keep their parts
	 * separated by tabs.
	 */
	private String[] mFieldValue;
	/**
	 * Pixel size handed to Utils.getImageDrawable when loading photos; set in createFieldLayout.
	 */
	private int mImageViewWidth;
	private int mImageViewHeight;

    View rootView;

	private int mNoteKey;
	private int mDataKey;

	private String mCreateDt;
	/**
	 * C_UPDATE_DT as read at load time; updateChangeValue compares it with the current row to
	 * detect edits made elsewhere.
	 */
	private String mUpdateDt;
	/**
	 * Non-null only when the stored alarm is later than the load time, which decides whether the
	 * alarm row is shown.
	 */
	private String mNotifAlarmDt;
	SharedPreferences mPrefs;

	/**
	 * Keys of the maps stored in mCheckInfo.
	 */
	private final String CHECK_FIELD_POS = "CHECK_FIELD_POS";
	private final String CHECK_LIST_COUNT = "CHECK_LIST_COUNT";

	/**
	 * The keys go into the arguments bundle, which the framework restores when it recreates the
	 * fragment, so onCreate can always read them back.
	 */
	public static NotePageViewFragment newInstance(int noteKey, int dataKey){
        NotePageViewFragment fragment = new NotePageViewFragment();

        // パラメータを設定する
        Bundle args = new Bundle();
        args.putInt("C_NOTE_KEY", noteKey);
        args.putInt("C_DATA_KEY", dataKey);
        fragment.setArguments(args);

        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// getNoteInfo must run before getFieldValue, because mFieldValue is sized from
		// mFieldInfoList.
		Bundle args = getArguments();
		if (args != null) {
			mNoteKey = args.getInt("C_NOTE_KEY", 0);
			mDataKey = args.getInt("C_DATA_KEY", 0);
			getNoteInfo();
			getFieldValue();
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are rebuilt whenever the fragment view is created; createFieldLayout clears
        // mLayoutMain first.
        rootView = inflater.inflate(R.layout.note_page_view, container, false);

        createFieldLayout();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Checkbox toggles are persisted in one update when the fragment is destroyed rather than
        // on each click.
        updateChangeValue();
    }

	/**
	 * ノート構成情報の取得.
	 */
	private void getNoteInfo() {
		// A helper and database are opened for each call and closed in finally, so no connection
		// is held between calls.
		DbHelper helper = null;
		SQLiteDatabase db = null;
		try {
			helper = new DbHelper(getActivity());
			db = helper.getReadableDatabase();

			mFieldInfoList = NoteUtils.getFieldInfoList(getActivity(), db, mNoteKey, false);

		} catch (Exception err) {
			Utils.exceptionShowMessage(err, getActivity());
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
	 * DBからデータを取得.
	 */
	private void getFieldValue() {
		DbHelper helper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Sized before the query, so when the row is missing the entries stay null and the layout
		// treats them as empty.
		mFieldValue = new String[mFieldInfoList.size()];
		try {
			helper = new DbHelper(getActivity());
			db = helper.getReadableDatabase();

			// One data table per note, named by the note key; both keys are integers, so only
			// numbers enter the SQL text.
			String sql = "SELECT * FROM T_NOTE_DATA_"+mNoteKey
					+ " WHERE C_DATA_KEY="+mDataKey+";";

			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				for (int i = 0; i < mFieldInfoList.size(); i ++){
					String[] fieldInfo = mFieldInfoList.get(i);
					String value = cursor.getString(cursor.getColumnIndex(fieldInfo[0]));
					// NUMBER columns are re-read as doubles, so a stored 3 becomes "3.0";
					// Utils.getNumberText formats it later.
					if (fieldInfo[1].equals("NUMBER") && value != null && !value.equals("")) {
						// 数値項目はDouble型で取得し直して文字列にする
						value = Double.toString(cursor.getDouble(cursor.getColumnIndex(fieldInfo[0])));
					}
					mFieldValue[i] = value;
				}
				mCreateDt = cursor.getString(cursor.getColumnIndex("C_CREATE_DT"));
				mUpdateDt = cursor.getString(cursor.getColumnIndex("C_UPDATE_DT"));
			}
			// The cursor variable is reused for the second query, and the finally block closes
			// whichever cursor is open if an exception occurs.
			cursor.close();

			mNotifAlarmDt = null;
			sql = "SELECT C_ALARM_DT FROM T_NOTIFICATION_SET"
					+ " WHERE C_NOTE_KEY = "+mNoteKey
					+ " AND C_DATA_KEY = "+mDataKey+";";
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				Calendar cal = Calendar.getInstance();
				// The alarm is compared with the current time as formatted text, so the comparison
				// follows time order only if alarm strings use the same Defines.dtFmt format.
				String sysdate = Defines.dtFmt.format(cal.getTime());
				String alarmDt = cursor.getString(cursor.getColumnIndex("C_ALARM_DT"));
				if (alarmDt != null && alarmDt.compareTo(sysdate) > 0) {
					mNotifAlarmDt = alarmDt;
				}
			}
			cursor.close();

		} catch (Exception err) {
			Utils.exceptionShowMessage(err, getActivity());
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
	}

	/**
	 * アラーム表示レイアウトを設定する.
	 */
	private void setAlarmLayout() {
		// The alarm row stays hidden unless getFieldValue found a future alarm.
		LinearLayout layoutAlarm = (LinearLayout)rootView.findViewById(R.id.layout_alarm);

		if (mNotifAlarmDt != null) {
			// アラーム表示
			TextView txtAlarm = (TextView)rootView.findViewById(R.id.txt_alarm);
			txtAlarm.setText(Utils.getDateTimeText(getActivity(), mNotifAlarmDt, mPrefs));

			layoutAlarm.setVisibility(View.VISIBLE);
		} else {
			layoutAlarm.setVisibility(View.GONE);
		}
	}

	/**
	 * フィールドレイアウトを作成する.
	 */
	private void createFieldLayout() {
		setAlarmLayout();

		// DisplayMetricオブジェクトを生成し各種情報を取得
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		// Converts dp to pixels as value × density + 0.5, truncated; at density 2.0 a 260dp height
		// gives 520px and a 400dp width gives 800px.
		float density = displayMetrics.density; // デバイスの密度
		LinearLayout.LayoutParams matchParentParamH = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams wrapContentParamH = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 splits the row width evenly among fields that share a row.
		LinearLayout.LayoutParams wrapContentParamHWeight1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
		LinearLayout.LayoutParams wrapContentParamHMargin5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		wrapContentParamHMargin5.setMargins((int)(5 * density + 0.5f), 0, 0, 0);

		mImageViewHeight = (int)(260f*density + 0.5f);
		mImageViewWidth = (int)(400f*density + 0.5f);

		mLayoutMain = (LinearLayout)rootView.findViewById(R.id.layout_main);
		// Clears earlier children so that rebuilding the view does not duplicate rows.
		mLayoutMain.removeAllViews();

		LinearLayout layout1 = new LinearLayout(getActivity());
		layout1.setLayoutParams(matchParentParamH);
		layout1.setOrientation(LinearLayout.HORIZONTAL);

		TypedValue typedValue = new TypedValue();
		// The theme accent colour is used for labels and the action button icons.
		getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
		int colorAccent = typedValue.data;

		mFieldView = new Object[mFieldInfoList.size()];
		mCheckInfo = new ArrayList<HashMap<String, Integer>>();

		// isTop becomes false once the first row is completed, so later labels get a top margin;
		// isLeftLabelHidden carries a row's left-field flag over to its right-side field.
		boolean isTop = true;
		boolean isLeftLabelHidden = false;
		for (int i = 0; i < mFieldInfoList.size(); i++) {
			LinearLayout parentLayout = new LinearLayout(getActivity());
			parentLayout.setOrientation(LinearLayout.VERTICAL);
			String[] fieldInfo = mFieldInfoList.get(i);

			boolean rightEnd = false;
			boolean rightSide = false;

			// A field ends on the right of a shared row when the next field has
			// KEY_RIGHT_SIDE_FLG, and it is right-side itself when its own flag is set and it is
			// not the first field. With flags F,T,F, fields 0 and 1 share a row and field 2 is
			// full width. With F,T,T, field 1 is both, so all three fields share one row.
			if (i < mFieldInfoList.size()-1
			&& (Boolean)NoteUtils.getCommonOptionMap(mFieldInfoList.get(i+1)[7]).get("KEY_RIGHT_SIDE_FLG")){
				// 次項目が右列指定
				rightEnd = true;
			}

			HashMap<String, Object> optionMap = NoteUtils.getCommonOptionMap(fieldInfo[7]);
			if (i > 0 && (Boolean)optionMap.get("KEY_RIGHT_SIDE_FLG")){
				// 右列指定
				rightSide = true;
			}

			// Fields alone on a row take the full width; fields in a shared row get a weighted
			// width.
			if (!rightEnd && !rightSide){
				parentLayout.setLayoutParams(matchParentParamH);
			} else {
				parentLayout.setLayoutParams(wrapContentParamHWeight1);
				// A right-side field follows the hide-label flag of its row's left field, kept in
				// isLeftLabelHidden.
				if (!rightSide) {
					// 行の左端項目のラベル非表示指定を保持する(右列項目は左端項目の指定を参照する)
					isLeftLabelHidden = (Boolean)optionMap.get("KEY_HIDE_LABEL_FLG");

				}
			}

			String itemType = fieldInfo[1];
			int fontSize = Integer.parseInt(fieldInfo[8]);

			// A hidden label becomes an empty spacer of top-margin height. If this is a right-side
			// field whose left field shows its label, it gets a blank " " label instead, so both
			// values start at the same height.
			if ((Boolean)optionMap.get("KEY_HIDE_LABEL_FLG")
			&& (!rightSide || isLeftLabelHidden)){
				// ラベル非表示時は上マージン分の空きのみ設ける
				TextView textLabel = new TextView(getActivity());
				int labelMarginTop = 0;
				if (!isTop){
					// トップ行以外は上マージンを付ける
					labelMarginTop = (int)getResources().getDimension(R.dimen.label_margin_top);
				}
				textLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, labelMarginTop));
				parentLayout.addView(textLabel);

			} else {
				// ラベル作成
				TextView textLabel = new TextView(getActivity());
				textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_S));
				textLabel.setTextColor(colorAccent);
				if (!(Boolean)optionMap.get("KEY_HIDE_LABEL_FLG")){
					textLabel.setText(fieldInfo[2]);
				} else {
					// ラベル非表示だが空ラベルを表示する
					textLabel.setText(" ");
				}
				textLabel.setLayoutParams(wrapContentParamH);
				int labelMarginTop = 0;
				if (!isTop){
					// トップ行以外は上マージンを付ける
					labelMarginTop = (int)getResources().getDimension(R.dimen.label_margin_top);
				}
				textLabel.setPadding(0, labelMarginTop, 0, (int)getResources().getDimension(R.dimen.label_margin_bottom));
				parentLayout.addView(textLabel);
			}

			// Text display for every type other than PHOTO and CHECK, formatted by type; null or
			// empty values leave the text blank.
			if (!itemType.equals("PHOTO")
			&& !itemType.equals("CHECK")) {
				mFieldView[i] = new TextView(getActivity());
				((TextView)mFieldView[i]).setTextSize(TypedValue.COMPLEX_UNIT_PX, NoteUtils.getFontSize(getActivity(), fontSize));
				((TextView)mFieldView[i]).setTextColor(Color.BLACK);
				// setTextIsSelectable exists only from API 11, so older devices skip it.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					((TextView)mFieldView[i]).setTextIsSelectable(true);
				}
				((TextView)mFieldView[i]).setLayoutParams(wrapContentParamHWeight1);

				if (mFieldValue != null && mFieldValue[i] != null	&& !mFieldValue[i].equals("")) {
					// CHOICE values are tab-separated and are shown joined with the label_comma
					// string; types not listed here get automatic link detection.
					if (itemType.equals("NUMBER")) {
						((TextView)mFieldView[i]).setText(Utils.getNumberText(mFieldValue[i], fieldInfo[3], fieldInfo[6]));
					} else if (itemType.equals("CHOICE")) {
						((TextView)mFieldView[i]).setText(mFieldValue[i].replaceAll("\t", getString(R.string.label_comma)));
					} else if (itemType.equals("DATE")) {
						((TextView)mFieldView[i]).setText(Utils.getDateText(getActivity(), mFieldValue[i], mPrefs));
					} else if (itemType.equals("TIME")) {
						((TextView)mFieldView[i]).setText(Utils.getTimeText(getActivity(), mFieldValue[i], mPrefs));
					} else if (itemType.equals("DATE_TIME")) {
						((TextView)mFieldView[i]).setText(Utils.getDateTimeText(getActivity(), mFieldValue[i], mPrefs));
					} else {
						((TextView)mFieldView[i]).setAutoLinkMask(Linkify.ALL);
						((TextView)mFieldView[i]).setLinkTextColor(getResources().getColor(R.color.blue));
						((TextView)mFieldView[i]).setText(mFieldValue[i]);
					}
				}
				// The value and its action buttons share one row, and that row is attached only
				// when the value is non-empty, so an empty field shows just its label.
				LinearLayout layoutSelect = new LinearLayout(getActivity());
				layoutSelect.setLayoutParams(matchParentParamH);
				layoutSelect.setOrientation(LinearLayout.HORIZONTAL);
				layoutSelect.setGravity(Gravity.CENTER_VERTICAL);
				layoutSelect.addView((TextView)mFieldView[i]);
				if (mFieldValue != null && mFieldValue[i] != null && !mFieldValue[i].equals("")) {

					if (itemType.equals("LOCATION")) {
						// 位置情報選択ボタン
						ImageButton btnSelect = new ImageButton(getActivity());
						// Button tags use the form prefix_index, which onClick splits on "_" to
						// choose the action and the field.
						btnSelect.setTag("map_"+i);
						btnSelect.setImageResource(R.drawable.ic_place_white_24dp);
						btnSelect.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP));
						btnSelect.setLayoutParams(wrapContentParamHMargin5);
						btnSelect.setOnClickListener(this);
						layoutSelect.addView(btnSelect);

					} else if (itemType.equals("PHONE")) {
						// SMS送信ボタン
						ImageButton btnSelect = new ImageButton(getActivity());
						btnSelect.setTag("sms_"+i);
						btnSelect.setImageResource(R.drawable.ic_textsms_black_24dp);
						btnSelect.setColorFilter(new PorterDuffColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP));
						btnSelect.setLayoutParams(wrapContentParamHMargin5);
						btnSelect.setOnClickListener(this);
						layoutSelect.addView(btnSelect);
					}

					// The copy button can be added to any text-type field, including LOCATION and
					// PHONE, when its options enable copying.
					if ((Boolean)optionMap.get("KEY_USE_COPY_FLG")) {
						// コピー選択ボタン
						ImageButton btnSelect = new ImageButton(getActivity());
						btnSelect.setTag("copy_"+i);
						btnSelect.setImageResource(R.drawable.ic_content_copy_black_24dp);
						btnSelect.setColorFilter(new PorterDuffColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP));
						btnSelect.setLayoutParams(wrapContentParamHMargin5);
						btnSelect.setOnClickListener(this);
						layoutSelect.addView(btnSelect);
					}

					parentLayout.addView(layoutSelect);
				}
			}

			// A CHECK value alternates item text and a "1" or "0" flag, separated by tabs;
			// "Milk\t1\tEggs\t0" yields two boxes, with the first checked.
			if (itemType.equals("CHECK")
			&& mFieldValue != null
			&& mFieldValue[i] != null
			&& !mFieldValue[i].equals("")) {
				mFieldView[i] = new LinearLayout(getActivity());
				((LinearLayout)mFieldView[i]).setTag("chk_layout_"+i);
				((LinearLayout)mFieldView[i]).setLayoutParams(matchParentParamH);
				((LinearLayout)mFieldView[i]).setOrientation(LinearLayout.VERTICAL);
				parentLayout.addView(((LinearLayout)mFieldView[i]));
				String[] sArray = mFieldValue[i].split("\t", 0);
				int count = 0;
				for (int j = 0; j < sArray.length; j=j+2){
					AppCompatCheckBox cb = new AppCompatCheckBox(getActivity());
					// Tags run from chk_<i>_0 to chk_<i>_<count-1>, matching the count stored in
					// mCheckInfo.
					cb.setTag("chk_"+i+"_"+count);
					cb.setLayoutParams(wrapContentParamH);
					cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, NoteUtils.getFontSize(getActivity(), fontSize));
					cb.setText(sArray[j]);
					cb.setChecked(sArray[j+1].equals("1"));
					((LinearLayout)mFieldView[i]).addView(cb);
					count++;
				}
				HashMap<String, Integer> chkInfo = new HashMap<String, Integer>();
				chkInfo.put(CHECK_FIELD_POS, i);
				chkInfo.put(CHECK_LIST_COUNT, count);
				mCheckInfo.add(chkInfo);
			}

			if (itemType.equals("PHOTO")) {
				// The factory supplies ImageViews that fill the switcher; the tag img_<i> has two
				// parts, so a tap reaches the photo-open branch of onClick.
				mFieldView[i] = new ImageSwitcher(getActivity());
				((ImageSwitcher)mFieldView[i]).setFactory(new ViewSwitcher.ViewFactory(){
					@Override
					public View makeView() {
						ImageView iv = new ImageView(getActivity());
						iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
						iv.setLayoutParams(new ImageSwitcher.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						return iv;
					}
				});
				((ImageSwitcher)mFieldView[i]).setTag("img_"+i);
				LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mImageViewHeight);
				imageLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
				((ImageSwitcher)mFieldView[i]).setLayoutParams(imageLayoutParam);
				((ImageSwitcher)mFieldView[i]).setOnClickListener(this);
				parentLayout.addView(((ImageSwitcher)mFieldView[i]));

				// 写真選択ボタン
				LinearLayout layoutSelect = new LinearLayout(getActivity());
				// Tagged so that setImageControl can show the pager row or hide it.
				layoutSelect.setTag("img_select_"+i);
				layoutSelect.setLayoutParams(matchParentParamH);
				layoutSelect.setOrientation(LinearLayout.HORIZONTAL);
				layoutSelect.setGravity(Gravity.CENTER);

				ImageButton prevBtn = new ImageButton(new ContextThemeWrapper(getActivity(), R.style.ImageButtonStyle), null, 0);
				prevBtn.setTag("img_prev_"+i);
				prevBtn.setImageResource(R.drawable.ic_navigate_before_black_24dp);
				// 48dp square buttons, for example 96px at density 2.0.
				int btnWidth = (int)(48f*density + 0.5f);
				prevBtn.setLayoutParams(new LinearLayout.LayoutParams(btnWidth, btnWidth));
				prevBtn.setOnClickListener(this);
				layoutSelect.addView(prevBtn);

				TextView txtPageNo = new TextView(getActivity());
				// The "pos / total" text in this view is the only record of the current page;
				// onClick parses it back to page and open photos.
				txtPageNo.setTag("img_page_"+i);
				txtPageNo.setLayoutParams(new LinearLayout.LayoutParams((int)(100f*density + 0.5f), LayoutParams.WRAP_CONTENT));
				txtPageNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_M));
				txtPageNo.setTextColor(Color.BLACK);
				txtPageNo.setGravity(Gravity.CENTER);
				layoutSelect.addView(txtPageNo);

				ImageButton nextBtn = new ImageButton(new ContextThemeWrapper(getActivity(), R.style.ImageButtonStyle), null, 0);
				nextBtn.setTag("img_next_"+i);
				nextBtn.setImageResource(R.drawable.ic_navigate_next_black_24dp);
				nextBtn.setLayoutParams(new LinearLayout.LayoutParams(btnWidth, btnWidth));
				nextBtn.setOnClickListener(this);
				layoutSelect.addView(nextBtn);

				parentLayout.addView(layoutSelect);
			}

			// Right-side fields get left padding so the two columns are spaced apart.
			if (rightSide){
				// 右列項目は左に間隔を空ける
				parentLayout.setPadding((int)getResources().getDimension(R.dimen.field_interval_2), 0, 0 , 0);
			}

			// A shared row is attached to mLayoutMain only when its right-side field arrives, and
			// then a fresh row layout is started; isTop changes only when a row is completed.
			if (rightEnd){
				// 次項目が右列の場合Layout1へ入れる
				layout1.addView(parentLayout);
			} else {
				if (rightSide){
					layout1.addView(parentLayout);
					// 1LineのレイアウトをmainLayoutにAddする
					mLayoutMain.addView(layout1);
					layout1 = new LinearLayout(getActivity());
					layout1.setLayoutParams(matchParentParamH);
					layout1.setOrientation(LinearLayout.HORIZONTAL);
				} else {
					// 1列のみの行
					mLayoutMain.addView(parentLayout);
				}
				// 2行目以降はラベルに上マージンを付ける
				isTop = false;
			}
		}

		// Photos are loaded in a second pass, after all rows are attached, because setImageControl
		// finds the pager views by tag inside mLayoutMain; each photo field starts on page 1.
		for (int i = 0; i < mFieldInfoList.size(); i++) {
        	String[] fieldInfo = mFieldInfoList.get(i);
			String fieldType = fieldInfo[1];
			if (fieldType.equals("PHOTO")) {
				setImageControl(i, 1);
			}
		}
	}

	/**
	 * カメラ画像表示コントロール.
	 * @param index 対象項目のindex
	 * @param pageNo 表示対象ページ番号
	 */
	private void setImageControl(int index, int pageNo) {
		// Shows page pageNo (starting at 1) of a tab-separated photo list. A page past the end is
		// clamped to the last page, so page 5 of 3 paths shows "3 / 3". The pager appears only
		// when there is more than one photo, and an empty value hides the image as well.
		final ImageSwitcher imageFlicker = (ImageSwitcher)mFieldView[index];
		LinearLayout selectLayout = (LinearLayout)mLayoutMain.findViewWithTag("img_select_"+index);
		TextView txtPageNo = (TextView)mLayoutMain.findViewWithTag("img_page_"+index);
		if (mFieldValue != null && mFieldValue[index] != null && !mFieldValue[index].equals("")){
			String[] sArray = mFieldValue[index].split("\t", 0);
			int pos = pageNo;
			if (pageNo > sArray.length) {
				pos = sArray.length;
			}
			String path = sArray[pos-1];

			if (path != null){
				imageFlicker.setImageDrawable(Utils.getImageDrawable(getActivity(), path, mImageViewWidth, mImageViewHeight, mPrefs));

			} else {
				Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_broken_image_black_48dp);
				drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP));
				imageFlicker.setImageDrawable(drawable);
			}
			txtPageNo.setText((pos)+" / "+sArray.length);
			imageFlicker.setVisibility(View.VISIBLE);
			if (sArray.length > 1){
				selectLayout.setVisibility(View.VISIBLE);
			} else {
				selectLayout.setVisibility(View.GONE);
			}
		} else {
			imageFlicker.setVisibility(View.GONE);
			selectLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		String[] sArray = null;
		// Tags must contain "_" after the first character to be split; anything else leaves sArray
		// null and no branch runs.
		String tagStr = (String)view.getTag();
		if (tagStr != null && tagStr.indexOf("_")>0) {
			sArray = tagStr.split("_");
		}

		try {
			if (sArray != null && sArray[0].equals("web")) {
				// WEBリンク
				Uri uri = Uri.parse(mFieldValue[Integer.parseInt(sArray[1])]);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));

			} else if (sArray != null && sArray[0].equals("map")) {
				// 位置情報選択
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The geo URI uses 0,0 with the URL-encoded field text as a query, so the map
					// app searches for that text.
					String geoUri = "geo:0,0?q="+URLEncoder.encode(mFieldValue[Integer.parseInt(sArray[1])], Charset.defaultCharset().name());
					intent.setData(Uri.parse(geoUri));
					startActivity(intent);
				} catch (UnsupportedEncodingException e) {}

			} else if (sArray != null && sArray[0].equals("phone")) {
				// 発信
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// Hyphens and parentheses are removed before dialing or texting; "(012)345-6789"
				// becomes "0123456789".
				String phone = "tel:"+mFieldValue[Integer.parseInt(sArray[1])].replaceAll("-", "")
						.replaceAll("\\(", "").replaceAll("\\)", "");
				intent.setData(Uri.parse(phone));
				startActivity(intent);

			} else if (sArray != null && sArray[0].equals("sms")) {
				// SMS送信
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				String data = "sms:"+mFieldValue[Integer.parseInt(sArray[1])].replaceAll("-", "")
						.replaceAll("\\(", "").replaceAll("\\)", "");
				intent.setData(Uri.parse(data));
				startActivity(intent);

			} else if (sArray != null && sArray[0].equals("mail")) {
				// メール送信
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_EMAIL, mFieldValue[Integer.parseInt(sArray[1])]);
				startActivity(intent);

			} else if (sArray != null && sArray[0].equals("img") && sArray.length == 2) {
				// 写真選択・タップ
				int fieldPos = Integer.parseInt(sArray[1]);
				TextView txtPageNo = (TextView)mLayoutMain.findViewWithTag("img_page_"+fieldPos);
				String[] pageNoArray = txtPageNo.getText().toString().split(" / ");
				int pos = Integer.parseInt(pageNoArray[0]) - 1;
				String[] photoPaths = mFieldValue[fieldPos].split("\t", 0);
				Uri photoUri = Utils.pathToUri(getActivity(), photoPaths[pos], mPrefs);
				if (photoUri != null) {
					// 外部アプリに閲覧権限を与える.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Lets the receiving app read the URI without holding its own storage
					// permission.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(photoUri, "image/*");
					startActivity(intent);
				}

			} else if (sArray != null && sArray[0].equals("img") && sArray.length == 3 && sArray[1].equals("prev")) {
				// 写真選択・前画面
				int fieldPos = Integer.parseInt(sArray[2]);
				TextView txtPageNo = (TextView)mLayoutMain.findViewWithTag("img_page_"+fieldPos);
				String[] pageNoArray = txtPageNo.getText().toString().split(" / ");
				int pageNo = Integer.parseInt(pageNoArray[0]);
				// Paging stops at the first and last photo, showing a toast instead of wrapping
				// around.
				if (pageNo > 1) {
					pageNo--;
					setImageControl(fieldPos, pageNo);
				} else {
					Toast.makeText(getActivity(), getString(R.string.msg_top_page), Toast.LENGTH_SHORT).show();
				}

			} else if (sArray != null && sArray[0].equals("img") && sArray.length == 3 && sArray[1].equals("next")) {
				// 写真選択・次画面
				int fieldPos = Integer.parseInt(sArray[2]);
				TextView txtPageNo = (TextView)mLayoutMain.findViewWithTag("img_page_"+fieldPos);
				String[] pageNoArray = txtPageNo.getText().toString().split(" / ");
				int pageNo = Integer.parseInt(pageNoArray[0]);
				String[] photoPaths = mFieldValue[fieldPos].split("\t", 0);
				if (pageNo < photoPaths.length) {
					pageNo++;
					setImageControl(fieldPos, pageNo);
				} else {
					Toast.makeText(getActivity(), getString(R.string.msg_last_page), Toast.LENGTH_SHORT).show();
				}

			} else if (sArray != null && sArray[0].equals("copy")) {
				// クリップボードにコピー
				@SuppressWarnings("deprecation")
				ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the raw stored value, not the formatted text shown on screen.
				cm.setText(mFieldValue[Integer.parseInt(sArray[1])]);
				Toast.makeText(getActivity(), getString(R.string.msg_copy_clipboard), Toast.LENGTH_SHORT).show();
			}

		} catch (ActivityNotFoundException err) {
			// 対応するアプリがない場合は何もしない
		}
	}

	/**
	 * 入力データを更新する。
	 */
	public void updateChangeValue() {
		// mCheckInfo is filled by createFieldLayout; without CHECK fields that have values,
		// nothing is written.
		if (mCheckInfo.size() > 0){
			// チェックボックスの変更をDBへ反映する
			DbHelper helper = null;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				helper = new DbHelper(getActivity());
				db = helper.getWritableDatabase();

				String sql = "SELECT C_UPDATE_DT FROM T_NOTE_DATA_"+mNoteKey
						+ " WHERE C_DATA_KEY="+mDataKey+";";

				boolean isMatch = false;
				cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.moveToFirst()) {
					// The row is written only if its C_UPDATE_DT still equals the value read at
					// load time; if the row changed elsewhere, the toggles here are discarded.
					if (cursor.getString(cursor.getColumnIndex("C_UPDATE_DT")).equals(mUpdateDt)) {
						// 取得時から更新されていない場合のみ更新する
						isMatch = true;
					}
				}
				cursor.close();

				if (isMatch) {
					ContentValues values = new ContentValues();
					for(int i = 0; i < mCheckInfo.size(); i++) {
						HashMap<String, Integer> chkInfo = mCheckInfo.get(i);
						int index = chkInfo.get(CHECK_FIELD_POS);
						int chkNum = chkInfo.get(CHECK_LIST_COUNT);

						// Rebuilds the stored format from the boxes in tag order: two boxes with
						// the first checked give "Milk\t1\tEggs\t0".
						String dbValue = "";
						for(int j = 0; j < chkNum; j++) {
							AppCompatCheckBox cb = (AppCompatCheckBox)mLayoutMain.findViewWithTag("chk_"+index+"_"+j);
							dbValue = dbValue
									+ ((dbValue.equals(""))? "":"\t")
									+ cb.getText().toString()
									+ "\t"
									+ ((cb.isChecked())? "1":"0");
						}
						values.put(mFieldInfoList.get(index)[0], dbValue);
						// Keeps mFieldValue in step with the saved text, so later actions such as
						// copy use the new flags.
						mFieldValue[index] = dbValue;
					}
					Calendar cal = Calendar.getInstance();
					// Stamps the row with the current time in the same format used for the
					// comparison above.
					values.put("C_UPDATE_DT", Defines.dtFmt.format(cal.getTime()));
					db.update("T_NOTE_DATA_"+mNoteKey
							, values
							, "C_DATA_KEY = ?"
							, new String[] {Integer.toString(mDataKey)});
				}

			} catch (Exception err) {
				Utils.exceptionShowMessage(err, getActivity());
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
		}
	}

}
