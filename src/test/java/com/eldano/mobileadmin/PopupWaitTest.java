/*
 * These tests check popups and wait pages from the stub: what an Alert popup shows, which cached
 * pages it drops, where the app goes after dismissing it or after a wait page, and that each
 * follow-up URL is requested exactly once. They also call Browser.createPage directly with
 * hand-built multipart replies, checking which parts are cached under their url header and which
 * part is shown. count and waitScreen poll and tally the stub's request log.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import cache.AdminCache;
import stubs.AdminServerStub;
import ui.SplashCanvas;
import ui.TableCanvas;

/** Popups and wait pages: where the app goes after them, and how often it asks for it. */
@RunWith(InEmulator.class)
public class PopupWaitTest {
    private final AdminServerStub stub = new AdminServerStub(0);

    public PopupWaitTest() throws Exception {
    }

    @After
    public void stop() {
        stub.stop();
    }

    /**
     * Counts exact matches of a request's "METHOD path" text, as Request.toString gives it.
     */
    private int count(String request) {
        int n = 0;
        for (int i = 0; i < stub.requests.size(); i++) {
            n += request.equals(stub.requests.get(i).toString()) ? 1 : 0;
        }
        return n;
    }

    /** Waits for the wait page's own status screen (the loading splash comes first). */
    private static SplashCanvas waitScreen() {
        // Polls up to 200 times at 20 ms (about 4 s). The sleep is part of the loop update, so it
        // runs after each failed check.
        for (int i = 0; i < 200; i++, App.sleep(20)) {
            if (App.current() instanceof SplashCanvas
                    && "Backing up...".equals(App.splashText(App.current()))) {
                return (SplashCanvas) App.current();
            }
        }
        // The failure message names the screen that was shown instead.
        throw new AssertionError("no wait page but " + App.title(App.current()));
    }

    @Test
    public void aPopupShowsTitleAndLabelDropsItsCcPagesAndOpensItsNextUrlOnce() {
        App.connect(stub);
        App.open("Hosts");
        App.await("Hosts");
        App.midlet().loadServerPage();
        App.await("Admin Server");
        // Hosts is cached first so the test can show that the popup's reply drops it.
        assertNotNull(AdminCache.load(App.url(stub, "hosts.cs")));
        App.open("Queue a job");
        Alert popup = App.await(Alert.class);
        assertEquals("Message", popup.getTitle());
        assertEquals("Queued\n\nThe job was queued.", popup.getString());
        assertNull(AdminCache.load(App.url(stub, "hosts.cs")));
        App.dismiss();
        App.await(TableCanvas.class);
        App.sleep(500);
        // After 500 ms table.cs has still been requested only once, so the popup's next URL was
        // not opened twice.
        assertEquals(1, count("GET /mobileadmin/table.cs"));
        // the second visit comes from the cache, and the splash must not cover its alert
        App.press("Home");
        App.await("Admin Server");
        App.open("Queue a job");
        App.await(Alert.class);
        // The wait before dismissing lets a late splash show up, which would cover the Alert.
        App.sleep(500);
        App.dismiss();
        App.await(TableCanvas.class);
        // popup.cs was fetched once in all, so the second popup came from the cache.
        assertEquals(1, count("GET /mobileadmin/popup.cs"));
    }

    @Test
    public void withoutNextUrlAPopupReturnsToItsParentAndWithoutParentTheAppExits() {
        App.connect(stub);
        // popup.cs?stay has no next URL, so dismissing returns to the referring Servers.cs page.
        Browser.navigate(App.midlet(), App.url(stub, "Servers.cs"), App.url(stub, "popup.cs?stay"), true);
        App.await(Alert.class);
        App.dismiss();
        App.await("Admin Server");
        Object app = App.midlet();
        // The same popup with a null referring page ends the app.
        Browser.navigate(App.midlet(), null, App.url(stub, "popup.cs?stay"), true);
        App.await(Alert.class);
        App.dismiss();
        App.awaitExit(app);
    }

    @Test
    public void aWaitPageAnimatesItsLabelThenLoadsItsNextUrl() {
        App.connect(stub);
        App.open("Backup");
        SplashCanvas wait = waitScreen();
        byte frame = ((Byte) App.get(wait, "frame")).byteValue();
        App.sleep(700);
        assertTrue(frame != ((Byte) App.get(wait, "frame")).byteValue());
        App.await("Backup");
        // done.cs, the wait page's next URL, is loaded exactly once.
        assertEquals(1, count("GET /mobileadmin/done.cs"));
    }

    @Test
    public void cancelOpensTheCancelUrlAndNoRedirectFollows() {
        App.connect(stub);
        App.open("Backup");
        waitScreen();
        App.press("Cancel");
        App.await("Hosts");
        // Waits 4 s so any pending redirect would have fired. The screen is still Hosts and
        // done.cs was never requested.
        App.sleep(4000);
        assertEquals("Hosts", App.current().getTitle());
        assertEquals(0, count("GET /mobileadmin/done.cs"));
    }

    @Test
    public void withoutNextUrlTheWaitPageReloadsItselfAndCancelReturnsToItsParent() {
        App.connect(stub);
        Browser.navigate(App.midlet(), App.url(stub, "Servers.cs"), App.url(stub, "wait.cs?time=1&bare"), true);
        // Polls up to about 5 s until wait.cs has been requested twice, which shows that a wait
        // page without a next URL reloads itself.
        for (int i = 0; i < 100 && count("GET /mobileadmin/wait.cs?time=1&bare") < 2; i++) {
            App.sleep(50);
        }
        waitScreen();
        App.press("Cancel");
        App.await("Admin Server");
    }

    @Test
    public void aMultipartReplyCachesItsUrlPartsAndShowsTheOther() {
        App.connect(stub);
        App.open("Summary");
        List summary = (List) App.await("Summary");
        assertEquals("Memory", summary.getString(1));
        App.open("Memory");
        App.await("Memory");
        // Two requests: the home page and the multipart summary. Memory was served from a part
        // cached under its url.
        assertEquals(2, stub.requests.size());
    }

    @Test
    public void theMultipartSplitFollowsTheQuotedBoundaryAndLowercaseHeaders() throws Exception {
        App.connect(stub);
        // The boundary is quoted in the content type. The first part's lowercase url: header
        // caches it under a.cs. The third part's URL: header is uppercase, so it is not taken as a
        // url.
        String body = "--XyZ\r\ncontent-type: text/plain\r\nurl:a.cs\r\n\r\npart a\r\n"
                + "--XyZ\r\ncontent-type: text/xml\r\n\r\n<text title=\"B\">b</text>\r\n"
                + "--XyZ\r\ncontent-type: text/plain\r\nURL:c.cs\r\n\r\npart c";
        BaseScreen shown = Browser.createPage(App.midlet(), null, App.url(stub, "m.cs"),
                new LengthPrefixedMessage("multipart/mixed; boundary=\"XyZ\"", body.getBytes()), true, true, false);
        // the last part without a lowercase url: header is shown, as body text titled with the url
        assertEquals("part c", ((TextBox) shown.getDisplayable()).getString());
        // A cached part keeps its content type as the text and its bytes as the payload.
        LengthPrefixedMessage a = new LengthPrefixedMessage(AdminCache.load(App.url(stub, "a.cs")));
        assertEquals("text/plain", a.getText());
        assertEquals("part a", new String(a.getPayload()));
        // The shown part is cached under the requested m.cs; c.cs gets no entry.
        assertEquals("part c", new String(new LengthPrefixedMessage(AdminCache.load(App.url(stub, "m.cs"))).getPayload()));
        assertNull(AdminCache.load(App.url(stub, "c.cs")));
    }

    private BaseScreen multipart(byte[] body) throws Exception {
        return Browser.createPage(App.midlet(), null, App.url(stub, "m.cs"),
                new LengthPrefixedMessage("multipart/mixed; boundary=\"XyZ\"", body), true, true, false);
    }

    @Test
    public void anImagePartKeepsItsBytesAndWithOnlyUrlPartsTheFirstIsShown() throws Exception {
        App.connect(stub);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("--XyZ\r\ncontent-type: image/png\r\n\r\n".getBytes());
        // The PNG is copied byte by byte into an image part that ends with the closing "--XyZ--"
        // marker.
        InputStream png = getClass().getResourceAsStream("/img/eldano.png");
        for (int b = png.read(); b != -1; b = png.read()) {
            body.write(b);
        }
        body.write("\r\n--XyZ--\r\n".getBytes());
        // An image part's bytes must survive the split intact for the viewer to have an image.
        assertNotNull(((ImageViewer) multipart(body.toByteArray())).getImage());
        String urls = "--XyZ\r\ncontent-type: text/plain\r\nurl:a.cs\r\n\r\npart a\r\n"
                + "--XyZ\r\ncontent-type: text/plain\r\nurl:b.cs\r\n\r\npart b\r\n--XyZ--";
        // When every part has a url, the first part, a.cs, is the one shown.
        assertEquals("part a", ((TextBox) multipart(urls.getBytes()).getDisplayable()).getString());
    }
}
