/*
 * Robolectric tests that change each setting through the settings screen's dialogs and then check
 * the setting where the app applies it: colour and toolbar design after a restart, date and time
 * text in a record list, the photo save folder and copy switch, image entries in a backup zip, the
 * export charset, and the drag handle's touch mode. openSettings walks from the start screen
 * through the note list to settings and records each starting intent in fields. leave plays BACK
 * along that same chain, so it only works after openSettings in the same test. The dialog helpers
 * read the latest dialog Robolectric saw, so they must run right after the tap that opens it.
 */
package com.drarofen.notemade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The app settings screen, each setting seen where the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsJobsTest {

  /**
   * Gives each test its own folder for fake shared storage, photos, the backup zip and the export
   * file; JUnit deletes it after the test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set by openSettings and read by leave to hand results back along the chain.
   */
  private AppActivity start;
  private Intent listIntent;
  private NoteTitle list;
  private Intent settingsIntent;

  @Before
  public void usLocale() {
    // Month names, weekdays and AM/PM are formatted in the default locale, so it is fixed to match
    // English literals such as "31 Dec" and "1:45 PM".
    Locale.setDefault(Locale.US);
  }

  /** Starts the app and opens the settings from the drawer of the note list. */
  private AppSettings openSettings() {
    start = AppTestSupport.launch();
    // Peeked rather than taken, and kept for leave, which returns each screen's result against the
    // intent that started it.
    listIntent = shadowOf(start).peekNextStartedActivity();
    list = AppTestSupport.settle(AppTestSupport.follow(start, NoteTitle.class));
    NoteListSteps.nav(list, R.id.nav_setting);
    settingsIntent = shadowOf(list).peekNextStartedActivity();
    return AppTestSupport.follow(list, AppSettings.class);
  }

  /** Leaves the settings with BACK: the note list restarts itself through the start screen. */
  private NoteTitle leave(AppSettings settings) {
    // Each step asserts that a screen is finishing before its result is passed to the screen
    // below. The last step returns the new note list that the start screen opens.
    settings.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertTrue(settings.isFinishing());
    AppTestSupport.returnResult(list, settingsIntent, settings);
    assertTrue(list.isFinishing());
    AppTestSupport.returnResult(start, listIntent, list);
    return AppTestSupport.settle(AppTestSupport.follow(start, NoteTitle.class));
  }

  private static boolean checked(Activity activity, int id) {
    return ((SwitchCompat) activity.findViewById(id)).isChecked();
  }

  /** The single-choice list of the latest AlertDialog. */
  private static ListView choiceList() {
    // The cast fails if the latest dialog is not an androidx AlertDialog.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog.getListView();
  }

  private static void choose(int which) {
    AppTestSupport.tapRow(choiceList(), which);
  }

  private static void cancelLatestDialog() {
    AppTestSupport.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
  }

  /**
   * Reads the solid colour of the GradientDrawable behind the theme colour preview.
   */
  private static int swatch(Activity activity) {
    return ((GradientDrawable) activity.findViewById(R.id.view_theme_color).getBackground())
        .getColor().getDefaultColor();
  }

  @Test
  public void themeColourIsSeenOnTheScreensAfterTheRestart() {
    // Indexed by the stored KEY_APP_THEME_COLOR_NO; entry 0 is what shows before any choice is
    // made.
    int[] colours = Utils.getThemeColorArray(RuntimeEnvironment.getApplication());
    AppSettings settings = openSettings();
    assertEquals(colours[0], swatch(settings));

    // A cancelled choice stores nothing.
    AppTestSupport.tap(settings, R.id.pref_theme_color);
    cancelLatestDialog();
    assertFalse(AppTestSupport.prefs().contains("KEY_APP_THEME_COLOR_NO"));

    // Choosing 4 and then 6 checks that a later choice replaces an earlier one: the preference
    // ends at 6.
    AppTestSupport.tap(settings, R.id.pref_theme_color);
    AppTestSupport.tapGrid(settings, "TAG_THEME_COLOR_CHOICE_DIALOG", 4);
    AppTestSupport.tap(settings, R.id.pref_theme_color);
    AppTestSupport.tapGrid(settings, "TAG_THEME_COLOR_CHOICE_DIALOG", 6);
    assertEquals(6, AppTestSupport.prefs().getInt("KEY_APP_THEME_COLOR_NO", 0));
    assertEquals(colours[6], swatch(settings));

    NoteTitle restarted = leave(settings);
    // After the restart, both the new note list and another screen use the chosen colour as their
    // accent.
    assertEquals(colours[6], Utils.getColorAccent(restarted));
    PurchaseItem purchase = AppTestSupport.start(PurchaseItem.class,
        new Intent(restarted, PurchaseItem.class));
    assertEquals(colours[6], Utils.getColorAccent(purchase));
  }

  private static int backgroundRes(View view) {
    // Gives the drawable resource that the background was inflated from, so backgrounds can be
    // compared by resource id.
    return shadowOf(view.getBackground()).getCreatedFromResId();
  }

  @Test
  public void appDesignIsTheToolbarOfTheScreensAfterTheRestart() {
    AppSettings settings = openSettings();
    assertEquals(R.drawable.bg_shape_1_12, backgroundRes(settings.findViewById(R.id.view_design)));

    AppTestSupport.tap(settings, R.id.pref_design);
    cancelLatestDialog();
    assertFalse(AppTestSupport.prefs().contains("KEY_APP_DESIGN"));
    AppTestSupport.tap(settings, R.id.pref_design);
    AppTestSupport.tapGrid(settings, "TAG_DESIGN_CHOICE_DIALOG", 0);
    AppTestSupport.tap(settings, R.id.pref_design);
    // Grid item 2 is stored by resource name ("bg_shape_1_3") rather than by id.
    AppTestSupport.tapGrid(settings, "TAG_DESIGN_CHOICE_DIALOG", 2);
    assertEquals("bg_shape_1_3", AppTestSupport.prefs().getString("KEY_APP_DESIGN", null));
    assertEquals(R.drawable.bg_shape_1_3, backgroundRes(settings.findViewById(R.id.view_design)));

    NoteTitle restarted = leave(settings);
    assertEquals(R.drawable.bg_shape_1_3, backgroundRes(restarted.findViewById(R.id.toolbar)));
    PurchaseItem purchase = AppTestSupport.start(PurchaseItem.class,
        new Intent(restarted, PurchaseItem.class));
    assertEquals(R.drawable.bg_shape_1_3, backgroundRes(purchase.findViewById(R.id.toolbar)));
  }

  /** Opens the record list of a note as the note list opens it, once its rows have loaded. */
  private static NotePage recordList(int noteKey, int rows) {
    NotePage page = AppTestSupport.openRecordList(noteKey);
    ListView rowsView = page.findViewById(R.id.list_main);
    // The adapter fills later, so the test waits for the expected count. populateItems then makes
    // the ListView create its row views so their text can be read.
    AppTestSupport.waitFor(() -> rowsView.getAdapter().getCount() == rows);
    shadowOf(rowsView).populateItems();
    return page;
  }

  @Test
  public void dateAndTimeDisplayFollowsFormatWeekdayAndFullYear() throws Exception {
    // Dates in the current year are shown without a year, so records and samples are built around
    // the current year.
    int year = Calendar.getInstance().get(Calendar.YEAR);
    int noteKey = AppSettingsSteps.makeNote("Meetings",
        new String[][] {{"TEXT", "Topic"}, {"DATE_TIME", "When"}}, false, "10\t0\t");
    AppSettingsSteps.addRecord(noteKey, "Launch", "2019-07-04 09:05");
    // A date in the current year, set against the 2019 record, which always keeps its year.
    AppSettingsSteps.addRecord(noteKey, "Review", year + "-02-03 14:30");

    AppSettings settings = openSettings();
    // The sample is 31 December of this year at 13:45; this year's dates leave the year out.
    assertEquals("12/31", AppTestSupport.text(settings, R.id.txt_date_format));
    assertEquals("13:45", AppTestSupport.text(settings, R.id.txt_time_format));

    AppTestSupport.tap(settings, R.id.pref_date_format);
    // With nothing stored, the first format (position 0) is the checked one.
    assertEquals(0, choiceList().getCheckedItemPosition());
    cancelLatestDialog();
    assertFalse(AppTestSupport.prefs().contains("KEY_DATE_FORMAT"));
    AppTestSupport.tap(settings, R.id.pref_date_format);
    // Item 5 shows its sample with the year, but once chosen the summary drops it because the
    // sample date is in the current year.
    assertEquals("31 Dec " + year, choiceList().getAdapter().getItem(5).toString());
    choose(5);
    assertEquals("d MMM yyyy", AppTestSupport.prefs().getString("KEY_DATE_FORMAT", null));
    assertEquals("31 Dec", AppTestSupport.text(settings, R.id.txt_date_format));
    AppTestSupport.tap(settings, R.id.pref_show_week);
    assertTrue(checked(settings, R.id.sw_show_week));
    // The weekday switch adds the abbreviated day in brackets; month 11 is December because
    // Calendar months start at 0.
    assertEquals("31 Dec (" + weekday(year, 11, 31) + ")", AppTestSupport.text(settings, R.id.txt_date_format));
    AppTestSupport.tap(settings, R.id.pref_time_format);
    choose(3);
    assertEquals("1:45 PM", AppTestSupport.text(settings, R.id.txt_time_format));

    NotePage page = recordList(noteKey, 2);
    List<String> shown = AppTestSupport.texts(page.findViewById(R.id.list_main));
    // The 2019 date keeps its year, and 09:05 is shown in the 12-hour format chosen above as "9:05
    // AM".
    assertTrue(shown.toString(), shown.contains("4 Jul 2019 (Thu) 9:05 AM"));
    assertTrue(shown.toString(), shown.contains("3 Feb (" + weekday(year, 1, 3) + ") 2:30 PM"));

    // Full year on: this year's dates show the year too; off again, they do not.
    AppTestSupport.tap(settings, R.id.pref_date_full);
    assertTrue(checked(settings, R.id.sw_date_full));
    assertEquals("31 Dec " + year + " (" + weekday(year, 11, 31) + ")", AppTestSupport.text(settings, R.id.txt_date_format));
    page = recordList(noteKey, 2);
    shown = AppTestSupport.texts(page.findViewById(R.id.list_main));
    // With full year on, even the current-year record shows its year.
    assertTrue(shown.toString(), shown.contains("3 Feb " + year + " (" + weekday(year, 1, 3) + ") 2:30 PM"));
    AppTestSupport.tap(settings, R.id.pref_date_full);
    assertFalse(checked(settings, R.id.sw_date_full));
    // The switch is stored as the string "0", not as a boolean.
    assertEquals("0", AppTestSupport.prefs().getString("KEY_DATE_FULL_FLG", null));
  }

  private static String weekday(int year, int month, int day) {
    Calendar cal = Calendar.getInstance();
    // Only the date fields are set; the time of day is left as it was, which does not affect the
    // weekday.
    cal.set(year, month, day);
    return new java.text.SimpleDateFormat("E", Locale.US).format(cal.getTime());
  }

  /** Makes the phone's shared storage (with the app's media folder) and returns its root. */
  private File sharedStorage() throws Exception {
    // Registers tmp/emulated/0 as an external directory and makes it the shared storage root that
    // the app sees.
    File root = ShadowEnvironment.addExternalDir(tmp.newFolder("emulated", "0").getAbsolutePath());
    ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    return root;
  }

  private File photo(String name) throws Exception {
    return AppTestSupport.jpeg(tmp.newFile(name), 8, 6);
  }

  /** The item of the save folder dialog with this title. */
  private static void chooseSaveFolder(AppSettings settings, String title) {
    ListView folders = AppTestSupport.fragmentDialog(settings, "TAG_SAVE_FOLDER_SELECT_DIALOG")
        .findViewById(R.id.list_main);
    // Rows are matched by title text, so the order of the dialog's rows does not matter. An
    // AssertionError follows if no row matches.
    for (int i = 0; i < folders.getAdapter().getCount(); i++) {
      View row = folders.getAdapter().getView(i, null, folders);
      if (((TextView) row.findViewById(R.id.txt_title)).getText().toString().equals(title)) {
        // The row's position doubles as its id in the click.
        folders.performItemClick(row, i, i);
        ShadowLooper.idleMainLooper();
        return;
      }
    }
    throw new AssertionError("no folder " + title);
  }

  private static void addFolder(FileSelectDialog files, String name) {
    // The new-folder button opens an AlertDialog with a text field; its OK button submits the
    // name.
    files.getDialog().findViewById(R.id.new_folder).performClick();
    ShadowLooper.idleMainLooper();
    AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
    ((android.widget.EditText) input.findViewById(R.id.edit_value)).setText(name);
    input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  private static int rowOf(ListView rows, String name) {
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      View row = rows.getAdapter().getView(i, null, rows);
      // Returns -1 when no row has that name.
      if (((TextView) row.findViewById(R.id.txt_file)).getText().toString().equals(name)) return i;
    }
    return -1;
  }

  @Test
  public void imageSaveFolderChosenInTheDialogsReceivesThePhoto() throws Exception {
    File root = sharedStorage();
    // The app's first media folder, which is the default save folder.
    File media = RuntimeEnvironment.getApplication().getExternalMediaDirs()[0];
    File pictures = new File(root, "Pictures");
    // Pictures holds a file so that it is not empty, which makes the later attempt to delete it
    // fail.
    assertTrue(new File(pictures, "holiday.jpg").getParentFile().mkdirs());
    assertTrue(new File(pictures, "holiday.jpg").createNewFile());
    int noteKey = AppSettingsSteps.makeNote("Receipts",
        new String[][] {{"TEXT", "Shop"}, {"PHOTO", "Receipt"}}, false, "10\t0\t");

    // At first the app's own media folder on the phone.
    AppSettings settings = openSettings();
    String appName = settings.getString(R.string.app_name);
    assertEquals(appName, AppTestSupport.text(settings, R.id.txt_image_save_folder));
    assertEquals(View.VISIBLE, settings.findViewById(R.id.img_image_save_device).getVisibility());
    assertEquals("PRIVATE_FOLDER", AppTestSupport.prefs().getString("KEY_IMAGE_SAVE_FOLDER_TYPE", null));
    assertEquals(media.getAbsolutePath(), AppTestSupport.prefs().getString("KEY_IMAGE_SAVE_FOLDER", null));
    String info = AppSettingsSteps.infoMessage(settings);
    assertTrue(info, info.contains(settings.getString(R.string.label_internal_shared_storage)));
    assertTrue(info, info.contains("Android/media/com.drarofen.notemade"));
    assertTrue(info, info.contains("IMG_NOTE_MADE_yyyyMMdd_HHmmss.jpg"));

    // Another folder: the storage permission is refused once, then granted.
    String other = settings.getString(R.string.label_folder);
    AppTestSupport.tap(settings, R.id.pref_image_save_folder);
    chooseSaveFolder(settings, other);
    String write = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    assertEquals(write, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
    // The first request is answered with a refusal, and no file select dialog opens.
    settings.onRequestPermissionsResult(1, new String[] {write}, new int[] {PackageManager.PERMISSION_DENIED});
    ShadowLooper.idleMainLooper();
    assertEquals(null, settings.getSupportFragmentManager().findFragmentByTag("TAG_FILE_SELECT_DIALOG"));
    AppTestSupport.tap(settings, R.id.pref_image_save_folder);
    chooseSaveFolder(settings, other);
    // The permission is granted on the shadow application as well as in the callback's result, so
    // a later permission check also passes; the file select dialog then opens.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
    settings.onRequestPermissionsResult(1, new String[] {write}, new int[] {PackageManager.PERMISSION_GRANTED});
    ShadowLooper.idleMainLooper();
    FileSelectDialog files = (FileSelectDialog) settings.getSupportFragmentManager()
        .findFragmentByTag("TAG_FILE_SELECT_DIALOG");
    ListView rows = files.getDialog().findViewById(R.id.list_file);

    // A new folder there; an empty or existing name makes none, a non-empty folder stays.
    addFolder(files, "");
    // An empty name creates nothing and shows no toast.
    assertEquals(null, ShadowToast.getTextOfLatestToast());
    addFolder(files, "Trips");
    assertTrue(new File(root, "Trips").isDirectory());
    assertEquals(settings.getString(R.string.msg_created, other), ShadowToast.getTextOfLatestToast());
    addFolder(files, "Trips");
    // A name that already exists shows no second toast, so the count stays at 1.
    assertEquals(1, ShadowToast.shownToastCount());
    // A long press on Pictures asks for confirmation; after OK, the latest dialog is the refusal,
    // because the folder is not empty.
    rows.getOnItemLongClickListener().onItemLongClick(rows, null, rowOf(rows, "Pictures"), 0);
    ShadowLooper.idleMainLooper();
    AppTestSupport.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(settings.getString(R.string.msg_delete_ng, other),
        ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
    assertTrue(new File(pictures, "holiday.jpg").exists());
    int trips = rowOf(rows, "Trips");
    // Selects the Trips row, then OK on the file dialog stores it as the save folder.
    rows.performItemClick(rows.getAdapter().getView(trips, null, rows), trips, trips);
    AppTestSupport.press(files.getDialog(), DialogInterface.BUTTON_POSITIVE);

    File chosen = new File(root, "Trips");
    assertEquals("OTHER_FOLDER", AppTestSupport.prefs().getString("KEY_IMAGE_SAVE_FOLDER_TYPE", null));
    assertEquals(chosen.getAbsolutePath(), AppTestSupport.prefs().getString("KEY_IMAGE_SAVE_FOLDER", null));
    assertEquals(other, AppTestSupport.text(settings, R.id.txt_image_save_folder));
    assertEquals(View.GONE, settings.findViewById(R.id.img_image_save_device).getVisibility());
    info = AppSettingsSteps.infoMessage(settings);
    // The info text shows the storage label and then the folder name on a line of its own.
    assertTrue(info, info.contains(settings.getString(R.string.label_internal_shared_storage) + "\nTrips\n"));

    // A photo picked for a record now lands in the chosen folder.
    AppTestSupport.LegacyMediaStore.install();
    File picked = photo("beach.jpg");
    String stored = AppSettingsSteps.pickAndSave(noteKey, picked);
    assertEquals(1, AppSettingsSteps.photos(chosen).length);
    assertEquals(new File(chosen, AppSettingsSteps.photos(chosen)[0]).getAbsolutePath(), stored);
    // The stored file has the picked file's length, and none lands in the default media folder.
    assertEquals(picked.length(), new File(stored).length());
    assertEquals(0, AppSettingsSteps.photos(media).length);
  }

  @Test
  public void copyPickedImagesSwitchChangesAtTheFirstTap() throws Exception {
    sharedStorage();
    int noteKey = AppSettingsSteps.makeNote("Receipts",
        new String[][] {{"TEXT", "Shop"}, {"PHOTO", "Receipt"}}, false, "10\t0\t");
    AppSettings settings = openSettings();
    // The default save folder as stored in the preferences.
    File media = new File(AppTestSupport.prefs().getString("KEY_IMAGE_SAVE_FOLDER", null));
    // Nothing stored yet: shown on, and the first tap turns it off.
    assertTrue(checked(settings, R.id.sw_copy_pick_image));
    AppTestSupport.tap(settings, R.id.pref_copy_pick_image);
    assertFalse(checked(settings, R.id.sw_copy_pick_image));
    assertFalse(Utils.isCopyPickImage(AppTestSupport.prefs()));
    // Not copied: the record keeps the picked image where it is.
    File first = photo("scan1.jpg");
    // When images are not copied, the record stores the file Uri of the picked image itself.
    assertEquals(Uri.fromFile(first).toString(), AppSettingsSteps.pickAndSave(noteKey, first));
    assertEquals(0, AppSettingsSteps.photos(media).length);
    AppTestSupport.tap(settings, R.id.pref_copy_pick_image);
    assertTrue(checked(settings, R.id.sw_copy_pick_image));
    // Copied into the image save folder.
    File second = photo("scan2.jpg");
    String stored = AppSettingsSteps.pickAndSave(noteKey, second);
    assertEquals(new File(media, AppSettingsSteps.photos(media)[0]).getAbsolutePath(), stored);
    leave(settings);
    // A fresh settings screen after the restart still shows the switch on.
    assertTrue(checked(openSettings(), R.id.sw_copy_pick_image));
  }

  /** Backs up every note from the note list's menu into a file the test hands to the picker. */
  private List<String> backUp(NoteTitle noteList) throws Exception {
    // Waits for a drag handle so that the note list has loaded. The menu is then rebuilt so that
    // the backup item can be clicked.
    AppTestSupport.waitFor(() -> noteList.findViewById(R.id.img_drag) != null);
    noteList.invalidateOptionsMenu();
    ShadowLooper.idleMainLooper();
    shadowOf(noteList).clickMenuItem(R.id.menu_backup);
    // Confirms the backup dialog; the test then answers the document picker with a file Uri in the
    // temporary folder.
    AppTestSupport.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    Intent create = shadowOf(noteList).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    File zip = tmp.newFile();
    shadowOf(noteList).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
    String done = noteList.getString(R.string.msg_backup_end);
    // Waits for the end message to appear in the window before the zip is read.
    AppTestSupport.waitFor(() -> AppTestSupport.texts(noteList.getWindow().getDecorView()).contains(done));
    AppTestSupport.letMessageRunOut(noteList);
    List<String> entries = new java.util.ArrayList<>();
    // Collects the entry names in the zip's own order.
    try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip)) {
      file.stream().forEach(entry -> entries.add(entry.getName()));
    }
    return entries;
  }

  @Test
  public void imagesInBackupsSwitchChangesAtTheFirstTap() throws Exception {
    int noteKey = AppSettingsSteps.makeNote("Receipts",
        new String[][] {{"TEXT", "Shop"}, {"PHOTO", "Receipt"}}, false, "10\t0\t");
    // The photo's file name follows the same IMG_NOTE_MADE_ date pattern shown in the save-folder
    // info text; the second record has no image.
    File image = photo("IMG_NOTE_MADE_20240105_101500.jpg");
    AppSettingsSteps.addRecord(noteKey, "Bakery", image.getAbsolutePath());
    AppSettingsSteps.addRecord(noteKey, "Kiosk", "");

    // Nothing stored yet: shown on, and the first tap turns it off; the backup has no image.
    AppSettings settings = openSettings();
    assertTrue(checked(settings, R.id.sw_image_backup));
    AppTestSupport.tap(settings, R.id.pref_image_backup);
    assertFalse(checked(settings, R.id.sw_image_backup));
    assertEquals("0", AppTestSupport.prefs().getString("KEY_IMAGE_BACKUP_FLG", null));
    // With the switch off, the zip holds only the CSV.
    assertEquals(java.util.Arrays.asList("NOTE_MADE_BACKUP_DATA.csv"), backUp(leave(settings)));

    // On again: the image goes into the backup.
    settings = openSettings();
    assertFalse(checked(settings, R.id.sw_image_backup));
    AppTestSupport.tap(settings, R.id.pref_image_backup);
    assertTrue(checked(settings, R.id.sw_image_backup));
    // With the switch on, the image is added under its file name after the CSV.
    assertEquals(java.util.Arrays.asList("NOTE_MADE_BACKUP_DATA.csv", image.getName()), backUp(leave(settings)));
  }

  @Test
  public void fileCharsetIsUsedForTheExport() throws Exception {
    int noteKey = AppSettingsSteps.makeNote("Places",
        new String[][] {{"TEXT", "City"}, {"TEXT", "Country"}}, false, "10\t0\t");
    AppSettingsSteps.addRecord(noteKey, "東京", "日本");
    AppSettingsSteps.addRecord(noteKey, "Zürich", "Schweiz");

    AppSettings settings = openSettings();
    assertEquals("UTF-8", AppTestSupport.text(settings, R.id.txt_file_charset));
    AppTestSupport.tap(settings, R.id.pref_file_charset);
    ListView charsets = choiceList();
    // Both charsets are found by label so the test does not depend on the list order; each stays
    // -1 if it is missing.
    int utf8 = -1;
    int sjis = -1;
    for (int i = 0; i < charsets.getAdapter().getCount(); i++) {
      if (charsets.getAdapter().getItem(i).toString().equals("UTF-8")) utf8 = i;
      if (charsets.getAdapter().getItem(i).toString().equals("Shift_JIS")) sjis = i;
    }
    assertEquals(utf8, charsets.getCheckedItemPosition());
    choose(sjis);
    assertEquals("Shift_JIS", AppTestSupport.text(settings, R.id.txt_file_charset));
    assertEquals("Shift_JIS", AppTestSupport.prefs().getString("KEY_FILE_CHARSET", null));

    // The record list exports in that charset (the file picker is played by the test).
    NotePage page = recordList(noteKey, 2);
    page.invalidateOptionsMenu();
    ShadowLooper.idleMainLooper();
    shadowOf(page).clickMenuItem(R.id.menu_export);
    // Picks the first option of the export dialog.
    choose(0);
    Intent create = shadowOf(page).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    File out = tmp.newFile("Places.csv");
    shadowOf(page).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
    String done = page.getString(R.string.msg_export_end);
    AppTestSupport.waitFor(() -> AppTestSupport.texts(page.getWindow().getDecorView()).contains(done));
    // The bytes are decoded as Shift_JIS, so the Japanese text is only found if the export wrote
    // that charset.
    String csv = new String(Files.readAllBytes(out.toPath()), Charset.forName("Shift_JIS"));
    assertTrue(csv, csv.contains("東京"));
    assertTrue(csv, csv.contains("日本"));
  }

  /** The drag handle of the first row of the note list. */
  private static View dragHandle(NoteTitle noteList) {
    // A one-element array lets the lambda keep the view that it found.
    View[] handle = new View[1];
    AppTestSupport.waitFor(() -> (handle[0] = noteList.findViewById(R.id.img_drag)) != null);
    return handle[0];
  }

  @Test
  public void dragTouchTypeIsMarkedAsShownAndChanged() throws Exception {
    AppSettingsSteps.makeNote("Groceries", new String[][] {{"TEXT", "Item"}, {"TEXT", "Shop"}}, false, "10\t0\t");
    AppSettingsSteps.makeNote("Films", new String[][] {{"TEXT", "Film"}, {"TEXT", "Year"}}, false, "10\t0\t");
    AppSettings settings = openSettings();
    // The note list drags on a long press of the handle.
    assertTrue(dragHandle(list).isLongClickable());
    String[] types = settings.getResources().getStringArray(R.array.touch_type_array);
    assertEquals(types[1], AppTestSupport.text(settings, R.id.txt_note_sort_drag_type));
    // The dialog marks what the row shows.
    AppTestSupport.tap(settings, R.id.pref_note_sort_drag_type);
    // Type 1 is checked in the dialog even though nothing is stored yet, as the next assertion
    // confirms.
    assertEquals(1, choiceList().getCheckedItemPosition());
    cancelLatestDialog();
    assertFalse(AppTestSupport.prefs().contains("KEY_NOTE_SORT_DRAG_TYPE"));
    AppTestSupport.tap(settings, R.id.pref_note_sort_drag_type);
    choose(0);
    assertEquals(types[0], AppTestSupport.text(settings, R.id.txt_note_sort_drag_type));
    // The type is stored as an int.
    assertEquals(0, AppTestSupport.prefs().getInt("KEY_NOTE_SORT_DRAG_TYPE", -1));
    AppTestSupport.tap(settings, R.id.pref_note_sort_drag_type);
    assertEquals(0, choiceList().getCheckedItemPosition());
    cancelLatestDialog();
    // After the restart a touch on the handle drags at once.
    View handle = dragHandle(leave(settings));
    // With type 0, the handle is no longer long-clickable and listens to touches instead.
    assertFalse(handle.isLongClickable());
    assertNotNull(shadowOf(handle).getOnTouchListener());
  }
}
