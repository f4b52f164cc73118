package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.menu;
import static com.drarofen.notemade.AppTestSupport.rows;
import static com.drarofen.notemade.AppTestSupport.tapNavigation;
import static com.drarofen.notemade.AppTestSupport.tapRow;
import static com.drarofen.notemade.DesignerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** Rules under the designer jobs: trash and undo, what is saved, when leaving asks. */
@RunWith(RobolectricTestRunner.class)
public class NoteDesignerRulesTest {

  /**
   * Undo puts fields moved from scattered rows back where they were; a new field left in the
   * trash is not saved and gets no column, while an existing one is kept with flag 1.
   */
  @Test
  public void trashUndoAndWhatTheTrashSaves() throws Exception {
    int noteKey = makeNote(R.id.item_text, R.id.item_number, R.id.item_date, R.id.item_time,
        R.id.item_mail);
    NoteEdit edit = updateDesigner(noteKey);
    ListView list = edit.findViewById(R.id.list_field);
    add(edit, R.id.item_url);
    select(list, 1, 3, 5);
    menu(edit, R.id.menu_move_trash);
    assertEquals(Arrays.asList("Text", "Date", "Email"), rowNames(list));
    tapSnackbarAction(edit, "Undo");
    assertEquals(Arrays.asList("Text", "Number", "Date", "Time", "Email", "URL"), rowNames(list));

    rowMenu(edit, list, 5, R.id.menu_move_trash);  // the new URL field
    rowMenu(edit, list, 1, R.id.menu_move_trash);  // Number
    save(edit);
    assertEquals(Arrays.asList("Text|0", "Date|0", "Time|0", "Email|0", "Number|1"),
        rows("SELECT C_FIELD_NAME, C_DELETE_FLG FROM T_NOTE_FIELD WHERE C_NOTE_KEY=?"
            + " ORDER BY C_DELETE_FLG, C_FIELD_SEQ", "" + noteKey));
    assertEquals(Collections.emptyList(), rows("SELECT name FROM pragma_table_info('T_NOTE_DATA_"
        + noteKey + "') WHERE name='C_FIELD_7'"));
  }

  /** On a field page, undo of a move to the trash puts the page back at its place. */
  @Test
  public void fieldPageUndoPutsTheFieldBack() throws Exception {
    int noteKey = makeNote(R.id.item_text, R.id.item_date, R.id.item_time);
    NoteEdit edit = updateDesigner(noteKey);
    NoteField field = openField(edit, 1);
    menu(field, R.id.menu_move_trash);
    assertEquals("2 / 2", field.getSupportActionBar().getSubtitle());
    tapSnackbarAction(field, "Undo");
    assertEquals("2 / 3", field.getSupportActionBar().getSubtitle());
    field.onBackPressed();
    returnResult(edit, field);
    assertEquals(Arrays.asList("Text", "Date", "Time"),
        rowNames((ListView) edit.findViewById(R.id.list_field)));
    menu(edit, R.id.menu_cancel);  // nothing changed in the end: no question
    assertTrue(edit.isFinishing());
  }

  /**
   * Leaving asks only after a change: a pure reorder and a rename on a page count; a new note
   * without fields closes at once.
   */
  @Test
  public void leavingAsksOnlyAfterAChange() throws Exception {
    NoteEdit create = createDesigner();
    tapNavigation(create);
    assertTrue(create.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(create).getResultCode());

    int noteKey = makeNote(R.id.item_text, R.id.item_number);
    NoteEdit edit = updateDesigner(noteKey);
    ListView list = edit.findViewById(R.id.list_field);
    drag(edit, list, 1, 0);
    edit.onBackPressed();
    assertEquals(edit.getString(R.string.msg_edit_cancel),
        Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
    drag(edit, list, 1, 0);  // back to the saved order
    ShadowDialog.reset();
    menu(edit, R.id.menu_cancel);
    assertNull(ShadowDialog.getLatestDialog());
    assertTrue(edit.isFinishing());

    edit = updateDesigner(noteKey);
    NoteField field = openField(edit, 0);
    ((EditText) currentPage(field).findViewById(R.id.edit_field_name)).setText("Title");
    field.onBackPressed();
    returnResult(edit, field);
    menu(edit, R.id.menu_cancel);
    assertFalse(edit.isFinishing());
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Text", "Number"), rows("SELECT C_FIELD_NAME FROM T_NOTE_FIELD"
        + " WHERE C_NOTE_KEY=? ORDER BY C_FIELD_SEQ", "" + noteKey));
  }

  /** Select mode ends when its last ticked row is unticked. */
  @Test
  public void selectModeEndsWithItsLastTick() throws Exception {
    NoteEdit edit = createDesigner();
    add(edit, R.id.item_text, R.id.item_number);
    ListView list = edit.findViewById(R.id.list_field);
    select(list, 0, 1);
    assertEquals("2 selected", edit.getSupportActionBar().getTitle());
    tapRow(list, 0);
    tapRow(list, 1);
    assertEquals(edit.getString(R.string.title_create_note), edit.getSupportActionBar().getTitle());
    assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
  }

  /**
   * Wide screen: a rename on the page beside the list is a change. Done asks before saving it,
   * and BACK asks before dropping it.
   */
  @Test
  @Config(qualifiers = "w800dp-h600dp")
  public void wideScreenRenameAsksAndIsSaved() throws Exception {
    int noteKey = makeNote(R.id.item_text, R.id.item_number);
    NoteEdit edit = updateDesigner(noteKey);
    tapRow((ListView) edit.findViewById(R.id.list_field), 1);
    ((EditText) currentPage(edit).findViewById(R.id.edit_field_name)).setText("Weight");
    tapNavigation(edit);
    assertEquals(edit.getString(R.string.msg_note_update),
        Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
    edit.onBackPressed();
    assertEquals(edit.getString(R.string.msg_edit_cancel),
        Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
    save(edit);
    assertEquals(Arrays.asList("Text", "Weight"), rows("SELECT C_FIELD_NAME FROM T_NOTE_FIELD"
        + " WHERE C_NOTE_KEY=? ORDER BY C_FIELD_SEQ", "" + noteKey));
  }

  /** An imported column changed to Date & time keeps that type's defaults when saved. */
  @Test
  public void importedColumnTypeChangeKeepsTheNewDefaults() throws Exception {
    NoteTitle list = NoteListSteps.openList();
    Shadows.shadowOf(list).clickMenuItem(R.id.menu_import);
    NoteFileJobsTest.pick(list, Intent.ACTION_GET_CONTENT,
        NoteFileJobsTest.write(NoteFileJobsTest.testFile("when.csv"), "Title,When\nDune,x\n"));
    AppTestSupport.press(AppTestSupport.fragmentDialog(list, "TAG_IMPORT_CONDITION_DIALOG"),
        DialogInterface.BUTTON_POSITIVE);
    NoteEdit edit = AppTestSupport.start(NoteEdit.class, AppTestSupport.nextStarted(list, NoteEdit.class));
    NoteField field = openField(edit, 1);
    choose(currentPage(field).findViewById(R.id.txt_field_type_edit), 4);  // Date & time
    field.onBackPressed();
    returnResult(edit, field);
    NoteListSteps.saveDesign(edit);
    assertEquals(Arrays.asList("DATE_TIME|0\t\t0\t"), rows("SELECT C_FIELD_TYPE||'|'||C_DEFAULT_VALUE"
        + " FROM T_NOTE_FIELD WHERE C_FIELD_NAME='When'"));
  }

  /**
   * A multiple-choice field whose choice items are all swiped away still opens its default
   * dialog, with nothing to tick, and OK leaves the default empty.
   */
  @Test
  public void defaultOfAChoiceWithNoItemsLeftEndsEmpty() throws Exception {
    int noteKey = AppTestSupport.insertNote("Paints",
        new String[][] {{"CHOICE", "Colour", "", "Red", "Red", "1", "0\t0\t0"}});
    NoteEdit edit = updateDesigner(noteKey);
    NoteField field = openField(edit, 0);
    View page = currentPage(field);
    page.findViewById(R.id.btn_choice_item).performClick();
    ShadowLooper.idleMainLooper();
    Dialog items = AppTestSupport.fragmentDialog(field, "TAG_CHECK_ITEM_EDIT_DIALOG");
    swipeAway(items, 0);
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals("0", ((TextView) page.findViewById(R.id.txt_choice_item)).getText().toString());
    page.findViewById(R.id.txt_default).performClick();
    ShadowLooper.idleMainLooper();
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertEquals("", ((TextView) page.findViewById(R.id.txt_default)).getText().toString());
    field.onBackPressed();
    returnResult(edit, field);
    save(edit);
    assertEquals(Arrays.asList("|"), rows("SELECT C_CHOICE_ITEM, C_DEFAULT_VALUE FROM T_NOTE_FIELD"
        + " WHERE C_NOTE_KEY=?", "" + noteKey));
  }

  /**
   * A rename on the field page is handed back after the page was rebuilt from its saved state
   * (the process killed in the background), also for a field key above 127.
   */
  @Test
  public void fieldPageRebuiltFromSavedStateKeepsARename() throws Exception {
    int noteKey = AppTestSupport.insertNote("Books", new String[][] {{"TEXT", "Title"}});
    SQLiteDatabase db = AppTestSupport.db();
    db.execSQL("UPDATE T_NOTE_FIELD SET C_FIELD_KEY=200 WHERE C_NOTE_KEY=" + noteKey);
    db.execSQL("ALTER TABLE T_NOTE_DATA_" + noteKey + " RENAME COLUMN C_FIELD_1 TO C_FIELD_200");
    db.close();
    NoteEdit edit = updateDesigner(noteKey);
    tapRow((ListView) edit.findViewById(R.id.list_field), 0);
    Intent intent = parcelled(Shadows.shadowOf(edit).peekNextStartedActivityForResult().intent);
    Bundle state = new Bundle();
    Robolectric.buildActivity(NoteField.class, intent).setup().pause().stop().saveInstanceState(state);
    Parcel parcel = Parcel.obtain();
    parcel.writeBundle(state);
    parcel.setDataPosition(0);
    state = parcel.readBundle(getClass().getClassLoader());
    parcel.recycle();
    NoteField field = Robolectric.buildActivity(NoteField.class, parcelled(intent)).setup(state).get();
    ((EditText) currentPage(field).findViewById(R.id.edit_field_name)).setText("Author");
    tapNavigation(field);
    ArrayList<HashMap<String, Object>> main = (ArrayList<HashMap<String, Object>>)
        Shadows.shadowOf(field).getResultIntent().getSerializableExtra("KEY_LIST_MAIN");
    assertEquals("Author", main.get(0).get("C_FIELD_NAME"));
  }

  /** Swipes row {@code row} of a dialog's choice list sideways past half its width, as a finger does. */
  private static void swipeAway(Dialog dialog, int row) {
    ListView list = dialog.findViewById(R.id.list_main);
    View text = list.getChildAt(row).findViewById(R.id.txt_value);
    int[] loc = new int[2];
    text.getLocationInWindow(loc);
    float x = loc[0] + 10;
    float y = loc[1] + text.getHeight() / 2f;
    View decor = dialog.getWindow().getDecorView();
    long t = SystemClock.uptimeMillis();
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 1; i <= 10; i++) {
      pump(30);
      decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
          MotionEvent.ACTION_MOVE, x + list.getWidth() * 0.08f * i, y, 0));
    }
    decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
        MotionEvent.ACTION_UP, x + list.getWidth() * 0.8f, y, 0));
    pump(1000);
  }
}
