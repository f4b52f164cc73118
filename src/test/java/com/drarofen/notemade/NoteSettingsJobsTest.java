/*
 * Drives the note settings screen under Robolectric and checks each setting in three places: the
 * summary text on its settings row, the value saved to T_NOTE_INFO after leaving with the
 * navigation button, and its effect on the record list opened with openPage. Each test starts from
 * a fresh note made by makeSettingsNote, with the settings screen already open on it. Option
 * screens are opened from a settings row and changed, and their result is handed back with
 * returnResult before the settings row shows it. Dialogs are found by their fragment tag through
 * fragmentDialog, or taken as the latest dialog shown.
 */
package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.pressBack;
import static com.drarofen.notemade.AppTestSupport.rows;
import static com.drarofen.notemade.AppTestSupport.tap;
import static com.drarofen.notemade.AppTestSupport.tapNavigation;
import static com.drarofen.notemade.AppTestSupport.tapRow;
import static com.drarofen.notemade.AppTestSupport.text;
import static com.drarofen.notemade.DesignerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** The note settings, stored in T_NOTE_INFO and shown on the record list. */
@RunWith(RobolectricTestRunner.class)
public class NoteSettingsJobsTest {

  /**
   * Key of the note built for each test; every T_NOTE_INFO check and every openPage call uses it.
   */
  private int noteKey;
  /**
   * Screen under test; tests that save and then check again reopen it and replace this reference.
   */
  private NoteSettings settings;

  @Before
  public void setUp() throws Exception {
    // Must run before openSettings, which needs the key it returns.
    noteKey = makeSettingsNote();
    settings = openSettings(noteKey);
  }

  /**
   * Finds the dialog of the fragment shown on the settings screen under this tag; the notification
   * test relies on it returning null when no such dialog is open.
   */
  private Dialog fragmentDialog(String tag) {
    return AppTestSupport.fragmentDialog(settings, tag);
  }

  /** Rename the note; an empty title shows as unset until a name is given. */
  @Test
  public void renamesTheNote() {
    // Clearing the title and confirming leaves it empty, which the row shows as "Not set".
    tap(settings, R.id.pref_note_title);
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_clear).performClick();
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Not set", text(settings, R.id.txt_note_title));
    tap(settings, R.id.pref_note_title);
    typeInValueDialog("Groceries");
    assertEquals("Groceries", text(settings, R.id.txt_note_title));
    // Leaving through the navigation button writes the settings, so every database check comes
    // after it.
    tapNavigation(settings);
    assertEquals("Groceries", noteInfo(noteKey, "C_NOTE_TITLE"));
    NotePage page = openPage(noteKey);
    assertEquals("Groceries", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
  }

  /** The theme colour picked in ThemeColorDialog colours the record list. */
  @Test
  public void picksTheThemeColour() {
    tap(settings, R.id.pref_theme_color);
    // Grid position 3 is stored as the number itself and read back as index 3 of the theme colour
    // array.
    AppTestSupport.tapGrid(settings, "TAG_THEME_COLOR_CHOICE_DIALOG", 3);
    tap(settings, R.id.pref_theme_color);  // the dialog marks the colour now chosen
    GridView grid = fragmentDialog("TAG_THEME_COLOR_CHOICE_DIALOG").findViewById(R.id.grid_main);
    assertEquals(View.VISIBLE,
        grid.getAdapter().getView(3, null, grid).findViewById(R.id.img_checked).getVisibility());
    // Closed before Back so that the reopened picker is not left over the screen when the screen
    // is left.
    fragmentDialog("TAG_THEME_COLOR_CHOICE_DIALOG").dismiss();
    pressBack(settings);
    assertEquals("3", noteInfo(noteKey, "C_THEME_COLOR_NO"));
    NotePage page = openPage(noteKey);
    assertEquals(Utils.getThemeColorArray(page)[3], Utils.getColorAccent(page));
  }

  /** The design picked in NoteDesignDialog is the record list's toolbar. */
  @Test
  public void picksTheDesign() {
    tap(settings, R.id.pref_design);
    // Position 4 is bg_shape_1_5; the note stores the drawable's name, and both screens show the
    // same resource.
    AppTestSupport.tapGrid(settings, "TAG_DESIGN_CHOICE_DIALOG", 4);
    assertEquals(R.drawable.bg_shape_1_5,
        shadowOf(settings.findViewById(R.id.view_design).getBackground()).getCreatedFromResId());
    tapNavigation(settings);
    assertEquals("bg_shape_1_5", noteInfo(noteKey, "C_NOTE_DESIGN"));
    NotePage page = openPage(noteKey);
    assertEquals(R.drawable.bg_shape_1_5,
        shadowOf(page.findViewById(R.id.toolbar).getBackground()).getCreatedFromResId());
  }

  /** One upper field from a single choice, lower fields in the order ticked. */
  @Test
  public void choosesTheListRowFields() {
    tap(settings, R.id.pref_list_upper_items);
    // With multiple choice off, the upper field is a single choice that a tap both picks and
    // closes; row 2 is Number because row 0 is Not set.
    clickLatestDialogRow(2);  // Not set, Text, Number, ...
    assertEquals("Number", text(settings, R.id.txt_list_upper_items));
    // The lower fields get the ordered multi-choice dialog only once multiple choice is on in this
    // option screen and its result has been returned.
    NoteSettingsOption1 option =
        openOption(settings, R.id.pref_list_lower_items_option, NoteSettingsOption1.class);
    tap(option, R.id.pref_multiple_choice);
    tapNavigation(option);
    returnResult(settings, option);
    tap(settings, R.id.pref_list_lower_items);
    ListView order = fragmentDialog("TAG_ORDER_CHOICE_DIALOG").findViewById(R.id.list_main);
    // Tick order sets field order: Date, ticked first, is stored before Text even though Text
    // comes first in the list.
    tapRow(order, 2);  // Date first
    tapRow(order, 0);  // then Text
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Date, Text", text(settings, R.id.txt_list_lower_items));
    tapNavigation(settings);
    // Tab-separated: the field list, the multiple-choice flag (0 here, 1 for the lower fields
    // below), then the row options as they stand.
    assertEquals("C_FIELD_2\t0\t2\t3\t0\t0", noteInfo(noteKey, "C_LIST_SHOW_FIELD1"));
    assertEquals("C_FIELD_3;C_FIELD_1\t1\t1\t2\t0\t0", noteInfo(noteKey, "C_LIST_SHOW_FIELD2"));
    NotePage page = openPage(noteKey);
    // The Number values in the list's default order, by date created; the lower line joins Date
    // and Text with a space.
    assertEquals(Arrays.asList("3", "5", "1.5"), pageRows(page, R.id.txt_main));
    assertEquals("2024/01/10 apple", pageRows(page, R.id.txt_sub).get(0));
  }

  /**
   * The list-row options (NoteSettingsOption1). Switching "multiple" off again keeps only
   * the first of the chosen fields.
   */
  @Test
  public void setsTheListRowOptions() {
    NoteSettingsOption1 option =
        openOption(settings, R.id.pref_list_upper_items_option, NoteSettingsOption1.class);
    // choose takes a position in each option's list; positions 2, 4 and 1 show as "3", "Extra
    // large" and "Slash".
    choose(option.findViewById(R.id.pref_max_lines), 2);
    choose(option.findViewById(R.id.pref_font_size), 4);
    tap(option, R.id.pref_show_label);
    choose(option.findViewById(R.id.pref_field_delimiter), 1);
    tap(option, R.id.pref_multiple_choice);
    assertEquals(Arrays.asList("3", "Extra large", "Slash"), Arrays.asList(
        text(option, R.id.txt_max_lines), text(option, R.id.txt_font_size),
        text(option, R.id.txt_field_delimiter)));
    pressBack(option);
    returnResult(settings, option);
    tap(settings, R.id.pref_list_upper_items);
    ListView order = fragmentDialog("TAG_ORDER_CHOICE_DIALOG").findViewById(R.id.list_main);
    tapRow(order, 1);  // Number, after Text already chosen
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Text, Number", text(settings, R.id.txt_list_upper_items));
    tapNavigation(settings);
    NotePage page = openPage(noteKey);
    // Show label puts each field name before its value, and the Slash delimiter joins the two with
    // " / ".
    assertEquals("Text: apple / Number: 3", pageRows(page, R.id.txt_main).get(0));

    // Reopening reads the saved row back, so the multiple-choice switch is on again.
    settings = openSettings(noteKey);
    option = openOption(settings, R.id.pref_list_upper_items_option, NoteSettingsOption1.class);
    assertTrue(((SwitchCompat) option.findViewById(R.id.sw_multiple_choice)).isChecked());
    // Switching multiple choice off trims the chosen fields to the first one, Text.
    tap(option, R.id.pref_multiple_choice);
    tapNavigation(option);
    returnResult(settings, option);
    assertEquals("Text", text(settings, R.id.txt_list_upper_items));
    tapNavigation(settings);
    // After the field come the multiple-choice flag 0 and the options set above: 3 lines, font
    // position 4, label 1, delimiter 1.
    assertEquals("C_FIELD_1\t0\t3\t4\t1\t1", noteInfo(noteKey, "C_LIST_SHOW_FIELD1"));
  }

  /** Sort order by Number descending then Text; nothing ticked means no order. */
  @Test
  public void choosesTheSortOrder() {
    tap(settings, R.id.pref_list_sort);
    ListView sort = fragmentDialog("TAG_SORT_FIELD_CHOICE_DIALOG").findViewById(R.id.list_main);
    tapRow(sort, 6);  // untick Date created, the only sort field
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Not set", text(settings, R.id.txt_list_sort));
    // With no field ticked, the column is saved as an empty string.
    assertEquals("", noteInfoAfterLeaving("C_LIST_SORT_FIELD"));

    settings = openSettings(noteKey);
    tap(settings, R.id.pref_list_sort);
    sort = fragmentDialog("TAG_SORT_FIELD_CHOICE_DIALOG").findViewById(R.id.list_main);
    tapRow(sort, 1);  // Number
    // Lays out the row views so that getChildAt(1) is Number's row and its direction icon can be
    // clicked.
    shadowOf(sort).populateItems();
    sort.getChildAt(1).findViewById(R.id.img_sort_opt).performClick();  // descending
    tapRow(sort, 0);  // Text
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Number, Text", text(settings, R.id.txt_list_sort));
    // Fields and directions are two semicolon lists split by a tab: Number descending (1), then
    // Text ascending (0).
    assertEquals("C_FIELD_2;C_FIELD_1\t1;0", noteInfoAfterLeaving("C_LIST_SORT_FIELD"));
    NotePage page = openPage(noteKey);
    // Number descending orders the values 5, 3, 1.5, which gives cherry, apple, banana.
    assertEquals(Arrays.asList("cherry", "apple", "banana"), pageRows(page, R.id.txt_main));
  }

  /**
   * Leaving comes first because that is when the settings are written; only then is the column
   * read.
   */
  private String noteInfoAfterLeaving(String column) {
    tapNavigation(settings);
    return noteInfo(noteKey, column);
  }

  /** The thumbnail field, its size and position (NoteSettingsOption2). */
  @Test
  public void setsTheThumbnail() {
    tap(settings, R.id.pref_list_thumbnail);
    clickLatestDialogRow(0);  // Not set
    assertEquals("Not set", text(settings, R.id.txt_list_thumbnail));
    tap(settings, R.id.pref_list_thumbnail);
    clickLatestDialogRow(1);  // Photo
    assertEquals("Photo", text(settings, R.id.txt_list_thumbnail));
    NoteSettingsOption2 option =
        openOption(settings, R.id.pref_list_thumbnail_option, NoteSettingsOption2.class);
    // Size position 2 shows as "Large"; position 1 puts the thumbnail on the right.
    choose(option.findViewById(R.id.pref_thumbnail_size), 2);
    choose(option.findViewById(R.id.pref_thumbnail_position), 1);
    assertEquals("Large", text(option, R.id.txt_thumbnail_size));
    tapNavigation(option);
    returnResult(settings, option);
    // Field, size position and placement, tab-separated; Photo is C_FIELD_7.
    assertEquals("C_FIELD_7\t2\t1", noteInfoAfterLeaving("C_LIST_THUMBNAIL"));
    NotePage page = openPage(noteKey);
    ListView list = page.findViewById(R.id.list_main);
    // The row views must exist before the first record's thumbnail views can be read.
    shadowOf(list).populateItems();
    View right = list.getChildAt(0).findViewById(R.id.img_thumbnailRight);
    assertEquals(View.VISIBLE, right.getVisibility());
    assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.img_thumbnailLeft).getVisibility());
    float density = page.getResources().getDisplayMetrics().density;
    // Large is 96 dp turned into pixels with rounding: at density 1.0, (int) (96 + 0.5) gives 96.
    assertEquals((int) (96 * density + 0.5f), right.getLayoutParams().width);
  }

  /** The dates shown under each record. */
  @Test
  public void choosesTheDateInfo() {
    tap(settings, R.id.pref_date_info);
    clickLatestDialogRow(0);  // tick Date created
    // Date updated starts ticked, so this tap unticks it and leaves only Date created.
    clickLatestDialogRow(1);  // untick Date updated
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Date created", text(settings, R.id.txt_date_info));
    assertEquals("C_CREATE_DT", noteInfoAfterLeaving("C_DATE_INFO"));
    NotePage page = openPage(noteKey);
    // The message shows the whole info line if it does not start with the creation date.
    assertTrue(pageRows(page, R.id.txt_info).get(0), pageRows(page, R.id.txt_info).get(0)
        .startsWith("2024/01/01"));
  }

  /** Totals of a number field under the list. */
  @Test
  public void choosesTotals() {
    tap(settings, R.id.pref_summary_item);
    clickLatestDialogRow(0);  // Number, the only number field
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Number", text(settings, R.id.txt_summary_item));
    assertEquals("C_FIELD_2", noteInfoAfterLeaving("C_SUMMARY_FIELD"));
    NotePage page = openPage(noteKey);
    assertEquals(View.VISIBLE, page.findViewById(R.id.layout_summary).getVisibility());
    // The total of the Number values 3, 5 and 1.5 is 9.5.
    assertEquals("9.5", text(page, R.id.txt_summaryValue));
  }

  /** Grouping by a choice field. */
  @Test
  public void choosesGrouping() {
    tap(settings, R.id.pref_grouping_item);
    clickLatestDialogRow(1);  // Not set, Choice
    assertEquals("Choice", text(settings, R.id.txt_grouping_item));
    assertEquals("C_FIELD_6", noteInfoAfterLeaving("C_GROUPING_FIELD"));
    NotePage page = openPage(noteKey);
    assertEquals(View.VISIBLE, page.findViewById(R.id.layout_grouping).getVisibility());
    assertEquals("Choice : ", text(page, R.id.txt_groupName));
    // The spinner's selected group is "(Blank)".
    assertEquals("(Blank)", ((Spinner) page.findViewById(R.id.spn_group)).getSelectedItem());
  }

  /**
   * The calendar view: its date and time fields, type and switch. The time row ignores
   * taps while the calendar field is not a date.
   */
  @Test
  public void setsTheCalendarView() {
    tap(settings, R.id.pref_calendar_item);
    clickLatestDialogRow(2);  // Not set, Date, Date & time, ...
    Dialog shown = ShadowDialog.getLatestDialog();
    tap(settings, R.id.pref_calendar_time_item);  // grey: nothing opens
    // The same dialog still being the latest shows that the grey time row opened nothing.
    assertSame(shown, ShadowDialog.getLatestDialog());
    tap(settings, R.id.pref_calendar_item);
    clickLatestDialogRow(1);  // Date
    tap(settings, R.id.pref_calendar_time_item);
    clickLatestDialogRow(1);  // Time
    tap(settings, R.id.pref_calendar_type);
    clickLatestDialogRow(1);  // Day
    tap(settings, R.id.pref_calendar_sw);
    assertTrue(((SwitchCompat) settings.findViewById(R.id.sw_show_calendar)).isChecked());
    assertEquals(Arrays.asList("Date", "Time", "Day"), Arrays.asList(
        text(settings, R.id.txt_calendar_item), text(settings, R.id.txt_calendar_time_item),
        text(settings, R.id.txt_calendar_type)));
    tapNavigation(settings);
    // One row of four columns joined by "|": Date is C_FIELD_3, Time is C_FIELD_4, type position 1
    // is Day, and the switch is 1.
    assertEquals(Arrays.asList("C_FIELD_3|C_FIELD_4|1|1"), rows("SELECT C_CALENDAR_FIELD,"
        + " C_CALENDAR_TIME_FIELD, C_CALENDAR_TYPE, C_CALENDAR_SW_FLG FROM T_NOTE_INFO"
        + " WHERE C_NOTE_KEY=?", "" + noteKey));
    NotePage page = openPage(noteKey);
    assertEquals(View.VISIBLE, page.findViewById(R.id.layout_calendar).getVisibility());
  }

  /**
   * The note's notification: its field, time field and timing (NotificationSettingDialog).
   * The setting row ignores taps while no field is chosen.
   */
  @Test
  public void setsTheNotification() {
    tap(settings, R.id.pref_notification_setting);  // no field yet: nothing opens
    // With no notification field chosen, the setting row opens no dialog.
    assertNull(fragmentDialog("TAG_NOTIFICATION_SETTING_DIALOG"));
    tap(settings, R.id.pref_notification_item);
    clickLatestDialogRow(1);  // Not set, Date, Date & time
    tap(settings, R.id.pref_notification_time_item);
    clickLatestDialogRow(1);  // Time
    tap(settings, R.id.pref_notification_setting);
    Dialog dialog = fragmentDialog("TAG_NOTIFICATION_SETTING_DIALOG");
    ((EditText) dialog.findViewById(R.id.edit_timing_value)).setText("2");
    ((Spinner) dialog.findViewById(R.id.spn_timing_unit)).setSelection(2);
    // Runs posted main-thread work, such as the spinner's selection callback, before the time row
    // is clicked.
    ShadowLooper.idleMainLooper();
    dialog.findViewById(R.id.txt_timing_time).performClick();
    ShadowLooper.idleMainLooper();
    ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 15);
    // This OK closes only the time picker; the settings dialog's own OK is pressed next.
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    ShadowLooper.idleMainLooper();
    // Value 2 with unit position 2 reads "2 days before", followed by the chosen time.
    assertEquals("2 days before  08:15", text(settings, R.id.txt_notification_setting));
    tapNavigation(settings);
    // The timing is stored as value, unit position and time, tab-separated.
    assertEquals(Arrays.asList("C_FIELD_3|C_FIELD_4|2\t2\t08:15|1"), rows("SELECT"
        + " C_NOTIFICATION_FIELD, C_NOTIFICATION_TIME_FIELD, C_NOTIFICATION_TIMING,"
        + " C_NOTIFICATION_SW_FLG FROM T_NOTE_INFO WHERE C_NOTE_KEY=?", "" + noteKey));

    settings = openSettings(noteKey);
    tap(settings, R.id.pref_notification_setting);
    dialog = fragmentDialog("TAG_NOTIFICATION_SETTING_DIALOG");
    // Clicking the switch row turns the notification off and disables the timing value box.
    dialog.findViewById(R.id.pref_notification_sw).performClick();  // switch it off
    assertFalse(dialog.findViewById(R.id.edit_timing_value).isEnabled());
    ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("Not set", text(settings, R.id.txt_notification_setting));
    // Off is saved as 0, and the settings row reads "Not set".
    assertEquals("0", noteInfoAfterLeaving("C_NOTIFICATION_SW_FLG"));
  }
}
