/*
 * The phone's microphone (host stand-in): it hears the samples of a WAV file, at their real-time
 * pace, and silence after them. Without a file it hears silence.
 */
package com.evbelor.host;

import java.io.File;
import java.io.IOException;

import org.robolectric.shadows.ShadowAudioRecord;

final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final short[] samples;
    private final int sampleRate;
    private long delivered;
    private long startNanos = -1;

    Microphone(File wav, int sampleRate) throws IOException {
        this.sampleRate = sampleRate;
        Wav sound = wav == null ? null : Wav.read(wav);
        if (wav != null && sound == null) {
            throw new IOException("not a PCM WAV file: " + wav);
        }
        samples = sound == null ? new short[0] : sound.monoAt(sampleRate);
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        if (startNanos < 0) {
            startNanos = System.nanoTime();
        }
        for (int i = 0; i < size; i++) {
            long at = delivered + i;
            buffer[offset + i] = at < samples.length ? samples[(int) at] : 0;
        }
        delivered += size;
        long dueNanos = startNanos + delivered * 1000000000L / sampleRate;
        long waitMillis = (dueNanos - System.nanoTime()) / 1000000L;
        // isBlocking is ignored: every read fills all size shorts and waits until they are due,
        // whereas Android's non-blocking read returns at once.
        if (waitMillis > 0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return size;
    }
}
