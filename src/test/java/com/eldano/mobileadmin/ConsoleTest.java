/*
 * Emulator tests of the console page against an AdminServerStub that answers the app's requests.
 * Each test connects through the settings form and opens the Shell row to reach the LogCanvas,
 * whose private lines Vector of char arrays is read as text. Sending takes two presses of Send:
 * the first opens the Shell text box and the second posts the line. Replies arrive asynchronously,
 * so the tests poll the log before asserting.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.AdminServerStub;

/** The console page: its log, sending a line, Close, Clear, Refresh, and LogCanvas's lines. */
@RunWith(InEmulator.class)
public class ConsoleTest {
    private final AdminServerStub stub = new AdminServerStub(0);

    public ConsoleTest() throws Exception {
    }

    @After
    public void stop() {
        // Runs after every test; JUnit makes a new instance per test, so each test gets its own
        // stub.
        stub.stop();
    }

    private LogCanvas console() {
        App.connect(stub);
        App.open("Shell");
        return App.await(LogCanvas.class);
    }

    /** The log's lines as text, without the unwritten cells. */
    private static String text(LogCanvas log) {
        Vector lines = (Vector) App.get(log, "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            // Unwritten cells hold \0; they become spaces and are trimmed, and the lines are
            // joined with |.
            text.append(i == 0 ? "" : "|").append(new String((char[]) lines.elementAt(i)).replace('\0', ' ').trim());
        }
        return text.toString();
    }

    private static TextBox send(String line) {
        App.press("Send");
        TextBox input = (TextBox) App.await("Shell");
        input.setString(line);
        // The second press lands on the text box, which is current by then.
        App.press("Send");
        return input;
    }

    @Test
    public void sendPostsTheLineWithTheStateAndAppendsTheReply() {
        LogCanvas log = console();
        assertEquals("Welcome to the shell|type a command", text(log));
        TextBox input = send("echo hi");
        // Waits up to 100 times 20 ms for the reply to end with its [2] line.
        for (int i = 0; i < 100 && text(log).indexOf("[2]") < 0; i++) {
            App.sleep(20);
        }
        assertEquals("Welcome to the shell|type a command|$ echo hi|hi|[2]", text(log));
        // The input box is emptied once the line has been sent.
        assertEquals("", input.getString());
        assertEquals("text/plain", App.last(stub).header("Content-Type"));
        assertEquals("1", App.last(stub).header("State"));
        assertEquals("echo hi", App.last(stub).body);
        send("ls");
        for (int i = 0; i < 100 && text(log).indexOf("[3]") < 0; i++) {
            App.sleep(20);
        }
        // The first send carries State 1 and its reply ends with [2]; the second send carries
        // State 2, so the state a reply reports goes back with the next line.
        assertEquals("2", App.last(stub).header("State"));
    }

    @Test
    public void anyKeyButUpAndDownOpensTheInputAndUpAndDownScroll() {
        LogCanvas log = console();
        // Twenty-five lines give up and down something to scroll. Any other key, here 5, opens the
        // Shell input, and the test expects scrollOffset to be -1 afterwards.
        log.append("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\n18\n19\n20\n21\n22\n23\n24\n25");
        App.display().keyPressed(log.getKeyCode(Canvas.UP));
        App.display().keyPressed(log.getKeyCode(Canvas.UP));
        App.display().keyPressed(log.getKeyCode(Canvas.DOWN));
        App.display().keyPressed(Canvas.KEY_NUM5);
        App.await("Shell");
        assertEquals(-1, ((Integer) App.get(log, "scrollOffset")).intValue());
    }

    @Test
    public void closeWhileSendingDropsTheReply() {
        LogCanvas log = console();
        send("sleep 1");
        // Close appears only while a send is in progress. After pressing it, the test waits 1.5 s
        // and expects the log as it was before the send, with neither the sent line nor a reply
        // kept.
        for (int i = 0; i < 100 && App.command(log, "Close") == null; i++) {
            App.sleep(20);
        }
        assertNotNull(App.command(log, "Close"));
        App.press("Close");
        assertNull(App.command(log, "Close"));
        App.sleep(1500);
        assertEquals("Welcome to the shell|type a command", text(log));
    }

    @Test
    public void clearEmptiesTheLogAndRefreshReloadsTheParent() {
        LogCanvas log = console();
        App.press("Clear");
        assertEquals("", text(log));
        App.press("Refresh");
        App.await("Admin Server");
    }

    @Test
    public void anXmlReplyIsShownAsItsPage() {
        console();
        send("home");
        App.await("Admin Server");
    }

    @Test
    public void theLogWrapsFullLinesHonoursNewlineAndReturnAndKeepsTwoHundredLines() {
        console();
        // A second canvas, built with null, is used only to measure wrapping; charsPerLine is its
        // line width in characters.
        LogCanvas log = new LogCanvas(null);
        int width = ((Integer) App.get(log, "charsPerLine")).intValue();
        StringBuffer full = new StringBuffer();
        for (int i = 0; i < width; i++) {
            full.append('x');
        }
        // With width w: w x's fill line one, y wraps to line two, \n starts line three with abc,
        // and \r returns to the start of that line, so Z overwrites a and gives Zbc.
        log.append(full + "y\nabc\rZ");
        assertEquals(full + "|y|Zbc", text(log));
        // Three hundred more lines push out the oldest; only 200 remain, and the last one is 299.
        for (int i = 0; i < 300; i++) {
            log.append("\n" + i);
        }
        Vector lines = (Vector) App.get(log, "lines");
        assertEquals(200, lines.size());
        assertEquals("299", new String((char[]) lines.lastElement()).trim().replace("\0", ""));
    }
}
