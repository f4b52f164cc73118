/*
 * Robolectric tests that drive the record viewer, NotePageView, through reading a record, ticking
 * check items, editing, moving to the trash, deleting and restoring in the trash, showing details,
 * and sharing. Each test adds records with the RecordSteps helpers to the note made in setUp. It
 * opens the viewer on one record key together with the list of keys it can page through, then
 * clicks tagged views or menu items. The results are checked in the shown texts, the toolbar
 * subtitle, toasts, dialogs, started intents and database columns. Menu actions are followed by
 * idling the main looper so that posted work and dialogs exist before the assertions run.
 */
package com.drarofen.notemade;

import static com.drarofen.notemade.AppTestSupport.dialog;
import static com.drarofen.notemade.AppTestSupport.installHandler;
import static com.drarofen.notemade.AppTestSupport.jpeg;
import static com.drarofen.notemade.AppTestSupport.press;
import static com.drarofen.notemade.AppTestSupport.tapRow;
import static com.drarofen.notemade.RecordSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Jobs of the record viewer. */
@RunWith(RobolectricTestRunner.class)
public class RecordViewJobsTest {

  /**
   * The image save folder that the app resolves from its preferences; the two photos are written
   * there.
   */
  private String folder;
  private String p1;
  private String p2;

  @Before
  public void setUp() throws Exception {
    // Fixes the number formatting, so the price "1234.5" renders as the expected "$1,234.5".
    Locale.setDefault(Locale.US);
    makeNote("1");
    folder = Utils.getImageSaveFolder(RuntimeEnvironment.getApplication(), AppTestSupport.prefs());
    // Two distinct JPEGs in the same folder; twoRecords joins their paths with a tab into record
    // 2's photo field.
    p1 = jpeg(new File(folder, "IMG_NOTE_MADE_1.jpg"), 40, 30).getPath();
    p2 = jpeg(new File(folder, "IMG_NOTE_MADE_2.jpg"), 30, 40).getPath();
  }

  /** Record 2 holds a value in every field, record 1 only a title. */
  private void twoRecords() {
    // The arguments are the data key, the delete flag and then thirteen field values in field
    // order. The view tags used below carry the same index: 3 is the phone, 4 the address, 11 the
    // check list of name and flag pairs, and 12 the photos.
    addRecord(1, 0, "Other", "", "", "", "", "", "", "", "", "", "", "", "");
    addRecord(2, 0, "Buy paint", "1234.5", "a@b.org", "(03)1234-5678", "1 Main St",
        "https://example.org", "2031-05-20", "09:30", "2031-05-21 18:00", "High", "Home\tFun",
        "Brush\t0\tRoller\t1", p1 + "\t" + p2);
  }

  /**
   * Reads the viewer's position, shown as "current / total" in the toolbar subtitle, or returns
   * null when no subtitle is set.
   */
  private static String subtitle(Activity viewer) {
    CharSequence s = ((Toolbar) viewer.findViewById(R.id.toolbar)).getSubtitle();
    return s == null ? null : s.toString();
  }

  /** Read a record: formatted values, links, copy, map and SMS buttons, photo pager. */
  @Test
  public void readARecord() {
    // Timing "10\t0\t" means ten minutes before, so an event at 09:30 gives the alarm line
    // "2031/05/20 09:20" that is expected among the page texts.
    twoRecords();
    AppTestSupport.setAlarm(NOTE, 2, "2031-05-20 09:30", "10\t0\t");
    // The viewer shows key 2 out of keys 1 and 2, so it sits on the last page: the previous arrow
    // shows and the next arrow is gone.
    NotePageView viewer = viewer(Defines.ActiveMenu.MAIN, 2, 1, 2).get();
    assertEquals("2 / 2", subtitle(viewer));
    assertEquals(View.VISIBLE, viewer.findViewById(R.id.img_pagePrev).getVisibility());
    assertEquals(View.GONE, viewer.findViewById(R.id.img_pageNext).getVisibility());

    View page = page(viewer, 2);
    List<String> texts = AppTestSupport.texts(page);
    // The stored values come back formatted: the tab-joined tags read "Home, Fun", the datetime
    // reads "2031/05/21 18:00" and the photo counter starts at "1 / 2".
    assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("2031/05/20 09:20",
        "Title", "Buy paint", "Price", "$1,234.5", "2031/05/20", "09:30", "2031/05/21 18:00",
        "High", "Home, Fun", "Brush", "Roller", "1 / 2")));
    assertEquals(View.VISIBLE, page.findViewById(R.id.layout_alarm).getVisibility());
    // The site text carries a URLSpan with the plain URL, while the mail text gets a "mailto:"
    // URL.
    TextView site = findText(page, "https://example.org");
    assertEquals("https://example.org", ((Spanned) site.getText())
        .getSpans(0, site.length(), URLSpan.class)[0].getURL());
    TextView mail = findText(page, "a@b.org");
    assertEquals("mailto:a@b.org", ((Spanned) mail.getText())
        .getSpans(0, mail.length(), URLSpan.class)[0].getURL());
    // The check list holds "Roller\t1", so its second box, item 1, starts ticked.
    assertTrue(((CheckBox) tagged(page, "chk_11_1")).isChecked());

    // The copy button of field 0 puts the title on the clipboard and shows a toast.
    click(tagged(page, "copy_0"));
    assertEquals(viewer.getString(R.string.msg_copy_clipboard), ShadowToast.getTextOfLatestToast());
    assertEquals("Buy paint", ((ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE))
        .getPrimaryClip().getItemAt(0).getText().toString());

    // no map app: nothing happens; with one, the address goes to it
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With checkActivities on, the assertion below shows that the viewer starts nothing while no
    // app handles the map intent.
    click(tagged(page, "map_4"));
    assertNull(shadowOf(viewer).getNextStartedActivity());
    // The address goes into a geo query with its spaces turned into '+'.
    Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=1+Main+St"));
    installHandler(map);
    click(tagged(page, "map_4"));
    assertEquals(map.getData(), shadowOf(viewer).getNextStartedActivity().getData());
    // Only the digits of "(03)1234-5678" reach the sms URI.
    Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:0312345678"));
    installHandler(sms);
    click(tagged(page, "sms_3"));
    Intent started = shadowOf(viewer).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, started.getAction());
    assertEquals(sms.getData(), started.getData());

    // The photo counter advances to "2 / 2"; pressing next again on the last photo only toasts and
    // leaves the counter where it is.
    TextView pageNo = tagged(page, "img_page_12");
    click(tagged(page, "img_next_12"));
    assertEquals("2 / 2", pageNo.getText().toString());
    click(tagged(page, "img_next_12"));
    assertEquals(viewer.getString(R.string.msg_last_page), ShadowToast.getTextOfLatestToast());
    installHandler(new Intent(Intent.ACTION_VIEW).setDataAndType(
        Utils.pathToUri(viewer, p2, AppTestSupport.prefs()), "image/*"));
    click(tagged(page, "img_12"));
    started = shadowOf(viewer).getNextStartedActivity();
    assertEquals("image/*", started.getType());
    assertTrue(started.getData().toString(), started.getData().toString().endsWith("IMG_NOTE_MADE_2.jpg"));
    assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // the other record: empty fields show only their labels
    List<String> other = AppTestSupport.texts(page(viewer, 1));
    // Record 1 has only its title filled, so exactly one text appears besides the field labels.
    assertTrue(other.toString(), other.containsAll(java.util.Arrays.asList(NAMES)));
    assertEquals(NAMES.length + 1, other.size());
  }

  /**
   * findViewsWithText matches case-insensitive substrings, so the loop keeps only a view whose
   * text equals the wanted text. It throws an AssertionError when none does.
   */
  private static TextView findText(View root, String text) {
    List<View> found = new ArrayList<>();
    root.findViewsWithText((ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
    for (View v : found) {
      if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
    }
    throw new AssertionError("no text " + text);
  }

  /** Ticks made while reading are written back when the page goes, unless the record changed. */
  @Test
  public void tickCheckItemsWhileReading() {
    // Ticking item 0 of each record's list changes "Milk\t0" to 1 and "Bread\t0" to 1 while the
    // viewer is open.
    addRecord(1, 0, "Shopping", "", "", "", "", "", "", "", "", "", "", "Milk\t0\tEggs\t1", "");
    addRecord(2, 0, "Bakery", "", "", "", "", "", "", "", "", "", "", "Bread\t0", "");
    ActivityController<NotePageView> c = viewer(Defines.ActiveMenu.MAIN, 1, 1, 2);
    click(tagged(page(c.get(), 1), "chk_11_0"));
    click(tagged(page(c.get(), 2), "chk_11_0"));
    SQLiteDatabase db = AppTestSupport.db();
    // Changing record 2's update date behind the viewer marks it as edited elsewhere, so its tick
    // must not be written.
    db.execSQL("UPDATE T_NOTE_DATA_1 SET C_UPDATE_DT = ? WHERE C_DATA_KEY = 2",
        new Object[]{"2024-03-05 09:00:00"});
    db.close();
    // Closing the viewer is what writes the ticks back: record 1 gets its new list and a new
    // update date, and record 2 keeps both its old list and the injected date.
    c.pause().stop().destroy();
    assertEquals("Milk\t1\tEggs\t1", value(1, "C_FIELD_12"));
    assertNotEquals("2024-03-02 11:30:00", value(1, "C_UPDATE_DT"));
    assertEquals("Bread\t0", value(2, "C_FIELD_12"));
    assertEquals("2024-03-05 09:00:00", value(2, "C_UPDATE_DT"));
  }

  /** Edit the shown record from the viewer; the page shows the saved values. */
  @Test
  public void editFromTheViewer() {
    twoRecords();
    NotePageView viewer = viewer(Defines.ActiveMenu.MAIN, 2, 1, 2).get();
    // The edit menu starts NotePageEdit for a result, in update mode, for the shown key.
    shadowOf(viewer).clickMenuItem(R.id.menu_edit);
    org.robolectric.shadows.ShadowActivity.IntentForResult call =
        shadowOf(viewer).getNextStartedActivityForResult();
    assertEquals(NotePageEdit.class.getName(), call.intent.getComponent().getClassName());
    assertEquals(Defines.EditMode.UPDATE, call.intent.getSerializableExtra("KEY_EDIT_MODE"));
    assertEquals(2, call.intent.getIntExtra("C_DATA_KEY", 0));
    // The edit screen runs from the very intent the viewer sent. Going home saves the changed
    // title, and that result is then handed back to the viewer.
    NotePageEdit edit = AppTestSupport.start(NotePageEdit.class, call.intent);
    ((android.widget.EditText) tagged(edit.findViewById(R.id.layout_main), "txt_0")).setText("Buy red paint");
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    shadowOf(viewer).receiveResult(call.intent, shadowOf(edit).getResultCode(),
        shadowOf(edit).getResultIntent());
    ShadowLooper.idleMainLooper();
    // After the result the viewer stays open at "2 / 2" and shows the saved title, which is also
    // in the database.
    assertFalse(viewer.isFinishing());
    assertEquals("2 / 2", subtitle(viewer));
    assertTrue(AppTestSupport.texts(page(viewer, 2)).contains("Buy red paint"));
    assertEquals("Buy red paint", value(2, "C_FIELD_1"));
  }

  /** Move the shown record to the trash (with undo); the last one goes back to the list. */
  @Test
  public void moveToTrashFromTheViewer() {
    for (int k = 1; k <= 3; k++) {
      addRecord(k, 0, "Record " + k, "", "", "", "", "", "", "", "", "", "", "", "");
    }
    NotePageView viewer = viewer(Defines.ActiveMenu.MAIN, 2, 1, 2, 3).get();
    // Trashing the middle of three records sets its delete flag and date. The viewer drops that
    // record, so the count falls to "2 / 2" with record 3 now on the page.
    assertEquals("2 / 3", subtitle(viewer));
    shadowOf(viewer).clickMenuItem(R.id.menu_move_trash);
    ShadowLooper.idleMainLooper();
    assertEquals("1", value(2, "C_DELETE_FLG"));
    assertNotNull(value(2, "C_DELETE_DT"));
    assertEquals("2 / 2", subtitle(viewer));
    assertTrue(AppTestSupport.texts(page(viewer, 3)).contains("Record 3"));
    View decor = viewer.getWindow().getDecorView();
    List<String> shown = AppTestSupport.texts(decor);
    assertTrue(shown.toString(), shown.contains(viewer.getResources()
        .getQuantityString(R.plurals.msg_moved_trash, 1, 1)));
    // The snackbar action undoes the move: the flag returns to "0" and the position to "2 / 3".
    AppTestSupport.snackbarAction(viewer);
    assertEquals("0", value(2, "C_DELETE_FLG"));
    assertEquals("2 / 3", subtitle(viewer));

    // When the viewer holds only one record, trashing it finishes the screen with RESULT_OK,
    // MOVE_TRASH and key 1. The delete date stays null because the viewer writes nothing in this
    // case.
    NotePageView last = viewer(Defines.ActiveMenu.MAIN, 1, 1).get();
    shadowOf(last).clickMenuItem(R.id.menu_move_trash);
    assertTrue(last.isFinishing());
    Intent result = shadowOf(last).getResultIntent();
    assertEquals(Activity.RESULT_OK, shadowOf(last).getResultCode());
    assertEquals(Defines.RequestAction.MOVE_TRASH, result.getSerializableExtra("KEY_REQUEST_ACTION"));
    assertEquals(1, result.getIntExtra("C_DATA_KEY", 0));
    assertNull(value(1, "C_DELETE_DT"));
  }

  /** In the trash: delete for good (asked first, alarm cancelled) and restore. */
  @Test
  public void deleteAndRestoreInTheTrash() {
    // Three records already in the trash (delete flag 1), each with a date; record 4 also gets an
    // alarm.
    for (int k = 4; k <= 6; k++) {
      addRecord(k, 1, "Record " + k, "", "", "", "", "", "2031-05-20", "", "", "", "", "", "");
    }
    AppTestSupport.setAlarm(NOTE, 4, "2031-05-20", "10\t0\t");
    NotePageView viewer = viewer(Defines.ActiveMenu.TRASH, 4, 4, 5, 6).get();
    Toolbar bar = viewer.findViewById(R.id.toolbar);
    // The trash viewer's toolbar has no move-to-trash item.
    assertNull(bar.getMenu().findItem(R.id.menu_move_trash));
    shadowOf(viewer).clickMenuItem(R.id.menu_delete);
    ShadowLooper.idleMainLooper();
    Dialog ask = dialog();
    // Cancelling the confirmation keeps the row; confirming removes the row, its alarm row and
    // every scheduled alarm.
    press(ask, DialogInterface.BUTTON_NEGATIVE);
    assertNotNull(row(4));
    shadowOf(viewer).clickMenuItem(R.id.menu_delete);
    ShadowLooper.idleMainLooper();
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertNull(row(4));
    assertNull(alarm(4));
    assertTrue(AppTestSupport.scheduledAlarms().isEmpty());
    // Record 5 now comes first, so the position reads "1 / 2".
    assertEquals("1 / 2", subtitle(viewer));

    shadowOf(viewer).clickMenuItem(R.id.menu_restore);
    ShadowLooper.idleMainLooper();
    // Restoring clears the delete date to an empty string rather than to null.
    assertEquals("0", value(5, "C_DELETE_FLG"));
    assertEquals("", value(5, "C_DELETE_DT"));
    assertEquals("1 / 1", subtitle(viewer));
    // Restoring the only remaining record finishes the viewer with RESTORE and key 6.
    shadowOf(viewer).clickMenuItem(R.id.menu_restore);
    assertTrue(viewer.isFinishing());
    assertEquals(Defines.RequestAction.RESTORE,
        shadowOf(viewer).getResultIntent().getSerializableExtra("KEY_REQUEST_ACTION"));
    assertEquals(6, shadowOf(viewer).getResultIntent().getIntExtra("C_DATA_KEY", 0));
  }

  /** The record's details, and sharing chosen fields with another app. */
  @Test
  public void infoAndShareFromTheViewer() {
    twoRecords();
    NotePageView viewer = viewer(Defines.ActiveMenu.MAIN, 2, 1, 2).get();
    shadowOf(viewer).clickMenuItem(R.id.menu_info);
    ShadowLooper.idleMainLooper();
    // The details dialog shows the record's created and updated times in the display date format.
    List<String> info = AppTestSupport.texts(dialog().getWindow().getDecorView());
    assertTrue(info.toString(), info.contains(viewer.getString(R.string.info)));
    assertTrue(info.toString(), info.contains(
        "\nCreated 2024/03/01 10:00\n\nUpdated 2024/03/02 11:30\n"));

    // no app to share with: nothing happens
    shadowOf(viewer).clickMenuItem(R.id.menu_share);
    ShadowLooper.idleMainLooper();
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertNull(shadowOf(viewer).getNextStartedActivity());

    installHandler(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"));
    shadowOf(viewer).clickMenuItem(R.id.menu_share);
    ShadowLooper.idleMainLooper();
    Dialog choose = dialog();
    // Tapping the mail and check-list rows leaves them out, and photos are never written into the
    // text. So the text keeps one "Label: value" line for each of the other fields, formatted as
    // on the page.
    tapRow(choose, MAIL);
    tapRow(choose, CHECK);
    press(choose, DialogInterface.BUTTON_POSITIVE);
    Intent send = AppTestSupport.sharedIntent(viewer);
    assertEquals("Title: Buy paint\nPrice: $1,234.5\nPhone: (03)1234-5678\nAddress: 1 Main St\n"
        + "Site: https://example.org\nDue: 2031/05/20\nAt: 09:30\nMet: 2031/05/21 18:00\n"
        + "Priority: High\nTags: Home, Fun\n", send.getStringExtra(Intent.EXTRA_TEXT));
    // The photos travel as stream URIs in their stored order; the second is a content URI.
    ArrayList<Uri> photos = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(2, photos.size());
    assertEquals(Utils.pathToUri(viewer, p1, AppTestSupport.prefs()), photos.get(0));
    assertTrue(photos.get(1).toString(), photos.get(1).toString().startsWith("content://"));
  }
}
