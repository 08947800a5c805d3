/*
 * Holds shared constants and static helpers: preference key prefixes, playback style and mode
 * codes, recording format codes, pad size limits, a stream file copy, extension extraction and a
 * WAV header builder. getWavHeader writes each numeric field through intToByteArrayInLittleEndian,
 * taking 2 or 4 of its bytes as the field width needs.
 */
package jp.gr.java_conf.ken1.sampler1;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class MyUtils {
	public static final boolean DEBUG = false;
	/**
	 * Logs only when DEBUG is true; with DEBUG false the call does nothing.
	 */
	public static void inform(String str) {if (DEBUG) Log.i("<inform>", str);}

	static final String Key_UseContextMenuForPadSettings = "UseContextMenuForPadSettings";

	// Prefix definition for each Sound
	static final String KeyPrefix_SE_PlaybackStyle = "SEPS";
	static final String KeyPrefix_SE_PlaybackMode = "SEPM";
	static final String KeyPrefix_SE_Volume = "";
	static final String KeyPrefix_SE_FileName = "";

	// Playback style
	static final int PLAYBACK_STYLE_TRIGGER = 0;
	static final int PLAYBACK_STYLE_LOOP_HOLD = 1;
	static final int PLAYBACK_STYLE_LOOP_TOGGLE = 2;

	// Playback mode
	static final int PLAYBACK_MODE_SOUND_POOL = 0;
	static final int PLAYBACK_MODE_MEDIA_PLAYER = 1;

	// Recording format
  	static final int RecodingFormat_AMR_NB = 1; // for 3gp
	static final int RecodingFormat_AAC_HE = 2; // for m4a
	static final int	RecodingFormat_Opus = 3; // for ogg
	static final int	RecodingFormat_WAV = 4; // for wav

	// Max number of buttons for pad
	static final int MaxButtonCount = 72;
	// Max number for Col or Row
	static final int MaxColOrRowCount = 12;
	/**
	 * Returns how many of the other dimension fit for x columns or rows, capped at
	 * MaxColOrRowCount; x outside 1..12 throws. E.g. x = 8 gives 72 / 8 = 9, while x = 5 gives 14,
	 * capped to 12.
	 */
	static int GetMaxColOrRow(int x) {
		if (x < 1 || x > MaxColOrRowCount) throw new IllegalArgumentException();
		return Math.min(MaxButtonCount / x, MaxColOrRowCount);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Copy
	static void copy(File src, File dst) throws  IOException {
		// Streams src into dst through a 1024-byte buffer; FileOutputStream truncates an existing
		// dst. The nested finally blocks close the output before the input even when a read or
		// write throws.
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	// Get extension
	static String getExtension(String path) {
		// Returns the last path segment's extension including its dot, or "" when there is none;
		// e.g. "/a/b.c/song.wav" gives ".wav" and "/a/b.c/song" gives "", since a dot in a
		// directory name is not seen.
		String[] pathArray = path.split("/");
		String filename = pathArray[pathArray.length - 1];
		int idx = filename.lastIndexOf(".");
		if (idx == -1) {
			return "";
		} else {
			return filename.substring(idx);
		}
	}

	// Get Wave Header
	static byte[] getWavHeader(int dataSize) {
		// Builds the 44-byte canonical WAV header for 16-bit mono PCM at 44100 Hz: format 1 (PCM),
		// 1 channel, byte rate 88200 = 44100 × 1 × 2, block align 2, 16 bits per sample, then the
		// "data" chunk of dataSize bytes.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(44);
		byte[] bytes;
		bytes = new byte[]{'R', 'I', 'F', 'F'};
		byteStream.write(bytes, 0, 4);
		// The RIFF chunk size is the total length minus the 8 bytes of "RIFF" and this field, i.e.
		// dataSize + 36.
		byteStream.write(intToByteArrayInLittleEndian(dataSize + 44 - 8), 0, 4); // Note: Little Endian
		bytes = new byte[]{'W', 'A', 'V', 'E'};
		byteStream.write(bytes, 0, 4);
		bytes = new byte[]{'f', 'm', 't', ' '};
		byteStream.write(bytes, 0, 4);
		bytes = intToByteArrayInLittleEndian(16);
		byteStream.write(bytes, 0, 4);
		bytes = intToByteArrayInLittleEndian(1);
		byteStream.write(bytes, 0, 2);
		bytes = intToByteArrayInLittleEndian(1);
		byteStream.write(bytes, 0, 2);
		bytes = intToByteArrayInLittleEndian(44100);
		byteStream.write(bytes, 0, 4);
		bytes = intToByteArrayInLittleEndian(88200);
		byteStream.write(bytes, 0, 4);
		bytes = intToByteArrayInLittleEndian(2);
		byteStream.write(bytes, 0, 2);
		bytes = intToByteArrayInLittleEndian(16);
		byteStream.write(bytes, 0, 2);
		bytes = new byte[]{'d', 'a', 't', 'a'};
		byteStream.write(bytes, 0, 4);
		bytes = intToByteArrayInLittleEndian(dataSize);
		byteStream.write(bytes, 0, 4);
		return byteStream.toByteArray();
	}
	/**
	 * Returns value's four bytes lowest first: for 16 (0x00000010), reversing and then storing
	 * from the top byte down gives {0x10, 0, 0, 0}, so writing the first 2 bytes yields a correct
	 * 16-bit field.
	 */
	static byte[] intToByteArrayInLittleEndian(int value) {
		value = Integer.reverseBytes(value);
		byte[] b = new byte[4];
		b[3] = (byte) (value & 0xFF);
		b[2] = (byte) (value >> 8 & 0xFF);
		b[1] = (byte) (value >> 16 & 0xFF);
		b[0] = (byte) (value >> 24 & 0xFF);
		return b;
	}
	/////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////
}
