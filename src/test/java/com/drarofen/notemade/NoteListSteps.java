package com.drarofen.notemade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.woxthebox.draglistview.DragListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Steps of the note-list job tests: the list as AppActivity opens it, its cards, popups and threads. */
final class NoteListSteps {

  private NoteListSteps() {
  }

  /** Starts the app with the launcher intent and follows it to the note list, loaded. */
  static NoteTitle openList() {
    AppActivity start = AppTestSupport.launch();
    return settle(AppTestSupport.follow(start, NoteTitle.class));
  }

  /** Runs the list's worker threads and the main looper until the list shows, then lays it out. */
  static NoteTitle settle(NoteTitle list) {
    layout(AppTestSupport.settle(list));
    return list;
  }

  /** Taps done in the designer, confirms, and waits for its save thread to close it. */
  static void saveDesign(NoteEdit edit) {
    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    AppTestSupport.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    boolean closed = AppTestSupport.poll(5000, edit::isFinishing);
    assertTrue("the designer did not close: " + ShadowToast.getTextOfLatestToast(), closed);
  }

  /** Picks item {@code id} of the note list's drawer. */
  static void nav(NoteTitle list, int id) {
    NavigationView nav = list.findViewById(R.id.nav_view);
    list.onNavigationItemSelected(nav.getMenu().findItem(id));
    ShadowLooper.idleMainLooper();
  }

  /** Measures and lays out the window so that the RecyclerView binds its cards. */
  static void layout(Activity activity) {
    View decor = activity.getWindow().getDecorView();
    decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 1080, 1920);
    ShadowLooper.idleMainLooper();
  }

  static RecyclerView recycler(NoteTitle list) {
    return ((DragListView) list.findViewById(R.id.drag_list_view)).getRecyclerView();
  }

  /** The titles of the cards the list shows, in screen order. */
  static List<String> cardTitles(NoteTitle list) {
    layout(list);
    RecyclerView rv = recycler(list);
    List<String> out = new ArrayList<>();
    if (list.findViewById(R.id.drag_list_view).getVisibility() != View.VISIBLE) {
      return out;
    }
    for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
      RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
      assertNotNull("card " + i + " is not bound", h);
      out.add(((TextView) h.itemView.findViewById(R.id.txt_main)).getText().toString());
    }
    return out;
  }

  /** The card view whose title is {@code title}. */
  static View card(NoteTitle list, String title) {
    layout(list);
    RecyclerView rv = recycler(list);
    for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
      RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
      if (h != null && title.equals(((TextView) h.itemView.findViewById(R.id.txt_main)).getText().toString())) {
        return h.itemView;
      }
    }
    throw new AssertionError("no card " + title + " in " + cardTitles(list));
  }

  /** Opens the card's popup menu by its menu icon and taps the item {@code itemId}. */
  static void popup(NoteTitle list, String title, int itemId) {
    card(list, title).findViewById(R.id.img_menu).performClick();
    ShadowLooper.idleMainLooper();
    AppTestSupport.tapPopupItem(itemId);
  }

  /** Inserts a note as NoteEdit saves one: info row, live fields and a data table with records. */
  static int makeNote(String title, int seq, String[][] fields, String[][] records) {
    int key = AppTestSupport.insertNote(title, fields, "C_NOTE_SEQ", seq, "C_NOTE_DESIGN", "bg_shape_1_3");
    for (int r = 0; r < records.length; r++) {
      String dt = "2024-01-0" + (r + 1) + " 10:00:00";
      AppTestSupport.insertRecord(key, r + 1, dt, dt, records[r], "C_DELETE_FLG", 0);
    }
    return key;
  }

  /** The texts on screen, the Snackbar included. */
  static List<String> screen(Activity a) {
    return AppTestSupport.texts(a.getWindow().getDecorView());
  }

  /** Registers the note record's alarm as the record screen does, for 10 minutes before {@code eventDt}. */
  static void setAlarm(int noteKey, int dataKey, String eventDt) {
    assertNotNull(AppTestSupport.setAlarm(noteKey, dataKey, eventDt, "10\t0\t"));
  }
}
