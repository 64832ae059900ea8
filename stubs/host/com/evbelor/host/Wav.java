/*
 * Part of the phone (host): reads 16-bit PCM WAV files for the microphone and the media player.
 */
package com.evbelor.host;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

final class Wav {
    final int sampleRate;
    final int channels;
    final int byteRate;
    final ByteBuffer data;

    private Wav(int sampleRate, int channels, int byteRate, ByteBuffer data) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.byteRate = byteRate;
        this.data = data;
    }

    /** Parses the RIFF chunks; null when the bytes are not a PCM WAV file. */
    static Wav parse(byte[] bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            return null;
        }
        int rate = 0, channels = 0, byteRate = 0, pos = 12;
        while (pos + 8 <= bytes.length) {
            int id = in.getInt(pos), size = in.getInt(pos + 4);
            if (id == 0x20746d66) { // "fmt "
                channels = in.getShort(pos + 10);
                rate = in.getInt(pos + 12);
                byteRate = in.getInt(pos + 16);
            } else if (id == 0x61746164 && rate > 0) { // "data"
                int length = Math.max(0, Math.min(size, bytes.length - pos - 8));
                ByteBuffer data = ByteBuffer.wrap(bytes, pos + 8, length).slice().order(ByteOrder.LITTLE_ENDIAN);
                return new Wav(rate, channels, byteRate, data);
            }
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    static Wav read(File file) throws IOException {
        return parse(Files.readAllBytes(file.toPath()));
    }

    int durationMillis() {
        return (int) (data.remaining() * 1000L / byteRate);
    }

    /** The first channel's samples, resampled to the given rate by linear interpolation. */
    short[] monoAt(int rate) {
        int frames = data.remaining() / (2 * channels);
        int count = (int) ((long) frames * rate / sampleRate);
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            double at = (double) i * sampleRate / rate;
            int left = (int) at;
            int right = Math.min(left + 1, frames - 1);
            double fraction = at - left;
            short a = data.getShort(left * 2 * channels), b = data.getShort(right * 2 * channels);
            out[i] = (short) Math.round(a + (b - a) * fraction);
        }
        return out;
    }
}
