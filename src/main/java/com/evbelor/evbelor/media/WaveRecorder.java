package com.evbelor.evbelor.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.evbelor.evbelor.utility.Analytics;
import com.evbelor.evbelor.utility.BugSense;

import java.io.IOException;

/**
 * Wrapper for AudioRecord that writes to a wave file.
 */
public class WaveRecorder {

    private AudioRecord mRecorder;
    private WaveOut mFile;
    private volatile boolean mStateRecording = false;
    private Handler mHandler;
    
    private int mBufferSize;
    public static final int BUFFER_MULTIPLIER = 16;
    
    public static final int MESSAGE_SUCCESS = 0;
    public static final int MESSAGE_FAILURE_IO = 1;
    public static final int MESSAGE_FAILURE_AUDIO = 2;
    
    /**
     * Sets up the recorder and its output file.
     * @param handler The Android recording-stopped Handler, which will receive a callback after recording completes.
     * @param outputFileName The output wav file.
     * @param sampleRate The recording sample rate.
     * @throws IOException 
     */
    public WaveRecorder(Handler handler, String outputFileName, final int sampleRate ) throws IOException {
        mHandler = handler;
        
        mBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        
        // getMinBufferSize reports an unsupported rate or format as a negative error code, so any
        // non-positive size means this sample rate cannot be recorded.
        if(mBufferSize <= 0)
        {
        	Analytics.newSongSampleRateUnsupported(sampleRate);
        	throw new IOException("Hardware does not support sample rate of " + sampleRate);
        }
        // larger buffer = higher latency
        mBufferSize *= BUFFER_MULTIPLIER;

        // setup the AudioRecord
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                mBufferSize);
        
        // check that the audio recorder initialized
        int recorderErrorValue = 0;
        // The state is captured before the check so that the failure report carries it;
        // recorderErrorValue stays 0 when there is no recorder.
        if(mRecorder != null){
        	recorderErrorValue = mRecorder.getState();
        }
        if ( (mRecorder == null) ||
        	 (mRecorder.getState() != AudioRecord.STATE_INITIALIZED) )  {
        	Analytics.newSongAudioRecordFailed(recorderErrorValue, sampleRate, mBufferSize);
            throw new IOException("AudioRecord failed to initialize.");
        }

        // setup the output file, releasing the recorder if it cannot be made
        try {
            mFile = new WaveOut(outputFileName, sampleRate);
        } catch (IOException e) {
            cleanup();
            throw e;
        }
    }

    /**
     * Only one record thread runs at a time; calling this while already recording does nothing.
     */
    public void startRecording() {
        if (!mStateRecording) {
            mStateRecording = true;
            Thread thread = new Thread(new RecordThread());
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * This only clears the flag. The record thread finishes its current read, releases the
     * recorder, writes the header and then messages the handler.
     */
    public void stopRecording() {
        mStateRecording = false;
    }

    /**
     * The recorder is stopped only while it is initialized and recording, and an
     * IllegalStateException from stop is ignored so release still runs. Setting mRecorder to null
     * makes a repeat call do nothing.
     */
    public void cleanup() {
        // stop recording and free the AudioRecord resources
        if (mRecorder != null) {
            if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED && 
            	AudioRecord.RECORDSTATE_RECORDING == mRecorder.getRecordingState()) {
                try {
                	mRecorder.stop();
                }catch (IllegalStateException e) {
                	//ignore
                }
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    public AudioRecord getAudioRecord() {
        return mRecorder;
    }
    
    private class RecordThread implements Runnable {
        @Override
        public void run() {
            // Each run releases the recorder, closes the file and sends exactly one message:
            // MESSAGE_SUCCESS, MESSAGE_FAILURE_IO for an IOException, or MESSAGE_FAILURE_AUDIO for
            // anything else.
            try {
                short[] buffer = new short[mBufferSize];
                mRecorder.startRecording();
                while (mStateRecording) {
                	int numSamplesRead = -1;
                	
                	if (mRecorder != null){
                		numSamplesRead = mRecorder.read(buffer, 0, mBufferSize);
                	}
                    // Negative read results are error codes, so they are dropped and the loop
                    // keeps reading until the flag is cleared.
                    if (numSamplesRead >= 0) {
                        mFile.writeData(buffer, numSamplesRead);
                    }
                }
                cleanup();
                mRecorder = null;
                // The header is written last because it needs the total data length, which is
                // known only after the final write.
                mFile.writeHeaderAndClose();
                mHandler.sendEmptyMessage(MESSAGE_SUCCESS);
            } catch (IOException e) {
    			BugSense.log(e);
    			cleanup();
    			mFile.close();
                mHandler.sendEmptyMessage(MESSAGE_FAILURE_IO);
            } catch(Exception e) {
            	BugSense.log(e);
            	cleanup();
            	mFile.close();
            	mHandler.sendEmptyMessage(MESSAGE_FAILURE_AUDIO);
            }
        }
    }
}
