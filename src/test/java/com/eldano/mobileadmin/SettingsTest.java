/*
 * Tests the settings form shown at start when no server is stored. Save needs a server before any
 * request is made, and saved values are read back after a restart. Help and About open from the
 * form and Back returns to the same form instance. The connect command wipes all record stores and
 * exits.
 */
package com.eldano.mobileadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import app.locale.LocalizedMessages;
import stubs.AdminServerStub;

/** The settings form: save, read back on the next start, help and about, connect. */
@RunWith(InEmulator.class)
public class SettingsTest {
    private final AdminServerStub stub = new AdminServerStub(0);

    public SettingsTest() throws Exception {
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void saveWithoutServerShowsTheAlertAndStaysOnTheForm() {
        // With nothing stored, the first screen is the settings form.
        Form settings = (Form) App.await("Settings");
        App.field(settings, "Port").setString("4054");
        App.press("Save");
        Alert alert = App.await(Alert.class);
        // The alert title comes from the localized message table, not a fixed string.
        assertEquals(LocalizedMessages.getMessage(16), alert.getTitle());
        App.dismiss();
        assertSame(settings, App.await("Settings"));
        // The missing server stops the save before any connection, so the server saw nothing.
        assertTrue(stub.requests.isEmpty());
    }

    @Test
    public void savedSettingsAreReadBackOnTheNextStart() throws Exception {
        Form settings = (Form) App.await("Settings");
        // A port with no listener makes every connection attempt fail.
        String closedPort = Integer.toString(App.closedPort());
        App.field(settings, "Server").setString("localhost");
        App.field(settings, "Port").setString(closedPort);
        ((ChoiceGroup) settings.get(4)).setSelectedIndex(0, true);
        App.press("Save");
        // This alert appears because the server cannot be reached.
        App.await(Alert.class);
        App.restart();
        // The next start connects with the stored settings; unreachable, it falls back to the form.
        App.await(Alert.class);
        App.dismiss();
        Form again = (Form) App.await("Settings");
        // A different form object shows the values came from storage, not from the old form.
        assertNotSame(settings, again);
        assertEquals("localhost", App.field(again, "Server").getString());
        assertEquals(closedPort, App.field(again, "Port").getString());
        // Item 4 is the choice group whose first option was ticked before saving.
        assertTrue(((ChoiceGroup) again.get(4)).isSelected(0));
    }

    @Test
    public void theNextStartLoadsTheServerPageWithoutTheForm() {
        // The server name carries a trailing space, yet the restart below still reaches the
        // server.
        App.connect(stub, "localhost ");
        App.restart();
        App.await("Admin Server");
        // One Servers.cs request from connect and one from the restart; no form means no further
        // request.
        assertEquals(2, stub.requests.size());
    }

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturnsToTheForm() {
        Form settings = (Form) App.await("Settings");
        App.press("Help");
        Form help = (Form) App.await("Northwind Mobile Admin");
        assertTrue(((StringItem) help.get(0)).getText().startsWith("* Mobile Admin Help *"));
        App.press("Back");
        // Back returns the very same form object, not a rebuilt one.
        assertSame(settings, App.await("Settings"));
        App.press("About");
        Form about = (Form) App.await("Northwind Mobile Admin");
        // The version line is inside the About text, not at its start, hence "> 0".
        assertTrue(((StringItem) about.get(0)).getText().indexOf("Version: 3.3.18") > 0);
        App.press("Back");
        assertSame(settings, App.await("Settings"));
    }

    @Test
    public void connectDeletesTheStoredDataAndTheCacheThenExits() throws Exception {
        App.connect(stub);
        App.midlet().showSettings();
        App.await("Settings");
        Object app = App.midlet();
        // The command is found by its localized label.
        App.press(LocalizedMessages.getMessage(LocalizedMessages.CONNECT));
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        // listRecordStores gives null when the MIDlet owns no record stores, so everything was
        // deleted.
        assertNull(RecordStore.listRecordStores());
        App.restart();
        Form settings = (Form) App.await("Settings");
        // After the wipe, the next start shows an empty server field.
        assertEquals("", App.field(settings, "Server").getString());
    }
}
