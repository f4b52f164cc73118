package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.menu;
import static com.drarofen.notemade.AppTestSupport.rows;
import static com.drarofen.notemade.AppTestSupport.tap;
import static com.drarofen.notemade.AppTestSupport.tapNavigation;
import static com.drarofen.notemade.AppTestSupport.tapRow;
import static com.drarofen.notemade.AppTestSupport.text;
import static com.drarofen.notemade.DesignerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** Rules under the note settings: vanished fields, dependent rows, choice order. */
@RunWith(RobolectricTestRunner.class)
public class NoteSettingsRulesTest {

  private int noteKey;

  @Before
  public void setUp() throws Exception {
    noteKey = makeSettingsNote();
    AppTestSupport.setNoteInfo(noteKey, "C_LIST_SHOW_FIELD1", "C_FIELD_1;C_FIELD_2\t1\t2\t3\t0\t0",
        "C_LIST_SORT_FIELD", "C_FIELD_2\t1", "C_SUMMARY_FIELD", "C_FIELD_2", "C_GROUPING_FIELD", "C_FIELD_6",
        "C_CALENDAR_FIELD", "C_FIELD_3", "C_CALENDAR_TIME_FIELD", "C_FIELD_4", "C_CALENDAR_SW_FLG", "1",
        "C_NOTIFICATION_FIELD", "C_FIELD_3", "C_NOTIFICATION_TIME_FIELD", "C_FIELD_4");
  }

  private String info() {
    return rows("SELECT C_LIST_SHOW_FIELD1, C_LIST_SORT_FIELD, C_SUMMARY_FIELD,"
        + " C_GROUPING_FIELD, C_CALENDAR_FIELD, C_CALENDAR_TIME_FIELD, C_CALENDAR_SW_FLG,"
        + " C_NOTIFICATION_FIELD, C_NOTIFICATION_TIME_FIELD, C_NOTIFICATION_SW_FLG"
        + " FROM T_NOTE_INFO WHERE C_NOTE_KEY=?", "" + noteKey).get(0);
  }

  /**
   * Fields moved to the trash in the designer drop out of the settings when they are next
   * opened; the switches that depended on them go off. Date info is left as it is.
   */
  @Test
  public void trashedFieldsDropOutOfTheSettings() throws Exception {
    NoteEdit edit = updateDesigner(noteKey);
    select((ListView) edit.findViewById(R.id.list_field), 1, 2, 5);  // Number, Date, Choice
    menu(edit, R.id.menu_move_trash);
    save(edit);
    NoteSettings settings = openSettings(noteKey);
    assertEquals(Arrays.asList("Text", "Not set", "Not set", "Not set", "Not set"), Arrays.asList(
        text(settings, R.id.txt_list_upper_items), text(settings, R.id.txt_summary_item),
        text(settings, R.id.txt_grouping_item), text(settings, R.id.txt_calendar_item),
        text(settings, R.id.txt_notification_item)));
    assertFalse(((SwitchCompat) settings.findViewById(R.id.sw_show_calendar)).isChecked());
    tapNavigation(settings);
    assertEquals("C_FIELD_1\t1\t2\t3\t0\t0||||||0|||0", info());
  }

  /** A trashed sort field drops out with its order: the sort dialog numbers the one left 1. */
  @Test
  public void trashedSortFieldDropsOutWithItsOrder() throws Exception {
    AppTestSupport.setNoteInfo(noteKey, "C_LIST_SORT_FIELD", "C_FIELD_2;C_FIELD_1\t1;0");
    NoteEdit edit = updateDesigner(noteKey);
    rowMenu(edit, (ListView) edit.findViewById(R.id.list_field), 1, R.id.menu_move_trash);  // Number
    save(edit);
    NoteSettings settings = openSettings(noteKey);
    tap(settings, R.id.pref_list_sort);
    ListView sort = AppTestSupport.fragmentDialog(settings, "TAG_SORT_FIELD_CHOICE_DIALOG").findViewById(R.id.list_main);
    assertEquals("1", AppTestSupport.rowTexts(sort, R.id.txt_choice_order).get(0));  // Text
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    tapNavigation(settings);
    assertEquals("C_FIELD_1\t0", noteInfo(noteKey, "C_LIST_SORT_FIELD"));
  }

  /**
   * The time rows follow their date field: a date-time field clears them (the calendar keeps
   * its switch), no calendar field forces the calendar switch off.
   */
  @Test
  public void timeRowsAndSwitchFollowTheDateField() {
    NoteSettings settings = openSettings(noteKey);
    tap(settings, R.id.pref_calendar_item);
    clickLatestDialogRow(2);  // Date & time
    tap(settings, R.id.pref_notification_item);
    clickLatestDialogRow(2);  // Date & time
    assertEquals(Arrays.asList("Not set", "Not set"), Arrays.asList(
        text(settings, R.id.txt_calendar_time_item),
        text(settings, R.id.txt_notification_time_item)));
    tapNavigation(settings);
    assertEquals("C_FIELD_1;C_FIELD_2\t1\t2\t3\t0\t0|C_FIELD_2\t1|C_FIELD_2|C_FIELD_6"
        + "|C_FIELD_5||1|C_FIELD_5||1", info());

    settings = openSettings(noteKey);
    tap(settings, R.id.pref_calendar_item);
    clickLatestDialogRow(0);  // Not set
    tap(settings, R.id.pref_calendar_sw);  // grey: ignored
    assertFalse(((SwitchCompat) settings.findViewById(R.id.sw_show_calendar)).isChecked());
    tapNavigation(settings);
    assertEquals("0", noteInfo(noteKey, "C_CALENDAR_SW_FLG"));
  }

  /**
   * Multi-choice values are stored in list order, whatever order they were ticked in; the order
   * dialogs number the ticks and close the gap when one is unticked.
   */
  @Test
  public void choiceOrderRules() {
    NoteSettings settings = openSettings(noteKey);
    tap(settings, R.id.pref_date_info);
    clickLatestDialogRow(2);  // alarm, then created; updated is ticked already
    clickLatestDialogRow(0);
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

    tap(settings, R.id.pref_list_upper_items);  // Text 1, Number 2 already
    ListView order = AppTestSupport.fragmentDialog(settings, "TAG_ORDER_CHOICE_DIALOG").findViewById(R.id.list_main);
    tapRow(order, 3);  // Time: 3
    tapRow(order, 0);  // untick Text: Number 1, Time 2
    assertEquals(Arrays.asList("", "1", "", "2", "", ""), AppTestSupport.rowTexts(order, R.id.txt_choice_order));
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

    tap(settings, R.id.pref_list_sort);  // Number 1 (descending) already
    ListView sort = AppTestSupport.fragmentDialog(settings, "TAG_SORT_FIELD_CHOICE_DIALOG").findViewById(R.id.list_main);
    tapRow(sort, 7);  // Date updated: 2, ascending
    tapRow(sort, 0);  // Text: 3
    tapRow(sort, 1);  // untick Number: Date updated 1, Text 2
    assertEquals("1", AppTestSupport.rowTexts(sort, R.id.txt_choice_order).get(7));
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    tapNavigation(settings);
    assertEquals(Arrays.asList("C_CREATE_DT;C_UPDATE_DT;C_ALARM_DT|C_FIELD_2;C_FIELD_4\t1\t2\t3\t0\t0"
        + "|C_UPDATE_DT;C_FIELD_1\t0;0"), rows("SELECT C_DATE_INFO, C_LIST_SHOW_FIELD1,"
        + " C_LIST_SORT_FIELD FROM T_NOTE_INFO WHERE C_NOTE_KEY=?", "" + noteKey));
  }

  /** OK with the timing value box emptied keeps the value the dialog opened with; the unit applies. */
  @Test
  public void anEmptiedTimingValueKeepsTheOldOne() {
    NoteSettings settings = openSettings(noteKey);
    tap(settings, R.id.pref_notification_setting);
    Dialog dialog = AppTestSupport.fragmentDialog(settings, "TAG_NOTIFICATION_SETTING_DIALOG");
    ((EditText) dialog.findViewById(R.id.edit_timing_value)).setText("");
    ((Spinner) dialog.findViewById(R.id.spn_timing_unit)).setSelection(1);  // hours
    ShadowLooper.idleMainLooper();
    AppTestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
    tapNavigation(settings);
    assertEquals("10\t1\t", noteInfo(noteKey, "C_NOTIFICATION_TIMING"));
  }

  /** An untick in the sort dialog survives the screen's recreation: OK keeps the one field left. */
  @Test
  public void sortDialogKeepsAnUntickAcrossRecreation() {
    AppTestSupport.setNoteInfo(noteKey, "C_LIST_SORT_FIELD", "C_FIELD_2;C_FIELD_1\t1;0");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteSettings.class)
        .putExtra("C_NOTE_KEY", noteKey);
    ActivityController<NoteSettings> screen = Robolectric.buildActivity(NoteSettings.class, intent).setup();
    tap(screen.get(), R.id.pref_list_sort);
    tapRow((ListView) AppTestSupport.fragmentDialog(screen.get(), "TAG_SORT_FIELD_CHOICE_DIALOG")
        .findViewById(R.id.list_main), 1);  // untick Number: Text 1
    screen.recreate();
    ShadowLooper.idleMainLooper();
    Dialog sort = AppTestSupport.fragmentDialog(screen.get(), "TAG_SORT_FIELD_CHOICE_DIALOG");
    AppTestSupport.press(sort, DialogInterface.BUTTON_POSITIVE);
    tapNavigation(screen.get());
    assertEquals("C_FIELD_1\t0", noteInfo(noteKey, "C_LIST_SORT_FIELD"));
  }
}
