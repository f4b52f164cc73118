/*
 * Shows a multi-select list in which each checked row gets a number for the order it was chosen
 * in, then reports the chosen values in that order to the host activity. newInstance packs the
 * title, two keys and the entries, values and initially chosen values into arguments. onCreate
 * turns them into mChoiceList, one map per row holding its text and its order, with 0 for
 * unchecked. onCreateDialog binds that list to the ListView through CustomAdapter and checks every
 * row that has an order, onItemClick renumbers the orders as rows are toggled, and OK passes the
 * ordered values to EventListener.onOrderChoiceOk.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderChoiceDialog extends DialogFragment implements AdapterView.OnItemClickListener
{
	/**
	 * The two keys are only carried through, unchanged, to onOrderChoiceOk.
	 */
	private static final String KEY_PREF_KEY = "KEY_PREF_KEY";
	private static final String KEY_MAP_KEY = "KEY_MAP_KEY";

	private static final String KEY_TIT_TITLE = "KEY_TITLE";
	private static final String KEY_ENTRIES = "KEY_ENTRIES";
	private static final String KEY_VALUES = "KEY_VALUES";
	private static final String KEY_CHOICE_VALUES = "KEY_CHOICE_VALUES";
	/**
	 * KEY_TEXT and KEY_CHOICE_ORDER are keys inside each row map; KEY_CHOICE_ORDER also names the
	 * saved list in the instance state.
	 */
	private static final String KEY_TEXT = "KEY_TEXT";
	private static final String KEY_CHOICE_ORDER = "KEY_CHOICE_ORDER";

	private ListView mListMain;
	private String mTitle;
	private String mPrefKey;
	private String mMapKey;
	private String[] mEntries;
	private String[] mValues;
	private String[] mChoiceValues;
	private CustomAdapter mListAdp;
	/**
	 * One map per entry, in mEntries order, holding the label under KEY_TEXT and an Integer order
	 * under KEY_CHOICE_ORDER. Checked rows hold 1..n with no gaps and unchecked rows hold 0. The
	 * same list is the adapter's data and the saved state.
	 */
	private ArrayList<HashMap<String, Object>> mChoiceList;

	/**
	 * Display density, used to turn dp sizes into pixels for the badge shapes.
	 */
	private float mScale;

	/**
	 * Accent color from the theme, used to fill the badge of a chosen row.
	 */
	private int mColorAccent;
	
	public interface EventListener
	{
		/**
		 * selValuesArray lists the chosen values with the first one chosen at index 0.
		 */
		public void onOrderChoiceOk(String prefKey, String mapKey, String[] selValuesArray);
	}
	EventListener mEventListener;

	/**
	 * choiceValues may be null, meaning nothing starts chosen; onCreate reads the length of
	 * entries and the elements of values at the same positions.
	 */
	public static OrderChoiceDialog newInstance
	(
		String titTitle, String prefKey, String mapKey,
		String[] entries, String[] values, String[] choiceValues
	)
	{
		OrderChoiceDialog dialog = new OrderChoiceDialog();
		Bundle args = new Bundle();
		args.putString(KEY_TIT_TITLE, titTitle);
		args.putString(KEY_PREF_KEY, prefKey);
		args.putString(KEY_MAP_KEY, mapKey);
		args.putStringArray(KEY_ENTRIES, entries);
		args.putStringArray(KEY_VALUES, values);
		args.putStringArray(KEY_CHOICE_VALUES, choiceValues);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host activity must implement EventListener, or attaching fails with a
			// ClassCastException naming the activity.
			mEventListener = (EventListener) activity;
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
		mColorAccent = typedValue.data;

		Bundle args = getArguments();
		// Arguments are expected from newInstance, because the loop below reads mEntries without a
		// null check.
		if (args != null)
		{
			mTitle = args.getString(KEY_TIT_TITLE);
			mPrefKey = args.getString(KEY_PREF_KEY);
			mMapKey = args.getString(KEY_MAP_KEY);
			mEntries = args.getStringArray(KEY_ENTRIES);
			mValues = args.getStringArray(KEY_VALUES);
			mChoiceValues = args.getStringArray(KEY_CHOICE_VALUES);
		}

		mChoiceList = new ArrayList<HashMap<String, Object>>();
		// mEntries and mValues are parallel arrays, and mValues must be at least as long as
		// mEntries. An entry's initial order follows its position in mChoiceValues. With values
		// {"a","b","c"} and choiceValues {"b","a"}, the orders are 2, 1, 0.
		for (int i = 0; i < mEntries.length; i++)
		{
			HashMap<String, Object> mapData = new HashMap<String, Object>();
			mapData.put(KEY_TEXT, mEntries[i]);
			mapData.put(KEY_CHOICE_ORDER, 0);
			if (mChoiceValues != null)
			{
				for (int j = 0; j < mChoiceValues.length; j++)
				{
					if (mValues[i].equals(mChoiceValues[j]))
					{
						mapData.put(KEY_CHOICE_ORDER, j + 1);
						break;
					}
				}
			}
			mChoiceList.add(mapData);
		}
		// Orders run from 1 to n in the order of mChoiceValues: a value listed twice, or one that
		// is not in mValues, leaves no gap.
		int choiceOrder = 0;
		// With values {"a","b"} and choiceValues {"x","b"}, b first gets 2. Pass j=1 matches
		// nothing, and pass j=2 renumbers b to 1.
		for (int j = 1; mChoiceValues != null && j <= mChoiceValues.length; j++)
		{
			for (HashMap<String, Object> mapData : mChoiceList)
			{
				if ((int)mapData.get(KEY_CHOICE_ORDER) == j) mapData.put(KEY_CHOICE_ORDER, ++choiceOrder);
			}
		}
		// After recreation the orders are those the user left, which the restored checks match.
		if (savedInstanceState != null)
			mChoiceList = (ArrayList<HashMap<String, Object>>)savedInstanceState.getSerializable(KEY_CHOICE_ORDER);

		// CustomAdapter.getView fills both TextViews itself from mChoiceList.
		mListAdp = new CustomAdapter
		(
			getActivity(), mChoiceList, R.layout.row_order_choice,
			new String[]{KEY_CHOICE_ORDER, KEY_TEXT},
			new int[]{R.id.txt_choice_order, R.id.txt_title}
		);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the current orders so that onCreate restores them in place of the orders rebuilt
		// from the arguments.
		outState.putSerializable(KEY_CHOICE_ORDER, mChoiceList);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Context context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.order_choice_dialog, null);

		builder.setView(view)
			.setTitle(mTitle)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					callOkEvent();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					return; //処理なし
				}
			})
		;

		mListMain = (ListView)view.findViewById(R.id.list_main);
		mListMain.setOnItemClickListener(this);
		// Multiple-choice mode makes the ListView keep the check state that onItemClick reads and
		// that callOkEvent counts.
		mListMain.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListMain.setScrollingCacheEnabled(false);
		mListMain.setAdapter(mListAdp);

		// Brings the ListView's check state in line with mChoiceList each time the dialog view is
		// built.
		for (int i = 0; i < mChoiceList.size(); i++)
		{
			if ((int)mChoiceList.get(i).get(KEY_CHOICE_ORDER) > 0)
				mListMain.setItemChecked(i, true);
		}

		return builder.create();
	}

	/**
	 * Puts each entry's value at index order-1, so the array runs in the order the values were
	 * chosen. The array is sized from the ListView's checked rows, and onItemClick keeps their
	 * count equal to the number of positive orders. Example: orders {2,0,1} for values
	 * {"a","b","c"} give {"c","a"}.
	 */
	private void callOkEvent()
	{
		long[] checkItems = mListMain.getCheckItemIds();
		String[] selValuesArray = new String[checkItems.length];

		for (int i = 0; i < mChoiceList.size(); i++)
		{
			int curOrder = (int)mChoiceList.get(i).get(KEY_CHOICE_ORDER);
			if (curOrder > 0) selValuesArray[curOrder-1] = mValues[i];
		}

		mEventListener.onOrderChoiceOk(mPrefKey, mMapKey, selValuesArray);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		HashMap<String, Object> item;
		switch (parent.getId())
		{
			case R.id.list_main:
				item = mChoiceList.get(pos);
				// The ListView has already toggled this row's check state before calling the
				// listener, so a checked row here has just been selected.
				if (mListMain.isItemChecked(pos))
				{
					// A newly checked row goes after all the others. With orders {1,0,2}, checking
					// the middle row gives it 3.
					int maxChoiceOrder = 0;
					for (int i = 0; i < mChoiceList.size(); i++)
					{
						int curOrder = (int)mChoiceList.get(i).get(KEY_CHOICE_ORDER);
						if (curOrder > 0 && maxChoiceOrder < curOrder)
							maxChoiceOrder = curOrder;
					}
					item.put(KEY_CHOICE_ORDER, maxChoiceOrder + 1);
				}
				else
				{
					// Unchecking closes the gap, because every order above the removed one drops
					// by one. Unchecking order 2 in {1,2,3} leaves {1,0,2}.
					int choiceOrder = (int)item.get(KEY_CHOICE_ORDER);
					for (int i = 0; i < mChoiceList.size(); i++)
					{
						HashMap<String, Object> item1 = mChoiceList.get(i);
						int curOrder = (int)item1.get(KEY_CHOICE_ORDER);
						if (curOrder > 0 && curOrder > choiceOrder)
						{
							item1.put(KEY_CHOICE_ORDER, curOrder - 1);
							mChoiceList.set(i, item1);
						}
					}
					item.put(KEY_CHOICE_ORDER, 0);
				}
				mChoiceList.set(pos, item);
				// Redraws the rows so every badge shows its new number.
				mListAdp.notifyDataSetChanged();
				break;
		}
	}

	/**
	 * Builds a rounded-rectangle badge with 3dp corners. A chosen row gets an accent fill, and any
	 * other row gets a white fill with a 2dp gray outline. The outline width is rounded to the
	 * nearest pixel: density 1.5 gives 3.0 + 0.5 = 3.5, which truncates to 3.
	 */
	private GradientDrawable getShapeDrawable(boolean fillFlg)
	{
		GradientDrawable radiusBackground = new GradientDrawable();
		radiusBackground.setShape(GradientDrawable.RECTANGLE);

		radiusBackground.setCornerRadius(3 * mScale);

		if (fillFlg)
		{
			radiusBackground.setColor(mColorAccent);
		}
		else
		{
			radiusBackground.setColor(getResources().getColor(R.color.white));

			radiusBackground.setStroke((int) ((2 * mScale) + 0.5f), getActivity().getResources().getColor(R.color.gray));
		}
		return radiusBackground;
	}

	/**
	 * Draws each row from mChoiceList: a chosen row shows its number on a filled badge, and any
	 * other row shows an empty outlined badge.
	 */
	public class CustomAdapter extends SimpleAdapter
	{
		LayoutInflater mLayoutInflater;

		public CustomAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int pos, View vi, ViewGroup parent)
		{
			ViewHolder holder;

			// initialize ui components
			if (vi == null)
			{
				// カスタム ListView を設定
				mLayoutInflater = LayoutInflater.from(getActivity().getBaseContext());
				View layout = mLayoutInflater.inflate(R.layout.row_order_choice, parent, false);

				holder = new ViewHolder();
				holder.txtChoiceOrder = (TextView)layout.findViewById(R.id.txt_choice_order);
				holder.txtTitle = (TextView)layout.findViewById(R.id.txt_title);
				layout.setTag(holder);
				vi = layout;
			}
			else
			{
				holder = (ViewHolder)vi.getTag();
			}
			HashMap<String, Object>data = mChoiceList.get(pos);
			holder.txtTitle.setText((String)data.get(KEY_TEXT));
			int choiceOrder = (int)data.get(KEY_CHOICE_ORDER);
			if (choiceOrder > 0)
			{
				holder.txtChoiceOrder.setText(Integer.toString(choiceOrder));
				holder.txtChoiceOrder.setBackgroundDrawable(getShapeDrawable(true));
			}
			else
			{
				// The text is cleared because a recycled row may still show a number from its
				// previous position.
				holder.txtChoiceOrder.setText("");
				holder.txtChoiceOrder.setBackgroundDrawable(getShapeDrawable(false));
			}

			return vi;
		}
	}

	/**
	 * The two TextViews of one row, cached through the row's tag.
	 */
	static class ViewHolder
	{
		TextView txtChoiceOrder;
		TextView txtTitle;
	}
}
