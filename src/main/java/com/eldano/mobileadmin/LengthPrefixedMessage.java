/*
 * Packs a text and a byte payload into one array: a two-byte big-endian text length, the text
 * bytes in the platform default encoding, then the payload. The byte-array constructor reverses
 * this layout.
 */
package com.eldano.mobileadmin;

public class LengthPrefixedMessage {
	private byte[] payload;
	private String text;

	public LengthPrefixedMessage(byte[] data) {
		int head = 0;
		// Example: the bytes 0x01 0x02 give a length of 258; the masks keep a negative first byte
		// from sign-extending.
		head |= (data[0] << 8) & 0xff00;
		head |= (data[1] & 0xff);

		text = new String(data, 2, head);
		payload = new byte[data.length - 2 - head];
		System.arraycopy(data, 2 + head, payload, 0, payload.length);
	}

	public LengthPrefixedMessage(String text, byte[] payload) {
		this.text = text;
		this.payload = payload;
	}

	public String getText() {
		return text;
	}

	public byte[] getPayload() {
		return payload;
	}

	public byte[] toBytes() {
		if (text == null) {
                        byte[] data = new byte[2 + payload.length];
			// A null text is written with length zero, so decoding it yields an empty string
			// rather than null.
			data[0] = (byte) ((0 >>> 8) & 0xff);
			data[1] = (byte) ((0 >>> 0) & 0xff);
			System.arraycopy(payload, 0, data, 2, payload.length);
			return data;
		} else {
			int head = text.getBytes().length;

			byte[] data = new byte[2 + head + payload.length];
			data[0] = (byte) ((head >>> 8) & 0xff);
			data[1] = (byte) ((head >>> 0) & 0xff);
			System.arraycopy(text.getBytes(), 0, data, 2, head);
			System.arraycopy(payload, 0, data, 2 + head, payload.length);

			return data;
                }
	}
}
