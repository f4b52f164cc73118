/*
 * Runs the start screen and the note list as a user would under Robolectric: it taps menus, cards,
 * dialogs and the navigation drawer, then checks toasts, toolbar text, shared preferences,
 * scheduled alarms and the SQLite tables behind the notes. Most tests build notes directly with
 * makeNote, open the list with openList, drive it through the NoteListSteps helpers and call
 * settle after actions that reload the cards. Screens the list starts are read from its next
 * started intent, run with AppTestSupport.start and handed back with returnResult, so the list
 * sees the result a real return would give. Dialogs are reached through the latest shown dialog,
 * so each step reads the one its own action just opened.
 */
package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.nextStarted;
import static com.drarofen.notemade.AppTestSupport.press;
import static com.drarofen.notemade.AppTestSupport.pressBack;
import static com.drarofen.notemade.AppTestSupport.returnResult;
import static com.drarofen.notemade.AppTestSupport.rows;
import static com.drarofen.notemade.AppTestSupport.scheduledAlarms;
import static com.drarofen.notemade.AppTestSupport.snackbarAction;
import static com.drarofen.notemade.AppTestSupport.tableExists;
import static com.drarofen.notemade.AppTestSupport.tapNavigation;
import static com.drarofen.notemade.NoteListSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

/** The start screen and the note list, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class NoteListJobsTest {

  /**
   * Field design used by most tests, as pairs of field type then field name, which gives notes a
   * TEXT column C_FIELD_1 and a NUMBER column C_FIELD_2.
   */
  private static final String[][] TEXT_NUMBER = {{"TEXT", "Name"}, {"NUMBER", "Price"}};

  @Before
  public void setUp() {
    // Pins the default locale so any locale-dependent text the app produces matches the English
    // strings and formats the assertions expect.
    Locale.setDefault(Locale.US);
  }

  /**
   * Casts the latest shown dialog; the cast throws if that dialog is not an appcompat AlertDialog,
   * so call this only right after an action that opens one.
   */
  private static AlertDialog latestAlert() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void lockedStartRefusesAWrongPasswordAndOpensTheListOnTheRightOne() {
    // Lock on with a stored password, so the start screen must stop and ask before opening the
    // list.
    AppTestSupport.prefs().edit().putString("KEY_SECURITY_LOCK_FLG", "1")
        .putString("KEY_SECURITY_PASSWORD", "s3cret").commit();
    AppActivity start = AppTestSupport.launch();
    // No started activity means the start screen is still waiting at the password prompt.
    assertNull("the list opened before the password", shadowOf(start).getNextStartedActivity());
    EditText password = start.findViewById(R.id.edit_password);

    password.setText("secret");
    // DONE on the keyboard submits the entry, and the main looper is idled so the toast it posts
    // is shown.
    password.onEditorAction(EditorInfo.IME_ACTION_DONE);
    ShadowLooper.idleMainLooper();
    assertEquals(start.getString(R.string.msg_wrong_password), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(start).getNextStartedActivity());

    password.setText("s3cret");
    password.onEditorAction(EditorInfo.IME_ACTION_DONE);
    // The right password starts the list, which shows the empty-notes message, and the password
    // box is cleared.
    NoteTitle list = settle(AppTestSupport.follow(start, NoteTitle.class));
    assertEquals("", password.getText().toString());
    assertTrue(screen(list).contains(list.getString(R.string.msg_note_empty)));
  }

  @Test
  public void setThenChangeThePasswordRefusingEmptyAndMismatchedEntries() {
    NoteTitle list = openList();
    nav(list, R.id.nav_lock);
    AlertDialog menu = latestAlert();
    // With the lock off, the menu holds one item, set password.
    assertEquals(1, menu.getListView().getAdapter().getCount());
    assertEquals(list.getString(R.string.label_set_password), menu.getListView().getAdapter().getItem(0));
    shadowOf(menu.getListView()).performItemClick(0);
    ShadowLooper.idleMainLooper();

    AlertDialog form = latestAlert();
    EditText pass = form.findViewById(R.id.edit_password);
    EditText confirm = form.findViewById(R.id.edit_confirm_password);
    // Both boxes empty: OK is refused with a toast asking for a password.
    press(form, DialogInterface.BUTTON_POSITIVE);
    assertEquals(list.getString(R.string.msg_request_password), ShadowToast.getTextOfLatestToast());
    pass.setText("abc1");
    confirm.setText("abc2");
    press(form, DialogInterface.BUTTON_POSITIVE);
    assertEquals(list.getString(R.string.msg_password_not_match), ShadowToast.getTextOfLatestToast());
    // A mismatch keeps the form open and leaves the lock flag at 0.
    assertTrue("the form closed on a mistake", form.isShowing());
    assertEquals("0", AppTestSupport.prefs().getString("KEY_SECURITY_LOCK_FLG", "0"));
    confirm.setText("abc1");
    // Matching entries close the form, turn the flag to 1 and store the password in preferences.
    press(form, DialogInterface.BUTTON_POSITIVE);
    assertFalse(form.isShowing());
    assertEquals(list.getString(R.string.label_security_on), ShadowToast.getTextOfLatestToast());
    assertEquals("1", AppTestSupport.prefs().getString("KEY_SECURITY_LOCK_FLG", "0"));
    assertEquals("abc1", AppTestSupport.prefs().getString("KEY_SECURITY_PASSWORD", ""));

    // Change it: with the lock on the menu offers change (0) and unlock (1).
    nav(list, R.id.nav_lock);
    menu = latestAlert();
    assertEquals(list.getString(R.string.label_change_password), menu.getListView().getAdapter().getItem(0));
    shadowOf(menu.getListView()).performItemClick(0);
    ShadowLooper.idleMainLooper();
    form = latestAlert();
    ((EditText) form.findViewById(R.id.edit_password)).setText("xyz9");
    ((EditText) form.findViewById(R.id.edit_confirm_password)).setText("xyz9");
    press(form, DialogInterface.BUTTON_POSITIVE);
    // Matching new entries replace the stored password.
    assertEquals("xyz9", AppTestSupport.prefs().getString("KEY_SECURITY_PASSWORD", ""));

    // The next cold start asks for the new password.
    AppActivity start = AppTestSupport.launch();
    assertNull(shadowOf(start).getNextStartedActivity());
  }

  @Test
  public void removeTheLock() {
    AppTestSupport.prefs().edit().putString("KEY_SECURITY_LOCK_FLG", "1")
        .putString("KEY_SECURITY_PASSWORD", "pw").commit();
    // Unlocks once at the start screen so the list is reached the way a locked user reaches it.
    AppActivity start = AppTestSupport.launch();
    EditText password = start.findViewById(R.id.edit_password);
    password.setText("pw");
    password.onEditorAction(EditorInfo.IME_ACTION_DONE);
    NoteTitle list = settle(AppTestSupport.follow(start, NoteTitle.class));

    nav(list, R.id.nav_lock);
    AlertDialog menu = latestAlert();
    // Position 1 of the lock menu removes the lock; position 0 would change the password.
    assertEquals(list.getString(R.string.label_unlock_security), menu.getListView().getAdapter().getItem(1));
    shadowOf(menu.getListView()).performItemClick(1);
    ShadowLooper.idleMainLooper();
    assertEquals(list.getString(R.string.label_security_off), ShadowToast.getTextOfLatestToast());
    // The default of 1 makes this fail if the key were removed rather than set to 0.
    assertEquals("0", AppTestSupport.prefs().getString("KEY_SECURITY_LOCK_FLG", "1"));
    // A cold start goes straight to the list again.
    settle(AppTestSupport.follow(AppTestSupport.launch(), NoteTitle.class));
  }

  @Test
  public void createANoteWithFieldsOfSeveralTypes_butNotWithNone() {
    NoteTitle list = openList();
    // Harmless try: add, then done with no field: the designer just closes.
    shadowOf(list).clickMenuItem(R.id.menu_add);
    Intent create = nextStarted(list, NoteEdit.class);
    // The add menu opens the designer in CREATE mode.
    assertEquals(Defines.EditMode.CREATE, create.getSerializableExtra("KEY_EDIT_MODE"));
    NoteEdit empty = AppTestSupport.start(NoteEdit.class, create);
    // Home with no field added finishes the designer; the list then starts nothing and no note row
    // is saved.
    shadowOf(empty).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    assertTrue(empty.isFinishing());
    returnResult(list, create, empty);
    assertNull(shadowOf(list).getNextStartedActivity());
    assertEquals(Arrays.asList(), rows("SELECT C_NOTE_KEY FROM T_NOTE_INFO"));

    shadowOf(list).clickMenuItem(R.id.menu_add);
    create = nextStarted(list, NoteEdit.class);
    NoteEdit edit = AppTestSupport.start(NoteEdit.class, create);
    // Each tap on a palette item adds a field of that type, in tap order.
    edit.findViewById(R.id.item_text).performClick();
    edit.findViewById(R.id.item_number).performClick();
    edit.findViewById(R.id.item_date).performClick();
    edit.findViewById(R.id.item_photo).performClick();
    saveDesign(edit);
    returnResult(list, create, edit);

    Intent settings = nextStarted(list, NoteSettings.class);
    int key = settings.getIntExtra("C_NOTE_KEY", 0);
    // Exactly one note exists, and its key is the one handed to settings.
    assertEquals(Arrays.asList(Integer.toString(key)), rows("SELECT C_NOTE_KEY FROM T_NOTE_INFO"));
    // Fields are stored in tap order by C_FIELD_SEQ, and the note's data table exists once the
    // design is saved.
    assertEquals(Arrays.asList("TEXT", "NUMBER", "DATE", "PHOTO"),
        rows("SELECT C_FIELD_TYPE FROM T_NOTE_FIELD WHERE C_NOTE_KEY=? ORDER BY C_FIELD_SEQ", "" + key));
    assertTrue(tableExists("T_NOTE_DATA_" + key));
    NoteSettings set = AppTestSupport.start(NoteSettings.class, settings);
    // BACK from settings without edits keeps the default title R.string.my_note.
    pressBack(set);
    returnResult(list, settings, set);
    settle(list);
    String title = list.getString(R.string.my_note);
    assertEquals(Arrays.asList(title), cardTitles(list));
    // The toolbar subtitle counts the notes on the list, one here.
    assertEquals(list.getResources().getQuantityString(R.plurals.msg_books, 1, 1),
        ((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.toolbar)).getSubtitle().toString());
  }

  @Test
  public void editANotesFields_addOneAndTrashOne() {
    int key = makeNote("Books", 1, TEXT_NUMBER, new String[][] {{"Dune", "9.5"}});
    NoteTitle list = openList();
    // The card popup's edit item opens the designer in UPDATE mode for that note's key.
    popup(list, "Books", R.id.menu_edit);
    Intent update = nextStarted(list, NoteEdit.class);
    assertEquals(Defines.EditMode.UPDATE, update.getSerializableExtra("KEY_EDIT_MODE"));
    assertEquals(key, update.getIntExtra("C_NOTE_KEY", 0));
    NoteEdit edit = AppTestSupport.start(NoteEdit.class, update);
    // Adds a CHECK field after the existing two.
    edit.findViewById(R.id.item_check).performClick();
    android.widget.ListView fields = edit.findViewById(R.id.list_field);
    shadowOf(fields).populateItems();
    // Child 1 of the field list is the NUMBER field, and its row menu moves it to the trash.
    fields.getChildAt(1).findViewById(R.id.img_menu).performClick();
    ShadowLooper.idleMainLooper();
    AppTestSupport.tapPopupItem(R.id.menu_move_trash);
    saveDesign(edit);
    returnResult(list, update, edit);

    // Ordered by delete flag, then sequence: the two live fields come first and the trashed NUMBER
    // last.
    assertEquals(Arrays.asList("TEXT:0", "CHECK:0", "NUMBER:1"), rows(
        "SELECT C_FIELD_TYPE||':'||C_DELETE_FLG FROM T_NOTE_FIELD WHERE C_NOTE_KEY=? ORDER BY C_DELETE_FLG,C_FIELD_SEQ", "" + key));
    // The CHECK field's key names its data column.
    String check = rows("SELECT C_FIELD_KEY FROM T_NOTE_FIELD WHERE C_FIELD_TYPE='CHECK'").get(0);
    // The trashed NUMBER column still holds 9.5, and the new CHECK column has no value for the
    // existing row, read as empty through IFNULL.
    assertEquals(Arrays.asList("Dune:9.5:"), rows(
        "SELECT C_FIELD_1||':'||C_FIELD_2||':'||IFNULL(C_FIELD_" + check + ",'') FROM T_NOTE_DATA_" + key));
    // Saving an update, like a create, goes on to that note's settings.
    Intent settings = nextStarted(list, NoteSettings.class);
    assertEquals(key, settings.getIntExtra("C_NOTE_KEY", 0));
  }

  @Test
  public void openANotesSettingsFromItsCard() {
    makeNote("Books", 1, TEXT_NUMBER, new String[][] {});
    int key = makeNote("Films", 2, TEXT_NUMBER, new String[][] {{"Heat", "8"}});
    NoteTitle list = openList();
    popup(list, "Films", R.id.menu_setting);
    Intent open = nextStarted(list, NoteSettings.class);
    assertEquals(key, open.getIntExtra("C_NOTE_KEY", 0));
    NoteSettings set = AppTestSupport.start(NoteSettings.class, open);
    // The title preference opens an edit dialog whose OK stores the new title.
    set.findViewById(R.id.pref_note_title).performClick();
    ShadowLooper.idleMainLooper();
    Dialog d = ShadowDialog.getLatestDialog();
    ((EditText) d.findViewById(R.id.edit_value)).setText("Movies");
    press(d, DialogInterface.BUTTON_POSITIVE);
    pressBack(set);
    returnResult(list, open, set);
    // The list refreshes with the new title in the old place.
    assertEquals(Arrays.asList("Books", "Movies"), cardTitles(list));
    // The card's sub text is its note's record count, one for Films.
    assertEquals("1", ((android.widget.TextView) card(list, "Movies").findViewById(R.id.txt_sub)).getText().toString());
  }

  @Test
  public void tapACardOpensItsRecordList() {
    makeNote("Books", 1, TEXT_NUMBER, new String[][] {{"Dune", "9.5"}});
    int key = makeNote("Films", 2, TEXT_NUMBER, new String[][] {{"Alien", "7"}, {"Heat", "8"}});
    NoteTitle list = openList();
    assertEquals(Arrays.asList("Books", "Films"), cardTitles(list));
    // Films holds two records, so its card shows 2.
    assertEquals("2", ((android.widget.TextView) card(list, "Films").findViewById(R.id.txt_sub)).getText().toString());

    card(list, "Films").performClick();
    Intent open = nextStarted(list, NotePage.class);
    assertEquals(key, open.getIntExtra("C_NOTE_KEY", 0));
    // Opening from a card passes the note key and the MAIN menu.
    assertEquals(Defines.ActiveMenu.MAIN, open.getSerializableExtra("KEY_ACTIVE_MENU"));
    NotePage page = AppTestSupport.settle(AppTestSupport.start(NotePage.class, open));
    assertTrue(screen(page).toString(), screen(page).contains("Films"));
  }

  @Test
  public void copyNotesWithAndWithoutTheirRecords() {
    int books = makeNote("Books", 1, TEXT_NUMBER, new String[][] {{"Dune", "9.5"}, {"Emma", "7"}});
    makeNote("Films", 2, TEXT_NUMBER, new String[][] {{"Heat", "8"}});
    // An alarm on record 2 of Books, to show that copying with records also copies the alarm.
    setAlarm(books, 2, "2099-05-01 10:00");
    NoteTitle list = openList();

    popup(list, "Books", R.id.menu_copy);
    Dialog ask = ShadowDialog.getLatestDialog();
    ((android.widget.CheckBox) ask.findViewById(R.id.chk_data_copy)).setChecked(true);
    press(ask, DialogInterface.BUTTON_POSITIVE);
    settle(list);
    assertTrue(screen(list).contains(list.getString(R.string.msg_copied, list.getString(R.string.label_note))));
    // The copy gets key 3 and sits at the end of the list.
    assertEquals(Arrays.asList("Books", "Films", "Books"), cardTitles(list));
    // Rows are copied in data key order, and the NUMBER value 7 reads back as 7.0.
    assertEquals(Arrays.asList("Dune:9.5", "Emma:7.0"),
        rows("SELECT C_FIELD_1||':'||C_FIELD_2 FROM T_NOTE_DATA_3 ORDER BY C_DATA_KEY"));
    // The notification row is duplicated for note 3 with the same data key 2, a second alarm is
    // scheduled and the last request code reaches 2, one per alarm so far.
    assertEquals(Arrays.asList("1:2", "3:2"), rows("SELECT C_NOTE_KEY||':'||C_DATA_KEY FROM T_NOTIFICATION_SET ORDER BY 1"));
    assertEquals(2, scheduledAlarms().size());
    assertEquals(2, AppTestSupport.prefs().getInt("KEY_LAST_REQUEST_CODE", 0));

    // Without records, two at once from select mode.
    card(list, "Films").performLongClick();
    ShadowLooper.idleMainLooper();
    card(list, "Books").performClick();
    shadowOf(list).clickMenuItem(R.id.menu_copy);
    press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    settle(list);
    // Two copies are appended, Books then Films, even though Films was checked first.
    assertEquals(Arrays.asList("Books", "Films", "Books", "Books", "Films"), cardTitles(list));
    assertEquals(Arrays.asList("TEXT", "NUMBER"), rows("SELECT C_FIELD_TYPE FROM T_NOTE_FIELD WHERE C_NOTE_KEY=5 ORDER BY C_FIELD_SEQ"));
    assertTrue(tableExists("T_NOTE_DATA_4") && tableExists("T_NOTE_DATA_5"));
    // Both new data tables exist but are empty, and the alarm count stays at 2.
    assertEquals(Arrays.asList("0", "0"), Arrays.asList(
        rows("SELECT COUNT(*) FROM T_NOTE_DATA_4").get(0), rows("SELECT COUNT(*) FROM T_NOTE_DATA_5").get(0)));
    assertEquals(2, scheduledAlarms().size());
  }

  @Test
  public void moveNotesToTheTrashAndUndo() {
    makeNote("Books", 1, TEXT_NUMBER, new String[][] {});
    makeNote("Films", 2, TEXT_NUMBER, new String[][] {});
    makeNote("Games", 3, TEXT_NUMBER, new String[][] {});
    NoteTitle list = openList();
    // Trash from a card popup sets C_DELETE_FLG to 1 and hides the card.
    popup(list, "Films", R.id.menu_move_trash);
    settle(list);
    assertEquals(Arrays.asList("Books", "Games"), cardTitles(list));
    assertEquals(Arrays.asList("0", "1", "0"), rows("SELECT C_DELETE_FLG FROM T_NOTE_INFO ORDER BY C_NOTE_KEY"));
    assertTrue(screen(list).contains(list.getResources().getQuantityString(R.plurals.msg_moved_trash, 1, 1)));
    // The snackbar's undo puts Films back with its flag at 0.
    snackbarAction(list);
    settle(list);
    assertEquals(Arrays.asList("Books", "Films", "Games"), cardTitles(list));
    assertEquals(Arrays.asList("0", "0", "0"), rows("SELECT C_DELETE_FLG FROM T_NOTE_INFO ORDER BY C_NOTE_KEY"));

    // In select mode, taps check cards instead of opening them, and trash acts on every checked
    // note, with a message that counts two.
    shadowOf(list).clickMenuItem(R.id.menu_to_select);
    card(list, "Books").performClick();
    card(list, "Games").performClick();
    shadowOf(list).clickMenuItem(R.id.menu_move_trash);
    settle(list);
    assertEquals(Arrays.asList("Films"), cardTitles(list));
    assertEquals(Arrays.asList("1", "0", "1"), rows("SELECT C_DELETE_FLG FROM T_NOTE_INFO ORDER BY C_NOTE_KEY"));
    assertTrue(screen(list).contains(list.getResources().getQuantityString(R.plurals.msg_moved_trash, 2, 2)));
  }

  @Test
  public void browseTheTrashAndRestore() {
    makeNote("Books", 1, TEXT_NUMBER, new String[][] {});
    makeNote("Films", 2, TEXT_NUMBER, new String[][] {});
    makeNote("Games", 3, TEXT_NUMBER, new String[][] {});
    makeNote("Maps", 4, TEXT_NUMBER, new String[][] {});
    android.database.sqlite.SQLiteDatabase db = AppTestSupport.db();
    // Every note but Games goes to the trash with a delete date whose day is its key, so Maps was
    // deleted last and Books first.
    db.execSQL("UPDATE T_NOTE_INFO SET C_DELETE_FLG=1, C_DELETE_DT='2024-02-0'||C_NOTE_KEY||' 10:00:00' WHERE C_NOTE_KEY<>3");
    db.close();
    NoteTitle list = openList();
    assertEquals(Arrays.asList("Games"), cardTitles(list));

    nav(list, R.id.nav_trash);
    settle(list);
    androidx.appcompat.widget.Toolbar bar = list.findViewById(R.id.toolbar);
    assertEquals(list.getString(R.string.trash), bar.getTitle().toString());
    // The trash lists the most recently deleted note first.
    assertEquals(Arrays.asList("Maps", "Films", "Books"), cardTitles(list));
    // Harmless try: restore in select mode with nothing checked does nothing.
    shadowOf(list).clickMenuItem(R.id.menu_to_select);
    shadowOf(list).clickMenuItem(R.id.menu_restore);
    settle(list);
    assertEquals(Arrays.asList("Maps", "Films", "Books"), cardTitles(list));
    // Books and Maps are restored together, and Films stays in the trash.
    card(list, "Books").performClick();
    card(list, "Maps").performClick();
    shadowOf(list).clickMenuItem(R.id.menu_restore);
    settle(list);
    assertEquals(Arrays.asList("Films"), cardTitles(list));
    assertTrue(screen(list).contains(list.getResources().getQuantityString(R.plurals.msg_restored_trash, 2, 2)));
    // Restoring the last trashed note leaves the empty-trash message.
    popup(list, "Films", R.id.menu_restore);
    settle(list);
    assertTrue(screen(list).contains(list.getString(R.string.msg_nothing_trash)));

    tapNavigation(list);
    settle(list);
    assertEquals(list.getString(R.string.app_name), bar.getTitle().toString());
    // Back on the main list, Games keeps its place and the restored notes follow in the order they
    // came back: Maps, Books, then Films.
    assertEquals(Arrays.asList("Games", "Maps", "Books", "Films"), cardTitles(list));
    // Restore clears the delete date as well as the flag.
    assertEquals(Arrays.asList("0:", "0:", "0:", "0:"), rows("SELECT C_DELETE_FLG||':'||IFNULL(C_DELETE_DT,'') FROM T_NOTE_INFO"));
  }

  @Test
  public void deleteNotesForGoodAndEmptyTheTrash() {
    int books = makeNote("Books", 1, TEXT_NUMBER, new String[][] {{"Dune", "9"}});
    makeNote("Films", 2, TEXT_NUMBER, new String[][] {});
    makeNote("Games", 3, TEXT_NUMBER, new String[][] {});
    makeNote("Maps", 4, TEXT_NUMBER, new String[][] {});
    // One alarm on record 1 of Books, to show that deleting the note cancels it.
    setAlarm(books, 1, "2099-05-01 10:00");
    assertEquals(1, scheduledAlarms().size());
    NoteTitle list = openList();
    // Select all, then the tap unchecks Maps, so Books, Films and Games go to the trash.
    shadowOf(list).clickMenuItem(R.id.menu_select_all);
    card(list, "Maps").performClick();
    shadowOf(list).clickMenuItem(R.id.menu_move_trash);
    settle(list);
    nav(list, R.id.nav_trash);
    settle(list);
    // Waits out the trash message so the delete message checked later is the one on screen.
    AppTestSupport.letMessageRunOut(list);

    popup(list, "Books", R.id.menu_delete);
    AlertDialog confirm = latestAlert();
    // Cancelling the confirm keeps everything; the data table still exists.
    press(confirm, DialogInterface.BUTTON_NEGATIVE);
    assertTrue(tableExists("T_NOTE_DATA_1"));
    popup(list, "Books", R.id.menu_delete);
    press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
    settle(list);
    assertTrue(screen(list).contains(list.getString(R.string.msg_deleted, list.getString(R.string.label_note))));
    // Deleting for good drops the data table, the field rows and the notification rows and cancels
    // the alarm, leaving two trashed notes.
    assertFalse(tableExists("T_NOTE_DATA_1"));
    assertEquals(Arrays.asList(), rows("SELECT C_NOTE_KEY FROM T_NOTE_FIELD WHERE C_NOTE_KEY=1"));
    assertEquals(Arrays.asList(), rows("SELECT C_NOTE_KEY FROM T_NOTIFICATION_SET"));
    assertEquals(0, scheduledAlarms().size());
    assertEquals(2, cardTitles(list).size());

    // Empty trash deletes every trashed note, so only Maps (key 4) and its table survive.
    shadowOf(list).clickMenuItem(R.id.menu_empty_trash);
    press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
    settle(list);
    assertTrue(screen(list).contains(list.getString(R.string.msg_nothing_trash)));
    assertEquals(Arrays.asList("4"), rows("SELECT C_NOTE_KEY FROM T_NOTE_INFO"));
    assertFalse(tableExists("T_NOTE_DATA_2") || tableExists("T_NOTE_DATA_3"));
    assertTrue(tableExists("T_NOTE_DATA_4"));
  }

  /** Sends one touch event to {@code v} at the centre of {@code at}. */
  private static void touch(android.view.View v, int action, android.view.View at) {
    // Converts the target's window position into coordinates local to v by subtracting v's window
    // origin, then adds half the target's size: a target at window x 100 and width 40 inside v at
    // x 20 gives 100 - 20 + 20 = 100.
    int[] origin = new int[2];
    int[] spot = new int[2];
    v.getLocationInWindow(origin);
    at.getLocationInWindow(spot);
    float x = spot[0] - origin[0] + at.getWidth() / 2f;
    float y = spot[1] - origin[1] + at.getHeight() / 2f;
    // The event uses down time 0 and meta state 0; it is recycled after dispatch, and the looper
    // is idled so work the drag posts runs before the next step.
    android.view.MotionEvent e = android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void reorderNotesByDragAndTheOrderSurvivesARestart() {
    makeNote("Books", 1, TEXT_NUMBER, new String[][] {});
    makeNote("Films", 2, TEXT_NUMBER, new String[][] {});
    makeNote("Games", 3, TEXT_NUMBER, new String[][] {});
    NoteTitle list = openList();
    android.view.View drag = list.findViewById(R.id.drag_list_view);
    // The drag starts from the Books handle, pressed and then long-pressed, passes over Films and
    // drops on Games.
    android.view.View handle = card(list, "Books").findViewById(R.id.img_drag);
    android.view.View target = card(list, "Games");
    touch(drag, android.view.MotionEvent.ACTION_DOWN, handle);
    handle.performLongClick();
    touch(drag, android.view.MotionEvent.ACTION_MOVE, card(list, "Films"));
    touch(drag, android.view.MotionEvent.ACTION_MOVE, target);
    touch(drag, android.view.MotionEvent.ACTION_UP, target);
    // Moves the main looper two seconds ahead so delayed work posted by the drop runs before the
    // sequences are read.
    ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    // Books moves to the end with sequence 3, and Films and Games move up to 1 and 2.
    assertEquals(Arrays.asList("3", "1", "2"), rows("SELECT C_NOTE_SEQ FROM T_NOTE_INFO ORDER BY C_NOTE_KEY"));
    list.finish();

    // A new list reads the saved order back.
    assertEquals(Arrays.asList("Films", "Games", "Books"), cardTitles(openList()));
  }

  @Test
  public void switchGridWideGridAndList() {
    makeNote("Books", 1, TEXT_NUMBER, new String[][] {});
    makeNote("Films", 2, TEXT_NUMBER, new String[][] {});
    NoteTitle list = openList();
    // Card width after the first, second and third press: wide grid, full-width list, then the
    // plain grid.
    int[] widths = {
        (int) list.getResources().getDimension(R.dimen.grid_note_wide_width),
        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        (int) list.getResources().getDimension(R.dimen.grid_note_width)};
    // After each press, the menu title names the view the next press switches to.
    int[] nextLabels = {R.string.label_list_view, R.string.label_grid, R.string.label_grid_wide};
    // The list starts as the plain grid.
    assertEquals((int) list.getResources().getDimension(R.dimen.grid_note_width),
        card(list, "Films").findViewById(R.id.layout_note).getLayoutParams().width);
    for (int type = 1; type <= 3; type++) {
      shadowOf(list).clickMenuItem(R.id.menu_change_view);
      ShadowLooper.idleMainLooper();
      // KEY_NOTE_LIST_TYPE steps through 1, 2 and 0, wrapping after the list view; the third press
      // stores 3 % 3 = 0.
      assertEquals(type % 3, AppTestSupport.prefs().getInt("KEY_NOTE_LIST_TYPE", -1));
      assertEquals(widths[type - 1], card(list, "Films").findViewById(R.id.layout_note).getLayoutParams().width);
      assertEquals(list.getString(nextLabels[type - 1]),
          ((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.toolbar)).getMenu()
              .findItem(R.id.menu_change_view).getTitle().toString());
      assertEquals(Arrays.asList("Books", "Films"), cardTitles(list));
    }
    // A fourth press stores type 1, the wide grid, which a new list must load from preferences.
    shadowOf(list).clickMenuItem(R.id.menu_change_view);
    list.finish();
    NoteTitle again = openList();
    assertEquals(widths[0],
        card(again, "Books").findViewById(R.id.layout_note).getLayoutParams().width);
  }

  @Test
  public void selectSeveralNotesAndActOnTheSelection() {
    makeNote("Books", 1, TEXT_NUMBER, new String[][] {});
    makeNote("Films", 2, TEXT_NUMBER, new String[][] {});
    makeNote("Games", 3, TEXT_NUMBER, new String[][] {});
    NoteTitle list = openList();
    androidx.appcompat.widget.Toolbar bar = list.findViewById(R.id.toolbar);
    androidx.drawerlayout.widget.DrawerLayout drawer = list.findViewById(R.id.drawer_layout);
    String one = list.getResources().getQuantityString(R.plurals.msg_selected, 1, 1);
    String two = list.getResources().getQuantityString(R.plurals.msg_selected, 2, 2);

    // A long press enters select mode: the toolbar shows the count, the drawer is locked closed
    // and the card shows its check mark.
    card(list, "Films").performLongClick();
    ShadowLooper.idleMainLooper();
    assertEquals(one, bar.getTitle().toString());
    assertEquals(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
        drawer.getDrawerLockMode(androidx.core.view.GravityCompat.START));
    assertEquals(android.view.View.VISIBLE, card(list, "Films").findViewById(R.id.img_check).getVisibility());
    card(list, "Games").performClick();
    assertEquals(two, bar.getTitle().toString());
    // Unchecking the last card leaves select mode.
    card(list, "Games").performClick();
    card(list, "Films").performClick();
    ShadowLooper.idleMainLooper();
    // With nothing checked, the title returns to the app name and the card's menu icon is shown
    // again.
    assertEquals(list.getString(R.string.app_name), bar.getTitle().toString());
    assertEquals(android.view.View.VISIBLE, card(list, "Films").findViewById(R.id.img_menu).getVisibility());

    shadowOf(list).clickMenuItem(R.id.menu_select_all);
    ShadowLooper.idleMainLooper();
    assertEquals(list.getResources().getQuantityString(R.plurals.msg_selected, 3, 3), bar.getTitle().toString());
    // BACK in select mode leaves the mode without closing the list.
    pressBack(list);
    assertEquals(list.getString(R.string.app_name), bar.getTitle().toString());
    assertFalse("BACK in select mode closed the list", list.isFinishing());

    card(list, "Books").performLongClick();
    card(list, "Games").performClick();
    // The navigation button also leaves select mode.
    tapNavigation(list);
    assertEquals(list.getString(R.string.app_name), bar.getTitle().toString());

    // Select all, then uncheck Films, so trash takes the other two.
    shadowOf(list).clickMenuItem(R.id.menu_select_all);
    card(list, "Films").performClick();
    shadowOf(list).clickMenuItem(R.id.menu_move_trash);
    settle(list);
    assertEquals(Arrays.asList("Films"), cardTitles(list));
    assertEquals(Arrays.asList("Books", "Games"), rows("SELECT C_NOTE_TITLE FROM T_NOTE_INFO WHERE C_DELETE_FLG=1 ORDER BY 1"));
  }

  @Test
  public void loadTwoSampleNotes_eachOpensAndTakesARecord() {
    NoteTitle list = openList();
    shadowOf(list).clickMenuItem(R.id.menu_sample);
    AlertDialog pick = latestAlert();
    // The sample dialog offers three notes.
    assertEquals(3, pick.getListView().getAdapter().getCount());
    // Harmless try: OK with nothing checked does nothing.
    press(pick, DialogInterface.BUTTON_POSITIVE);
    settle(list);
    assertEquals(Arrays.asList(), rows("SELECT C_NOTE_KEY FROM T_NOTE_INFO"));

    shadowOf(list).clickMenuItem(R.id.menu_sample);
    pick = latestAlert();
    // The items are populated before clicking so the multi-choice clicks reach the list view's
    // rows.
    shadowOf(pick.getListView()).populateItems();
    shadowOf(pick.getListView()).performItemClick(0);
    shadowOf(pick.getListView()).performItemClick(1);
    press(pick, DialogInterface.BUTTON_POSITIVE);
    settle(list);
    assertTrue(screen(list).contains(list.getString(R.string.msg_sample_load_end)));
    // Samples load in the order they were offered.
    assertEquals(Arrays.asList("To-do list", "Expenses"), cardTitles(list));

    // The first TEXT field of each sample: its edit box tag and its column.
    String[][] firstText = {{"To-do list", "txt_0", "C_FIELD_1"}, {"Expenses", "txt_1", "C_FIELD_2"}};
    for (String[] note : firstText) {
      card(list, note[0]).performClick();
      Intent open = nextStarted(list, NotePage.class);
      NotePage page = AppTestSupport.settle(AppTestSupport.start(NotePage.class, open));
      // The add button opens the record editor for that note.
      page.findViewById(R.id.new_data).performClick();
      Intent add = nextStarted(page, NotePageEdit.class);
      NotePageEdit edit = AppTestSupport.start(NotePageEdit.class, add);
      ((EditText) edit.getWindow().getDecorView().findViewWithTag(note[1])).setText("first " + note[0]);
      // Home saves the typed record and closes the editor, and the row then appears in the note's
      // table.
      shadowOf(edit).clickMenuItem(android.R.id.home);
      ShadowLooper.idleMainLooper();
      assertTrue(edit.isFinishing());
      int key = open.getIntExtra("C_NOTE_KEY", 0);
      assertEquals(Arrays.asList("first " + note[0]), rows("SELECT " + note[2] + " FROM T_NOTE_DATA_" + key));
    }
  }

  @Test
  public void appSettingsReturnToAFreshList() {
    // The real start path: the start screen opens the list, so the list's result goes back to it.
    AppActivity start = AppTestSupport.launch();
    Intent toList = nextStarted(start, NoteTitle.class);
    NoteTitle list = settle(AppTestSupport.start(NoteTitle.class, toList));
    nav(list, R.id.nav_setting);
    Intent settings = nextStarted(list, AppSettings.class);
    AppSettings app = AppTestSupport.start(AppSettings.class, settings);
    pressBack(app);
    assertTrue(app.isFinishing());
    // Returning from app settings finishes the list with KEY_APP_RESTART set to true.
    returnResult(list, settings, app);
    assertTrue("the list did not close for a restart", list.isFinishing());
    assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("KEY_APP_RESTART", false));
    // On that result, the start screen stays open and starts a new list, which comes up empty.
    returnResult(start, toList, list);
    assertFalse(start.isFinishing());
    NoteTitle fresh = settle(AppTestSupport.start(NoteTitle.class, nextStarted(start, NoteTitle.class)));
    assertTrue(screen(fresh).contains(fresh.getString(R.string.msg_note_empty)));

    // Leaving the list with BACK closes the app.
    pressBack(fresh);
    returnResult(start, toList, fresh);
    assertTrue(start.isFinishing());
  }

  @Test
  public void openThePurchaseScreen() {
    NoteTitle list = openList();
    nav(list, R.id.nav_purchase);
    Intent buy = nextStarted(list, PurchaseItem.class);
    PurchaseItem screen = AppTestSupport.start(PurchaseItem.class, buy);
    assertTrue(screen(screen).contains(screen.getString(R.string.label_purchase)));
    // The purchase screen opens on top, and the list stays open.
    assertFalse(list.isFinishing());
  }
}
