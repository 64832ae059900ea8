/*
 * Connects Java code to a native library loaded under the name "autotalent", whose entry points
 * are the three native methods. init turns a key note and key mode into twelve on/off flags, one
 * per semitone from A upward, and passes them with the sample rate to the private native create.
 * Callers reach create only through init, and they call run and destroy directly.
 */
package com.evbelor.evbelor;

public class AutotalentInterface {
	/**
	 * Key notes count semitones upward from A (A=0 … Ab=11), so adding 3 and wrapping at 12 moves
	 * a note up three semitones; -1 selects every note.
	 */
	public static final int KEY_NOTE_CHROMATIC = -1;
	public static final int KEY_NOTE_A = 0;
	public static final int KEY_NOTE_Bb = 1;
	public static final int KEY_NOTE_B = 2;
	public static final int KEY_NOTE_C = 3;
	public static final int KEY_NOTE_Db = 4;
	public static final int KEY_NOTE_D = 5;
	public static final int KEY_NOTE_Eb = 6;
	public static final int KEY_NOTE_E = 7;
	public static final int KEY_NOTE_F = 8;
	public static final int KEY_NOTE_Gb = 9;
	public static final int KEY_NOTE_G = 10;
	public static final int KEY_NOTE_Ab = 11;
	/**
	 * KEY_MODE_CHROMATIC is not tested by init, so the chosen note alone decides the scale unless
	 * the mode is minor.
	 */
	public static final int KEY_MODE_CHROMATIC = -1;
	public static final int KEY_MODE_MAJOR = 0;
	public static final int KEY_MODE_MINOR = 1;
	
	/**
	 * Each of the twelve note flags passed to create is one of these two values.
	 */
	private static final float AT_KEY_ON = 1.0f;
	private static final float AT_KEY_OFF = -1.0f;

	
	public static native float run(short[] audio, int numSamples, boolean writeCorrected);
    public static native void destroy();
    /**
     * The twelve note parameters run from A to Ab in the same order as the KEY_NOTE constants.
     */
    private static native void create(int sample_rate, float ascii_a, float ascii_bb, float ascii_b, float ascii_c, float ascii_db, float ascii_d, float ascii_eb, float ascii_e, float ascii_f, float ascii_gb, float ascii_g, float ascii_ab);
    
    static {
        // Runs once when the class is first used, so every native method has its library loaded
        // before it can be called; a missing library throws UnsatisfiedLinkError at this point.
        System.loadLibrary("autotalent");
    }
    
    /**
     * Callers pass keyNote as one of the KEY_NOTE constants and keyMode as one of the KEY_MODE
     * constants; any other note value falls through to the C major default.
     */
    public static void init(int sampleRate, int keyNote, int keyMode) {
    	// Catch the special case of minor scales, and convert them over to their equivalent major key.
		// All we need to do is determine if we are a minor key, and then bump it up by 3 semitones.
		if (keyMode == KEY_MODE_MINOR && keyNote != KEY_NOTE_CHROMATIC) {
			// A minor key has the same notes as the major key three semitones higher. For example,
			// A minor (0) becomes 3, which is C major, and Ab minor (11) becomes 14, which wraps
			// to 2, B major.
			keyNote += 3;
			// A single subtraction is enough because a note from 0 to 11 plus 3 is at most 14.
			if (keyNote >= 12) {
				keyNote -= 12;
			}
		}
		
		// Build up the corresponding states of one octave of keys.
		float ascii_a = AT_KEY_OFF;
		float ascii_bb = AT_KEY_OFF;
		float ascii_b = AT_KEY_OFF;
		float ascii_c = AT_KEY_OFF;
		float ascii_db = AT_KEY_OFF;
		float ascii_d = AT_KEY_OFF;
		float ascii_eb = AT_KEY_OFF;
		float ascii_e = AT_KEY_OFF;
		float ascii_f = AT_KEY_OFF;
		float ascii_gb = AT_KEY_OFF;
		float ascii_g = AT_KEY_OFF;
		float ascii_ab = AT_KEY_OFF;
		
		// Each key case turns on the seven notes of its major scale, spaced whole, whole, half,
		// whole, whole, whole, half; for example, C gives C D E F G A B with no flats.
		switch (keyNote) {
			case KEY_NOTE_A:
				ascii_a = AT_KEY_ON;
				ascii_b = AT_KEY_ON;
				ascii_db = AT_KEY_ON;
				ascii_d = AT_KEY_ON;
				ascii_e = AT_KEY_ON;
				ascii_gb = AT_KEY_ON;
				ascii_ab = AT_KEY_ON;
				break;
			case KEY_NOTE_Bb:
				ascii_bb = AT_KEY_ON;
				ascii_c = AT_KEY_ON;
				ascii_d = AT_KEY_ON;
				ascii_eb = AT_KEY_ON;
				ascii_f = AT_KEY_ON;
				ascii_g = AT_KEY_ON;
				ascii_a = AT_KEY_ON;
				break;
			case KEY_NOTE_B:
				ascii_b = AT_KEY_ON;
				ascii_db = AT_KEY_ON;
				ascii_eb = AT_KEY_ON;
				ascii_e = AT_KEY_ON;
				ascii_gb = AT_KEY_ON;
				ascii_ab = AT_KEY_ON;
				ascii_bb = AT_KEY_ON;
				break;
			case KEY_NOTE_C:
				ascii_c = AT_KEY_ON;
				ascii_d = AT_KEY_ON;
				ascii_e = AT_KEY_ON;
				ascii_f = AT_KEY_ON;
				ascii_g = AT_KEY_ON;
				ascii_a = AT_KEY_ON;
				ascii_b = AT_KEY_ON;
				break;
			case KEY_NOTE_Db:
				ascii_db = AT_KEY_ON;
				ascii_eb = AT_KEY_ON;
				ascii_f = AT_KEY_ON;
				ascii_gb = AT_KEY_ON;
				ascii_ab = AT_KEY_ON;
				ascii_bb = AT_KEY_ON;
				ascii_c = AT_KEY_ON;
				break;
			case KEY_NOTE_D:
				ascii_d = AT_KEY_ON;
				ascii_e = AT_KEY_ON;
				ascii_gb = AT_KEY_ON;
				ascii_g = AT_KEY_ON;
				ascii_a = AT_KEY_ON;
				ascii_b = AT_KEY_ON;
				ascii_db = AT_KEY_ON;
				break;
			case KEY_NOTE_Eb:
				ascii_eb = AT_KEY_ON;
				ascii_f = AT_KEY_ON;
				ascii_g = AT_KEY_ON;
				ascii_ab = AT_KEY_ON;
				ascii_bb = AT_KEY_ON;
				ascii_c = AT_KEY_ON;
				ascii_d = AT_KEY_ON;
				break;
			case KEY_NOTE_E:
				ascii_e = AT_KEY_ON;
				ascii_gb = AT_KEY_ON;
				ascii_ab = AT_KEY_ON;
				ascii_b = AT_KEY_ON;
				ascii_db = AT_KEY_ON;
				ascii_eb = AT_KEY_ON;
				ascii_a = AT_KEY_ON;
				break;
			case KEY_NOTE_F:
				ascii_f = AT_KEY_ON;
				ascii_g = AT_KEY_ON;
				ascii_a = AT_KEY_ON;
				ascii_bb = AT_KEY_ON;
				ascii_c = AT_KEY_ON;
				ascii_d = AT_KEY_ON;
				ascii_e = AT_KEY_ON;
				break;
			case KEY_NOTE_Gb:
				ascii_gb = AT_KEY_ON;
				ascii_ab = AT_KEY_ON;
				ascii_b = AT_KEY_ON;
				ascii_db = AT_KEY_ON;
				ascii_eb = AT_KEY_ON;
				ascii_bb = AT_KEY_ON;
				ascii_f = AT_KEY_ON;
				break;
			case KEY_NOTE_G:
				ascii_g = AT_KEY_ON;
				ascii_a = AT_KEY_ON;
				ascii_b = AT_KEY_ON;
				ascii_c = AT_KEY_ON;
				ascii_d = AT_KEY_ON;
				ascii_e = AT_KEY_ON;
				ascii_gb = AT_KEY_ON;
				break;
			case KEY_NOTE_Ab:
				ascii_ab = AT_KEY_ON;
				ascii_bb = AT_KEY_ON;
				ascii_c = AT_KEY_ON;
				ascii_db = AT_KEY_ON;
				ascii_eb = AT_KEY_ON;
				ascii_f = AT_KEY_ON;
				ascii_g = AT_KEY_ON;
				break;
			case KEY_NOTE_CHROMATIC:
				ascii_a = AT_KEY_ON;
				ascii_bb = AT_KEY_ON;
				ascii_b = AT_KEY_ON;
				ascii_c = AT_KEY_ON;
				ascii_db = AT_KEY_ON;
				ascii_d = AT_KEY_ON;
				ascii_eb = AT_KEY_ON;
				ascii_e = AT_KEY_ON;
				ascii_f = AT_KEY_ON;
				ascii_gb = AT_KEY_ON;
				ascii_g = AT_KEY_ON;
				ascii_ab = AT_KEY_ON;
				break;
			default:
				// Unknown keys fall back to C major.
				ascii_c = AT_KEY_ON;
				ascii_d = AT_KEY_ON;
				ascii_e = AT_KEY_ON;
				ascii_f = AT_KEY_ON;
				ascii_g = AT_KEY_ON;
				ascii_a = AT_KEY_ON;
				ascii_b = AT_KEY_ON;
				break;
		}
		
        // Arguments must keep the A-to-Ab order of the native signature, because a swapped pair
        // would silently enable the wrong pitches.
        create(
				sampleRate,
				ascii_a,
				ascii_bb,
				ascii_b,
				ascii_c,
				ascii_db,
				ascii_d,
				ascii_eb,
				ascii_e,
				ascii_f,
				ascii_gb,
				ascii_g,
				ascii_ab
			);
    }
}
