/*
 * Runs RecordingActivity end to end under Robolectric. A scripted ShadowAudioRecord source feeds
 * samples, REC is pressed twice, and the WAV that was written is checked byte by byte before the
 * main screen plays it from its pad. The helpers build the fake microphone and open the recorder
 * from a pad's context menu with permissions granted. They also run a REC/STOP cycle that waits on
 * a latch for the microphone, then polls the main looper until Play is enabled. Other tests cover
 * a microphone that throws, MyUtils.getWavHeader's 44-byte header, and the share and save menu
 * items.
 */
package jp.gr.java_conf.ken1.sampler1;

import static jp.gr.java_conf.ken1.sampler1.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {

    /** A microphone that hears the given samples once, then nothing; the latch opens when all were heard. */
    static CountDownLatch microphone(short[] samples) {
        CountDownLatch heard = new CountDownLatch(1);
        // given is a one-element array so the anonymous reader can advance it; a captured local
        // must be effectively final.
        int[] given = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Each read copies at most sizeInShorts samples and returns the count. With 1000
                // samples and a 600-short request, the first read gives 600, the second 400 and
                // opens the latch, and later reads give 0.
                int count = Math.min(sizeInShorts, samples.length - given[0]);
                System.arraycopy(samples, given[0], audioData, offsetInShorts, count);
                given[0] += count;
                if (given[0] == samples.length) {
                    heard.countDown();
                }
                return count;
            }
        });
        return heard;
    }

    /** Opens the recorder for a pad from its context menu, with both permissions granted. */
    static ActivityController<RecordingActivity> openRecorder(ActivityController<MainActivity> main, int index) {
        // Both permissions are granted before the menu choice, so opening the recorder does not
        // wait on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFromContextMenu(main.get(), index, main.get().getString(R.string.context_record));
        // The menu choice only records an Intent for RecordingActivity; the recorder is built from
        // that same Intent, so it sees the extras the app put there. Main is paused and stopped
        // first, as when the recorder covers it.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        return Robolectric.buildActivity(RecordingActivity.class, intent).setup();
    }

    /** REC, then STOP once the microphone was heard; waits for the file. */
    static void record(RecordingActivity recorder, CountDownLatch heard) throws InterruptedException {
        recorder.findViewById(R.id.btn_rec).performClick();
        // While recording, the button reads STOP and Play is disabled.
        assertEquals("\u25a0STOP", ((Button) recorder.findViewById(R.id.btn_rec)).getText().toString());
        assertFalse(recorder.findViewById(R.id.btn_Play).isEnabled());
        // STOP is pressed only after the reader has taken every sample, waiting up to 10 seconds,
        // so the file holds all of them.
        assertTrue(heard.await(10, TimeUnit.SECONDS));
        recorder.findViewById(R.id.btn_rec).performClick();
        // The recording ends on another thread. This loop polls up to 2000 times at 5 ms (about 10
        // seconds), draining the main looper each time, until Play is enabled. It does not fail on
        // a timeout; the caller's assertions do.
        for (int i = 0; i < 2000 && !recorder.findViewById(R.id.btn_Play).isEnabled(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void recordsAWavThatItsPadThenPlays() throws Exception {
        prefs("settings").edit().putInt("RecFormat", MyUtils.RecodingFormat_WAV).commit();
        mediaDuration(1);
        // 1000 samples of 16-bit PCM make 2000 data bytes, hence a file length of 44 + 2000 and a
        // data size of 2000 at offset 40.
        short[] samples = new short[1000];
        for (int i = 0; i < samples.length; i++) {
            // i * 31 stays inside the short range: the largest value is 999 * 31 = 30969.
            samples[i] = (short) (i * 31);
        }
        CountDownLatch heard = microphone(samples);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<RecordingActivity> recorder = openRecorder(main, 3);
        record(recorder.get(), heard);

        File wav = new File(main.get().getFilesDir(), "rec3.wav");
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 2000, bytes.length);
        assertEquals(2000, data.getInt(40));
        // Sample 999 sits at byte 44 + 2 * 999 = 2042, the last two bytes of the file.
        assertEquals(samples[999], data.getShort(44 + 2 * 999));
        assertTrue(recorder.get().findViewById(R.id.btn_Play).isEnabled());
        recorder.get().findViewById(R.id.btn_Play).performClick();
        assertEquals(recorder.get().getString(R.string.msg_playing_recorder_activity),
                ((TextView) recorder.get().findViewById(R.id.txt_Msg)).getText().toString());

        // The back key release finishes the recorder, and its result is handed to main explicitly
        // through receiveResult before main comes back.
        recorder.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(recorder.get().isFinishing());
        shadowOf(main.get()).receiveResult(recorder.getIntent(), shadowOf(recorder.get()).getResultCode(), shadowOf(recorder.get()).getResultIntent());
        recorder.pause().stop().destroy();
        main.restart().resume();
        // Pad 3 can play only after its path is reported loaded, and playing it confirms the pad
        // now points at rec3.wav.
        soundPool(main.get()).notifyPathLoaded(wav.getPath(), true);
        touch(main.get(), 3, MotionEvent.ACTION_DOWN);
        assertTrue(soundPool(main.get()).wasPathPlayed(wav.getPath()));
    }

    @Test
    public void aFailingMicrophoneEndsTheRecordingAndAnUnplayableFileIsLetGo() throws Exception {
        prefs("settings").edit().putInt("RecFormat", MyUtils.RecodingFormat_WAV).commit();
        CountDownLatch heard = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // The latch opens before the throw, so record() presses STOP at once; the
                // exception is what ends the recording.
                heard.countDown();
                throw new IllegalStateException("no microphone");
            }
        });
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec0.wav");
        // As on the device, the file cannot be prepared and a player refuses calls in a wrong state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(wav.getPath()), new IOException("bad file"));
        // With ASSERT, any call the app makes on a player in a wrong state fails the test, which
        // is checked by the Play click and the pause below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RecordingActivity.class)
                .putExtra("filename", wav.getPath()).putExtra("buttonid", 0);
        ActivityController<RecordingActivity> recorder = Robolectric.buildActivity(RecordingActivity.class, open).setup();

        record(recorder.get(), heard);
        // After the failed read the button is back to REC, and the file holds only the 44-byte
        // header.
        assertEquals("\u25cfREC", ((Button) recorder.get().findViewById(R.id.btn_rec)).getText().toString());
        assertEquals(44, wav.length());
        recorder.get().findViewById(R.id.btn_Play).performClick();
        // The pause is part of the check: under ASSERT, a wrong-state call on the failed player
        // during pause would fail here.
        recorder.pause();
    }

    @Test
    public void wavHeaderDescribesMono16BitPcm() {
        // For 1000 data bytes the RIFF size is 1000 + 36 = 1036. The byte rate of 88200 is 44100
        // Hz times 2 bytes per mono 16-bit sample, and the block align is 2.
        ByteBuffer header = ByteBuffer.wrap(MyUtils.getWavHeader(1000)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, header.capacity());
        byte[] ids = new byte[4];
        header.get(ids);
        assertEquals("RIFF", new String(ids, StandardCharsets.US_ASCII));
        assertEquals(1036, header.getInt());
        header.get(ids);
        assertEquals("WAVE", new String(ids, StandardCharsets.US_ASCII));
        header.get(ids);
        assertEquals("fmt ", new String(ids, StandardCharsets.US_ASCII));
        assertEquals(16, header.getInt());
        // Audio format 1 is PCM, followed by a channel count of 1.
        assertEquals(1, header.getShort());
        assertEquals(1, header.getShort());
        assertEquals(44100, header.getInt());
        assertEquals(88200, header.getInt());
        assertEquals(2, header.getShort());
        assertEquals(16, header.getShort());
        header.get(ids);
        assertEquals("data", new String(ids, StandardCharsets.US_ASCII));
        assertEquals(1000, header.getInt());
    }

    @Test
    public void shareAndSaveNeedARecordingAndSaveCopiesIt() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec0.wav");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RecordingActivity.class)
                .putExtra("filename", wav.getPath()).putExtra("buttonid", 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecordingActivity recorder = Robolectric.buildActivity(RecordingActivity.class, open).setup().get();
        // With no recording on disk yet, Save only shows a toast and starts no activity.
        selectMenuItem(recorder, R.string.menu_save);
        assertEquals(recorder.getString(R.string.error_no_recorded_sound), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(recorder).getNextStartedActivity());

        // A header for 4 data bytes is padded to 48 bytes, with one nonzero data byte so a real
        // copy can be told apart from an empty file.
        byte[] sound = Arrays.copyOf(MyUtils.getWavHeader(4), 48);
        sound[46] = 7;
        Files.write(wav.toPath(), sound);
        selectMenuItem(recorder, R.string.menu_share);
        Intent share = shadowOf(recorder).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri uses the app's file provider authority rather than a file path.
        assertEquals("jp.gr.java_conf.ken1.file_provider", shared.getAuthority());

        selectMenuItem(recorder, R.string.menu_save);
        Intent save = shadowOf(recorder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.wav");
        chosen.createNewFile();
        // The document picker's result points at an empty file in the cache directory; the
        // recorder writes the recording into it, and the copy is checked byte for byte.
        shadowOf(recorder).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertArrayEquals(sound, Files.readAllBytes(chosen.toPath()));
    }
}
