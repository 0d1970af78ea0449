/*
 * Emulator tests of CacheStore, a store of byte arrays by string key, and AdminCache, the page
 * cache keyed by Url. They check overwrite and delete by key, one body stored under several urls,
 * removal that follows references from page to page, and clearAll. They also check that no call
 * leaves a record store open, because an open store cannot be deleted and clearAll would then
 * leave it behind.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import admin.Url;
import cache.AdminCache;
import cache.CacheStore;

/** The record stores under the settings and the page cache. */
@RunWith(InEmulator.class)
public class CacheTest {
    private final Url a = new Url("http://h/a.cs");
    private final Url b = new Url("http://h/b.cs");
    private final Url c = new Url("http://h/c.cs");

    @Test
    public void aKeyReadsBackItsLastValueUntilDeleted() throws Exception {
        CacheStore store = CacheStore.open("Test", true);
        // k is written twice, with the longer key kk in between, so a key must not match by prefix
        // and the second write must replace the first.
        store.write("k", new byte[] {1});
        store.write("kk", new byte[] {2, 3});
        store.write("k", new byte[] {4});
        assertArrayEquals(new byte[] {4}, store.read("k"));
        assertArrayEquals(new byte[] {2, 3}, store.read("kk"));
        store.delete("k");
        assertNull(store.read("k"));
        // A key that was never written reads as null, the same as a deleted one.
        assertNull(store.read("missing"));
        store.close();
    }

    @Test
    public void aPageStoredUnderTwoUrlsLoadsFromBoth() {
        // One body is stored under both a and b. b is then looked up through a new but equal Url,
        // so lookup goes by url value.
        AdminCache.store(new Url[] {a, b}, new byte[] {9});
        assertArrayEquals(new byte[] {9}, AdminCache.load(a));
        assertArrayEquals(new byte[] {9}, AdminCache.load(new Url("http://h/b.cs")));
        // Storing under a alone afterwards replaces what a returns.
        AdminCache.store(new Url[] {a}, new byte[] {8});
        assertArrayEquals(new byte[] {8}, AdminCache.load(a));
        assertNull(AdminCache.load(c));
    }

    @Test
    public void removingAPageRemovesTheNextPagesItReferences() {
        AdminCache.store(new Url[] {a}, new byte[] {1});
        AdminCache.store(new Url[] {b}, new byte[] {2});
        AdminCache.store(new Url[] {c}, new byte[] {3});
        // The reference from a to b is added twice and the one from b to c once. Removing a also
        // removes b and, through b, c, so removal follows references transitively and the
        // duplicate does not stop it.
        AdminCache.addReference(a, b);
        AdminCache.addReference(a, b);
        AdminCache.addReference(b, c);
        AdminCache.remove(a);
        assertNull(AdminCache.load(a));
        assertNull(AdminCache.load(b));
        assertNull(AdminCache.load(c));
    }

    @Test
    public void clearAllEmptiesTheCache() {
        AdminCache.store(new Url[] {a}, new byte[] {1});
        AdminCache.store(new Url[] {b}, new byte[] {2});
        AdminCache.clearAll();
        assertNull(AdminCache.load(a));
        assertNull(AdminCache.load(b));
    }

    /** Clears the cache; true when none of its record stores is left. */
    private static boolean clearedAll() {
        // Store names starting with IMA:, and the MobileAdminCache and MobileAdminMore stores,
        // count as cache stores; any of them left means clearAll could not delete it. names is
        // null when the suite has no record stores.
        AdminCache.clearAll();
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith("IMA:") || names[i].equals("MobileAdminCache") || names[i].equals("MobileAdminMore")) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void noCacheCallLeavesAStoreOpenThatClearAllCannotDelete() {
        // Each step first stores a page so that stores exist, then makes one call that misses the
        // cache or handles references, then checks that clearAll can still delete everything.
        AdminCache.store(new Url[] {a}, new byte[] {1});
        AdminCache.load(c);
        assertTrue("after loading a page not cached", clearedAll());
        AdminCache.store(new Url[] {a}, new byte[] {1});
        AdminCache.remove(c);
        assertTrue("after removing a page not cached", clearedAll());
        AdminCache.store(new Url[] {a, b}, new byte[] {1});
        AdminCache.addReference(a, b);
        assertTrue("after adding a reference", clearedAll());
        AdminCache.store(new Url[] {a}, new byte[] {1});
        AdminCache.store(new Url[] {b}, new byte[] {2});
        AdminCache.addReference(a, b);
        AdminCache.remove(a);
        assertTrue("after removing a page with references", clearedAll());
    }
}
