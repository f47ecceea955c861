/*
 * Loads one 16-bit PCM WAV asset into memory and serves its samples by byte offset. The
 * constructor parses the header, checks format, channels, rate and bit depth, then reads the data
 * chunk into data. getCurrent decodes little-endian samples for the mixer.
 */
package it.calvinex.toys.piano;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NoteSample 
{
		
	int format; // 1: PCM, 3: float
	int channels; // 1 or 2
	int rate;
	int bits; 
	byte[] data; 
	int dataSize;
	Note note;
	String path;
	
	private static final int HEADER_SIZE = 44;

	public NoteSample(Note n, String path, Context con)
	{
		this.note = n;
		this.path = path;
		load(con);
	}
	
	
	/**
	 * Only logs a mismatch; parsing continues with the value.
	 */
	private void checkFormat(boolean condition, String message) {
		if (!condition) {
			Log.e("WAV format error", message);
		 
		}
	}
	

	private void readHeader(InputStream wavStream) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		wavStream.read(buffer.array(), buffer.arrayOffset(), buffer.capacity());
		buffer.rewind();
		// Skips the 20 bytes of RIFF and fmt chunk headers to reach the format code.
		buffer.position(buffer.position() + 20);
		int format = buffer.getShort();
		checkFormat(format == 1, "Unsupported encoding: " + format);
		 
		this.format = format;
		
		int channels = buffer.getShort();
		checkFormat(channels == 1 || channels == 2,
				"Unsupported channels: " + channels);
		this.channels = channels;
		int rate = buffer.getInt();
		checkFormat(rate <= 48000 && rate >= 11025, "Unsupported rate: " +
				rate);
		this.rate = rate;
		// Skips the byte rate and block align to reach bits per sample at byte 34.
		buffer.position(buffer.position() + 6);
		int bits = buffer.getShort();
		checkFormat(bits == 16, "Unsupported bits: " + bits);
		this.bits = bits;
		dataSize = 0;
		// skip chunks until the "data" chunk id
		while (buffer.getInt() != 0x61746164) {
			// Assumes the fmt chunk ends at byte 36. Each non-data chunk is skipped by its size,
			// and the next 8-byte id and size are read into the start of the buffer.
			int size = buffer.getInt();
			wavStream.skip(size);

			buffer.rewind();
			wavStream.read(buffer.array(), buffer.arrayOffset(), 8);
			buffer.rewind();
		}
		int dataSize = buffer.getInt();
		checkFormat(dataSize > 0, "wrong datasize: " + dataSize);
		this.dataSize = dataSize;  
		 
	}

	public void load(Context con) {
		InputStream audioStream = null;
		try {
			AssetManager assetManager = con.getAssets();
			AssetFileDescriptor ad;
			ad = assetManager.openFd(path);
			audioStream = ad.createInputStream();
			readHeader(audioStream);
			data = new byte[dataSize];

			// A single read call fills data; the logged count shows how many bytes arrived.
			int n = audioStream.read(data);
			Log.d("Wav","loaded "+n); 
			
		} catch (IOException e) {
			Log.e("Wavb", e.toString());
		} finally {
			try { if (audioStream != null) audioStream.close(); } catch (IOException e) {}
		}
	}

	public short getCurrent(int currentSample) {
		 
			// currentSample is a byte index into data; past the end the method returns silence.
			if (currentSample >= data.length)
				return 0;
			// The low byte is masked to unsigned and the high byte keeps the sign: bytes 0x34,
			// 0xFF give 0xFF34 = -204.
			return (short) ((data[currentSample] & 0xFF) | ((data[currentSample + 1] << 8)));
		 
	}
}
