package com.drarofen.notemade;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Steps of the record-list tests (NotePage): sample notes, records, opening the list, reading rows. */
final class NotePageSteps {

  private NotePageSteps() {
  }

  /**
   * Loads one sample note (by its title) through the sample menu of the loaded note list; returns
   * its key once the load is done and its message has run out.
   */
  static int loadSample(String title) {
    NoteTitle list = AppTestSupport.settle(AppTestSupport.start(NoteTitle.class,
        new Intent(RuntimeEnvironment.getApplication(), NoteTitle.class)));
    list.invalidateOptionsMenu();
    ShadowLooper.idleMainLooper();
    assertTrue(shadowOf(list).clickMenuItem(R.id.menu_sample));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = dialog.getListView();
    for (int i = 0; i < items.getCount(); i++) {
      if (title.equals(items.getItemAtPosition(i).toString())) {
        items.performItemClick(items.getChildAt(i), i, i);
      }
    }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppTestSupport.settle(list);
    AppTestSupport.letMessageRunOut(list);
    return noteKey(title);
  }

  static int noteKey(String title) {
    List<String> keys = AppTestSupport.rows("SELECT C_NOTE_KEY FROM T_NOTE_INFO WHERE C_NOTE_TITLE = ?", title);
    return keys.isEmpty() ? 0 : Integer.parseInt(keys.get(0));
  }

  /**
   * Adds a record as NotePageEdit's save does: next key, field values (NUMBER as REAL, "" when
   * empty), create/update time. {@code fields} alternate column name and value.
   */
  static int addRecord(int noteKey, String created, Object... fields) {
    return AppTestSupport.insertRecord(noteKey, -1, created, created, new String[0], fields);
  }

  static NotePage open(int noteKey) {
    return AppTestSupport.openRecordList(noteKey);
  }

  /** The texts of the record page the pager shows now. */
  static List<String> pageTexts(androidx.viewpager.widget.ViewPager pager) {
    androidx.fragment.app.Fragment f =
        (androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    return AppTestSupport.texts(f.getView());
  }

  static ListView list(NotePage page) {
    return page.findViewById(R.id.list_main);
  }

  /** The visible texts of each list row, joined by " | ". */
  static List<String> rows(NotePage page) {
    ListView list = list(page);
    ListAdapter adapter = list.getAdapter();
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      rows.add(String.join(" | ", AppTestSupport.texts(adapter.getView(i, null, list))));
    }
    return rows;
  }

  static void clickRow(NotePage page, int position) {
    ListView list = list(page);
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    ShadowLooper.idleMainLooper();
  }

  static void longClickRow(NotePage page, int position) {
    ListView list = list(page);
    page.onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
    ShadowLooper.idleMainLooper();
  }

  /** Column values of the note's records, by key order; null for live-only when trash is false. */
  static List<String> column(int noteKey, String column, String where) {
    return AppTestSupport.rows("SELECT " + column + " FROM T_NOTE_DATA_" + noteKey
        + (where == null ? "" : " WHERE " + where) + " ORDER BY C_DATA_KEY");
  }

  /** Export from the menu: picks the file type, answers the document picker with {@code out}. */
  static Intent export(NotePage page, int type, java.io.File out) {
    AppTestSupport.menu(page, R.id.menu_export);
    AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = types.getListView();
    items.performItemClick(items.getAdapter().getView(type, null, items), type, type);
    ShadowLooper.idleMainLooper();
    Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
    shadowOf(page).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(out)));
    AppTestSupport.settle(page);
    return picker;
  }

  /** Import from the menu: answers the file picker with {@code in} and accepts the conditions. */
  static Intent importFile(NotePage page, java.io.File in) {
    AppTestSupport.menu(page, R.id.menu_import);
    Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
    shadowOf(page).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(in)));
    ShadowLooper.idleMainLooper();
    ((AlertDialog) AppTestSupport.fragmentDialog(page, "TAG_IMPORT_CONDITION_DIALOG"))
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppTestSupport.settle(page);
    return picker;
  }

  static String read(java.io.File file) throws java.io.IOException {
    return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
  }
}
