package com.drarofen.notemade;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Steps of the designer and note-settings job tests: what a user taps, and reading back. */
final class DesignerSteps {

  private DesignerSteps() {
  }

  /** NoteEdit as NoteTitle's add menu starts it. */
  static NoteEdit createDesigner() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEdit.class);
    intent.putExtra("KEY_EDIT_MODE", Defines.EditMode.CREATE);
    return AppTestSupport.start(NoteEdit.class, intent);
  }

  /** NoteEdit as a note card's edit menu starts it. */
  static NoteEdit updateDesigner(int noteKey) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEdit.class);
    intent.putExtra("KEY_EDIT_MODE", Defines.EditMode.UPDATE);
    intent.putExtra("C_NOTE_KEY", noteKey);
    return AppTestSupport.start(NoteEdit.class, intent);
  }

  /** Taps the add-bar buttons in order. */
  static void add(NoteEdit edit, int... buttonIds) {
    for (int id : buttonIds) {
      edit.findViewById(id).performClick();
      ShadowLooper.idleMainLooper();
    }
  }

  /** Taps done, confirms the save dialog and waits for the save thread; returns the result. */
  static Intent save(NoteEdit edit) {
    AppTestSupport.tapNavigation(edit);
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    assertTrue("the designer did not close after saving", AppTestSupport.poll(10000, edit::isFinishing));
    return shadowOf(edit).getResultIntent();
  }

  /** Presses a button of the dialog shown last (framework or androidx AlertDialog). */
  static void clickLatestDialog(int which) {
    AppTestSupport.press(AppTestSupport.dialog(), which);
  }

  /** Taps row {@code index} of the list of the dialog shown last (single or multi choice). */
  static void clickLatestDialogRow(int index) {
    AppTestSupport.tapRow(ShadowDialog.getLatestDialog(), index);
  }

  /** Opens row {@code row}'s popup menu (its menu icon) and taps the item titled {@code itemId}. */
  static void rowMenu(Activity activity, ListView list, int row, int itemId) {
    shadowOf(list).populateItems();
    list.getChildAt(row).findViewById(R.id.img_menu).performClick();
    ShadowLooper.idleMainLooper();
    AppTestSupport.tapPopupItem(itemId);
  }

  /** Names shown in the field list, top to bottom. */
  static List<String> rowNames(ListView list) {
    return AppTestSupport.rowTexts(list, R.id.txt_name);
  }

  /** Creates a note through the designer's own save path with one field per add-bar button. */
  static int makeNote(int... buttonIds) {
    NoteEdit edit = createDesigner();
    add(edit, buttonIds);
    return save(edit).getIntExtra("C_NOTE_KEY", -1);
  }

  /** An intent as it arrives in another activity: written to a parcel and read back. */
  static Intent parcelled(Intent in) {
    android.os.Parcel parcel = android.os.Parcel.obtain();
    try {
      in.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      return Intent.CREATOR.createFromParcel(parcel);
    } finally {
      parcel.recycle();
    }
  }

  /** Taps row {@code row} of the designer's list and opens the NoteField page it starts. */
  static NoteField openField(NoteEdit edit, int row) {
    AppTestSupport.tapRow((ListView) edit.findViewById(R.id.list_field), row);
    Intent next = shadowOf(edit).peekNextStartedActivityForResult().intent;
    return AppTestSupport.start(NoteField.class, parcelled(next));
  }

  /** The root view of the field page shown now (the pager's primary page). */
  static View currentPage(androidx.fragment.app.FragmentActivity activity) {
    for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f instanceof NoteFieldFragment && f.getUserVisibleHint() && f.getView() != null) {
        return f.getView();
      }
    }
    throw new AssertionError("no field page shown");
  }

  /** Swipes the pager to page {@code index}. */
  static void toPage(Activity activity, int index) {
    ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
    ShadowLooper.idleMainLooper();
  }

  /** Taps a view, then the row of the single-choice dialog it opens. */
  static void choose(View tapped, int row) {
    tapped.performClick();
    ShadowLooper.idleMainLooper();
    clickLatestDialogRow(row);
  }

  /** Types into the value dialog shown last (input_value_dialog) and presses OK. */
  static void typeInValueDialog(String text) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((TextView) dialog.findViewById(R.id.edit_value)).setText(text);
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
  }

  /** Drags row {@code from} by its handle onto row {@code to}, as a finger does. */
  static void drag(Activity activity, ListView list, int from, int to) {
    ShadowLooper.idleMainLooper();
    View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
    int[] loc = new int[2];
    handle.getLocationInWindow(loc);
    float x = loc[0] + handle.getWidth() / 2f;
    float y = loc[1] + handle.getHeight() / 2f;
    View target = list.getChildAt(to);
    int[] tloc = new int[2];
    target.getLocationInWindow(tloc);
    float ty = tloc[1] + target.getHeight() * (to > from ? 0.8f : 0.2f);
    View decor = activity.getWindow().getDecorView();
    long t = android.os.SystemClock.uptimeMillis();
    decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t,
        android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    pump(50);
    for (int i = 1; i <= 10; i++) {
      decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(),
          android.view.MotionEvent.ACTION_MOVE, x, y + (ty - y) * i / 10f, 0));
      pump(30);
    }
    decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(),
        android.view.MotionEvent.ACTION_UP, x, ty, 0));
    pump(1000);
  }

  /**
   * Lets {@code ms} of time pass on the main looper in 10 ms frames. The list's animations post
   * themselves again at once until their time is up, so plain idling would never end.
   */
  static void pump(long ms) {
    org.robolectric.shadows.ShadowPausedLooper looper =
        (org.robolectric.shadows.ShadowPausedLooper) shadowOf(android.os.Looper.getMainLooper());
    for (long passed = 0; passed < ms; passed += 10) {
      android.os.SystemClock.setCurrentTimeMillis(android.os.SystemClock.uptimeMillis() + 10);
      for (int i = 0; i < 50 && looper.getNextScheduledTaskTime().toMillis() != 0
          && looper.getNextScheduledTaskTime().toMillis() <= android.os.SystemClock.uptimeMillis(); i++) {
        looper.runOneTask();
      }
    }
  }

  /** Whether {@code text} is shown anywhere on the screen (snackbars included). */
  static boolean shows(Activity activity, String text) {
    ShadowLooper.idleMainLooper();
    return AppTestSupport.texts(activity.getWindow().getDecorView()).contains(text);
  }

  /** Taps the snackbar action titled {@code title}. */
  static void tapSnackbarAction(Activity activity, String title) {
    ShadowLooper.idleMainLooper();
    View action = findText(activity.getWindow().getDecorView(), title);
    assertNotNull("no snackbar action " + title, action);
    action.performClick();
    ShadowLooper.idleMainLooper();
  }

  private static View findText(View view, String text) {
    if (view instanceof android.widget.Button && text.equals(((TextView) view).getText().toString())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = findText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Long-presses row {@code first} (select mode) and taps the other rows to tick them too. */
  static void select(ListView list, int first, int... more) {
    shadowOf(list).populateItems();
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(first), first, first);
    ShadowLooper.idleMainLooper();
    for (int row : more) {
      shadowOf(list).populateItems();
      list.performItemClick(list.getChildAt(row), row, row);
      ShadowLooper.idleMainLooper();
    }
  }

  /** A note of eight fields (keys 1-8: text, number, date, time, date-time, choice, photo,
   * checklist) made by the designer, with three records: apple 3, cherry 5, banana 1.5. */
  static int makeSettingsNote() {
    int noteKey = makeNote(R.id.item_text, R.id.item_number, R.id.item_date, R.id.item_time,
        R.id.item_date_time, R.id.item_choice, R.id.item_photo, R.id.item_check);
    String[][] records = {{"apple", "3.0", "2024-01-10", "2024-01-01 10:00:00"},
        {"cherry", "5.0", "2024-01-20", "2024-01-02 10:00:00"},
        {"banana", "1.5", "2024-01-15", "2024-01-03 10:00:00"}};
    for (int i = 0; i < records.length; i++) {
      AppTestSupport.insertRecord(noteKey, i + 1, records[i][3], records[i][3],
          java.util.Arrays.copyOf(records[i], 3), "C_DELETE_FLG", 0);
    }
    return noteKey;
  }

  /** NoteSettings as the note list's card menu starts it. */
  static NoteSettings openSettings(int noteKey) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteSettings.class);
    intent.putExtra("C_NOTE_KEY", noteKey);
    return AppTestSupport.start(NoteSettings.class, intent);
  }

  /** The record list of a note, as the note list opens it. */
  static NotePage openPage(int noteKey) {
    NotePage page = AppTestSupport.openRecordList(noteKey);
    AppTestSupport.poll(2000, () -> ((ListView) page.findViewById(R.id.list_main)).getCount() > 0);
    return page;
  }

  /** The text of view {@code id} in each row of the record list. */
  static List<String> pageRows(NotePage page, int id) {
    return AppTestSupport.rowTexts(page.findViewById(R.id.list_main), id);
  }

  /** One column of the note's T_NOTE_INFO row. */
  static String noteInfo(int noteKey, String column) {
    return AppTestSupport.rows("SELECT " + column + " FROM T_NOTE_INFO WHERE C_NOTE_KEY=?", "" + noteKey).get(0);
  }

  /** Taps an option icon of NoteSettings and opens the option screen it starts. */
  static <T extends Activity> T openOption(Activity settings, int optionId, Class<T> cls) {
    AppTestSupport.tap(settings, optionId);
    Intent next = shadowOf(settings).peekNextStartedActivityForResult().intent;
    assertTrue(next.getComponent().getClassName().equals(cls.getName()));
    return AppTestSupport.start(cls, parcelled(next));
  }

  /** Hands a finished screen's result back to the screen that started it. */
  static void returnResult(Activity caller, Activity finished) {
    assertTrue(finished.isFinishing());
    Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
    shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(),
        parcelled(shadowOf(finished).getResultIntent()));
    ShadowLooper.idleMainLooper();
  }

}
