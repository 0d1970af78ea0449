/*
 * These tests cover what happens while a page loads: the animated splash and its Cancel, the
 * headers each request carries, and the page cache, which keeps loaded pages until the stub
 * reports a different server version. Request counts on the stub show whether a page came from the
 * network or from the cache.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import cache.AdminCache;
import stubs.AdminServerStub;
import ui.SplashCanvas;

/** Loading a page: the splash and its Cancel, the request headers, the cache. */
@RunWith(InEmulator.class)
public class LoadingTest {
    private final AdminServerStub stub = new AdminServerStub(0);

    public LoadingTest() throws Exception {
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void theSplashAnimatesWhileLoadingAndCancelReturnsToTheReferringPage() {
        App.connect(stub);
        App.open("Slow page");
        SplashCanvas splash = App.await(SplashCanvas.class);
        assertEquals("Loading...", App.splashText(splash));
        // frame is read reflectively through App.get; after 700 ms a different value shows that
        // the splash is animating.
        byte frame = ((Byte) App.get(splash, "frame")).byteValue();
        App.sleep(700);
        assertTrue(frame != ((Byte) App.get(splash, "frame")).byteValue());
        App.press("Cancel");
        App.await("Admin Server");
        // Two requests: the home page and the slow page. Cancel returned home without waiting for
        // the reply.
        assertEquals(2, stub.requests.size());
    }

    @Test
    public void cancelOnTheFirstLoadReturnsToTheSettings() throws Exception {
        // Nothing is ever accepted or answered on this socket, so the first load stays on its
        // splash until Cancel. The finally block closes the socket even when an assertion fails.
        java.net.ServerSocket silent = new java.net.ServerSocket(0);
        try {
            Form settings = (Form) App.await("Settings");
            App.field(settings, "Server").setString("localhost");
            App.field(settings, "Port").setString(Integer.toString(silent.getLocalPort()));
            App.press("Save");
            SplashCanvas splash = App.await(SplashCanvas.class);
            assertEquals("Connecting to localhost...", App.splashText(splash));
            App.press("Cancel");
            App.await("Settings");
        } finally {
            silent.close();
        }
    }

    @Test
    public void aRequestCarriesRefererLanguageAndColors() {
        App.connect(stub);
        App.open("Hosts");
        App.await("Hosts");
        // Request 0 is the home page, which carries no Referer. Request 1 is Hosts, whose Referer
        // is the home page's URL.
        AdminServerStub.Request hosts = stub.requests.get(1);
        assertEquals(App.url(stub, "Servers.cs").toString(), hosts.header("Referer"));
        assertEquals("en", hosts.header("Accept-Language"));
        assertTrue(Integer.parseInt(hosts.header("Colors")) > 1);
        assertNull(hosts.header("X-SessionID"));
        assertNull(stub.requests.get(0).header("Referer"));
    }

    @Test
    public void aLoadedPageOpensAgainFromTheCacheUntilTheServerVersionChanges() {
        App.connect(stub);
        App.open("Hosts");
        App.await("Hosts");
        App.press("Home");
        App.await("Admin Server");
        App.open("Hosts");
        App.await("Hosts");
        // Still only two requests after reopening Hosts, so the second visit came from the cache.
        assertEquals(2, stub.requests.size());

        // The next reply reports a new server version. After it, hosts.cs is gone from the cache
        // while the newly loaded text.cs is kept.
        stub.version = "AdminStub/2.0.0";
        App.press("Home");
        App.await("Admin Server");
        App.open("Notes");
        App.await("Notes");
        assertNull(AdminCache.load(App.url(stub, "hosts.cs")));
        assertNotNull(AdminCache.load(App.url(stub, "text.cs")));
    }

    @Test
    public void aContentLocationReplyIsCachedUnderBothUrls() {
        App.connect(stub);
        App.open("Latest report");
        App.await("Report 7");
        assertNotNull(AdminCache.load(App.url(stub, "latest.cs")));
        Browser.navigate(App.midlet(), null, App.url(stub, "report.cs?id=7"), true);
        App.await("Report 7");
        // Two requests: the home page and latest.cs. report.cs?id=7 is served from the copy cached
        // under its own URL.
        assertEquals(2, stub.requests.size());
    }
}
