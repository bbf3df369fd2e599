package pita.phone.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone with AudioRecord into a 16-bit mono PCM WAV file,
 * Download/WavRecord.wav on the external storage: the file that Sending.transferMedia sends.
 */
public class AudioRecordWav {
	static final int RATE = 16000;
	AudioRecord recorder;
	int bufferSize;
	Thread writer;
	/**
	 * This flag is volatile because stopREC clears it on one thread and the writer's loop reads it
	 * on another.
	 */
	volatile boolean isRecording = false;

	public static File wavFile() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ Environment.DIRECTORY_DOWNLOADS + "/WavRecord.wav");
	}

	public void initAudioRecorder() {
		bufferSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	public void startREC() {
		recorder.startRecording();
		isRecording = true;
		writer = new Thread() {
			public void run() {
				writeWav();
			}
		};
		writer.start();
	}

	public void stopREC() {
		// Clear the flag and join the writer before stopping the recorder. That way the last read
		// and the final header are written while the recorder still runs.
		isRecording = false;
		try {
			writer.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recorder.stop();
	}

	/** Writes what the recorder reads after a header, then fills in the header's sizes. */
	void writeWav() {
		File file = wavFile();
		file.getParentFile().mkdirs();
		try {
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			// Truncating drops the tail of a longer earlier recording, which would otherwise
			// remain after the new data.
			out.setLength(0);
			// This header holds zero sizes for now; it is rewritten once dataLength is known.
			out.write(header(0));
			byte[] buffer = new byte[bufferSize];
			int dataLength = 0;
			while (isRecording) {
				int read = recorder.read(buffer, 0, buffer.length);
				if (read > 0) {
					out.write(buffer, 0, read);
					dataLength += read;
				}
			}
			out.seek(0);
			out.write(header(dataLength));
			out.close();
		} catch (IOException e) {
			Log.e("hihi", "recording failed", e);
		}
	}

	/** The 44-byte header of a 16-bit mono PCM WAV file with dataLength bytes of samples. */
	static byte[] header(int dataLength) {
		byte[] h = new byte[44];
		put(h, 0, "RIFF");
		// The RIFF size counts everything after its first 8 bytes, so 3200 data bytes give 3236.
		putInt(h, 4, 36 + dataLength, 4);
		put(h, 8, "WAVEfmt ");
		putInt(h, 16, 16, 4);
		putInt(h, 20, 1, 2); // PCM
		putInt(h, 22, 1, 2); // mono
		putInt(h, 24, RATE, 4);
		putInt(h, 28, RATE * 2, 4); // bytes a second
		putInt(h, 32, 2, 2); // bytes a frame
		putInt(h, 34, 16, 2); // bits a sample
		put(h, 36, "data");
		putInt(h, 40, dataLength, 4);
		return h;
	}

	static void put(byte[] h, int at, String text) {
		for (int i = 0; i < text.length(); i++)
			h[at + i] = (byte) text.charAt(i);
	}

	static void putInt(byte[] h, int at, int value, int bytes) {
		// Bytes are written little-endian, low byte first. RATE 16000 (0x3E80) becomes 0x80, 0x3E,
		// 0, 0.
		for (int i = 0; i < bytes; i++)
			h[at + i] = (byte) (value >> (8 * i));
	}
}
