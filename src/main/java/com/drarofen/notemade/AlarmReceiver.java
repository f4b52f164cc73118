/*
 * Handles a scheduled note alarm: it reads the note key, data key, request code and event
 * date-time from the broadcast, stops if NoteUtils reports the note as not enabled, and otherwise
 * posts a notification. getNoteData opens the database, marks the alarm as completed, reads the
 * single data row and builds the notification text from the note's two configured field lists.
 * showAppNotification formats the title from that data, and makeMessageIntentStack builds the
 * intent that reopens AppActivity on tap. The shared mPrefs field is assigned at the start of
 * onReceive, and the date, time and field formatting that follows reads it.
 */
package com.drarofen.notemade;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;

/*********************************************************************
 * AlarmBroadcastReceiverクラス（アラーム（イベント）イベント通知受信用）
 *********************************************************************/
public class AlarmReceiver extends BroadcastReceiver {

	/*********************************************************************
	 * フィールド変数定義
	 *********************************************************************/
	private final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";

	/**
	 * Reassigned on every onReceive before any other method runs; showAppNotification and
	 * getNoteData use it only to format dates, times and field values.
	 */
	SharedPreferences mPrefs;								// SharedPreferences
	

	/*********************************************************************
	 * onReceive
	 *********************************************************************/
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Intentからノートキーを取得する
		int noteKey = intent.getIntExtra("C_NOTE_KEY", 0);

		// 通知が不要かチェックする
		if (!NoteUtils.isNoteEnabled(context, noteKey)) {
			// 何もしない
			return;
		}

		// アプリ通知
		showAppNotification(context, intent);
	}


	/*********************************************************************
	 * showAppNotification
	 *********************************************************************/
	@SuppressWarnings("deprecation")
	void showAppNotification(Context context, Intent intent) {

		// Intentからリクエストコードを取得する
		int requestCode = intent.getIntExtra("C_REQUEST_CODE", 0);

		// Intentからノートキーを取得する
		int noteKey = intent.getIntExtra("C_NOTE_KEY", 0);

		// Intentからデータキーを取得する
		int dataKey = intent.getIntExtra("C_DATA_KEY", 0);

		// Intentからイベント日時を取得する
		String eventDt = intent.getStringExtra("C_EVENT_DT");

		// NotificationManagerのインスタンスを取得する
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// ノートデータを取得する
		HashMap<String, Object> noteData = getNoteData(context, requestCode, noteKey, dataKey);


		// getNoteData returns null when the data row is absent or flagged deleted, or when an
		// exception occurred; then nothing is posted, although the alarm was already marked
		// completed inside getNoteData.
		if (noteData != null) {
			String eventDate;

			// The event value is split at a space into a date part and an optional time part; with
			// only a date part, split yields one element and just the formatted date is used.
			if (eventDt != null && !eventDt.equals("")) {
				// 日付と時刻に分割する
				String[] dateTimes;
				dateTimes = eventDt.split(" ");
				eventDate = Utils.getDateText(context, dateTimes[0], mPrefs);
				if (dateTimes.length >= 2) {
					eventDate += " " + Utils.getTimeText(context, dateTimes[1], mPrefs);
				}
				// The title comes first, joined with " - ", so the notification title reads "title
				// - date time"; without an event date the bare title is used.
				eventDate = noteData.get("KEY_TITLE") + " - " + eventDate;
			} else {
				eventDate = (String) noteData.get("KEY_TITLE");
			}

			// メッセージ表示Intentを生成する
			Intent messageIntents[] = makeMessageIntentStack(context, requestCode, noteData);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
			// so a tap delivers this alarm's extras rather than older ones.
			PendingIntent pendingIntent = PendingIntent.getActivities(context, requestCode, messageIntents, PendingIntent.FLAG_CANCEL_CURRENT);

			// デバイス通知テキストを生成する
			String tickerText = context.getString(R.string.msg_notification_ticker_text, noteData.get("KEY_TITLE"));

			// 通知内容を生成する
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			// The small icon is a dedicated drawable on API 20 and newer and the launcher mipmap
			// below that; the vibrate-only defaults set here are replaced by the later
			// setDefaults(DEFAULT_ALL) call.
			builder
					// 小さなアイコン画像をセット
					.setSmallIcon(android.os.Build.VERSION.SDK_INT >= 20 ?
							R.drawable.ic_notemade_small : R.mipmap.ic_notemade)
					// 大きなアイコン画像をセット
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_notemade))
					// デバイス通知テキスト
					.setTicker(tickerText)
					// 通知時刻を設定
					.setWhen(System.currentTimeMillis())
					// 通知ビューのタイトル
					.setContentTitle(eventDate)
					// 通知ビューのメッセージ本文
					.setContentText((String)noteData.get(NOTIFICATION_TEXT))
					// バイブレーション通知をセット
					.setDefaults(Notification.DEFAULT_VIBRATE)
					// 通知をクリックしたときのIntent
					.setContentIntent(pendingIntent);

			// API 26 and newer require a channel; one channel is created per request code, named
			// with the formatted title text.
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				String channel_id = "channel_" + requestCode;
				NotificationChannel mChannel = new NotificationChannel(channel_id,
						eventDate, NotificationManager.IMPORTANCE_DEFAULT);
				// VISIBILITY_PRIVATE keeps the notification's contents hidden on a secure lock
				// screen.
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

				notificationManager.createNotificationChannel(mChannel);
				builder.setChannelId(channel_id);
			}

			// 通知のデフォルト設定をセット
			builder.setDefaults(Notification.DEFAULT_ALL);

			// The request code is also the notification id, so a later alarm with the same code
			// replaces the notification already shown.
			notificationManager.notify(requestCode, builder.build());
		}
	}


	/*********************************************************************
	 * makeMessageIntentStack
	 *********************************************************************/
	static Intent[] makeMessageIntentStack(Context context, int requestCode, HashMap<String, Object> noteData) {
		// getActivities takes an array, so the single intent is wrapped in one;
		// makeRestartActivityTask clears the existing task so AppActivity starts as its root.
		Intent messageIntents[] = new Intent[1];
		messageIntents[0] = Intent.makeRestartActivityTask(new ComponentName(context, AppActivity.class));
		messageIntents[0].putExtra("KEY_TITLE", (String) noteData.get("KEY_TITLE"));
		// These casts unbox Integer values, so noteData must hold C_NOTE_KEY, C_DATA_KEY and
		// C_THEME_COLOR_NO, or a NullPointerException is thrown; getNoteData puts all of these
		// keys.
		messageIntents[0].putExtra("C_NOTE_KEY", (int) (Integer) noteData.get("C_NOTE_KEY"));
		messageIntents[0].putExtra("C_DATA_KEY", (int) (Integer) noteData.get("C_DATA_KEY"));
		// The same data key is also sent as a one-element list under KEY_DATA_KEY_LIST.
		ArrayList<Integer> filterDataKeyList = new ArrayList<>();
		filterDataKeyList.add((Integer) noteData.get("C_DATA_KEY"));
		messageIntents[0].putExtra("KEY_DATA_KEY_LIST", filterDataKeyList);
		messageIntents[0].putExtra("C_NOTE_DESIGN", (String) noteData.get("C_NOTE_DESIGN"));
		messageIntents[0].putExtra("C_THEME_COLOR_NO", (int) (Integer) noteData.get("C_THEME_COLOR_NO"));
		// Marks the launch as coming from a notification, with the main menu as both the active
		// and the parent menu.
		messageIntents[0].putExtra("KEY_TRIGGER_TYPE", Defines.TriggerType.NOTIFICATION);
		messageIntents[0].putExtra("KEY_ACTIVE_MENU", Defines.ActiveMenu.MAIN);
		messageIntents[0].putExtra("KEY_PARENT_ACTIVE_MENU", Defines.ActiveMenu.MAIN);
		messageIntents[0].putExtra("C_REQUEST_CODE", requestCode);

		return messageIntents;
	}


	/*********************************************************************
	 * getNoteData
	 *********************************************************************/
	private HashMap<String, Object> getNoteData(Context context, int requestCode, int noteKey, int dataKey) {

		// データベース関連の宣言
		DbHelper dbHelper = null;							// ヘルパー
		// Declared outside the try so the finally block can close whatever was opened before a
		// failure.
		SQLiteDatabase db = null;							// データベース
		Cursor cur = null;									// カーソル
		String fieldText;									// フィールドテキスト
		String noteFooterText = "";							// ノートフッターテキスト
		HashMap<String, Object> noteData = null;			// ノートデータ

		// The order matters: the alarm is marked completed before the row is read, so it counts as
		// completed even when no notification follows.
		try {
			// ヘルパーを生成する
			dbHelper = new DbHelper(context);

			// 読み取り用データベースを取得する
			db = dbHelper.getReadableDatabase();

			// アラーム（イベント通知）を完了にする
			NoteUtils.completedNotificationAlarm(context, db, requestCode);

			// ノート情報を取得する
			HashMap<String, Object> noteInfoMap = NoteUtils.getNoteInfo(db, noteKey);

			// フィールド情報リストを取得する
			ArrayList<String[]> fieldInfoList = NoteUtils.getFieldInfoList(context, db, noteKey, true);

			// 表示フィールド情報を取得する
			HashMap<String, Object> showFieldInfo;
			String showFieldValue;
			String[] showFields = null;							// フィールド
			int delimiterIdx;									// フィールド項目の区切り文字
			String fieldDelimiter = "";							// フィールド
			Boolean addLabel = false;							// ラベル付加フラグ
			String[] addLabelArray = null;						// フィールド
			String[] fieldDelimiterValue;						// フィールド項目の区切り文字の表示値リスト
			String[] fieldTypes = null;							// フィールド
			Boolean hideLabel;									// ラベル非表示フラグ
			String valueString;									// フィールド値

			// 区切り文字リストを取得する
			fieldDelimiterValue = context.getResources().getStringArray(R.array.field_delimiter_value);

			// 表示フィールド１情報を取得する
			showFieldInfo = (HashMap<String, Object>)noteInfoMap.get("C_LIST_SHOW_FIELD1");
			// 表示フィールド１が指定されているかチェックする
			showFieldValue = (String)showFieldInfo.get("KEY_LIST_FIELD");
			// An empty KEY_LIST_FIELD means no first field list; showFields then stays null and
			// the main text becomes "".
			if (!showFieldValue.equals("")) {
				// フィールドを取得する
				showFields = ((String) showFieldInfo.get("KEY_LIST_FIELD")).split(";");
				// 区切り文字を取得する
				delimiterIdx = (Integer) showFieldInfo.get("KEY_FIELD_DELIMITER_IDX");
				// KEY_FIELD_DELIMITER_IDX is an index into the field_delimiter_value resource
				// array.
				fieldDelimiter = fieldDelimiterValue[delimiterIdx];
				// ラベル表示有無を取得する
				addLabel = (Boolean) showFieldInfo.get("KEY_SHOW_LABEL_FLG");
				// For each shown column, fieldInfoList is searched linearly by column name
				// (fieldInfo[0]); the label is fieldInfo[2] unless the option map parsed from
				// fieldInfo[7] sets KEY_HIDE_LABEL_FLG, in which case it is "". A column with no
				// match leaves a null entry, which is later treated as no label.
				if (addLabel) {
					addLabelArray = new String[showFields.length];
					for (int i = 0; i < showFields.length; i++) {
						int j = 0;
						while (j < fieldInfoList.size()) {
							String[] fieldInfo = fieldInfoList.get(j);
							if (showFields[i].equals(fieldInfo[0])) {
								hideLabel = (Boolean) NoteUtils.getCommonOptionMap(fieldInfo[7]).get("KEY_HIDE_LABEL_FLG");
								if (!hideLabel) {
									addLabelArray[i] = fieldInfo[2];
								} else {
									addLabelArray[i] = "";
								}
								break;
							}
							j++;
						}
					}
				}
				// Field types come from fieldInfo[1] and are built whether or not labels are
				// shown, because the NUMBER check below needs them for every column.
				fieldTypes = new String[showFields.length];
				for (int i = 0; i < showFields.length; i++) {
					int j = 0;
					while (j < fieldInfoList.size()) {
						String[] fieldInfo = fieldInfoList.get(j);
						if (showFields[i].equals(fieldInfo[0])) {
							fieldTypes[i] = fieldInfo[1];
							break;
						}
						j++;
					}
				}
			}

			// 表示フィールド２情報を取得する
			String fieldDelimiter2 = "";						// フィールド
			String[] addLabelArray2 = null;						// フィールド
			String[] showFields2 = null;						// フィールド
			String[] fieldTypes2 = null;						// フィールド
			// The second field list goes through the same steps and yields the footer text that
			// follows the main text.
			showFieldInfo = (HashMap<String, Object>)noteInfoMap.get("C_LIST_SHOW_FIELD2");
			// 表示フィールド２が指定されているかチェックする
			showFieldValue = (String)showFieldInfo.get("KEY_LIST_FIELD");
			if (!showFieldValue.equals("")) {
				// フィールドを取得する
				showFields2 = ((String) showFieldInfo.get("KEY_LIST_FIELD")).split(";");
				// 区切り文字を取得する
				delimiterIdx = (Integer) showFieldInfo.get("KEY_FIELD_DELIMITER_IDX");
				fieldDelimiter2 = fieldDelimiterValue[delimiterIdx];
				// ラベル表示有無を取得する
				addLabel = (Boolean) showFieldInfo.get("KEY_SHOW_LABEL_FLG");
				if (addLabel) {
					addLabelArray2 = new String[showFields2.length];
					for (int i = 0; i < showFields2.length; i++) {
						int j = 0;
						while (j < fieldInfoList.size()) {
							String[] fieldInfo = fieldInfoList.get(j);
							if (showFields2[i].equals(fieldInfo[0])) {
								hideLabel = (Boolean) NoteUtils.getCommonOptionMap(fieldInfo[7]).get("KEY_HIDE_LABEL_FLG");
								if (!hideLabel) {
									addLabelArray2[i] = fieldInfo[2];
								} else {
									addLabelArray2[i] = "";
								}
								break;
							}
							j++;
						}
					}
				}
				fieldTypes2 = new String[showFields2.length];
				for (int i = 0; i < showFields2.length; i++) {
					int j = 0;
					while (j < fieldInfoList.size()) {
						String[] fieldInfo = fieldInfoList.get(j);
						if (showFields2[i].equals(fieldInfo[0])) {
							fieldTypes2[i] = fieldInfo[1];
							break;
						}
						j++;
					}
				}
			}

			// 全フィールド取得SQLを生成する
			StringBuilder stringBuilder;
			// Selects one row from the note's own table, T_NOTE_DATA_ plus the note key, skipping
			// deleted rows; a delete flag of 0, empty or NULL counts as not deleted. Example: note
			// key 3 and data key 15 query T_NOTE_DATA_3 WHERE C_DATA_KEY = 15.
			String sql = "SELECT * FROM T_NOTE_DATA_" + noteKey +
					" WHERE C_DATA_KEY = " + dataKey +
					" AND (C_DELETE_FLG = 0 OR C_DELETE_FLG = '' OR C_DELETE_FLG IS NULL);";

			// データテーブルをセレクトする
			cur = db.rawQuery(sql, null);

			if (cur != null) {
				// With no matching row noteData stays null, which makes showAppNotification skip
				// the notification.
				if (cur.moveToFirst()) {
					noteData = new HashMap<String, Object>();

					if (showFields != null) {
						fieldText = "";
						for (int i = 0; i < showFields.length; i++) {
							// The delimiter goes before every field except the first. Example:
							// fields A and B with delimiter " / " and labels shown give "LabelA: a
							// / LabelB: b".
							fieldText += (i == 0) ? "" : fieldDelimiter;
							if (addLabelArray != null) {
								fieldText += (addLabelArray[i] != null && !addLabelArray[i].equals("")) ? addLabelArray[i] + ": " : "";
							}
							valueString = cur.getString(cur.getColumnIndex(showFields[i]));
							// Non-empty NUMBER values are re-read as a double, so a stored 5 is
							// passed to getFieldText as "5.0"; null or empty values are passed
							// unchanged.
							if (fieldTypes[i].equals("NUMBER") && valueString != null && !valueString.equals("")) {
								valueString = Double.toString(cur.getDouble(cur.getColumnIndex(showFields[i])));
							}
							fieldText += NoteUtils.getFieldText(context, showFields[i], valueString, fieldInfoList, mPrefs);
						}
					} else {
						fieldText = "";
					}

					if (showFields2 != null) {
						for (int i = 0; i < showFields2.length; i++) {
							noteFooterText += (i == 0) ? "" : fieldDelimiter2;
							if (addLabelArray2 != null) {
								noteFooterText += (addLabelArray2[i] != null && !addLabelArray2[i].equals("")) ? addLabelArray2[i] + ": " : "";
							}
							valueString = cur.getString(cur.getColumnIndex(showFields2[i]));
							if (fieldTypes2[i].equals("NUMBER") && valueString != null && !valueString.equals("")) {
								valueString = Double.toString(cur.getDouble(cur.getColumnIndex(showFields2[i])));
							}
							noteFooterText += NoteUtils.getFieldText(context, showFields2[i], valueString, fieldInfoList, mPrefs);
						}
					} else {
						noteFooterText = "";
					}

					// The footer is appended after two spaces only when it is non-empty, giving
					// "main  footer"; otherwise the main text stands alone.
					stringBuilder = new StringBuilder();
					stringBuilder.append(fieldText)
							.append(noteFooterText.equals("") ? "" : "  " + noteFooterText);
					noteData.put(NOTIFICATION_TEXT, stringBuilder.toString());
					// Title, note design and theme color number come from the note information,
					// not from the data row.
					noteData.put("KEY_TITLE", noteInfoMap.get("C_NOTE_TITLE"));
					noteData.put("C_NOTE_KEY", noteKey);
					noteData.put("C_DATA_KEY", dataKey);
					noteData.put("C_NOTE_DESIGN", noteInfoMap.get("C_NOTE_DESIGN"));
					noteData.put("C_THEME_COLOR_NO", noteInfoMap.get("C_THEME_COLOR_NO"));
				}
			}

		} catch (Exception e) {
			// On an exception the error is reported and no notification is shown: a map filled
			// only in part would lack the keys makeMessageIntentStack unboxes.
			Utils.exceptionShowMessage(e, context);
			noteData = null;

		} finally {
			// 終了処理
			if (cur != null) cur.close();
			// Cursor, database and helper are closed in this order, on success and on failure
			// alike.
			if (db != null) db.close();
			if (dbHelper != null) dbHelper.close();
		}

		// Holds the notification text and intent extras, or null when no row was found or an
		// exception occurred.
		return noteData;

	}


}
