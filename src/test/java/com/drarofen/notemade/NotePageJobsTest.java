package com.drarofen.notemade;

import static com.drarofen.notemade.NotePageSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Locale;

/** Jobs of the record list (NotePage), J40-J53, run from its screen and controls. */
@RunWith(RobolectricTestRunner.class)
public class NotePageJobsTest {

  @Before
  public void locale() {
    Locale.setDefault(Locale.US);
  }

  /** Types a task into a new record started from {@code page} and saves it with the done icon. */
  private static void saveNewTask(NotePage page, String task) {
    Intent edit = shadowOf(page).getNextStartedActivityForResult().intent;
    assertEquals(NotePageEdit.class.getName(), edit.getComponent().getClassName());
    assertEquals(Defines.EditMode.CREATE, edit.getSerializableExtra("KEY_EDIT_MODE"));
    NotePageEdit editor = AppTestSupport.start(NotePageEdit.class, edit);
    if (task != null) ((EditText) editor.getWindow().getDecorView().findViewWithTag("txt_0")).setText(task);
    shadowOf(editor).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    shadowOf(page).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    settle(page);
  }

  // J40: add records from the button, and from an empty day of the month calendar.
  @Test
  public void j40AddRecords() {
    int note = loadSample("To-do list");
    NotePage page = open(note);
    assertTrue(AppTestSupport.texts(page.getWindow().getDecorView()).contains(page.getString(R.string.msg_list_empty)));
    page.findViewById(R.id.new_data).performClick();
    saveNewTask(page, "Buy milk");
    page.findViewById(R.id.new_data).performClick();
    saveNewTask(page, "Call Ann");
    assertEquals(Arrays.asList("Buy milk", "Call Ann"), column(note, "C_FIELD_1", null));
    assertEquals(2, rows(page).size());
    assertTrue(rows(page).toString(), rows(page).get(0).startsWith("Buy milk"));

    setNoteInfo(note, "C_CALENDAR_SW_FLG", "1");
    page = open(note);
    // Month view: undated records first, then one row per day; tap the row of the 3rd.
    assertEquals(2 + java.util.Calendar.getInstance().getActualMaximum(java.util.Calendar.DAY_OF_MONTH), rows(page).size());
    clickRow(page, 2 + 2);
    saveNewTask(page, "Dentist");
    String third = new java.text.SimpleDateFormat("yyyy-MM-03").format(new java.util.Date());
    assertEquals(Arrays.asList("", "", third), column(note, "C_FIELD_2", null));
    assertTrue(rows(page).toString(), rows(page).get(4).contains("Dentist"));
  }

  /** Three to-do records with tasks, due dates and priorities. */
  private static int todoNote() {
    int note = loadSample("To-do list");
    addRecord(note, "2026-01-01 10:00:00", "C_FIELD_1", "Buy milk", "C_FIELD_2", "2026-03-05", "C_FIELD_4", "High",
        "C_FIELD_5", "eggs\t0\tbread\t1");
    addRecord(note, "2026-01-02 10:00:00", "C_FIELD_1", "Call Ann", "C_FIELD_2", "2026-03-20", "C_FIELD_4", "Low");
    addRecord(note, "2026-01-03 10:00:00", "C_FIELD_1", "Pay rent", "C_FIELD_2", "2026-04-01", "C_FIELD_4", "Medium");
    return note;
  }

  private static java.util.List<String> pageTexts(androidx.viewpager.widget.ViewPager pager) {
    androidx.fragment.app.Fragment f = (androidx.fragment.app.Fragment)
        pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    return AppTestSupport.texts(f.getView());
  }

  // J41: tap a row, the viewer opens on that record and pages to the next; back reloads the list.
  @Test
  public void j41OpenAndPageThroughRecords() {
    int note = todoNote();
    NotePage page = open(note);
    clickRow(page, 1);
    Intent view = shadowOf(page).getNextStartedActivityForResult().intent;
    assertEquals(NotePageView.class.getName(), view.getComponent().getClassName());
    NotePageView viewer = AppTestSupport.start(NotePageView.class, view);
    androidx.appcompat.widget.Toolbar bar = viewer.findViewById(R.id.toolbar);
    assertEquals("2 / 3", bar.getSubtitle().toString());
    androidx.viewpager.widget.ViewPager pager = viewer.findViewById(R.id.pager);
    assertTrue(pageTexts(pager).toString(), pageTexts(pager).contains("Call Ann"));
    pager.setCurrentItem(2);
    ShadowLooper.idleMainLooper();
    assertEquals("3 / 3", bar.getSubtitle().toString());
    assertTrue(pageTexts(pager).toString(), pageTexts(pager).contains("Pay rent"));
    viewer.onBackPressed();
    shadowOf(page).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
    settle(page);
    assertEquals(3, rows(page).size());
  }

  // J42: a keyword filters on the fields shown in the rows only; collapsing the search clears it.
  @Test
  public void j42Search() {
    int note = todoNote();
    NotePage page = open(note);
    android.view.MenuItem item = ((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.toolbar)).getMenu()
        .findItem(R.id.menu_search);
    item.expandActionView();
    androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView) item.getActionView();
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
    item.collapseActionView();
    settle(page);
    assertEquals(3, rows(page).size());
  }
}
