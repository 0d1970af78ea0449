/*
 * Tests posting from the app against a local AdminServerStub: the splash text while a post is
 * sent, the form-encoded body, and the page built from the server's reply. Each test starts from a
 * fresh server, and stop() shuts it down after each test.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.AdminServerStub;

/** Posting: the splash's text, the form-encoded body, the page built from the reply. */
@RunWith(InEmulator.class)
public class PostingTest {
    /**
     * Port 0 lets the system pick a free port, so tests never clash over a fixed one.
     */
    private final AdminServerStub stub = new AdminServerStub(0);

    public PostingTest() throws Exception {
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void aPostShowsItsStatusSendsFormEncodedDataAndShowsTheReply() {
        App.connect(stub);
        App.press("Login");
        Form login = (Form) App.await("Login");
        App.field(login, "User").setString("Ann Lee");
        App.field(login, "Password").setString("a&b");
        App.press("Login");
        // Waiting for the welcome page ensures the post has been answered before the splash and
        // the recorded requests are checked.
        App.await("Welcome Ann Lee");
        // The splash keeps the text from the login form's submit status.
        assertEquals("Logging in...", App.splashText(Browser.getSplash()));
        AdminServerStub.Request post = stub.requests.get(2);
        assertEquals("POST /mobileadmin/login.cs", post.toString());
        assertEquals("application/x-www-form-urlencoded", post.header("Content-Type"));
        // Form encoding turns the space into "+" and the "&" inside the password into "%26", so it
        // cannot split the field.
        assertEquals("User=Ann+Lee&Password=a%26b", post.body);
    }

    @Test
    public void aPostWithoutStatusShowsTheSendingText() {
        App.connect(stub);
        App.open("Hosts");
        App.await("Hosts");
        // Ping has no URL of its own, so it goes to the selected host's URL; the reply title is
        // built from the path that received the post, hence "host.cs".
        App.press("Ping");
        TextBox reply = (TextBox) App.await("Received by host.cs");
        // Without a status attribute the splash shows the default sending text.
        assertEquals("Sending...", App.splashText(Browser.getSplash()));
        // The server echoes each decoded field as "name: value" on its own line, so "action=ping"
        // comes back as shown.
        assertEquals("action: ping\n", reply.getString());
    }
}
