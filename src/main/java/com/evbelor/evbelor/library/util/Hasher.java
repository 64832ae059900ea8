/*
 * Returns the SHA-256 digest of the string's UTF-8 bytes as a 64-character lowercase hex string.
 */
package com.evbelor.evbelor.library.util;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;

public class Hasher {

    public static String apiHash(String string) {
        HashFunction hashFunction = Hashing.sha256();
        HashCode hashCode = hashFunction.hashString(string, Charset.forName("UTF-8"));
        
        return hashCode.toString();
    }
}
