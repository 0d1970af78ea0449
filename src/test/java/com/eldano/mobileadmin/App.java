/*
 * Static helpers that drive the running MIDlet inside MicroEmulator as a user would, for tests run
 * by InEmulator. They reach the current MIDlet and its display through MIDletBridge. Reflection
 * reads LCDUI internals that have no public getter, such as a screen's commands, its listener and
 * private fields. The await and open helpers poll the current screen every 20 ms for up to ten
 * seconds. A typical test calls connect to get past the settings form, then moves through pages
 * with open, press and await.
 */
package com.eldano.mobileadmin;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import stubs.AdminServerStub;

/**
 * What a user does on the phone, for tests run by InEmulator: read the current screen, press a
 * screen's command by its label, wait for a screen.
 */
public final class App {
    private App() {
    }

    /**
     * After restart the new MIDlet comes from another class loader, so this cast fails.
     */
    public static MobileAdminMidlet midlet() {
        return (MobileAdminMidlet) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /**
     * MIDP has no public way to list a screen's commands, so this reads the private getCommands
     * Vector. It returns the first command whose label matches, or null.
     */
    public static Command command(Displayable screen, String label) {
        try {
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            Vector commands = (Vector) getCommands.invoke(screen);
            for (int i = 0; i < commands.size(); i++) {
                Command c = (Command) commands.elementAt(i);
                if (label.equals(c.getLabel())) {
                    return c;
                }
            }
        } catch (Exception e) {
            // Reflection failures become unchecked, so callers need not declare them.
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** Presses the command with this label on the current screen. */
    public static void press(String label) {
        Displayable screen = current();
        Command c = command(screen, label);
        Assert.assertNotNull("no command " + label + " on " + title(screen), c);
        display().commandAction(c, screen);
    }

    /** Waits for a list showing a row with this label, selects the row and presses select on it. */
    public static void open(String label) {
        // The time is rechecked after each 20 ms sleep, so a row that appears late is still found
        // within the ten seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(20)) {
            if (current() instanceof List) {
                List list = (List) current();
                for (int i = 0; i < list.size(); i++) {
                    if (label.equals(list.getString(i))) {
                        // The row is selected before SELECT_COMMAND is sent, as a user highlights
                        // a row before pressing select.
                        list.setSelectedIndex(i, true);
                        display().commandAction(List.SELECT_COMMAND, list);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no row " + label + " on " + title(current()));
    }

    /** A field of an app object that has no getter, such as the splash's text lines. */
    public static Object get(Object object, String name) {
        try {
            // getDeclaredField searches only the object's own class, so a field declared in a
            // superclass is not found.
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first text line of a splash or status screen. */
    public static String splashText(Object splash) {
        // Expects a Vector field named lines whose first element is a String.
        return (String) ((Vector) get(splash, "lines")).elementAt(0);
    }

    /** The last request that reached the stand-in. */
    public static AdminServerStub.Request last(AdminServerStub stub) {
        // Throws if no request has reached the stub yet.
        return stub.requests.get(stub.requests.size() - 1);
    }

    /** Waits until this app is no longer the running MIDlet. */
    public static void awaitExit(Object app) {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts the app has gone.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == app; i++) {
            sleep(50);
        }
        Assert.assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    /** The url of a page of the stand-in. */
    public static admin.Url url(AdminServerStub stub, String page) {
        return new admin.Url("http://localhost:" + stub.port() + "/mobileadmin/" + page);
    }

    /** Dismisses the alert on screen, as its Done command does. */
    public static void dismiss() {
        Displayable screen = current();
        Assert.assertTrue("no alert but " + title(screen), screen instanceof Alert);
        // DISMISS_COMMAND is what an alert's default Done action delivers.
        display().commandAction(Alert.DISMISS_COMMAND, screen);
    }

    static String title(Displayable screen) {
        // Used in failure messages so that they name both the screen class and its title.
        return screen == null ? "nothing" : screen.getClass().getName() + " '" + screen.getTitle() + "'";
    }

    /** Waits until a screen with this title is current, and returns it. */
    public static Displayable await(String title) {
        // Matches by title only, so two different screens with the same title both satisfy it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(20)) {
            Displayable screen = current();
            if (screen != null && title.equals(screen.getTitle())) {
                return screen;
            }
        }
        throw new AssertionError("expected screen '" + title + "' but " + title(current()) + " is shown");
    }

    /** Waits until a screen of this type is current, and returns it. */
    public static <T extends Displayable> T await(Class<T> type) {
        // isInstance is false for null, so while no screen is on display the loop keeps waiting.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(20)) {
            Displayable screen = current();
            if (type.isInstance(screen)) {
                return type.cast(screen);
            }
        }
        throw new AssertionError("expected a " + type.getName() + " but " + title(current()) + " is shown");
    }

    /** Enters the stand-in's address in the settings form and saves; returns the first page. */
    public static Displayable connect(AdminServerStub stub) {
        return connect(stub, "localhost");
    }

    /** As connect(stub), with the server typed as given. */
    public static Displayable connect(AdminServerStub stub, String server) {
        // The settings form is found by its title and its fields by label; Save is expected to end
        // on the Admin Server page.
        Form settings = (Form) await("Settings");
        field(settings, "Server").setString(server);
        field(settings, "Port").setString(Integer.toString(stub.port()));
        press("Save");
        return await("Admin Server");
    }

    public static TextField field(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            // Only TextField items are considered, and the first one with the label wins.
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Closes the app as the phone does: destroyApp, then the app is gone. */
    public static void exit() throws Exception {
        // destroyApp(true) is unconditional, so the app cannot refuse to close.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.notifyDestroyed();
    }

    /** The app's page object behind the screen on display (the screen's command listener). */
    public static BaseScreen page() {
        try {
            // The page is read as the screen's private command listener. If that listener is not a
            // BaseScreen, the cast fails inside the try and surfaces as IllegalStateException.
            Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            listener.setAccessible(true);
            return (BaseScreen) listener.invoke(current());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the app as the phone does (destroyApp) and starts it again in a new class loader;
     * after this, only MIDP's own types reach the new app.
     */
    public static void restart() {
        try {
            java.lang.reflect.Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            ((Common) instance.get(null)).initMIDlet(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A localhost port that nothing listens on. */
    public static int closedPort() throws java.io.IOException {
        // Binding port 0 lets the system pick a free port. Closing the socket at once leaves a
        // port with no listener, and getLocalPort still reports it after the close.
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked failure, so the helpers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
