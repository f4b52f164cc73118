package com.drarofen.notemade;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the job tests: notes and records written as the app writes them, starting
 * screens as the app starts them, tapping through them, waiting for their worker threads, reading
 * state back, and stand-ins for what this machine lacks.
 */
final class AppTestSupport {

  private AppTestSupport() {
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  static SQLiteDatabase db() {
    return new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
  }

  /**
   * The application of each test (robolectric.properties names it): it starts with no Snackbar
   * left from the test before. The library's process-wide SnackbarManager would still count the
   * last of those as shown, and hold the next test's first Snackbar, queued behind it, only weakly:
   * a garbage collection then loses that message.
   */
  public static class FreshApp extends android.app.Application {
    @Override
    public void onCreate() {
      super.onCreate();
      Object manager = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClassLoader(),
          "com.google.android.material.snackbar.SnackbarManager"), "getInstance");
      ReflectionHelpers.setField(manager, "currentSnackbar", null);
      ReflectionHelpers.setField(manager, "nextSnackbar", null);
    }
  }

  /** Starts the launcher activity with the launcher intent. */
  static AppActivity launch() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), AppActivity.class.getName());
    return start(AppActivity.class, intent);
  }

  static <T extends Activity> T start(Class<T> cls, Intent intent) {
    T activity = Robolectric.buildActivity(cls, intent).setup().get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  /** Starts the activity that {@code from} started last, which must be of class {@code cls}. */
  static <T extends Activity> T follow(Activity from, Class<T> cls) {
    return start(cls, nextStarted(from, cls));
  }

  /** The texts of the visible TextViews under {@code view}, in tree order. */
  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    collect(view, out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  /**
   * Inserts a live note as NoteEdit saves a new one: the T_NOTE_INFO row (NoteEdit's settings,
   * then {@code info}: column, value, ...), one T_NOTE_FIELD row a field (keys 1, 2, ... in
   * order; a row is {type, name} or {type, name, unit, default value, choice items, type option,
   * common option}) and the T_NOTE_DATA_<key> table, NUMBER columns REAL. Returns the note key.
   */
  static int insertNote(String title, String[][] fields, Object... info) {
    SQLiteDatabase db = db();
    try {
      ContentValues v = new ContentValues();
      v.put("C_NOTE_KEY", NoteUtils.getNextNoteKey(db));
      v.put("C_NOTE_SEQ", NoteUtils.getNextNoteSeq(db, true));
      v.put("C_NOTE_TITLE", title);
      v.put("C_NOTE_DESIGN", "bg_shape_1_5");
      v.put("C_THEME_COLOR_NO", 0);
      v.put("C_LIST_SHOW_FIELD1", "C_FIELD_1\t0\t2\t3\t0\t0");
      v.put("C_LIST_SHOW_FIELD2", "\t0\t2\t2\t0\t0");
      v.put("C_LIST_SORT_FIELD", "C_CREATE_DT\t0");
      v.put("C_LIST_THUMBNAIL", "\t1\t0");
      v.put("C_DATE_INFO", "C_UPDATE_DT");
      for (String empty : new String[] {"C_SUMMARY_FIELD", "C_GROUPING_FIELD", "C_CALENDAR_FIELD",
          "C_CALENDAR_TIME_FIELD", "C_NOTIFICATION_FIELD", "C_NOTIFICATION_TIME_FIELD"}) {
        v.put(empty, "");
      }
      v.put("C_CALENDAR_TYPE", "0");
      v.put("C_CALENDAR_SW_FLG", "0");
      v.put("C_NOTIFICATION_TIMING", "10\t0\t");
      v.put("C_NOTIFICATION_SW_FLG", "1");
      v.put("C_DELETE_FLG", 0);
      for (int i = 0; i < info.length; i += 2) {
        put(v, (String) info[i], info[i + 1]);
      }
      db.insert("T_NOTE_INFO", null, v);
      int key = v.getAsInteger("C_NOTE_KEY");
      StringBuilder create = new StringBuilder("CREATE TABLE T_NOTE_DATA_" + key + "(C_DATA_KEY INTEGER,");
      for (int i = 0; i < fields.length; i++) {
        String[] f = fields[i].length > 2 ? fields[i]
            : new String[] {fields[i][0], fields[i][1], "", "", "", "", "0\t0\t0"};
        v.clear();
        v.put("C_NOTE_KEY", key);
        v.put("C_FIELD_KEY", i + 1);
        v.put("C_FIELD_SEQ", i + 1);
        v.put("C_FIELD_TYPE", f[0]);
        v.put("C_FIELD_NAME", f[1]);
        v.put("C_NUMBER_UNIT", f[2]);
        v.put("C_DEFAULT_VALUE", f[3]);
        v.put("C_CHOICE_ITEM", f[4]);
        v.put("C_TYPE_OPTION", f[5]);
        v.put("C_COMMON_OPTION", f[6]);
        v.put("C_TEXT_FONT", "2");
        v.put("C_DELETE_FLG", 0);
        db.insert("T_NOTE_FIELD", null, v);
        create.append("C_FIELD_").append(i + 1).append(f[0].equals("NUMBER") ? " REAL," : " TEXT,");
      }
      create.append("C_CREATE_DT TEXT,C_UPDATE_DT TEXT,C_DELETE_FLG INTEGER,C_DELETE_DT TEXT,PRIMARY KEY(C_DATA_KEY));");
      db.execSQL(create.toString());
      return key;
    } finally {
      db.close();
    }
  }

  /**
   * Inserts a record of note {@code noteKey} as NotePageEdit's save does, made and changed at the
   * times given: {@code values} go to C_FIELD_1, C_FIELD_2, ... in order (null stays NULL), then
   * {@code columns} (name, value, ...); the non-empty text of a NUMBER field goes in as REAL. Data
   * key -1 takes the next key. Returns the data key.
   */
  static int insertRecord(int noteKey, int dataKey, String created, String updated, String[] values,
      Object... columns) {
    SQLiteDatabase db = db();
    try {
      List<String> numbers = new ArrayList<>();
      try (Cursor c = db.rawQuery("SELECT 'C_FIELD_' || C_FIELD_KEY FROM T_NOTE_FIELD"
          + " WHERE C_NOTE_KEY = ? AND C_FIELD_TYPE = 'NUMBER'", new String[] {Integer.toString(noteKey)})) {
        while (c.moveToNext()) {
          numbers.add(c.getString(0));
        }
      }
      ContentValues v = new ContentValues();
      v.put("C_DATA_KEY", dataKey < 0 ? NoteUtils.getNextDataKey(db, noteKey) : dataKey);
      v.put("C_CREATE_DT", created);
      v.put("C_UPDATE_DT", updated);
      for (int i = 0; i < values.length + columns.length / 2; i++) {
        String column = i < values.length ? "C_FIELD_" + (i + 1) : (String) columns[2 * (i - values.length)];
        Object value = i < values.length ? values[i] : columns[2 * (i - values.length) + 1];
        boolean number = numbers.contains(column) && value instanceof String && !((String) value).isEmpty();
        put(v, column, number ? (Object) Double.parseDouble((String) value) : value);
      }
      db.insert("T_NOTE_DATA_" + noteKey, null, v);
      return v.getAsInteger("C_DATA_KEY");
    } finally {
      db.close();
    }
  }

  private static void put(ContentValues v, String column, Object value) {
    if (value == null) {
      v.putNull(column);
    } else if (value instanceof Integer) {
      v.put(column, (Integer) value);
    } else if (value instanceof Double) {
      v.put(column, (Double) value);
    } else {
      v.put(column, (String) value);
    }
  }

  /** Changes columns (name, value, ...) of a note's T_NOTE_INFO row, as NoteSettings stores them. */
  static void setNoteInfo(int noteKey, Object... columns) {
    ContentValues v = new ContentValues();
    for (int i = 0; i < columns.length; i += 2) {
      put(v, (String) columns[i], columns[i + 1]);
    }
    SQLiteDatabase db = db();
    try {
      db.update("T_NOTE_INFO", v, "C_NOTE_KEY = ?", new String[] {Integer.toString(noteKey)});
    } finally {
      db.close();
    }
  }

  /** The rows of a query: a one-column row as its text (NULL as null), more columns joined by "|". */
  static List<String> rows(String sql, String... args) {
    List<String> out = new ArrayList<>();
    SQLiteDatabase db = db();
    try (Cursor c = db.rawQuery(sql, args)) {
      while (c.moveToNext()) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) {
          sb.append(i > 0 ? "|" : "").append(c.getString(i));
        }
        out.add(c.getColumnCount() == 1 ? c.getString(0) : sb.toString());
      }
    } finally {
      db.close();
    }
    return out;
  }

  static boolean tableExists(String table) {
    return !rows("SELECT name FROM sqlite_master WHERE type='table' AND name=?", table).isEmpty();
  }

  /**
   * Sets a record's alarm as the record editor does on save, {@code timing} ("value\tunit\ttime")
   * before {@code eventDt}; returns the alarm time, null when none was set.
   */
  static String setAlarm(int noteKey, int dataKey, String eventDt, String timing) {
    SQLiteDatabase db = db();
    try {
      return NoteUtils.setNotificationAlarm(RuntimeEnvironment.getApplication(), db, noteKey, dataKey,
          eventDt, NoteUtils.getNotificationTimingMap(timing), prefs());
    } finally {
      db.close();
    }
  }

  /** The alarms the app has set with the AlarmManager. */
  static List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> scheduledAlarms() {
    return Shadows.shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication()
        .getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms();
  }

  /**
   * Runs the main looper until {@code done} holds, for at most {@code millis} ms: the app works on
   * plain threads that hand back through Handlers. Returns whether {@code done} holds.
   */
  static boolean poll(int millis, BooleanSupplier done) {
    for (int i = 0; i < millis / 10; i++) {
      ShadowLooper.idleMainLooper();
      if (done.getAsBoolean()) return true;
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    return done.getAsBoolean();
  }

  /** Runs the main looper until {@code done} holds; fails after 5 s. */
  static void waitFor(BooleanSupplier done) {
    if (!poll(5000, done)) throw new AssertionError("timed out");
  }

  /** Waits until the screen's worker threads are done: its progress bar gone, no progress dialog up. */
  static <T extends Activity> T settle(T screen) {
    View progress = screen.findViewById(R.id.progressBar);
    if (!poll(5000, () -> {
      Dialog d = ShadowDialog.getLatestDialog();
      return progress.getVisibility() == View.GONE && !(d instanceof ProgressDialog && d.isShowing());
    })) {
      throw new AssertionError(screen.getClass().getSimpleName() + " stayed busy");
    }
    return screen;
  }

  /** Opens a note's record list with the intent NoteTitle uses, once it has loaded. */
  static NotePage openRecordList(int noteKey) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotePage.class)
        .putExtra("C_NOTE_KEY", noteKey)
        .putExtra("KEY_ACTIVE_MENU", Defines.ActiveMenu.MAIN)
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return settle(start(NotePage.class, intent));
  }

  /** The intent {@code from} started last; it must be for {@code cls}. */
  static Intent nextStarted(Activity from, Class<?> cls) {
    Intent next = Shadows.shadowOf(from).getNextStartedActivity();
    assertNotNull("nothing was started from " + from.getClass().getSimpleName(), next);
    org.junit.Assert.assertEquals(cls.getName(), next.getComponent().getClassName());
    return next;
  }

  /** Hands the finished {@code child}'s result back to {@code parent} for the intent it was started with. */
  static void returnResult(Activity parent, Intent started, Activity child) {
    Shadows.shadowOf(parent).receiveResult(started, Shadows.shadowOf(child).getResultCode(),
        Shadows.shadowOf(child).getResultIntent());
    ShadowLooper.idleMainLooper();
  }

  /** The dialog shown last; there must be one. */
  static Dialog dialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    assertNotNull("no dialog", d);
    return d;
  }

  /** Presses a button of an AlertDialog (framework or androidx) and lets the main looper run. */
  static void press(Dialog d, int which) {
    if (d instanceof androidx.appcompat.app.AlertDialog) {
      ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
    } else {
      ((android.app.AlertDialog) d).getButton(which).performClick();
    }
    ShadowLooper.idleMainLooper();
  }

  /** The dialog of the dialog fragment tagged {@code tag} (null when there is none). */
  static Dialog fragmentDialog(androidx.fragment.app.FragmentActivity activity, String tag) {
    androidx.fragment.app.DialogFragment f =
        (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    return f == null ? null : f.getDialog();
  }

  /** Taps row {@code index} of {@code list} as shown (a dialog's list or a screen's). */
  static void tapRow(ListView list, int index) {
    Shadows.shadowOf(list).populateItems();
    list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
    ShadowLooper.idleMainLooper();
  }

  /** Taps row {@code index} of the list of an AlertDialog (framework or androidx). */
  static void tapRow(Dialog d, int index) {
    tapRow(d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
        : ((androidx.appcompat.app.AlertDialog) d).getListView(), index);
  }

  /** Taps item {@code index} of the grid (R.id.grid_main) of the dialog fragment tagged {@code tag}. */
  static void tapGrid(androidx.fragment.app.FragmentActivity activity, String tag, int index) {
    android.widget.GridView grid = fragmentDialog(activity, tag).findViewById(R.id.grid_main);
    grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
    ShadowLooper.idleMainLooper();
  }

  /** Taps the toolbar's navigation (arrow / X / done) button. */
  static void tapNavigation(Activity activity) {
    androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
        toolbar.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
        return;
      }
    }
    throw new AssertionError("the toolbar has no navigation button");
  }

  /** Taps a view of the screen (a settings row with android:onClick, a button). */
  static void tap(Activity activity, int id) {
    activity.findViewById(id).performClick();
    ShadowLooper.idleMainLooper();
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The text of view {@code id} in each row of {@code list} that has one, top to bottom. */
  static List<String> rowTexts(ListView list, int id) {
    Shadows.shadowOf(list).populateItems();
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView text = list.getChildAt(i).findViewById(id);
      if (text != null) out.add(text.getText().toString());
    }
    return out;
  }

  /** Picks an options-menu item (rebuilding the menu first, as the screen does); it must be there. */
  static void menu(Activity activity, int itemId) {
    activity.invalidateOptionsMenu();
    ShadowLooper.idleMainLooper();
    android.view.Menu options = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    assertNotNull("menu item missing: " + activity.getResources().getResourceEntryName(itemId),
        options.findItem(itemId));
    options.performIdentifierAction(itemId, 0);
    ShadowLooper.idleMainLooper();
  }

  /** Taps the item {@code itemId} of the popup menu shown last. */
  static void tapPopupItem(int itemId) {
    android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertNotNull("no popup", popup);
    ListView menuList = findList(popup.getContentView());
    Shadows.shadowOf(menuList).populateItems();
    for (int i = 0; i < menuList.getCount(); i++) {
      if (((android.view.MenuItem) menuList.getItemAtPosition(i)).getItemId() == itemId) {
        menuList.performItemClick(menuList.getChildAt(i), i, menuList.getItemIdAtPosition(i));
        ShadowLooper.idleMainLooper();
        return;
      }
    }
    throw new AssertionError("the popup has no item "
        + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(itemId));
  }

  private static ListView findList(View view) {
    if (view instanceof ListView) return (ListView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        ListView found = findList(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Lets the Snackbar on {@code screen} run out, as it does while the user reads it, so that the
   * next message shows at once: the library holds a Snackbar queued behind a shown one only
   * weakly. The main looper runs on in 100 ms steps of the test clock; fails after 10 s of it.
   */
  static void letMessageRunOut(Activity screen) {
    for (int i = 0; i < 100 && screen.findViewById(com.google.android.material.R.id.snackbar_text) != null; i++) {
      ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    org.junit.Assert.assertNull("the message stayed",
        screen.findViewById(com.google.android.material.R.id.snackbar_text));
  }

  /** Taps the action of the Snackbar on screen. */
  static void snackbarAction(Activity a) {
    View action = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
    assertNotNull("no snackbar action", action);
    action.performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Presses the BACK key on {@code activity} as the device sends it (down, then up). */
  static void pressBack(Activity activity) {
    for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
      activity.dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
    }
    ShadowLooper.idleMainLooper();
  }

  /** What {@code from} hands to the share chooser it started last: a SEND_MULTIPLE intent. */
  static Intent sharedIntent(Activity from) {
    Intent chooser = Shadows.shadowOf(from).getNextStartedActivity();
    org.junit.Assert.assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    org.junit.Assert.assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    return send;
  }

  /** Registers an app for an intent, as a device with such an app installed has. */
  static void installHandler(Intent intent) {
    android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
    info.activityInfo = new android.content.pm.ActivityInfo();
    info.activityInfo.packageName = "com.example.handler";
    info.activityInfo.name = "com.example.handler.Main";
    info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
    info.activityInfo.applicationInfo.packageName = "com.example.handler";
    Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  /** Writes a small JPEG picture of the given size. */
  static java.io.File jpeg(java.io.File file, int width, int height) throws java.io.IOException {
    file.getParentFile().mkdirs();
    android.graphics.Bitmap bitmap =
        android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
    java.io.FileOutputStream out = new java.io.FileOutputStream(file);
    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
    out.close();
    return file;
  }

  /**
   * Plays the platform's media store as it serves this app (targetSdk 29 with legacy external
   * storage): an insert keeps the given file path (_data), and the entry opens that file.
   * Robolectric's own FakeMediaProvider refuses _data, as the store does only for apps under
   * scoped storage.
   */
  public static class LegacyMediaStore extends android.content.ContentProvider {
    /** The values of the last insert. */
    static ContentValues inserted;
    private final java.util.Map<String, String> paths = new java.util.HashMap<>();

    static void install() {
      org.robolectric.Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public android.net.Uri insert(android.net.Uri uri, ContentValues values) {
      inserted = values;
      android.net.Uri entry = android.content.ContentUris.withAppendedId(uri, paths.size() + 1);
      paths.put(entry.toString(), values.getAsString(android.provider.MediaStore.MediaColumns.DATA));
      return entry;
    }

    @Override
    public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode)
        throws java.io.FileNotFoundException {
      String path = paths.get(uri.toString());
      if (path == null) throw new java.io.FileNotFoundException(uri.toString());
      return android.os.ParcelFileDescriptor.open(new java.io.File(path),
          android.os.ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
      return null;
    }

    @Override
    public String getType(android.net.Uri uri) {
      return "image/jpeg";
    }

    @Override
    public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
      return paths.remove(uri.toString()) == null ? 0 : 1;
    }

    @Override
    public int update(android.net.Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }
}
