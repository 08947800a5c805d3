/*
 * Stand-in for the device's media extractor and audio decoder. Robolectric's MediaExtractor and
 * MediaCodec know no file until they are told about it: register(file) reads a PCM WAV file's
 * header and data and registers them as the device would find them, one audio/raw track with the
 * file's sample rate, channel count and duration whose samples are the PCM bytes, and a
 * pass-through audio/raw decoder. Tests and runs call it for a file before the editor opens it.
 */
package stubs;

import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

public final class WavMedia {
    private WavMedia() {
    }

    public static void register(File wav) throws IOException {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        int sampleRate = 0;
        int bitsPerSample = 0;
        byte[] pcm = null;
        // The chunks follow "RIFF", the size and "WAVE"; each is an id, a size and its data.
        for (int pos = 12; pos + 8 <= bytes.length; ) {
            String id = new String(bytes, pos, 4, StandardCharsets.US_ASCII);
            int size = buffer.getInt(pos + 4);
            if (id.equals("fmt ")) {
                channels = buffer.getShort(pos + 10);
                sampleRate = buffer.getInt(pos + 12);
                bitsPerSample = buffer.getShort(pos + 22);
            } else if (id.equals("data")) {
                pcm = Arrays.copyOfRange(bytes, pos + 8, Math.min(bytes.length, pos + 8 + size));
            }
            pos += 8 + size + (size & 1);
        }
        if (pcm == null || channels == 0) {
            throw new IOException("not a PCM WAV file: " + wav);
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels);
        long frames = pcm.length / (channels * bitsPerSample / 8);
        format.setLong(MediaFormat.KEY_DURATION, frames * 1000000L / sampleRate);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(Uri.fromFile(wav).toString()), format, pcm);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }
}
