/*
 * Robolectric tests that drive the record editor through its views, menu items and dialogs, then
 * read the stored record, its notification row and the scheduled alarms back through RecordSteps
 * and AppTestSupport. Most tests build the note with makeNote, add records with addRecord, open an
 * editor with editor(), act on it, and idle the main looper before reading the database so that
 * posted work has run. The first test calls AppTestSupport.setAlarm directly, and the last one
 * checks Utils path mapping and image loading without any activity.
 */
package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.dialog;
import static com.drarofen.notemade.AppTestSupport.jpeg;
import static com.drarofen.notemade.AppTestSupport.press;
import static com.drarofen.notemade.AppTestSupport.tapRow;
import static com.drarofen.notemade.RecordSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

/** Rules the record editor and viewer jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {

  @Before
  public void setUp() {
    // The locale is fixed before each test so that formatted dates and other locale-dependent
    // texts compared here match on any machine.
    Locale.setDefault(Locale.US);
  }

  /** The alarm is the event minus the timing; only a future alarm is kept. */
  @Test
  public void alarmTimeFromTheTiming() {
    // The note is made with its notification switched on, so alarms can be set.
    makeNote("1");
    // Per these cases, a timing of "10\t0\t" means 10 minutes, "2\t1\t" 2 hours and "1\t2\t" 1 day
    // before the event. "2\t2\t18:00" moves back 2 days and sets the time to 18:00. A date-only
    // event counts from midnight, so 2031-06-01 minus 10 minutes gives 2031-05-31 23:50:00. Past
    // or empty events set nothing.
    String[][] cases = {
        // event, timing, alarm
        {"2031-06-01 08:15", "10\t0\t", "2031-06-01 08:05:00"},
        {"2031-06-01 08:15", "2\t1\t", "2031-06-01 06:15:00"},
        {"2031-06-01 08:15", "1\t2\t", "2031-05-31 08:15:00"},
        {"2031-06-01 08:15", "2\t2\t18:00", "2031-05-30 18:00:00"},
        {"2031-06-01", "10\t0\t", "2031-05-31 23:50:00"},
        {"2031-06-01 ", "3\t1\t", "2031-05-31 21:00:00"},
        {"2020-01-01 08:15", "10\t0\t", null},
        {"", "10\t0\t", null}};
    // Counts only the alarms actually set. Each set alarm should carry the next request code, so
    // the null cases use no code and the six set cases get codes 1 to 6.
    int code = 0;
    for (int i = 0; i < cases.length; i++) {
      String set = AppTestSupport.setAlarm(NOTE, i + 1, cases[i][0], cases[i][1]);
      // The event string is the assertion message, so a failure names its case.
      assertEquals(cases[i][0], cases[i][2], set);
      if (set != null) {
        code++;
        assertArrayEquals(new String[]{set, cases[i][0], cases[i][1], Integer.toString(code)},
            alarm(i + 1));
      } else {
        assertNull(alarm(i + 1));
      }
    }
    // The last request code kept in the preferences, and the number of alarms scheduled, both
    // equal the count of alarms set.
    assertEquals(code, AppTestSupport.prefs().getInt("KEY_LAST_REQUEST_CODE", 0));
    assertEquals(code, AppTestSupport.scheduledAlarms().size());
  }

  /**
   * A new record starts from the field defaults; date, time and choice defaults alone
   * do not make Cancel ask.
   */
  @Test
  public void newRecordStartsFromTheDefaults() {
    // The notification is off here, so no alarm row is expected for the new record.
    makeNote("0");
    // Record 1 exists, and the new record is then read back as key 2.
    addRecord(1, 0, "Other", "", "", "", "", "", "", "", "", "", "", "", "");
    NotePageEdit edit = editor(Defines.EditMode.CREATE, -1).get();
    android.view.View root = edit.findViewById(R.id.layout_main);
    // The DATE default "1\t" should show today in month/day form.
    String today = new java.text.SimpleDateFormat("MM/dd").format(new java.util.Date());
    assertEquals("Untitled", ((EditText) tagged(root, "txt_0")).getText().toString());
    assertEquals(today, ((TextView) tagged(root, "date_6")).getText().toString());
    assertEquals("08:15", ((TextView) tagged(root, "time_7")).getText().toString());
    assertEquals("", ((TextView) tagged(root, "date_8")).getText().toString());
    assertEquals("Medium", ((TextView) tagged(root, "list_9")).getText().toString());
    // With no picture, the photo view is hidden.
    assertEquals(android.view.View.GONE, tagged(root, "img_12").getVisibility());
    // Up saves the record; idling the looper lets the save finish before the reads.
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    assertEquals("Untitled", value(2, "C_FIELD_1"));
    assertEquals(Defines.dateFmt.format(new java.util.Date()), value(2, "C_FIELD_7"));
    assertEquals("08:15", value(2, "C_FIELD_8"));
    assertEquals("Medium", value(2, "C_FIELD_10"));
    assertNull(alarm(2));

    // Clearing the TEXT field's "Untitled" default leaves only date, time and choice defaults.
    // Cancel must then finish at once, without a confirm dialog.
    SQLiteDatabase db = AppTestSupport.db();
    db.execSQL("UPDATE T_NOTE_FIELD SET C_DEFAULT_VALUE = '' WHERE C_FIELD_KEY = 1");
    db.close();
    edit = editor(Defines.EditMode.CREATE, -1).get();
    shadowOf(edit).clickMenuItem(R.id.menu_cancel);
    assertTrue(edit.isFinishing());
  }

  /**
   * A harmless try: "-" in a NUMBER field shows the error; the record is not stored and the
   * editor stays open with what was entered, with no "created" message.
   */
  @Test
  public void aBadNumberIsNotStored() {
    makeNote("1");
    addRecord(1, 0, "Other", "", "", "", "", "", "", "", "", "", "", "", "");
    NotePageEdit edit = editor(Defines.EditMode.CREATE, -1).get();
    android.view.View root = edit.findViewById(R.id.layout_main);
    ((EditText) tagged(root, "txt_0")).setText("Lunch");
    ((EditText) tagged(root, "txt_1")).setText("-");
    // Saving with "-" in the NUMBER field should fail validation.
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    // The dialog's texts are also the failure message, so a failing run shows what the dialog
    // displayed.
    assertTrue(AppTestSupport.texts(dialog().getWindow().getDecorView()).toString(),
        AppTestSupport.texts(dialog().getWindow().getDecorView()).toString().contains("\"-\""));
    assertNull(ShadowToast.getTextOfLatestToast());
    assertFalse(edit.isFinishing());
    assertEquals("-", ((EditText) tagged(root, "txt_1")).getText().toString());
    // No record 2 was written.
    assertNull(row(2));
  }

  /**
   * Saving a record cancels its old alarm; a cleared date or a switched-off notification
   * sets no new one.
   */
  @Test
  public void savingReplacesOrDropsTheRecordsAlarm() {
    makeNote("1");
    addRecord(1, 0, "One", "", "", "", "", "", "2031-06-01", "08:15", "", "", "", "", "");
    addRecord(2, 0, "Two", "", "", "", "", "", "2031-07-01", "", "", "", "", "", "");
    // Both records get alarms first, taking request codes 1 and 2. The replacement alarm below
    // therefore gets code 3.
    for (int k = 1; k <= 2; k++) {
      AppTestSupport.setAlarm(NOTE, k, k == 1 ? "2031-06-01 08:15" : "2031-07-01", "10\t0\t");
    }

    // record 1: a new time replaces the alarm
    NotePageEdit edit = editor(Defines.EditMode.UPDATE, 1).get();
    click(tagged(edit.findViewById(R.id.layout_main), "time_7"));
    ((android.app.TimePickerDialog) dialog()).updateTime(10, 0);
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    assertArrayEquals(new String[]{"2031-06-01 09:50:00", "2031-06-01 10:00", "10\t0\t", "3"}, alarm(1));
    // Still two scheduled alarms, because the old alarm of record 1 was cancelled when the new one
    // was set.
    assertEquals(2, AppTestSupport.scheduledAlarms().size());

    // record 1: the notification switched off for this save
    edit = editor(Defines.EditMode.UPDATE, 1).get();
    // The notification setting dialog applies to this save only.
    shadowOf(edit).clickMenuItem(R.id.menu_notification);
    ShadowLooper.idleMainLooper();
    android.app.Dialog setting = notificationDialog(edit);
    click(setting.findViewById(R.id.pref_notification_sw));
    // Switching the notification off disables the timing input.
    assertFalse(setting.findViewById(R.id.edit_timing_value).isEnabled());
    press(setting, DialogInterface.BUTTON_POSITIVE);
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    assertNull(alarm(1));

    // record 2: the date cleared
    edit = editor(Defines.EditMode.UPDATE, 2).get();
    click(tagged(edit.findViewById(R.id.layout_main), "date_6"));
    // The neutral button of the date picker clears the date. Record 2 has no time, so nothing is
    // left to build an event from.
    press(dialog(), DialogInterface.BUTTON_NEUTRAL);
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    assertEquals("", value(2, "C_FIELD_7"));
    assertNull(alarm(2));
    // Both records' alarms are gone, so nothing remains scheduled.
    assertTrue(AppTestSupport.scheduledAlarms().isEmpty());
  }

  /** Without a notification field the editor offers no notification setting. */
  @Test
  public void noNotificationMenuWithoutANotificationField() {
    makeNote("1");
    // An empty notification field name must hide the menu item.
    AppTestSupport.setNoteInfo(NOTE, "C_NOTIFICATION_FIELD", "");
    NotePageEdit edit = editor(Defines.EditMode.CREATE, -1).get();
    assertFalse(((Toolbar) edit.findViewById(R.id.toolbar)).getMenu()
        .findItem(R.id.menu_notification).isVisible());
  }

  /** Clear on either picker of a date-time field empties both its texts, as it empties the value. */
  @Test
  public void clearOnADateTimeEmptiesBothTexts() {
    makeNote("0");
    addRecord(1, 0, "One", "", "", "", "", "", "", "", "2031-05-21 18:00", "", "", "", "");
    NotePageEdit edit = editor(Defines.EditMode.UPDATE, 1).get();
    android.view.View root = edit.findViewById(R.id.layout_main);
    // Index 8 is the DATE_TIME field, and its two views share that number in their tags.
    click(tagged(root, "time_8"));
    press(dialog(), DialogInterface.BUTTON_NEUTRAL);
    assertEquals(Arrays.asList("", ""), Arrays.asList(((TextView) tagged(root, "date_8")).getText().toString(),
        ((TextView) tagged(root, "time_8")).getText().toString()));
    // Confirming the time picker fills the time text again, so clearing from the date picker has a
    // time text to empty.
    click(tagged(root, "time_8"));
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    click(tagged(root, "date_8"));
    press(dialog(), DialogInterface.BUTTON_NEUTRAL);
    assertEquals("", ((TextView) tagged(root, "time_8")).getText().toString());
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    // Column C_FIELD_9 holds field index 8, the DATE_TIME field.
    assertEquals("", value(1, "C_FIELD_9"));
  }

  /** Values being edited survive a rotation, and still count as changes for Cancel. */
  @Test
  public void rotationKeepsTheEditedValues() {
    makeNote("0");
    addRecord(1, 0, "One", "", "", "", "", "", "", "", "", "Low", "", "Milk\t0", "");
    ActivityController<NotePageEdit> c = editor(Defines.EditMode.UPDATE, 1);
    android.view.View root = c.get().findViewById(R.id.layout_main);
    ((EditText) tagged(root, "txt_0")).setText("Uno");
    // Title, checklist item and choice are all changed before the activity is recreated.
    click(tagged(root, "chk_11_0"));
    click(tagged(root, "list_9"));
    tapRow(dialog(), 1);
    // Recreating destroys and rebuilds the activity, as a rotation does; only saved state carries
    // the edits across.
    c.recreate();
    ShadowLooper.idleMainLooper();
    root = c.get().findViewById(R.id.layout_main);
    assertEquals("Uno", ((EditText) tagged(root, "txt_0")).getText().toString());
    assertTrue(((CheckBox) tagged(root, "chk_11_0")).isChecked());
    assertEquals("High", ((TextView) tagged(root, "list_9")).getText().toString());
    // The restored edits still count as changes, so Cancel asks first instead of finishing.
    shadowOf(c.get()).clickMenuItem(R.id.menu_cancel);
    ShadowLooper.idleMainLooper();
    assertFalse(c.get().isFinishing());
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(c.get().isFinishing());
    // Discarding kept the stored title unchanged.
    assertEquals("One", value(1, "C_FIELD_1"));
  }

  /** With copying switched off the picked picture is kept by its URI, with a lasting grant. */
  @Test
  public void pickedPhotoKeptByUriWhenNotCopied() {
    makeNote("0");
    addRecord(1, 0, "One", "", "", "", "", "", "", "", "", "", "", "", "");
    // With copying off, the picture is not copied into the app's folder.
    AppTestSupport.prefs().edit().putString(Defines.KEY_COPY_PICK_IMAGE_FLG, Defines.FLG_OFF).commit();
    NotePageEdit edit = editor(Defines.EditMode.UPDATE, 1).get();
    click(tagged(edit.findViewById(R.id.layout_main), "img_library_12"));
    // The started picker intent is the one the result must answer.
    Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
    Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
    // The persistable grant flag lets the editor take a lasting read permission on the URI.
    shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    // The stored value is the URI string itself.
    assertEquals(picked.toString(), value(1, "C_FIELD_13"));
    assertEquals(picked, edit.getContentResolver().getPersistedUriPermissions().get(0).getUri());
  }

  /** Photo paths on a removable card are stored with a token; pictures are shown scaled. */
  @Test
  public void photoPathsAndPictures() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    android.content.SharedPreferences prefs = AppTestSupport.prefs();
    String folder = Utils.getImageSaveFolder(app, prefs);
    // Paths under this card root are stored in a card-independent form.
    prefs.edit().putString(Defines.KEY_REMOVABLE_SDCARD_PATH, "/storage/1234-5678").commit();
    String card = "/storage/1234-5678/DCIM/a.jpg";
    // The card root becomes a token on save and is restored on read.
    assertEquals("<REMOVABLE_SDCARD_PATH>/DCIM/a.jpg", Utils.realPathToSavePath(app, card, prefs));
    assertEquals(card, Utils.savePathToRealPath(app, "<REMOVABLE_SDCARD_PATH>/DCIM/a.jpg", prefs));
    // In a document-tree URI, the card's volume id is swapped for its own token, and pathToUri
    // turns it back into the original URI.
    String doc = "content://com.android.externalstorage.documents/tree/1234-5678%3APictures";
    String saved = Utils.realPathToSavePath(app, doc, prefs);
    assertEquals("content://com.android.externalstorage.documents/tree/"
        + "<REMOVABLE_SDCARD_FOLDER_NAME>%3APictures", saved);
    assertEquals(Uri.parse(doc), Utils.pathToUri(app, saved, prefs));

    // An 80x60 JPEG is written into the image save folder.
    java.io.File picture = jpeg(new java.io.File(folder, "IMG_NOTE_MADE_3.jpg"), 80, 60);
    Uri uri = Utils.pathToUri(app, picture.getPath(), prefs);
    // A plain file path is served through the app's file provider.
    assertEquals("com.drarofen.notemade.fileprovider", uri.getAuthority());
    java.io.InputStream in = app.getContentResolver().openInputStream(uri);
    // The provider stream should expose the whole file.
    assertEquals(picture.length(), in.available());
    in.close();
    // Asking for 40x30 gives a bitmap 40 pixels wide, half the source width.
    android.graphics.drawable.Drawable shown = Utils.getImageDrawable(app, picture.getPath(), 40, 30, prefs);
    assertEquals(40, ((android.graphics.drawable.BitmapDrawable) shown).getBitmap().getWidth());
    // A missing file still returns a drawable, but not a bitmap one.
    assertFalse(Utils.getImageDrawable(app, folder + "/gone.jpg", 40, 30, prefs)
        instanceof android.graphics.drawable.BitmapDrawable);
  }
}
