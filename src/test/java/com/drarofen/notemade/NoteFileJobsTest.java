/*
 * Runs backup, restore and CSV import end to end under Robolectric. The tests seed notes, drive
 * the list screen's menu, and answer the document picker intents with local files. The static
 * helpers are shared: the designer tests call pick, write and testFile too. backup and restore run
 * their steps in different orders: backup confirms the note choice before the picker, and restore
 * picks the file first. unzip reads an archive back, so the tests can check its entry order and
 * contents, and other assertions query the database directly.
 */
package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.nextStarted;
import static com.drarofen.notemade.AppTestSupport.press;
import static com.drarofen.notemade.AppTestSupport.returnResult;
import static com.drarofen.notemade.AppTestSupport.rows;
import static com.drarofen.notemade.NoteListSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Backup, restore and CSV import, with the test playing the document picker. */
@RunWith(RobolectricTestRunner.class)
public class NoteFileJobsTest {

  /**
   * Records passed to makeNote give their values in this field order, so in {"Dune", "9.5", path}
   * the 9.5 is Price and the path is Cover.
   */
  static final String[][] BOOK_FIELDS = {{"TEXT", "Title"}, {"NUMBER", "Price"}, {"PHOTO", "Cover"}};

  @Before
  public void setUp() {
    // Set before each test so that any locale-dependent formatting of numbers such as 9.5 does not
    // follow the host machine's locale.
    Locale.setDefault(Locale.US);
  }

  /** A photo file as the record screen saves one, in the app's image folder. */
  static File photo(String name) throws IOException {
    // The folder is resolved through Utils with the test preferences, the same call the app makes,
    // so the backup finds the photo there.
    File dir = new File(Utils.getImageSaveFolder(RuntimeEnvironment.getApplication(), AppTestSupport.prefs()));
    File f = new File(dir, name);
    // The content is "JPEG-BYTES-" plus the name, so the bytes read back after zipping or
    // restoring show which file arrived.
    write(f, "JPEG-BYTES-" + name);
    return f;
  }

  static File write(File f, String text) throws IOException {
    // Creates missing parents such as the "picked" folder; the result of mkdirs is ignored, so a
    // folder that already exists is fine.
    f.getParentFile().mkdirs();
    // An existing file is truncated, so write(f, "") leaves an empty file, and try-with-resources
    // closes the stream even if the write fails.
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return f;
  }

  static File testFile(String name) {
    // Picked files live under "picked/" in the files folder, apart from the app's image folder.
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked/" + name);
  }

  /** Plays the document picker: answers the intent {@code from} started with {@code file}. */
  static Intent pick(Activity from, String action, File file) {
    // Robolectric's getNextStartedActivity takes the intent off the queue, and the action check
    // catches a flow that asked for the other picker. If nothing was started, asked is null and
    // getAction throws.
    Intent asked = shadowOf(from).getNextStartedActivity();
    assertEquals(action, asked.getAction());
    // Answers with RESULT_OK and a file: URI as data, the form a picker hands back.
    shadowOf(from).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    // Runs the main looper's pending work, so any dialog the result opens is already up when pick
    // returns.
    ShadowLooper.idleMainLooper();
    return asked;
  }

  /** In the note choice dialog shown last (all ticked), unticks the {@code skip} titles and presses OK. */
  static void confirmNotes(String... skip) {
    AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
    // Makes the shadow list build its rows, so performItemClick below has rows to click.
    shadowOf(choose.getListView()).populateItems();
    for (String title : skip) {
      // Each skip title is compared by equals with every item. A duplicate title untoggles every
      // matching row, and a title that is missing changes nothing.
      for (int i = 0; i < choose.getListView().getAdapter().getCount(); i++) {
        if (title.equals(choose.getListView().getAdapter().getItem(i))) {
          shadowOf(choose.getListView()).performItemClick(i);
        }
      }
    }
    // OK is pressed even when skip is empty, which confirms every note.
    press(choose, DialogInterface.BUTTON_POSITIVE);
  }

  /** Backs up the notes of the list via the menu, unticking {@code skip} titles, into {@code file}. */
  static Intent backup(NoteTitle list, File file, String... skip) {
    shadowOf(list).clickMenuItem(R.id.menu_backup);
    confirmNotes(skip);
    try {
      // IOException is rethrown as AssertionError because backup declares no checked exceptions.
      write(file, ""); // the picker creates the document it hands back
    } catch (IOException e) {
      throw new AssertionError(e);
    }
    // Returns the picker intent, so callers can check the suggested document title.
    Intent asked = pick(list, Intent.ACTION_CREATE_DOCUMENT, file);
    settle(list);
    return asked;
  }

  /** The entries of a zip file: name, then text. */
  static List<String[]> unzip(File zip) throws IOException {
    List<String[]> out = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
      ZipEntry e;
      while ((e = in.getNextEntry()) != null) {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        // read gives -1 at the end of an entry, which ends the loop; each entry is copied in
        // 1024-byte chunks.
        while ((n = in.read(b)) > 0) {
          buf.write(b, 0, n);
        }
        // Every entry is decoded as UTF-8 text. The CSV is text, and so are the photos written by
        // photo().
        out.add(new String[] {e.getName(), buf.toString("UTF-8")});
      }
    }
    return out;
  }

  /** Restores from {@code file} via the menu, unticking {@code skip} titles. */
  static void restore(NoteTitle list, File file, String... skip) {
    shadowOf(list).clickMenuItem(R.id.menu_restore);
    pick(list, Intent.ACTION_GET_CONTENT, file);
    confirmNotes(skip);
    settle(list);
  }

  @Test
  public void backUpChosenNotesWithRecordsAndAPhoto() throws IOException {
    File cover = photo("IMG_NOTE_MADE_20240101_101010.jpg");
    makeNote("Books", 1, BOOK_FIELDS, new String[][] {
        {"Dune", "9.5", cover.getAbsolutePath()}, {"Emma", "7", ""}});
    makeNote("Films", 2, BOOK_FIELDS, new String[][] {{"Heat", "8", ""}});
    makeNote("Games", 3, BOOK_FIELDS, new String[][] {});
    NoteTitle list = openList();
    File nmd = testFile("NOTE_MADE_BACKUP.nmd");

    // Films is unticked, so only Books (key 1) and Games (key 3) are backed up.
    Intent asked = backup(list, nmd, "Films");
    assertEquals("NOTE_MADE_BACKUP.nmd", asked.getStringExtra(Intent.EXTRA_TITLE));
    assertTrue(screen(list).contains(list.getString(R.string.msg_backup_end)));
    List<String[]> entries = unzip(nmd);
    // Exactly two entries, the CSV and then Dune's cover. Emma's empty cover and Games, which has
    // no records, add none.
    assertEquals(2, entries.size());
    assertEquals("NOTE_MADE_BACKUP_DATA.csv", entries.get(0)[0]);
    assertEquals("IMG_NOTE_MADE_20240101_101010.jpg", entries.get(1)[0]);
    assertEquals("JPEG-BYTES-IMG_NOTE_MADE_20240101_101010.jpg", entries.get(1)[1]);
    String csv = entries.get(0)[1].replace("\r\n", "\n");
    assertTrue(csv, csv.startsWith("<BackupList>\n1,Books\n3,Games\n</BackupList>\n<BackupNoteInfo>\n"));
    assertTrue(csv, csv.contains("1,Dune,9.5," + cover.getAbsolutePath() + ","));
    // The price 7 is written as 7.0 in the backup.
    assertTrue(csv, csv.contains("2,Emma,7.0,,"));
    assertFalse(csv, csv.contains("Heat"));
    // The CSV is built in the work folder and must be gone once it is zipped.
    assertFalse("the work file was left", new File(Utils.getWorkFolder(list), "NOTE_MADE_BACKUP_DATA.csv").exists());

    // Harmless try: cancel the picker: nothing is written.
    File other = testFile("other.nmd");
    // OK is pressed with every note ticked, then the picker is cancelled with no data, and no file
    // may appear.
    shadowOf(list).clickMenuItem(R.id.menu_backup);
    press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    Intent again = shadowOf(list).getNextStartedActivity();
    shadowOf(list).receiveResult(again, Activity.RESULT_CANCELED, null);
    settle(list);
    assertFalse(other.exists());
  }

  @Test
  public void restoreNotesFromABackupFile() throws IOException {
    File cover = photo("IMG_NOTE_MADE_20240202_020202.jpg");
    makeNote("Books", 1, BOOK_FIELDS, new String[][] {
        {"Dune", "9.5", cover.getAbsolutePath()}, {"Emma", "7", ""}});
    makeNote("Films", 2, BOOK_FIELDS, new String[][] {{"Heat", "8", ""}});
    NoteTitle list = openList();
    File nmd = testFile("NOTE_MADE_BACKUP.nmd");
    backup(list, nmd);
    AppTestSupport.letMessageRunOut(list);
    // The photo is deleted, so only the archive can bring it back.
    assertTrue(cover.delete());

    // Harmless try: a file that is no backup.
    File text = write(testFile("notes.txt"), "just some text\n");
    shadowOf(list).clickMenuItem(R.id.menu_restore);
    pick(list, Intent.ACTION_GET_CONTENT, text);
    Dialog error = ShadowDialog.getLatestDialog();
    assertTrue(error.isShowing());
    // The error text must name the CSV entry the app looks for in a backup.
    assertTrue(AppTestSupport.texts(error.getWindow().getDecorView()).toString(),
        AppTestSupport.texts(error.getWindow().getDecorView()).toString().contains("NOTE_MADE_BACKUP_DATA.csv"));
    press(error, DialogInterface.BUTTON_POSITIVE);
    // The failed restore added nothing: still two notes.
    assertEquals(2, rows("SELECT C_NOTE_KEY FROM T_NOTE_INFO").size());

    restore(list, nmd, "Films");
    assertTrue(screen(list).contains(list.getString(R.string.msg_restore_end)));
    // The restored Books appears as a new card after the two existing notes.
    assertEquals(Arrays.asList("Books", "Films", "Books"), cardTitles(list));
    // The restored note gets key 3 with sequence 3, after the two notes already there.
    assertEquals(Arrays.asList("3:3"), rows("SELECT C_NOTE_KEY||':'||C_NOTE_SEQ FROM T_NOTE_INFO WHERE C_NOTE_KEY>2"));
    // Field keys, types and names are copied unchanged from the original Books.
    assertEquals(rows("SELECT C_FIELD_KEY||C_FIELD_TYPE||C_FIELD_NAME FROM T_NOTE_FIELD WHERE C_NOTE_KEY=1"),
        rows("SELECT C_FIELD_KEY||C_FIELD_TYPE||C_FIELD_NAME FROM T_NOTE_FIELD WHERE C_NOTE_KEY=3"));
    assertEquals(Arrays.asList("1:Dune:9.5", "2:Emma:7.0"),
        rows("SELECT C_DATA_KEY||':'||C_FIELD_1||':'||C_FIELD_2 FROM T_NOTE_DATA_3 ORDER BY C_DATA_KEY"));
    String restored = rows("SELECT C_FIELD_3 FROM T_NOTE_DATA_3 WHERE C_DATA_KEY=1").get(0);
    // The cover path is rewritten to a content URI of the app's file provider.
    assertTrue(restored, restored.startsWith("content://com.drarofen.notemade.fileprovider/"));
    // The photo file is recreated in place with its original bytes.
    assertTrue(cover.exists());
    assertEquals("JPEG-BYTES-IMG_NOTE_MADE_20240202_020202.jpg",
        new String(java.nio.file.Files.readAllBytes(cover.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void importACsvFileAsANewNote_andAnEmptyFileOffersNoOk() throws IOException {
    NoteTitle list = openList();
    // Harmless try: an empty file.
    shadowOf(list).clickMenuItem(R.id.menu_import);
    Intent asked = pick(list, Intent.ACTION_GET_CONTENT, write(testFile("empty.csv"), ""));
    // The picker is asked for plain text or CSV files.
    assertEquals(Arrays.asList("text/plain", "text/comma-separated-values", "text/csv"),
        Arrays.asList(asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
    Dialog condition = AppTestSupport.fragmentDialog(list, "TAG_IMPORT_CONDITION_DIALOG");
    android.widget.Button ok = ((AlertDialog) condition).getButton(DialogInterface.BUTTON_POSITIVE);
    // With an empty file, OK is either hidden or disabled.
    assertTrue("an empty file offers OK", ok.getVisibility() != android.view.View.VISIBLE || !ok.isEnabled());
    press(condition, DialogInterface.BUTTON_NEGATIVE);
    // Cancel starts nothing.
    assertNull(shadowOf(list).getNextStartedActivity());

    // The quoted "A, top" holds a comma, so it must stay one value, not split into two columns.
    File csv = write(testFile("books.csv"), "Title,Price,Shelf\nDune,9.5,\"A, top\"\nEmma,7,B\n");
    shadowOf(list).clickMenuItem(R.id.menu_import);
    pick(list, Intent.ACTION_GET_CONTENT, csv);
    condition = AppTestSupport.fragmentDialog(list, "TAG_IMPORT_CONDITION_DIALOG");
    TextView preview = condition.findViewById(R.id.txt_file_preview);
    assertTrue(preview.getText().toString().startsWith("Title,Price,Shelf\nDune"));
    press(condition, DialogInterface.BUTTON_POSITIVE);
    // The designer opens in IMPORT mode with the comma as delimiter.
    Intent importing = nextStarted(list, NoteEdit.class);
    assertEquals(Defines.EditMode.IMPORT, importing.getSerializableExtra("KEY_EDIT_MODE"));
    assertEquals(",", importing.getStringExtra("KEY_DELIMITER"));

    NoteEdit edit = AppTestSupport.start(NoteEdit.class, importing);
    assertEquals(Arrays.asList("Title", "Price", "Shelf"), fieldNames(edit));
    saveDesign(edit);
    returnResult(list, importing, edit);
    Intent settings = nextStarted(list, NoteSettings.class);
    // The new note's key comes from the settings intent, with 0 if it is missing.
    int key = settings.getIntExtra("C_NOTE_KEY", 0);
    // Field keys start at 2 here, Title 2 to Shelf 4, and the data columns use the same numbers.
    assertEquals(Arrays.asList("2:Title", "3:Price", "4:Shelf"), rows(
        "SELECT C_FIELD_KEY||':'||C_FIELD_NAME FROM T_NOTE_FIELD WHERE C_NOTE_KEY=? ORDER BY C_FIELD_SEQ", "" + key));
    // The imported price stays "7", with no ".0" added as in the backup.
    assertEquals(Arrays.asList("1|Dune|9.5|A, top", "2|Emma|7|B"), rows(
        "SELECT C_DATA_KEY||'|'||C_FIELD_2||'|'||C_FIELD_3||'|'||C_FIELD_4 FROM T_NOTE_DATA_" + key + " ORDER BY 1"));
    NoteSettings set = AppTestSupport.start(NoteSettings.class, settings);
    AppTestSupport.pressBack(set);
    returnResult(list, settings, set);
    // The one new card takes the app's default note title.
    assertEquals(Arrays.asList(list.getString(R.string.my_note)), cardTitles(list));
    // The card's sub text reads 2, the number of data rows in the CSV.
    assertEquals("2", ((TextView) card(list, list.getString(R.string.my_note)).findViewById(R.id.txt_sub)).getText().toString());
  }

  /** The field names the designer lists. */
  static List<String> fieldNames(NoteEdit edit) {
    // Reads the txt_name text of each row in the designer's field list.
    return AppTestSupport.rowTexts(edit.findViewById(R.id.list_field), R.id.txt_name);
  }
}
