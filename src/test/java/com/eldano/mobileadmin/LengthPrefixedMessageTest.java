/*
 * Round-trip checks for LengthPrefixedMessage: toBytes writes a two-byte length, the text, then
 * the payload, and the byte-array constructor splits them back apart.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LengthPrefixedMessageTest {

    @Test
    public void textAndPayloadSurviveTheRoundTrip() {
        byte[] payload = {0, 1, -1, 60};
        byte[] bytes = new LengthPrefixedMessage("text/xml", payload).toBytes();
        // "text/xml" is 8 bytes and the payload is 4, so the remaining 2 bytes are the length
        // prefix.
        assertEquals(2 + 8 + 4, bytes.length);
        // The second byte holds 8, so the length is written high byte first.
        assertEquals(8, bytes[1]);
        LengthPrefixedMessage back = new LengthPrefixedMessage(bytes);
        assertEquals("text/xml", back.getText());
        assertArrayEquals(payload, back.getPayload());
    }

    @Test
    public void noTextIsWrittenAsLengthZero() {
        // A null text is written with length zero and read back as an empty string, not null.
        LengthPrefixedMessage back = new LengthPrefixedMessage(new LengthPrefixedMessage(null, new byte[] {7}).toBytes());
        assertEquals("", back.getText());
        assertArrayEquals(new byte[] {7}, back.getPayload());
    }
}
