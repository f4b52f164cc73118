package com.drarofen.notemade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Steps shared by the settings, purchase and reminder job tests: a note made as the
 * app's sample loader makes one, records in it, and system broadcasts delivered as Android
 * delivers them to manifest receivers.
 */
final class AppSettingsSteps {

  private AppSettingsSteps() {
  }

  /**
   * Makes a live note as NoteTitle's sample loader does: a T_NOTE_INFO row, one T_NOTE_FIELD row
   * a field (C_FIELD_1, C_FIELD_2, ... in order) and its data table. List row 1 shows field 1, row
   * 2 field 2; the notification (on or off) watches field 2, {@code timing} is "value\tunit\ttime".
   */
  static int makeNote(String title, String[][] typeAndName, boolean notify, String timing) {
    return AppTestSupport.insertNote(title, typeAndName, "C_THEME_COLOR_NO", 2,
        "C_LIST_SHOW_FIELD1", "C_FIELD_1\t0\t1\t2\t0\t0", "C_LIST_SHOW_FIELD2", "C_FIELD_2\t0\t1\t2\t0\t0",
        "C_LIST_SORT_FIELD", "", "C_DATE_INFO", "", "C_NOTIFICATION_FIELD", "C_FIELD_2",
        "C_NOTIFICATION_TIMING", timing, "C_NOTIFICATION_SW_FLG", notify ? "1" : "0");
  }

  /** Adds a live record with these field values and returns its data key. */
  static int addRecord(int noteKey, String... values) {
    String now = Defines.dtFmt.format(Calendar.getInstance().getTime());
    return AppTestSupport.insertRecord(noteKey, -1, now, now, values, "C_DELETE_FLG", 0);
  }

  /** Now moved by {@code minutes}, as "yyyy-MM-dd HH:mm" (the stored DATE_TIME form). */
  static String inMinutes(int minutes) {
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.MINUTE, minutes);
    return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cal.getTime());
  }

  /**
   * Delivers a system broadcast as Android delivers it to manifest receivers: to every receiver
   * the package manager resolves for it from the manifest (action, data scheme, enabled state),
   * instantiated by its class name. Robolectric's own sendBroadcast registers manifest receivers
   * by action alone and ignores their enabled state, so it would not tell whether the declaration
   * is right. Returns the number of receivers reached.
   */
  static int deliverSystemBroadcast(Intent intent) throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
    for (ResolveInfo info : receivers) {
      BroadcastReceiver receiver =
          (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
      receiver.onReceive(app, intent);
    }
    ShadowLooper.idleMainLooper();
    return receivers.size();
  }

  /**
   * In a new record of the note, picks {@code image} for the photo field (field 2) through the
   * document picker (played by the test), saves the record and returns the stored photo value.
   */
  static String pickAndSave(int noteKey, File image) throws Exception {
    NotePageEdit edit = AppTestSupport.start(NotePageEdit.class,
        RecordSteps.editIntent(noteKey, Defines.EditMode.CREATE, -1));
    edit.getWindow().getDecorView().findViewWithTag("img_library_1").performClick();
    Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    ShadowLooper.idleMainLooper();
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    List<String> values = AppTestSupport.rows("SELECT C_FIELD_2 FROM T_NOTE_DATA_" + noteKey
        + " ORDER BY C_DATA_KEY DESC");
    assertTrue(!values.isEmpty());
    return values.get(0);
  }

  /** The message of the image save folder's info dialog, which it then closes. */
  static String infoMessage(AppSettings settings) {
    settings.findViewById(R.id.pref_image_save_folder_info).performClick();
    ShadowLooper.idleMainLooper();
    androidx.appcompat.app.AlertDialog info = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    String message = ((android.widget.TextView) info.findViewById(android.R.id.message)).getText().toString();
    info.dismiss();
    return message;
  }

  static String[] photos(File folder) {
    String[] names = folder.list((dir, name) -> name.startsWith("IMG_NOTE_MADE_"));
    return names == null ? new String[0] : names;
  }
}
