package com.drarofen.notemade;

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

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

/** J2-J16, J20, J21: the start screen and the note list, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class NoteListJobsTest {

  private static final String[][] TEXT_NUMBER = {{"TEXT", "Name"}, {"NUMBER", "Price"}};

  @Before
  public void setUp() {
    Locale.setDefault(Locale.US);
  }

  private static void nav(NoteTitle list, int id) {
    NavigationView nav = list.findViewById(R.id.nav_view);
    list.onNavigationItemSelected(nav.getMenu().findItem(id));
    ShadowLooper.idleMainLooper();
  }

  private static AlertDialog latestAlert() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void press(Dialog d, int which) {
    if (d instanceof AlertDialog) {
      ((AlertDialog) d).getButton(which).performClick();
    } else {
      ((android.app.AlertDialog) d).getButton(which).performClick();
    }
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void j2_lockedStartRefusesAWrongPasswordAndOpensTheListOnTheRightOne() {
    AppTestSupport.prefs().edit().putString("KEY_SECURITY_LOCK_FLG", "1")
        .putString("KEY_SECURITY_PASSWORD", "s3cret").commit();
    AppActivity start = AppTestSupport.launch();
    assertNull("the list opened before the password", shadowOf(start).getNextStartedActivity());
    EditText password = start.findViewById(R.id.edit_password);

    password.setText("secret");
    password.onEditorAction(EditorInfo.IME_ACTION_DONE);
    ShadowLooper.idleMainLooper();
    assertEquals(start.getString(R.string.msg_wrong_password), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(start).getNextStartedActivity());

    password.setText("s3cret");
    password.onEditorAction(EditorInfo.IME_ACTION_DONE);
    NoteTitle list = settle(AppTestSupport.follow(start, NoteTitle.class));
    assertEquals("", password.getText().toString());
    assertTrue(screen(list).contains(list.getString(R.string.msg_note_empty)));
  }

  @Test
  public void j3_setThenChangeThePasswordRefusingEmptyAndMismatchedEntries() {
    NoteTitle list = openList();
    nav(list, R.id.nav_lock);
    AlertDialog menu = latestAlert();
    assertEquals(1, menu.getListView().getAdapter().getCount());
    assertEquals(list.getString(R.string.label_set_password), menu.getListView().getAdapter().getItem(0));
    shadowOf(menu.getListView()).performItemClick(0);
    ShadowLooper.idleMainLooper();

    AlertDialog form = latestAlert();
    EditText pass = form.findViewById(R.id.edit_password);
    EditText confirm = form.findViewById(R.id.edit_confirm_password);
    press(form, DialogInterface.BUTTON_POSITIVE);
    assertEquals(list.getString(R.string.msg_request_password), ShadowToast.getTextOfLatestToast());
    pass.setText("abc1");
    confirm.setText("abc2");
    press(form, DialogInterface.BUTTON_POSITIVE);
    assertEquals(list.getString(R.string.msg_password_not_match), ShadowToast.getTextOfLatestToast());
    assertTrue("the form closed on a mistake", form.isShowing());
    assertEquals("0", AppTestSupport.prefs().getString("KEY_SECURITY_LOCK_FLG", "0"));
    confirm.setText("abc1");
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
    assertEquals("xyz9", AppTestSupport.prefs().getString("KEY_SECURITY_PASSWORD", ""));

    // The next cold start asks for the new password.
    AppActivity start = AppTestSupport.launch();
    assertNull(shadowOf(start).getNextStartedActivity());
  }

  @Test
  public void j4_removeTheLock() {
    AppTestSupport.prefs().edit().putString("KEY_SECURITY_LOCK_FLG", "1")
        .putString("KEY_SECURITY_PASSWORD", "pw").commit();
    AppActivity start = AppTestSupport.launch();
    EditText password = start.findViewById(R.id.edit_password);
    password.setText("pw");
    password.onEditorAction(EditorInfo.IME_ACTION_DONE);
    NoteTitle list = settle(AppTestSupport.follow(start, NoteTitle.class));

    nav(list, R.id.nav_lock);
    AlertDialog menu = latestAlert();
    assertEquals(list.getString(R.string.label_unlock_security), menu.getListView().getAdapter().getItem(1));
    shadowOf(menu.getListView()).performItemClick(1);
    ShadowLooper.idleMainLooper();
    assertEquals(list.getString(R.string.label_security_off), ShadowToast.getTextOfLatestToast());
    assertEquals("0", AppTestSupport.prefs().getString("KEY_SECURITY_LOCK_FLG", "1"));
    // A cold start goes straight to the list again.
    AppTestSupport.follow(AppTestSupport.launch(), NoteTitle.class);
  }

  @Test
  public void j6_tapACardOpensItsRecordList() {
    makeNote("Books", 1, TEXT_NUMBER, new String[][] {{"Dune", "9.5"}});
    int key = makeNote("Films", 2, TEXT_NUMBER, new String[][] {{"Alien", "7"}, {"Heat", "8"}});
    NoteTitle list = openList();
    assertEquals(Arrays.asList("Books", "Films"), cardTitles(list));
    assertEquals("2", ((android.widget.TextView) card(list, "Films").findViewById(R.id.txt_sub)).getText().toString());

    card(list, "Films").performClick();
    Intent open = nextStarted(list, NotePage.class);
    assertEquals(key, open.getIntExtra("C_NOTE_KEY", 0));
    assertEquals(Defines.ActiveMenu.MAIN, open.getSerializableExtra("KEY_ACTIVE_MENU"));
    NotePage page = AppTestSupport.start(NotePage.class, open);
    assertTrue(screen(page).toString(), screen(page).contains("Films"));
  }
}
