/*
 * Exercises the pad context menu in MainActivity: loading a file through the folder browser or the
 * media list, choosing a playback mode, and restoring a pad's preset sound. Before each test the
 * Music folder gets two-byte files, one of them in a subfolder. dialogList finds the file list in
 * the DialogFragment tagged "dialog". Playback is checked through the SoundPool shadow after the
 * load is reported finished.
 */
package jp.gr.java_conf.ken1.sampler1;

import static jp.gr.java_conf.ken1.sampler1.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PadContextMenuTest {
    private File music;

    @Before
    public void grantStorageAndFillMusic() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        new File(music, "drums").mkdirs();
        for (String name : new String[] {"drums/kick.wav", "drums/notes.txt", "bass.mp3", "lead.ogg"}) {
            Files.write(new File(music, name).toPath(), new byte[] {1, 2});
        }
    }

    private static ListView dialogList(MainActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog.getDialog().findViewById(R.id.ofd_listfile);
    }

    /**
     * Pad index 1 is shown as "Pad 2". Opening drums/ lists only "../" and "kick.wav", so
     * notes.txt is left out. After loading, the header names the file, and reopening the menu must
     * show the chosen hold mode as the only checked item.
     */
    @Test
    public void loadsAFileFromTheFolderBrowserIntoThePad() {
        MainActivity activity = start();
        CharSequence header = chooseFromContextMenu(activity, 1, activity.getString(R.string.context_load_media));
        assertEquals("Pad 2", header.toString());

        ListView list = dialogList(activity);
        clickRow(list, "drums/");
        assertEquals(2, list.getCount());
        assertEquals("../", list.getItemAtPosition(0));
        clickRow(list, "kick.wav");

        String kick = new File(music, "drums/kick.wav").getPath();
        ShadowSoundPool pool = soundPool(activity);
        // The load is reported finished, as the device would do, before the touch tries to play
        // it.
        pool.notifyPathLoaded(kick, true);
        touch(activity, 1, MotionEvent.ACTION_DOWN);
        assertTrue(pool.wasPathPlayed(kick));
        String hold = activity.getString(R.string.settings_playback_mode_loop_hold);
        assertEquals("Pad 2: kick.wav", chooseFromContextMenu(activity, 1, hold).toString());
        pad(activity, 1).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItemAtPosition(i);
            if (item.isChecked()) {
                checked.add(item.getTitle().toString());
            }
        }
        assertEquals(Collections.singletonList(hold), checked);

        // A pad without a file opens the browser in the folder browsed last.
        chooseFromContextMenu(activity, 0, activity.getString(R.string.context_load_media));
        // Row 0 is "../" here too, so kick.wav in row 1 shows that the browser opened in drums.
        assertEquals("kick.wav", dialogList(activity).getItemAtPosition(1));
    }

    /**
     * The provider registered under the "media" authority yields two entries, and rows read "title
     * (path)". The last assertion checks that its query rejects an empty column name with
     * IllegalArgumentException.
     */
    @Test
    public void mediaListShowsTheProvidersAudioFiles() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity activity = start();
        chooseFromContextMenu(activity, 0, activity.getString(R.string.context_load_media_another));

        ListView list = dialogList(activity);
        assertEquals(2, list.getCount());
        String lead = new File(music, "lead.ogg").getPath();
        clickRow(list, "lead (" + lead + ")");
        soundPool(activity).notifyPathLoaded(lead, true);
        touch(activity, 0, MotionEvent.ACTION_DOWN);
        assertTrue(soundPool(activity).wasPathPlayed(lead));

        assertThrows(IllegalArgumentException.class, () -> activity.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"", MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE}, null, null, null));
    }

    /**
     * Pad 3 holds rec2.wav, a recording with only a header, so its menu header says "Recorded
     * Sound". Confirming the restore deletes the file, and the pad plays R.raw.snd2 again.
     */
    @Test
    public void restoreAsksThenGivesBackThePresetAndDeletesTheRecording() throws Exception {
        File recording = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec2.wav");
        Files.write(recording.toPath(), MyUtils.getWavHeader(0));
        prefs("Sounds").edit().putString("SE2", recording.getPath()).commit();
        mediaDuration(10);
        MainActivity activity = start();

        assertEquals("Pad 3: Recorded Sound",
                chooseFromContextMenu(activity, 2, activity.getString(R.string.context_restore)).toString());
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(recording.exists());
        soundPool(activity).notifyResourceLoaded(R.raw.snd2, true);
        touch(activity, 2, MotionEvent.ACTION_DOWN);
        assertTrue(soundPool(activity).wasResourcePlayed(R.raw.snd2));
        // The pad still blinks 1 ms before SoundDuration_default2, even though every media file
        // now reports 10 ms.
        assertTrue(blinksAfter(activity, 2, MainActivity.SoundDuration_default2 - 1));
    }
}
