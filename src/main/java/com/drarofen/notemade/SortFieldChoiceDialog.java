/*
 * Lets the user choose which fields a list is sorted by, in what priority and in which direction,
 * and returns the result as one encoded string. Entries (labels) and values (identifiers) are
 * parallel arrays, and mChoiceList keeps one map per entry with its rank and direction option.
 * onCreate decodes the stored setting into ranks, and onCreateDialog checks every ranked row.
 * onItemClick keeps ranks contiguous as rows are checked and unchecked, and the adapter draws
 * ranks and toggles direction. callOkEvent encodes the ranks back into the same format for the
 * host's EventListener.
 */
package com.drarofen.notemade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 項目並び順選択ダイアログ
 */
public class SortFieldChoiceDialog extends DialogFragment
	implements AdapterView.OnItemClickListener
{
	/**
	 * Keys of each row map; KEY_CHOICE_ORDER also serves as the saved-state key for the whole
	 * list.
	 */
	private static final String KEY_TEXT = "KEY_TEXT";
	private static final String KEY_CHOICE_ORDER = "KEY_CHOICE_ORDER";
	private static final String KEY_SORT_OPT = "KEY_SORT_OPT";
	private static final String KEY_ENTRIES  = "KEY_ENTRIES";
	private static final String KEY_VALUES = "KEY_VALUES";

	EventListener mEventListener;
    private ListView mListMain;
	private CustomAdapter mListAdp;
	/**
	 * Per entry: KEY_CHOICE_ORDER is 0 when unchosen or a 1-based rank, and KEY_SORT_OPT is ""
	 * when unchosen or "0"/"1" for the direction.
	 */
	private ArrayList<HashMap<String, Object>> mChoiceList;
	private String mListSortField;
	private String[] mEntries;
	private String[] mValues;
	/**
	 * Display density, used to turn dp sizes into pixels in getShapeDrawable.
	 */
	private float mScale;
	private int mColorAccent;

	/**
	 * listSortField is the stored setting in the form "value;value\toption;option", as written by
	 * callOkEvent.
	 */
	public static SortFieldChoiceDialog newInstance(
		String[] entries, String[] values, String listSortField)
	{
		SortFieldChoiceDialog frag = new SortFieldChoiceDialog();
		Bundle args = new Bundle();

		args.putStringArray(KEY_ENTRIES, entries);
		args.putStringArray(KEY_VALUES, values);
		args.putString("C_LIST_SORT_FIELD", listSortField);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mEventListener = (EventListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement EventListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		mScale = getActivity().getResources().getDisplayMetrics().density;
		TypedValue typedValue = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
		// Accent colour resolved from the theme, used to fill the rank badge of chosen rows.
		mColorAccent = typedValue.data;

		Bundle args = getArguments();
		if (args != null)
		{
			mEntries = args.getStringArray(KEY_ENTRIES);
			mValues = args.getStringArray(KEY_VALUES);
			mListSortField = args.getString("C_LIST_SORT_FIELD");
		}

		String[] tmpValues = null;
		String[] tmpOptions = null;
		//---mChoiceList生成
		//設定値を分割処理
		if (mListSortField.indexOf("\t") >= 0)
		{
			// Splits the stored setting at the tab: values before it, options after it. Without a
			// tab both arrays stay null and every entry starts unchosen.
			tmpValues = mListSortField.substring(0, mListSortField.indexOf("\t")).split(";");
			tmpOptions = mListSortField.substring(mListSortField.indexOf("\t") + 1).split(";");
		}
		mChoiceList = new ArrayList<>();
		HashMap<String, Object> oneInfo;
		// Every entry defaults to rank 0 and option "". If its value sits at index j of the stored
		// list, it gets rank j+1 and option tmpOptions[j]. For values a,b,c and "b;a\t1;0": b
		// becomes rank 1 with "1", a becomes rank 2 with "0", and c stays 0.
		for (int i = 0; i < mEntries.length; i++)
		{
			oneInfo = new HashMap<>();
			oneInfo.put(KEY_TEXT, mEntries[i]);
			//既定値
			oneInfo.put(KEY_CHOICE_ORDER, 0);
			oneInfo.put(KEY_SORT_OPT, "");

			//設定値があればそれを参照(入れ替え)
			if (tmpValues != null)
			{
				for (int j = 0; j < tmpValues.length; j++)
				{
					if (mValues[i].equals(tmpValues[j]))
					{
						oneInfo.put(KEY_CHOICE_ORDER, j + 1);
						oneInfo.put(KEY_SORT_OPT, tmpOptions[j]);
						break;
					}
				}
			}
			mChoiceList.add(oneInfo);
		}
		// After recreation the orders are those the user left, which the restored checks match.
		if (savedInstanceState != null)
			mChoiceList = (ArrayList<HashMap<String, Object>>)savedInstanceState.getSerializable(KEY_CHOICE_ORDER);
		// The adapter reads mChoiceList directly, so it must be built after any restore has
		// replaced the list.
		mListAdp = new CustomAdapter(
			getActivity()
			, mChoiceList
			, R.layout.row_order_choice
			, new String[]{KEY_CHOICE_ORDER, KEY_TEXT}
			, new int[]{R.id.txt_choice_order, R.id.txt_title});
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the whole list, ranks and options included, so onCreate can restore it after
		// recreation.
		outState.putSerializable(KEY_CHOICE_ORDER, mChoiceList);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedStatus)
	{
		FragmentActivity fActivity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
		LayoutInflater inflater = LayoutInflater.from(fActivity);
		View view = inflater.inflate(R.layout.order_choice_dialog, null);

		builder
			.setView(view)
			.setTitle(getString(R.string.label_sort_order))
			.setPositiveButton
				(
					android.R.string.ok
					, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id)
						{
							callOkEvent();
						}
					}
				)
			.setNegativeButton
				(
					android.R.string.cancel
					, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){}
					}
				);

		//リスト初期化
		mListMain = (ListView)view.findViewById(R.id.list_main);
		mListMain.setOnItemClickListener(this);
		// Multiple choice lets the ListView track checks; rows with a rank above 0 are checked
		// below so its state matches the ranks.
		mListMain.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListMain.setScrollingCacheEnabled(false);
		mListMain.setAdapter(mListAdp);
		for (int i = 0; i < mChoiceList.size(); i++)
		{
			HashMap<String, Object> oneInfo = mChoiceList.get(i);
			int choiceOrder = (Integer)oneInfo.get(KEY_CHOICE_ORDER);
			//選択順番号を元にチェック状態を設定
			if (choiceOrder > 0)
			{
				mListMain.setItemChecked(i, true);
			}
		}
		return builder.create();
	}

	//OK時処理
	private void callOkEvent()
	{
		//選択状態のアイテムIDを取得
		long workIds[] = mListMain.getCheckItemIds();
		// Result stays empty when nothing is checked.
		String sortField = "";
		if (workIds != null && workIds.length > 0)
		{
			// Arrays are sized to the number of checked rows. Each ranked entry writes into slot
			// rank-1, which needs the ranks to be exactly 1..n with no gaps.
			String[] sortValues = new String[workIds.length];
			String[] sortOption = new String[workIds.length];
			//選択順の値とオプション取得
			for (int i = 0; i < mChoiceList.size(); i++)
			{
				HashMap<String, Object> oneInfo = mChoiceList.get(i);
				int choiceOrder = (Integer)oneInfo.get(KEY_CHOICE_ORDER);
				String opt = (String)oneInfo.get(KEY_SORT_OPT);
				if (choiceOrder > 0)
				{
					sortValues[choiceOrder - 1] = mValues[i];
					sortOption[choiceOrder - 1] = opt;
				}
			}
			//並び順の値 書出
			for (int i = 0; i < sortValues.length; i++)
			{
				// Joins with ";" and puts the options after a tab. For example, picking b then a,
				// with a descending, gives "b;a\t0;1".
				sortField += (i == 0) ? "" : ";";
				sortField += sortValues[i];
			}
			sortField += "\t";
			//並び順のオプション 書出
			for (int i = 0; i < sortOption.length; i++)
			{
				sortField += (i == 0) ? "" : ";";
				sortField += sortOption[i];
			}
		}
		// The host receives the string even when it is empty.
		mEventListener.onSortFieldChoiceOk(sortField);
	}

	//項目選択時処理
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent.getId() == R.id.list_main)
		{
			HashMap<String, Object> oneInfo = mChoiceList.get(position);
			// By the time this callback runs, the ListView has already toggled the row's check
			// state, so this reflects the new state.
			if (mListMain.isItemChecked(position))
			{
				//選択順の最大値を取得
				int orderNo = 0;
				// Finds the highest rank in use so a newly checked row goes last.
				for (int i = 0; i < mChoiceList.size(); i++)
				{
					HashMap<String, Object> odata = mChoiceList.get(i);
					int oChoiceOrder = (Integer)odata.get(KEY_CHOICE_ORDER);
					if (oChoiceOrder > 0 && orderNo < oChoiceOrder)
					{
						orderNo = oChoiceOrder;
					}
				}
				//選択順をUPして設定
				orderNo += 1;
				// New rows start in ascending order, "0".
				oneInfo.put(KEY_CHOICE_ORDER, orderNo);
				oneInfo.put(KEY_SORT_OPT, "0");
			}
			else
			{
				int orderNo = (Integer)oneInfo.get(KEY_CHOICE_ORDER);
				// Moves every row ranked after the unchecked one up by one, so ranks stay
				// contiguous. With ranks A=1, B=2, C=3, unchecking B gives C=2.
				for (int i = 0; i < mChoiceList.size(); i++)
				{
					HashMap<String, Object> odata = mChoiceList.get(i);
					int oChoiceOrder = (Integer)odata.get(KEY_CHOICE_ORDER);
					if (oChoiceOrder > 0 && oChoiceOrder > orderNo)
					{
						//選択順を減らして設定
						oChoiceOrder -= 1;
						odata.put(KEY_CHOICE_ORDER, oChoiceOrder);
						mChoiceList.set(i, odata);
					}
				}
				oneInfo.put(KEY_CHOICE_ORDER, 0);
				oneInfo.put(KEY_SORT_OPT, "");
			}
			mChoiceList.set(position, oneInfo);
			// Redraws the rows so the badges and direction icons show the new ranks.
			mListAdp.notifyDataSetChanged();
		}
	}

	//角丸ドローワブルを取得
	private GradientDrawable getShapeDrawable(boolean backOn)
	{
		//選択チェックボックス設定
		GradientDrawable shapeDrawable = new GradientDrawable();
		shapeDrawable.setShape(GradientDrawable.RECTANGLE);
		// A 3dp corner radius converted to pixels. Unchosen badges get a white fill and a 2dp grey
		// border, rounded to the nearest pixel by +0.5.
		shapeDrawable.setCornerRadius(mScale * 3);
		if (backOn)
		{
			shapeDrawable.setColor(mColorAccent);
		}
		else
		{
			shapeDrawable.setColor(getResources().getColor(R.color.white));
			shapeDrawable.setStroke
				((int)(mScale * 2 + 0.5F), getActivity().getResources().getColor(R.color.gray));
		}
		return shapeDrawable;
	}

	//カスタムアダプタクラス
	public class CustomAdapter extends SimpleAdapter
	{
		LayoutInflater mLayoutInflater;

		public CustomAdapter
			(Context context, List<? extends Map<String, ?>> data
			, int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if(convertView == null)
			{
				mLayoutInflater = LayoutInflater.from(getActivity().getBaseContext());
				convertView = mLayoutInflater.inflate(R.layout.row_sort_field_choice, parent, false);
				holder = new ViewHolder();
				holder.txtChoiceOrder = (TextView)convertView.findViewById(R.id.txt_choice_order);
				holder.txtTitle = (TextView)convertView.findViewById(R.id.txt_title);
				holder.layoutSortOpt = (LinearLayout)convertView.findViewById(R.id.layout_sort_opt);
				holder.imgSortOpt = (ImageView)convertView.findViewById(R.id.img_sort_opt);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			HashMap<String, Object> oneInfo = mChoiceList.get(position);
			//表示内容設定
			holder.txtTitle.setText((String)oneInfo.get(KEY_TEXT));

			// Chosen rows show their rank on an accent badge and an ascending or descending icon;
			// unchosen rows clear both.
			int choiceOrder = (Integer)oneInfo.get(KEY_CHOICE_ORDER);
			String option = (String)oneInfo.get(KEY_SORT_OPT);
			//選択順番号を元に表示内容を設定
			if (choiceOrder > 0)
			{
				//選択
				holder.txtChoiceOrder.setText(Integer.toString(choiceOrder));
				holder.txtChoiceOrder.setBackgroundDrawable(getShapeDrawable(true));
				if (option.equals("0"))
				{
					//昇順
					holder.layoutSortOpt.setBackgroundResource(R.drawable.back_sort_asc);
					holder.imgSortOpt.setImageResource(R.drawable.ic_sort_asc_black_24dp);
				}
				else
				{
					//降順
					holder.layoutSortOpt.setBackgroundResource(R.drawable.back_sort_desc);
					holder.imgSortOpt.setImageResource(R.drawable.ic_sort_desc_black_24dp);
				}
			}
			else
			{
				holder.txtChoiceOrder.setText("");
				holder.txtChoiceOrder.setBackgroundDrawable(getShapeDrawable(false));
				holder.layoutSortOpt.setBackgroundDrawable(null);
				holder.imgSortOpt.setImageDrawable(null);
			}

			//昇順降順切り替え設定
			holder.imgSortOpt.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Reads the row through the captured position and flips "0" and "1". Unchosen
					// rows hold "" and show no icon, so they are left unchanged.
					HashMap<String, Object> aTmpInfo = mChoiceList.get(position);
					String aTmpOpt = (String)aTmpInfo.get(KEY_SORT_OPT);
					if (aTmpOpt.equals("0"))
					{
						aTmpInfo.put(KEY_SORT_OPT, "1");
					}
					else if (aTmpOpt.equals("1"))
					{
						aTmpInfo.put(KEY_SORT_OPT, "0");
					}
					mListAdp.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}

	//行用ViewHolderクラス
	static class ViewHolder
	{
		TextView txtChoiceOrder;
		TextView txtTitle;
		LinearLayout layoutSortOpt;
		ImageView imgSortOpt;
	}

	//イベントリスナインタフェース定義
	public interface EventListener
	{
		/**
		 * Called only from the OK button, with the encoded string or "" when nothing is selected.
		 */
		void onSortFieldChoiceOk(String sortField);
	}
}
