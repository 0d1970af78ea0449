/*
 * Tests the session lifecycle: login stores the session id and the X-AutoLogout minutes, and later
 * requests carry the id in X-SessionID. A restart resumes the session only while the saved
 * LastAccess time is within the timeout. The home form ends the session and exits, idleness shows
 * an expiry alert, and pausing saves state. Saved values are checked by reading the "MobileAdmin"
 * CacheStore directly.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import cache.AdminCache;
import cache.CacheStore;
import stubs.AdminServerStub;

/** The session: its id and timeout, resuming it on a restart, the home form, expiry, saved state. */
@RunWith(InEmulator.class)
public class SessionTest {
    /**
     * Port 0 makes the server bind any free port.
     */
    private final AdminServerStub stub = new AdminServerStub(0);

    public SessionTest() throws Exception {
    }

    @After
    public void stop() {
        stub.stop();
    }

    /** Logs in through the stand-in's login form and returns the session id it handed out. */
    private String login() {
        App.connect(stub);
        App.press("Login");
        Form login = (Form) App.await("Login");
        App.field(login, "User").setString("ann");
        App.press("Login");
        App.await("Welcome ann");
        // The id comes from the X-SessionID header of the login reply; tests compare it with what
        // later requests send.
        return Browser.sessionId;
    }

    /**
     * Returns the raw bytes saved under key, or whatever read gives when the key is missing (null,
     * as the assertions after exit expect).
     */
    private static byte[] stored(String key) throws Exception {
        CacheStore store = CacheStore.open("MobileAdmin", true);
        byte[] value = store.read(key);
        store.close();
        return value;
    }

    @Test
    public void theSessionIdIsKeptAndSentAndTheTimeoutStored() throws Exception {
        String session = login();
        assertNotNull(session);
        // The server sends X-AutoLogout "15", which is kept as minutes.
        assertEquals(15, App.midlet().sessionTimeout);
        // The timeout is stored as a single byte under "Logout", so 15 reads back as the first
        // byte.
        assertEquals(15, stored("Logout")[0]);
        App.open("Home");
        App.await("Admin Server");
        App.open("Hosts");
        App.await("Hosts");
        // The request for Hosts, made after login, must carry the same id.
        assertEquals(session, App.last(stub).header("X-SessionID"));
    }

    @Test
    public void aRestartWithinTheTimeoutResumesTheSession() throws Exception {
        String session = login();
        App.restart();
        App.await("Admin Server");
        App.open("Hosts");
        App.await("Hosts");
        assertEquals(session, App.last(stub).header("X-SessionID"));
    }

    @Test
    public void aRestartPastTheTimeoutStartsWithoutTheSession() throws Exception {
        login();
        // The stale time is written while the app is not running, so the restart reads exactly
        // this value.
        App.exit();
        ByteArrayOutputStream stale = new ByteArrayOutputStream();
        // Sixteen minutes ago is one minute past the 15-minute timeout. It is written as a
        // DataOutputStream long, the same format pausing saves (see the last test).
        new DataOutputStream(stale).writeLong(System.currentTimeMillis() - 16 * 60000L);
        CacheStore store = CacheStore.open("MobileAdmin", true);
        store.write("LastAccess", stale.toByteArray());
        store.close();
        App.restart();
        App.await("Admin Server");
        // The last request is the Servers.cs load after the restart; no id means the session was
        // dropped.
        assertNull(App.last(stub).header("X-SessionID"));
    }

    @Test
    public void aTimeoutOfZeroNeverResumesTheSession() throws Exception {
        // A timeout of "0" minutes makes every restart count as past the timeout.
        stub.autoLogout = "0";
        login();
        App.restart();
        App.await("Admin Server");
        assertNull(App.last(stub).header("X-SessionID"));
    }

    @Test
    public void menuOpensTheHomeFormWhoseBackReturnsAndWhoseOkEndsTheSessionAndExits() throws Exception {
        login();
        App.press("Menu");
        Form home = (Form) App.await("Info");
        // The home form's first item asks the question as its label, with OK and Back as the
        // answers.
        assertEquals("End the session and exit?", ((StringItem) home.get(0)).getLabel());
        App.press("Back");
        App.await("Welcome ann");
        App.press("Menu");
        App.await("Info");
        Object app = App.midlet();
        App.press("OK");
        // After OK the MIDlet that was running is no longer the current one, meaning the app
        // exited.
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        // Ending the session removes the stored id and the cached copy of Servers.cs.
        assertNull(stored("SessionID"));
        assertNull(AdminCache.load(App.url(stub, "Servers.cs")));
    }

    @Test
    public void withoutActivityForTheTimeoutTheSessionExpiresAndTheServerPageReloads() throws Exception {
        login();
        // Back-dating the page's last activity by 16 minutes passes the 15-minute timeout; the app
        // then shows the alert without any key press.
        App.page().lastActivity = System.currentTimeMillis() - 16 * 60000L;
        Alert expired = App.await(Alert.class);
        assertEquals("Your session has expired.", expired.getTitle());
        App.dismiss();
        App.await("Admin Server");
        assertNull(App.last(stub).header("X-SessionID"));
        // Expiry clears the id both in the requests and in Browser's static field.
        assertNull(Browser.sessionId);
    }

    @Test
    public void pausingSavesTheSessionAndTheAccessTime() throws Exception {
        String session = login();
        long before = System.currentTimeMillis();
        // Calling pauseApp directly, as the platform would, triggers the save.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(session, new String(stored("SessionID")));
        long access = new DataInputStream(new java.io.ByteArrayInputStream(stored("LastAccess"))).readLong();
        // The saved access time must fall between the moment before pausing and now.
        assertTrue(access >= before && access <= System.currentTimeMillis());
    }
}
