/*
 * Drives MainActivity's pads under Robolectric and checks how a touch becomes sound. Preset pads
 * play once through the shadow SoundPool and blink for their preset length. Loop styles stored
 * under SEPS<n> in the Sounds preferences play with loop -1 until a second touch or a release.
 * Pads marked with SEPM<n> share a fixed number of MediaPlayer channels. Each test writes its
 * preferences before start(), then sends touches and inspects the shadows. The last test checks
 * what start-up does with a recording left in the cache and a pad left loading.
 */
package jp.gr.java_conf.ken1.sampler1;

import static jp.gr.java_conf.ken1.sampler1.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayPadsTest {

    @Test
    public void presetPadPlaysOnceAndBlinksForItsLength() {
        MainActivity activity = start();
        ShadowSoundPool pool = soundPool(activity);
        // Only snd0 is reported loaded, so pad 1's snd1 is still loading when it is touched below;
        // that touch must give the not-ready toast instead of a playback.
        pool.notifyResourceLoaded(R.raw.snd0, true);

        touch(activity, 0, MotionEvent.ACTION_DOWN);
        List<ShadowSoundPool.Playback> played = pool.getResourcePlaybacks(R.raw.snd0);
        assertEquals(1, played.size());
        // In SoundPool, loop 0 means play once with no repeat.
        assertEquals(0, played.get(0).loop);
        // The two checks bracket the preset length: one unit short of SoundDuration_default0 the
        // pad still blinks, and one unit further it has stopped.
        assertTrue(blinksAfter(activity, 0, MainActivity.SoundDuration_default0 - 1));
        assertFalse(blinksAfter(activity, 0, 1));

        touch(activity, 1, MotionEvent.ACTION_DOWN);
        assertFalse(pool.wasResourcePlayed(R.raw.snd1));
        assertEquals(activity.getString(R.string.toast_sound_not_ready), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toggleStartsOnOneTouchAndStopsOnTheNext() {
        // The toggle style is written before start(), so it is already in place when the activity
        // starts.
        prefs("Sounds").edit().putInt("SEPS0", MyUtils.PLAYBACK_STYLE_LOOP_TOGGLE).commit();
        MainActivity activity = start();
        ShadowSoundPool pool = soundPool(activity);
        pool.notifyResourceLoaded(R.raw.snd0, true);

        touch(activity, 0, MotionEvent.ACTION_DOWN);
        // The release after the first touch must not stop a toggle pad: loop -1 is SoundPool's
        // endless loop, and the running animation shows the pad as playing.
        touch(activity, 0, MotionEvent.ACTION_UP);
        assertEquals(-1, pool.getResourcePlaybacks(R.raw.snd0).get(0).loop);
        assertNotNull(pad(activity, 0).getAnimation());

        // The second touch stops the pad instead of starting it again, so there is still one
        // playback and the blink animation is cleared.
        touch(activity, 0, MotionEvent.ACTION_DOWN);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.snd0).size());
        assertNull(pad(activity, 0).getAnimation());
    }

    @Test
    public void holdLoopsWhileHeldAndStopsOnRelease() {
        prefs("Sounds").edit().putInt("SEPS0", MyUtils.PLAYBACK_STYLE_LOOP_HOLD).commit();
        MainActivity activity = start();
        ShadowSoundPool pool = soundPool(activity);
        pool.notifyResourceLoaded(R.raw.snd0, true);

        // With the hold style the press alone starts the endless loop, and the release ends it.
        touch(activity, 0, MotionEvent.ACTION_DOWN);
        assertEquals(-1, pool.getResourcePlaybacks(R.raw.snd0).get(0).loop);
        assertNotNull(pad(activity, 0).getAnimation());
        touch(activity, 0, MotionEvent.ACTION_UP);
        assertNull(pad(activity, 0).getAnimation());
    }

    @Test
    public void longSoundsShareTheMediaPlayerOfTheirChannel() throws Exception {
        File[] files = new File[3];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(RuntimeEnvironment.getApplication().getFilesDir(), "long" + i + ".ogg");
            Files.write(files[i].toPath(), new byte[] {1, 2, 3});
            // SEPM<n> set to 1 marks pad n as a long sound; three such pads and MPChannels 2 give
            // one more long sound than there are channels.
            prefs("Sounds").edit().putString("SE" + i, files[i].getPath()).putInt("SEPM" + i, 1).commit();
        }
        prefs("settings").edit().putInt("MPChannels", 2).commit();
        mediaDuration(2000);
        MainActivity activity = start();
        // The activity's mp array, read by reflection, holds the players whose slots the test
        // watches.
        MediaPlayer[] players = ReflectionHelpers.getField(activity, "mp");

        touch(activity, 0, MotionEvent.ACTION_DOWN);
        touch(activity, 1, MotionEvent.ACTION_DOWN);
        MediaPlayer first = players[0];
        assertTrue(first.isPlaying());
        assertTrue(players[1].isPlaying());

        // With both channels busy, pad 2 takes channel 0. Its old player is released (state END)
        // and pad 0 stops blinking. A new player in the same slot plays pad 2's file while channel
        // 1 plays on.
        touch(activity, 2, MotionEvent.ACTION_DOWN);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertNull(pad(activity, 0).getAnimation());
        assertEquals(DataSource.toDataSource(files[2].getPath()), shadowOf(players[0]).getDataSource());
        assertTrue(players[0].isPlaying());
        assertTrue(players[1].isPlaying());

        MediaPlayer second = players[1];
        // Panic releases the remaining player and clears pad 2's blink.
        selectMenuItem(activity, R.string.action_panic);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertNull(pad(activity, 2).getAnimation());

        // Once the file is deleted, the next touch reports it by its absolute path instead of
        // playing it.
        files[2].delete();
        touch(activity, 2, MotionEvent.ACTION_DOWN);
        assertTrue(ShadowToast.showedToast("No such file: " + files[2].getAbsolutePath()));
    }

    @Test
    public void startMovesOldRecordingsAndResetsPadsLeftLoading() throws Exception {
        File app = RuntimeEnvironment.getApplication().getCacheDir();
        File cached = new File(app, "rec3.wav");
        // rec3.wav is left in the cache directory; start() is expected to move it into the files
        // directory and point SE3 at the new path.
        Files.write(cached.toPath(), MyUtils.getWavHeader(0));
        File loading = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.ogg");
        Files.write(loading.toPath(), new byte[] {1});
        prefs("Sounds").edit().putString("SE3", cached.getPath()).putString("SE5", loading.getPath()).commit();
        // Pad 5 is still marked LOADING, so start() treats its load as failed. SE5 is cleared, and
        // the toast names it Pad 6, the 1-based number.
        prefs("SELoading").edit().putString("SOUND_LOADSTATE5", "LOADING").commit();
        mediaDuration(0);

        start();
        File moved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec3.wav");
        assertEquals(moved.getPath(), prefs("Sounds").getString("SE3", null));
        assertTrue(moved.exists());
        assertFalse(cached.exists());
        assertEquals("", prefs("Sounds").getString("SE5", null));
        assertTrue(ShadowToast.showedToast(
                RuntimeEnvironment.getApplication().getString(R.string.toast_loading_err_detected) + " (Pad 6)"));
    }
}
