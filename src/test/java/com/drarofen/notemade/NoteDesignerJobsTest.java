/*
 * Drives the field designer under Robolectric the way a user would, through the DesignerSteps
 * helpers. It taps the add bar, row menus and select mode, drags rows, and edits field pages,
 * pickers and dialogs. Each test checks the list the designer shows and what saving writes to
 * T_NOTE_FIELD and to the note's T_NOTE_DATA_<key> table. Most tests create the note through the
 * designer's own save path with makeNote, then reopen it in update mode. Expected rows are written
 * as column values separated by |.
 */
package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.menu;
import static com.drarofen.notemade.AppTestSupport.rows;
import static com.drarofen.notemade.AppTestSupport.tapNavigation;
import static com.drarofen.notemade.AppTestSupport.tapRow;
import static com.drarofen.notemade.DesignerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The field designer (NoteEdit, NoteField, NoteFieldFragment). */
@RunWith(RobolectricTestRunner.class)
public class NoteDesignerJobsTest {

  /**
   * This button order fixes the field keys 1 to 12 and C_FIELD_SEQ that the first test expects.
   */
  private static final int[] ALL_TYPES = {R.id.item_text, R.id.item_number, R.id.item_date,
      R.id.item_time, R.id.item_date_time, R.id.item_check, R.id.item_choice, R.id.item_photo,
      R.id.item_mail, R.id.item_phone, R.id.item_location, R.id.item_url};

  /** One field of each of the twelve types from the add bar, saved as a new note. */
  @Test
  public void addsAFieldOfEachType() throws Exception {
    NoteEdit edit = createDesigner();
    add(edit, ALL_TYPES);
    ListView list = edit.findViewById(R.id.list_field);
    assertEquals(12, list.getCount());
    // The index is the last row laid out, which must be the URL field added last.
    assertEquals(edit.getString(R.string.field_url), rowNames(list).get(list.getChildCount() - 1));
    Intent result = save(edit);
    assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
    int noteKey = result.getIntExtra("C_NOTE_KEY", -1);
    // Field keys run from 1 in the order the buttons were tapped.
    assertEquals(Arrays.asList("1|TEXT", "2|NUMBER", "3|DATE", "4|TIME", "5|DATE_TIME", "6|CHECK",
        "7|CHOICE", "8|PHOTO", "9|MAIL", "10|PHONE", "11|LOCATION", "12|URL"),
        rows("SELECT C_FIELD_KEY, C_FIELD_TYPE FROM T_NOTE_FIELD WHERE C_NOTE_KEY=?"
            + " ORDER BY C_FIELD_SEQ", "" + noteKey));
    // Of the new fields, only DATE, TIME, DATE_TIME and CHOICE store a non-empty default or type
    // option; their exact tab-separated form is pinned here.
    assertEquals(Arrays.asList("DATE|0\t|", "TIME|0\t|", "DATE_TIME|0\t\t0\t|",
        "CHOICE||0"), rows("SELECT C_FIELD_TYPE, C_DEFAULT_VALUE, C_TYPE_OPTION FROM T_NOTE_FIELD"
        + " WHERE C_NOTE_KEY=? AND C_FIELD_TYPE IN ('DATE','TIME','DATE_TIME','CHOICE')"
        + " ORDER BY C_FIELD_SEQ", "" + noteKey));
    // LIMIT 4 takes the key column and the first three field columns: NUMBER is stored as REAL,
    // while TEXT and DATE are stored as TEXT.
    assertEquals(Arrays.asList("C_DATA_KEY|INTEGER", "C_FIELD_1|TEXT", "C_FIELD_2|REAL",
        "C_FIELD_3|TEXT"), rows("SELECT name, type FROM pragma_table_info('T_NOTE_DATA_"
        + noteKey + "') LIMIT 4"));
  }

  /** Dragging a field moves it; the new order is saved as C_FIELD_SEQ. */
  @Test
  public void reordersFieldsByDrag() throws Exception {
    int noteKey = makeNote(R.id.item_text, R.id.item_number, R.id.item_date);
    NoteEdit edit = updateDesigner(noteKey);
    ListView list = edit.findViewById(R.id.list_field);
    // Drags Text, at row 0, down onto Date, at row 2.
    drag(edit, list, 0, 2);
    assertEquals(Arrays.asList("Number", "Date", "Text"), rowNames(list));
    save(edit);
    // Keys keep their fields; only C_FIELD_SEQ changes, so key 1 (Text) now has seq 3.
    assertEquals(Arrays.asList("2|1", "3|2", "1|3"), rows("SELECT C_FIELD_KEY, C_FIELD_SEQ"
        + " FROM T_NOTE_FIELD WHERE C_NOTE_KEY=? ORDER BY C_FIELD_SEQ", "" + noteKey));
  }

  /**
   * Every property on the field pages (NoteField), kept when the user leaves the pages and
   * saved with the design. Clearing a name by mistake keeps the old name.
   */
  @Test
  public void editsFieldPropertiesOnTheirPages() throws Exception {
    NoteEdit edit = createDesigner();
    add(edit, R.id.item_text, R.id.item_number, R.id.item_date, R.id.item_time,
        R.id.item_date_time, R.id.item_choice);
    // Opens page 0 (Text). The pager holds one page per field, in list order.
    NoteField field = openField(edit, 0);
    View page = currentPage(field);  // TEXT
    ((EditText) page.findViewById(R.id.edit_field_name)).setText("Memo");
    ((EditText) page.findViewById(R.id.edit_default)).setText("n/a");
    ((CheckBox) page.findViewById(R.id.chk_hide_label)).setChecked(true);
    // Row 4 of the font-size dialog is "Extra large", stored as C_TEXT_FONT 4.
    choose(page.findViewById(R.id.txt_font_size), 4);
    assertEquals("Extra large", ((TextView) page.findViewById(R.id.txt_font_size)).getText());

    toPage(field, 1);  // NUMBER
    page = currentPage(field);
    ((EditText) page.findViewById(R.id.edit_unit)).setText("kg");
    ((Spinner) page.findViewById(R.id.spn_unit_pos)).setSelection(0);
    // Style row 2 becomes C_TYPE_OPTION "2", which is checked at the end.
    choose(page.findViewById(R.id.txt_style), 2);
    ((EditText) page.findViewById(R.id.edit_default)).setText("1.5");
    ((CheckBox) page.findViewById(R.id.chk_right_side)).setChecked(true);
    ((CheckBox) page.findViewById(R.id.chk_use_copy)).setChecked(true);

    toPage(field, 2);  // DATE: the name is cleared by mistake
    page = currentPage(field);
    // The cleared name must not be saved; the row still reads "Date".
    page.findViewById(R.id.btn_name_clear).performClick();
    choose(page.findViewById(R.id.txt_default), 2);
    DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // DatePicker months count from 0, so month 2 is March and the saved value is 2024-03-05.
    datePicker.updateDate(2024, 2, 5);
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

    toPage(field, 3);  // TIME
    page = currentPage(field);
    // Default row 1 shows "Current time" and is stored as "1\t".
    choose(page.findViewById(R.id.txt_default), 1);
    assertEquals("Current time", ((TextView) page.findViewById(R.id.txt_default)).getText());

    toPage(field, 4);  // DATE_TIME: today, at a chosen time
    page = currentPage(field);
    choose(page.findViewById(R.id.txt_default), 1);
    // With default row 1 picked, sub-row 2 opens a time picker; 9:30 is stored as "1\t\t2\t09:30".
    choose(page.findViewById(R.id.txt_default_sub), 2);
    TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
    timePicker.updateTime(9, 30);
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

    toPage(field, 5);  // CHOICE: items through the check-item dialog
    page = currentPage(field);
    page.findViewById(R.id.btn_choice_item).performClick();
    ShadowLooper.idleMainLooper();
    android.app.Dialog items = AppTestSupport.fragmentDialog(field, "TAG_CHECK_ITEM_EDIT_DIALOG");
    for (String value : new String[] {"Red", "Green", "Blue"}) {
      items.findViewById(R.id.new_value).performClick();
      ShadowLooper.idleMainLooper();
      typeInValueDialog(value);
    }
    // Row 1 (Green) opens the value dialog again, and its new text replaces it in place, giving
    // Red, Lime, Blue.
    tapRow((ListView) items.findViewById(R.id.list_main), 1);
    typeInValueDialog("Lime");
    ((androidx.appcompat.app.AlertDialog) items)
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The choice line shows the number of items, 3.
    assertEquals("3", ((TextView) page.findViewById(R.id.txt_choice_item)).getText());
    choose(page.findViewById(R.id.txt_style), 1);
    page.findViewById(R.id.txt_default).performClick();
    ShadowLooper.idleMainLooper();
    // The default is chosen in a multi-choice dialog: rows 0 and 2 tick Red and Blue, stored as
    // "Red\tBlue".
    clickLatestDialogRow(0);
    clickLatestDialogRow(2);
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Red, Blue", ((TextView) page.findViewById(R.id.txt_default)).getText());

    field.onBackPressed();
    // The result is parcelled on its way back, so only what survives an Intent parcel reaches the
    // designer.
    returnResult(edit, field);
    ListView list = edit.findViewById(R.id.list_field);
    assertEquals(Arrays.asList("Memo", "Number", "Date", "Time", "Date & time", "Choice"),
        rowNames(list));
    int noteKey = save(edit).getIntExtra("C_NOTE_KEY", -1);
    // C_COMMON_OPTION holds the three checkbox flags of each page; only Text and Number were
    // ticked.
    assertEquals(Arrays.asList(
        "Memo|TEXT||n/a||0\t0\t1|4",
        "Number|NUMBER|kg\t0|1.5||1\t1\t0|2",
        "Date|DATE||2\t2024-03-05||0\t0\t0|2",
        "Time|TIME||1\t||0\t0\t0|2",
        "Date & time|DATE_TIME||1\t\t2\t09:30||0\t0\t0|2",
        "Choice|CHOICE||Red\tBlue|Red\tLime\tBlue|0\t0\t0|2"),
        rows("SELECT C_FIELD_NAME, C_FIELD_TYPE, C_NUMBER_UNIT, C_DEFAULT_VALUE, C_CHOICE_ITEM,"
            + " C_COMMON_OPTION, C_TEXT_FONT FROM T_NOTE_FIELD WHERE C_NOTE_KEY=?"
            + " ORDER BY C_FIELD_SEQ", "" + noteKey));
    // Text keeps an empty type option; Number and Choice take the style rows they were given, 2
    // and 1.
    assertEquals(Arrays.asList("", "2", "1"), rows("SELECT C_TYPE_OPTION FROM T_NOTE_FIELD"
        + " WHERE C_NOTE_KEY=? AND C_FIELD_TYPE IN ('TEXT','NUMBER','CHOICE')"
        + " ORDER BY C_FIELD_SEQ", "" + noteKey));
  }

  /** Copies from a row's menu and from select mode; the copies get new keys and columns. */
  @Test
  public void copiesFields() throws Exception {
    int noteKey = makeNote(R.id.item_text, R.id.item_number);
    NoteEdit edit = updateDesigner(noteKey);
    ListView list = edit.findViewById(R.id.list_field);
    // A copy from the row menu goes right after its source: Text, Number, Number.
    rowMenu(edit, list, 1, R.id.menu_copy);
    assertTrue(shows(edit, "Field copied."));
    // Select mode starts on row 0 and ticks row 1; those copies go to the end of the list.
    select(list, 0, 1);
    menu(edit, R.id.menu_copy);
    assertEquals(Arrays.asList("Text", "Number", "Number", "Text", "Number"), rowNames(list));
    save(edit);
    assertEquals(Arrays.asList("1|Text", "2|Number", "4|Number", "5|Text", "6|Number"),
        rows("SELECT C_FIELD_KEY, C_FIELD_NAME FROM T_NOTE_FIELD WHERE C_NOTE_KEY=?"
            + " ORDER BY C_FIELD_SEQ", "" + noteKey));
    // Each copy gets its own data column typed like its source: REAL for Number, TEXT for Text.
    assertEquals(Arrays.asList("C_FIELD_4|REAL", "C_FIELD_5|TEXT", "C_FIELD_6|REAL"),
        rows("SELECT name, type FROM pragma_table_info('T_NOTE_DATA_" + noteKey + "')"
            + " WHERE name IN ('C_FIELD_4','C_FIELD_5','C_FIELD_6') ORDER BY name"));
  }

  /** Trash (with undo), restore, delete and empty the trash from row menus and select mode. */
  @Test
  public void trashesRestoresAndDeletesFieldsFromTheList() throws Exception {
    int noteKey = makeNote(R.id.item_text, R.id.item_number, R.id.item_date, R.id.item_time,
        R.id.item_mail);
    NoteEdit edit = updateDesigner(noteKey);
    ListView list = edit.findViewById(R.id.list_field);
    // Trashes Number, at row 1. Undo on the snackbar puts it back at the same place.
    rowMenu(edit, list, 1, R.id.menu_move_trash);
    assertEquals(Arrays.asList("Text", "Date", "Time", "Email"), rowNames(list));
    tapSnackbarAction(edit, "Undo");
    assertEquals(Arrays.asList("Text", "Number", "Date", "Time", "Email"), rowNames(list));
    // Trashes rows 1 to 3 (Number, Date, Time) in one step, and the snackbar counts them.
    select(list, 1, 2, 3);
    menu(edit, R.id.menu_move_trash);
    assertTrue(shows(edit, "3 items moved to the trash"));
    assertEquals(Arrays.asList("Text", "Email"), rowNames(list));

    menu(edit, R.id.menu_trash);
    assertTrue(shows(edit, edit.getString(R.string.msg_field_trash_rule)));
    assertEquals(Arrays.asList("Number", "Date", "Time"), rowNames(list));
    // Restores Number. Date then moves up to row 0 and is deleted after the confirmation.
    rowMenu(edit, list, 0, R.id.menu_restore);
    rowMenu(edit, list, 0, R.id.menu_delete);
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Time"), rowNames(list));
    // Emptying the trash deletes Time, the only field left in it.
    menu(edit, R.id.menu_empty_trash);
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertTrue(shows(edit, edit.getString(R.string.msg_nothing_trash)));

    tapNavigation(edit);  // back to the main list
    // The restored Number is added after the fields that stayed in the main list.
    assertEquals(Arrays.asList("Text", "Email", "Number"), rowNames(list));
    save(edit);
    // Kept fields have C_DELETE_FLG 0; both the deleted field and the emptied one have 2.
    assertEquals(Arrays.asList("Text|0", "Email|0", "Number|0", "Date|2", "Time|2"),
        rows("SELECT C_FIELD_NAME, C_DELETE_FLG FROM T_NOTE_FIELD WHERE C_NOTE_KEY=?"
            + " ORDER BY C_DELETE_FLG, C_FIELD_SEQ", "" + noteKey));
  }

  /**
   * Trash, restore and delete from the field page's own menu. The last page hands its field
   * back to the designer, which must act on that field (trash, restore, delete).
   */
  @Test
  public void trashesRestoresAndDeletesFromTheFieldPage() throws Exception {
    int noteKey = makeNote(R.id.item_text, R.id.item_number, R.id.item_date, R.id.item_time);
    NoteEdit edit = updateDesigner(noteKey);
    ListView list = edit.findViewById(R.id.list_field);
    NoteField field = openField(edit, 0);
    // Each trash removes the page shown, so after three pages only one remains ("1 / 1").
    for (int i = 0; i < 3; i++) {
      menu(field, R.id.menu_move_trash);
    }
    assertEquals("1 / 1", field.getSupportActionBar().getSubtitle());
    // Trashing the only page left closes NoteField, and the designer trashes the field named in
    // the result.
    menu(field, R.id.menu_move_trash);  // the last page: the designer does it
    returnResult(edit, field);
    assertEquals(0, list.getCount());

    menu(edit, R.id.menu_trash);
    assertEquals(Arrays.asList("Text", "Number", "Date", "Time"), rowNames(list));
    field = openField(edit, 0);
    // Each action removes the page shown: Text is restored, Number deleted after the confirmation,
    // Date restored, and Time, on the last page, restored by the designer.
    menu(field, R.id.menu_restore);  // Text
    menu(field, R.id.menu_delete);  // Number
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    menu(field, R.id.menu_restore);  // Date
    menu(field, R.id.menu_restore);  // Time, the last page
    returnResult(edit, field);
    assertEquals(0, list.getCount());
    tapNavigation(edit);
    assertEquals(Arrays.asList("Text", "Date", "Time"), rowNames(list));

    // Row 0 is trashed twice: first Text, then Date once it has moved up.
    rowMenu(edit, list, 0, R.id.menu_move_trash);  // Text
    rowMenu(edit, list, 0, R.id.menu_move_trash);  // Date
    menu(edit, R.id.menu_trash);
    // The trash lists Text then Date, so row 1 opens Date's page.
    field = openField(edit, 1);  // Date
    menu(field, R.id.menu_restore);
    assertEquals("1 / 1", field.getSupportActionBar().getSubtitle());
    menu(field, R.id.menu_delete);  // Text, the last page
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    returnResult(edit, field);
    assertEquals(0, list.getCount());
    tapNavigation(edit);
    // Restored Date goes after Time, which stayed in the list.
    assertEquals(Arrays.asList("Time", "Date"), rowNames(list));
    save(edit);
    assertEquals(Arrays.asList("Time|0", "Date|0", "Text|2", "Number|2"),
        rows("SELECT C_FIELD_NAME, C_DELETE_FLG FROM T_NOTE_FIELD WHERE C_NOTE_KEY=?"
            + " ORDER BY C_DELETE_FLG, C_FIELD_SEQ", "" + noteKey));
  }

  /**
   * Cancel closes at once when nothing changed and asks otherwise; save adds the new
   * fields' columns. Saving with every field in the trash is refused.
   */
  @Test
  public void savesOrCancelsTheDesign() throws Exception {
    int noteKey = makeNote(R.id.item_text);
    NoteEdit edit = updateDesigner(noteKey);
    // Nothing has changed, so cancel finishes at once with RESULT_CANCELED.
    menu(edit, R.id.menu_cancel);
    assertTrue(edit.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(edit).getResultCode());

    edit = updateDesigner(noteKey);
    add(edit, R.id.item_number);
    edit.onBackPressed();
    // With an unsaved field added, back asks first, using msg_edit_cancel as the dialog title.
    assertEquals(edit.getString(R.string.msg_edit_cancel), Shadows.shadowOf(
        ShadowDialog.getLatestDialog()).getTitle());
    clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(!edit.isFinishing());
    menu(edit, R.id.menu_cancel);
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertTrue(edit.isFinishing());
    // Discarding leaves only the stored Text field.
    assertEquals(1, rows("SELECT * FROM T_NOTE_FIELD WHERE C_NOTE_KEY=?", "" + noteKey).size());

    edit = updateDesigner(noteKey);
    ListView list = edit.findViewById(R.id.list_field);
    rowMenu(edit, list, 0, R.id.menu_move_trash);
    tapNavigation(edit);  // nothing left to save
    // When every field is in the trash, saving is refused with a toast and the designer stays
    // open.
    assertEquals(edit.getString(R.string.msg_field_empty), ShadowToast.getTextOfLatestToast());
    assertTrue(!edit.isFinishing());
    menu(edit, R.id.menu_trash);
    rowMenu(edit, list, 0, R.id.menu_restore);
    tapNavigation(edit);
    add(edit, R.id.item_number, R.id.item_date);
    Intent result = save(edit);
    // Update mode saves back into the same note key.
    assertEquals(noteKey, result.getIntExtra("C_NOTE_KEY", -1));
    assertEquals(Arrays.asList("1|Text", "3|Number", "4|Date"), rows("SELECT C_FIELD_KEY,"
        + " C_FIELD_NAME FROM T_NOTE_FIELD WHERE C_NOTE_KEY=? ORDER BY C_FIELD_SEQ", "" + noteKey));
    // Saving adds the new fields' columns to the existing data table: REAL for Number and TEXT for
    // Date.
    assertEquals(Arrays.asList("C_FIELD_3|REAL", "C_FIELD_4|TEXT"),
        rows("SELECT name, type FROM pragma_table_info('T_NOTE_DATA_" + noteKey + "')"
            + " WHERE name IN ('C_FIELD_3','C_FIELD_4') ORDER BY name"));
  }

  /** Wide screen: the field pages sit beside the list; a rename there is saved. */
  @Test
  @Config(qualifiers = "w800dp-h600dp")
  public void wideScreen_editsFieldsBesideTheList() throws Exception {
    int noteKey = makeNote(R.id.item_text, R.id.item_number);
    NoteEdit edit = updateDesigner(noteKey);
    ListView list = edit.findViewById(R.id.list_field);
    // On a wide screen, tapping a row shows its page beside the list without starting NoteField;
    // the subtitle reads "2 / 2".
    tapRow(list, 1);
    assertEquals("2 / 2", edit.getSupportActionBar().getSubtitle());
    ((EditText) currentPage(edit).findViewById(R.id.edit_field_name)).setText("Weight");
    tapRow(list, 0);
    // The menu acts on the page now shown (Text), not on the row first tapped.
    menu(edit, R.id.menu_move_trash);  // acts on the page shown: Text
    assertEquals(Arrays.asList("Weight"), rowNames(list));
    save(edit);
    // A field that is only trashed is saved with C_DELETE_FLG 1; deleted fields in the other tests
    // get 2.
    assertEquals(Arrays.asList("Weight|0", "Text|1"), rows("SELECT C_FIELD_NAME, C_DELETE_FLG"
        + " FROM T_NOTE_FIELD WHERE C_NOTE_KEY=? ORDER BY C_DELETE_FLG", "" + noteKey));
  }
}
