package com.drarofen.notemade;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Set-up and steps of the record editor / viewer tests: a note holding every field type, saved as
 * NoteEdit saves a note, and records saved as NotePageEdit saves them.
 */
final class RecordSteps {

  private RecordSteps() {
  }

  static final int NOTE = 1;
  /** Field types of the test note, C_FIELD_1..13 in screen order (index = field key - 1). */
  static final String[] TYPES = {"TEXT", "NUMBER", "MAIL", "PHONE", "LOCATION", "URL", "DATE",
      "TIME", "DATE_TIME", "CHOICE", "CHOICE", "CHECK", "PHOTO"};
  static final String[] NAMES = {"Title", "Price", "Mail", "Phone", "Address", "Site", "Due",
      "At", "Met", "Priority", "Tags", "Steps", "Photo"};
  static final int TEXT = 0, NUMBER = 1, MAIL = 2, PHONE = 3, LOCATION = 4, URL = 5, DATE = 6,
      TIME = 7, DATE_TIME = 8, CHOICE = 9, MULTI = 10, CHECK = 11, PHOTO = 12;

  /**
   * The note of the tests, with the notification on the DATE + TIME fields ("10 minutes before")
   * and switched on as given. Rows go in as NoteEdit's save writes them.
   */
  static void makeNote(String notificationSw) {
    // unit "$" before the number, thousands style; defaults: text, number, today, fixed time,
    // empty date-time, a single choice; TEXT offers the copy button.
    String[][] extra = {
        {"", "Untitled", "", "", "0\t1\t0"}, {"$\t0", "", "", "1", "0\t0\t0"},
        {"", "", "", "", "0\t0\t0"}, {"", "", "", "", "0\t0\t0"}, {"", "", "", "", "0\t0\t0"},
        {"", "", "", "", "0\t0\t0"}, {"", "1\t", "", "", "0\t0\t0"},
        {"", "2\t08:15", "", "", "0\t0\t0"}, {"", "0\t\t0\t", "", "", "0\t0\t0"},
        {"", "Medium", "High\tMedium\tLow", "0", "0\t0\t0"},
        {"", "", "Home\tWork\tFun", "1", "0\t0\t0"}, {"", "", "", "", "0\t0\t0"},
        {"", "", "", "", "0\t0\t0"}};
    String[][] fields = new String[TYPES.length][];
    for (int i = 0; i < TYPES.length; i++) {
      fields[i] = new String[] {TYPES[i], NAMES[i], extra[i][0], extra[i][1], extra[i][2], extra[i][3], extra[i][4]};
    }
    AppTestSupport.insertNote("Errands", fields, "C_NOTE_KEY", NOTE, "C_NOTE_SEQ", 1,
        "C_LIST_THUMBNAIL", "C_FIELD_13\t1\t0", "C_CALENDAR_FIELD", "C_FIELD_7", "C_NOTIFICATION_FIELD", "C_FIELD_7",
        "C_NOTIFICATION_TIME_FIELD", "C_FIELD_8", "C_NOTIFICATION_SW_FLG", notificationSw);
  }

  /** One record, values in field order (null = NULL), stored as NotePageEdit's save does. */
  static void addRecord(int dataKey, int deleteFlg, String... values) {
    AppTestSupport.insertRecord(NOTE, dataKey, "2024-03-01 10:00:00", "2024-03-02 11:30:00", values,
        "C_DELETE_FLG", deleteFlg == 1 ? 1 : null, "C_DELETE_DT", deleteFlg == 1 ? "2024-03-03 12:00:00" : null);
  }

  /** Column values of one record, joined by "|" (null when the record is gone). */
  static String row(int dataKey) {
    return first(AppTestSupport.rows("SELECT * FROM T_NOTE_DATA_" + NOTE + " WHERE C_DATA_KEY = ?",
        Integer.toString(dataKey)));
  }

  /** Value of a column of one record. */
  static String value(int dataKey, String column) {
    return first(AppTestSupport.rows("SELECT " + column + " FROM T_NOTE_DATA_" + NOTE + " WHERE C_DATA_KEY = ?",
        Integer.toString(dataKey)));
  }

  /** The alarm rows of a record: {C_ALARM_DT, C_EVENT_DT, C_NOTIFICATION_TIMING, C_REQUEST_CODE}. */
  static String[] alarm(int dataKey) {
    String alarm = first(AppTestSupport.rows("SELECT C_ALARM_DT, C_EVENT_DT, C_NOTIFICATION_TIMING, C_REQUEST_CODE"
        + " FROM T_NOTIFICATION_SET WHERE C_NOTE_KEY = ? AND C_DATA_KEY = ?",
        Integer.toString(NOTE), Integer.toString(dataKey)));
    return alarm == null ? null : alarm.split("\\|", -1);
  }

  private static String first(java.util.List<String> rows) {
    return rows.isEmpty() ? null : rows.get(0);
  }

  /** The editor intent exactly as NotePage.callDataEdit builds it. */
  static Intent editIntent(int noteKey, Defines.EditMode mode, int dataKey) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotePageEdit.class);
    intent.putExtra("KEY_EDIT_MODE", mode);
    intent.putExtra("C_NOTE_KEY", noteKey);
    intent.putExtra("C_DATA_KEY", dataKey);
    intent.putExtra("KEY_DEFAULT_VALUE", (String[]) null);
    return intent;
  }

  static ActivityController<NotePageEdit> editor(Defines.EditMode mode, int dataKey) {
    ActivityController<NotePageEdit> c =
        Robolectric.buildActivity(NotePageEdit.class, editIntent(NOTE, mode, dataKey)).setup();
    ShadowLooper.idleMainLooper();
    return c;
  }

  /** The viewer intent exactly as NotePage.selectDataList builds it. */
  static Intent viewIntent(Defines.ActiveMenu activeMenu, int dataKey, Integer... keys) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotePageView.class);
    intent.putExtra("KEY_TITLE", "Errands");
    intent.putExtra("C_NOTE_DESIGN", "bg_shape_1_5");
    intent.putExtra("C_THEME_COLOR_NO", 0);
    intent.putExtra("C_NOTE_KEY", NOTE);
    intent.putExtra("C_DATA_KEY", dataKey);
    intent.putExtra("KEY_DATA_KEY_LIST", new ArrayList<>(Arrays.asList(keys)));
    intent.putExtra("KEY_TRIGGER_TYPE", Defines.TriggerType.NORMAL);
    intent.putExtra("KEY_ACTIVE_MENU", activeMenu);
    intent.putExtra("KEY_PARENT_ACTIVE_MENU", Defines.ActiveMenu.MAIN);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  static ActivityController<NotePageView> viewer(Defines.ActiveMenu activeMenu, int dataKey,
      Integer... keys) {
    ActivityController<NotePageView> c =
        Robolectric.buildActivity(NotePageView.class, viewIntent(activeMenu, dataKey, keys)).setup();
    ShadowLooper.idleMainLooper();
    return c;
  }

  /** The root view of the viewer page that shows {@code dataKey}. */
  static View page(FragmentActivity viewer, int dataKey) {
    for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
      if (f instanceof NotePageViewFragment && f.getArguments().getInt("C_DATA_KEY") == dataKey) {
        return f.getView();
      }
    }
    throw new AssertionError("no page for record " + dataKey);
  }

  static <T extends View> T tagged(View root, String tag) {
    T view = root.findViewWithTag(tag);
    assertNotNull("no view tagged " + tag, view);
    return view;
  }

  static void click(View view) {
    view.performClick();
    ShadowLooper.idleMainLooper();
  }

  /** The notification setting dialog of the editor; it must be shown. */
  static android.app.Dialog notificationDialog(NotePageEdit edit) {
    android.app.Dialog d = AppTestSupport.fragmentDialog(edit, "TAG_NOTIFICATION_SETTING_DIALOG");
    assertNotNull(d);
    return d;
  }
}
