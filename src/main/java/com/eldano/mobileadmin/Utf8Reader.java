/*
 * Reader over a byte array decoded as UTF-8 once, in the constructor, into a buffer that each read
 * drains from the front.
 */
package com.eldano.mobileadmin;

import java.io.Reader;

class Utf8Reader extends Reader {

	private StringBuffer buffer = null;

	public Utf8Reader(byte[] data) {
		try {
			buffer = new StringBuffer(new String(data, "UTF-8"));
		} catch (Throwable t) {
			// An UnsupportedEncodingException or other error leaves the constructor unwrapped,
			// though undeclared.
			throw rethrow(t);
		}
	}

	public synchronized int read(char[] cbuf, int off, int len) {

		// Once drained, this returns -1.
		if (this.buffer.length() == 0) {
			return -1;
		}

		// With 5 chars left and len 8, 5 are copied and deleted and 5 is returned; the next call
		// returns -1.
		if (len > buffer.length()) {
			len = buffer.length();
		}
		buffer.getChars(0, len, cbuf, off);
		this.buffer.delete(0, len);
		return len;
	}

	public void close() {
		buffer = null;
	}

	// throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown) throws T {

		// The cast to T is erased, so the throwable propagates as is; the RuntimeException return
		// type only lets callers write throw.
		throw (T) thrown;
	}
}
