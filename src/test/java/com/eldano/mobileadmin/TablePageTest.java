/*
 * Tests table pages loaded from table.cs: header and data cells, opening a row's URL, posts and
 * links, and adding rows either with More or by moving near the end. Key presses go through the
 * emulator display, so they are handled asynchronously; tests poll until the table reflects them.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.AdminServerStub;
import ui.TableCanvas;

/** Table pages: cells, opening a row, links and posts, more rows. */
@RunWith(InEmulator.class)
public class TablePageTest {
    private final AdminServerStub stub = new AdminServerStub(0);

    public TablePageTest() throws Exception {
    }

    @After
    public void stop() {
        stub.stop();
    }

    private TableCanvas table() {
        // "Processes" links to table.cs, which sends a header row and the first 20 processes.
        App.connect(stub);
        App.open("Processes");
        return App.await(TableCanvas.class);
    }

    private static void keys(TableCanvas table, int action, int times) {
        // Each press is routed through the display, as a handset key would be, using the canvas's
        // code for the game action.
        for (int i = 0; i < times; i++) {
            App.display().keyPressed(table.getKeyCode(action));
        }
    }

    @Test
    public void headerAndDataCellsFillTheRowsAndSelectOpensTheRowsUrl() {
        TableCanvas table = table();
        // 21 rows: the header row plus 20 data rows.
        assertEquals(21, table.getRowCount());
        assertEquals("Memory", table.cells[0][2]);
        assertEquals("proc3", table.cells[3][0]);
        // 20 equals the moresize the server sends for the next batch; after the last batch it
        // drops to 0 (see the More test).
        assertEquals(20, table.footerRows);
        // Three downs from row 0 select row 3, proc3; FIRE opens that row's URL, proc.cs?pid=3,
        // whose page is titled "proc3".
        keys(table, Canvas.DOWN, 3);
        keys(table, Canvas.FIRE, 1);
        App.await("proc3");
    }

    @Test
    public void aPostWithoutUrlGoesToTheSelectedRowAfterItsConfirmAndALinkOpens() {
        TableCanvas table = table();
        keys(table, Canvas.DOWN, 2);
        // Waits up to 2 seconds for the asynchronous key presses to reach row 2 before the command
        // acts on the selection.
        for (int i = 0; i < 100 && table.getRow() < 2; i++) {
            App.sleep(20);
        }
        App.press("Kill");
        assertEquals("Kill it?", ((StringItem) ((Form) App.await("Info")).get(0)).getLabel());
        App.press("OK");
        App.await("Received by proc.cs");
        // Kill has no URL, so it posts to the selected row's URL, proc.cs?pid=2, after the
        // confirm.
        assertEquals("POST /mobileadmin/proc.cs?pid=2", App.last(stub).toString());
        assertEquals("signal=9", App.last(stub).body);
        // Reloads the table so the next command is pressed on it again.
        Browser.navigate(App.midlet(), null, App.url(stub, "table.cs"), true);
        App.await(TableCanvas.class);
        App.press("Sync");
        App.await("Received by sync.cs");
        assertEquals("all=1", App.last(stub).body);
        Browser.navigate(App.midlet(), null, App.url(stub, "table.cs"), true);
        App.await(TableCanvas.class);
        App.press("Home");
        App.await("Admin Server");
    }

    @Test
    public void moreAppendsTheNextRowsAndTheFooterGoesWithTheLast() {
        TableCanvas table = table();
        App.press("More");
        // 41 rows means the 20 rows from table.cs?from=21 were appended to the first 21.
        for (int i = 0; i < 100 && table.getRowCount() < 41; i++) {
            App.sleep(20);
        }
        assertEquals("proc40", table.cells[40][0]);
        assertEquals(0, table.footerRows);
        // With the last batch loaded, the More command is removed.
        assertNull(App.command(table, "More"));
        // In row mode each RIGHT pages 15 rows: 0, 15, 30, then clamped at 40, the last row,
        // proc40.
        keys(table, Canvas.RIGHT, 3);
        keys(table, Canvas.FIRE, 1);
        App.await("proc40");
    }

    @Test
    public void movingWithinFifteenRowsOfTheEndFetchesTheNextRows() {
        TableCanvas table = table();
        // After five downs, row 5 is 16 rows from the last index (21), so nothing is fetched yet.
        keys(table, Canvas.DOWN, 5);
        App.sleep(500);
        assertEquals(21, table.getRowCount());
        // Row 6 is within 15 rows of the end, which starts the fetch of the next batch.
        keys(table, Canvas.DOWN, 1);
        for (int i = 0; i < 100 && table.getRowCount() < 41; i++) {
            App.sleep(20);
        }
        assertEquals(41, table.getRowCount());
    }
}
