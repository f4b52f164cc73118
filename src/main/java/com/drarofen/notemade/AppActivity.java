/*
 * Shows a password form at launch when the "KEY_SECURITY_LOCK_FLG" preference is anything but "0".
 * When that flag is "0", or after the typed text equals the stored password, it forwards to
 * another screen. A positive "C_REQUEST_CODE" extra marks a start from an alarm notification; that
 * start opens NotePageView with the launching intent's extras copied across, and a manual start
 * opens NoteTitle. onActivityResult routes each return: restart or exit after NoteTitle, and
 * NoteTitle after an alarm page view.
 */
package com.drarofen.notemade;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * アプリ起動画面
 * パスワードロックの起動フラグがオンの場合、
 * 起動時にパスワード入力のためのロック画面を表示する。
 */
public class AppActivity extends AppCompatActivity {

	/**
	 * Request codes that let onActivityResult tell which screen has returned.
	 */
	private final static int NOTE_TITLE_INTENT = 1;
	private final static int NOTE_PAGE_VIEW_INTENT = 2;

 	SharedPreferences mPrefs;
 	/**
 	 * Set only in onCreate and cleared in onActivityResult after the page view returns, so any
 	 * later return is handled as a manual start.
 	 */
 	boolean mIsAlarmRequest = false; // [true=アラーム通知起動, false=手動起動]

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra yields -1, so only a positive code counts as an alarm start; zero is
        // treated as manual.
        if (intent != null && intent.getIntExtra("C_REQUEST_CODE", -1) > 0) {
            // From Alarm Notification
			mIsAlarmRequest = true;
		}
		// The form is inflated even when the lock is off; the next screen is then started on top
		// of it.
		setContentView(R.layout.password_lock_form); // パスワードロック時に表示するフォーム

        // Preferenceの取得
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // パスワードロック（KEY_SECURITY_LOCK_FLG）がオンの場合、パスワード画面を表示し、
		// オフの場合、NoteTitle画面へ移行する。
		// ただしアラーム通知起動（mIsAlarmRequest=true）の場合、即、NotePageViewへ移行する。
        if (mPrefs.getString("KEY_SECURITY_LOCK_FLG", "0").equals("0")) {
			// Lockオフ⇒即表示
			if (mIsAlarmRequest)
            	goNotePageView();
			else
				goNoteTitle();
		} else {
            // Lockオン⇒パスワード表示(Recents非表示化)
            Utils.setExcludeFromRecents(this, true);
		}

        // 【パスワード入力時の処理】
		// パスワードが一致ならNoteTitle画面へ移行、不一致ならエラーを表示する。
        final EditText edit_password = (EditText)findViewById(R.id.edit_password);
        edit_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the Done action checks the password; other actions return false so the
					// editor handles them normally.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String pass = mPrefs.getString("KEY_SECURITY_PASSWORD", "");
						if (v.getText().toString().equals(pass)) {
							// パスワードOK：NoteTitle画面（アラーム起動時はNotePageView画面）へ移行
							if (mIsAlarmRequest)
            					goNotePageView();
							else
								goNoteTitle();

							// Clears the typed password so it is not left in the field when this
							// screen shows again.
							v.setText("");  // 画面終了時のデータ削除
							
						} else {
							// パスワードNG：エラー表示
							Utils.showMessage(AppActivity.this, getString(R.string.msg_wrong_password));
						}
						return true;
					} else {
						return false;
					}
				}
			});

    }
	
    // touch on physical Back-key
    @Override
    public void onBackPressed() {
    	// そのまま終了
    	finishApp();
    }
    
    private void finishApp() {
		// On API 21 and above, the task is also removed from the recents list; older versions only
		// finish this activity.
		if (Build.VERSION.SDK_INT >= 21) {
			this.finishAndRemoveTask();
		} else {
			this.finish();
		}
    }
    
	// NoteTitle画面へ移行
	private void goNoteTitle() {
		Intent intent = new Intent(AppActivity.this, NoteTitle.class);
		startActivityForResult(intent, NOTE_TITLE_INTENT);
	}

	// NotePageView画面へ移行(アラーム通知から起動された場合用)
	private void goNotePageView() {
		// Missing int extras become 0, and missing string, list or serializable extras become null
		// in the new intent.
		Intent intentClk = getIntent();
		Intent intentPag = new Intent(this, NotePageView.class);
		intentPag.putExtra("KEY_TITLE", intentClk.getStringExtra("KEY_TITLE"));
		intentPag.putExtra("C_NOTE_KEY", intentClk.getIntExtra("C_NOTE_KEY", 0));
		intentPag.putExtra("C_DATA_KEY", intentClk.getIntExtra("C_DATA_KEY", 0));
		intentPag.putExtra("KEY_DATA_KEY_LIST", intentClk.getIntegerArrayListExtra("KEY_DATA_KEY_LIST"));
		intentPag.putExtra("C_NOTE_DESIGN", intentClk.getStringExtra("C_NOTE_DESIGN"));
		intentPag.putExtra("C_THEME_COLOR_NO", intentClk.getIntExtra("C_THEME_COLOR_NO", 0));
		intentPag.putExtra("KEY_TRIGGER_TYPE", intentClk.getSerializableExtra("KEY_TRIGGER_TYPE"));
		intentPag.putExtra("KEY_ACTIVE_MENU", intentClk.getSerializableExtra("KEY_ACTIVE_MENU"));
		intentPag.putExtra("KEY_PARENT_ACTIVE_MENU", intentClk.getSerializableExtra("KEY_PARENT_ACTIVE_MENU"));
		intentPag.putExtra("C_REQUEST_CODE", intentClk.getIntExtra("C_REQUEST_CODE", 0));
		startActivityForResult(intentPag, NOTE_PAGE_VIEW_INTENT);
	}

 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);
		// With the lock on, a return matching none of these branches does nothing, and the
		// password form stays visible.
		if (requestCode == NOTE_TITLE_INTENT && resultCode == RESULT_OK) {
			// 再起動フラグがあればNoteTitle画面を再表示、なければアプリ終了
			if (returnIntent.getBooleanExtra("KEY_APP_RESTART", false)) {
				goNoteTitle();
			} else {
				finishApp();
			}
		} else if (requestCode == NOTE_PAGE_VIEW_INTENT && mIsAlarmRequest) {
			// アラームからの起動の場合、NotePageView画面から戻ったらNoteTitle画面へ移行
			mIsAlarmRequest = false;
            // The flag is cleared first, so the next return from the page view falls to the later
            // branches.
            goNoteTitle();
		} else if (mPrefs.getString("KEY_SECURITY_LOCK_FLG", "0").equals("0")) {
			// Other --> Back
			goNoteTitle();
		}
	}
}
