/*
 * Unit tests pinning how Url parses, resolves, prints, compares and escapes addresses, all against
 * fixed strings. The shared base has a port, a two-level path and a query, so each resolution case
 * shows which parts come from the base and which from the reference.
 */
package admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UrlTest {
    private final Url base = new Url("http://h:4054/mobileadmin/Servers.cs?x=1");

    @Test
    public void aReferenceResolvesAgainstTheBaseAndTakesOnlyItsOwnQuery() {
        // A relative file replaces the last path segment and keeps the directory. The base's x=1
        // query is never carried over, even for an empty reference.
        assertEquals("http://h:4054/mobileadmin/hosts.cs?from=21", new Url(base, "hosts.cs?from=21").toString());
        assertEquals("http://h:4054/top.cs", new Url(base, "/top.cs").toString());
        assertEquals("http://h:4054/mobileadmin/Servers.cs", new Url(base, "").toString());
        assertEquals("http://h:4054/mobileadmin/Servers.cs?y=2", new Url(base, "?y=2").toString());
        // An absolute reference replaces the base entirely.
        assertEquals("http://other/a", new Url(base, "http://other/a").toString());
        // A base path ending in a slash has no last segment to replace, so a is appended under
        // mobileadmin.
        assertEquals("http://h:4054/mobileadmin/a", new Url(new Url("http://h:4054/mobileadmin/"), "a").toString());
    }

    @Test
    public void dotSegmentsAreRemoved() {
        Url deep = new Url("http://h/a/b/c");
        // From /a/b/c the directory is /a/b/, so ../d climbs to /a/d.
        assertEquals("http://h/a/d", new Url(deep, "../d").toString());
        assertEquals("http://h/a/b/d", new Url(deep, "./d").toString());
        // x/../.. from /a/b/ goes to /a/b/x/, back to /a/b/, then up to /a/.
        assertEquals("http://h/a/", new Url(deep, "x/../..").toString());
        assertEquals("http://h/a/b/", new Url(deep, ".").toString());
        // A .. above the root is kept as written rather than dropped.
        assertEquals("http://h/../x", new Url(deep, "/../x").toString());
    }

    @Test
    public void aMissingOrBadPortIsEightyAndOnlyOtherPortsAreWritten() {
        assertEquals(80, new Url("http://h/x").getPort());
        // A non-numeric port falls back to 80 instead of failing.
        assertEquals(80, new Url("http://h:web/x").getPort());
        // Port 80 is left out when printed, but 443 is written even for https, and an empty path
        // prints as /.
        assertEquals("http://h/x", new Url("http://h:80/x").toString());
        assertEquals("https://h:443/", new Url("https://h:443").toString());
        // The port ends at ? as well as at /, and the missing path is printed as /.
        assertEquals("http://h:8080/?x=1", new Url("http://h:8080?x=1").toString());
        assertEquals("h", new Url("http://h:8080").getHost());
    }

    @Test
    public void theQueryCountsForEqualityButNotForTheHash() {
        Url a = new Url("http://h/x?q=1");
        Url b = new Url("http://h/x?q=2");
        assertFalse(a.equals(b));
        // hashCode ignores the query, and equals ignores the protocol as well, as the ftp case
        // shows.
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(a, new Url("ftp://h/x?q=1"));
        // No ? gives a null query, not an empty one.
        assertNull(new Url("http://h/x").getQuery());
    }

    @Test
    public void aUrlWithoutProtocolIsRefused() {
        try {
            // A bare relative name has no protocol, so the one-argument constructor throws.
            new Url("hosts.cs");
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Missing URL protocol/host", expected.getMessage());
        }
    }

    @Test
    public void encodeEscapesReservedAndNonAsciiBytesAndDecodeUndoesIt() throws Exception {
        // Spaces become +, reserved and control bytes become %XX, and é is encoded as its two
        // UTF-8 bytes.
        assertEquals("a+b%26c%3D%2F%25%09%C3%A9", Url.encode("a b&c=/%\t\u00e9"));
        assertEquals("a b&c", Url.decode("a+b%26c"));
        // decode maps each escaped byte to one char, so the UTF-8 pair comes back as two Latin-1
        // chars rather than as é.
        assertEquals("\u00c3\u00a9", Url.decode("%C3%A9"));
        try {
            Url.decode("%zz");
            fail();
        } catch (IllegalArgumentException expected) {
            // not hex
        }
    }
}
