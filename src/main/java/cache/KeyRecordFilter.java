/*
 * Accepts only records whose stored key, decoded from the two-byte length header and following
 * bytes, equals the key field set by the caller.
 */
package cache;

import javax.microedition.rms.RecordFilter;

class KeyRecordFilter implements RecordFilter {
	private final CacheStore cache;
	public String key;

	public KeyRecordFilter(CacheStore cache) {
		this.cache = cache;
	}

	public final boolean matches(byte[] data) {
		try {
			if (data.length < 2) {
				return false;
			}
			// Masking both bytes keeps the length within 0 to 65535 even when the high byte has
			// its top bit set.
			int keylen = ((data[0] << 8) & 0xff00) + (data[1] & 0xff);
			if (keylen < 0 || data.length < (2 + keylen)) {
				return false;
			}

			String string_key = new String(data, 2, keylen);

			return string_key.equals(key);
		} catch (Exception ex) {
			return false;
		}
	}
};
