package com.evbelor.evbelor.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtility {
	
	private static final String PREF_DEVICE_KEY = "device_key";
	
	/**
	 * Return device key, if one does not exist, create one. It will be used to encrypt/decrypt premium beats
	 * between the device and the server.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @return Device key
	 */
	public static String getDeviceKey(Context ctx) {
		String deviceKey;
		if (preferenceExists(ctx, PREF_DEVICE_KEY))
			deviceKey = getPrefs(ctx).getString(PREF_DEVICE_KEY, "");
		else {
			deviceKey = generateDeviceKey();
			SharedPreferences.Editor prefsEditor = getPrefs(ctx).edit();
			
			prefsEditor.putString(PREF_DEVICE_KEY, deviceKey);
			prefsEditor.commit();
		}
		
		return deviceKey;
	}
	
	/**
	 * Generate a random string of numbers and upper and lowercase letters to be used as the device key
	 * When encrypting/decrypting between the device and servers.
	 * 
	 * @return A 16 character device key
	 */
	private static String generateDeviceKey() {
		final char[] characterSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxy".toCharArray();
		String deviceKey = "";
		Random random = new SecureRandom();
		int randomAmount = 16;
		for (int i = 0; i < randomAmount; i++) {
			deviceKey += characterSet[random.nextInt(characterSet.length)];
		}
		
		return deviceKey;
	} 
	
	/**
	 * Returns a cipher that will decrypt using AES with the proper device key.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @return The decryption cipher
	 * @throws GeneralSecurityException
	 */
	private static Cipher getDecryptionCipher(Context ctx) throws GeneralSecurityException {	
		Cipher decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] deviceKey = EncryptionUtility.getDeviceKey(ctx).getBytes();
		
		SecretKeySpec secretKeySpec = new SecretKeySpec(deviceKey, "AES");
		IvParameterSpec ivParamSpec = new IvParameterSpec(deviceKey);
		decryptionCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec);
		
		return decryptionCipher;
	}
	
	/**
	 * Returns the smallest multiple of 16 that is not less than the given length
	 * 
	 * @param length Length to get padded
	 */
	private static int getPaddedLength(int length) {
		int paddedLength = 0;
		while (paddedLength < length)
			paddedLength += 16;
		
		return paddedLength;
	}
	
	/**
	 * Decrypts wave information at the beginning of the file.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @param waveRandomAccessFile Raw file to decrypt
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public static void decryptWavHeader(Context ctx, RandomAccessFile waveRandomAccessFile) throws IOException, GeneralSecurityException {
		waveRandomAccessFile.seek(0);
		
		byte[] encryptedWave = new byte[getPaddedLength(44)];
		waveRandomAccessFile.read(encryptedWave, 0, encryptedWave.length);
		
		Cipher decryptionCipher = getDecryptionCipher(ctx);
		
		byte[] decryptedWave = decryptionCipher.doFinal(encryptedWave);
		
		waveRandomAccessFile.seek(0);
		waveRandomAccessFile.write(decryptedWave, 0, decryptedWave.length);
	}
	
	/**
	 * Returns the shared preferences object for preferences file used by Tune Me.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @return Shared preferences object
	 */
	private static SharedPreferences getPrefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	/**
	 * Returns whether or not a preference exists with the key specified.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @param prefName Name of preference key
	 * @return True if key exists
	 */
	private static boolean preferenceExists(Context ctx, String prefName) {
		return getPrefs(ctx).contains(prefName);
	}
	
}
