/*
 * Runs the application lifecycle. On start it reads the server settings and the stored records,
 * decides whether the saved session is still valid, and opens the server page through Browser. The
 * session id, last access time and icon flag are written back on pause, destroy and quit, so the
 * expiry check at the next start is measured from the last of those saves. The home and settings
 * screens remember the screen shown before them.
 */
package com.eldano.mobileadmin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import admin.Url;
import app.locale.LocalizedMessages;
import cache.AdminCache;
import cache.CacheStore;

/**
 * The application's MIDlet subclass. Handles the loading/saving of
 * application settings and provides certain application commands,
 * like exiting and showing the settings form.
 *
 */
public class MobileAdminMidlet extends MIDlet implements CommandListener {

    private MIDlet self = this;

    // settings screen
    public SettingsForm settingsForm;

    // home screen
    private InfoForm homeForm = new InfoForm(this, LocalizedMessages.getMessage(LocalizedMessages.homeTitle));

    // previously displayed screen
    private Displayable previous;

    // session timeout, in minutes
    public long sessionTimeout;

    public MobileAdminMidlet() {
        homeForm.setCommandListener(this);
    }

    /**
     * Listens on the home form: its OK command quits, and any other command restores the screen
     * that was current when showHome or showSettings was called, then forgets it.
     */
    public final void commandAction(Command c, Displayable arg1) {
        if (c == InfoForm.okCommand) {
            previous = null;
            quit();
        } else {
            Display.getDisplay(self).setCurrent(previous);
            previous = null;
        }
    }


    // record store keys
    private static final String sessionid_key = "SessionID";
    private static final String lastaccess_key = "LastAccess";
    private static final String timeout_setting_key = "Logout";
    private static final String showicons_key = "IconListView";

    protected final String serverUrl() {
        return (new StringBuffer().append(settingsForm.isSecure() ? "https://" : "http://").append(settingsForm.getServer()).append(":").append(settingsForm.getPort()).append("/mobileadmin/Servers.cs")).toString();
    }


    /**
     * Each save records the current time as an 8-byte long, the icon flag as a single 0 or 1 byte,
     * and the session id's bytes, deleting the id entry when there is no session. Any failure is
     * ignored.
     */
    public final void saveState() {
        CacheStore rs;
        try {
            rs = CacheStore.open("MobileAdmin", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeLong(System.currentTimeMillis());
            rs.write(lastaccess_key, buffer.toByteArray());
            rs.write(showicons_key, new byte[]{Browser.showIcons ? (byte) 1 : (byte) 0});
            if (Browser.sessionId != null) {
                rs.write(sessionid_key, Browser.sessionId.getBytes());
            } else {
                rs.delete(sessionid_key);
            }
            rs.close();
        } catch (Exception e) {
        }
    }

    protected final void destroyApp(boolean arg0) {
        saveState();
    }

    protected final void pauseApp() {
        saveState();
    }

    /**
     * Clears the cache and the session before saving, so the stored state holds no session id
     * after quitting.
     */
    public final void quit() {
        AdminCache.clearAll();
        setSessionId(null);
        saveState();
        this.notifyDestroyed();
    }

    public final void showSettings() {
        previous = Display.getDisplay(this).getCurrent();
        Display.getDisplay(this).setCurrent(createSettingsForm());
    }

    /**
     * Creates a new SettingsForm on every call and keeps it in settingsForm, which serverUrl and
     * startApp read.
     */
    public final Form createSettingsForm() {
        settingsForm = new SettingsForm(this);
        return settingsForm;
    }

    public final void showHome() {
        previous = Display.getDisplay(this).getCurrent();
        Display.getDisplay(this).setCurrent(homeForm);
    }

    /**
     * A blank id and the marker <clear> both end the session by storing null in Browser.sessionId.
     */
    public final void setSessionId(String sessionId) {
        if (sessionId != null && sessionId.trim().length() == 0) {
            sessionId = null;
        }
        if ("<clear>".equals(sessionId)) {
            sessionId = null;
        }
        Browser.sessionId = sessionId;
    }

    /**
     * Parses minutes and stores them as one byte, so only values from -128 to 127 survive: 200 is
     * saved as -56, which startApp treats as no expiry. A non-numeric value is ignored and leaves
     * sessionTimeout unchanged.
     */
    public final void setSessionTimeout(String timeOut) {
        if (timeOut != null) {
            try {
                this.sessionTimeout = (long) Integer.parseInt(timeOut);
                CacheStore rs = CacheStore.open("MobileAdmin", true);
                rs.write(timeout_setting_key, new byte[]{(byte) ((int) sessionTimeout)});
                rs.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Without a configured server, only the settings form is shown.
     */
    protected final void startApp() {
        createSettingsForm();
        if (settingsForm.getServer().length() == 0) {
            Display.getDisplay(this).setCurrent(settingsForm);
            return;
        }
        try {
            DataInputStream input;
            CacheStore rs = CacheStore.open("MobileAdmin", true);
            byte[] timeoutData = rs.read(timeout_setting_key);
            byte[] accessData = rs.read(lastaccess_key);
            // A stored timeout of 0 discards the cache and session on every start. A positive one
            // expires the session when the last save is older than the timeout: 15 minutes is
            // 900000 ms, so a save 16 minutes ago forces a fresh start. Without a stored timeout,
            // a saved session is reused.
            if (timeoutData != null) {
                this.sessionTimeout = (long) timeoutData[0];
                if (sessionTimeout == 0) {
                    rs.close();
                    AdminCache.clearAll();
                    setSessionId(null);
                    loadServerPage();
                    return;
                }
                if (sessionTimeout > 0 && accessData != null) {
                    input = new DataInputStream(new ByteArrayInputStream(accessData));
                    if (input.readLong() + (sessionTimeout * 60000) < System.currentTimeMillis()) {
                        AdminCache.clearAll();
                        setSessionId(null);
                        loadServerPage();
                        return;
                    }
                }
            }
            byte[] idData = rs.read(sessionid_key);
            if (idData != null) {
                Browser.sessionId = new String(idData);
            } else {
                Browser.sessionId = null;
            }
            if (Browser.sessionId == null) { // clear when there is no saved session
                AdminCache.clearAll();
            }
            loadServerPage();
            rs.close();
        } catch (Exception e) {
            // Any failure shows the exception text in a TextBox of up to 500 characters.
            Display.getDisplay(this).setCurrent(new TextBox(LocalizedMessages.getMessage(LocalizedMessages.ERROR_TITLE), e.toString(), 500, 0));
        }
    }

    /**
     * Opens the server page with no parent link and a loading message that names the server.
     */
    public final void loadServerPage() {
        Browser.navigate(this, null, new Url(serverUrl()), true, LocalizedMessages.getMessage(LocalizedMessages.loadingServer, settingsForm.getServer()));
    }
}
