/*
 * Drives the record editor NotePageEdit under Robolectric: each test seeds records with addRecord,
 * opens the editor in UPDATE or CREATE mode, works its field views found by tag, then saves with
 * the home button or cancels. Results are read back from the database with value, and alarms with
 * alarm and the shadow alarm manager. Dialogs are taken as the latest one shown or found by
 * fragment tag. Outside apps such as the camera, the photo picker and the image viewer are played
 * by the test, which feeds in their results.
 */
package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.dialog;
import static com.drarofen.notemade.AppTestSupport.installHandler;
import static com.drarofen.notemade.AppTestSupport.jpeg;
import static com.drarofen.notemade.AppTestSupport.press;
import static com.drarofen.notemade.AppTestSupport.tapRow;
import static com.drarofen.notemade.RecordSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

/** Jobs of the record editor. */
@RunWith(RobolectricTestRunner.class)
public class RecordEditJobsTest {

  /**
   * Folder the app saves photos to, read from the app's preferences; test pictures are written
   * there, and saved paths are matched against it.
   */
  private String folder;

  @Before
  public void setUp() {
    // Set before the note and the editor exist, so locale-dependent text does not vary with the
    // machine running the tests.
    Locale.setDefault(Locale.US);
    // Builds the note whose fields the tests reach by tag: field index n is stored in column
    // C_FIELD_n+1, so txt_0 is C_FIELD_1 and img_12 is C_FIELD_13.
    makeNote("1");
    folder = Utils.getImageSaveFolder(RuntimeEnvironment.getApplication(), AppTestSupport.prefs());
  }

  /** Change every field type of a record, the photo controls included, and save. */
  @Test
  public void fillInEveryFieldType() throws Exception {
    // jpeg writes a small picture of the given width and height; both paths go into the PHOTO
    // field, tab-separated, in this order.
    String p1 = jpeg(new File(folder, "IMG_NOTE_MADE_1.jpg"), 40, 30).getPath();
    String p2 = jpeg(new File(folder, "IMG_NOTE_MADE_2.jpg"), 30, 40).getPath();
    // Record 1 is never edited; its check at the end shows that saving wrote only record 2.
    addRecord(1, 0, "Other", "1", "", "", "", "", "", "", "", "", "", "", "");
    addRecord(2, 0, "Buy paint", "12.5", "a@b.org", "(03)1234-5678", "1 Main St",
        "https://example.org", "2031-05-20", "09:30", "2031-05-21 18:00", "High", "Home\tFun",
        "Brush\t0\tRoller\t1", p1 + "\t" + p2);
    NotePageEdit edit = editor(Defines.EditMode.UPDATE, 2).get();
    android.view.View root = edit.findViewById(R.id.layout_main);

    ((EditText) tagged(root, "txt_0")).setText("Buy blue paint");
    assertEquals("12.5", ((EditText) tagged(root, "txt_1")).getText().toString());
    ((EditText) tagged(root, "txt_1")).setText("1234.5");
    ((EditText) tagged(root, "txt_3")).setText("555-0100");

    click(tagged(root, "date_6"));
    DatePickerDialog date = (DatePickerDialog) dialog();
    // Picker months are zero-based: 4 is May from the stored 2031-05-20, and the 5 below means
    // June.
    assertEquals(4, date.getDatePicker().getMonth());
    date.updateDate(2031, 5, 1);
    press(date, DialogInterface.BUTTON_POSITIVE);
    click(tagged(root, "time_7"));
    TimePickerDialog time = (TimePickerDialog) dialog();
    time.updateTime(7, 5);
    press(time, DialogInterface.BUTTON_POSITIVE);
    // DATE_TIME: clear both parts, then set the time and the date again
    click(tagged(root, "date_8"));
    // The neutral button clears the value; the empty date text shows it.
    press(dialog(), DialogInterface.BUTTON_NEUTRAL);
    assertEquals("", ((TextView) tagged(root, "date_8")).getText().toString());
    click(tagged(root, "time_8"));
    ((TimePickerDialog) dialog()).updateTime(19, 45);
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    click(tagged(root, "date_8"));
    ((DatePickerDialog) dialog()).updateDate(2031, 5, 2);
    press(dialog(), DialogInterface.BUTTON_POSITIVE);

    click(tagged(root, "list_9"));
    // Single choice: the tap on row 3 picks Low and closes the list without an OK.
    tapRow(dialog(), 3);
    assertEquals("Low", ((TextView) tagged(root, "list_9")).getText().toString());
    click(tagged(root, "list_10"));
    Dialog multi = dialog();
    // Row 1 ticks Work and row 0 unticks Home, leaving Work and Fun, shown comma-separated and
    // stored tab-separated.
    tapRow(multi, 1);
    tapRow(multi, 0);
    press(multi, DialogInterface.BUTTON_POSITIVE);
    assertEquals("Work, Fun", ((TextView) tagged(root, "list_10")).getText().toString());

    // check items: add one (a tab typed in a label becomes a space), tick one on the screen
    click(tagged(root, "chk_edit_11"));
    Dialog items = AppTestSupport.fragmentDialog(edit, "TAG_CHECK_ITEM_EDIT_DIALOG");
    click(items.findViewById(R.id.new_value));
    Dialog input = dialog();
    ((EditText) input.findViewById(R.id.edit_value)).setText("Clean\tup");
    press(input, DialogInterface.BUTTON_POSITIVE);
    press(items, DialogInterface.BUTTON_POSITIVE);
    // The new item is appended at index 2 with its tab turned into a space, so it cannot split the
    // stored label and flag pairs.
    assertEquals("Clean up", ((CheckBox) tagged(root, "chk_11_2")).getText().toString());
    // Ticking Brush on the screen changes its flag from 0 to 1.
    click(tagged(root, "chk_11_0"));

    // photos: page through, view one, remove one from the record
    TextView pageNo = tagged(root, "img_page_12");
    assertEquals("1 / 2", pageNo.getText().toString());
    // Paging stops at each end with a toast rather than wrapping round.
    click(tagged(root, "img_prev_12"));
    assertEquals(edit.getString(R.string.msg_top_page), ShadowToast.getTextOfLatestToast());
    click(tagged(root, "img_next_12"));
    assertEquals("2 / 2", pageNo.getText().toString());
    click(tagged(root, "img_next_12"));
    assertEquals(edit.getString(R.string.msg_last_page), ShadowToast.getTextOfLatestToast());
    click(tagged(root, "img_12"));
    // Tapping the picture opens the photo on the page shown, the second one, in a viewer app.
    Intent view = shadowOf(edit).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("image/*", view.getType());
    assertTrue(view.getData().toString(), view.getData().toString().endsWith("IMG_NOTE_MADE_2.jpg"));
    click(tagged(root, "img_delete_12"));
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals("1 / 1", pageNo.getText().toString());
    // Removing a photo drops its path from the record but leaves the file on disk.
    assertTrue(new File(p2).exists());

    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    assertTrue(edit.isFinishing());
    assertEquals("Buy blue paint", value(2, "C_FIELD_1"));
    assertEquals("1234.5", value(2, "C_FIELD_2"));
    assertEquals("555-0100", value(2, "C_FIELD_4"));
    assertEquals("2031-06-01", value(2, "C_FIELD_7"));
    assertEquals("07:05", value(2, "C_FIELD_8"));
    assertEquals("2031-06-02 19:45", value(2, "C_FIELD_9"));
    assertEquals("Low", value(2, "C_FIELD_10"));
    assertEquals("Work\tFun", value(2, "C_FIELD_11"));
    // Label and flag pairs: Brush is now 1, Roller keeps 1, and Clean up is added unticked.
    assertEquals("Brush\t1\tRoller\t1\tClean up\t0", value(2, "C_FIELD_12"));
    assertEquals(p1, value(2, "C_FIELD_13"));
    assertEquals("Other", value(1, "C_FIELD_1"));
  }

  /** Save a new record; the note's notification is on, so its alarm is set. */
  @Test
  public void saveANewRecordSetsItsAlarm() {
    addRecord(1, 0, "Other", "", "", "", "", "", "2031-01-01", "", "", "", "", "", "");
    // The new record still gets key 4, one past the highest key present, even though record 3 was
    // added with 1 as its second argument.
    addRecord(3, 1, "Trashed", "", "", "", "", "", "", "", "", "", "", "", "");
    NotePageEdit edit = editor(Defines.EditMode.CREATE, -1).get();
    android.view.View root = edit.findViewById(R.id.layout_main);
    ((EditText) tagged(root, "txt_0")).setText("Dentist");
    click(tagged(root, "date_6"));
    ((DatePickerDialog) dialog()).updateDate(2031, 5, 1);
    press(dialog(), DialogInterface.BUTTON_POSITIVE);

    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    // The toast, RESULT_OK and the extras tell the caller a record was created and which key it
    // got.
    assertEquals(edit.getString(R.string.msg_data_created), ShadowToast.getTextOfLatestToast());
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(edit).getResultCode());
    Intent result = shadowOf(edit).getResultIntent();
    assertEquals(Defines.EditMode.CREATE, result.getSerializableExtra("KEY_EDIT_MODE"));
    assertEquals(4, result.getIntExtra("C_DATA_KEY", 0));
    assertEquals("Dentist", value(4, "C_FIELD_1"));
    assertEquals("", value(4, "C_FIELD_2"));
    assertEquals("2031-06-01", value(4, "C_FIELD_7"));
    // The test never set the time field, yet the new record saves it as 08:15.
    assertEquals("08:15", value(4, "C_FIELD_8"));
    assertEquals(value(4, "C_CREATE_DT"), value(4, "C_UPDATE_DT"));

    // The stored alarm fires at 08:05:00, 10 minutes before the record's 2031-06-01 08:15 under
    // the note's timing "10\t0\t"; its last value equals the request code kept in
    // KEY_LAST_REQUEST_CODE.
    assertArrayEquals(new String[]{"2031-06-01 08:05:00", "2031-06-01 08:15", "10\t0\t", "1"},
        alarm(4));
    assertEquals(1, AppTestSupport.prefs().getInt("KEY_LAST_REQUEST_CODE", 0));
    java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms =
        AppTestSupport.scheduledAlarms();
    assertEquals(1, alarms.size());
    assertEquals(android.app.AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
    assertTrue(alarms.get(0).isAllowWhileIdle());
    java.util.Calendar at = java.util.Calendar.getInstance();
    // clear() zeroes the milliseconds, and the trigger time is compared in whole seconds in the
    // default time zone.
    at.clear();
    at.set(2031, 5, 1, 8, 5, 0);
    assertEquals(at.getTimeInMillis() / 1000, alarms.get(0).getTriggerAtMs() / 1000);
    Intent fire = shadowOf(alarms.get(0).operation).getSavedIntent();
    assertEquals(AlarmReceiver.class.getName(), fire.getComponent().getClassName());
    assertEquals(4, fire.getIntExtra("C_DATA_KEY", 0));
    // Setting an alarm also leaves the boot receiver enabled.
    assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        edit.getPackageManager().getComponentEnabledSetting(
            new android.content.ComponentName(edit, BootReceiver.class)));
  }

  /** The record's own notification timing replaces the note's; Cancel keeps the old one. */
  @Test
  public void recordNotificationTiming() {
    addRecord(1, 0, "Other", "", "", "", "", "", "", "", "", "", "", "", "");
    addRecord(2, 0, "Dentist", "", "", "", "", "", "2031-06-01", "08:15", "", "", "", "", "");
    // The record's own timing is value 2 with unit position 1; the dialog below must open with
    // these.
    AppTestSupport.setAlarm(NOTE, 2, "2031-06-01 08:15", "2\t1\t");
    NotePageEdit edit = editor(Defines.EditMode.UPDATE, 2).get();
    assertTrue(((androidx.appcompat.widget.Toolbar) edit.findViewById(R.id.toolbar)).getMenu()
        .findItem(R.id.menu_notification).isVisible());

    shadowOf(edit).clickMenuItem(R.id.menu_notification);
    ShadowLooper.idleMainLooper();
    Dialog setting = notificationDialog(edit);
    EditText timingValue = setting.findViewById(R.id.edit_timing_value);
    android.widget.Spinner unit = setting.findViewById(R.id.spn_timing_unit);
    assertEquals("2", timingValue.getText().toString());
    assertEquals(1, unit.getSelectedItemPosition());
    timingValue.setText("5");
    // Cancel drops the typed 5, so the dialog reopens showing 2.
    press(setting, DialogInterface.BUTTON_NEGATIVE);

    shadowOf(edit).clickMenuItem(R.id.menu_notification);
    ShadowLooper.idleMainLooper();
    setting = notificationDialog(edit);
    timingValue = setting.findViewById(R.id.edit_timing_value);
    unit = setting.findViewById(R.id.spn_timing_unit);
    assertEquals("2", timingValue.getText().toString());
    timingValue.setText("1");
    unit.setSelection(2);
    // Calls the selection listener by hand so that the unit change takes effect without idling the
    // main looper.
    unit.getOnItemSelectedListener().onItemSelected(unit, null, 2, 2);
    click(setting.findViewById(R.id.txt_timing_time));
    TimePickerDialog time = (TimePickerDialog) dialog();
    time.updateTime(18, 0);
    press(time, DialogInterface.BUTTON_POSITIVE);
    assertEquals("18:00", ((TextView) setting.findViewById(R.id.txt_timing_time)).getText().toString());
    press(setting, DialogInterface.BUTTON_POSITIVE);

    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    // One day before 2031-06-01, at 18:00, gives 2031-05-31 18:00:00; the record keeps request
    // code 2.
    assertArrayEquals(new String[]{"2031-05-31 18:00:00", "2031-06-01 08:15", "1\t2\t18:00", "2"},
        alarm(2));
    // The record's alarm is set again under the same request code, so only one alarm exists.
    assertEquals(1, AppTestSupport.scheduledAlarms().size());
    assertEquals(2, shadowOf(AppTestSupport.scheduledAlarms().get(0).operation).getRequestCode());
  }

  /** Cancel closes at once when nothing changed, and asks first when something did. */
  @Test
  public void cancelEditing() {
    addRecord(1, 0, "Other", "", "", "", "", "", "", "", "", "", "", "", "");
    addRecord(2, 0, "Dentist", "", "", "", "", "", "2031-06-01", "08:15", "", "", "", "", "");
    NotePageEdit edit = editor(Defines.EditMode.UPDATE, 2).get();
    shadowOf(edit).clickMenuItem(R.id.menu_cancel);
    // With nothing changed, Cancel finishes at once, with no question asked.
    assertTrue(edit.isFinishing());
    assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

    edit = editor(Defines.EditMode.UPDATE, 2).get();
    ((EditText) tagged(edit.findViewById(R.id.layout_main), "txt_0")).setText("Doctor");
    // After a change, Back asks msg_edit_cancel first; the negative answer keeps the editor open.
    edit.onBackPressed();
    ShadowLooper.idleMainLooper();
    Dialog ask = dialog();
    assertTrue(AppTestSupport.texts(ask.getWindow().getDecorView())
        .contains(edit.getString(R.string.msg_edit_cancel)));
    press(ask, DialogInterface.BUTTON_NEGATIVE);
    assertFalse(edit.isFinishing());
    shadowOf(edit).clickMenuItem(R.id.menu_cancel);
    ShadowLooper.idleMainLooper();
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(edit.isFinishing());
    assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    // Confirmed cancelling leaves the stored record unchanged.
    assertEquals("Dentist", value(2, "C_FIELD_1"));
  }

  /** Take a photo into the PHOTO field (the camera app is played by the test). */
  @Test
  public void takeAPhoto() throws Exception {
    String p1 = jpeg(new File(folder, "IMG_NOTE_MADE_1.jpg"), 40, 30).getPath();
    addRecord(1, 0, "Other", "", "", "", "", "", "", "", "", "", "", "", p1);
    addRecord(2, 0, "Dentist", "", "", "", "", "", "", "", "", "", "", "", "");
    // Lets the capture intent resolve to an activity; LegacyMediaStore.install lets the image
    // insert succeed and keeps the values inserted for the checks below.
    installHandler(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE));
    AppTestSupport.LegacyMediaStore.install();
    NotePageEdit edit = editor(Defines.EditMode.UPDATE, 1).get();
    android.view.View root = edit.findViewById(R.id.layout_main);
    String write = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    click(tagged(root, "img_camera_12"));
    // The camera button first asks for storage write permission with request code 1.
    assertEquals(1, shadowOf(edit).getLastRequestedPermission().requestCode);
    // Takes the permission request off the started list, so the next check sees only what follows
    // the answer.
    shadowOf(edit).getNextStartedActivityForResult();  // the permission question
    edit.onRequestPermissionsResult(1, new String[]{write},
        new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
    assertNull(shadowOf(edit).getNextStartedActivityForResult());

    click(tagged(root, "img_camera_12"));
    shadowOf(edit).getNextStartedActivityForResult();
    // Granting through the shadow too makes later permission checks pass, not only this callback.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
    edit.onRequestPermissionsResult(1, new String[]{write},
        new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
    org.robolectric.shadows.ShadowActivity.IntentForResult camera =
        shadowOf(edit).getNextStartedActivityForResult();
    assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    android.net.Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
    // File path that the editor gave the media store for the new picture.
    String path = AppTestSupport.LegacyMediaStore.inserted.getAsString(android.provider.MediaStore.Images.Media.DATA);
    assertEquals(android.net.Uri.parse("content://media/external/images/media/1"), output);
    // Named IMG_NOTE_MADE_ plus 8 digits, an underscore and 6 digits, inside the image folder.
    assertTrue(path, path.matches(java.util.regex.Pattern.quote(folder)
        + "/IMG_NOTE_MADE_\\d{8}_\\d{6}\\.jpg"));
    // Writes the picture the camera would have saved, before its result arrives.
    jpeg(new File(path), 30, 20);
    shadowOf(edit).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
    ShadowLooper.idleMainLooper();

    assertEquals("2 / 2", ((TextView) tagged(root, "img_page_12")).getText().toString());
    java.util.List<Intent> broadcasts =
        shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    // The new picture is announced to the media scanner under the same uri the camera was given.
    assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
    assertEquals(output, broadcasts.get(broadcasts.size() - 1).getData());
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    // The new path is appended after the existing one with a tab.
    assertEquals(p1 + "\t" + path, value(1, "C_FIELD_13"));
    assertEquals("", value(2, "C_FIELD_13"));
  }

  /** Pick a photo; the picker is played by the test and the picture is copied. */
  @Test
  public void pickAPhoto() throws Exception {
    addRecord(1, 0, "Other", "", "", "", "", "", "", "", "", "", "", "", "");
    addRecord(2, 0, "Dentist", "", "", "", "", "", "", "", "", "", "", "", "");
    File picked = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg"), 50, 40);
    NotePageEdit edit = editor(Defines.EditMode.UPDATE, 2).get();
    android.view.View root = edit.findViewById(R.id.layout_main);

    click(tagged(root, "img_library_12"));
    org.robolectric.shadows.ShadowActivity.IntentForResult picker =
        shadowOf(edit).getNextStartedActivityForResult();
    // The picker asks the document UI for openable images.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals("image/*", picker.intent.getType());
    assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    // Cancelling adds nothing, so the image view stays hidden.
    shadowOf(edit).receiveResult(picker.intent, android.app.Activity.RESULT_CANCELED, null);
    assertEquals(android.view.View.GONE, tagged(root, "img_12").getVisibility());

    click(tagged(root, "img_library_12"));
    picker = shadowOf(edit).getNextStartedActivityForResult();
    shadowOf(edit).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
        new Intent().setData(android.net.Uri.fromFile(picked)));
    ShadowLooper.idleMainLooper();
    assertEquals("1 / 1", ((TextView) tagged(root, "img_page_12")).getText().toString());
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    String path = value(2, "C_FIELD_13");
    // The picture is copied to a new name in the image folder rather than kept at its source path.
    assertTrue(path, path.matches(java.util.regex.Pattern.quote(folder)
        + "/IMG_NOTE_MADE_\\d{8}_\\d{6}\\.jpg"));
    // The copy has exactly the bytes of the picked file.
    assertArrayEquals(java.nio.file.Files.readAllBytes(picked.toPath()),
        java.nio.file.Files.readAllBytes(new File(path).toPath()));
    assertEquals("", value(1, "C_FIELD_13"));
  }
}
