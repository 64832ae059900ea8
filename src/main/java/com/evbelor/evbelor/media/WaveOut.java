package com.evbelor.evbelor.media;

import com.evbelor.evbelor.utility.FileUtility;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;

/**
 * Writes mono 16-bit PCM WAV. The header space is reserved first, samples are streamed, and the
 * header is rewritten once the totals are known.
 */
public class WaveOut {

    public static final int WAV_HEADER_LENGTH = 44;

    // Settings determined by input parameters
    private File mOutputFile;
    private int mSampleRate;

    // State
    private DataOutputStream mOS;
    private int mSamplesWritten;

    private RandomAccessFile mHeaderOS;

    public WaveOut(String filename, int samplerate) throws IOException {
        // Set some initial state
        mSampleRate = samplerate;
        mSamplesWritten = 0;

        // Open the file
        mOutputFile = FileUtility.createParentDirectories(filename);
        mOS = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mOutputFile)));

        // Move past and make room for the header
        byte[] header = new byte[WAV_HEADER_LENGTH];
        // 44 zero bytes as a placeholder, overwritten by writeHeaderAndClose.
        mOS.write(header);
    }

    /**
     * Does nothing once mOS is null. The sample count grows by the number requested.
     */
    public void writeData(short[] buffer, int samples) throws IOException {
        if (mOS == null)
            return;

        // Write audio data to the output stream as little-endian 16-bit samples
        for (int i=0; i<samples; i++){
            // write(int) keeps only the low 8 bits, so this writes the low byte then the high byte
            // (little-endian).
            mOS.write(buffer[i]);
            mOS.write(buffer[i]>>8);
        }
        mSamplesWritten += samples;
    }

    /**
     * Closes the file without writing its header, as after a failed write.
     */
    public void close() {
        IOUtils.closeQuietly(mOS);
    }

    public void writeHeaderAndClose() throws IOException {
        // Close the file output stream
        if (mOS != null)
            mOS.close();

        // Populate the file header with the correct size
        int channels = 1, bytes_per_channel = 2, bits_per_byte = 8;

        // Reopen the file with random access to overwrite the header at its start
        mHeaderOS = new RandomAccessFile(mOutputFile, "rw");

        mHeaderOS.writeBytes("RIFF");               // ChunkID
        // Data bytes plus the 36 header bytes after the 8-byte RIFF prefix. Example: 1000 samples
        // gives 2000 + 36 = 2036.
        mHeaderOS.writeInt(Integer.reverseBytes(mSamplesWritten * channels * bytes_per_channel + 36));     // ChunkSize
        mHeaderOS.writeBytes("WAVE");               // Format
        mHeaderOS.writeBytes("fmt ");               // Subchunk1ID
        mHeaderOS.writeInt(Integer.reverseBytes(16));                       // Subchunk1Size
        mHeaderOS.writeShort(Short.reverseBytes((short)1));                      // AudioFormat (PCM)
        mHeaderOS.writeShort(Short.reverseBytes((short)channels));               // NumChannels
        mHeaderOS.writeInt(Integer.reverseBytes(mSampleRate));                  // SampleRate
        // Reduces to sampleRate × 2. Example: 44100 Hz gives 88200.
        mHeaderOS.writeInt(Integer.reverseBytes(mSampleRate * channels * bits_per_byte * bytes_per_channel / bits_per_byte));     // ByteRate
        mHeaderOS.writeShort(Short.reverseBytes((short)(channels * bytes_per_channel)));                // BlockAlign
        mHeaderOS.writeShort(Short.reverseBytes((short)(bits_per_byte * bytes_per_channel)));                // BitsPerSample
        mHeaderOS.writeBytes("data");               // Subchunk2ID
        // Samples × 2 bytes. Example: 1000 samples gives 2000.
        mHeaderOS.writeInt(Integer.reverseBytes((mSamplesWritten * channels * bits_per_byte * bytes_per_channel) / bits_per_byte));   // Subchunk2Size

        // Close the stream
        mHeaderOS.close();
    }

}
