/*
 * Drives the settings screen on a device with phone storage and a removable card. It checks that
 * choosing the card's media folder stores it under the <REMOVABLE_SDCARD_PATH> placeholder and
 * shows the SD icon, that a saved photo lands on the card under the same placeholder, and that the
 * folder survives the card being unmounted and found again. Steps come from AppSettingsSteps and
 * AppTestSupport, and the main looper is idled so that clicks and dialogs settle before each
 * assertion.
 */
package com.drarofen.notemade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** An image folder on a removable SD card is kept with its placeholder. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsRulesTest {

  /**
   * Path of the app's media folder relative to each storage root; the stored folder is the
   * placeholder, a slash, then this.
   */
  private static final String MEDIA = "Android/media/com.drarofen.notemade";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each call builds a new, fully set-up AppSettings and idles the main looper; opening it is what
   * detects the card and stores its path.
   */
  private static AppSettings settings() {
    return AppTestSupport.start(AppSettings.class,
        new Intent(RuntimeEnvironment.getApplication(), AppSettings.class));
  }

  private static int iconRes(ImageView icon) {
    // Reads the resource id the row's bitmap was decoded from, so the icon must be a
    // BitmapDrawable.
    return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
  }

  private static ListView saveFolderList(AppSettings settings) {
    settings.findViewById(R.id.pref_image_save_folder).performClick();
    // Lets the dialog fragment show; fragmentDialog returns null while it is absent.
    ShadowLooper.idleMainLooper();
    return AppTestSupport.fragmentDialog(settings, "TAG_SAVE_FOLDER_SELECT_DIALOG").findViewById(R.id.list_main);
  }

  @Test
  public void sdCardFolderKeepsItsPlaceholderAndShowsTheSdIcon() throws Exception {
    // The first folder becomes the primary, non-removable storage; the second, whose media folder
    // is marked removable, plays the SD card.
    File phone = ShadowEnvironment.addExternalDir(tmp.newFolder("emulated", "0").getAbsolutePath());
    ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
    File card = ShadowEnvironment.addExternalDir(tmp.newFolder("storage", "1234-5678").getAbsolutePath());
    File cardMedia = new File(card, MEDIA);
    assertTrue(cardMedia.mkdirs());
    ShadowEnvironment.setExternalStorageRemovable(cardMedia, true);
    // Field 2 is the PHOTO field that pickAndSave fills; its notification is off.
    int noteKey = AppSettingsSteps.makeNote("Plants",
        new String[][] {{"TEXT", "Name"}, {"PHOTO", "Picture"}}, false, "10\t0\t");

    // Both media folders are offered, the phone's first; the stored one is marked.
    AppSettings settings = settings();
    assertEquals(card.getAbsolutePath(), AppTestSupport.prefs().getString("KEY_REMOVABLE_SDCARD_PATH", null));
    ListView folders = saveFolderList(settings);
    // The two media folders fill rows 0 and 1.
    assertEquals(3, folders.getAdapter().getCount());
    // Row 0 is checked because nothing has been chosen yet.
    assertEquals(0, folders.getCheckedItemPosition());
    View phoneRow = folders.getAdapter().getView(0, null, folders);
    View cardRow = folders.getAdapter().getView(1, null, folders);
    assertEquals(R.drawable.ic_phone_android_black_24, iconRes(phoneRow.findViewById(R.id.img_icon)));
    assertEquals(R.drawable.ic_sd_storage_black_24, iconRes(cardRow.findViewById(R.id.img_icon)));
    ImageView rowIcon = settings.findViewById(R.id.img_image_save_device);
    assertEquals(R.drawable.ic_phone_android_black_24, iconRes(rowIcon));

    // The card's folder is stored with the placeholder, and shown with the SD icon and name.
    folders.performItemClick(cardRow, 1, 1);
    ShadowLooper.idleMainLooper();
    assertEquals("<REMOVABLE_SDCARD_PATH>/" + MEDIA,
        AppTestSupport.prefs().getString("KEY_IMAGE_SAVE_FOLDER", null));
    assertEquals(R.drawable.ic_sd_storage_black_24, iconRes(rowIcon));
    String message = AppSettingsSteps.infoMessage(settings);
    assertTrue(message, message.contains(settings.getString(R.string.label_sdcard) + "\n" + MEDIA + "\n"));
    // Reopening the list marks the card row, read back from the placeholder.
    assertEquals(1, saveFolderList(settings).getCheckedItemPosition());

    // A photo goes to the card, and the record keeps it under the placeholder too.
    File picked = AppTestSupport.jpeg(tmp.newFile("fern.jpg"), 8, 6);
    String stored = AppSettingsSteps.pickAndSave(noteKey, picked);
    assertEquals(1, AppSettingsSteps.photos(cardMedia).length);
    // photos only lists names starting with IMG_NOTE_MADE_, so exactly one saved photo is on the
    // card.
    assertEquals("<REMOVABLE_SDCARD_PATH>/" + MEDIA + "/" + AppSettingsSteps.photos(cardMedia)[0], stored);

    // The card is removed: its path is forgotten, the folder keeps its placeholder, and with the
    // card back the settings find it again.
    assertEquals(1, AppSettingsSteps.deliverSystemBroadcast(
        new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card))));
    // Exactly one manifest receiver resolves for the unmount broadcast, and it clears only the
    // card's root path.
    assertFalse(AppTestSupport.prefs().contains("KEY_REMOVABLE_SDCARD_PATH"));
    assertEquals("<REMOVABLE_SDCARD_PATH>/" + MEDIA,
        AppTestSupport.prefs().getString("KEY_IMAGE_SAVE_FOLDER", null));
    // A new settings screen finds the card again, because ShadowEnvironment still lists it, and
    // restores the path behind the placeholder.
    settings = settings();
    assertEquals(card.getAbsolutePath(), AppTestSupport.prefs().getString("KEY_REMOVABLE_SDCARD_PATH", null));
    assertEquals(R.drawable.ic_sd_storage_black_24,
        iconRes(settings.findViewById(R.id.img_image_save_device)));
  }
}
