package com.evbelor.evbelor.utility;

import java.io.File;

/**
 * EvbeLor
 * 
 * Formatting parts of songs
 * 
 */
public class FormatUtility {

	/********** Song info formatting **********/
	
	/**
	 * Formats a cost in dollars, or "Free!" when the cost is zero
	 * @return ex. $0.99, $2.76, Free!
	 */

	public static String getFormattedPrice(double price) {
		String str = "";
		if(price == 0.0){
			str = "Free!";
		}
		else{
			// Uses the double's default text, so 2.5 shows as "$2.5", not "$2.50".
			str = "$" + price;
		}
		return str;
	}
	
	
	/**
	 * Formats the songLengthInSeconds into the form mm:ss
	 */
	public static String getFormattedSongLength(int songLengthIntSeconds) {
		// 125 seconds gives "2:05"; minutes are not capped, so 3600 gives "60:00".
		int minute = songLengthIntSeconds / 60;
		int second = songLengthIntSeconds % 60;
		String str = minute + ":";
		if(second < 10) str += "0";
		str += second;
		
		return str;
	}
	
	
	/**
	 * Formats timeInSeconds into the form mm:ss
	 */
	public static String getFormattedTime(int timeInScends) {
		return FormatUtility.getFormattedSongLength(timeInScends);
	}
	
	
	/**
	 * Formats the length with a descriptive heading
	 * @return ex.
	 * 	My Beat | Length - 0:14
	 */
	public static String getFormattedSongDescription(String songDescription, int songLengthIntSeconds){
		String description = "";
		String length = FormatUtility.getFormattedSongLength(songLengthIntSeconds);
		// A null description throws; an empty one yields just "Length - 0:14".
		if(songDescription.length() > 0){
			description = songDescription + " | Length - " + length;
		}
		else{
			description = "Length - " +length;
		}
		return description;
	}
	

	
	
	/**
	 * Gets the file extension to show in the UI.
	 * 
	 * @param filePath Path to file
	 * @return
	 */
	public static String getFormattedAudioExtension(String filePath){
		
		// get file name only
		File songFile = new File(filePath);
		String str = songFile.getName().trim();
		
		// keep only the text after the last dot
		String delimiter = ".";
		// With no dot, lastIndexOf gives -1, plus 1 is 0, so the whole name is kept; "Song.wav"
		// gives "wav".
		int indexOfSuffix = str.lastIndexOf(delimiter) + 1;
		
		// only cut out extension if it exists
		if(indexOfSuffix <= str.length() && indexOfSuffix >= 0){
			str = str.substring(indexOfSuffix);
		}
		
		if(str.length() >= 5){
			str = str.substring(0, 5);	// substring up to (but not including) 5th char
		}
		return str;
	}
	
	
	/**
	 * @param filePath Path to file
	 * @return Filename with extension removed
	 */
	public static String getFileNameWithoutExtension(String filePath){
		// get file name only
		File songFile = new File(filePath);
		String str = songFile.getName().trim();
		
		// find last occurrence of the extension suffix
		String delimiter = ".";
		// A name starting with its only dot, like ".mix", becomes empty.
		int indexOfSuffix = str.lastIndexOf(delimiter);
	
		// only cut out extension if it exists
		if(indexOfSuffix >= 0){
			str = str.substring(0, indexOfSuffix);	
		}
		return str;
	}
}
