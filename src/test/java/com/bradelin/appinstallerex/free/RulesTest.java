/*
 * Robolectric unit tests for two helpers: XorDecoder.decode on Base64 text, and AppLog.truncateTag
 * on tag length.
 */
package com.bradelin.appinstallerex.free;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void xorDecodeCyclesAllButTheLastKeyByte() {
        byte[] key = "k3y!".getBytes();
        byte[] data = "plain text".getBytes();
        // Encodes with key bytes 0 to 2 only, so data byte 3 reuses key[0] and the fourth key byte
        // is never applied; decode must give the same text back.
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % 3];
        }
        assertEquals("plain text", XorDecoder.decode(Base64.encodeToString(data, Base64.DEFAULT), "k3y!"));
    }

    @Test
    public void truncateTagKeepsTheLogcatLimit() {
        String tag = "abcdefghijklmnopqrstuvw";
        assertEquals(tag, AppLog.truncateTag(tag));
        assertEquals("abcdefghijklmnopqrstuv", AppLog.truncateTag(tag + "1234567"));
    }
}
