/*
 * Tests BackupActivity against the app's own preference files and its files directory. backUp
 * types a name and presses the backup button. name reads a list row as a map with a "name" key,
 * and answer presses a button of the latest AlertDialog. backUp and answer then idle the main
 * looper, so work posted by the click has run before the assertions.
 */
package jp.gr.java_conf.ken1.sampler1;

import static jp.gr.java_conf.ken1.sampler1.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    private static void backUp(BackupActivity backups, String name) {
        ((EditText) backups.findViewById(R.id.settingsNameEditText)).setText(name);
        backups.findViewById(R.id.backupSettingsButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ListView list(BackupActivity backups) {
        return backups.findViewById(R.id.backupListView);
    }

    private static String name(BackupActivity backups, int position) {
        return ((Map<?, ?>) list(backups).getItemAtPosition(position)).get("name").toString();
    }

    /**
     * The visibility check makes a test fail when the dialog lacks that button, instead of
     * clicking a hidden one.
     */
    private static void answer(int button) {
        Button choice = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button);
        assertEquals(View.VISIBLE, choice.getVisibility());
        choice.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A one-byte marker shows which version of a file is on disk after a load.
     */
    private static void write(File file, int value) throws Exception {
        Files.write(file.toPath(), new byte[] {(byte) value});
    }

    /**
     * The backup holds NoC 3, the label "Live" for pad 1, SE0 pointing at rec0 with byte 1, and
     * the image with byte 2. All of these are then changed, rec1 appears and the image is removed.
     * Loading must bring each back and delete rec1. With 3 columns and the default 4 rows,
     * MainActivity then has pads 0 to 11 and no pad 12.
     */
    @Test
    public void loadRestoresSettingsSoundsRecordingsAndImages() throws Exception {
        BackupActivity first = Robolectric.buildActivity(BackupActivity.class).setup().get();
        File rec0 = new File(first.getFilesDir(), "rec0.wav");
        File rec1 = new File(first.getFilesDir(), "rec1.wav");
        File image = new File(first.getFilesDir(), "image000.png");
        write(rec0, 1);
        write(image, 2);
        prefs("settings").edit().putInt("NoC", 3).putInt("LoP", 2).putString("sLoP1", "Live").commit();
        prefs("Sounds").edit().putString("SE0", rec0.getPath()).commit();
        backUp(first, "Live");
        assertEquals("", ((EditText) first.findViewById(R.id.settingsNameEditText)).getText().toString());
        assertEquals("Live", name(first, 0));

        prefs("settings").edit().putInt("NoC", 4).putString("sLoP1", "Acoustic").commit();
        prefs("Sounds").edit().putString("SE0", "").commit();
        write(rec0, 9);
        write(rec1, 9);
        image.delete();

        // Settings, Backups, load, then Back through Settings to the pads.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.backupButton).performClick();
        // SettingsActivity's onPause writes its fields, still holding NoC 4, before the load.
        // restart and resume reread the restored values, so the final onPause writes back 3
        // instead of the old 4, which the NoC assertion would catch.
        settings.pause().stop();
        ActivityController<BackupActivity> backups = Robolectric.buildActivity(BackupActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        list(backups.get()).performItemClick(null, 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(backups.get().getString(R.string.backup_load_done), ShadowToast.getTextOfLatestToast());
        backups.get().onBackPressed();
        backups.pause().stop().destroy();
        settings.restart().resume();
        settings.get().onBackPressed();
        settings.pause().stop().destroy();

        assertEquals(3, prefs("settings").getInt("NoC", 0));
        assertEquals(rec0.getPath(), prefs("Sounds").getString("SE0", null));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(rec0.toPath()));
        assertFalse(rec1.exists());
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(image.toPath()));
        mediaDuration(1);
        MainActivity main = start();
        assertEquals("Live", ((Button) pad(main, 0)).getText().toString());
        assertNotNull(pad(main, 11));
        assertNull(pad(main, 12));
    }

    /**
     * The negative answer keeps the entry. The id is read first because the positive answer
     * empties backupSet, and the settings file named by that id must be gone too.
     */
    @Test
    public void removeAsksThenDeletesTheBackup() {
        BackupActivity backups = Robolectric.buildActivity(BackupActivity.class).setup().get();
        backUp(backups, "Old");
        ListView list = list(backups);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list.getCount());

        String uuid = prefs("backup").getStringSet("backupSet", null).iterator().next();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getCount());
        assertTrue(prefs("backup").getStringSet("backupSet", null).isEmpty());
        assertFalse(new File(backups.getDataDir(), "shared_prefs/settings" + uuid + ".xml").exists());
    }

    /**
     * The button stays disabled for an empty name and for a name equal to an existing one. "Beta"
     * is allowed beside "beta", so the comparison is case-sensitive. The list orders by name, not
     * by the order the backups were made.
     */
    @Test
    public void backupButtonNeedsANewNameAndTheListIsSortedByName() {
        BackupActivity backups = Robolectric.buildActivity(BackupActivity.class).setup().get();
        EditText field = backups.findViewById(R.id.settingsNameEditText);
        assertFalse(backups.findViewById(R.id.backupSettingsButton).isEnabled());
        backUp(backups, "beta");
        backUp(backups, "Alpha");
        assertEquals("Alpha", name(backups, 0));
        assertEquals("beta", name(backups, 1));

        field.setText("beta");
        assertFalse(backups.findViewById(R.id.backupSettingsButton).isEnabled());
        field.setText("Beta");
        assertTrue(backups.findViewById(R.id.backupSettingsButton).isEnabled());
        field.setText("");
        assertFalse(backups.findViewById(R.id.backupSettingsButton).isEnabled());
    }
}
