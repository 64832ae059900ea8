/*
 * Converts a 16-bit stereo WAV file to mono through WaveOut and can estimate the song's key by
 * running AutotalentInterface pitch detection on about 30 seconds from the middle of the file.
 * Input is read in chunks of a tenth of a second. The pitch of each chunk in the window is reduced
 * to a class from 0 to 11 and tallied, and calculateBestKey scores the tallies against seven-note
 * scale patterns. A ProgressListener gets whole-percent updates, and only when the value changes.
 */
package com.evbelor.evbelor.media;

import com.evbelor.evbelor.AutotalentInterface;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class WaveImporter {

    private static final int PITCH_DETECTIONS_PER_SECOND = 10;
	
	public abstract static class ProgressListener {

        public abstract void onProgressUpdate(int progress);

    }

    public static int convertStereoToMono(File inputFile, File outputFile, int sampleRate, boolean performPitchDetection) throws IOException{
    	return convertStereoToMono(inputFile, outputFile, sampleRate, performPitchDetection, null);
    }
    
	/**
	 * Expects 16-bit stereo little-endian PCM after a 44-byte header and writes mono. Returns a
	 * key index 0–11 when pitch detection runs, else 0. Both files are closed and
	 * AutotalentInterface is destroyed even on failure.
	 */
	public static int convertStereoToMono(File inputFile, File outputFile, int sampleRate, boolean performPitchDetection, ProgressListener progressListener) throws IOException{
		int songKey = 0;
		DataInputStream is = null;
		WaveOut wo = null;
		
		try
		{
			int[] detectedPitches = new int[12]; // For calculating key
			// At 44100 Hz bufferSize is 4410 samples, so each read asks for 17640 bytes, at 4
			// bytes per stereo frame.
			int bufferSize = sampleRate / PITCH_DETECTIONS_PER_SECOND;
			
			AutotalentInterface.init(sampleRate, -1, -1);

			int lastPercent = 0;
			
			is = new DataInputStream(new BufferedInputStream(new FileInputStream(inputFile), bufferSize * 4));
			wo = new WaveOut(outputFile.getAbsolutePath(), sampleRate);

			int count;
			byte[] buffer = new byte[bufferSize * 4];
			short[] outputBuffer = new short[bufferSize];

			byte header[] = new byte[WaveOut.WAV_HEADER_LENGTH];
			int totalCounter = 0;
			int key_index = 0;

			is.read(header);

			long fileLength = inputFile.length() - header.length;
			// Counts tenth-second chunks. A 3-minute 44100 Hz file has 31752000 data bytes; /4
			// gives 7938000 frames, /44100 gives 180 s, ×10 gives 1800, so chunks 750 through 1050
			// are analysed. For files under 30 s the start is negative.
			int totalFrames = (int) (fileLength / 4 / sampleRate * PITCH_DETECTIONS_PER_SECOND);
			// Middle 30 seconds
			int keyDetectionFrames = 300;
			int keyDetectStart = totalFrames/2 - keyDetectionFrames/2;
			int keyDetectEnd = totalFrames/2 + keyDetectionFrames/2;
			
			do{
				// Read the input data into the buffer
				count = is.read(buffer, 0, buffer.length);
				int readSize = count / 4;
				totalCounter += count;
				// A negative count means end of stream; breaking here skips writing and progress
				// for that pass, so this break is what ends the loop.
				if (count < 0) break;
	
				// Convert the read data into the output buffer
				int o=0;
				for (int i_samp=0; i_samp<readSize; i_samp++) {
					// Average the left and right channels into one mono sample
					short left=0,right=0;
					// Rebuilds a signed 16-bit sample from a little-endian byte pair; the masks
					// stop sign extension of the low byte.
					left = (short)( (buffer[o] & 0xFF) | ((buffer[o+1] & 0xFF) << 8) );
					o+=2;
					right = (short)( (buffer[o] & 0xFF) | ((buffer[o+1] & 0xFF) << 8) );
					o+=2;
					// The sum is taken as an int before halving, so it cannot overflow: 30000 and
					// 30000 average to 30000.
					outputBuffer[i_samp] = (short)((left + right) / 2);
				}
				
				// Perform pitch detection here
				if (performPitchDetection) {
					if (keyDetectStart <= key_index && key_index <= keyDetectEnd) {
								float pitch = AutotalentInterface.run(outputBuffer, readSize, false);
								// The cast happens before the modulo, and negative results are
								// wrapped into 0–11, so -1 becomes 11.
								int scaledPitch = (int) pitch % 12;
								if (scaledPitch < 0)
									scaledPitch += 12;
								detectedPitches[scaledPitch]++;
					}
				}
				
				// Do the actual wave output
				wo.writeData(outputBuffer, readSize);
	               
               // Apparently we must cast to double first or the result will be zero always
               int percent = (int)((double)totalCounter / (double)fileLength * 100);
                        
               if (progressListener != null && percent != lastPercent) {
                  progressListener.onProgressUpdate(percent);
                  lastPercent = percent;
               }
				
				key_index++;

			} while (count >= 0);
			
			// The header is written only when the loop finishes normally; on failure the finally
			// block calls close instead, and the header stays zero bytes.
			wo.writeHeaderAndClose();

			if (performPitchDetection) {
				songKey = calculateBestKey(detectedPitches);
			}
		}
		finally
		{
			IOUtils.closeQuietly(is);
			if (wo != null)
				wo.close();
			AutotalentInterface.destroy();
		}
		
		return songKey;
	}

	/**
	 * Row i marks the offsets 0, 2, 4, 5, 7, 9 and 11 from i, the major-scale steps on i. Each
	 * key's score is the sum of the tallies inside its scale. Tallies of 5 on each of 0, 4 and 7
	 * give 15 for keys 0, 5 and 7, and the first of these, 0, wins. All-zero tallies return 0.
	 */
	public static int calculateBestKey(int[] detectedPitches) {
		int[][] keyValues = new int[12][12];
		
		for (int i = 0; i < 12; i++) {
			int i0 = i;
			int i2 = (i + 2) % 12;
			int i4 = (i + 4) % 12;
			int i5 = (i + 5) % 12;
			int i7 = (i + 7) % 12;
			int i9 = (i + 9) % 12;
			int i11 = (i + 11) % 12;
			keyValues[i][i0] = 1;
			keyValues[i][i2] = 1;
			keyValues[i][i4] = 1;
			keyValues[i][i5] = 1;
			keyValues[i][i7] = 1;
			keyValues[i][i9] = 1;
			keyValues[i][i11] = 1;
		}
		
		int[] bestKeys = new int[12];
		for (int i = 0; i < 12; i++) {
			for (int j = 0; j < 12; j++) {
				bestKeys[i] += keyValues[i][j] * detectedPitches[j];
			}
		}
		int maxKey = 0, keyValue = 0;
		for (int i = 0; i < 12; i++) {
			// A strict comparison keeps the lowest index among tied scores.
			if (bestKeys[i] > keyValue) {
				keyValue = bestKeys[i];
				maxKey = i;
			}
		}
		return maxKey;
	}
	
}
