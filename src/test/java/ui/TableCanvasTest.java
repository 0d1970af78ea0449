/*
 * Tests TableCanvas directly, without a server: how column widths are computed and cell text is
 * cut, and how the arrow keys move in cell mode and in row mode. It also covers a device whose
 * arrow buttons send other key codes. Tests read private state such as currentColumn and
 * computedWidths through App.get.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

import com.eldano.mobileadmin.App;
import com.eldano.mobileadmin.InEmulator;

/** TableCanvas's column layout and its key moves, in cell and in row mode. */
@RunWith(InEmulator.class)
public class TableCanvasTest {
    private final Font font = Font.getDefaultFont();

    private TableCanvas table(int rows, boolean rowSelect) {
        // Three columns but only two widths; the assertion below expects 40 for the third column.
        TableCanvas table = new TableCanvas(App.midlet(), "t", rows, 3, new int[] {-1, 30}, rowSelect, true);
        for (int row = 0; row < rows; row++) {
            // Only row 0 holds the wide text, so column 0's width must come from it.
            table.setCell(row, 0, row == 0 ? "wide name" : "n", false);
            table.setCell(row, 1, "123456789", false);
            table.setCell(row, 2, "abcdefghijklmnop", false);
        }
        return table;
    }

    private static int column(TableCanvas table) {
        return ((Integer) App.get(table, "currentColumn")).intValue();
    }

    @Test
    public void aNegativeWidthFitsTheWidestTextAndOtherColumnsCutTheirText() {
        TableCanvas table = table(2, false);
        int[] widths = (int[]) App.get(table, "computedWidths");
        // Width -1 becomes the widest text in the column plus 4; fixed widths are kept.
        assertArrayEquals(new int[] {font.stringWidth("wide name") + 4, 30, 40}, widths);
        assertEquals("wide name", table.cells[0][0]);
        // text is cut a character at a time until it fits the width less 5
        assertTrue(font.stringWidth(table.cells[1][1]) <= 25);
        assertTrue(font.stringWidth("123456789".substring(0, table.cells[1][1].length() + 1)) > 25);
        // The third column's 40 pixels leave 35 for the text.
        assertTrue("abcdefghijklmnop".startsWith(table.cells[1][2]) && font.stringWidth(table.cells[1][2]) <= 35);
    }

    @Test
    public void inCellModeLeftAndRightMoveTheCellAndStopAtTheEnds() {
        TableCanvas table = table(3, false);
        // LEFT at column 0 stays at 0.
        table.keyPressed(table.getKeyCode(Canvas.LEFT));
        assertEquals(0, column(table));
        // Four rights over three columns stop at index 2.
        for (int i = 0; i < 4; i++) {
            table.keyPressed(table.getKeyCode(Canvas.RIGHT));
        }
        assertEquals(2, column(table));
        // One down then two ups stop at row 0 instead of going negative.
        table.keyPressed(table.getKeyCode(Canvas.DOWN));
        table.keyPressed(table.getKeyCode(Canvas.UP));
        table.keyPressed(table.getKeyCode(Canvas.UP));
        assertEquals(0, table.getRow());
    }

    @Test
    public void onAHandsetWhoseArrowsSendOtherCodesTheArrowsStillMove() throws Exception {
        // Changes the private key codes of the emulator's buttons through reflection, since the
        // device offers no setter.
        Field keyCode = J2SEButton.class.getDeclaredField("keyCode");
        keyCode.setAccessible(true);
        Vector arrows = new Vector();
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            int code = ((J2SEButton) button).getKeyCode();
            // The buttons with codes -1 to -4 are shifted down by 58, so DOWN's code becomes -60,
            // as asserted below.
            if (code <= -1 && code >= -4) {
                arrows.addElement(button);
                keyCode.setInt(button, code - 58);
            }
        }
        try {
            TableCanvas table = table(3, false);
            table.keyPressed(table.getKeyCode(Canvas.DOWN));
            table.keyPressed(table.getKeyCode(Canvas.RIGHT));
            assertEquals(-60, table.getKeyCode(Canvas.DOWN));
            assertEquals(1, table.getRow());
            assertEquals(1, column(table));
        } finally {
            for (Object button : arrows) {
                keyCode.setInt(button, ((J2SEButton) button).getKeyCode() + 58);
            }
        }
    }

    @Test
    public void inRowModeLeftAndRightPageByFifteenRowsAndEveryMoveIsReported() {
        TableCanvas table = table(40, true);
        // An array lets the anonymous listener record the last index it received.
        final int[] reported = {-1};
        table.setListener(new CellListener() {
            public void onCellSelected(Object from, int index) {
                reported[0] = index;
            }
        });
        table.keyPressed(table.getKeyCode(Canvas.DOWN));
        assertEquals(1, reported[0]);
        // RIGHT pages 15 rows: 1 + 15 = 16.
        table.keyPressed(table.getKeyCode(Canvas.RIGHT));
        assertEquals(16, table.getRow());
        table.keyPressed(table.getKeyCode(Canvas.RIGHT));
        // 16 to 31, then 46 is clamped to the last row, 39.
        table.keyPressed(table.getKeyCode(Canvas.RIGHT));
        assertEquals(39, table.getRow());
        table.keyPressed(table.getKeyCode(Canvas.DOWN));
        // DOWN on the last row stays at 39 and is still reported.
        assertEquals(39, reported[0]);
        // LEFT pages back 15: 39 - 15 = 24, then 9, then clamped to 0.
        table.keyPressed(table.getKeyCode(Canvas.LEFT));
        assertEquals(24, table.getRow());
        table.keyPressed(table.getKeyCode(Canvas.LEFT));
        table.keyPressed(table.getKeyCode(Canvas.LEFT));
        assertEquals(0, table.getRow());
        // In row mode the column never moves from 0.
        assertEquals(0, column(table));
    }
}
