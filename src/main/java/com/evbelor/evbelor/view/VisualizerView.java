package com.evbelor.evbelor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.view.View;

import com.evbelor.evbelor.utility.BugSense;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Draws vertical bars from Visualizer FFT data, with a faint shadow below and a white cap on top.
 */
public class VisualizerView extends View implements Visualizer.OnDataCaptureListener {
    /**
     * A 40 dB band average maps to height 1.0, the full bar range.
     */
    private static final int FFT_AMPLITUDE_MAX = 40; //decibels

    private int mNumBars;
    private float[] mBarHeights;
    private float[] mLatestFftHeights;
    private Visualizer mVisualizer;
    private Timer mTimer;

    private class UpdateBarsTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread about every 33 ms. A full bar decays by 0.01 per tick,
            // taking about 100 ticks (about 3.3 s) to reach 0.
            for (int i = 0; i < mNumBars; i++) {
                // Jump up to a higher new FFT value, otherwise trickle down
                if (mLatestFftHeights[i] > mBarHeights[i])
                    mBarHeights[i] = mLatestFftHeights[i];
                else
                    mBarHeights[i] -= 0.01;

                // No negative lengths
                if (mBarHeights[i] <= 0)
                    mBarHeights[i] = 0;
            }

            // postInvalidate, because this runs off the UI thread.
            postInvalidate();
        }
    }

    public VisualizerView(Context context, int num_bars) {
        super(context);

        mNumBars = num_bars;
        mLatestFftHeights = new float[num_bars];
        mBarHeights = new float[num_bars];

        mTimer = new Timer();
        // Runs from construction until cleanup() cancels it.
        mTimer.schedule(new UpdateBarsTask(), 0, 33);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0x00000000);

        int num_bars = mBarHeights.length;
        // Integer division: a width of 100 with 3 bars gives 33 px per bar, leaving 1 px unused.
        float bar_width = getWidth() / num_bars;
        // The top 75% holds the bars and the bottom 25% the shadow. With a height of 400, bars
        // start at y 300, the minimum is 75 px, and height 1.0 reaches y 0.
        float waveform_height = 0.75f * getHeight();
        float min_waveform_height = waveform_height * 0.25f;
        float waveform_range = waveform_height - min_waveform_height;

        float shadow_height = getHeight() - waveform_height;
        // The shadow is at least 20% of its area, e.g. 20 px of a 100 px area.
        float min_shadow_height = shadow_height * 0.20f;

        float[] bar_lines = new float[num_bars * 4];
        float[] bar_shadow_lines = new float[num_bars * 4];
        float[] bar_topper_lines = new float[num_bars * 4];

        for (int i = 0; i < mBarHeights.length; i++) {
            float bar_center = i * bar_width + (bar_width / 2f);

            //x0 y0 x1 y1
            bar_lines[4 * i] = bar_center;
            bar_lines[4 * i + 1] = waveform_height;
            bar_lines[4 * i + 2] = bar_center;
            bar_lines[4 * i + 3] = waveform_height - min_waveform_height - mBarHeights[i] * waveform_range;

            bar_shadow_lines[4 * i] = bar_center;
            bar_shadow_lines[4 * i + 1] = waveform_height;
            bar_shadow_lines[4 * i + 2] = bar_center;
            bar_shadow_lines[4 * i + 3] = waveform_height + Math.max(min_shadow_height, mBarHeights[i] * shadow_height);

            bar_topper_lines[4 * i] = bar_center;
            bar_topper_lines[4 * i + 1] = bar_lines[4 * i + 3];
            bar_topper_lines[4 * i + 2] = bar_center;
            // The cap is a 10 px segment above each bar top.
            bar_topper_lines[4 * i + 3] = bar_topper_lines[4 * i + 1] - 10;
        }

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffbb33"));
        paint.setStrokeWidth(bar_width * 0.80f);
        canvas.drawLines(bar_lines, paint);

        // Shadow at alpha 40 of 255.
        paint.setAlpha(40);
        canvas.drawLines(bar_shadow_lines, paint);

        paint.setColor(0xffffffff);
        paint.setAlpha(255);
        canvas.drawLines(bar_topper_lines, paint);
    }

    public boolean attach(MediaPlayer media_player) {
        boolean success = false;
        if (media_player != null) {
            // Create the visualizer object and attach it to our media player.
            try {
                mVisualizer = new Visualizer(media_player.getAudioSessionId());
                int sampling_rate = Visualizer.getMaxCaptureRate();
                // Index 0 is the smallest supported capture size.
                int capture_size = Visualizer.getCaptureSizeRange()[0];
                mVisualizer.setCaptureSize(capture_size);
                // Capture is FFT only, at the maximum rate.
                int result = mVisualizer.setDataCaptureListener(this,
                        sampling_rate, false, true);
                if (result != Visualizer.SUCCESS)
                    throw new Exception("Visualizer.setDataCaptureListener returned " + result);
                mVisualizer.setEnabled(true);
                success = true;
            }
            catch (Exception e) {
                BugSense.log(e);
                // Any failure releases the visualizer and returns false; cleanup() then skips it.
                if (mVisualizer != null)
                    mVisualizer.release();
                mVisualizer = null;
            }
        }

        return success;
    }

    public void cleanup() {
        mTimer.cancel();

        if (mVisualizer != null) {
            if (mVisualizer.getEnabled())
                mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        // Do nothing. We won't use times domain data, only frequency domain data.
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        // bytes holds the FFT output as interleaved real and imaginary parts.

        // Convert the byte array into an array of magnitudes in decibels
        int[] real_and_im = new int[bytes.length / 2 + 1];

        // The first and last entries are special cases: only their real parts are
        // stored, in bytes[0] and bytes[1]
        real_and_im[0] = decibels(bytes[0] * bytes[0]);
        real_and_im[real_and_im.length - 1] = decibels(bytes[1] * bytes[1]);

        // For example, a 128-byte capture gives 65 entries: bins 1..63 come from byte pairs, and 0
        // and 64 come from bytes 0 and 1.
        for (int i = 1; i < real_and_im.length - 1; i++) {
            int index = i * 2;
            real_and_im[i] = decibels(
                    bytes[index] * bytes[index] +
                            bytes[index + 1] * bytes[index + 1]);
        }

        // The neighborhood of frequencies isn't enough sometimes, especially for lower frequencies
        // So take every n frequencies, get their amplitude, and average them all
        int bar_width = real_and_im.length / mNumBars;
        // Bars use two thirds of their share, starting from the lowest bin. For example, 65
        // entries and 8 bars give a width of 8 and 5 used per bar, so the bars cover only entries
        // 0..39.
        int amplitudes_per_bar = bar_width * 2 / 3;
        for (int bar = 0; bar < mNumBars; bar++) {
            int offset = amplitudes_per_bar * bar;

            int sum = 0;
            for (int i = 0; i < amplitudes_per_bar; i++)
                sum += real_and_im[offset + i];
            float number_avg = (float)sum / amplitudes_per_bar;
            // Negative averages are clamped, so heights stay at 0 or above.
            number_avg = Math.max(0, number_avg);

            // Written on the Visualizer callback thread and read by the Timer thread.
            mLatestFftHeights[bar] = number_avg / FFT_AMPLITUDE_MAX;
        }

        // drop off the first two a bit
        mLatestFftHeights[0] *= 0.6;
        // Needs at least 2 bars.
        mLatestFftHeights[1] *= 0.8;
    }

    /** A silent bin (log10(0) is -Infinity) counts as 0 dB, like every negative level. */
    private static int decibels(int power) {
        return Math.max(0, (int)(10.0 * Math.log10(power)));
    }
}
