package com.drarofen.notemade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** DbHelper: the schema of a fresh install and the upgrade of an old database. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

  private final Context context = RuntimeEnvironment.getApplication();

  private static List<String> columns(SQLiteDatabase db, String table) {
    List<String> names = new ArrayList<>();
    try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
      while (c.moveToNext()) names.add(c.getString(1));
    }
    return names;
  }

  @Test
  public void freshInstallCreatesTheThreeTablesWithTheirKeys() {
    SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
    assertEquals(DbHelper.DB_VERSION, db.getVersion());
    // containsAll checks only that these columns exist; other columns may sit beside them.
    assertTrue(columns(db, DbHelper.T_NOTE_INFO).containsAll(java.util.Arrays.asList(
        DbHelper.C_NOTE_KEY, DbHelper.C_NOTE_TITLE, DbHelper.C_THEME_COLOR_NO,
        DbHelper.C_NOTIFICATION_SW_FLG, DbHelper.C_DELETE_FLG, DbHelper.C_DELETE_DT)));
    assertTrue(columns(db, DbHelper.T_NOTE_FIELD).containsAll(java.util.Arrays.asList(
        DbHelper.C_FIELD_KEY, DbHelper.C_FIELD_TYPE, DbHelper.C_COMMON_OPTION, DbHelper.C_DELETE_DT)));
    // T_NOTE_SET is checked only by its count of exactly six columns.
    assertEquals(6, columns(db, DbHelper.T_NOTIFICATION_SET).size());
    // A field key is unique only within its note.
    db.execSQL("INSERT INTO T_NOTE_FIELD (C_NOTE_KEY, C_FIELD_KEY) VALUES (1, 1)");
    // The same field key 1 under note 2 must be accepted.
    db.execSQL("INSERT INTO T_NOTE_FIELD (C_NOTE_KEY, C_FIELD_KEY) VALUES (2, 1)");
    try {
      db.execSQL("INSERT INTO T_NOTE_FIELD (C_NOTE_KEY, C_FIELD_KEY) VALUES (1, 1)");
      // AssertionError is not an SQLException, so it escapes the catch below and fails the test.
      throw new AssertionError("duplicate field key accepted");
    } catch (android.database.SQLException expected) {
      // the primary key refuses it
    }
    db.close();
  }

  @Test
  public void versionOneDatabaseGetsTheDeleteColumnsEverywhere() {
    // The file is created at DB_NAME before DbHelper opens it, so the helper finds version 1 and
    // upgrades instead of creating.
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
        context.getDatabasePath(DbHelper.DB_NAME), null);
    old.execSQL("CREATE TABLE T_NOTE_INFO (C_NOTE_KEY INTEGER PRIMARY KEY, C_NOTE_TITLE TEXT)");
    old.execSQL("CREATE TABLE T_NOTE_FIELD (C_NOTE_KEY INTEGER, C_FIELD_KEY INTEGER,"
        + " C_DELETE_FLG INTEGER)");
    // Notes 3 and 7 each get their own data table, so the upgrade must handle every per-note table
    // and not just a fixed list.
    old.execSQL("INSERT INTO T_NOTE_INFO VALUES (3, 'a'), (7, 'b')");
    old.execSQL("CREATE TABLE T_NOTE_DATA_3 (C_DATA_KEY INTEGER, C_FIELD_1 TEXT)");
    old.execSQL("CREATE TABLE T_NOTE_DATA_7 (C_DATA_KEY INTEGER, C_FIELD_1 TEXT)");
    // Stamps the SQLite user_version that getVersion reads back.
    old.setVersion(1);
    old.close();

    SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
    assertEquals(DbHelper.DB_VERSION, db.getVersion());
    assertTrue(columns(db, "T_NOTE_INFO").containsAll(java.util.Arrays.asList("C_DELETE_FLG", "C_DELETE_DT")));
    // The old T_NOTE_FIELD already had C_DELETE_FLG, so only C_DELETE_DT is new there.
    assertTrue(columns(db, "T_NOTE_FIELD").contains("C_DELETE_DT"));
    for (String table : new String[] {"T_NOTE_DATA_3", "T_NOTE_DATA_7"}) {
      assertTrue(table, columns(db, table).containsAll(java.util.Arrays.asList("C_DELETE_FLG", "C_DELETE_DT")));
    }
    db.close();
  }
}
