package com.evbelor.evbelor;

/**
 * Empty class with no members; nothing in it runs.
 */
public class ImportBeatTabArtist {
	
}
