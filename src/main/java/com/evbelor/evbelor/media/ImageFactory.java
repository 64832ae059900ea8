package com.evbelor.evbelor.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.evbelor.evbelor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Class responsible for creating the background image for a song.
 */
public class ImageFactory {

	private Context mContext;
	
	public ImageFactory(Context context) {
		mContext = context;
	}
	
	/**
	 * Order matters: load the background, draw the title onto it, then write it to targetFile as
	 * PNG.
	 */
	public void createBackgroundImageForSong(File targetFile, String songTitle) throws FileNotFoundException {
		Bitmap bitmap = loadDefaultBackground();
		Canvas canvas = new Canvas(bitmap);
		drawSongTitle(canvas, songTitle);
		persistBitmap(targetFile, bitmap);
	}
	
	/**
	 * The app's default song background, mutable so the title can be drawn on it.
	 */
	private Bitmap loadDefaultBackground() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_song_background, options);
	}
	
	private void drawSongTitle(Canvas canvas, String songTitle)
	{
		// The text box is 70% of the width and starts at 15%, leaving equal 15% margins. Example:
		// at 1000 px wide the box spans 150 to 850.
		int rectangleWidth = (int) (canvas.getWidth() * 0.7);
		int textStartX = (int) (canvas.getWidth() * 0.15); // Text area start at X = 15% width 
		
		// Draw the song title in the center of it
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(100); // TODO Calculate value based on canvas width and height
		StaticLayout layout = new StaticLayout(songTitle, textPaint, rectangleWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
		// Centers the laid-out text vertically. Example: canvas 800 high and layout 200 high gives
		// a Y of 300.
		int textStartY = (canvas.getHeight() - layout.getHeight()) / 2;
		// StaticLayout draws at canvas point (0, 0), so translate the canvas to position the text
		canvas.translate(textStartX, textStartY);
		layout.draw(canvas);
	}
	
	private File persistBitmap(File targetFile, Bitmap bitmap) throws FileNotFoundException
	{
		FileOutputStream bitmapOutStream = null;
		
		try {
			bitmapOutStream = new FileOutputStream(targetFile);
			// PNG is lossless, so the quality argument 0 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, bitmapOutStream);
		}
		finally {
			// The stream is closed even if compress throws, and close errors are swallowed.
			IOUtils.closeQuietly(bitmapOutStream);
		}
		
		return targetFile;
	}
	
}
