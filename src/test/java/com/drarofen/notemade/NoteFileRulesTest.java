/*
 * Drives backup, restore and import end to end through the note list screen and checks the files
 * and tables they leave behind. Backup files are read back by unzipping them and splitting the CSV
 * into its tag-delimited sections. Restore tests then inspect T_NOTE_INFO, T_NOTE_FIELD and the
 * per-note T_NOTE_DATA_n tables with SQL. Import tests pass a picked file through the condition
 * dialog, the field designer and back to the list, whose next started NoteSettings intent carries
 * the new note's key. Each test builds its own notes first, so none relies on data from another.
 */
package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.nextStarted;
import static com.drarofen.notemade.AppTestSupport.press;
import static com.drarofen.notemade.AppTestSupport.returnResult;
import static com.drarofen.notemade.AppTestSupport.rows;
import static com.drarofen.notemade.NoteFileJobsTest.*;
import static com.drarofen.notemade.NoteListSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules backup, restore and import rest on: file sections, key remapping, column and header handling. */
@RunWith(RobolectricTestRunner.class)
public class NoteFileRulesTest {

  @Before
  public void setUp() {
    // Pins the default locale so any locale-dependent text the app produces matches the English
    // strings and formats these assertions expect.
    Locale.setDefault(Locale.US);
  }

  /**
   * Takes the text of the first unzipped entry (element 1 of its array) and turns CRLF line ends
   * into LF, so callers can split on a plain newline; the backup's CSV must be the first entry in
   * the archive.
   */
  private static String csvOf(File nmd) throws IOException {
    return unzip(nmd).get(0)[1].replace("\r\n", "\n");
  }

  @Test
  public void backupSections_aNoteWithoutRecordsAndImageBackupOff() throws IOException {
    // With image backup off, the archive should hold the CSV entry alone, even though a record
    // points at a photo file.
    AppTestSupport.prefs().edit().putString("KEY_IMAGE_BACKUP_FLG", "0").commit();
    File cover = photo("IMG_NOTE_MADE_20240303_030303.jpg");
    makeNote("Books", 1, BOOK_FIELDS, new String[][] {{"Dune", "9.5", cover.getAbsolutePath()}});
    makeNote("Empty", 2, BOOK_FIELDS, new String[][] {});
    NoteTitle list = openList();
    File nmd = testFile("a.nmd");
    backup(list, nmd);

    List<String[]> entries = unzip(nmd);
    assertEquals("no image is zipped with image backup off", 1, entries.size());
    String[] lines = csvOf(nmd).split("\n");
    // Keeps only the section tag lines: one BackupList section, then an Info, a Field and a Data
    // section for each of the two notes, in that order.
    String[] tags = Arrays.stream(lines).filter(l -> l.startsWith("<")).toArray(String[]::new);
    assertEquals(Arrays.asList("<BackupList>", "</BackupList>",
        "<BackupNoteInfo>", "</BackupNoteInfo>", "<BackupNoteField>", "</BackupNoteField>",
        "<BackupNoteData>", "</BackupNoteData>",
        "<BackupNoteInfo>", "</BackupNoteInfo>", "<BackupNoteField>", "</BackupNoteField>",
        "<BackupNoteData>", "</BackupNoteData>"), Arrays.asList(tags));
    // The note without records has an empty data section: no header row.
    assertEquals("</BackupNoteData>", lines[lines.length - 1]);
    assertEquals("<BackupNoteData>", lines[lines.length - 2]);
    // Four lines from the end is the last row of the second note's field section, which holds the
    // PHOTO field named Cover.
    assertTrue(lines[lines.length - 4].startsWith("2,3,3,PHOTO,Cover"));
  }

  @Test
  public void backupAndRestoreMatchWholeColumnNames_textInField1BesidePhoto11AndNumber12() throws IOException {
    // Twelve TEXT fields F1 to F12, then fields 11 and 12 become PHOTO and NUMBER; C_FIELD_1 is a
    // prefix of C_FIELD_10 to C_FIELD_12, so matching columns by the start of their names would
    // confuse field 1 with these.
    String[][] fields = new String[12][];
    String[] record = new String[12];
    for (int i = 0; i < 12; i++) {
      fields[i] = new String[] {"TEXT", "F" + (i + 1)};
      record[i] = "t" + (i + 1);
    }
    fields[10] = new String[] {"PHOTO", "Cover"};
    fields[11] = new String[] {"NUMBER", "Price"};
    File cover = photo("IMG_NOTE_MADE_20240404_040404.jpg");
    record[0] = "Dune";
    record[10] = cover.getAbsolutePath();
    record[11] = "3";
    makeNote("Wide", 1, fields, new String[][] {record});
    NoteTitle list = openList();
    File nmd = testFile("w.nmd");
    backup(list, nmd);
    String csv = csvOf(nmd);
    // The data row starts with its data key 1 and then each field in order: field 1 keeps Dune,
    // field 11 the photo path and field 12 the number written as 3.0.
    assertTrue(csv, csv.contains("\n1,Dune,t2,t3,t4,t5,t6,t7,t8,t9,t10," + cover.getAbsolutePath() + ",3.0,"));
    // Lets the backup message leave the screen so the restore message checked next is the one
    // found.
    AppTestSupport.letMessageRunOut(list);

    restore(list, nmd);
    assertTrue(screen(list).contains(list.getString(R.string.msg_restore_end)));
    // Note key 1 is taken, so the restored copy lands in T_NOTE_DATA_2, and fields 1, 10 and 12
    // must each hold their own value.
    assertEquals(Arrays.asList("Dune|t10|3.0"), rows("SELECT C_FIELD_1||'|'||C_FIELD_10||'|'||C_FIELD_12 FROM T_NOTE_DATA_2"));
  }

  @Test
  public void restoreGivesNewKeysAfterTheLargestAndSeqsAfterTheLiveNotes() throws IOException {
    makeNote("Books", 1, BOOK_FIELDS, new String[][] {{"Dune", "9.5", ""}});
    makeNote("Films", 2, new String[][] {{"NUMBER", "Stars"}, {"DATE", "Seen"}}, new String[][] {{"4", "2024-03-01"}});
    makeNote("Old", 3, BOOK_FIELDS, new String[][] {});
    // Note 3 goes to the trash with sequence 9, so the largest key (3) and the live notes'
    // sequences (1 and 2) tell different stories.
    AppTestSupport.setNoteInfo(3, "C_DELETE_FLG", 1, "C_NOTE_SEQ", 9);
    SQLiteDatabase db = AppTestSupport.db();
    // Note 2's second field gets key 7 in both T_NOTE_FIELD and its data column, so the assertions
    // can show field keys carried over with their gap.
    db.execSQL("UPDATE T_NOTE_FIELD SET C_FIELD_KEY=7 WHERE C_NOTE_KEY=2 AND C_FIELD_KEY=2");
    db.execSQL("ALTER TABLE T_NOTE_DATA_2 RENAME COLUMN C_FIELD_2 TO C_FIELD_7");
    db.close();
    NoteTitle list = openList();
    File nmd = testFile("k.nmd");
    backup(list, nmd);

    restore(list, nmd, "Books");
    // Only Films comes back: it gets key 4, one past the largest key counting the trashed note,
    // and sequence 3, one past the live notes' 2 rather than past the trashed note's 9.
    assertEquals(Arrays.asList("1:1:Books", "2:2:Films", "3:9:Old", "4:3:Films"),
        rows("SELECT C_NOTE_KEY||':'||C_NOTE_SEQ||':'||C_NOTE_TITLE FROM T_NOTE_INFO ORDER BY C_NOTE_KEY"));
    assertEquals(Arrays.asList("1:NUMBER", "7:DATE"),
        rows("SELECT C_FIELD_KEY||':'||C_FIELD_TYPE FROM T_NOTE_FIELD WHERE C_NOTE_KEY=4 ORDER BY C_FIELD_SEQ"));
    assertEquals(Arrays.asList("1|4.0|2024-03-01"),
        rows("SELECT C_DATA_KEY||'|'||C_FIELD_1||'|'||C_FIELD_7 FROM T_NOTE_DATA_4"));
    // The trashed Old note stays off the list, and the restored Films follows the two live notes.
    assertEquals(Arrays.asList("Books", "Films", "Films"), cardTitles(list));
  }

  @Test
  public void restoreOfABackupWithAMissingSectionReportsIt() throws IOException {
    File broken = testFile("broken.nmd");
    broken.getParentFile().mkdirs();
    // A hand-made backup whose CSV has list and info sections, then an unknown tag, with no field
    // or data sections.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(broken))) {
      zip.putNextEntry(new ZipEntry("NOTE_MADE_BACKUP_DATA.csv"));
      zip.write(("<BackupList>\r\n5,Lost\r\n</BackupList>\r\n<BackupNoteInfo>\r\nC_NOTE_KEY,C_NOTE_TITLE\r\n5,Lost\r\n"
          + "</BackupNoteInfo>\r\n<Something>\r\n").getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    NoteTitle list = openList();
    restore(list, broken);
    // Restore must end in a dialog showing just the failure message and an OK button.
    assertEquals(Arrays.asList(list.getString(R.string.msg_restore_ng), list.getString(android.R.string.ok)),
        AppTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
  }

  @Test
  public void importWithoutATitleRow_tabSeparatedTxtGetsNumberedFieldsAndEveryRow() throws IOException {
    File txt = write(testFile("list.txt"), "Name\tQty\nApple\t3\nPear\t5\n");
    NoteTitle list = openList();
    shadowOf(list).clickMenuItem(R.id.menu_import);
    pick(list, Intent.ACTION_GET_CONTENT, txt);
    android.app.Dialog condition = AppTestSupport.fragmentDialog(list, "TAG_IMPORT_CONDITION_DIALOG");
    // A .txt file preselects TAB, position 1 in the delimiter spinner.
    assertEquals("a .txt file starts on TAB", 1,
        ((Spinner) condition.findViewById(R.id.spn_delimiter)).getSelectedItemPosition());
    ((CheckBox) condition.findViewById(R.id.chk_first_row_title)).setChecked(false);
    // With the title-row box cleared, the first line counts as data: fields get numbered default
    // names and the Name/Qty line is imported as a record.
    press(condition, DialogInterface.BUTTON_POSITIVE);
    Intent importing = nextStarted(list, NoteEdit.class);
    // The chosen delimiter travels to the designer as KEY_DELIMITER.
    assertEquals("\t", importing.getStringExtra("KEY_DELIMITER"));

    NoteEdit edit = AppTestSupport.start(NoteEdit.class, importing);
    String text = list.getString(R.string.field_text);
    // Default names are the localized text-field label followed by a running number: label1 and
    // label2 for two columns.
    assertEquals(Arrays.asList(text + "1", text + "2"), fieldNames(edit));
    saveDesign(edit);
    returnResult(list, importing, edit);
    // The list opens NoteSettings for the new note next, and that intent gives the key that names
    // its data table.
    int key = nextStarted(list, NoteSettings.class).getIntExtra("C_NOTE_KEY", 0);
    // All three lines arrive in order, header line included, stored in columns C_FIELD_2 and
    // C_FIELD_3.
    assertEquals(Arrays.asList("Name|Qty", "Apple|3", "Pear|5"),
        rows("SELECT C_FIELD_2||'|'||C_FIELD_3 FROM T_NOTE_DATA_" + key + " ORDER BY C_DATA_KEY"));
  }

  /**
   * A row shorter than the first imports into a new note with empty cells where it lacks columns,
   * as the preview shows it.
   */
  @Test
  public void importOfAShortRowLeavesItsMissingCellsEmpty() throws IOException {
    // Bob's row has two cells against the three in the header row.
    File csv = write(testFile("people.csv"), "Name,Age,City\nAnn,30,Rome\nBob,41\n");
    NoteTitle list = openList();
    shadowOf(list).clickMenuItem(R.id.menu_import);
    pick(list, Intent.ACTION_GET_CONTENT, csv);
    press(AppTestSupport.fragmentDialog(list, "TAG_IMPORT_CONDITION_DIALOG"), DialogInterface.BUTTON_POSITIVE);
    Intent importing = nextStarted(list, NoteEdit.class);
    NoteEdit edit = AppTestSupport.start(NoteEdit.class, importing);
    saveDesign(edit);
    returnResult(list, importing, edit);
    int key = nextStarted(list, NoteSettings.class).getIntExtra("C_NOTE_KEY", 0);
    // The result Bob|41| needs C_FIELD_4 to be an empty string, since a NULL would make the whole
    // concatenation NULL.
    assertEquals(Arrays.asList("Ann|30|Rome", "Bob|41|"),
        rows("SELECT C_FIELD_2||'|'||C_FIELD_3||'|'||C_FIELD_4 FROM T_NOTE_DATA_" + key + " ORDER BY C_DATA_KEY"));
  }
}
