/*
 * Tests the record list (NotePage): how stored filter conditions select records, how the filter
 * dialog shows and returns them, the export/import round trip and its error paths, the calendar's
 * empty-day editor, and the wide-screen pager. Each test builds a note from a sample through
 * NotePageSteps, inserts records straight into its table, opens the list and reads the visible
 * rows or the database back. A filter condition is a tab-joined string: field column, value,
 * operator code, and optionally a join (0 AND, 1 OR), a second value and a second operator. The
 * default locale is reset to US before every test, because the expected texts and numbers depend
 * on it.
 */
package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.menu;
import static com.drarofen.notemade.AppTestSupport.settle;
import static com.drarofen.notemade.NotePageSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Rules under the record-list jobs: filter SQL, filter dialog state, CSV round trip, import checks, pager. */
@RunWith(RobolectricTestRunner.class)
public class NotePageRulesTest {

  /**
   * Holds the export and import files; JUnit deletes the folder after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void locale() {
    // Fixes number and date formatting, for example "1,234.5" in the dialog. It also undoes the
    // German default that one test sets.
    Locale.setDefault(Locale.US);
  }

  /** Expenses with items, amounts 2.5 / 9 / 10 / 54.25 / 1200 and dates in March-April 2026. */
  private static int expenses() {
    // All records share one creation time, so only the field values tell them apart.
    int note = loadSample("Expenses");
    addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", "2026-03-02 12:00", "C_FIELD_2", "Bus ticket", "C_FIELD_3", 2.5, "C_FIELD_4", "Transport");
    addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", "2026-03-09 13:15", "C_FIELD_2", "O'Brien's pie", "C_FIELD_3", 9.0, "C_FIELD_4", "Food");
    addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", "2026-03-31 23:59", "C_FIELD_2", "Taxi home", "C_FIELD_3", 10.0, "C_FIELD_4", "Transport");
    // Its category holds two choices joined by a tab, which the contains filter finds inside the
    // joined value.
    addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", "2026-04-01 00:00", "C_FIELD_2", "Groceries", "C_FIELD_3", 54.25, "C_FIELD_4", "Food\tHome");
    addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", "2026-02-28 08:00", "C_FIELD_2", "Lamp", "C_FIELD_3", 1200.0, "C_FIELD_4", "Home");
    return note;
  }

  /** The items (first list field) shown, sorted. */
  private static String items(NotePage page) {
    // Rows come back as their visible texts joined by " | "; the first piece before " | " or " / "
    // is taken as the item, and sorting makes the result independent of list order.
    List<String> out = new ArrayList<>();
    for (String row : rows(page)) out.add(row.split(" / | \\| ")[0]);
    Collections.sort(out);
    return String.join(",", out);
  }

  private static String filtered(NotePage page, String... conditions) {
    // Passes the conditions as the filter dialog would and waits for the reload before reading the
    // rows.
    page.onFilterChange(conditions);
    settle(page);
    return items(page);
  }

  @Test
  public void filterTextOperatorsMatchWithQuotesInTheValue() {
    // Text operator codes shown here: 1 equal, 2 not equal, 3 starts with, 4 ends with, 5
    // contains, 6 does not contain. Matching ignores case ("ta" finds "Taxi home"), and quotes in
    // the value must not break the query.
    NotePage page = open(expenses());
    assertEquals("Lamp", filtered(page, "C_FIELD_2\tLamp\t1"));
    assertEquals("Bus ticket,Groceries,O'Brien's pie,Taxi home", filtered(page, "C_FIELD_2\tLamp\t2"));
    assertEquals("Taxi home", filtered(page, "C_FIELD_2\tta\t3"));
    assertEquals("O'Brien's pie", filtered(page, "C_FIELD_2\t's pie\t4"));
    assertEquals("O'Brien's pie", filtered(page, "C_FIELD_2\t'Bri\t5"));
    // Only "Lamp" lacks an "i", so code 6 here means "does not contain".
    assertEquals("Lamp", filtered(page, "C_FIELD_2\ti\t6"));
    // Choices are matched inside the tab-joined value.
    assertEquals("Groceries,Lamp", filtered(page, "C_FIELD_4\tHome\t5"));
  }

  @Test
  public void filterNumberOperatorsCompareNumerically() {
    // For a NUMBER field the same codes mean 1 =, 2 ≠, 3 >, 4 ≥, 5 <, 6 ≤. For example, "10" with
    // 6 keeps 2.5, 9 and 10 and drops 54.25 and 1200.
    NotePage page = open(expenses());
    assertEquals("O'Brien's pie", filtered(page, "C_FIELD_3\t9\t1"));
    assertEquals("Bus ticket,Groceries,Lamp,Taxi home", filtered(page, "C_FIELD_3\t9\t2"));
    assertEquals("Groceries,Lamp,Taxi home", filtered(page, "C_FIELD_3\t9\t3"));
    assertEquals("Groceries,Lamp,Taxi home", filtered(page, "C_FIELD_3\t10\t4"));
    assertEquals("Bus ticket,O'Brien's pie", filtered(page, "C_FIELD_3\t10\t5"));
    assertEquals("Bus ticket,O'Brien's pie,Taxi home", filtered(page, "C_FIELD_3\t10\t6"));
  }

  @Test
  public void filterJoinsTwoComparisonsByAndOrAndFieldsByAnd() {
    NotePage page = open(expenses());
    // Join 0 is AND: greater than 5 and less than 20 keeps 9 and 10.
    assertEquals("O'Brien's pie,Taxi home", filtered(page, "C_FIELD_3\t5\t3\t0\t20\t5"));
    // Join 1 is OR: less than 5 or greater than 100 keeps 2.5 and 1200.
    assertEquals("Bus ticket,Lamp", filtered(page, "C_FIELD_3\t5\t5\t1\t100\t3"));
    // Two fields are ANDed: items containing "i" with amounts from 10 up to but not including
    // 1000. That leaves Taxi home (10) and Groceries (54.25); Lamp fails on both.
    assertEquals("Groceries,Taxi home", filtered(page, "C_FIELD_2\ti\t5", "C_FIELD_3\t10\t4\t0\t1000\t5"));
    // Date-time range as the dialog stores it (date picked, time left empty): text comparison.
    assertEquals("Bus ticket,O'Brien's pie,Taxi home", filtered(page, "C_FIELD_1\t2026-03-01 \t4\t0\t2026-04-01 \t5"));
    // A null condition array clears the filter, so all five records return.
    assertEquals("Bus ticket,Groceries,Lamp,O'Brien's pie,Taxi home", filtered(page, (String[]) null));
  }

  @Test
  public void filterOnDatesAndTimesAndWithSearchGroupAndTrash() {
    // Dates and times are compared as text too. Record 4 (Pay tax) is trashed below, so it drops
    // out of every result.
    int note = loadSample("To-do list");
    addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", "Buy milk", "C_FIELD_2", "2026-03-05", "C_FIELD_3", "08:30", "C_FIELD_4", "High");
    addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", "Call Ann", "C_FIELD_2", "2026-03-20", "C_FIELD_3", "12:00", "C_FIELD_4", "High");
    addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", "Pay rent", "C_FIELD_2", "2026-04-01", "C_FIELD_3", "18:45", "C_FIELD_4", "Low");
    addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", "Pay tax", "C_FIELD_2", "2026-04-02", "C_FIELD_3", "09:00", "C_FIELD_4", "High");
    try (SQLiteDatabase db = AppTestSupport.db()) {
      db.execSQL("UPDATE T_NOTE_DATA_" + note + " SET C_DELETE_FLG = 1 WHERE C_DATA_KEY = 4");
    }
    NotePage page = open(note);
    // On or after 2026-03-20 keeps Call Ann and Pay rent; Pay tax would match but is in the trash.
    assertEquals("Call Ann,Pay rent", filtered(page, "C_FIELD_2\t2026-03-20\t4"));
    // Before 12:00 keeps only 08:30, because the 09:00 record is trashed.
    assertEquals("Buy milk", filtered(page, "C_FIELD_3\t12:00\t5"));
    assertEquals("Buy milk,Call Ann", filtered(page, "C_FIELD_2\t2026-03-31\t6"));
    // Filter, group and search narrow each other; the trashed record never shows.
    page.onFilterChange(new String[] {"C_FIELD_3\t09:00\t3"});
    Spinner group = page.findViewById(R.id.spn_group);
    group.setSelection(1); // High
    settle(page);
    assertEquals("Call Ann", items(page));
    android.view.MenuItem search = ((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.toolbar)).getMenu()
        .findItem(R.id.menu_search);
    search.expandActionView();
    ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("milk", true);
    settle(page);
    assertEquals("", items(page));
  }

  @Test
  public void filterDialogShowsTheStoredConditionsAgain() {
    NotePage page = open(expenses());
    // The stored conditions are contains "bus" OR starts with "Tax" on Item, and ≤ 1234.5 on
    // Amount.
    page.onFilterChange(new String[] {"C_FIELD_2\tbus\t5\t1\tTax\t3", "C_FIELD_3\t1234.5\t6"});
    settle(page);
    menu(page, R.id.menu_filter);
    AlertDialog filter = (AlertDialog) AppTestSupport.fragmentDialog(page, "TAG_FILTER_CONDITION_DIALOG");
    ListView list = filter.findViewById(R.id.list_main);
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      texts.add(String.join(" = ", AppTestSupport.texts(list.getAdapter().getView(i, null, list))));
    }
    // Each row pairs a field title with its condition text. The amount is shown with US grouping,
    // and fields without a condition show the unset string, replaced here so the check does not
    // depend on its wording.
    assertEquals(Arrays.asList("Date = (unset)", "Item = contains \"bus\"  OR\nstarts with \"Tax\"",
        "Amount = ≤ \"1,234.5\"", "Category = (unset)", "Date created = (unset)", "Date updated = (unset)"),
        texts.stream().map(t -> t.replace(page.getString(R.string.unset), "(unset)")).collect(java.util.stream.Collectors.toList()));
    // Row 1 is Item; its condition dialog must show the stored operator codes as spinner
    // positions, with both values and the OR choice.
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    Dialog item = ShadowDialog.getLatestDialog();
    assertEquals(5, ((Spinner) item.findViewById(R.id.spn_type1)).getSelectedItemPosition());
    assertEquals("bus", ((TextView) item.findViewById(R.id.edit_value1)).getText().toString());
    assertTrue(((RadioButton) item.findViewById(R.id.rdo_or)).isChecked());
    assertEquals(3, ((Spinner) item.findViewById(R.id.spn_type2)).getSelectedItemPosition());
    assertEquals("Tax", ((TextView) item.findViewById(R.id.edit_value2)).getText().toString());
    // OK on the main dialog hands the same conditions back.
    ((AlertDialog) item).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Both Bus ticket (contains "bus") and Taxi home (starts with "Tax") pass, and both amounts
    // are under 1234.5.
    filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle(page);
    assertEquals("Bus ticket,Taxi home", items(page));
  }

  /**
   * Where the decimal separator is ',', a text condition keeps its comma: only a NUMBER condition
   * turns the separator into '.'.
   */
  @Test
  public void textFilterKeepsItsCommaUnderACommaDecimalSeparator() {
    int note = loadSample("Expenses");
    addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", "2026-03-02 12:00", "C_FIELD_2", "a,b");
    addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", "2026-03-03 12:00", "C_FIELD_2", "a.b");
    Locale.setDefault(Locale.GERMANY);
    // The app's number format took its symbols when it was loaded: as if it had started in Germany.
    DecimalFormatSymbols symbols = Defines.nonFmt.getDecimalFormatSymbols();
    Defines.nonFmt.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.GERMANY));
    try {
      NotePage page = open(note);
      menu(page, R.id.menu_filter);
      AlertDialog filter = (AlertDialog) AppTestSupport.fragmentDialog(page, "TAG_FILTER_CONDITION_DIALOG");
      ListView list = filter.findViewById(R.id.list_main);
      list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
      AlertDialog item = (AlertDialog) ShadowDialog.getLatestDialog();
      ((Spinner) item.findViewById(R.id.spn_type1)).setSelection(5); // contains
      ((TextView) item.findViewById(R.id.edit_value1)).setText("a,b");
      item.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      // The dialog must still show "a,b" rather than "a.b" for a text condition.
      assertEquals("Item = contains \"a,b\"", String.join(" = ", AppTestSupport.texts(list.getAdapter().getView(1, null, list))));
      filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      settle(page);
      // Only the exact "a,b" record passes; with the comma turned into a dot, "a.b" would match
      // instead.
      assertEquals("a,b", items(page));
    } finally {
      Defines.nonFmt.setDecimalFormatSymbols(symbols);
    }
  }

  /** The field values of records with keys in [from, to], one joined line each, sorted. */
  private static List<String> values(int note, int fields, int from, int to) {
    List<String> out = new ArrayList<>();
    // SQLite's quote() renders each value as an SQL literal, so a REAL 3.0 and a TEXT "3" give
    // different lines and a type change after import is caught.
    for (String key : column(note, "C_DATA_KEY", "C_DATA_KEY BETWEEN " + from + " AND " + to)) {
      StringBuilder line = new StringBuilder();
      for (int f = 1; f <= fields; f++) {
        line.append(column(note, "quote(C_FIELD_" + f + ")", "C_DATA_KEY = " + key).get(0)).append('|');
      }
      out.add(line.toString());
    }
    Collections.sort(out);
    return out;
  }

  // What the list exports imports back into the same note with the same values, for
  // every field type, in other date and time formats, as CSV and as tab-separated text.
  @Test
  public void exportedRecordsImportBackWithTheSameValues() throws Exception {
    // Non-default date and time display formats make export write values that import must parse
    // back into the stored forms.
    AppTestSupport.prefs().edit().putString("KEY_DATE_FORMAT", "d MMM yyyy").putString("KEY_TIME_FORMAT", "h:mm a").commit();
    int todo = loadSample("To-do list");
    // The item holds a comma, double quotes and a newline, which the CSV quoting must carry. The
    // last field holds tab-joined pairs.
    addRecord(todo, "2026-01-01 00:00:00", "C_FIELD_1", "Milk, \"2%\"\nand eggs", "C_FIELD_2", "2026-03-05", "C_FIELD_3", "08:30",
        "C_FIELD_4", "High", "C_FIELD_5", "eggs\t0\tbread\t1");
    addRecord(todo, "2026-01-01 00:00:00", "C_FIELD_1", "Rent", "C_FIELD_2", "", "C_FIELD_3", "", "C_FIELD_4", "", "C_FIELD_5", "");
    int expenses = loadSample("Expenses");
    addRecord(expenses, "2026-01-01 00:00:00", "C_FIELD_1", "2026-03-02 12:00", "C_FIELD_2", "Bus", "C_FIELD_3", -2.5,
        "C_FIELD_4", "Food\tHome", "C_FIELD_5", "/sdcard/a.jpg\t/sdcard/b.jpg");
    // A date without a time ("2026-03-03 ") and a time without a date (" 21:15") test the
    // half-filled date-time forms; -2.5 and 12345678.125 test the number format.
    addRecord(expenses, "2026-01-01 00:00:00", "C_FIELD_1", "2026-03-03 ", "C_FIELD_2", "Big", "C_FIELD_3", 12345678.125,
        "C_FIELD_4", "", "C_FIELD_5", "");
    addRecord(expenses, "2026-01-01 00:00:00", "C_FIELD_1", " 21:15", "C_FIELD_2", "", "C_FIELD_3", "",
        "C_FIELD_4", "Other", "C_FIELD_5", "");
    // Columns: note key, field count, record count, file type (1 writes .txt, 0 writes .csv).
    int[][] notes = {{todo, 5, 2, 1}, {expenses, 5, 3, 0}}; // key, fields, records, file type (1 = txt)
    for (int[] n : notes) {
      NotePage page = open(n[0]);
      File file = tmp.newFile("export" + n[0] + (n[3] == 1 ? ".txt" : ".csv"));
      export(page, n[3], file);
      importFile(page, file);
      // Import appends, so the list doubles; for example, 2 to-do records become 4.
      assertEquals(2 * n[2], rows(page).size());
      // The records start at key 1, so the originals are keys 1..n and the imported copies
      // n+1..2n; their sorted value lines must be equal.
      assertEquals(values(n[0], n[1], 1, n[2]), values(n[0], n[1], n[2] + 1, 2 * n[2]));
    }
  }

  // Import error paths: an empty file; a header cell that is not the field's name; a text in a number column.
  @Test
  public void importRefusesAWrongColumnNameAndReportsANonNumber() throws Exception {
    int note = loadSample("Expenses");
    NotePage page = open(note);
    File file = tmp.newFile("a.csv");
    // The freshly created file is still empty at this point.
    menu(page, R.id.menu_import); // an empty file cannot be accepted
    android.content.Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
    shadowOf(page).receiveResult(picker, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
    ShadowLooper.idleMainLooper();
    android.widget.Button ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    // Either a hidden or a disabled OK counts as refusing.
    assertTrue(ok.getVisibility() != View.VISIBLE || !ok.isEnabled());
    ShadowDialog.getLatestDialog().dismiss();
    // "Cost" stands where the header must say "Amount"; the message must name the missing field,
    // and nothing may be inserted.
    Files.write(file.toPath(), "Date,Item,Cost,Category,Receipt\r\n,Tea,3,,\r\n".getBytes("UTF-8"));
    importFile(page, file);
    assertTrue(AppTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
        .contains(page.getString(R.string.msg_field_notfound, "Amount")));
    assertEquals(0, column(note, "C_DATA_KEY", null).size());

    // The second row puts "three" in the number column. The import reports that value but keeps
    // the first row, which it inserted before the bad one.
    Files.write(file.toPath(), "Date,Item,Amount,Category,Receipt\r\n,Tea,3,,\r\n,Cake,three,,\r\n".getBytes("UTF-8"));
    importFile(page, file);
    Dialog error = ShadowDialog.getLatestDialog();
    assertTrue(error.isShowing());
    assertTrue(AppTestSupport.texts(error.getWindow().getDecorView()).toString().contains("three"));
    assertEquals(Arrays.asList("Tea"), column(note, "C_FIELD_2", null)); // rows before the bad one stay
    assertEquals(1, rows(page).size());
  }

  // A row with a cell past the last field (a trailing comma) imports its fields like the rest.
  @Test
  public void importOfARowLongerThanTheHeaderKeepsItsFields() throws Exception {
    int note = loadSample("Expenses");
    NotePage page = open(note);
    File file = tmp.newFile("b.csv");
    // The first row has six cells for five headers; both rows must still import.
    Files.write(file.toPath(), "Date,Item,Amount,Category,Receipt\r\n,Tea,3,,,\r\n,Cake,4,,\r\n".getBytes("UTF-8"));
    importFile(page, file);
    assertEquals(Arrays.asList("Tea", "Cake"), column(note, "C_FIELD_2", null));
  }

  /**
   * A saved charset name that no charset has gives an empty first preview; once the charset spinner
   * gives text, OK is there and enabled, and the import goes through.
   */
  @Test
  public void importWithAnUnknownSavedCharsetCanBeConfirmed() throws Exception {
    int note = loadSample("Expenses");
    // The saved charset name matches no charset, so the first preview is empty.
    AppTestSupport.prefs().edit().putString("KEY_FILE_CHARSET", "NO-SUCH-CHARSET").commit();
    NotePage page = open(note);
    File file = tmp.newFile("a.csv");
    Files.write(file.toPath(), "Date,Item,Amount,Category,Receipt\r\n,Tea,3,,\r\n,Cake,4,,\r\n".getBytes("UTF-8"));
    menu(page, R.id.menu_import);
    android.content.Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
    shadowOf(page).receiveResult(picker, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
    ShadowLooper.idleMainLooper();
    AlertDialog condition = (AlertDialog) AppTestSupport.fragmentDialog(page, "TAG_IMPORT_CONDITION_DIALOG");
    Spinner charset = condition.findViewById(R.id.spn_charset);
    // The adapter's element type is not declared, hence the unchecked cast to find "UTF-8".
    charset.setSelection(((android.widget.ArrayAdapter<Object>) charset.getAdapter()).getPosition("UTF-8"));
    ShadowLooper.idleMainLooper();
    android.widget.Button ok = condition.getButton(DialogInterface.BUTTON_POSITIVE);
    assertTrue("OK is missing or disabled", ok.getVisibility() == View.VISIBLE && ok.isEnabled());
    ok.performClick();
    settle(page);
    assertEquals(Arrays.asList("Tea", "Cake"), column(note, "C_FIELD_2", null));
  }

  private static String shown(NotePage page) {
    // Text 1 of the page the pager shows, followed by the toolbar subtitle, for example "Ben 3
    // entries  ( 2 / 3 )".
    return pageTexts(page.findViewById(R.id.pager)).get(1) + " " + ((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.toolbar)).getSubtitle();
  }

  // On the wide screen: trash, restore and delete act on the record shown beside the list;
  // after a reload the pager stays on the same place, or on the last record when it was the last.
  /** A tap on an empty calendar day opens the editor on that date, with the other fields' defaults. */
  @Test
  public void emptyCalendarDayKeepsTheOtherDefaults() {
    int note = loadSample("To-do list");
    // Field 1's default value, which the editor must still fill in when the day picks the date.
    AppTestSupport.db().execSQL("UPDATE T_NOTE_FIELD SET C_DEFAULT_VALUE = ? WHERE C_NOTE_KEY = ?"
        + " AND C_FIELD_KEY = 1", new Object[] {"Call someone", note});
    AppTestSupport.setNoteInfo(note, "C_CALENDAR_SW_FLG", "1");
    NotePage page = open(note);
    clickRow(page, 2);  // the 3rd: no undated records come first
    android.content.Intent edit = shadowOf(page).getNextStartedActivityForResult().intent;
    NotePageEdit editor = AppTestSupport.start(NotePageEdit.class, edit);
    // Leaving the editor by the home button stores the record the check below reads.
    shadowOf(editor).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    // Row 2 is taken as day 3 of the current month, so the expected date is built from today's
    // year and month.
    String third = new java.text.SimpleDateFormat("yyyy-MM-03").format(new java.util.Date());
    assertEquals(Arrays.asList("Call someone|" + third), column(note, "C_FIELD_1||'|'||C_FIELD_2", null));
  }

  @Test
  @Config(qualifiers = "w800dp-h600dp")
  public void wideScreenTrashRestoreDeleteActOnTheShownRecord() {
    int note = loadSample("Contacts");
    for (String name : new String[] {"Ann", "Ben", "Cid"}) addRecord(note, "2026-01-01 00:00:00", "C_FIELD_1", name);
    NotePage page = open(note);
    clickRow(page, 1);
    // Row 1 is Ben, shown second of three beside the list.
    assertTrue(shown(page), shown(page).startsWith("Ben 3 entries  ( 2 / 3 )"));
    menu(page, R.id.menu_move_trash);
    settle(page);
    // After Ben is trashed, the pager stays at position 2, which now holds Cid.
    assertTrue(shown(page), shown(page).startsWith("Cid 2 entries  ( 2 / 2 )"));
    menu(page, R.id.menu_move_trash);
    settle(page);
    // Cid was last, so the pager falls back to the last remaining record, Ann.
    assertTrue(shown(page), shown(page).startsWith("Ann 1 entry  ( 1 / 1 )"));
    // IFNULL treats a flag that was never set as 0. In key order Ann is live and Ben and Cid are
    // trashed.
    assertEquals(Arrays.asList("0", "1", "1"), column(note, "IFNULL(C_DELETE_FLG, 0)", null));

    menu(page, R.id.menu_trash);
    settle(page);
    // The trash view lists Ben and Cid, with Ben shown first.
    assertTrue(shown(page), shown(page).startsWith("Ben 2 entries  ( 1 / 2 )"));
    menu(page, R.id.menu_restore);
    settle(page);
    assertEquals(Arrays.asList("0", "0", "1"), column(note, "IFNULL(C_DELETE_FLG, 0)", null));
    // Permanent delete acts on Cid, the record shown after the restore, once its confirmation is
    // accepted; the trash is then empty.
    menu(page, R.id.menu_delete);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle(page);
    assertEquals(Arrays.asList("Ann", "Ben"), column(note, "C_FIELD_1", null));
    assertEquals(0, rows(page).size());
    // With no records left, the next-page arrow is hidden.
    assertEquals(View.GONE, page.findViewById(R.id.img_pageNext).getVisibility());
  }
}
