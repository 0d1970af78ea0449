package ui;

import javax.microedition.lcdui.Canvas;

/**
 * Animates a SplashCanvas by cycling frames every 500 ms.
 */
class RepaintLoop implements Runnable {

    private final SplashCanvas canvas;

    RepaintLoop(SplashCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // running is checked once per pass, so one more repaint can follow stopAnimation.
        while (SplashCanvas.isRunning(canvas, this)) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            // Wraps at 4 to match the four logo images; the frame never holds 4, so a paint
            // between the two steps still finds a logo.
            if (SplashCanvas.getFrame(canvas) >= 3) {
                SplashCanvas.setFrame(canvas, (byte) 0);
            } else {
                SplashCanvas.advanceFrame(canvas);
            }
            canvas.repaint();
        }
    }
}
