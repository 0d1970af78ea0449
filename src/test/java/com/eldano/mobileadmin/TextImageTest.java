/*
 * Tests text pages (editable body, required check, link and post commands, refresh to the parent
 * with its selection), plain-text replies shown in a text box, and images shown on a canvas named
 * after the file and scrolled with the arrow keys.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import admin.Url;
import stubs.AdminServerStub;

/** Text pages, plain bodies and images. */
@RunWith(InEmulator.class)
public class TextImageTest {
    private final AdminServerStub stub = new AdminServerStub(0);

    public TextImageTest() throws Exception {
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void aTextPageIsEditableAndSubmitPostsItsText() {
        App.connect(stub);
        App.open("Notes");
        TextBox notes = (TextBox) App.await("Notes");
        // The text element's body becomes the box's content.
        assertEquals("Disk 2 is almost full", notes.getString());
        notes.setString("Disk 2 cleaned");
        App.press("Save");
        App.await("Received by notes.cs");
        // The submit's status attribute is what the splash shows while saving.
        assertEquals("Saving notes...", App.splashText(Browser.getSplash()));
        // A text page posts its text as the raw body, not as form fields.
        assertEquals("Disk 2 cleaned", App.last(stub).body);
    }

    @Test
    public void aBlankRequiredTextShowsTheAlertAndSendsNothing() {
        App.connect(stub);
        App.open("Notes");
        ((TextBox) App.await("Notes")).setString(" ");
        App.press("Save");
        assertEquals("This field is required.", App.await(Alert.class).getTitle());
        App.dismiss();
        App.await("Notes");
        // Only Servers.cs and text.cs were requested; the blank save sent nothing.
        assertEquals(2, stub.requests.size());
    }

    @Test
    public void aTextPagesLinkAndPostWork() {
        App.connect(stub);
        App.open("Notes");
        App.await("Notes");
        App.press("Clean");
        App.await("Received by clean.cs");
        // The post command sends its own post value to its URL, not the edited text.
        assertEquals("disk=2", App.last(stub).body);
        // Returns to the server page so Notes can be opened again to try its link.
        App.midlet().loadServerPage();
        App.open("Notes");
        App.await("Notes");
        App.press("Home");
        App.await("Admin Server");
    }

    @Test
    public void refreshReloadsTheParentPageWithItsSelection() {
        App.connect(stub);
        App.open("Hosts");
        App.open("host5");
        App.await("host5");
        App.press("Refresh");
        // host5 is index 4 because the list starts at host1; Refresh reloads Hosts and restores
        // that selection.
        assertEquals(4, ((List) App.await("Hosts")).getSelectedIndex());
    }

    @Test
    public void aPlainBodyShowsInABoxTitledWithItsUrlAndRefreshReloadsTheParent() {
        App.connect(stub);
        App.open("Uptime");
        // A text/plain reply has no title, so the box is titled with the full request URL.
        TextBox plain = (TextBox) App.await(App.url(stub, "plain.cs").toString());
        assertEquals("up 12 days, load 0.42", plain.getString());
        App.press("Refresh");
        App.await("Admin Server");
    }

    @Test
    public void anImageShowsUnderItsFileNameScrollsWithTheArrowsAndBackReloadsTheParent() {
        App.connect(stub);
        App.open("Chart");
        Canvas chart = App.await(TextImageCanvas.class);
        // The name comes from viewfile "load%20chart.png", percent-decoded.
        assertEquals("load chart.png", App.get(chart, "text"));
        // RIGHT, RIGHT, LEFT end one step right (scrollX 10); UP at the top stays at 0 and DOWN
        // then gives scrollY 10, so each step is 10 pixels and scrolling does not go below 0.
        App.display().keyPressed(chart.getKeyCode(Canvas.RIGHT));
        App.display().keyPressed(chart.getKeyCode(Canvas.RIGHT));
        App.display().keyPressed(chart.getKeyCode(Canvas.LEFT));
        App.display().keyPressed(chart.getKeyCode(Canvas.UP));
        App.display().keyPressed(chart.getKeyCode(Canvas.DOWN));
        // keys are handled in order: once DOWN has scrolled, the others have been handled
        for (int i = 0; i < 100 && ((Integer) App.get(chart, "scrollY")).intValue() == 0; i++) {
            App.sleep(20);
        }
        assertEquals(10, ((Integer) App.get(chart, "scrollY")).intValue());
        assertEquals(10, ((Integer) App.get(chart, "scrollX")).intValue());
        App.press("Back");
        App.await("Admin Server");
    }

    @Test
    public void anImagesFileNameIsItsViewfileValueOrElseItsLastPathSegment() {
        App.connect(stub);
        // Each escaped byte decodes to one character, so %C3%A9 gives two characters. viewfile is
        // found after other parameters too, and without it the last path segment is used.
        String[][] cases = {{"http://h/a/view.cs?viewfile=r%C3%A9sum%20e.png", "r\u00c3\u00a9sum e.png"},
            {"http://h/a/view.cs?id=2&viewfile=b.gif", "b.gif"}, {"http://h/img/pie.png", "pie.png"}};
        for (int i = 0; i < cases.length; i++) {
            ImageViewer viewer = new ImageViewer(App.midlet(), null, new Url(cases[i][0]));
            assertEquals(cases[i][1], App.get(viewer.getDisplayable(), "text"));
        }
    }
}
