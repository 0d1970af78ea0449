/*
 * Paints a caption word-wrapped to the canvas width above a rule line, and below it an image that
 * the arrow keys scroll in 10-pixel steps. paint recomputes the wrap and stores where the image
 * area starts in imageTop. keyPressed uses that value to limit vertical scrolling, so the limits
 * follow the last painted layout. Every key press also refreshes the owning ImageViewer's
 * lastActivity.
 */
package com.eldano.mobileadmin;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TextImageCanvas extends Canvas {
    private String text;
    private Image image = null;
    private int scrollX;
    private int scrollY;
    /**
     * Y coordinate where the image area begins; it stays 0 until the first paint.
     */
    private int imageTop = 0;
    private final ImageViewer owner;

    public TextImageCanvas(ImageViewer owner, String text, Image image) {
        this.owner = owner;
        this.imageTop = 0;
        this.text = text;
        this.image = image;
    }

    public final void paint(Graphics g) {
        String str = this.text;
        Vector lines = new Vector();
        Font font = g.getFont();
        while (str != null) {
            String word;
            // Splits at the first space. A string that starts with a space is treated as one word,
            // and a word wider than the canvas gets its own line without being broken.
            if (str.indexOf(' ') > 0) {
                word = str.substring(0, str.indexOf(' '));
                str = str.substring(str.indexOf(' ') + 1);
            } else {
                word = str;
                str = null;
            }
            StringBuffer buffer;
            // Each line buffer starts with a space before the word; that space counts in the width
            // test and is trimmed when drawn.
            if (lines.size() == 0) {
                buffer = new StringBuffer();
                buffer.append(" " + word);
                lines.addElement(buffer);
            } else {
                buffer = (StringBuffer) lines.elementAt(lines.size() - 1);
                if (font.stringWidth(buffer.toString() + " " + word) > getWidth()) {
                    buffer = new StringBuffer();
                    buffer.append(" " + word);
                    lines.addElement(buffer);
                } else {
                    buffer.append(" " + word);
                }
            }
        }

        int height = font.getHeight();
        g.setColor(0xFF, 0xFF, 0xFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        for (int i = 0; i < lines.size(); i++) {
            str = lines.elementAt(i).toString().trim();
            g.drawString(str, 1, i * height, Graphics.TOP | Graphics.LEFT);
        }
        // For example, with font height 12 and two lines, the text sits at y 0 and 12, the rule at
        // 24, and imageTop becomes 26. A null caption gives no lines and an imageTop of 2.
        g.drawLine(0, lines.size() * height, getWidth(), lines.size() * height);

        this.imageTop = (lines.size() * height) + 2;
        // The clip limits the clearing fill and the image to the area under the caption. The image
        // is drawn with anchor LEFT|TOP (4 | 16), shifted by the scroll offsets.
        g.setClip(0, this.imageTop, getWidth(), getHeight() - this.imageTop);
        g.setColor(0xFF, 0xFF, 0xFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        g.drawImage(this.image, 0 - this.scrollX, this.imageTop - this.scrollY, 4 | 16);
    }

    public final void keyPressed(int keyCode) {
        this.owner.lastActivity = System.currentTimeMillis();
        int gameAction = getGameAction(keyCode);
        if (gameAction == UP) {
            this.scrollY -= 10;
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
            repaint();
        } else {
            if (gameAction == LEFT) {
                this.scrollX -= 10;
                if (this.scrollX < 0) {
                    this.scrollX = 0;
                }
                repaint();
            } else {
                if (gameAction == RIGHT) {
                    // Right scrolling works only when the image is wider than the canvas, and it
                    // stops at image width minus canvas width; for example, 300 against 240 stops
                    // at 60.
                    if (this.image.getWidth() > getWidth()) {
                        this.scrollX += 10;
                        if (this.scrollX > this.image.getWidth() - getWidth()) {
                            this.scrollX = this.image.getWidth() - getWidth();
                        }
                        repaint();
                    }
                } else {
                    // Down scrolling stops when the image bottom meets the canvas bottom: with
                    // canvas height 320, imageTop 26 and image height 400, scrollY is capped at
                    // 106.
                    if (gameAction == DOWN && this.image.getHeight() > getHeight() - this.imageTop) {
                        this.scrollY += 10;
                        if (this.scrollY > (this.image.getHeight() - getHeight()) + this.imageTop) {
                            this.scrollY = (this.image.getHeight() - getHeight()) + this.imageTop;
                        }
                        repaint();
                    }
                }
            }
        }
    }
}
