/*
 * These tests make the emulated app fail to load pages in different ways and check what it shows:
 * the Alert's title and text, and the screen that follows once the Alert is dismissed. Most tests
 * go through the app's UI and the stub server. The last five call Browser.checkResponse directly,
 * with a proxy HttpConnection built by reply(), and expect it to return false and put up an Alert.
 * Each test builds its own stub, and stop() shuts it down after the test.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import cache.AdminCache;
import stubs.AdminServerStub;

/** Error alerts: what the user sees, and after it, for each kind of failed load. */
@RunWith(InEmulator.class)
public class ErrorAlertTest {
    /**
     * Each test instance gets its own stub. App.url and stub.port() read back where it listens, so
     * tests never hard-code a port.
     */
    private final AdminServerStub stub = new AdminServerStub(0);

    /**
     * InEmulator creates tests through this public no-argument constructor. The throws clause lets
     * a failure from the stub's field initializer propagate.
     */
    public ErrorAlertTest() throws Exception {
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void anUnreachableServerShowsAnAlertThenTheSettings() throws Exception {
        Form settings = (Form) App.await("Settings");
        App.field(settings, "Server").setString("localhost");
        // Nothing listens on this port, so the connection fails and the Alert text is expected to
        // name ConnectException.
        App.field(settings, "Port").setString(Integer.toString(App.closedPort()));
        App.press("Save");
        Alert alert = App.await(Alert.class);
        assertEquals("Problem", alert.getTitle());
        assertTrue(alert.getString().indexOf("ConnectException") >= 0);
        App.dismiss();
        App.await("Settings");
    }

    @Test
    public void anHtmlErrorStatusShowsItsTitleThenTheReferringPage() {
        App.connect(stub);
        App.open("Moved page");
        Alert alert = App.await(Alert.class);
        // The status code and the HTML page's title are joined as "code: title".
        assertEquals("302: Object moved", alert.getString());
        App.dismiss();
        App.await("Admin Server");
    }

    @Test
    public void anEmptyBodyShowsAnAlertThenTheReferringPage() {
        App.connect(stub);
        App.open("Empty page");
        Alert alert = App.await(Alert.class);
        assertEquals("Invalid response from the server: 200:OK", alert.getString());
        App.dismiss();
        App.await("Admin Server");
    }

    @Test
    public void anErrorWithoutReferringPageExits() {
        App.connect(stub);
        // The instance is captured before navigating, because awaitExit must watch the MIDlet that
        // was running when the error happened.
        Object app = App.midlet();
        // A null referring page means there is nothing to go back to, so dismissing the Alert
        // should end the app.
        Browser.navigate(App.midlet(), null, App.url(stub, "empty.cs"), false);
        App.await(Alert.class);
        App.dismiss();
        App.awaitExit(app);
    }

    @Test
    public void xmlThatDoesNotParseShowsAParseErrorOverTheReferringPage() {
        App.connect(stub);
        App.open("Broken page");
        Alert alert = App.await(Alert.class);
        assertEquals("Parse error", alert.getTitle());
        assertTrue(alert.getString().indexOf("XmlException") >= 0);
        App.dismiss();
        App.await("Admin Server");
    }

    @Test
    public void xmlThatDoesNotParseWithoutAReferringPageShowsAParseErrorOverTheSettings() {
        App.connect(stub);
        // Unlike an ordinary load error with no referring page, which exits, a parse error with no
        // referring page falls back to the Settings screen.
        Browser.navigate(App.midlet(), null, App.url(stub, "broken.cs"), false);
        assertEquals("Parse error", App.await(Alert.class).getTitle());
        App.dismiss();
        App.await("Settings");
    }

    /** A reply as validateResponse reads it: status, reason and headers as name, value pairs. */
    private static HttpConnection reply(final int status, final String reason, final String... headers) {
        // The proxy answers only the response code, the reason and header lookups. Any other call
        // throws UnsupportedOperationException, so the test fails if checkResponse starts reading
        // anything else.
        return (HttpConnection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(), new Class[] {HttpConnection.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getResponseCode")) {
                            return Integer.valueOf(status);
                        } else if (method.getName().equals("getResponseMessage")) {
                            return reason;
                        } else if (method.getName().equals("getHeaderField")) {
                            // Headers are name, value pairs, so the loop steps by 2. Names match
                            // case-insensitively, so "Content-type" answers a lookup of
                            // "content-type". A name with no value after it would throw when it
                            // matches.
                            for (int i = 0; i < headers.length; i += 2) {
                                if (headers[i].equalsIgnoreCase((String) args[0])) {
                                    return headers[i + 1];
                                }
                            }
                            // A header that is not listed reads as null, as it does for a real
                            // connection without that header.
                            return null;
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Uses x.cs as the requested URL and Servers.cs as the referring page. It polls up to 100
     * times at 20 ms (about 2 s) until the shown screen changes. If nothing changes, the old
     * screen is returned and the cast to Alert fails the test.
     */
    private Alert check(HttpConnection reply, String body) throws Exception {
        App.connect(stub);
        Displayable before = App.current();
        assertFalse(Browser.checkResponse(reply, body, App.midlet(), App.url(stub, "x.cs"), App.url(stub, "Servers.cs")));
        for (int i = 0; i < 100 && App.current() == before; i++) {
            App.sleep(20);
        }
        return (Alert) App.current();
    }

    @Test
    public void aConnectionFailureInTheBodyClearsTheCacheAndLeadsToTheSettings() throws Exception {
        // A 502 whose body reports a refused connection becomes a message naming the host and the
        // stub's port. The test also expects the referring Servers.cs page to be dropped from the
        // cache.
        Alert alert = check(reply(502, "Bad Gateway"), "Connection refused: connect");
        assertEquals("Cannot connect to localhost on port " + stub.port() + ".", alert.getString());
        assertNull(AdminCache.load(App.url(stub, "Servers.cs")));
        App.dismiss();
        App.await("Settings");
    }

    @Test
    public void aForbiddenSslReplyLeadsToTheSettings() throws Exception {
        // A 403 whose HTML body mentions SSL maps to the HTTPS message and not to the generic
        // status text.
        Alert alert = check(reply(403, "Forbidden", "Content-type", "text/html"), "403 Forbidden: SSL required");
        assertEquals("The server requires HTTPS.", alert.getString());
        App.dismiss();
        App.await("Settings");
    }

    @Test
    public void anHtmlReplyWithoutTitleShowsItsWholeBody() throws Exception {
        Alert alert = check(reply(500, "Error", "Content-type", "text/html; charset=utf-8"), "<p>disk full</p>");
        // With no title element in the HTML, the whole body follows "500: ".
        assertEquals("500: <p>disk full</p>", alert.getString());
    }

    @Test
    public void anEmptyBodyShowsStatusAndReason() throws Exception {
        Alert alert = check(reply(404, "Not Found", "Content-type", "text/xml"), "");
        // An empty body gives status and reason joined by a colon with no space, for example
        // "404:Not Found".
        assertEquals("Invalid response from the server: 404:Not Found", alert.getString());
    }

    @Test
    public void aUsableReplyPasses() throws Exception {
        App.connect(stub);
        Displayable page = App.current();
        // A 302 still passes when it carries an XML content type and a non-empty body. The
        // referring page is null here.
        assertTrue(Browser.checkResponse(reply(302, "Found", "Content-type", "text/xml", "Server", "A/1.2.3"), "<list/>",
                App.midlet(), App.url(stub, "x.cs"), null));
        // After 100 ms the same screen is still shown, so no Alert was queued. The Servers.cs page
        // cached by App.connect is still there.
        App.sleep(100);
        assertSame(page, App.current());
        assertNotNull(AdminCache.load(App.url(stub, "Servers.cs")));
    }
}
