/*
 * Shows a list of places to save images and reports the one the user picks to the hosting
 * activity. The places are app media folders on internal storage or the removable card (API 21+),
 * every mounted storage volume's shared directory (API 24+), and a final "other" entry. onCreate
 * builds mFolderList, one map per row, and onCreateDialog pre-checks the row that matches the
 * current type and path. A click on a private or other row reports at once through EventListener.
 * A click on a shared row first asks the system for directory access, and onActivityResult reports
 * the granted URI. Card-dependent parts of stored paths are swapped for placeholder tokens so the
 * saved value can be matched again later.
 */
package com.drarofen.notemade;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveFolderSelectDialog extends DialogFragment
    implements AdapterView.OnItemClickListener
{
	/**
	 * Bundle keys for the fragment arguments and keys inside each row map; "KEY_FOLDER_TYPE" is
	 * used as a literal key alongside them.
	 */
	private static final String ENVIRONMENT_DIRECTORY = "ENVIRONMENT_DIRECTORY";
	private static final String STORAGE_VOLUME = "STORAGE_VOLUME";
	private static final String IS_SDCARD = "IS_SDCARD";
	private static final String FOLDER_TITLE = "FOLDER_TITLE";
	private static final String FOLDER_PATH = "FOLDER_PATH";
	private static final String NOW_FOLDER_TYPE = "NOW_FOLDER_TYPE";
	private static final String NOW_FOLDER_PATH = "NOW_FOLDER_PATH";
	private static final String RETURN_KEY = "RETURN_KEY";

	/**
	 * Request code that onActivityResult matches to recognise the storage volume access result.
	 */
	private final int REQUEST_STORAGE_VOLUME_ACCESS = 1;
	/**
	 * Host activity, bound in onAttach; every selection is delivered to it.
	 */
	EventListener mEventListener;
	private ListView mListView;
	private CustomAdapter mListAdp;
	/**
	 * Rows in display order; the "other" row is added last, which onCreateDialog relies on for its
	 * default check and loop bound.
	 */
	private ArrayList<HashMap<String, Object>> mFolderList;
	private Bitmap mInternalIcon;
	private Bitmap mSdcardIcon;
	private String mNowFolderType;
	private String mNowFolderPath;
	private String mEnvironmentDirectory = null;
	private String mReturnKey;
	SharedPreferences mPrefs;
	private AlertDialog mDialog;

	/**
	 * Stores the current type and path, the directory name later passed to createAccessIntent, and
	 * a key echoed back unchanged in the callback. Using arguments lets them survive fragment
	 * recreation.
	 */
	public static SaveFolderSelectDialog newInstance
		(String nowFolderType, String nowFolderPath, String environmentDirectory, String returnKey)
	{
		SaveFolderSelectDialog frag = new SaveFolderSelectDialog();
		Bundle args = new Bundle();

		args.putString(NOW_FOLDER_TYPE, nowFolderType);
		args.putString(NOW_FOLDER_PATH, nowFolderPath);
		args.putString(ENVIRONMENT_DIRECTORY, environmentDirectory);
		args.putString(RETURN_KEY, returnKey);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host must implement EventListener, otherwise attaching fails immediately with a
			// descriptive exception.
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
		// Preferences supply the removable card path here and the card folder name in
		// onActivityResult.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Bundle args = getArguments();
		if (args != null)
		{
			mNowFolderType = args.getString(NOW_FOLDER_TYPE);
			mNowFolderPath = args.getString(NOW_FOLDER_PATH);
			mEnvironmentDirectory = args.getString(ENVIRONMENT_DIRECTORY);
			mReturnKey = args.getString(RETURN_KEY);
		}

		mFolderList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> oneInfo;

		//外部保存フォルダのチェック
		String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// May be null when no card path is known, so each use below checks for null first.
		String sdcardPath = Utils.getRemovableSdcardPath(mPrefs);
		if (Build.VERSION.SDK_INT >= 21)
		{
			// getExternalMediaDirs can contain null entries for volumes that are not available;
			// those are skipped.
			for (File entry : getActivity().getExternalMediaDirs())
			{
				if (entry != null)
				{
					oneInfo = new HashMap<String, Object>();
					String path = entry.getAbsolutePath();
					// Only directories that start with the internal storage path or the card path
					// become PRIVATE_FOLDER rows; indexOf == 0 is the prefix test.
					if
						(path.indexOf(internalPath) == 0
						|| (sdcardPath != null && path.indexOf(sdcardPath) == 0))
					{
						oneInfo.put("KEY_FOLDER_TYPE", "PRIVATE_FOLDER");
						oneInfo.put
							("FOLDER_TITLE", Utils.getFolderTitle(getActivity(), "PRIVATE_FOLDER"));
						if (sdcardPath != null && path.indexOf(sdcardPath) == 0)
						{
							// Replaces the card's mount path with a token, e.g.
							// "/storage/card1/Android/media/app" becomes
							// "<REMOVABLE_SDCARD_PATH>/Android/media/app". The stored value then
							// no longer depends on where the card is mounted.
							oneInfo.put
								(FOLDER_PATH, path.replaceAll(sdcardPath, "<REMOVABLE_SDCARD_PATH>"));
							oneInfo.put(IS_SDCARD, true);
						}
						else
						{
							oneInfo.put(FOLDER_PATH, path);
							oneInfo.put(IS_SDCARD, false);
						}
						mFolderList.add(oneInfo);
					}
				}
			}
		}

		//共有保存フォルダのチェック
		if (Build.VERSION.SDK_INT >= 24)
		{
			// Each mounted volume becomes a PUBLIC_FOLDER row with no path. The StorageVolume
			// object is kept so a click can request access to it, and isRemovable decides the card
			// icon.
			StorageManager sm = (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
			List<StorageVolume> volumeList = sm.getStorageVolumes();
			for (StorageVolume volume : volumeList)
			{
				if (volume.getState().equals(Environment.MEDIA_MOUNTED))
				{
					oneInfo = new HashMap<String, Object>();
					oneInfo.put("KEY_FOLDER_TYPE", "PUBLIC_FOLDER");
					oneInfo.put
						("FOLDER_TITLE", Utils.getFolderTitle(getActivity(), "PUBLIC_FOLDER", mEnvironmentDirectory));
					oneInfo.put(FOLDER_PATH, null);
					oneInfo.put(STORAGE_VOLUME, volume);
					oneInfo.put(IS_SDCARD, volume.isRemovable());
					mFolderList.add(oneInfo);
				}
			}
		}

		//その他フォルダの追加
		oneInfo = new HashMap<String, Object>();
		// The "other" row has neither a path nor an IS_SDCARD flag; getView hides its icon for
		// that reason.
		oneInfo.put("KEY_FOLDER_TYPE", "OTHER_FOLDER");
		oneInfo.put("FOLDER_TITLE", Utils.getFolderTitle(getActivity(), "OTHER_FOLDER"));
		mFolderList.add(oneInfo);

		// The from/to mapping is only handed to SimpleAdapter; CustomAdapter.getView binds the
		// title and icon itself.
		mListAdp = new CustomAdapter(
			getActivity()
			, mFolderList
			, R.layout.row_save_folder
			, new String[]{FOLDER_TITLE, FOLDER_PATH}
			, new int[]{R.id.txt_title, R.id.img_icon});
		// Both icons are decoded once here and shared by every row.
		mInternalIcon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_phone_android_black_24);
		mSdcardIcon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_sd_storage_black_24);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedStatus)
	{
		FragmentActivity fActivity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
		LayoutInflater inflater = LayoutInflater.from(fActivity);
		View view = inflater.inflate(R.layout.save_folder_select_dialog, null);

		builder
			.setView(view)
			.setTitle(R.string.label_image_save_folder)
			.setNegativeButton
				(
					android.R.string.cancel
					, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){}
					}
				);

		//リスト初期化
		mListView = (ListView)view.findViewById(R.id.list_main);
		mListView.setOnItemClickListener(this);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setScrollingCacheEnabled(false);
		mListView.setAdapter(mListAdp);
		//チェック位置設定
		int checkPos = mFolderList.size() - 1;
		if (mNowFolderType != null)
		{
			// Stops before the last row because the "other" row has no IS_SDCARD value to compare.
			for (int i = 0; i < mFolderList.size() - 1; i++)
			{
				HashMap<String, Object> oneInfo = mFolderList.get(i);
				String folderType = (String)oneInfo.get("KEY_FOLDER_TYPE");
				if (mNowFolderType.equals(folderType))
				{
					boolean isSdcard = (Boolean)oneInfo.get("IS_SDCARD");
					// A PRIVATE row matches when the path starting with the card token agrees with
					// the row's card flag. A PUBLIC row matches when the folder-name token appears
					// anywhere in the path and agrees with the flag. The first match wins, e.g. a
					// PUBLIC path containing "<REMOVABLE_SDCARD_FOLDER_NAME>" checks the first
					// removable volume row.
					if
						(
							(
								mNowFolderType.equals("PRIVATE_FOLDER")
								&& (
									(mNowFolderPath.indexOf("<REMOVABLE_SDCARD_PATH>") == 0 && isSdcard == true)
									|| (mNowFolderPath.indexOf("<REMOVABLE_SDCARD_PATH>") < 0 && isSdcard == false)
								)
							)
							|| (
								mNowFolderType.equals("PUBLIC_FOLDER")
								&& (
									(mNowFolderPath.indexOf("<REMOVABLE_SDCARD_FOLDER_NAME>") >= 0 && isSdcard == true)
									|| (mNowFolderPath.indexOf("<REMOVABLE_SDCARD_FOLDER_NAME>") < 0 && isSdcard == false)
								)
							)
						)
					{
						checkPos = i;
						break;
					}
				}
			}
		}
		mListView.setItemChecked(checkPos, true);

		mDialog = builder.create();
		return mDialog;
	}

	//項目選択時処理
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent.getId() == R.id.list_main)
		{
			HashMap<String, Object> oneInfo = mFolderList.get(position);
			String folderType = (String)oneInfo.get("KEY_FOLDER_TYPE");
			// Shared rows do not report here; the result comes back asynchronously in
			// onActivityResult. These rows only exist on API 24+, matching the version guard.
			if (folderType.equals("PUBLIC_FOLDER"))
			{
				if (Build.VERSION.SDK_INT >= 24)
				{
					StorageVolume volume = (StorageVolume)oneInfo.get("STORAGE_VOLUME");
					Intent intent = volume.createAccessIntent(mEnvironmentDirectory);
					startActivityForResult(intent, REQUEST_STORAGE_VOLUME_ACCESS);
				}
			}
			else
			{
				// The path may hold the card token for private rows and is null for the "other"
				// row.
				String folderPath = (String)oneInfo.get(FOLDER_PATH);
				mEventListener.onSaveFolderSelected(mReturnKey, folderType, folderPath);
				dismiss();
			}
		}
	}

	//選択後コールバック
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Activity activity = getActivity();
		switch (requestCode)
		{
			//共有ディレクトリ指定
			case REQUEST_STORAGE_VOLUME_ACCESS:
				// On cancel or any other result nothing is reported, but the dialog is still
				// dismissed.
				if (resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= 24)
				{
					Uri uri = data.getData();
					// Keeps only the read/write grant bits from the returned flags, in the form
					// takePersistableUriPermission accepts, so the access grant lasts beyond this
					// session.
					int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					ContentResolver resolver = getActivity().getContentResolver();
					resolver.takePersistableUriPermission(uri, takeFlags);
					String uriStr = uri.toString();
					String sdcardSaveFolderName = Utils.getRemovableSdcardFolderName(mPrefs);
					if (sdcardSaveFolderName != null)
					{
						// Replaces the stored card folder name in the URI string with a token;
						// onCreateDialog later looks for this token to pre-check the removable
						// volume row.
						uriStr = uriStr.replace(sdcardSaveFolderName, "<REMOVABLE_SDCARD_FOLDER_NAME>");
					}
					mEventListener.onSaveFolderSelected(mReturnKey, "PUBLIC_FOLDER", uriStr);
				}
				dismiss();
				break;
		}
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
				// The inflater is created only when a new row view is needed; recycled views reuse
				// their tagged holder.
				mLayoutInflater = LayoutInflater.from(getActivity().getBaseContext());
                convertView = mLayoutInflater.inflate(R.layout.row_save_folder, parent, false);
				holder = new ViewHolder();
				holder.txtTitle = (TextView)convertView.findViewById(R.id.txt_title);
				holder.imgIcon = (ImageView)convertView.findViewById(R.id.img_icon);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			//表示内容設定
			HashMap<String, Object> oneInfo = mFolderList.get(position);
			holder.txtTitle.setText((String)oneInfo.get(FOLDER_TITLE));
			String folderType = (String)oneInfo.get("KEY_FOLDER_TYPE");
			// Only private and shared rows carry IS_SDCARD, so the flag is read just for them to
			// pick the phone or card icon.
			if (!folderType.equals("OTHER_FOLDER"))
			{
				boolean isSdcard = (Boolean)oneInfo.get(IS_SDCARD);
				if (isSdcard)
				{
					holder.imgIcon.setImageBitmap(mSdcardIcon);
				}
				else
				{
					holder.imgIcon.setImageBitmap(mInternalIcon);
				}
				holder.imgIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.imgIcon.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
	/**
	 * Cached in each row view's tag so getView can skip repeated findViewById calls.
	 */
	static class ViewHolder
	{
		TextView txtTitle;
		ImageView imgIcon;
	}

	//イベントリスナインタフェース定義
	public interface EventListener
	{
		/**
		 * Receives the key from newInstance, the folder type string, and the path. The path may
		 * contain placeholder tokens, is a URI string for shared folders and is null for "other".
		 */
		void onSaveFolderSelected
			(String returnKey, String selFolderType, String selFolderPath);
	}
}
