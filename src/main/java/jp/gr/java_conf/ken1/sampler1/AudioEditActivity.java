/*
 * Edits a mono recording named by an intent extra. It decodes the file with AudioDecoder into
 * 16-bit samples, and lets the user move a cursor with a seek bar, cut everything before or after
 * it, undo cuts, play from the cursor and finally overwrite the file as WAV. The sample array
 * never changes; cuts are only two counters of samples hidden at each end, and the cursor counts
 * from the first visible sample. Each cut pushes a TrimAction onto a stack that undo pops. The
 * seek bar listener is what keeps _position in step with the bar. Playback runs on a single
 * background thread inside AudioPlaybackTask, and UI updates are posted back to the main looper.
 */
package jp.gr.java_conf.ken1.sampler1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioEditActivity extends AppCompatActivity {
    /**
     * Intent extra key holding the path of the file to edit.
     */
    public String KEY_FILE_NAME = "filename";
    /**
     * One sample per frame; for stereo output only the first channel of each frame is kept.
     */
    short[] _rawData = null;
    /**
     * Cursor in samples, counted from the first untrimmed sample; written by refreshPositionLabel
     * whenever the bar moves.
     */
    private int _position;
    /**
     * Samples hidden at the start; the visible range is from _trimFirst up to, but not including,
     * _rawData.length - _trimLast.
     */
    private int _trimFirst;
    private int _trimLast;

    private int _sampleRate;

    private AudioPlaybackTask playbackTask;

    /**
     * One applied cut: which end was trimmed and by how many samples, enough to reverse it.
     */
    private static class TrimAction {
        public static final int ACTION_TRIM_FIRST = 0;
        public static final int ACTION_TRIM_LAST = 1;
        private final int _actionType;
        private final int _value;

        /**
         * Only the two action codes 0 and 1 are accepted; any other type throws.
         */
        public TrimAction(int actionType, int value) {
            if (actionType < 0 || actionType > 1 ) {
                throw new IllegalArgumentException("Invalid Action Type");
            }
            _actionType = actionType;
            _value = value;
        }

        public int getActionType() {
            return _actionType;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public String toString() {
            return "action=" + this.getActionType() + ", value=" + this.getValue();
        }
    }

    /**
     * Stack of applied cuts, newest last; the done button writes the file only while it is not
     * empty.
     */
    ArrayDeque<TrimAction> actionHistory;
    /**
     * Adds the amount to the matching end counter and records the action for undo.
     */
    private void doTrim(TrimAction action) {
        if (action.getActionType() == TrimAction.ACTION_TRIM_FIRST) {
            _trimFirst += action.getValue();
        } else if (action.getActionType() == TrimAction.ACTION_TRIM_LAST) {
            _trimLast += action.getValue();
        }

        actionHistory.addLast(action);
    }

    /**
     * Reverses the newest cut, or returns false when there is none. Undoing a front cut also moves
     * the cursor forward by the same amount, so it stays on the same sample. Example: after
     * cutting 300 from the front the cursor is 0; undo gives _trimFirst 0 and _position 300. An
     * end cut leaves the cursor unchanged.
     */
    private boolean undoTrim() {
        if (actionHistory.isEmpty()) {
            return false;
        }

        TrimAction action = actionHistory.pollLast();
        if (action.getActionType() == TrimAction.ACTION_TRIM_FIRST) {
            _trimFirst -= action.getValue();
            _position += action.getValue();
        } else if (action.getActionType() == TrimAction.ACTION_TRIM_LAST) {
            _trimLast -= action.getValue();
        }
        return true;
    }

    /**
     * The bar's maximum is the visible length. The bar is disabled when there is no data or
     * nothing is left visible.
     */
    private void refreshSeekbar() {
        SeekBar seekBar = findViewById(R.id.seekBar);
        if (_rawData == null || _trimFirst + _trimLast >= _rawData.length) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setMax(_rawData.length - _trimFirst - _trimLast);
            seekBar.setEnabled(true);
        }
    }

    /**
     * Float division keeps fractions. Example: 22050 samples at 44100 Hz shows 0.50. Locale.JAPAN
     * gives a dot as decimal separator.
     */
    private String sampleCountToSec(int count, int sampleRate) {
        return String.format(Locale.JAPAN, "%.2f", (float)count / sampleRate);
    }

    /**
     * Asks a running playback to stop after its current chunk; when nothing is playing this does
     * nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        playbackTask.stop();
    }

    /**
     * shutdown lets a playback already running finish, but no new task can be submitted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // playbackTask is null when onCreate finished early.
        if (playbackTask != null) {
            playbackTask.executorService.shutdown();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the layout is inflated
        // with it.
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        int theme_mode = prefs.getInt("Theme", 0);
        if (theme_mode == 0) {
            this.setTheme(R.style.AppTheme);
        } else{
            this.setTheme(R.style.AppTheme_Dark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_audio_edit);

        Intent intent = getIntent();
        String filePath = intent.getStringExtra(KEY_FILE_NAME);

        // Decoding runs on the main thread and blocks until the whole file is in memory.
        AudioDecoder audioDecoder = new AudioDecoder();
        // Load file, check, set read data to this._rawData
        File sourceFile = new File(filePath);

        try {
            audioDecoder.loadAudioFile(this, Uri.fromFile(sourceFile));
        } catch (IOException e) {
            e.printStackTrace();
            // ファイルが開けない or 存在しない等
            finish();
            return;
        }

        // The input channel count is checked, but the output channel count drives the frame split
        // below.
        if (audioDecoder.getInputChannelCount() != 1) {
            Toast.makeText(this, "Audio file should be mono.", Toast.LENGTH_SHORT).show();
            finish();
        }

        _sampleRate = audioDecoder.getOutputSampleRate();
        int channelCount = audioDecoder.getOutputChannelCount();
        ByteBuffer rawSound = audioDecoder.getRawSound();
        // Reads start from byte 0 as little-endian 16-bit values.
        rawSound.rewind();
        rawSound.order(ByteOrder.LITTLE_ENDIAN);

        // Frame count is bytes / 2 / channels. Example: 400 bytes of stereo gives 100 frames; each
        // loop takes the first short and skips the second.
        this._rawData = new short[rawSound.limit() / 2 / channelCount];
        for (int i = 0; i < _rawData.length; i++) {
            _rawData[i] = rawSound.getShort();
            if (channelCount == 2) {
                rawSound.getShort();
            }
        }

        // A fresh file starts with the cursor at the start and nothing trimmed.
        _position = 0;
        _trimFirst = 0;
        _trimLast = 0;

        actionHistory = new ArrayDeque<>();
        playbackTask = new AudioPlaybackTask();

        // One button both starts and pauses. While a stop is pending, clicks are ignored until the
        // background task posts its completion.
        findViewById(R.id.playButton).setOnClickListener((View v) -> {
            if (playbackTask.getState() == AudioPlaybackTask.STATE_RUNNING) {
                playbackTask.stop();
                return;
            } else if (playbackTask.getState() == AudioPlaybackTask.STATE_STOP_REQUIRED) {
                return;
            }

            // Plays from the cursor to the visible end; with the cursor at the end the copy is
            // empty and nothing starts.
            short[] playbackTarget = getDataToPlay();
            if (playbackTarget.length < 1) return;

            ((Button)this.findViewById(R.id.playButton)).setText(R.string.edit_pause);
            // Cut buttons stay disabled while playing and are turned back on by the completion
            // callback on the main thread.
            findViewById(R.id.cutAfterButton).setEnabled(false);
            findViewById(R.id.cutBeforeButton).setEnabled(false);
            playbackTask.execute(() -> {
                ((Button)this.findViewById(R.id.playButton)).setText(R.string.edit_play);
                findViewById(R.id.cutAfterButton).setEnabled(true);
                findViewById(R.id.cutBeforeButton).setEnabled(true);
            }, playbackTarget, _sampleRate);
        });

        // undoTrim returns false on an empty stack, and the rest still runs, so repeated clicks
        // only refresh the bar and label.
        findViewById(R.id.undoButton).setOnClickListener(v -> {
            undoTrim();
            if (actionHistory.isEmpty()) {
                findViewById(R.id.undoButton).setEnabled(false);
                findViewById(R.id.doneButton).setEnabled(false);
            }

            // The bar gets its restored length before the cursor moves back, so the cursor is not
            // cut to the trimmed length. setMax reports the old progress to the listener, which
            // overwrites _position, so the restored cursor is kept aside first.
            int position = _position;
            SeekBar seekBar = findViewById(R.id.seekBar);
            refreshSeekbar();
            seekBar.setProgress(position);
            refreshLengthLabel();
        });

        findViewById(R.id.doneButton).setOnClickListener(v -> {
            // The source file is rewritten only if at least one trim is in effect. Unless writing
            // it fails, the activity finishes with RESULT_OK.
            if (!actionHistory.isEmpty()) {
                // Cut samples become two bytes each, so length is bytes, not samples.
                byte[] rawPCMData = getDataToWrite();
                if (rawPCMData.length < 1) {
                    Toast.makeText(getApplicationContext(), "Too short sound. (" + rawPCMData.length + "samples.)", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The header is built from the PCM byte count and written before the data; opening
                // the stream replaces the file's old content.
                byte[] header = MyUtils.getWavHeader(rawPCMData.length);
                try {
                    FileOutputStream fos = new FileOutputStream(sourceFile);
                    try {
                        fos.write(header);
                        fos.write(rawPCMData);
                    } finally {
                        fos.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.error_IO_error, Toast.LENGTH_SHORT).show();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.error_IO_error, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        });

        // Trims everything before the cursor. Example: cursor at 250 adds 250 to _trimFirst. The
        // cursor resets to 0, since the sample it was on is now the first visible one.
        findViewById(R.id.cutBeforeButton).setOnClickListener(v -> {
            SeekBar seekBar = findViewById(R.id.seekBar);
            // With the cursor already at the start nothing precedes it, so no action is recorded.
            if (_position == 0) return;

            doTrim(new TrimAction(TrimAction.ACTION_TRIM_FIRST, _position));
            _position = 0;
            seekBar.setProgress(0);
            refreshSeekbar();
            refreshWaveView();
            refreshLengthLabel();

            findViewById(R.id.undoButton).setEnabled(true);
            findViewById(R.id.doneButton).setEnabled(true);
        });

        findViewById(R.id.cutAfterButton).setOnClickListener(v -> {
            SeekBar seekBar = findViewById(R.id.seekBar);
            // Trims the remaining length past the cursor. Example: length 1000 at progress 600 trims
            // 400 samples, and the cursor lands on the new end, 600. The bar's max is not used, as
            // it keeps its old value once nothing is left.
            int trimmed = _rawData.length - _trimFirst - _trimLast - _position;
            // A cursor at the visible end leaves nothing to cut, so no empty action is pushed.
            if (trimmed == 0) return;

            doTrim(new TrimAction(TrimAction.ACTION_TRIM_LAST, trimmed));

            _position = _rawData.length - _trimFirst -_trimLast;
            seekBar.setProgress(_position);
            refreshSeekbar();
            refreshWaveView();
            refreshLengthLabel();

            findViewById(R.id.undoButton).setEnabled(true);
            findViewById(R.id.doneButton).setEnabled(true);
        });

        ((SeekBar)findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // refreshPositionLabel also stores progress as _position, so setProgress calls
                // made in code move the cursor as well.
                refreshPositionLabel(progress);
                refreshWaveView();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Exclude the seek bar area from system gestures.
            List<Rect> systemGestureExclusionRects = new ArrayList<>();
            // Rectangle of 2048 by 100 pixels from the bar's top-left corner, in the bar's own
            // coordinates.
            systemGestureExclusionRects.add(new Rect(0,0,2048,100));
            findViewById(R.id.seekBar).setSystemGestureExclusionRects(systemGestureExclusionRects);
        }

        // Sets the bar's range and both labels for the untrimmed file before any user input.
        refreshSeekbar();
        refreshPositionLabel(0);
        refreshLengthLabel();
    }

    /**
     * Copies from the cursor to the visible end. Example: length 1000, _trimFirst 100, _trimLast
     * 200, _position 300 gives start 400 and count 400, so samples 400 to 799.
     */
    private short[] getDataToPlay() {
        int start = _position + _trimFirst;
        int count = _rawData.length - (start + _trimLast);

        short[] dst = new short[count];
        for (int i = 0; i < count; i++) {
            dst[i] = _rawData[start];
            start++;
        }

        return dst;
    }

    /**
     * Returns every visible sample as 16-bit little-endian bytes, the cursor aside.
     */
    private byte[] getDataToWrite() {
        int start = _trimFirst;
        int count = _rawData.length - (start + _trimLast);
        byte[] bytes = new byte[count * 2];

        for (int i = 0; i < bytes.length; i += 2) {
            short sample = _rawData[start];

            // Low byte first. Example: sample -2 is 0xFFFE and becomes bytes 0xFE, 0xFF.
            bytes[i] = (byte)(sample & 0xff);
            bytes[i+1] = (byte)((sample>>8) & 0xff);
            start++;
        }

        return bytes;
    }

    /**
     * Builds a 64-sample window with the cursor sample at index 32.
     */
    private void refreshWaveView() {
        AudioVisualizerView waveView = this.findViewById(R.id.audioView);

        short[] data = new short[64];

        for (int i = 0; i < 64; i++) {
            // Slots before the visible start are skipped and slots past its end stop the loop, so
            // both stay 0. Example: cursor 10 with no front trim leaves indexes 0 to 21 at 0.
            int target = _position + _trimFirst + i - 32;

            if (target < _trimFirst) {
                continue;
            }
            if (target >= _rawData.length - _trimLast) {
                break;
            }

            data[i] = _rawData[target];
        }

        waveView.updateWithData(data);
    }

    /**
     * Besides updating the label, this is the only place that writes _position from the bar.
     */
    private void refreshPositionLabel(int position) {
        TextView tv = findViewById(R.id.positionTextView);
        tv.setText("Position: " + sampleCountToSec(position, _sampleRate) + " sec. " + position + "samples.");
        _position = position;
    }

    /**
     * Visible sample count, independent of the cursor.
     */
    private void refreshLengthLabel(){
        int length = _rawData.length - _trimFirst - _trimLast;

        TextView tv = findViewById(R.id.lengthTextView);
        tv.setText("Length: " + sampleCountToSec(length, _sampleRate) + " sec. " + length + "samples.");
    }

    /**
     * Plays one short array at a time on a single background thread. State moves from READY to
     * RUNNING in execute on the caller's thread, to STOP_REQUIRED through stop, and back to READY
     * in onPostExecute, which is posted to the main looper when playback ends.
     */
    private static class AudioPlaybackTask {
        public static final int STATE_READY = 0;
        public static final int STATE_RUNNING = 1;
        public static final int STATE_STOP_REQUIRED = 2;

        /**
         * Run on the main thread after each playback ends.
         */
        private AudioPlaybackCallback m_callback;
        private int m_playbackRate = 8000;
        private short[] m_rawData = null;
        private int _state = STATE_READY;
        /**
         * A single thread, so playbacks never overlap even if tasks were submitted back to back.
         */
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        public AudioPlaybackTask() {

        }

        public void stop() {
            if (_state == STATE_RUNNING) {
                _state = STATE_STOP_REQUIRED;
            }
        }

        public int getState() {
            return _state;
        }

        /**
         * Ignored unless the task is READY and the data has at least one sample.
         */
        void execute(AudioPlaybackCallback callback, short[] rawData, int playbackRate) {
            if (_state != STATE_READY) {
                return;
            }
            if (rawData == null || rawData.length < 1) {
                return;
            }
            m_callback = callback;
            m_rawData = rawData;
            m_playbackRate = playbackRate;
            // State turns RUNNING before the task is submitted, so a second click made before the
            // thread starts already sees RUNNING.
            this.onPreExecute();
            executorService.submit(new TaskRun());
        }

        void onPreExecute() {
            _state = STATE_RUNNING;
            MyUtils.inform("onPreExecute. playbackRate: " + m_playbackRate);
        }

        void onPostExecute() {
            _state = STATE_READY;
            MyUtils.inform("onPostExecute.");
        }

        private class TaskRun implements Runnable {
            @Override
            public void run() {
                MyUtils.inform("background task is running.");

                // Minimum buffer for mono 16-bit at the given rate; it is both the track's buffer
                // size and the chunk length, in samples, for each write.
                int minSize = AudioTrack.getMinBufferSize(
                        m_playbackRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                AudioFormat format = new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(m_playbackRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build();
                AudioTrack sound = new AudioTrack.Builder()
                        .setAudioAttributes(attributes)
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(minSize)
                        .build();

                try {
                    sound.setVolume(1f);
                    sound.play();

                    int sent = 0;
                    int dataLength = m_rawData.length;
                    // Writes in chunks and checks for a stop request after each full chunk.
                    // Example: chunk 3000 and 7000 samples writes 0 to 3000, then 3000 to 6000,
                    // then next is 9000, which is at least 7000, so the last 1000 samples are
                    // written and the loop ends.
                    while (true) {
                        int next = sent + minSize;
                        if (next >= dataLength) {
                            sound.write(m_rawData, sent, dataLength - sent);
                            break;
                        }
                        // This write blocks until the samples are taken, which paces the loop to
                        // playback.
                        sound.write(m_rawData, sent, minSize);
                        if (_state ==STATE_STOP_REQUIRED) {
                            break;
                        }
                        sent = next;
                    }
                } finally {
                    // The track is flushed, stopped and released even if a write throws.
                    sound.flush();
                    sound.stop();
                    sound.release();
                }

                // State is reset by onPostExecute on the main thread, right before the callback, so
                // a play click is not accepted while the callbacks are still pending.
                new Handler(Looper.getMainLooper()).post(AudioPlaybackTask.this::onPostExecute);
                if (m_callback != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        m_callback.onComplete();
                    });
                }
            }
        }


        /**
         * Completion callback, always run on the main looper.
         */
        public interface AudioPlaybackCallback{
            void onComplete();
        }
    }
}
