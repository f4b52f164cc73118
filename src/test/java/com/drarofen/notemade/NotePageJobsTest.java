/*
 * Robolectric tests drive the record list activity NotePage through its buttons, toolbar menu,
 * dialogs, calendar, search and grouping spinner, then check both the rows on screen and the
 * columns of the note's data table. Each test builds a note from a sample with loadSample, adds
 * records with addRecord and opens the list with open; all three come from NotePageSteps. After
 * every action the test calls settle so that worker threads and the main looper finish before
 * anything is asserted. Activities the page starts for a result are recorded rather than run, so
 * tests start them by hand from the recorded intent and pass their result back with returnResult.
 */
package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.menu;
import static com.drarofen.notemade.AppTestSupport.press;
import static com.drarofen.notemade.AppTestSupport.returnResult;
import static com.drarofen.notemade.AppTestSupport.setNoteInfo;
import static com.drarofen.notemade.AppTestSupport.settle;
import static com.drarofen.notemade.NotePageSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
/** Jobs of the record list (NotePage), run from its screen and controls. */
@RunWith(RobolectricTestRunner.class)
public class NotePageJobsTest {

  /**
   * Gives each export and import test fresh files, which JUnit deletes after the test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void locale() {
    // Fixes the default locale before each test so that month names such as "March 2026", weekday
    // abbreviations, "03/20" dates and "$" amounts match the literals in the assertions.
    Locale.setDefault(Locale.US);
  }

  /** Types a task into a new record started from {@code page} and saves it with the done icon. */
  private static void saveNewTask(NotePage page, String task) {
    // Robolectric only records an activity started for a result, so this pops the intent that
    // new_data or a calendar row produced.
    Intent edit = shadowOf(page).getNextStartedActivityForResult().intent;
    assertEquals(NotePageEdit.class.getName(), edit.getComponent().getClassName());
    // New records must open the editor in CREATE mode; an update would carry a data key instead.
    assertEquals(Defines.EditMode.CREATE, edit.getSerializableExtra("KEY_EDIT_MODE"));
    NotePageEdit editor = AppTestSupport.start(NotePageEdit.class, edit);
    // A null task leaves the first field empty; the field is found by its view tag.
    if (task != null) ((EditText) editor.getWindow().getDecorView().findViewWithTag("txt_0")).setText(task);
    // The home item acts as the editor's done button; idling lets its save run before the result
    // is handed back.
    shadowOf(editor).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    // Delivers the editor's result to the page as onActivityResult would, and settle then reloads
    // the list.
    returnResult(page, edit, editor);
    settle(page);
  }

  // Add records from the button, and from an empty day of the month calendar.
  @Test
  public void addRecords() {
    int note = loadSample("To-do list");
    NotePage page = open(note);
    // A note without records shows the empty-list message instead of rows.
    assertTrue(AppTestSupport.texts(page.getWindow().getDecorView()).contains(page.getString(R.string.msg_list_empty)));
    ViewGroup ads = page.findViewById(R.id.layout_ads);
    // Without the product-edition preference, an ad view sits first in layout_ads; wideScreenEdit
    // checks the product case, where the layout stays empty.
    assertTrue(ads.getChildAt(0) instanceof com.drarofen.notemade.ads.AdBannerStandIn); // not the product edition
    page.findViewById(R.id.new_data).performClick();
    saveNewTask(page, "Buy milk");
    page.findViewById(R.id.new_data).performClick();
    saveNewTask(page, "Call Ann");
    // column reads one column of the note's data table; a null condition means every row, in key
    // order.
    assertEquals(Arrays.asList("Buy milk", "Call Ann"), column(note, "C_FIELD_1", null));
    assertEquals(2, rows(page).size());
    assertTrue(rows(page).toString(), rows(page).get(0).startsWith("Buy milk"));

    // The calendar flag is read when the list opens, so the page is opened again after setting it.
    setNoteInfo(note, "C_CALENDAR_SW_FLG", "1");
    page = open(note);
    // Month view: undated records first, then one row per day; tap the row of the 3rd.
    assertEquals(2 + Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), rows(page).size());
    // Index 4 is the 3rd: the two undated records take rows 0 and 1, then day 1 is row 2, day 2
    // row 3, day 3 row 4.
    clickRow(page, 2 + 2);
    saveNewTask(page, "Dentist");
    // The new record's due date is expected on the 3rd of the current month, since the calendar
    // opens on today's month.
    String third = new java.text.SimpleDateFormat("yyyy-MM-03").format(new java.util.Date());
    assertEquals(Arrays.asList("", "", third), column(note, "C_FIELD_2", null));
    // Row 4 is still the 3rd's row, which now lists the new task.
    assertTrue(rows(page).toString(), rows(page).get(4).contains("Dentist"));
  }

  /** Three to-do records with tasks, due dates and priorities. */
  private static int todoNote() {
    // Due dates 03-05, 03-20 and 04-01 are the ones the calendar tests look for; the first
    // addRecord argument is a timestamp that sets the list order.
    int note = loadSample("To-do list");
    addRecord(note, "2026-01-01 10:00:00", "C_FIELD_1", "Buy milk", "C_FIELD_2", "2026-03-05", "C_FIELD_4", "High",
        "C_FIELD_5", "eggs\t0\tbread\t1");
    addRecord(note, "2026-01-02 10:00:00", "C_FIELD_1", "Call Ann", "C_FIELD_2", "2026-03-20", "C_FIELD_4", "Low");
    addRecord(note, "2026-01-03 10:00:00", "C_FIELD_1", "Pay rent", "C_FIELD_2", "2026-04-01", "C_FIELD_4", "Medium");
    // Only Buy milk has tab-separated C_FIELD_5 entries; the search and share tests read them.
    return note;
  }

  // Tap a row, the viewer opens on that record and pages to the next; back reloads the list.
  @Test
  public void openAndPageThroughRecords() {
    int note = todoNote();
    NotePage page = open(note);
    // Row 1 is Call Ann, the second record.
    clickRow(page, 1);
    Intent view = shadowOf(page).getNextStartedActivityForResult().intent;
    assertEquals(NotePageView.class.getName(), view.getComponent().getClassName());
    NotePageView viewer = AppTestSupport.start(NotePageView.class, view);
    Toolbar bar = viewer.findViewById(R.id.toolbar);
    // The subtitle is position / count, so the second of three records reads "2 / 3".
    assertEquals("2 / 3", bar.getSubtitle().toString());
    ViewPager pager = viewer.findViewById(R.id.pager);
    assertTrue(pageTexts(pager).toString(), pageTexts(pager).contains("Call Ann"));
    // Paging to index 2 must update the subtitle as well as the shown page.
    pager.setCurrentItem(2);
    ShadowLooper.idleMainLooper();
    assertEquals("3 / 3", bar.getSubtitle().toString());
    assertTrue(pageTexts(pager).toString(), pageTexts(pager).contains("Pay rent"));
    // Backing out of the viewer still returns a result, and settle then reloads the three rows.
    viewer.onBackPressed();
    returnResult(page, view, viewer);
    settle(page);
    assertEquals(3, rows(page).size());
  }

  // A keyword filters on the fields shown in the rows only; collapsing the search clears it.
  @Test
  public void search() {
    int note = todoNote();
    NotePage page = open(note);
    // The search field is the action view of the toolbar's search item, so the item has to be
    // expanded first.
    MenuItem item = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu()
        .findItem(R.id.menu_search);
    item.expandActionView();
    SearchView search = (SearchView) item.getActionView();
    // Passing true submits the query, which triggers the filtering; "ann" matches "Call Ann"
    // regardless of case.
    search.setQuery("ann", true);
    settle(page);
    assertEquals(1, rows(page).size());
    assertTrue(rows(page).get(0).startsWith("Call Ann"));
    search.setQuery("Medium", true); // priority is shown in the second row line
    settle(page);
    assertEquals(1, rows(page).size());
    search.setQuery("bread", true); // check items are not shown in the rows
    settle(page);
    assertEquals(0, rows(page).size());
    // Collapsing the action view drops the keyword and reloads all three rows.
    item.collapseActionView();
    settle(page);
    assertEquals(3, rows(page).size());
  }

  /** Four expenses: dated, with items, amounts (one left empty) and categories. */
  private static int expensesNote() {
    // Amount is numeric and Category takes several tab-separated choices, as with Groceries.
    int note = loadSample("Expenses");
    addRecord(note, "2026-03-02 12:00:00", "C_FIELD_1", "2026-03-02 12:00", "C_FIELD_2", "Bus ticket", "C_FIELD_3", 2.5,
        "C_FIELD_4", "Transport");
    addRecord(note, "2026-03-15 09:30:00", "C_FIELD_1", "2026-03-15 09:30", "C_FIELD_2", "Groceries", "C_FIELD_3", 54.25,
        "C_FIELD_4", "Food\tHome");
    addRecord(note, "2026-04-03 18:00:00", "C_FIELD_1", "2026-04-03 18:00", "C_FIELD_2", "Taxi home", "C_FIELD_3", 23.0,
        "C_FIELD_4", "Transport");
    // Lamp has an empty amount and category; the grouping, totals, copy and filter tests depend on
    // these blanks.
    addRecord(note, "2026-02-20 08:00:00", "C_FIELD_1", "2026-02-20 08:00", "C_FIELD_2", "Lamp", "C_FIELD_3", "",
        "C_FIELD_4", "");
    // List order is by date, newest first, as listShowsSortTotalsThumbnailsAndDates checks: Taxi,
    // Groceries, Bus, Lamp.
    return note;
  }

  private static String[] mains(NotePage page) {
    // Keeps the first " | " part of each row, item and amount, e.g. "Taxi home / $23".
    return rows(page).stream().map(r -> r.split(" \\| ")[0]).toArray(String[]::new);
  }

  private static AlertDialog filterDialog(NotePage page) {
    // The filter dialog is a DialogFragment, so its dialog is fetched by fragment tag once the
    // menu item is tapped.
    menu(page, R.id.menu_filter);
    return (AlertDialog) AppTestSupport.fragmentDialog(page, "TAG_FILTER_CONDITION_DIALOG");
  }

  /** Taps the row of {@code field} in the filter dialog; returns the condition editor. */
  private static Dialog condition(AlertDialog filter, String field) {
    ListView list = filter.findViewById(R.id.list_main);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Each adapter item is a map whose KEY_FIELD_NAME holds the field label shown in the row.
      if (field.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("KEY_FIELD_NAME"))) {
        // The click passes a newly inflated row view for position i; the list answers by opening
        // that field's condition editor.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
      }
    }
    // The editor is taken as the latest dialog; if no row matched, this is whatever dialog was
    // shown before, such as the filter dialog itself.
    return ShadowDialog.getLatestDialog();
  }

  /**
   * The operator is chosen by spinner position; a null value leaves the edit text untouched, so
   * date editors pass 0 as the edit id and set their date with pickDate.
   */
  private static void set(Dialog editor, int spinner, int op, int edit, String value) {
    ((Spinner) editor.findViewById(spinner)).setSelection(op);
    if (value != null) ((EditText) editor.findViewById(edit)).setText(value);
  }

  /**
   * Month m is 1-based while DatePicker months are 0-based, so pickDate(…, 2026, 3, 1) calls
   * updateDate(2026, 2, 1), which is March 1.
   */
  private static void pickDate(Dialog editor, int text, int y, int m, int d) {
    editor.findViewById(text).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(y, m - 1, d);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  /**
   * Positive applies a dialog.
   */
  private static final int OK = DialogInterface.BUTTON_POSITIVE;
  /**
   * Neutral is the Clear button, which removes a condition or, on the filter dialog, all of them.
   */
  private static final int CLEAR = DialogInterface.BUTTON_NEUTRAL;

  // Text and number operators, AND/OR, a date range; an empty number is refused; Clear.
  @Test
  public void filter() {
    // The filters below combine into one condition, and later blocks change the conditions set by
    // earlier ones.
    int note = expensesNote();
    NotePage page = open(note);
    assertEquals(4, rows(page).size());

    AlertDialog filter = filterDialog(page);
    // Item contains "bus" OR starts with "Tax" matches Bus ticket and Taxi home.
    Dialog item = condition(filter, "Item");
    set(item, R.id.spn_type1, 5, R.id.edit_value1, "bus");       // contains
    ((RadioButton) item.findViewById(R.id.rdo_or)).setChecked(true);
    set(item, R.id.spn_type2, 3, R.id.edit_value2, "Tax");       // starts with
    press(item, OK);
    // Amount > 10 is joined to the Item condition, which leaves only Taxi home at 23; Bus ticket
    // at 2.5 fails.
    Dialog amount = condition(filter, "Amount");
    set(amount, R.id.spn_type1, 3, R.id.edit_value1, "10");      // >
    press(amount, OK);
    press(filter, OK);
    settle(page);
    assertEquals(Arrays.asList("Taxi home / $23"), Arrays.asList(mains(page)));

    filter = filterDialog(page);
    // Clearing only Amount keeps the Item condition active for the next step.
    press(condition(filter, "Amount"), CLEAR);
    // The date range from March 1 up to, but not including, April 1 keeps Bus ticket and
    // Groceries; with the Item condition still on, only Bus ticket remains.
    Dialog date = condition(filter, "Date");
    set(date, R.id.spn_type1, 4, 0, null);                        // >=
    pickDate(date, R.id.txt_date1, 2026, 3, 1);
    ((RadioButton) date.findViewById(R.id.rdo_and)).setChecked(true);
    set(date, R.id.spn_type2, 5, 0, null);                        // <
    pickDate(date, R.id.txt_date2, 2026, 4, 1);
    press(date, OK);
    press(filter, OK);
    settle(page);
    assertEquals(Arrays.asList("Bus ticket / $2.5"), Arrays.asList(mains(page)));

    // Harmless mistake: a number condition without a value. The error is shown; Clear still works.
    filter = filterDialog(page);
    amount = condition(filter, "Amount");
    set(amount, R.id.spn_type1, 1, R.id.edit_value1, "");
    press(amount, OK);
    press(filter, OK);
    settle(page);
    // The error dialog is shown after the filter is applied, and the list shows no rows until the
    // filter is cleared.
    Dialog error = ShadowDialog.getLatestDialog();
    assertTrue(error.isShowing());
    assertTrue(shadowOf(error).toString(), AppTestSupport.texts(error.getWindow().getDecorView()).toString().contains("syntax error"));
    assertEquals(0, rows(page).size());
    // Clear on the filter dialog drops every condition, so all four records come back.
    press(filterDialog(page), CLEAR);
    settle(page);
    assertEquals(4, rows(page).size());
  }

  // The grouping spinner shows the records of one choice, of none, or all.
  @Test
  public void groupByChoice() {
    int note = expensesNote();
    NotePage page = open(note);
    Spinner group = page.findViewById(R.id.spn_group);
    assertEquals("Category : ", ((TextView) page.findViewById(R.id.txt_groupName)).getText().toString());
    // Groceries carries two choices at once, so it can fall under more than one group.
    assertEquals(7, group.getCount()); // All, five choices, (Blank)
    // Entries pair with positions: 2 and 3 each expect their own records, 6 (Blank) expects Lamp,
    // and 0 (All) expects every record, so its empty entry is never compared.
    String[] expected = {"Bus ticket / $2.5|Taxi home / $23", "Groceries / $54.25", "Lamp / ", ""};
    int[] positions = {2, 3, 6, 0};
    for (int i = 0; i < positions.length; i++) {
      group.setSelection(positions[i]);
      ShadowLooper.idleMainLooper();
      settle(page);
      List<String> m = new ArrayList<>(Arrays.asList(mains(page)));
      // Sorting makes the check independent of list order.
      Collections.sort(m);
      assertEquals(group.getItemAtPosition(positions[i]).toString(),
          positions[i] == 0 ? 4 : expected[i].split("\\|").length, m.size());
      if (positions[i] > 0) assertEquals(expected[i], String.join("|", m));
    }
  }

  // Month calendar moved by month and by YearMonthInputDialog; day calendar by day and date.
  @Test
  public void calendarNavigation() {
    int note = todoNote();
    // A record with no due date appears in the calendar as the pending row ahead of the days.
    addRecord(note, "2026-01-04 10:00:00", "C_FIELD_1", "Someday", "C_FIELD_2", "");
    setNoteInfo(note, "C_CALENDAR_SW_FLG", "1");
    NotePage page = open(note);
    TextView month = page.findViewById(R.id.txt_calendar);
    month.performClick();
    ShadowLooper.idleMainLooper();
    // The year-month picker is a DialogFragment looked up by tag after tapping the month title.
    Dialog ym = AppTestSupport.fragmentDialog(page, "TAG_YEAR_MONTH_INPUT_DIALOG");
    ((NumberPicker) ym.findViewById(R.id.picker_year)).setValue(2026);
    ((NumberPicker) ym.findViewById(R.id.picker_month)).setValue(3);
    press(ym, OK);
    settle(page);
    assertEquals("March 2026", month.getText().toString());
    List<String> rows = rows(page);
    // March has 31 days, so 1 + 31 rows; index d is day d because the pending row takes index 0.
    assertEquals(1 + 31, rows.size()); // the undated record, then one row per day
    assertTrue(rows.get(0), rows.get(0).startsWith("Pending | Someday | "));
    assertTrue(rows.get(5), rows.get(5).startsWith("5 | Thu | Buy milk"));
    assertTrue(rows.get(20), rows.get(20).startsWith("20 | Fri | Call Ann"));
    // A day without records shows only its number and weekday.
    assertEquals("6 | Fri", rows.get(6));
    page.findViewById(R.id.btn_nextCalendar).performClick();
    settle(page);
    assertEquals("April 2026", month.getText().toString());
    // In April, row 1 is April 1, the due date of Pay rent.
    assertTrue(rows(page).get(1), rows(page).get(1).startsWith("1 | Wed | Pay rent"));
    page.findViewById(R.id.btn_prevCalendar).performClick();
    settle(page);
    page.findViewById(R.id.btn_prevCalendar).performClick();
    settle(page);
    assertEquals("February 2026", month.getText().toString());
    // Two steps back from April is February 2026, with 28 days plus the pending row.
    assertEquals(1 + 28, rows(page).size());

    // C_CALENDAR_TYPE "1" switches to the day calendar, where the title is a date and tapping it
    // opens a DatePickerDialog.
    setNoteInfo(note, "C_CALENDAR_TYPE", "1");
    page = open(note);
    month = page.findViewById(R.id.txt_calendar);
    month.performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // Month 2 is March, being 0-based.
    picker.updateDate(2026, 2, 20);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle(page);
    assertEquals("03/20", month.getText().toString());
    // March 20 shows two rows, with Call Ann, due that day, at index 1.
    assertEquals(2, rows(page).size());
    assertTrue(rows(page).get(1), rows(page).get(1).startsWith("Call Ann | 03/20 /  / Low"));
    page.findViewById(R.id.btn_nextCalendar).performClick();
    settle(page);
    assertEquals("03/21", month.getText().toString());
    // March 21 has nothing due, leaving a single row.
    assertEquals(1, rows(page).size());
  }

  private static int drawableRes(View row, int id) {
    // Robolectric's shadow gives the resource id the drawable was inflated from, which tells the
    // fallback icons apart.
    return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  // Rows follow the note's sort, total, thumbnail (right) and date-info settings.
  @Test
  public void listShowsSortTotalsThumbnailsAndDates() throws Exception {
    int note = expensesNote();
    File png = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "IMG_NOTE_MADE_1.png");
    // A real 64x48 PNG in the app files folder gives one thumbnail path that exists.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
    try (SQLiteDatabase db = AppTestSupport.db()) {
      // Bus ticket's first path is the PNG and its second a file that does not exist.
      db.execSQL("UPDATE T_NOTE_DATA_" + note + " SET C_FIELD_5 = ? WHERE C_DATA_KEY = 1", new Object[] {png.getPath() + "\t/gone.jpg"});
      // Groceries gets only a missing file and a later update time, so its row gains an Updated
      // line.
      db.execSQL("UPDATE T_NOTE_DATA_" + note + " SET C_FIELD_5 = '/gone.jpg', C_UPDATE_DT = '2026-05-01 07:00:00' WHERE C_DATA_KEY = 2");
    }
    // C_DATE_INFO lists the timestamps to print under each row, separated by ';'.
    setNoteInfo(note, "C_DATE_INFO", "C_CREATE_DT;C_UPDATE_DT");
    NotePage page = open(note);
    assertEquals(Arrays.asList("Taxi home / $23", "Groceries / $54.25", "Bus ticket / $2.5", "Lamp / "), Arrays.asList(mains(page)));
    assertEquals("Amount : ", ((TextView) page.findViewById(R.id.txt_summaryName)).getText().toString());
    // The total skips Lamp's empty amount: 23 + 54.25 + 2.5 = 79.75.
    assertEquals("$79.75", ((TextView) page.findViewById(R.id.txt_summaryValue)).getText().toString());
    List<String> rows = rows(page);
    // Taxi's row shows only the Created line, unlike Groceries, whose update time was changed.
    assertTrue(rows.get(0), rows.get(0).endsWith(" | Created  04/03 18:00"));
    assertTrue(rows.get(1), rows.get(1).endsWith(" | Created  03/15 09:30\nUpdated  05/01 07:00"));

    ListView list = list(page);
    // Row views are built straight from the adapter, in sorted order.
    View taxi = list.getAdapter().getView(0, null, list);
    View groceries = list.getAdapter().getView(1, null, list);
    View bus = list.getAdapter().getView(2, null, list);
    assertEquals(View.GONE, bus.findViewById(R.id.img_thumbnailLeft).getVisibility());
    assertEquals(View.VISIBLE, bus.findViewById(R.id.img_thumbnailRight).getVisibility());
    assertTrue(((ImageView) bus.findViewById(R.id.img_thumbnailRight)).getDrawable()
        instanceof android.graphics.drawable.BitmapDrawable);
    // A listed file that is missing shows the broken-image icon.
    assertEquals(R.drawable.ic_broken_image_black_48dp, drawableRes(groceries, R.id.img_thumbnailRight));
    // A record with no image path shows the camera icon.
    assertEquals(R.drawable.ic_photo_camera_black_48dp, drawableRes(taxi, R.id.img_thumbnailRight));
    // 48dp converted to pixels with rounding; at density 1 this is 48.
    int px = (int) (48 * page.getResources().getDisplayMetrics().density + 0.5f);
    assertEquals(px, bus.findViewById(R.id.img_thumbnailRight).getLayoutParams().width);
  }

  private static String snackbar(Activity activity) {
    // Idling first lets a pending Snackbar attach to the window; null means none is shown.
    ShadowLooper.idleMainLooper();
    TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
    return text == null ? null : text.getText().toString();
  }

  // Select two records (one with an empty amount) and copy them.
  @Test
  public void copyRecords() {
    int note = expensesNote();
    NotePage page = open(note);
    // A long click starts selection mode with Bus ticket; further plain clicks add rows, here
    // Lamp.
    longClickRow(page, 2);   // Bus ticket
    clickRow(page, 3);       // Lamp, no amount
    assertEquals("2 selected", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
    menu(page, R.id.menu_copy);
    settle(page);
    assertEquals(page.getString(R.string.msg_copied, page.getString(R.string.label_data)), snackbar(page));
    assertEquals(6, rows(page).size());
    // Copies are appended after the four records with new keys, in the order the records were
    // selected.
    assertEquals(Arrays.asList("Bus ticket", "Groceries", "Taxi home", "Lamp", "Bus ticket", "Lamp"), column(note, "C_FIELD_2", null));
    // Amounts come back as text, with 23.0 stored as "23" and Lamp's empty amount staying empty in
    // its copy.
    assertEquals(Arrays.asList("2.5", "54.25", "23", "", "2.5", ""), column(note, "C_FIELD_3", null));
    assertEquals(Arrays.asList("Transport", ""), column(note, "C_FIELD_4", "C_DATA_KEY > 4"));
  }

  // Trash with undo, trash again, restore from the trash, delete one, empty the trash.
  @Test
  public void trashRestoreDeleteEmpty() {
    int note = todoNote();
    NotePage page = open(note);
    Toolbar bar = page.findViewById(R.id.toolbar);
    longClickRow(page, 0);
    clickRow(page, 2);
    menu(page, R.id.menu_move_trash);
    settle(page);
    // C_DELETE_FLG may be null, so IFNULL reads it as 0; 1 marks a record in the trash.
    assertEquals(Arrays.asList("1", "0", "1"), Arrays.asList(column(note, "IFNULL(C_DELETE_FLG, 0)", null).toArray()));
    assertEquals(1, rows(page).size());
    assertEquals(page.getResources().getQuantityString(R.plurals.msg_moved_trash, 2, 2), snackbar(page));
    // Undo on the Snackbar resets the flags of both trashed records.
    AppTestSupport.snackbarAction(page);
    settle(page);
    assertEquals(3, rows(page).size());
    assertEquals(Arrays.asList("0", "0", "0"), column(note, "IFNULL(C_DELETE_FLG, 0)", null));

    longClickRow(page, 0);
    clickRow(page, 1);
    menu(page, R.id.menu_move_trash);
    settle(page);
    menu(page, R.id.menu_trash);
    settle(page);
    // The trash view reuses the page and changes the toolbar title.
    assertEquals(page.getString(R.string.trash), bar.getTitle().toString());
    assertEquals(2, rows(page).size());
    longClickRow(page, 0);
    menu(page, R.id.menu_restore);
    settle(page);
    assertEquals(1, rows(page).size());
    // Restoring trash row 0 brought back Buy milk; Call Ann stays trashed.
    assertEquals(Arrays.asList("0", "1", "0"), column(note, "IFNULL(C_DELETE_FLG, 0)", null));

    longClickRow(page, 0);
    menu(page, R.id.menu_delete);
    // Deleting asks for confirmation first and removes the row from the table, not just flags it.
    press(ShadowDialog.getLatestDialog(), OK);
    settle(page);
    assertEquals(Arrays.asList("Buy milk", "Pay rent"), column(note, "C_FIELD_1", null));
    assertTrue(AppTestSupport.texts(page.getWindow().getDecorView()).contains(page.getString(R.string.msg_nothing_trash)));

    // Back leaves the trash view for the normal list.
    page.onBackPressed();
    settle(page);
    longClickRow(page, 0);
    clickRow(page, 1);
    menu(page, R.id.menu_move_trash);
    settle(page);
    menu(page, R.id.menu_trash);
    settle(page);
    // Emptying the trash also asks for confirmation and deletes every trashed record; with both
    // remaining records trashed, the table ends up empty.
    menu(page, R.id.menu_empty_trash);
    press(ShadowDialog.getLatestDialog(), OK);
    settle(page);
    assertEquals(0, rows(page).size());
    assertEquals(0, column(note, "C_DATA_KEY", null).size());
  }

  // The list (as sorted, and as grouped) exported to CSV and to tab-separated text.
  @Test
  public void exportCsvAndTxt() throws Exception {
    int note = expensesNote();
    NotePage page = open(note);
    File csv = tmp.newFile();
    // export takes the format index, 0 for CSV and 1 for text, and answers the document picker
    // with the given file.
    Intent picker = export(page, 0, csv);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("text/comma-separated-values", picker.getType());
    assertEquals("Expenses.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(page.getString(R.string.msg_export_end), snackbar(page));
    // Export follows the list order, writes dates with slashes, joins multiple choices with a
    // comma inside quotes, leaves empty values empty, and ends lines with CRLF.
    assertEquals("Date,Item,Amount,Category,Receipt\r\n"
        + "2026/04/03 18:00,Taxi home,23,Transport,\r\n"
        + "2026/03/15 09:30,Groceries,54.25,\"Food,Home\",\r\n"
        + "2026/03/02 12:00,Bus ticket,2.5,Transport,\r\n"
        + "2026/02/20 08:00,Lamp,,,\r\n", read(csv));

    ((Spinner) page.findViewById(R.id.spn_group)).setSelection(2); // Transport
    settle(page);
    File txt = tmp.newFile();
    // With the Transport group selected, only that group's two records are exported.
    picker = export(page, 1, txt);
    assertEquals("text/plain", picker.getType());
    assertEquals("Expenses.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("Date\tItem\tAmount\tCategory\tReceipt\r\n"
        + "2026/04/03 18:00\tTaxi home\t23\tTransport\t\r\n"
        + "2026/03/02 12:00\tBus ticket\t2.5\tTransport\t\r\n", read(txt));
  }

  // A CSV imported into the note; a header that misses a field is refused with its message.
  @Test
  public void importCsv() throws Exception {
    int note = expensesNote();
    NotePage page = open(note);
    File bad = tmp.newFile("bad.csv");
    // The header has four columns while the note has five fields, so the import is refused.
    Files.write(bad.toPath(), "Date,Item,Amount,Category\r\n2026/05/01 10:00,Tea,3,Food\r\n".getBytes("UTF-8"));
    Intent picker = importFile(page, bad);
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    Dialog error = ShadowDialog.getLatestDialog();
    assertTrue(error.isShowing());
    assertTrue(AppTestSupport.texts(error.getWindow().getDecorView()).contains(page.getString(R.string.msg_field_count_ng)));
    // The refused file adds nothing; the four original rows remain.
    assertEquals(4, rows(page).size());

    File good = tmp.newFile("good.csv");
    // A quoted comma stays part of the value, an empty amount stays empty, and "Home,Other"
    // becomes two tab-separated choices.
    Files.write(good.toPath(), ("Date,Item,Amount,Category,Receipt\r\n"
        + "2026/05/01 10:00,Tea,3.75,Food,\r\n"
        + "2026/05/02 11:30,\"Desk, oak\",,\"Home,Other\",\r\n").getBytes("UTF-8"));
    importFile(page, good);
    assertEquals(page.getString(R.string.msg_import_end), snackbar(page));
    assertEquals(6, rows(page).size());
    // The imported Desk record, dated May 2, is the newest and so comes first.
    assertEquals("Desk, oak / ", mains(page)[0]);
    // Imported dates are stored with dashes, not the file's slashes.
    assertEquals(Arrays.asList("2026-05-01 10:00", "2026-05-02 11:30"), column(note, "C_FIELD_1", "C_DATA_KEY > 4"));
    assertEquals(Arrays.asList("3.75", ""), column(note, "C_FIELD_3", "C_DATA_KEY > 4"));
    assertEquals(Arrays.asList("Food", "Home\tOther"), column(note, "C_FIELD_4", "C_DATA_KEY > 4"));
  }

  private static String dialogText(Dialog dialog) {
    // Joins the dialog's texts with '|' so one string comparison covers the whole dialog.
    return String.join("|", AppTestSupport.texts(dialog.getWindow().getDecorView()));
  }

  // The details of the record shown beside the list (wide screen).
  @Test
  @Config(qualifiers = "w800dp-h600dp")
  public void recordInfo() {
    int note = todoNote();
    try (SQLiteDatabase db = AppTestSupport.db()) {
      // Only record 2, Call Ann, gets an update time different from its creation time.
      db.execSQL("UPDATE T_NOTE_DATA_" + note + " SET C_UPDATE_DT = '2025-11-30 08:05:00' WHERE C_DATA_KEY = 2");
    }
    NotePage page = open(note);
    clickRow(page, 1);
    menu(page, R.id.menu_info);
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    // The expected text shows the creation time without a year and the update time with one.
    assertEquals("Details|\nCreated 01/02 10:00\n\nUpdated 2025/11/30 08:05\n", dialogText(info));
  }

  // Share the shown record: choose fields, and the share target gets "label: value" lines.
  @Test
  @Config(qualifiers = "w800dp-h600dp")
  public void shareRecord() {
    int note = todoNote();
    NotePage page = open(note);
    // With no handler for ACTION_SEND_MULTIPLE, confirming the field choice starts nothing.
    menu(page, R.id.menu_share); // no app to share with: nothing starts
    press(ShadowDialog.getLatestDialog(), OK);
    assertEquals(null, shadowOf(page).getNextStartedActivity());

    // Registers an activity for the share intent so that a share can be sent.
    AppTestSupport.installHandler(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"));
    menu(page, R.id.menu_share);
    AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
    // Button labels are dropped from the comparison so that only the title and field labels are
    // checked.
    assertEquals("Choose items to share|Task|Due date|Due time|Priority|Steps", dialogText(choose).replaceAll("\\|(OK|Cancel)", ""));
    ListView fields = choose.getListView();
    // Tapping row 1 unchecks Due date; Due time also has no line in the expected text, since Buy
    // milk has no due time.
    AppTestSupport.tapRow(fields, 1); // leave out the due date
    press(choose, OK);
    Intent send = AppTestSupport.sharedIntent(page);
    // The shown record is the first, Buy milk, and its tab-separated steps are sent one name per
    // line.
    assertEquals("Task: Buy milk\nPriority: High\nSteps: eggs\nbread\n", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  // Note settings opened from the list; on return the list restarts with the new settings.
  @Test
  public void noteSettingsFromTheList() {
    int note = todoNote();
    NotePage page = open(note);
    // The calendar bar stays hidden until the calendar setting is switched on.
    assertEquals(View.GONE, page.findViewById(R.id.layout_calendar).getVisibility());
    menu(page, R.id.menu_settings);
    Intent open = shadowOf(page).getNextStartedActivityForResult().intent;
    NoteSettings settings = AppTestSupport.start(NoteSettings.class, open);
    settings.findViewById(R.id.pref_calendar_sw).performClick(); // calendar on
    shadowOf(settings).clickMenuItem(android.R.id.home);
    returnResult(page, open, settings);
    // On return from settings the page finishes and starts itself again, rather than reloading in
    // place.
    assertTrue(page.isFinishing());
    Intent again = shadowOf(page).getNextStartedActivity();
    // The restart intent carries the same note key, which the new page uses to load the note.
    assertEquals(note, again.getIntExtra("C_NOTE_KEY", 0));
    NotePage restarted = AppTestSupport.start(NotePage.class, again);
    settle(restarted);
    assertEquals(View.VISIBLE, restarted.findViewById(R.id.layout_calendar).getVisibility());
  }

  // Wide screen: the record shown beside the list, edited from there (product edition: no ad).
  @Test
  @Config(qualifiers = "w800dp-h600dp")
  public void wideScreenEdit() {
    int note = todoNote();
    // With the product-edition preference set to "1", no ad view is added to layout_ads.
    AppTestSupport.prefs().edit().putString("KEY_IS_PRODUCT_EDITION", "1").commit();
    NotePage page = open(note);
    assertEquals(0, ((ViewGroup) page.findViewById(R.id.layout_ads)).getChildCount());
    Toolbar bar = page.findViewById(R.id.toolbar);
    ViewPager pager = page.findViewById(R.id.pager);
    // The wide layout's subtitle adds the entry count to position / count; the first record is
    // shown on open.
    assertEquals("3 entries  ( 1 / 3 )", bar.getSubtitle().toString());
    clickRow(page, 2);
    // Clicking a row moves the side pager to that record.
    assertEquals(2, pager.getCurrentItem());
    assertEquals("3 entries  ( 3 / 3 )", bar.getSubtitle().toString());
    assertTrue(pageTexts(pager).contains("Pay rent"));
    menu(page, R.id.menu_edit);
    Intent edit = shadowOf(page).getNextStartedActivityForResult().intent;
    assertEquals(Defines.EditMode.UPDATE, edit.getSerializableExtra("KEY_EDIT_MODE"));
    // Editing in UPDATE mode passes the record's data key, here 3 for Pay rent.
    assertEquals(3, edit.getIntExtra("C_DATA_KEY", 0));
    NotePageEdit editor = AppTestSupport.start(NotePageEdit.class, edit);
    ((EditText) editor.getWindow().getDecorView().findViewWithTag("txt_0")).setText("Pay rent today");
    shadowOf(editor).clickMenuItem(android.R.id.home);
    returnResult(page, edit, editor);
    settle(page);
    assertEquals(Arrays.asList("Buy milk", "Call Ann", "Pay rent today"), column(note, "C_FIELD_1", null));
    // After the edit is saved, the pager stays on the same record and shows its new text.
    assertEquals(2, pager.getCurrentItem());
    assertTrue(pageTexts(pager).toString(), pageTexts(pager).contains("Pay rent today"));
    assertTrue(rows(page).get(2).startsWith("Pay rent today"));
  }
}
