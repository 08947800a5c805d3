/*
 * Decodes the first audio track of a content URI into one in-memory buffer of raw PCM bytes, and
 * exposes that buffer together with the track's input and output formats. loadAudioFile does all
 * the work in one blocking call. A MediaExtractor feeds compressed samples to a MediaCodec
 * decoder, and each decoded output buffer is appended to rawSound until the decoder reports end of
 * stream. The getters read state that loadAudioFile sets, so the format getters need a started
 * load, and rawSound is ready to read only once IsDataReady returns true.
 */
package jp.gr.java_conf.ken1.sampler1;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoder {
    /**
     * Wait passed to each dequeue call, in microseconds, so each attempt waits up to a tenth of a
     * second.
     */
    private final int timeoutUs;    // MediaCodec function call
    /**
     * Set while a load is decoding and set back to null after release, so the no-audio check in
     * the next load starts from null.
     */
    private MediaCodec decoder;
    /**
     * Decoded PCM bytes; after a finished load, position is 0 and limit is the number of bytes
     * stored.
     */
    private ByteBuffer rawSound;
    /**
     * False from the start of each load until its buffer has been flipped.
     */
    private boolean isDataReady = false;
    /**
     * Format of the selected input track; its duration, rate and channel count size rawSound.
     */
    private MediaFormat inputFormat = null;
    /**
     * First taken before the decoder starts, then replaced whenever the decoder reports a format
     * change.
     */
    private MediaFormat outputFormat = null;

    public AudioDecoder() {
        timeoutUs = 100000;
    }

    public ByteBuffer getRawSound() {
        return this.rawSound;
    }

    public boolean IsDataReady() {
        return isDataReady;
    }

    /**
     * Throws if called before any load, because outputFormat is still null; the input getters
     * likewise need inputFormat set.
     */
    public int getOutputSampleRate() {
        return outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    public int getOutputChannelCount() {
        return outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    public int getInputSampleRate() {
        return inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    public long getInputDuration() {
        // duration in microseconds
        return inputFormat.getLong(MediaFormat.KEY_DURATION);
    }

    public int getInputChannelCount() {
        return inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    /**
     * Blocks the calling thread until the whole track is decoded. Only the first track whose MIME
     * type starts with audio/ is used; if there is none, the extractor is released and
     * IllegalArgumentException is thrown.
     */
    public void loadAudioFile(Context context, Uri contentUri) throws IOException {
        isDataReady = false;
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;

        final MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, contentUri, null);

        int tracks = extractor.getTrackCount();

        for (int i = 0; i < tracks; i++) {
            final MediaFormat format = extractor.getTrackFormat(i);
            final String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                this.decoder = MediaCodec.createDecoderByType(mime);
                this.decoder.configure(format, null, null, 0);
                this.inputFormat = format;
                break;
            }
        }

        if (decoder == null) {
            extractor.release();
            throw new IllegalArgumentException("No audio.");
        }

        // Frames are estimated from duration and rounded up. Example: 2500000 us at 48000 Hz gives
        // 2.5 * 48000 = 120000 frames.
        long inputDuration = this.getInputDuration();
        int inputSampleRate = this.getInputSampleRate();
        // Capacity is frames times 2 bytes times channels times four, so the mono example above
        // gets 120000 * 2 * 1 * 4 = 960000 bytes.
        int sampleCount = (int) Math.ceil(
                (float) inputDuration * inputSampleRate / 1000000f);

        // ENCODING_PCM_16BIT -> 2bytes/ch/sample
        int allocationSize = sampleCount * 2 * this.getInputChannelCount() * 4;
        MyUtils.inform("Duration: " + inputDuration + "us. Rate: " + inputSampleRate + "."
                + " sampleCount: " + sampleCount + "."
                + " allocate " + allocationSize + " bytes.");

        this.rawSound = ByteBuffer.allocate(allocationSize);

        // Read before start; the output loop overwrites it on INFO_OUTPUT_FORMAT_CHANGED.
        outputFormat = decoder.getOutputFormat();
        decoder.start();

        int index;
        int sampleSize;
        long bytesRead = 0;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // Each pass feeds at most one input buffer and drains at most one output buffer. The loop
        // ends only on output EOS, not input EOS; once input EOS is queued, nothing more is fed.
        while (!sawOutputEOS) {
            // After input EOS, a negative index skips the input step, so only output is drained.
            index = sawInputEOS ? MediaCodec.INFO_TRY_AGAIN_LATER : decoder.dequeueInputBuffer(timeoutUs);
            if (index >= 0) {
                ByteBuffer dstBuf = decoder.getInputBuffer(index);
                // readSampleData returns a negative size once the extractor has no more samples;
                // an empty buffer flagged end of stream then tells the decoder the input is over.
                sampleSize = extractor.readSampleData(dstBuf, 0);
                if (sampleSize < 0) {
                    decoder.queueInputBuffer(index, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    sawInputEOS = true;
                } else {
                    long presentationTimeUs = extractor.getSampleTime();
                    decoder.queueInputBuffer(index, 0, sampleSize,
                            presentationTimeUs, 0);
                    // The extractor moves to the next sample only after the current one has been
                    // queued.
                    extractor.advance();
                }
            }
            index = decoder.dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0) {
                // The last buffer may carry other flags and decoded data beside end of stream.
                sawOutputEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                ByteBuffer buf = decoder.getOutputBuffer(index);
                // A decoded buffer that does not fit in the remaining space is logged and dropped
                // whole. Decoding continues, and bytesRead counts only stored bytes.
                if (rawSound.limit() - rawSound.position() < buf.limit()) {
                    MyUtils.inform("Buffer Overflow!" + buf.limit() + "bytes has trashed.");
                } else {
                    bytesRead += buf.limit();
                    this.rawSound.put(buf);
                }
                // Each output buffer is handed back whether it was stored or dropped, so the codec
                // can reuse it.
                decoder.releaseOutputBuffer(index, false);
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // index == INFO_TRY_AGAIN_LATER, if no buffers at this moment
                // The output getters then describe the PCM actually produced, which can differ
                // from the input's rate or channel count.
                outputFormat = decoder.getOutputFormat();
            }
        }
        extractor.release();
        decoder.stop();
        decoder.release();
        decoder = null;

        // buffer position - limit
        rawSound.flip();
        // flip makes limit the count of bytes written and position 0, so readers see only the
        // decoded data.
        isDataReady = true;

        MyUtils.inform("rawSound limit: " + rawSound.limit() +
                ", capacity: " + rawSound.capacity() + ", read " + bytesRead + "bytes.");
        MyUtils.inform("input sample rate: " + this.getInputSampleRate() +
                ", ch count: " + this.getInputChannelCount());
        MyUtils.inform("output sample rate: " + this.getOutputSampleRate() +
                ", ch count: " + this.getOutputChannelCount());
    }
}
