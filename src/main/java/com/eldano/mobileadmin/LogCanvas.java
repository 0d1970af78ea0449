/*
 * Scrollable text console that draws appended output in a fixed grid of character cells, one char
 * array per line, and keeps at most 200 lines. append writes at the current column of the last
 * line, starting new lines as needed. paint shows the window chosen by scrollOffset, plus a
 * scrollbar. The up and down keys move that window, and any other key asks ConsoleScreen for
 * input.
 */
package com.eldano.mobileadmin;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class LogCanvas extends Canvas {

    public LogCanvas(ConsoleScreen screen) {
        consoleScreen = screen;
        lines = new Vector();
        ready = false;
        font = Font.getDefaultFont();
        columnWidth = font.charWidth('W') - 1;
        lineSpacing = font.getHeight() - 1;
        canvasWidth = getWidth();
        charsPerLine = (canvasWidth - 3) / columnWidth;
        lines = new Vector();
        lines.addElement(new char[charsPerLine]);
        canvasHeight = getHeight();
        visibleLines = canvasHeight / lineSpacing;
    }

    public final void scrollToEnd() {
        scrollOffset = 0;
        repaint();
    }
    
    public final void clear() {
        scrollOffset = 0;
        column = 0;
        lines = new Vector();
        lines.addElement(new char[charsPerLine]);
        repaint();
    }
    
    public final void append(String s) {
        char[] line = (char[])lines.elementAt(lines.size() - 1);
        for (int i = 0; i < s.length(); i++) {
            // A full line starts a new one before the next char is handled, so a newline right
            // after a full line leaves an empty line.
            if (column >= charsPerLine) {
                line = new char[charsPerLine];
                lines.addElement(line);
                column = 0;
            }
            if (s.charAt(i) == '\n') {
                line = new char[charsPerLine];
                lines.addElement(line);
                column = 0;
            } else if (s.charAt(i) == '\r') {
                column = 0;
            } else {
                line[column] = s.charAt(i);
                column++;
            }
        }
        // keep at most 200 lines of history
        while (lines.size() > 200) {
            lines.removeElementAt(0);
        }
        repaint();
    }
    
    public final void paint(Graphics g) {
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.setFont(font);
        // scrollOffset is zero or negative; zero shows the last lines
        int start = lines.size() > visibleLines ? (lines.size() - visibleLines + scrollOffset) : 0;
        for (int i = start; i < start + visibleLines && i < lines.size(); i++) {
            char[] lineData = (char[])lines.elementAt(i);
            for (int j = 0; j < charsPerLine; j++) {
                // A zero char marks a cell that was never written.
                if (lineData[j] != 0) {
                    g.drawChar(lineData[j], j * columnWidth + columnWidth / 2, (i - start) * lineSpacing, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        if (lines.size() > visibleLines) {
            g.setColor(0xAA, 0xAA, 0xAA);
            g.fillRect(canvasWidth - 3, 0, 3, canvasHeight);
            g.setColor(30, 30, 255);
            // The thumb's top and height scale by canvasHeight / lines.size(); with 208 px, 30
            // lines, start 17 and 13 visible, it is drawn at y 117 with height 90.
            g.fillRect(canvasWidth - 3, canvasHeight * start / lines.size(), 3, canvasHeight * visibleLines / lines.size());
            g.setColor(0, 0, 0);
        }
    }

    public final void keyPressed(int keyCode) {
        if (getGameAction(keyCode) == Canvas.UP) {
            scrollOffset--;
            // Clamp so the window cannot scroll above the first line, nor below the last.
            if (scrollOffset < visibleLines - lines.size()) {
                // When all lines fit on screen this bound is zero or positive, so Math.min pins
                // the offset at 0.
                scrollOffset = Math.min(0, visibleLines - lines.size());
            }
            repaint();
        } else if (getGameAction(keyCode) == Canvas.DOWN) {
            scrollOffset++;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
            repaint();
        } else {
            consoleScreen.showInput();
        }
    }

    public final void keyRepeated(int keyCode) {
        // Holding a key repeats the same scroll or input action.
        keyPressed(keyCode);
    }

    public final void keyReleased(int i) {
    }

    private ConsoleScreen consoleScreen;
    private Font font;
    private int columnWidth;
    private int lineSpacing;
    private int charsPerLine;
    private Vector lines;
    private int canvasWidth;
    private int canvasHeight;
    private int column;
    private int scrollOffset;
    private int visibleLines;
    private boolean ready;
}
