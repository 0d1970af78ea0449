package ui;

import java.util.Vector;

import app.locale.LocalizedMessages;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * display a text and animation in the middle of screen
 *
 */
public class SplashCanvas extends Canvas {

    //current logo
    private byte frame = 0;
    //logos shown in rotation loop
    private Image[] logos = null;
    private boolean running = false;
    //the loop of the latest start; an older loop ends at its next pass
    private RepaintLoop loop;
    //text lines
    private Vector lines = new Vector();
    private MIDlet midlet;
    //buffer image
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * Load failures are ignored. The buffer keeps the canvas size from construction time.
     */
    public SplashCanvas(MIDlet midlet) {
        this.midlet = midlet;
        try {
            //buffer
            buffer = Image.createImage(this.getWidth(), this.getHeight());
            bufferGraphics = buffer.getGraphics();
            //logos:
            logos = new Image[4];
            logos[0] = Image.createImage("/img/logo1.png"); /*NOI18N*/
            logos[1] = Image.createImage("/img/logo2.png"); /*NOI18N*/
            logos[2] = Image.createImage("/img/logo3.png"); /*NOI18N*/
            logos[3] = Image.createImage("/img/logo4.png"); /*NOI18N*/
        } catch (Exception e) {
        }
        this.setText(LocalizedMessages.getMessage(LocalizedMessages.SPLASH_TEXT));
    }

    /**
     * Greedy wrap. Words keep their separator, so joining them keeps the spaces. A word wider than
     * the screen still gets its own line, and that can leave an empty line before it.
     */
    public final void setText(String message) {
        //split text to lines that can fit into this canvas width (don't draw out 
        //of screen or font end near logo)
        Vector words = this.splitWords(message);
        lines = new Vector();
        String line = "";
        Font f = bufferGraphics.getFont();
        for (int x = 0; x < words.size(); x++) {
            String next = (String) words.elementAt(x);
            if (f.stringWidth(line + next) > this.getWidth()) {
                //draw current to screen:
                lines.addElement(line);
                line = next;
            } else {
                line += next; //add to line
            }
        }
        lines.addElement(line);
    }

    /**
     * Each delimiter stays at the end of its word. The last piece is always added, even when
     * empty: "a." gives "a." and "".
     */
    public final Vector splitWords(String message) {
        //split words by space or: ,.\n
        Vector result = new Vector();
        //pick up words and put them to vector:
        String word = "";
        for (int x = 0; x < message.length(); x++) {
            word += message.charAt(x);
            if (" ,.\n".indexOf(message.charAt(x)) != -1) { /*NOI18N*/
                //end of this word:
                result.addElement(word);
                word = "";
            }
        }
        result.addElement(word);
        return result;
    }

    /**
     * The guard keeps one loop thread per start. After a stop, the old thread exits within about
     * 500 ms.
     */
    public final synchronized void startAnimation() {
        //show logos in rotation loop
        if (!running) {
            running = true;
            RepaintLoop target = new RepaintLoop(this);
            loop = target;
            Thread t = new Thread(target);
            t.start();
        }
    }

    public final void stopAnimation() {
        running = false;
    }

    /**
     * Drawing to the off-screen buffer first and then copying it in one step avoids visible
     * partial frames.
     */
    public final void paint(Graphics g) {
        //buffered:
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        bufferGraphics.setColor(0x000000);
        for (int x = 0; x < lines.size(); x++) {
            String line = (String) lines.elementAt(x);
            // Lines start 5 px down and are spaced by g's font height.
            bufferGraphics.drawString(line, this.getWidth() / 2, 5 + x * g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        bufferGraphics.drawImage(logos[frame], this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        //draw buffer to screen
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    static final boolean isRunning(SplashCanvas x, RepaintLoop loop) {
        return x.running && x.loop == loop;
    }

    /**
     * Returns the frame before the increment.
     */
    static final byte advanceFrame(SplashCanvas x) {
        return x.frame++;
    }

    static final byte getFrame(SplashCanvas x) {
        return x.frame;
    }

    static final byte setFrame(SplashCanvas x, byte value) {
        return x.frame = value;
    }
}
