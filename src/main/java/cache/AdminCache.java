/*
 * Maps each URL to a millisecond timestamp in the "MobileAdminCache" key-value store, while the
 * cached bytes live in a separate record store named "IMA:" plus that timestamp, so every URL
 * passed to one store call points at the same data. "MobileAdminMore" keeps a comma-separated list
 * of dependent URLs per main URL, and remove deletes those dependents recursively along with the
 * main entry. Every method swallows exceptions, so a missing store or a failed step just yields
 * null or a silent no-op.
 */
package cache;

import admin.Url;
import javax.microedition.rms.RecordStore;

/*
 * Caches data in RMS record stores, keyed by URL.
 */
public class AdminCache {

	public static final byte[] load(Url url) {
		try {
			// Opening without create throws when the store does not exist yet; the catch below
			// then turns that into a null result.
			CacheStore mainCache = CacheStore.open("MobileAdminCache", false);
			if (mainCache == null)
				return null;

			byte[] bs = mainCache.read(url.toString());
			mainCache.close();
			if (bs == null) {
				return null;
			}

			RecordStore rms = RecordStore.openRecordStore("IMA:"
					+ new String(bs), false);
			if (rms == null) {
				return null;
			}
			try {
				// The data store is created holding exactly one record, so the first enumerated
				// record is the cached payload.
				return rms.enumerateRecords(null, null, false).nextRecord();
			} finally {
				rms.closeRecordStore();
			}
		} catch (Exception ignore) {
			return null;
		}
	}

	/**
	 * Last timestamp handed out, shared by all store calls so that no two calls reuse the same
	 * "IMA:" store name.
	 */
	private static long lastStamp = 0;

	public static final void store(Url[] urls, byte[] data) {
		try {
			for (int i = 0; i < urls.length; i++) {
				// Drops any old mapping, its data store and its dependents before the new mapping
				// is written.
				remove(urls[i]);
			}

			CacheStore mainCache = CacheStore.open("MobileAdminCache", true);
			// Spins until the clock moves past the previous stamp; otherwise two stores in the
			// same millisecond would add a second record to one "IMA:" store, and load would still
			// return the first.
			while (lastStamp == System.currentTimeMillis()) {
				Thread.sleep(1);
			}
			long stamp = System.currentTimeMillis();
			String timestamp = Long.toString(stamp);
			lastStamp = stamp;

			for (int i = 0; i < urls.length; i++) {
				mainCache.write(urls[i].toString(), timestamp.getBytes());
			}

			mainCache.close();

			RecordStore rms = RecordStore.openRecordStore("IMA:" + timestamp,
					true);
			rms.addRecord(data, 0, data.length);
			rms.closeRecordStore();
		} catch (Exception ignore) {
		}
	}

	public static final void addReference(Url main, Url more) {
		try {
			CacheStore morsor = CacheStore.open("MobileAdminMore", true);
			byte[] data = morsor.read(main.toString());
			if (data == null) {
				morsor.write(main.toString(), more.toString().getBytes());
			} else {
				String s0 = new String(data);
				// The URL is appended only if its text does not already occur in the list, e.g.
				// "u1" plus "u2" becomes "u1,u2".
				if (s0.indexOf(more.toString()) == -1) {
					if (s0.length() > 0) {
						s0 += "," + more.toString();
						morsor.write(main.toString(), s0.getBytes());
					} else {
						morsor.write(main.toString(), more.toString()
								.getBytes());
					}
				}
			}
			morsor.close();
		} catch (Exception ignore) {
		}
	}

	public static final void remove(Url url) {
		try {
			CacheStore mainCache = CacheStore.open("MobileAdminCache", false);
			if (mainCache == null)
				return;

			byte[] bs = mainCache.read(url.toString());
			if (bs == null) {
				mainCache.close();
				return;
			}
			mainCache.delete(url.toString());
			mainCache.close();
			// The mapping is deleted before its data store, so a failure here leaves no URL
			// pointing at a missing store.
			RecordStore.deleteRecordStore("IMA:" + new String(bs));

			CacheStore morsor = CacheStore.open("MobileAdminMore", false);
			if (morsor == null)
				return;

			byte[] more = morsor.read(url.toString());
			if (more != null) {
				String urls = new String(more);
				// Walks the list one entry at a time, e.g. "a,b" removes a, shortens to "b", then
				// removes b and stops at the missing comma.
				while (urls.length() > 0) {
					if (urls.indexOf(',') == -1) {
						remove(new Url(urls));
						break;
					} else {
						remove(new Url(urls.substring(0, urls.indexOf(','))));
					}
					urls = urls.substring(urls.indexOf(',') + 1);
				}
				morsor.delete(url.toString());
			}
			morsor.close();
		} catch (Exception ignore) {
		}
	}

	public static final void clearAll() {
		try {
			String[] rss = RecordStore.listRecordStores();
			for (int i = 0; i < rss.length; i++) {
				if (rss[i].startsWith("IMA:")) {
					RecordStore.deleteRecordStore(rss[i]);
				}
			}
			// Deleting a store that does not exist throws, which also skips deleting
			// "MobileAdminMore".
			RecordStore.deleteRecordStore("MobileAdminCache");
			RecordStore.deleteRecordStore("MobileAdminMore");
		} catch (Exception ignore) {
		}
	}

}
