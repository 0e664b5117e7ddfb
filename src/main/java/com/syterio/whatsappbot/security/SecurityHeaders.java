/*
 * Adds four request headers to a connection. The headers are a 64-letter random salt, the current
 * Unix time in seconds, a random nonce below that time, and the hex SHA-1 of the three joined with
 * "|||". One SecureRandom is shared by the salt and the nonce.
 */
package com.syterio.whatsappbot.security;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

public class SecurityHeaders {

    private static final String logTag = SecurityHeaders.class.getName();
    private static Random r = new SecureRandom();

    public static void addSecurityHeaders( HttpURLConnection urlConnection ) {

        String seSalt = generateSalt();
        Log.d(logTag, "salt: " + seSalt);

        // Milliseconds divided by 1000 give whole seconds since the epoch.
        long now = (new Date().getTime())/1000;

        String seTimestamp = String.valueOf(now);
        // nextInt(bound) returns a value from 0 up to, but not including, the timestamp.
        String seNonce = String.valueOf(r.nextInt(Integer.valueOf(seTimestamp)));
        String seString = seSalt +"|||"+seTimestamp+"|||"+seNonce;

        String seHash = "";

        try {
            // If hashing throws, the error is logged and the initial value is still sent as the
            // fourth header.
            seHash = sha1(seString);
        } catch ( Exception ex ) {
            Log.e(logTag, "Exception in SHA1: " + ex.getMessage() );
        }

        Log.d(logTag, "hash: " + seHash);


        urlConnection.setRequestProperty("X-Random-1", seSalt);
        urlConnection.setRequestProperty("X-Random-2", seTimestamp);
        urlConnection.setRequestProperty("X-Random-3", seNonce);
        urlConnection.setRequestProperty("X-Random-4", seHash);

        Log.d(logTag, "Security headers added");

    }

    private static String generateSalt() {
        String salt = "";
        while (salt.length() < 64) {
            // nextInt(25) gives 0 to 24, so adding 97 yields character codes 97 through 121, the
            // letters 'a' to 'y'.
            char charToAppend = (char) (r.nextInt(25) + 97);
            char[] ch = new char[] {charToAppend};
            String str = String.valueOf(ch);
            salt += str;
        }

        return salt;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        int i,j;
        // The inner loop runs exactly twice per byte. For 0xAF, the high nibble 10 gives 'a' and
        // the low nibble 15 gives 'f', appending "af".
        for( byte b : bytes ) {
            j = 0;
            // high nibble first, then low nibble
            for( i = (b >>> 4) & 0x0f ; j++<2 ; i = b & 0x0f ) {
                buffer.append( (i>=0)&&(i<=9)? (char)('0'+i): (char)('a'+(i-10)));
            }
        }
        return buffer.toString();
    }


    private static String sha1(String source)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 maps each character to one byte, and the salt, digits and separators are all
        // ASCII.
        byte[] bytes = source.getBytes("iso-8859-1");
        md.update(bytes,0,bytes.length);
        bytes = md.digest();
        // A SHA-1 digest is 20 bytes, so the result is 40 lowercase hex characters.
        return toHex(bytes);
    }
}
