/*
 * Tests MainActivity's setup mode. Choosing it from the menu turns a pad touch into a settings
 * dialog held in the fragment tagged "dialog", and changes made there show up in the Sounds
 * preferences once it closes. openPadSettings and close drain the main looper, so fragment
 * transactions and dismissals finish before the test reads the results. The tests cover playback
 * style and volume, picking and removing a background image, and restoring or clearing pad sounds
 * back to their presets.
 */
package jp.gr.java_conf.ken1.sampler1;

import static jp.gr.java_conf.ken1.sampler1.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SetupModeTest {

    /** Taps a pad in setup mode; returns its settings dialog. */
    private static DialogFragment openPadSettings(MainActivity activity, int index) {
        touch(activity, index, MotionEvent.ACTION_DOWN);
        // The dialog fragment is added through a posted transaction, so the looper must run before
        // findFragmentByTag can see it.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static void close(DialogFragment dialog) {
        dialog.dismiss();
        // Dismissal is posted too; idling lets the dialog's closing work finish before the test
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setupModeOpensPadSettingsAndSavesStyleAndVolume() {
        MainActivity activity = start();
        selectMenuItem(activity, R.string.action_setup_mode);
        DialogFragment settings = openPadSettings(activity, 0);
        assertEquals(activity.getString(R.string.title_setup_mode), activity.getTitle().toString());
        // In setup mode the options menu is rebuilt with one item, the Done action.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals(activity.getString(R.string.action_setup_mode_done), menu.getItem(0).getTitle().toString());

        android.app.Dialog dialog = settings.getDialog();
        assertEquals("Pad 1", ((TextView) dialog.findViewById(R.id.padSettingsTitle)).getText().toString());
        assertEquals(activity.getString(R.string.settings_sound_default),
                ((TextView) dialog.findViewById(R.id.padSettingsSoundFileNameTextView)).getText().toString());
        ((RadioButton) dialog.findViewById(R.id.padSettingsHoldRadioButton)).setChecked(true);
        ((SeekBar) dialog.findViewById(R.id.volumeLeftSeekbar)).setProgress(75);
        // Progress 75 is shown as 75% and saved as 0.75 for the left channel.
        assertEquals("Vol. L: 75%", ((TextView) dialog.findViewById(R.id.volLtextView)).getText().toString());
        close(settings);
        assertEquals(MyUtils.PLAYBACK_STYLE_LOOP_HOLD, prefs("Sounds").getInt("SEPS0", -1));
        assertEquals(0.75f, prefs("Sounds").getFloat("SndVolL0", -1), 0.001f);

        selectMenuItem(activity, R.string.action_setup_mode_done);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        ShadowSoundPool pool = soundPool(activity);
        pool.notifyResourceLoaded(R.raw.snd0, true);
        // Back in play mode, the saved hold style and volume reach SoundPool as a left volume of
        // 0.75 and loop -1.
        touch(activity, 0, MotionEvent.ACTION_DOWN);
        ShadowSoundPool.Playback played = pool.getResourcePlaybacks(R.raw.snd0).get(0);
        assertEquals(0.75f, played.leftVolume, 0.001f);
        assertEquals(-1, played.loop);
        // The pads rebuilt after the dialog still open their context menu.
        assertTrue(pad(activity, 0).performLongClick());
    }

    @Test
    public void pickedImageBecomesThePadsBackgroundUntilRemoved() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = start();
        selectMenuItem(activity, R.string.action_setup_mode);
        DialogFragment settings = openPadSettings(activity, 1);
        settings.getDialog().findViewById(R.id.padSettingsOpenImageButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // The picked file is copied into the files directory as image001.png. The second start()
        // builds a fresh activity, showing that the background survives a restart.
        File image = new File(activity.getFilesDir(), "image001.png");
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(image.toPath()));
        assertTrue(pad(activity, 1).getBackground() instanceof BitmapDrawable);
        assertTrue(pad(start(), 1).getBackground() instanceof BitmapDrawable);

        settings = openPadSettings(activity, 1);
        // Remove deletes the copy once the dialog closes, and the pad loses its bitmap background.
        settings.getDialog().findViewById(R.id.padSettingsRemoveImageButton).performClick();
        close(settings);
        assertFalse(image.exists());
        assertFalse(pad(activity, 1).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void restoreAndClearGivePadsTheirPreset() throws Exception {
        File recording = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec0.wav");
        // Pad 0 holds rec0.wav and pad 1 another file. Restoring pad 0 deletes the recording, and
        // pad 0 then plays snd0 with the preset blink length.
        Files.write(recording.toPath(), MyUtils.getWavHeader(0));
        File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other.ogg");
        Files.write(other.toPath(), new byte[] {1});
        prefs("Sounds").edit().putString("SE0", recording.getPath()).putString("SE1", other.getPath()).commit();
        mediaDuration(10);
        MainActivity activity = start();

        selectMenuItem(activity, R.string.action_setup_mode);
        DialogFragment settings = openPadSettings(activity, 0);
        settings.getDialog().findViewById(R.id.padSettingsRestoreSoundButton).performClick();
        close(settings);
        assertFalse(recording.exists());
        selectMenuItem(activity, R.string.action_setup_mode_done);
        ShadowSoundPool pool = soundPool(activity);
        pool.notifyResourceLoaded(R.raw.snd0, true);
        touch(activity, 0, MotionEvent.ACTION_DOWN);
        assertTrue(pool.wasResourcePlayed(R.raw.snd0));
        assertTrue(blinksAfter(activity, 0, MainActivity.SoundDuration_default0 - 1));

        selectMenuItem(activity, R.string.action_clear);
        ShadowLooper.idleMainLooper();
        // Clear asks for confirmation in the same "dialog" fragment, and the positive button
        // carries it out.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        selectMenuItem(activity, R.string.action_setup_mode);
        // After the clear, the SE entries for pads 0 and 1 are both empty strings.
        assertEquals("", prefs("Sounds").getString("SE0", null));
        assertEquals("", prefs("Sounds").getString("SE1", null));
    }
}
