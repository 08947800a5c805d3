package jp.gr.java_conf.ken1.sampler1;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecordingTask {
    public static final int STATUS_OK = 0;
    public static final int STATUS_REACHED_MAX_SIZE = 1;

    volatile boolean stop = false;
    volatile boolean running = false;
    RecordingTaskListener mListener;
    int status;

    void execute(RecordingTaskListener listener) {
        running = true;
        mListener = listener;
        status = STATUS_OK;
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new RecordingTaskRunnable());
        executorService.shutdown();
    }

    private class RecordingTaskRunnable implements Runnable {
        Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            final int sampleRate = 44100;
            // limit in samples (30 seconds of mono audio)
            final int maxDataLength = sampleRate * 30;
            final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            // getMinBufferSize reports bytes, so doubling gives AudioRecord room beyond its
            // minimum buffer.
            bufferSize *= 2;
            int sizeInShorts = 0;
            short[] buffer = new short[bufferSize * 2];
            AudioRecord audioRecord = new AudioRecord(AUDIO_SOURCE, sampleRate, channelConfig, audioFormat, bufferSize);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                audioRecord.startRecording();
                int totalSize = 0;
                while (!stop) {
                    sizeInShorts = audioRecord.read(buffer, 0, buffer.length);
                    if (sizeInShorts == 0) {
                        continue;
                    }
                    // A negative count is an error code: the recorder failed, so recording ends.
                    if (sizeInShorts < 0) {
                        break;
                    }
                    totalSize += sizeInShorts;
                    // store samples as little-endian 16-bit PCM
                    for (int i = 0; i < sizeInShorts; i++) {
                        baos.write((byte) (buffer[i]));
                        baos.write((byte) ((buffer[i]) >> 8));
                    }
                    // The limit is checked only after a whole read, so a recording can pass
                    // maxDataLength by up to one read.
                    if (totalSize >= maxDataLength) {
                        status = STATUS_REACHED_MAX_SIZE;
                        stop = true;
                    }
                }
            } catch (IllegalStateException e) {
                // The recorder could not start, e.g. without the microphone permission. What was
                // read is still handed on, so the listener always hears the end.
                e.printStackTrace();
            } finally {
                // Runs even if a read throws, so the recorder is always released. One that never
                // initialized cannot be stopped.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }

            // Raw 16-bit samples with no header, two bytes each; 30 seconds is 1,323,000 samples,
            // or 2,646,000 bytes.
            byte[] pcm = baos.toByteArray();

            // Clearing the flags here lets the same task be executed again.
            running = false;
            stop = false;

            // Posted so the listener runs on the main thread.
            handler.post(() -> mListener.onRecordingFinished(pcm));
        }
    }

    public interface RecordingTaskListener {
        void onRecordingFinished(byte[] pcm);
    }
}
