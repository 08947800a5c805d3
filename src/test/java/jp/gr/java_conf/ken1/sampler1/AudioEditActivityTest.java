/*
 * Drives the recorder and then the audio editor under Robolectric. recorder(wav) stores the WAV
 * format and builds RecordingActivity for pad 0. recordAndEdit records the given samples, presses
 * Edit and builds AudioEditActivity from the intent the recorder started. Each test moves the seek
 * bar, cuts, undoes or presses Done, then checks the labels, which buttons are enabled and, after
 * saving, the WAV's bytes.
 */
package jp.gr.java_conf.ken1.sampler1;

import static jp.gr.java_conf.ken1.sampler1.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.WavMedia;

@RunWith(RobolectricTestRunner.class)
public class AudioEditActivityTest {

    /** Records a second of rising samples as pad 0's WAV, then opens it in the editor from the recorder. */
    private static AudioEditActivity recordAndEdit(short[] samples, File wav, ActivityController<RecordingActivity> recorder) throws Exception {
        RecordingActivityTest.record(recorder.get(), RecordingActivityTest.microphone(samples));
        recorder.get().findViewById(R.id.btn_Edit).performClick();
        // peekNextStartedActivity leaves the intent queued, so the first test can later take it
        // with getNextStartedActivity and hand the editor's result back to the recorder.
        Intent edit = shadowOf(recorder.get()).peekNextStartedActivity();
        WavMedia.register(wav);
        return Robolectric.buildActivity(AudioEditActivity.class, edit).setup().get();
    }

    private static ActivityController<RecordingActivity> recorder(File wav) {
        // commit writes at once, so the format is stored before the recorder is built.
        prefs("settings").edit().putInt("RecFormat", MyUtils.RecodingFormat_WAV).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device reads a WAV's length from its size: 88.2 bytes a millisecond after the header.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) ((wav.length() - 44) / 88.2), 0));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RecordingActivity.class)
                .putExtra("filename", wav.getPath()).putExtra("buttonid", 0);
        return Robolectric.buildActivity(RecordingActivity.class, open).setup();
    }

    /**
     * Sample i holds the value i, so a kept sample's value shows where it stood before the cuts.
     * The cast wraps values above 32767.
     */
    private static short[] rising(int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) i;
        }
        return samples;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Seeking to 11025 (0.25 s) and cutting before leaves 44100 - 11025 = 33075 samples, with
     * positions now counted from the new start. Seeking to 22050 and cutting after then keeps
     * 22050 samples, which is 0.50 s.
     */
    @Test
    public void cutsAroundTheCursorAndDoneWritesTheKeptSamples() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec0.wav");
        ActivityController<RecordingActivity> recorder = recorder(wav);
        AudioEditActivity editor = recordAndEdit(rising(44100), wav, recorder);
        assertEquals("Length: 1.00 sec. 44100samples.", text(editor, R.id.lengthTextView));
        assertEquals("Position: 0.00 sec. 0samples.", text(editor, R.id.positionTextView));

        SeekBar seekBar = editor.findViewById(R.id.seekBar);
        seekBar.setProgress(11025);
        assertEquals("Position: 0.25 sec. 11025samples.", text(editor, R.id.positionTextView));
        editor.findViewById(R.id.cutBeforeButton).performClick();
        seekBar.setProgress(22050);
        editor.findViewById(R.id.cutAfterButton).performClick();
        assertEquals("Length: 0.50 sec. 22050samples.", text(editor, R.id.lengthTextView));

        editor.findViewById(R.id.doneButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        ByteBuffer written = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 44100, written.capacity());
        assertEquals(44100, written.getInt(40));
        // The first kept sample is the original 11025. The last, at index 22049, was 11025 + 22049
        // = 33074, which wraps to a negative short, hence the cast.
        assertEquals(11025, written.getShort(44));
        assertEquals((short) (11025 + 22049), written.getShort(44 + 2 * 22049));

        // The recorder's 0.50 s comes from the file-size media length set in recorder: (44 + 44100
        // - 44) / 88.2 = 500 ms.
        shadowOf(recorder.get()).receiveResult(shadowOf(recorder.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertTrue(text(recorder.get(), R.id.txt_recordedSoundInfo).startsWith("0.50 sec."));
    }

    /**
     * Of 1000 samples, cutting after 900 leaves 900, and cutting before 600 leaves 300 (about
     * 0.0068 s, shown as 0.01). Each undo takes back one cut. The first restores 900 samples and
     * the cursor at 600, the second restores all 1000, after which Undo and Done are both
     * disabled.
     */
    @Test
    public void undoTakesBackTheLastCutUntilNoneIsLeft() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec0.wav");
        AudioEditActivity editor = recordAndEdit(rising(1000), wav, recorder(wav));
        SeekBar seekBar = editor.findViewById(R.id.seekBar);
        seekBar.setProgress(900);
        editor.findViewById(R.id.cutAfterButton).performClick();
        seekBar.setProgress(600);
        editor.findViewById(R.id.cutBeforeButton).performClick();
        assertEquals("Length: 0.01 sec. 300samples.", text(editor, R.id.lengthTextView));

        editor.findViewById(R.id.undoButton).performClick();
        assertEquals("Length: 0.02 sec. 900samples.", text(editor, R.id.lengthTextView));
        assertEquals(600, seekBar.getProgress());
        assertTrue(editor.findViewById(R.id.undoButton).isEnabled());

        editor.findViewById(R.id.undoButton).performClick();
        assertEquals("Length: 0.02 sec. 1000samples.", text(editor, R.id.lengthTextView));
        assertFalse(editor.findViewById(R.id.undoButton).isEnabled());
        assertFalse(editor.findViewById(R.id.doneButton).isEnabled());
    }

    /**
     * With the cursor at the end, cutting before removes all 1000 samples and cutting after has
     * nothing left to remove. Done then only shows the too-short toast, and the editor stays open.
     */
    @Test
    public void withEverythingCutThereIsNothingMoreToCutOrSave() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec0.wav");
        AudioEditActivity editor = recordAndEdit(rising(1000), wav, recorder(wav));
        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(1000);
        editor.findViewById(R.id.cutBeforeButton).performClick();
        editor.findViewById(R.id.cutAfterButton).performClick();
        assertEquals("Length: 0.00 sec. 0samples.", text(editor, R.id.lengthTextView));

        editor.findViewById(R.id.doneButton).performClick();
        assertEquals("Too short sound. (0samples.)", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }
}
