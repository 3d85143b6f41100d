/*
 * Base64-decodes the data, XORs each byte with the key's bytes in a repeating cycle, and builds a
 * string with the platform charset.
 */
package com.bradelin.appinstallerex.free;

import android.util.Base64;

public class XorDecoder {
    public static String decode(String data, String key){
        byte[] decodedData = Base64.decode(data, Base64.DEFAULT);
        int dataLength = decodedData.length;
        byte[] keyBytes = key.getBytes();
        // e.g. a 5-byte key gives 4 here, so bytes 0 to 3 of the key repeat across the data.
        int keyLength = keyBytes.length - 1;

        byte[] decoded = new byte[dataLength];

        for (int i = 0; i < dataLength; i++) {
            decoded[i] = (byte) (decodedData[i] ^ keyBytes[i % keyLength]);
        }

        return new String(decoded);
    }
}
