/*
 * Reads a 44-byte WAV header field by field, turning its little-endian integers around with
 * reverseBytes because DataInputStream reads big-endian. It then serves the data as 16-bit
 * little-endian samples through readData. The constructor leaves the stream at the first sample,
 * so readData calls continue in sequence until close. Header fields are stored as read and exposed
 * through getters, and none are checked against the expected format.
 */
package com.evbelor.evbelor.media;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WaveIn {

    private DataInputStream mIS = null;

    private byte[] mBuffer;
    private int mSampleBufferSize;

    private String mChunkID;
    private int mChunkSize;
    private String mFormat;
    private String mSubchunk1ID;
    private int mSubchunk1Size;
    private short mAudioFormat;
    private short mNumChannels;
    private int mSampleRate;
    private int mByteRate;
    private short mBlockAlign;
    private short mBitsPerSample;
    private String mSubchunk2ID;
    private int mSubchunk2Size;

    public WaveIn(String filename, int sampleBufferSize) throws IOException {
        mSampleBufferSize = sampleBufferSize;
        // Two bytes for each 16-bit sample.
        mBuffer = new byte[mSampleBufferSize * 2];

        // Allocate a buffer for reading in data
        byte[] stringBuffer = new byte[4];

        // Open the file
        File file = new File(filename);
        // Files shorter than a header are rejected with EOFException before any stream is opened.
        if (file.length() < WaveOut.WAV_HEADER_LENGTH)
            throw new EOFException("No WAV header in " + filename);
        mIS = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

        // Read and parse the WAV header
        mIS.read(stringBuffer, 0, 4);                                           // ChunkID
        // The four ID bytes are decoded with the platform's default charset.
        mChunkID = new String(stringBuffer);
        // The bytes 24 00 00 00 read as 0x24000000, and reversing them gives 36.
        mChunkSize = Integer.reverseBytes(mIS.readInt());
        mIS.read(stringBuffer, 0, 4);                                           // Format
        mFormat = new String(stringBuffer);
        mIS.read(stringBuffer, 0, 4);                                           // Subchunk1ID
        mSubchunk1ID = new String(stringBuffer);
        mSubchunk1Size = Integer.reverseBytes(mIS.readInt());
        mAudioFormat = Short.reverseBytes(mIS.readShort());
        mNumChannels = Short.reverseBytes(mIS.readShort());
        mSampleRate = Integer.reverseBytes(mIS.readInt());
        mByteRate = Integer.reverseBytes(mIS.readInt());
        mBlockAlign = Short.reverseBytes(mIS.readShort());
        mBitsPerSample = Short.reverseBytes(mIS.readShort());
        mIS.read(stringBuffer, 0, 4);                                           // Subchunk2ID
        mSubchunk2ID = new String(stringBuffer);
        mSubchunk2Size = Integer.reverseBytes(mIS.readInt());
    }

    // Returns the number of samples read
    public int readData(short[] buffer, int numberSamplesRequested) throws IOException {
        // Reallocate our read buffers if needed
        if (numberSamplesRequested > mSampleBufferSize) {
            // The buffer only grows, to the largest request seen so far; it never shrinks.
            Log.w("Tune Me", "reallocating buffer from " + mSampleBufferSize + " samples to " + numberSamplesRequested);
            mBuffer = new byte[numberSamplesRequested * 2];
            mSampleBufferSize = numberSamplesRequested;
        }

        // Read the input data into the buffer
        // A negative request is clamped to zero bytes.
        int readSize = Math.max(numberSamplesRequested, 0);
        // read may return fewer bytes than asked, or -1 at end of stream. -1 / 2 is 0 in integer
        // division, so end of stream yields 0 samples. An odd count rounds down: 5 bytes give 2
        // samples.
        int bytesRead = mIS.read(mBuffer, 0, readSize * 2);
        int samplesRead = bytesRead / 2;

        // Convert the read data into the output buffer
        int o=0;
        for (int i_samp=0; i_samp<samplesRead; i_samp++) {
            // Store this little-endian 16-bit sample into the audio buffer
            buffer[i_samp] = (short)( (mBuffer[o] & 0xFF) | ((mBuffer[o+1] & 0xFF) << 8) );
            o+=2;
        }

        return samplesRead;
    }

    public void close() throws IOException {
        if (mIS != null)
            mIS.close();
    }
    
    public int getNumSamples() {
        // Assumes two bytes per sample whatever the channel count, so for a stereo file this
        // counts the samples of both channels: a Subchunk2Size of 400 gives 200.
        return mSubchunk2Size / 2;
    }

    public short getAudioFormat() {
        return mAudioFormat;
    }

    public String getChunkID() {
        return mChunkID;
    }

    public int getChunkSize() {
        return mChunkSize;
    }

    public String getFormat() {
        return mFormat;
    }

    public String getSubchunk1ID() {
        return mSubchunk1ID;
    }

    public int getSubchunk1Size() {
        return mSubchunk1Size;
    }

    public short getNumChannels() {
        return mNumChannels;
    }
    
    public int getSampleRate() {
        return mSampleRate;
    }

    public int getByteRate() {
        return mByteRate;
    }

    public short getBlockAlign() {
        return mBlockAlign;
    }
    
    public short getBitsPerSample() {
        return mBitsPerSample;
    }

    public String getSubchunk2ID() {
        return mSubchunk2ID;
    }

    public int getSubchunk2Size() {
        return mSubchunk2Size;
    }    

}
