/*
 * Holds a grid of strings, lays its columns out and paints a scrollable view of them with a
 * selected cell, or a selected whole row when rowSelect is true. setCell and appendRows change the
 * grid and then call layoutColumns, which fixes each column's width and may shorten stored
 * strings. paint first moves scrollX and scrollY so the selection is in view, then draws only the
 * visible rows and columns, plus an optional footer line below the last row. keyPressed moves the
 * selection and tells the CellListener the new row, and FIRE sends selectCommand to the command
 * listener when the table is selectable.
 */
package ui;

import java.util.Vector;

import app.locale.LocalizedMessages;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * This class represents a table of strings
 */
public class TableCanvas extends Canvas {
    //command listeners
    private CommandListener commandListener = null;

    //commands
    public static final Command selectCommand = new Command(LocalizedMessages.getMessage(LocalizedMessages.SELECT), Command.ITEM, 0);
    //current selection
    private int currentRow;
    private int currentColumn;
    //arrays of cells and cell flags
    public String[][] cells;
    public int[][] cellFlags; //row, cell - bits: 0 - link, align center...    
    /**
     * A negative entry makes that column fit its widest string, a zero or positive entry is a
     * fixed width in pixels, and a column with no entry gets 40.
     */
    public int[] columnWidths = new int[0];
    /**
     * Stays empty until the first setCell or appendRows, so paint falls back to 40 pixels for any
     * column this array does not cover.
     */
    private int[] computedWidths = new int[0]; //width of each column
    private Font font = Font.getDefaultFont();
    /**
     * When true the whole current row is highlighted and LEFT/RIGHT page by 15 rows instead of
     * moving between columns.
     */
    public boolean rowSelect = false; //false - cells,
    public boolean selectable = false;

    //drawing: scroll
    private int scrollX;
    /**
     * Both scroll offsets are in pixels and are recomputed from the selection on every paint.
     */
    private int scrollY;
    /**
     * Only whether this is above zero matters: it turns on the footer line drawn one row below the
     * last data row.
     */
    public int footerRows = 0;
    //commands
    private Vector commands = new Vector();
    //data
    private MIDlet midlet;
    private CellListener listener = null;

    /**
     * The widths array is stored as passed, not copied, and every cell starts as null with no
     * layout done yet.
     */
    public TableCanvas(MIDlet m, String name, int rows, int columns, int[] widths, boolean rowSelect, boolean selectable) {
        midlet = m;
        columnWidths = widths;
        this.rowSelect = rowSelect;
        this.selectable = selectable;
        if (selectable) {
            addCommand(selectCommand);
        }
        cells = new String[rows][columns];
        cellFlags = new int[rows][columns];
    }

    public final void setListener(CellListener listener) {
        this.listener = listener;
    }

    public final int getRowCount() {
        return cells.length;
    }

    public final int getRow() {
        return currentRow;
    }

    /**
     * Keeps its own reference because keyPressed calls commandListener directly when FIRE is
     * pressed.
     */
    public final void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        commandListener = l;
    }

    public final void addCommand(Command c) {
        super.addCommand(c);
        commands.addElement(c);
    }

    public final void removeCommand(Command c) {
        super.removeCommand(c);
        commands.removeElement(c);
    }

    /**
     * A row or column past the end is ignored silently. Each call runs a full layout, so filling n
     * cells runs layoutColumns n times.
     */
    public final void setCell(int row, int column, String value, boolean visible) {
        if ((row < cells.length) && (column < cells[row].length)) {
            cells[row][column] = value;
            cellFlags[row][column] = visible ? 1 : 0;
            this.layoutColumns(); //possible  changes in column widths
        }
    }

    public final void setFooter(int number) {
        footerRows = number;
    }

    /**
     * Reads cells[0], so this table needs at least one row. System.arraycopy copies row array
     * references, so the appended rows are the same arrays as in source and later changes to one
     * show in the other.
     */
    public final void appendRows(TableCanvas source) {
        //add rows to this table
        //dimensions:
        String[][] newCells = new String[cells.length + source.cells.length][cells[0].length];
        System.arraycopy(cells, 0, newCells, 0, cells.length);
        System.arraycopy(source.cells, 0, newCells, cells.length, source.cells.length);
        cells = newCells;
        int[][] newCellFlags = new int[cellFlags.length + source.cellFlags.length][cellFlags[0].length];
        System.arraycopy(cellFlags, 0, newCellFlags, 0, cellFlags.length);
        System.arraycopy(source.cellFlags, 0, newCellFlags, cellFlags.length, source.cellFlags.length);
        cellFlags = newCellFlags;
        layoutColumns();
        this.repaint();
    }

    /**
     * Auto-sized columns keep their text, while fixed and default columns get their strings cut
     * and written back into cells, so widening a column later does not bring the lost characters
     * back.
     */
    private void layoutColumns() {
        //avoid wrapping text in TableCanvas-s:
        //constrain column widths to predefined values and cut strings
        computedWidths = new int[cells[0].length];
        for (int x = 0; x < cells[0].length; x++) {
            if ((columnWidths.length > x) && (columnWidths[x] < 0)) {
                int maxStringWidth = 0;
                for (int y = 0; y < cells.length; y++) {
                    if (cells[y][x] != null) {
                        int cellWidth = font.stringWidth(cells[y][x]);
                        if (cellWidth > maxStringWidth) {
                            maxStringWidth = cellWidth;
                        }
                    }
                }
                // For example, if the widest string is 52 pixels wide, the column width becomes
                // 56.
                computedWidths[x] = maxStringWidth + 4;// + glyph margins                
            } else {
                if (columnWidths.length > x) {
                    computedWidths[x] = columnWidths[x];
                } else {
                    computedWidths[x] = 40; //default
                }
                //compile cell string, cut it to fit column width:
                for (int y = 0; y < cells.length; y++) {
                    String cellString = cells[y][x];
                    if (cellString != null) {
                        int stringWidth = font.stringWidth(cellString); //string doesn't have to be displayed, just layed out                                                
                        // Drops one trailing character at a time until the string is no wider than
                        // the column minus 5. For example, a 40-pixel default column keeps strings
                        // up to 35 pixels wide, and the loop stops at an empty string.
                        while ((stringWidth > (computedWidths[x] - 5)) && (cellString.length() > 0)) {
                            //cut string 
                            cellString = cellString.substring(0, cellString.length() - 1);
                            stringWidth = font.stringWidth(cellString);
                        }
                        cells[y][x] = cellString;
                    }
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // Row height comes from the Graphics font, but column layout measures with the default
        // font, so the two can differ.
        int sy = g.getFont().getHeight();
        //scroll rows
        if ((currentRow) * sy < scrollY) {
            scrollY = (currentRow) * sy;
        } else if ((currentRow + 1) * sy > scrollY + this.getHeight()) {
            // Aligns the bottom of the selected row with the bottom of the screen. For example,
            // with sy 10, height 100, row 12 and scrollY 0, 130 exceeds 100, so scrollY becomes
            // 30.
            scrollY = (currentRow + 1) * sy - this.getHeight();
            // With the last row selected, one more row is scrolled in so the footer below it is
            // visible.
            if ((footerRows > 0) && (currentRow == (cells.length - 1))) {
                //draw also last (footer) line:
                scrollY += sy;
            }
        }
        //compute scroll x:
        if (cells.length > currentRow) {
            // cx is the left edge of each column in turn. The current column is brought fully into
            // view: aligned left if it starts before scrollX, or its right edge aligned with the
            // screen if it ends past it.
            int cx = 0;
            for (int x = 0; x < cells[currentRow].length; x++) {

                int w = 40;
                if (computedWidths.length > x) {
                    w = computedWidths[x];
                }
                if (x == currentColumn) {
                    if (cx < scrollX) {
                        scrollX = cx;
                        break;
                    } else if (cx + w > scrollX + this.getWidth()) {
                        //don't hide current column - scrollWidth should be at the wight side by the end of current column
                        scrollX = cx + w - this.getWidth();
                    }
                    break;
                }
                cx += w; //current column's left edge

            }
        }

        g.setClip(0, 0, this.getWidth(), this.getHeight());
        // After this translate, drawing uses table coordinates. The rows drawn run from scrollY /
        // sy up to, but not including, (scrollY + height) / sy, capped at the row count.
        g.translate(-scrollX, -scrollY);
        //visible rows - find first and last visible row:
        for (int y = scrollY / sy; (y < cells.length) && (y < ((scrollY + this.getHeight()) / sy)); y++) {
            String[] line = cells[y];
            int cx = 0;
            // Columns stop once a left edge lies past the right side of the view.
            for (int x = 0; (x < line.length) && (cx < scrollX + this.getWidth()); x++) {
                int w = 40;
                if (computedWidths.length > x) {
                    w = computedWidths[x];
                }
                int sx = w;
                int cy = y * sy;
                //clear bacground:
                if ((!rowSelect) && (currentRow == y) && (currentColumn == x)) { //draw current cell's selection background
                    //glyph selection:
                    g.setClip(cx, cy, sx, sy);
                    g.setColor(Display.getDisplay(midlet).getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
                    g.fillRect(cx, cy, sx, sy);
                    g.setColor(Display.getDisplay(midlet).getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));
                } else if (rowSelect && (currentRow == y)) {
                    //row selection drawn with this.getWidth() to keep the line visible
                    g.setClip(cx, cy, sx + this.getWidth(), sy);
                    // The highlight and the plain background are filled one screen width past the
                    // cell, so space right of the last column is painted too, and the next cell
                    // paints over the overlap.
                    g.setColor(Display.getDisplay(midlet).getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
                    g.fillRect(cx, cy, sx + this.getWidth(), sy);
                    g.setColor(Display.getDisplay(midlet).getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));
                } else {
                    //glyph background
                    g.setClip(cx, cy, sx + this.getWidth(), sy); //change only this area
                    g.setColor(Display.getDisplay(midlet).getColor(Display.COLOR_BACKGROUND));
                    g.fillRect(cx, cy, sx + this.getWidth(), sy);
                    g.setColor(Display.getDisplay(midlet).getColor(Display.COLOR_FOREGROUND));
                }
                //draw string, if not enough room: cut. 
                g.setClip(cx, cy, sx, sy); // - don't draw out of cell (transparent bkgr)
                // Null cells keep their background with no text.
                if (line[x] != null) {
                    g.drawString(line[x], cx, cy, Graphics.LEFT | Graphics.TOP);
                }
                //next cell:
                cx += sx;
            }
        }
        if (footerRows > 0) {
            //draw - at last line ("-----text-----" )
            g.setColor(Display.getDisplay(midlet).getColor(Display.COLOR_FOREGROUND));
            // The footer sits just below the last data row, not at the bottom of the screen.
            int y = cells.length * sy; //draw on last line
            String dashText = LocalizedMessages.getMessage(LocalizedMessages.FOOTER_TEXT);
            // For example, with width 176 and a 60-pixel text, centering is 58, so dashes run from
            // 0 to 58 and from 118 to 176, relative to scrollX, around the centered text.
            int centering = (this.getWidth() - font.stringWidth(dashText)) / 2;
            g.setClip(scrollX, y, this.getWidth(), sy); //don't draw out of cell (transparent bkgr)
            //graphics cut by table canvas boundaries:
            g.drawLine(scrollX, y + sy / 2, centering + scrollX, y + sy / 2);
            g.drawLine(this.getWidth() - centering + scrollX, y + sy / 2, this.getWidth() + scrollX, y + sy / 2);
            g.drawString(dashText, this.getWidth() / 2 + scrollX, y, Graphics.HCENTER | Graphics.TOP);
        }

        // Undoes the translate and clip so the caller gets g back in its original state.
        g.translate(scrollX, scrollY);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }
    //event handling:
    private void notifyListener() {
        //cell has been selected - inform listener
        if (listener != null) {
            // Only the row is reported, even when a single cell is selected.
            listener.onCellSelected(this, currentRow);
        }
    }

    /**
     * Game actions and the raw key codes -1 to -4 and 10 are both accepted. The listener is
     * notified and a repaint is asked for only when the selection actually moves.
     */
    protected final void keyPressed(int keyCode) {
        //selection and scroll:
        if ((getGameAction(keyCode) == UP) || (keyCode == -1)) {
            if (currentRow > 0) {
                currentRow--;
                this.repaint();
                notifyListener();
            }
        } else if ((getGameAction(keyCode) == DOWN) || (keyCode == -2)) {
            if (currentRow < cells.length - 1) {
                currentRow++;
                this.repaint();
                notifyListener();
            }
        } else if ((getGameAction(keyCode) == LEFT) || (keyCode == -3)) {
            //horizontal move
            if (!rowSelect) {
                if (currentColumn > 0) {
                    currentColumn--;
                    this.repaint();
                    notifyListener();
                }
            } else {
                //scroll
                if (currentRow > 0) {
                    // Pages up 15 rows, stopping at row 0. For example, row 9 goes to 0 and row 20
                    // goes to 5.
                    if (currentRow < 15) {
                        currentRow = 0;
                    } else {
                        currentRow -= 15;
                    }
                    this.repaint();
                    notifyListener();
                }
            }
        } else if ((getGameAction(keyCode) == RIGHT) || (keyCode == -4)) {
            //horizontal move            
            if (!rowSelect) {
                // The right-hand limit comes from the current row's own length.
                String[] line = cells[currentRow];
                if (currentColumn < line.length - 1) {
                    currentColumn++;
                    this.repaint();
                    notifyListener();
                }
            } else {
                //scroll
                if (currentRow < cells.length - 1) {
                    // Pages down 15 rows, clamped to the last row. For example, with 40 rows, row
                    // 20 goes to 35 because 20 < 24, and row 30 goes straight to 39.
                    if (currentRow < (cells.length - 16)) {
                        currentRow += 15;
                    } else {
                        currentRow = cells.length - 1;
                    }
                    this.repaint();
                    notifyListener();
                }
            }
        } else if ((getGameAction(keyCode) == Canvas.FIRE) || (keyCode == 10)) {
            //command
            if (selectable) {
                if (commandListener != null) {
                    // FIRE reaches the command listener only on a selectable table, and it does
                    // not call the CellListener.
                    commandListener.commandAction(selectCommand, this);
                }
            }
        }
    }
}
