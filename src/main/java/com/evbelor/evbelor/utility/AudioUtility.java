package com.evbelor.evbelor.utility;

import com.evbelor.evbelor.data.Beat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;

public class AudioUtility {

	public static int getWavFileLength(File file){
		int sampleRateHertz;
		int numSamples;
		int fileLength = 0;
		DataInputStream input = null;
		
		try{
			// The header is 44 bytes, and this value is also used as the read buffer size.
			final int HEADER_LENGTH = 4 + 4 + 4 + 4 + 4 + 2 + 2 + 4 + 4 + 2 + 2 + 4 + 4;

			input = new DataInputStream(new BufferedInputStream(
					new FileInputStream(file), HEADER_LENGTH));
						
			byte[] dontCare = new byte[24];
			input.read(dontCare);
			// The sample rate sits at byte offset 24, stored little-endian, so the big-endian
			// readInt result is byte-reversed.
			sampleRateHertz = Integer.reverseBytes(input.readInt());
			
			input.read(new byte[12]);
			// After skipping 12 more bytes the stream is at offset 40, the data byte count.
			// Halving it gives 16-bit mono samples, so 441000 bytes at 44100 Hz is 220500 samples,
			// or 5 seconds.
			numSamples = Integer.reverseBytes(input.readInt()) / 2;
			
			// The cast truncates to whole seconds. Any IOException yields 0.
			fileLength = (int)(numSamples / (double)sampleRateHertz);
		}catch(IOException io){
			fileLength = 0;
		}finally{
			IOUtils.closeQuietly(input);
		}
		return fileLength;
	}
	
	
	public static String getBeatID(Beat beat) throws IOException{
		File f = new File(FileUtility.getBeatFilepath(beat));
		RandomAccessFile is = new RandomAccessFile(f, "r");
		try {
			long eof = f.length();
			is.seek(eof - 4);
			// The file ends with a 4-byte little-endian key length, with the key bytes just before it.
			// The length is capped at 128 and negatives become 0. For a 1000-byte file with length 10,
			// bytes 986 to 995 are read.
			int beatKeyLength = Math.min(Integer.reverseBytes(is.readInt()), 128); // assume there are never more than 128 bytes
			beatKeyLength = beatKeyLength >= 0 ? beatKeyLength : 0;
			is.seek(eof - 4 - beatKeyLength);
			byte[] buffer = new byte[beatKeyLength];
			is.read(buffer, 0, buffer.length);
			String beatID = new String(buffer);
			return beatID;
		} finally {
			is.close();
		}
	}
	
	/**
	 * Returns the maximum record time in seconds based on available space and the given sample rate. 
	 * @return The available record time, in seconds.
	 */
	public static long getAvailableRecordingTime(int sampleRate) {
		long availableSpace = FileUtility.getExternalStorageFreeSpace();
		
		// there are always 2 bytes per sample (16-bit) and our app is mono (1 channel): so multiply by 2 to get the number of bytes per second of audio
		long factor = sampleRate * 2;
		
		// the wav file is split into 2 portions: vocals and instruments. this reduces the availableSpace by a factor of 2
		availableSpace /= 2;
		
		// At 44100 Hz each second takes 88200 bytes. With 1764000 bytes free, halving gives
		// 882000, which is 10 seconds.
		return availableSpace / factor;
	}
	
}
