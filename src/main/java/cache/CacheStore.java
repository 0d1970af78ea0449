/*
 * Wraps a RecordStore as a string-keyed map in which each record holds a two-byte big-endian key
 * length, the key bytes, then the value. read and delete find records through KeyRecordFilter, and
 * write deletes any existing record for the key before adding, so each key normally has one
 * record. The caller owns the returned instance and must call close.
 */
package cache;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CacheStore {

	RecordStore store;

	private CacheStore(RecordStore store) {
		this.store = store;
	}

	public static final CacheStore open(String name, boolean create)
			throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, create);
		return new CacheStore(store);
	}

	public final byte[] read(String key) {
		KeyRecordFilter filter = new KeyRecordFilter(this);
		filter.key = key;
		try {
			RecordEnumeration recs = store.enumerateRecords(filter, null, false);

			if (recs.hasNextElement()) {
				byte[] elem = recs.nextRecord();
				// Records too short to hold the header or the declared key are treated as absent
				// rather than raising.
				if (elem.length < 2) {
					return null;
				}
				// For key "ab" the record starts 0x00 0x02 'a' 'b', so the value begins at offset
				// 4.
				int keylen = ((elem[0] << 8) + (elem[1] & 0xff));
				if (elem.length < (2 + keylen)) {
					return null;
				}

				byte[] data = new byte[elem.length - 2 - keylen];
				System.arraycopy(elem, 2 + keylen, data, 0, data.length);

				return data;
			} else {
				return null;
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public final void write(String key, byte[] data) throws RecordStoreException {
		if (key == null || key.getBytes().length > 65536) {
			throw new IllegalArgumentException(
					"Key must not be null and longer than 65536 characters");
		}
		// Space is checked before the old value is deleted, so a rejected write leaves the
		// previous value in place.
		if ((key.getBytes().length + data.length + 2) > this.store
				.getSizeAvailable()) {
			throw new IllegalArgumentException("RecordStore full");
		}
		this.delete(key);

		int keylen = key.getBytes().length;
		byte[] bytes = new byte[2 + keylen + data.length];
		// A key length of 300 is stored as 0x01 then 0x2C.
		bytes[0] = (byte) ((keylen >>> 8) & 0xFF);
		bytes[1] = (byte) ((keylen >>> 0) & 0xFF);
		System.arraycopy(key.getBytes(), 0, bytes, 2, keylen);
		System.arraycopy(data, 0, bytes, 2 + keylen, data.length);

		this.store.addRecord(bytes, 0, bytes.length);
	}

	public final void delete(String key) throws RecordStoreException {
		KeyRecordFilter filter = new KeyRecordFilter(this);
		filter.key = key;
		RecordEnumeration recs = this.store.enumerateRecords(filter, null,
				false);
		// Every matching record is removed; a failure on one record is ignored so the rest are
		// still deleted.
		while (recs.hasNextElement()) {
			try {
				this.store.deleteRecord(recs.nextRecordId());
			} catch (Exception ignore) {
			}
		}
	}

	public final void close() throws RecordStoreException {
		this.store.closeRecordStore();
	}

}
